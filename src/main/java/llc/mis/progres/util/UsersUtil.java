package llc.mis.progres.util;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.User;
import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.db.models.UserRole;

public class UsersUtil {
    /**
     * In-memory copies of the users and of the user-role-project links stored in the database.
     * Null means not loaded; the getters then read the database first.
     */
    private static List<ReUser> users;
    private static List<UserRole> userRoles;

    /**
     * Re-reads users and their project roles from the database, after new ones were saved or the
     * current project changed.
     */
    public static void reload(){
        users = ReUser.loadAll();
        userRoles = UserRole.loadAll();
    }

    /**
     * Drops the cached lists on logout; the next getter reads the (then emptied) database again.
     */
    public static void clear(){
        users = null;
        userRoles = null;
    }

    private static void loadIfNeeded(){
        if(users == null || userRoles == null)
            reload();
    }

    /**
     * The role id of the user's first role link in that project, or 0 when the user has none.
     */
    public static long getUserRoleId(long userId, long projectId){
        loadIfNeeded();
        for(int i = 0; i < userRoles.size(); i++){
            UserRole role = userRoles.get(i);
            if(role.userId == userId && role.projectId == projectId)
                return role.roleId;
        }
        return 0;
    }

    /**
     * The localized role title of the user in that project, or "" when the user has no role there.
     */
    public static String getUserRole(long userId, long projectId){
        return RolesUtil.getInstance().getRoleNameById(getUserRoleId(userId, projectId));
    }

    /**
     * Returns null when no user has this id.
     */
    public static ReUser getUserById(long userId){
        loadIfNeeded();
        for(int i = 0; i < users.size(); i++){
            if(users.get(i).id == userId)
                return users.get(i);
        }
        return null;
    }

    /**
     * Never null: an unknown user, or one without a name, gives "".
     */
    public static String getUserName(long userId){
        ReUser user = getUserById(userId);
        if(user == null || user.name == null)
            return "";
        return user.name;
    }

    /**
     * The members of the selected project as [name, id] pairs, each user once, in stored order.
     * The id is a boxed Long. The list is new on every call, so callers may add to it.
     */
    public static List<Object[]> getAllUsersNamesIds(){
        loadIfNeeded();
        long projectId = User.getInstance().getCurrentSelectedProjectId();
        List<Object[]> pairs = new ArrayList<>();
        for(int i = 0; i < users.size(); i++){
            ReUser user = users.get(i);
            if(getUserRoleId(user.id, projectId) != 0){
                pairs.add(new Object[]{user.name == null ? "" : user.name, user.id});
            }
        }
        return pairs;
    }
}
