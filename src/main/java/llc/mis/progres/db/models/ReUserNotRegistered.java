package llc.mis.progres.db.models;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import llc.mis.progres.ReparoApplication;

import org.json.JSONObject;

/**
 * An invited person without an account, known by phone, with the project and role of the invite.
 */
public class ReUserNotRegistered {
    public long id;
    public String phone;
    public long projectId;
    public long roleId;

    public ReUserNotRegistered() {
    }


    public ReUserNotRegistered(JSONObject jsonObject) {
        id = jsonObject.optLong("id");
        JSONObject attr = jsonObject.optJSONObject("attributes");

        if (attr != null) {
            phone = attr.optString("phone");
            projectId = attr.optLong("projectId");
            roleId = attr.optLong("roleId");

        }


    }


    /**
     * Ids are decimal strings; a non-numeric one throws NumberFormatException. Ids with no record
     * are skipped.
     */
    public static List<ReUserNotRegistered> loadByIds(String[] ids) {
        List<ReUserNotRegistered> result = new ArrayList<>();
        for (String id : ids) {
            ReUserNotRegistered u = loadById(Long.parseLong(id));
            if (u != null)
                result.add(u);
        }

        return result;

    }

    public static List<ReUserNotRegistered> loadForProject(long id) {

        return ReparoApplication.getInstance().getDatabase().reNotRegisteredUserDao().loadByProjectId(id);

    }

    public static ReUserNotRegistered loadById(long id) {

        return ReparoApplication.getInstance().getDatabase().reNotRegisteredUserDao().loadById(id);
    }


    public void saveToDb() {
        ReparoApplication.getInstance().getDatabase().reNotRegisteredUserDao().insert(this);
    }



    /**
     * Last check times are kept in a private preference file, keyed by the user id as text.
     */
    private static SharedPreferences getPrefs() {
        return ReparoApplication.getInstance().getSharedPreferences("NOT_REGISTERED_USER", Context.MODE_PRIVATE);
    }


    /**
     * Returns this user's id if no invite was recorded for it during the last day, otherwise 0.
     * Always records the current time as the moment of the last check.
     */
    public long checkForInvite() {
        SharedPreferences prefs = getPrefs();
        boolean contains = prefs.contains("" + this.id);
        Date now = Calendar.getInstance().getTime();
        long id = 0;

        if (contains) {
            // The time is stored as Date.toString() and parsed back in that same pattern, zone
            // name included, so seconds are the finest unit. Example: saved at 10:00, a check at
            // 09:59 next day returns 0 and one at 10:01 returns the id.
            Date saved = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US)
                    .parse(prefs.getString("" + this.id, now.toString()), new ParsePosition(0));
            Calendar saved_cal = Calendar.getInstance();
            saved_cal.setTime(saved);
            saved_cal.add(Calendar.DATE, 1);
            Date saved_plus = saved_cal.getTime();

            if (saved_plus.before(now)) {
                id = this.id;

            }

        } else {
            id = this.id;
        }

        // Because this write happens even when 0 is returned, checks made less than a day apart
        // keep returning 0.
        prefs.edit().putString("" + this.id, now.toString()).apply();

        return id;
    }

    /**
     * Deletes the whole record, which holds a single projectId.
     */
    public void deleteFromProject() {
        ReparoApplication.getInstance().getDatabase().reNotRegisteredUserDao().delete(this);
    }
}
