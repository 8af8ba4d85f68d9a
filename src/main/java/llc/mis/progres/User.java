/*
 * Keeps the signed-in user's profile, quotas, settings and per-list sort and filter choices in the
 * private "USER" SharedPreferences file, and guest account data in a separate "GUEST_USER" file.
 * Callers reach it through the getInstance singleton, but the object has no fields of its own: its
 * getters and setters read and write preferences directly, so values persist across restarts. Only
 * the auth token is also cached in a static field. setToken and saveUserData fill that field, and
 * getAuthToken reloads it from preferences when needed. Filter lists for tasks, expenses and files
 * are stored as JSON array strings. logout clears the USER file and the cached token but leaves
 * the guest file untouched.
 */
package llc.mis.progres;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.project.expenses.ExpenseFilter;
import llc.mis.progres.project.files.FileFilter;
import llc.mis.progres.project.tasks_section.TasksFilter;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.RolesUtil;
import llc.mis.progres.util.UsersUtil;

import org.json.JSONArray;

public class User {
    /**
     * Static token cache shared by all callers. It starts null, is filled by setToken,
     * saveUserData and getAuthToken, and is cleared by logout.
     */
    private static String authToken;

    /**
     * volatile so the double-checked lock in getInstance never hands out a reference to a partly
     * built User.
     */
    private static volatile User instance;

    /**
     * The unsynchronised first check skips the lock once the instance exists. The second check
     * inside the lock stops two threads that both saw null from each creating one.
     */
    public static User getInstance(){
        if (instance == null){
            synchronized (User.class){

                if (instance == null){
                    instance = new User();
                }

            }
        }
        return instance;
    }

    /**
     * Updates the in-memory cache and the stored copy together, so getAuthToken returns the new
     * token at once. commit writes synchronously, and its success result is ignored.
     */
    public void setToken(String token) {
        authToken = token;
        getPrefs().edit().putString("token", token).commit();
    }

    public void setId(long id) {
        getPrefs().edit().putLong("id", id).commit();
    }

    /**
     * Writes to the GUEST_USER file, not USER, so these values survive logout. isGuestCreated is
     * set to true on every call.
     */
    public void saveGuestData(long id, String name, String token){
        getGuestPrefs().edit()
                .putLong("id", id)
                .putString("token", token)
                .putString("name", name)
                .putBoolean("isGuestCreated", true).commit();
    }


    private static SharedPreferences getGuestPrefs(){
        return ReparoApplication.getInstance().getSharedPreferences("GUEST_USER", Context.MODE_PRIVATE);
    }

    /**
     * Stores the whole profile in one commit and then caches the token, so a later getAuthToken
     * needs no preference read. The key names differ from the parameter names: invitesLeft goes
     * under leftInvitesCount and projectsLeft under leftProjectsCount, which are the keys
     * getInvitesLeft and getLeftProjects read.
     */
    public void saveUserData( long id, String email, String userName, String name,
                              String phone, String role, String token,
                              int maxProjectsCount, int maxInvitesCount, int invitesLeft, int projectsLeft){
        getPrefs().edit()
                .putLong("id", id)
                .putString("email", email)
                .putString("username", userName)
                .putString("name", name)
                .putString("role", role)
                .putString("phone", phone)
                .putInt("maxProjectsCount", maxProjectsCount)
                .putInt("maxInvitesCount", maxInvitesCount)
                .putInt("leftInvitesCount", invitesLeft)
                .putInt("leftProjectsCount", projectsLeft)
                .putString("token", token).commit();
        authToken = token;
    }

    /**
     * Returns 0 when no id is stored, for example right after logout.
     */
    public long getId(){
        return getPrefs().getLong("id", 0);
    }


    public String getPhone(){
        return getPrefs().getString("phone", "");
    }

    public String getName(){
        return getPrefs().getString("name", "");
    }

    public void setName(String name){
        getPrefs().edit().putString("name", name).commit();
    }

    /**
     * True when the stored name is one of the two guest labels or empty. A name that was never
     * saved also counts, since getName defaults to the empty string.
     */
    public boolean isGuestByName(){
        getName();
        return getName().equals("Guest") || getName().equals("Гость")  || getName().equals("");
    }

    public String getEmail(){
        return getPrefs().getString("email", "");
    }

    public boolean isExist(){
        return  getPrefs().getBoolean("isExist", false);
    }

    public void setIsExist(boolean isExist){
        getPrefs().edit().putBoolean("isExist", isExist).commit();
    }

