/*
 * Wraps Firebase Remote Config. init sets a one-hour minimum fetch interval, starts loading
 * bundled defaults from an XML resource, and starts a fetch-and-activate whose result is only
 * logged. get first waits up to ten seconds for the defaults task, so callers on background
 * threads read values after the defaults are applied. Before init, get reads through without
 * waiting.
 */
package llc.mis.progres.services;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.concurrent.TimeUnit;

import llc.mis.progres.MainAppActivity;
import llc.mis.progres.R;

/**
 * Access to Firebase Remote Config values.
 */
public class FirebaseConfig {
    static String TAG = "FirebaseConfig";
    private static volatile FirebaseRemoteConfig instance;

    public static FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            synchronized (FCMService.class) {
                if (instance == null)
                    instance = FirebaseRemoteConfig.getInstance();
            }
        }
        return instance;
    }

    public static String JWT_KEY = "jwt_key";
    /**
     * Null until init runs, and get skips the wait while it is null.
     */
    private static volatile Task<Void> defaults;

    public static String get(String key) {
        // Request threads wait for the bundled defaults that init loads in the background.
        if (defaults != null) {
            try {
                // Tasks.await throws when called on the main thread. The exception is caught and
                // logged, so a main-thread get returns at once without waiting.
                Tasks.await(defaults, 10, TimeUnit.SECONDS);
            } catch (Exception e) {
                Log.w(TAG, "defaults not loaded", e);
            }
        }
        return getInstance().getString(key);
    }

    public static void init(MainAppActivity mainAppActivity) {
        // Assigns the instance directly instead of going through the locked lazy path in
        // getInstance.
        instance = FirebaseRemoteConfig.getInstance();
        Log.d(TAG, "init");

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600)
                .build();
        getInstance().setConfigSettingsAsync(configSettings);
        defaults = getInstance().setDefaultsAsync(R.xml.remote_config_defaults);
        getInstance().fetchAndActivate()
                .addOnCompleteListener(mainAppActivity, new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            boolean updated = task.getResult();
                            Log.d(TAG, "updated: " + updated);
                        }
                    }
                });
    }
}
