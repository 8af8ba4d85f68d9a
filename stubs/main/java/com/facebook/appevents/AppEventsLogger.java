// Stand-in for an ads measurement SDK's event logger (its SDK must be started by a content provider
// before the app, which the host does not do): only the members the app calls, written from its
// callers. It writes each event it is given to the log and sends nothing.
package com.facebook.appevents;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class AppEventsLogger {
    private static final String TAG = "AppEventsLogger";
    private final String packageName;

    private AppEventsLogger(Context context) {
        packageName = context == null ? null : context.getPackageName();
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger(context);
    }

    public void logEvent(String eventName, Bundle parameters) {
        StringBuilder params = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                params.append(params.length() == 0 ? "" : ", ").append(key).append('=').append(parameters.get(key));
            }
        }
        Log.d(TAG, packageName + ": " + eventName + " {" + params + "}");
    }
}
