/*
 * Provides shared entry points for analytics: lazily created Facebook, Firebase and AppsFlyer
 * clients built on the application context, and common event parameters describing the user,
 * selected project and device. The parameters come in two forms, an Android Bundle and a map, with
 * the same keys. initAppsFlyer registers a listener that only writes attribution results to the
 * debug log, starts tracking, and logs one content-view event carrying the map.
 */
package llc.mis.progres;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashMap;
import java.util.Map;

/**
 * The lazy getters are not synchronized, so two threads calling one for the first time can each
 * create a client.
 */
public class EventsLogger {
    private static AppEventsLogger fbLogger;
    private static FirebaseAnalytics firebaseAnalytics;
    private static AppsFlyerLib appsFlyer;
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    /**
     * Each constant's name string is identical to the constant's own name.
     */
    public enum AppsFlyerEvent {
        af_complete_registration("af_complete_registration"),
        af_purchase("af_purchase"),
        af_opened_from_push_notification("af_opened_from_push_notification"),
        af_invite("af_invite"),
        af_level_achieved("af_level_achieved"),
        af_content_view("af_content_view");
        
        private String name;

        AppsFlyerEvent(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static AppEventsLogger getFbLogger() {
        if (fbLogger == null) fbLogger = AppEventsLogger.newLogger(ReparoApplication.getInstance());
        return fbLogger;
    }

    public static FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) firebaseAnalytics = FirebaseAnalytics.getInstance(ReparoApplication.getInstance());
        return firebaseAnalytics;
    }

    public static AppsFlyerLib getAppsFlyer() {
        if (appsFlyer == null) appsFlyer = AppsFlyerLib.getInstance();
        return appsFlyer;
    }

    /**
     * user_id is added only for a nonzero user id, and project_id only when a user id is set and a
     * current project resolves. Checking the project calls getCurrentUsedProject, which may reload
     * it from the database or clear the selection when the stored id is 0.
     */
    public static Bundle createUserEventBundle() {
        Bundle bundle = new Bundle();
        if (User.getInstance().getId() != 0) {
            bundle.putLong("user_id", User.getInstance().getId());
            if (CurrentProjectHolder.getInstance().getCurrentUsedProject() != null) {
                bundle.putLong("project_id", User.getInstance().getCurrentSelectedProjectId());
            }
        }
        bundle.putString("device", getDeviceName());
        // Combines release name and API level, for example "13 - 33".
        bundle.putString("android_version", Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT);
        return bundle;
    }

    /**
     * Same keys and rules as createUserEventBundle, but with boxed values in a HashMap for the
     * AppsFlyer event call.
     */
    public static Map<String, Object> createUserEventMap() {
        Map<String, Object> bundle = new HashMap<>();
        if (User.getInstance().getId() != 0) {
            bundle.put("user_id", User.getInstance().getId());
            if (CurrentProjectHolder.getInstance().getCurrentUsedProject() != null) {
                bundle.put("project_id", User.getInstance().getCurrentSelectedProjectId());
            }
        }
        bundle.put("device", getDeviceName());
        bundle.put("android_version", Build.VERSION.RELEASE + " - " + Build.VERSION.SDK_INT);
        return bundle;
    }

    /**
     * Sets project_id to the given id, overwriting any value taken from the current selection.
     */
    public static Bundle createUserEventBundle(long projectId) {
        Bundle bundle = createUserEventBundle();
        bundle.putLong("project_id", projectId);
        return bundle;
    }

    private static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * Call after the application instance exists, because the context comes from
     * ReparoApplication.getInstance().
     */
    public static void initAppsFlyer() {
        Context context = ReparoApplication.getInstance();
        AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                for (String attrName : conversionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                for (String attrName : attributionData.keySet())
                    Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
            }
        };

        // init must come before start so the listener and key are in place when tracking begins.
        getAppsFlyer().init(AF_DEV_KEY, conversionDataListener, context);
        getAppsFlyer().start(context);

        getAppsFlyer().logEvent(context, AppsFlyerEvent.af_content_view.getName(), createUserEventMap());
    }
}
