/*
 * Holds process-wide state: the application instance reached through getInstance, the lazily built
 * Room database, the per-session loading-screen flag and a network-error flag. On start it sets up
 * locales, roles and event logging. UI restarts go through a fresh task of the main activity,
 * either at once or after a successful project fetch.
 */
package llc.mis.progres;

import android.content.Intent;
import android.util.Log;

import androidx.multidex.MultiDexApplication;
import androidx.room.Room;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.db.RoomDB;
import llc.mis.progres.util.LocaleUtils;
import llc.mis.progres.util.RolesUtil;

public class ReparoApplication extends MultiDexApplication {
    private static ReparoApplication mInstance;
    private RoomDB db;

    public static boolean loadingScreenOpenedInSession;
    public boolean noNetworkError = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so getInstance returns the application from here on.
        mInstance = this;
        LocaleUtils.init(this);
        RolesUtil.getInstance().init();

        EventsLogger.getFbLogger().logEvent("EVENT_NAME_ACTIVATED_APP", EventsLogger.createUserEventBundle());
        EventsLogger.initAppsFlyer();


        Date currentTime = Calendar.getInstance().getTime();
        // SimpleDateFormat reads SSSSSS as milliseconds padded to six digits, so 45 ms prints as
        // 000045.
        String strDate = (new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSSSS")).format(currentTime);
        Log.d("TIME Start: ", strDate);
    }

    public static synchronized ReparoApplication getInstance() {
        return mInstance;
    }

    /**
     * Built on first use. A schema change without a migration drops and rebuilds the data, and
     * queries are allowed on the main thread.
     */
    public RoomDB getDatabase() {
        if (db == null) {
            db = Room.databaseBuilder(this, RoomDB.class, "database").fallbackToDestructiveMigration().allowMainThreadQueries().build();
        }

        return db;
    }

    /**
     * Restarts the UI only after the project list loads successfully; a failed fetch does nothing.
     */
    public void onUserKickedFromProject() {
        ApiManager.getInstance().getProjects(new ApiRequestCallback() {
            @Override
            public void onApiRequestResult(ApiResponse response) {
                if (ResponseStatus.isSuccess(response.code)) {
                    Intent intent = new Intent(ReparoApplication.this, MainAppActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                            Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * CLEAR_TASK with NEW_TASK discards the current activity stack and starts MainAppActivity
     * fresh, so onCreate runs again and picks the starting screen.
     */
    public void onUserChangedProject() {
        Intent intent = new Intent(this, MainAppActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void setNoNetworkError(boolean value) {
        noNetworkError = value;
    }

    /**
     * Read by showFr to decide whether to show the connection toast.
     */
    public boolean checkNoNetworkError() {
        return noNetworkError;
    }
}
