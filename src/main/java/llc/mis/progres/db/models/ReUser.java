/*
 * Holds one user, built from a JSON object's "attributes" and stored through the user DAO. A
 * user's membership in a project lives in UserRole rows: loadForProject scans all roles for the
 * project and looks the users up by id, and deleteFromProject removes the role row for the project
 * held by CurrentProjectHolder, leaving the user row in place.
 */
package llc.mis.progres.db.models;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.CurrentProjectHolder;
import llc.mis.progres.ReparoApplication;

import org.json.JSONObject;

public class ReUser {
    public long id;

    public String email;

    public String userName;

    public String name;

    public String phone;

    public String role;

    public ReUser() {
    }

    /**
     * Without an "attributes" object only id is set and the string fields stay null.
     */
    public ReUser(JSONObject jsonObject) {
        id = jsonObject.optLong("id");
        JSONObject attr = jsonObject.optJSONObject("attributes");

        if (attr != null) {
            email = attr.optString("email");
            userName = attr.optString("username");
            name = attr.optString("name");
            phone = attr.optString("phone");
            role = attr.optString("role");
            email = attr.optString("email");

        }


    }

    /**
     * Ids are parsed as longs; ids with no stored user are skipped and the rest keep the input
     * order.
     */
    public static List<ReUser> loadByIds(String[] ids) {
        List<ReUser> result = new ArrayList<>();
        for (String id : ids) {
            ReUser u = loadById(Long.parseLong(id));
            if (u != null)
                result.add(u);
        }

        return result;

    }

    public static List<ReUser> loadByIds(List<Long> ids) {
        List<ReUser> result = new ArrayList<>();
        for (Long id : ids) {
            ReUser u = loadById(id);
            if (u != null)
                result.add(u);
        }

        return result;

    }

    public static ReUser loadById(long id) {

        return ReparoApplication.getInstance().getDatabase().reUserDao().loadById(id);
    }


    public static List<ReUser> loadAll() {

        return ReparoApplication.getInstance().getDatabase().reUserDao().loadAll();
    }


    /**
     * Roles are filtered in memory, so a user with several roles in the project is listed once per
     * role.
     */
    public static List<ReUser> loadForProject(long id) {
        List<UserRole> allRoles = UserRole.loadAll();

        List<Long> ids = new ArrayList<>();

        for (UserRole r : allRoles) {
            if (r.projectId == id) {
                ids.add(r.userId);
            }
        }
        return loadByIds(ids);


    }

    public void delete() {
        ReparoApplication.getInstance().getDatabase().reUserDao().delete(this);
    }

    /**
     * Works on the project CurrentProjectHolder currently uses and deletes only the matching role
     * row.
     */
    public void deleteFromProject() {
        ReProject current = CurrentProjectHolder.getInstance().getCurrentUsedProject();
        UserRole role = ReparoApplication.getInstance().getDatabase().userRoleDao().getByProjectAndUserId(current.id, id);
        ReparoApplication.getInstance().getDatabase().userRoleDao().delete(role);
    }

    public void saveToDb() {
        ReparoApplication.getInstance().getDatabase().reUserDao().insert(this);
    }

    /**
     * Users are equal when their ids match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ReUser) {
            ReUser n = (ReUser) obj;
            if (id == n.id)
                return true;
        }
        return false;
    }

}