    /**
     * Defaults to true when the key is absent, so a fresh install reads as a guest. logout stores
     * false explicitly to override that default.
     */
    public boolean isGuest(){
        return  getPrefs().getBoolean("isGuest", true);
    }

    public void setIsGuest(boolean isGuest){
        getPrefs().edit().putBoolean("isGuest", isGuest).commit();
    }

    /**
     * Compares this user's role id in the project CurrentProjectHolder is currently using with the
     * owner role id from RolesUtil. The project's id is read directly, so a current project must
     * be set.
     */
    public boolean isProjectOwner(){
        return UsersUtil.getUserRoleId(getId(), CurrentProjectHolder.getInstance().getCurrentUsedProject().id)
                == RolesUtil.getInstance().getOwnerRoleId();
    }

    /**
     * Same lookup as isProjectOwner, matched against the manager role id instead.
     */
    public boolean isProjectManager(){
        return UsersUtil.getUserRoleId(getId(), CurrentProjectHolder.getInstance().getCurrentUsedProject().id)
                == RolesUtil.getInstance().getManagerRoleId();
    }

    /**
     * Fills the static cache from preferences when it is empty, so a token saved in an earlier run
     * is picked up on first use. With nothing stored, the result is the empty string.
     */
    public static String getAuthToken(){
        if (RStringUtils.isEmpty(authToken)){
            authToken =  getPrefs().getString("token", "");
        }
        return authToken;
    }

    public boolean getSendEmailSetting(){
        return getPrefs().getBoolean("send_email", false);
    }

    public void setSendEmailSetting(boolean sendEmailSetting){
        getPrefs().edit().putBoolean("send_email", sendEmailSetting).commit();
    }

    public boolean getGatherStats(){
        return getPrefs().getBoolean("gather_stats", false);
    }

    public void setGatherStats(boolean gatherStats){
        getPrefs().edit().putBoolean("gather_stats", gatherStats).commit();
    }

    public long getCurrentSelectedProjectId(){
        return getPrefs().getLong("selected_proj", 0);
    }

    public void setCurrentSelectedProjectId(long projId){
        getPrefs().edit().putLong("selected_proj", projId).commit();
    }

    public int getMaxProjects(){
        return getPrefs().getInt("maxProjectsCount", 0);
    }

    public void setMaxProjects(int projectsCount){
        getPrefs().edit().putInt("maxProjectsCount", projectsCount).commit();
    }

    public int getUsersMax(){
        return getPrefs().getInt("maxInvitesCount", 0);
    }

    public void setUsersMax(int usersMax){
        getPrefs().edit().putInt("maxInvitesCount", usersMax).commit();
    }


    public int getLeftProjects(){
        return getPrefs().getInt("leftProjectsCount", 0);
    }

    public void setLeftProjects(int projectsCount){
        getPrefs().edit().putInt("leftProjectsCount", projectsCount).commit();
    }


    /**
     * Defaults to -1, unlike the other counters' 0, so an unset value reads as negative rather
     * than as zero left.
     */
    public int getInvitesLeft(){
        return getPrefs().getInt("leftInvitesCount", -1);
    }

    public void setInvitesLeft(int usersMax){
        getPrefs().edit().putInt("leftInvitesCount", usersMax).commit();
    }


    /**
     * Sort order defaults to 1 and sort type to 0. The expense and file lists below use the same
     * defaults under their own keys.
     */
    public
    int getTasksSortOrder(){
        return getPrefs().getInt("tasksSort", 1);
    }

    public void setTasksSortOrder(int order){
        getPrefs().edit().putInt("tasksSort", order).commit();
    }


    public
    int getTaskSortType(){
        return getPrefs().getInt("tasksSortType", 0);
    }

    public void setTaskSortType(int type){
        getPrefs().edit().putInt("tasksSortType", type).commit();
    }


    /**
     * Rebuilds filters from the JSON array string under tasksFilters, defaulting to an empty
     * array. Any exception, such as malformed JSON, is swallowed, so the caller gets an empty list
     * or the filters parsed before the failure. The expense and file versions below follow the
     * same steps.
     */
    public
    ArrayList<TasksFilter> getTaskFilters(){
        ArrayList<TasksFilter> filters = new ArrayList<>();
        String filtersString = getPrefs().getString("tasksFilters", "[]");
        try{
            JSONArray filtersArray = new JSONArray(filtersString);
            if (filtersArray.length() > 0){
                for (int i = 0; i < filtersArray.length(); i++){
                    filters.add(TasksFilter.parseJson(filtersArray.optJSONObject(i)));
                }
            }

        }catch (Exception e){}
        return filters;
    }

