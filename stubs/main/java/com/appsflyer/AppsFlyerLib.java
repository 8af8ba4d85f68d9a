// Stand-in for an ad attribution SDK (the served one needs a library that is not served): only the
// members the app calls, written from its callers. It writes what it is given to the log and sends
// nothing.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static AppsFlyerLib instance;
    private String devKey;
    private boolean started;

    private AppsFlyerLib() {
    }

    public static synchronized AppsFlyerLib getInstance() {
        if (instance == null) instance = new AppsFlyerLib();
        return instance;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        Log.d(TAG, "init " + (context == null ? null : context.getPackageName()) + " key set: "
                + (devKey != null && !devKey.isEmpty()) + ", listener: " + (listener != null));
        return this;
    }

    public void start(Context context) {
        if (devKey == null) {
            Log.w(TAG, "start before init");
            return;
        }
        started = true;
        Log.d(TAG, "start " + (context == null ? null : context.getPackageName()));
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, (started ? "" : "(not started) ") + eventName + " " + eventValues);
    }
}
