/*
 * Links a user to a project with a role id and a state, built from a JSON object's "attributes"
 * and inserted or listed through the role DAO. ReUser.loadForProject scans loadAll to find a
 * project's users.
 */
package llc.mis.progres.db.models;

import java.util.List;

import llc.mis.progres.ReparoApplication;

import org.json.JSONObject;

public class UserRole {

    public long id;

    public long roleId;

    public long userId;

    public long projectId;

    public String state;

    public UserRole() {
    }


    /**
     * Without an "attributes" object only id is set, and state stays null.
     */
    public UserRole(JSONObject jsonObject) {
        id = jsonObject.optLong("id");
        JSONObject attr = jsonObject.optJSONObject("attributes");
        if (attr != null) {
            userId = attr.optLong("userId");
            roleId = attr.optLong("roleId");
            projectId = attr.optLong("projectId");
            state = attr.optString("state");

        }


    }


    public void saveToDb() {
        ReparoApplication.getInstance().getDatabase().userRoleDao().insert(this);
    }

    public static List<UserRole> loadAll() {

        return ReparoApplication.getInstance().getDatabase().userRoleDao().loadAll();
    }

}