    /**
     * Serialises each filter with toJson into a new array and always commits the result. If
     * serialising throws partway, the filters added before the error are saved and the rest are
     * dropped.
     */
    public void setTaskFilters(List<TasksFilter> filters){
        JSONArray filtersArray = new JSONArray();

        try{
            for (int i = 0; i < filters.size(); i++){
                filtersArray.put(filters.get(i).toJson());
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        getPrefs().edit().putString("tasksFilters", filtersArray.toString()).commit();
    }

    /**
     * Stores an empty JSON array rather than removing the key, and getTaskFilters reads that as no
     * filters.
     */
    public void clearTasksFilter(){
        getPrefs().edit().putString("tasksFilters", "[]").commit();
    }
    
    
    public
    int getExpenseSortOrder(){
        return getPrefs().getInt("expenseSort", 1);
    }

    public void setExpenseSortOrder(int order){
        getPrefs().edit().putInt("expenseSort", order).commit();
    }


    public
    int getExpenseSortType(){
        return getPrefs().getInt("expenseSortType", 0);
    }

    public void setExpenseSortType(int type){
        getPrefs().edit().putInt("expenseSortType", type).commit();
    }


    public
    ArrayList<ExpenseFilter> getExpenseFilters(){
        ArrayList<ExpenseFilter> filters = new ArrayList<>();
        String filtersString = getPrefs().getString("expenseFilters", "[]");
        try{
            JSONArray filtersArray = new JSONArray(filtersString);
            if (filtersArray.length() > 0){
                for (int i = 0; i < filtersArray.length(); i++){
                    filters.add(ExpenseFilter.parseJson(filtersArray.optJSONObject(i)));
                }
            }

        }catch (Exception e){}
        return filters;
    }

    public void setExpenseFilters(List<ExpenseFilter> filters){
        JSONArray filtersArray = new JSONArray();

        try{
            for (int i = 0; i < filters.size(); i++){
                filtersArray.put(filters.get(i).toJson());
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        getPrefs().edit().putString("expenseFilters", filtersArray.toString()).commit();
    }

    public void clearExpenseFilter(){
        getPrefs().edit().putString("expenseFilters", "[]").commit();
    }
    
    
    public
    int getFileSortOrder(){
        return getPrefs().getInt("filesSort", 1);
    }

    public void setFileSortOrder(int order){
        getPrefs().edit().putInt("filesSort", order).commit();
    }


    public
    int getFileSortType(){
        return getPrefs().getInt("fileSortType", 0);
    }

    public void setFileSortType(int type){
        getPrefs().edit().putInt("fileSortType", type).commit();
    }


    public ArrayList<FileFilter> getFileFilters(){
        ArrayList<FileFilter> filters = new ArrayList<>();
        String filtersString = getPrefs().getString("fileFilters", "[]");
        try{
            JSONArray filtersArray = new JSONArray(filtersString);
            if (filtersArray.length() > 0){
                for (int i = 0; i < filtersArray.length(); i++){
                    filters.add(FileFilter.parseJson(filtersArray.optJSONObject(i)));
                }
            }

        }catch (Exception e){}
        return filters;
    }

    public void setFileFilters(List<FileFilter> filters){
        JSONArray filtersArray = new JSONArray();

        try{
            for (int i = 0; i < filters.size(); i++){
                filtersArray.put(filters.get(i).toJson());
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        getPrefs().edit().putString("fileFilters", filtersArray.toString()).commit();
    }

    public void clearFileFilter(){
        getPrefs().edit().putString("fileFilters", "[]").commit();
    }

    /**
     * Every profile and settings accessor goes through here. The context comes from the
     * ReparoApplication singleton, so User needs no Context passed in.
     */
    private static SharedPreferences getPrefs(){
        return ReparoApplication.getInstance().getSharedPreferences("USER", Context.MODE_PRIVATE);
    }

    /**
     * Order matters: clearing the file also removes isGuest, whose getter would then default to
     * true, so setIsGuest(false) runs afterwards. The project list in CurrentProjectHolder is
     * reset, and the GUEST_USER file is left as it is.
     */
    public void logout(){
        authToken = null;
        CurrentProjectHolder.getInstance().setAllProjects(null);
        getPrefs().edit().clear().commit();
        setIsGuest(false);
    }

}
