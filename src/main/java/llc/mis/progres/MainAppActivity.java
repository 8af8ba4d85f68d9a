/*
 * Hosts the app's single fragment container and chooses which flow fills it. On start it restores
 * the pending document ids and the create-project flag, and rebuilds a push-notification event
 * from the launch extras. It then walks the runtime permission chain, which ends in
 * showStartingFragment. That method either adds nothing after project creation, runs the guest
 * health-check and guest-creation callbacks, or calls showFr, which picks login or the project
 * flow depending on whether an auth token exists. Static fields expose the running instance, the
 * back-press listener, foreground state and the document ids to other screens. The loading screen
 * is tagged so only a matching caller can hide it, and it stays up at least one second.
 */
package llc.mis.progres;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import llc.mis.progres.api.ApiManager;
import llc.mis.progres.api.ApiRequestCallback;
import llc.mis.progres.api.ApiResponse;
import llc.mis.progres.api.ResponseStatus;
import llc.mis.progres.create_project.CreateProjectFlow;
import llc.mis.progres.db.models.ReEvent;
import llc.mis.progres.login.LoginFragmentFlow;
import llc.mis.progres.project.MainProjectFlow;
import llc.mis.progres.services.FCMService;
import llc.mis.progres.services.FirebaseConfig;
import llc.mis.progres.util.DialogUtils;
import llc.mis.progres.util.LocaleUtils;
import llc.mis.progres.util.RStringUtils;
import llc.mis.progres.util.RolesUtil;
import llc.mis.progres.util.UsersUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MainAppActivity extends AppCompatActivity {

    private static final String TAG = "MainAppActivity";
    private Context context;
    private Handler handler;
    /**
     * Set by the shown screen to claim back presses; it is cleared whenever the container is
     * swapped wholesale, so a listener from an old screen can't take the next press.
     */
    public static OnBackPressedListener onBackPressedListener;
    /**
     * The fragment last put in by showFr, showCreateProject or showLoggedInScreen; showLogin and
     * showMainProjectFlow leave it unchanged, and onBackPressed and onSaveInstanceState test it
     * for the create-project screen.
     */
    public Fragment currentFragment;
    /**
     * Set in onCreate to the running activity and read through getInstance.
     */
    public static MainAppActivity instance;
    private View loadingScreen;
    /**
     * Ids handed to the project flow when it is next built; they are saved across recreation and
     * reset to 0 once showMainProjectFlow has passed them on.
     */
    public static long addDocTaskId;
    public static long addDocExpenseId;
    /**
     * Restored from saved state; when true, showStartingFragment clears it and adds no fragment.
     */
    private boolean creatingProject;
    /**
     * Tag of the caller that opened the loading screen; hideLoadingScreen hides only for a
     * matching tag, or for any tag when this is null.
     */
    private String loadingScreenTag;
    /**
     * Milliseconds timestamp of the last show, used for the one-second minimum.
     */
    private long loadingStarted;
    /**
     * True between onResume and onStop.
     */
    public static boolean appInForeground;
    /**
     * Built on the first loading-screen show and reused afterwards, like greetingText.
     */
    private String versionText;
    private String greetingText;
    /**
     * Event rebuilt from push-notification extras in onCreate; when set, the project flow is
     * opened with it.
     */
    private ReEvent initEvent;
    public AsyncTask asyncTask;

    /**
     * Returns the activity set by onCreate; if there is none, it builds one under a class lock. A
     * missing context is filled with the application, so callers get a usable context either way.
     */
    public static MainAppActivity getInstance() {
        if (instance == null) {
            synchronized (MainAppActivity.class) {
                if (instance == null) {
                    instance = new MainAppActivity();
                }
            }
        }

        if (instance.context == null) {
            instance.context = ReparoApplication.getInstance();
        }

        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocaleUtils.getLocales();
        setContentView(R.layout.container);
        loadingScreen = findViewById(R.id.loading_screen);
        // Set here, so getInstance returns this activity rather than building one.
        instance = this;

        Log.d(TAG, String.valueOf(savedInstanceState));

        // Keys must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            addDocTaskId = savedInstanceState.getLong("doc_task_id");
            addDocExpenseId = savedInstanceState.getLong("doc_expense_id");
            creatingProject = savedInstanceState.getBoolean("creating_project", false);
        }

        if (getIntent().getExtras () != null) {
            Log.d(TAG, getIntent().getExtras ().toString ());
        }

        // Any launch extras at all are counted as an open from a push notification.
        if (getIntent().getExtras () != null) {
            EventsLogger.getAppsFlyer().logEvent(ReparoApplication.getInstance(), EventsLogger.AppsFlyerEvent.af_opened_from_push_notification.getName(), EventsLogger.createUserEventMap());
        }

        // Only extras carrying event_type are rebuilt. The JSON takes the event's shape: id and
        // type sit at the top, and the rest sit under attributes, with snake_case extra keys
        // mapped to camelCase names. JSONObject.put with a null value removes the key, so a
        // missing extra leaves its field out. A JSON error leaves initEvent null, which opens the
        // plain project flow.
        if (getIntent().getExtras() != null && getIntent().hasExtra("event_type")) {
            Bundle extras = getIntent().getExtras();
            JSONObject jsonObjectEvent = new JSONObject();
            JSONObject jsonObjectEventAttributes = new JSONObject();
            try {
                jsonObjectEvent.put("id", extras.get("id"));
                jsonObjectEvent.put("type", extras.get("event"));
                jsonObjectEventAttributes.put("entityId", extras.get("entity_id"));
                jsonObjectEventAttributes.put("author", extras.get("author"));
                jsonObjectEventAttributes.put("projectId", extras.get("project_id"));
                jsonObjectEventAttributes.put("eventType", extras.get("event_type"));
                jsonObjectEventAttributes.put("title", extras.get("title"));
                jsonObjectEventAttributes.put("checked", extras.get("checked"));
                jsonObjectEventAttributes.put("createdAt", extras.get("created_at"));
                jsonObjectEvent.put("attributes", jsonObjectEventAttributes);
                initEvent = new ReEvent(jsonObjectEvent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Loads the request-signing key's defaults before the first request of the start.
        FirebaseConfig.init(this);
        // The first screen appears only once this chain reaches showStartingFragment.
        checkPermissions();
        FCMService.getInstance().init();
    }

    @Override
    protected void onResume() {
        super.onResume();
        appInForeground = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cleared in onStop rather than onPause, so the flag stays true while the activity is
        // paused but still visible.
        appInForeground = false;

    }

    /**
     * The listener gets the press first. If it returns false or none is set, leaving the
     * create-project screen goes back to the project flow. Only otherwise does the default back
     * handling run.
     */
    @Override
    public void onBackPressed() {
        boolean unhandled = true;

        if (onBackPressedListener != null) {
            unhandled = !onBackPressedListener.OnBackPressedEvent();
        }

        if (unhandled && currentFragment != null && currentFragment instanceof CreateProjectFlow) {
            showMainProjectFlow();
            unhandled = false;
        }

        if (unhandled) {
            super.onBackPressed();
        }
    }

    /**
     * Only the first result is read, since each request in checkPermissions asks for a single
     * permission. A grant re-runs the chain to ask for the next permission. A denial of internet,
     * storage or camera shows a dialog that asks again, and any other denial, such as network
     * state, shows nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (grantResults != null && grantResults.length > 0) {

            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkPermissions();
            } else {
                String permissionMsg = null;

                if (permissions != null) {
                    String permission = permissions[0];

                    if (permission.equals(android.Manifest.permission.INTERNET)) {
                        permissionMsg = getString(R.string.permission_internet);
                    } else if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        permissionMsg = getString(R.string.permission_storage);
                    } else if (permission.equals(android.Manifest.permission.CAMERA)) {
                        permissionMsg = getString(R.string.permission_camera);
                    }
                }

                if (!RStringUtils.isEmpty(permissionMsg)) {
                    startSetPermissionDialog(permissionMsg);
                }
            }
        }
    }

    /**
     * The dialog can't be cancelled, so OK is the only way out, and it runs checkPermissions again
     * to re-request the denied permission.
     */
    private void startSetPermissionDialog(String permission) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.need_permission) + " " + permission);
        builder.setPositiveButton(getString(R.string.ok_btn), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                checkPermissions();
            }
        });
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Asks for at most one missing permission per call, in the order internet, network state,
     * storage, camera. onRequestPermissionsResult calls back here after each grant, so the chain
     * moves on until all four are held and the starting fragment is shown. Below Android 6.0,
     * install-time permissions apply and it goes straight on.
     */
    private void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // check or ask permissions [v.6.0]
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 1);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 2);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
            } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 6);
            } else {
                showStartingFragment();
            }
        } else {
            showStartingFragment();
        }
    }

    /**
     * Does nothing below Android 5.0. Below 6.0 the colour is forced to opaque black, since the
     * light-status-bar flag needs 6.0; from 6.0 that flag draws dark icons over the given colour.
     */
    public void setStatusBarColor(int color) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                color = 0xFF000000;
            }

            // The translucent flag has to be cleared and system-bar drawing enabled, or
            // setStatusBarColor has no visible effect.
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(color);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        }
    }

    private void showStartingFragment() {
        // Fetches roles with no callback on every start, before the screen is chosen.
        ApiManager.getInstance().getRoles(null);
        if (creatingProject) {
            creatingProject = false;
        } else {
            // A guest with no token first gets a health check, then a guest account
            // (healthCheckCallback, createGuestCallback).
            if(RStringUtils.isEmpty(User.getAuthToken()) && User.getInstance().isGuest()) {
                ApiManager.getInstance().healthCheck(healthCheckCallback);
            } else {

                showFr();
            }
        }
    }

    /**
     * Replaces the container with the starting fragment. The project flow is tagged
     * MainProjectFlow so it can be found by tag, and any other fragment gets an empty tag.
     * Allowing state loss keeps the commit from throwing when this runs from an API callback after
     * the state was saved.
     */
    private void showFr() {
        String tag = "";
        currentFragment = getStartingFragment();

        if (currentFragment instanceof MainProjectFlow) {
            tag = "MainProjectFlow";
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, currentFragment, tag).commitAllowingStateLoss();

        // Reports a network error flagged on the application after the screen is shown.
        if (ReparoApplication.getInstance().checkNoNetworkError()) {
            Toast.makeText(this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * With no auth token it returns login. Otherwise it returns the project flow with the pending
     * document ids, plus the notification event when onCreate rebuilt one.
     */
    private Fragment getStartingFragment() {
        if (RStringUtils.isEmpty(User.getAuthToken())) {
            return LoginFragmentFlow.newInstance();
        } else {
            if (initEvent != null) {
                return MainProjectFlow.newInstance(addDocTaskId, addDocExpenseId, initEvent);
            } else {
                return MainProjectFlow.newInstance(addDocTaskId, addDocExpenseId);
            }
        }
    }

    public void showCreateProject() {
        // Recorded in currentFragment so back presses and onSaveInstanceState recognise this
        // screen; it is not added to the back stack.
        currentFragment = CreateProjectFlow.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, currentFragment).commitAllowingStateLoss();
    }

    public void showLogin() {
        onBackPressedListener = null;
        // Added to the back stack, so back returns to the screen it replaced.
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, LoginFragmentFlow.newInstance()).addToBackStack(null).commitAllowingStateLoss();
    }

    /**
     * Pops the whole back stack, including a login added by showLogin, before putting in the
     * starting fragment, so nothing is left for back to return to.
     */
    public void showLoggedInScreen() {
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        onBackPressedListener = null;
        currentFragment = getStartingFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, currentFragment).commitAllowingStateLoss();
    }

    /**
     * Works like showLoggedInScreen but always opens the project flow and consumes the pending
     * ids: the fragment receives their values, then both reset to 0 so a later rebuild doesn't
     * reuse them.
     */
    public void showMainProjectFlow() {
        onBackPressedListener = null;
        while (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        getSupportFragmentManager().beginTransaction().replace(R.id.main_container, MainProjectFlow.newInstance(addDocTaskId, addDocExpenseId), "MainProjectFlow").commitAllowingStateLoss();
        addDocTaskId = 0;
        addDocExpenseId = 0;
    }

    public void logout() {
        // Reset before the confirmation, so it stays reset even if the user declines.
        ReparoApplication.loadingScreenOpenedInSession = false;
        DialogUtils.showLogoutConfirmation(this, new DialogUtils.DialogCallback() {
            @Override
            public void onAccepted() {
                // Clears the push subscriptions and token while the projects and session are still
                // there, then the user, database, current project, cached users and roles, then
                // restarts the activity in a new task.
                FCMService.getInstance().unsubscribeFromAllProjects();
                FCMService.getInstance().clearToken();
                User.getInstance().logout();
                ReparoApplication.getInstance().getDatabase().clearAllTables();
                CurrentProjectHolder.getInstance().setCurrentUsedProject(null);
                UsersUtil.clear();
                RolesUtil.getInstance().clear();
                ReparoApplication.getInstance().onUserChangedProject();
            }
        });
    }

    /**
     * The screen is shown once per session unless force is true. The flag lives on the
     * application, so a recreated activity still sees it, and logout resets it. Each show records
     * its tag and start time for hideLoadingScreen.
     */
    public void showLoadingScreen(boolean force, String tag) {
        if (!force && ReparoApplication.loadingScreenOpenedInSession) {
            return;
        }

        loadingScreenTag = tag;
        ReparoApplication.loadingScreenOpenedInSession = true;
        loadingScreen.setVisibility(View.VISIBLE);
        loadingStarted = System.currentTimeMillis();

        // A failed version lookup leaves the name empty, so only the label shows.
        if (versionText == null) {
            String versionName = "";
            try {
                versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (Exception e) {}
            versionText = getString(R.string.version) + " " + versionName;
        }

        TextView versionCodeText = findViewById(R.id.version_text);
        versionCodeText.setText(versionText);

        if (greetingText == null) {
            // The two labels are coloured separately with HTML font tags.
            greetingText = "<font color=#3e50f7>" + getString(R.string.loading_lable1) + "</font> " + "<font color=#00d463>" + getString(R.string.loading_lable2) + "</font>";
        }

        TextView tv = findViewById(R.id.greet);
        tv.setText(Html.fromHtml(greetingText));
    }

    /**
     * Hides only while visible and when the tag matches, or when no tag was given at show. The
     * screen stays at least 1000 ms: shown at t=200 and hidden at t=700, the hide is posted with a
     * 500 ms delay; hidden at t=1500, it goes at once.
     */
    public void hideLoadingScreen(String tag) {
        if (loadingScreen.getVisibility() == View.VISIBLE && (loadingScreenTag == null ||loadingScreenTag.equals(tag))) {
            long now = System.currentTimeMillis();

            if (now - loadingStarted > 1000) {
                loadingScreen.setVisibility(View.GONE);
            } else {
                long delay = 1000 - (now - loadingStarted);

                if (handler == null) {
                    handler = new Handler(getMainLooper());
                }

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingScreen.setVisibility(View.GONE);
                    }
                }, delay);
            }
        }
    }

    /**
     * Saves the ids and, on the create-project screen, whether a project was just created;
     * onCreate reads them back under the same keys.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putLong("doc_task_id", addDocTaskId);
        outState.putLong("doc_expense_id", addDocExpenseId);

        if (currentFragment != null && currentFragment instanceof CreateProjectFlow) {
            outState.putBoolean("creating_project", ((CreateProjectFlow) currentFragment).isAfterCreatingProject());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * If the server is healthy, a guest is created; otherwise the starting screen is shown without
     * one.
     */
    ApiRequestCallback healthCheckCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            if (ResponseStatus.isSuccess(response.code)) {
                ApiManager.getInstance().createGuest(createGuestCallback);
            } else {
                showFr();
            }
        }
    };

    /**
     * On success, the guest id and token are read from data and data.attributes, then saved and
     * set on the user. Both outcomes end in showFr.
     */
    ApiRequestCallback createGuestCallback = new ApiRequestCallback() {
        @Override
        public void onApiRequestResult(ApiResponse response) {
            if(ResponseStatus.isSuccess(response.code)) {
                JSONObject json = response.body.optJSONObject("data");
                JSONObject attr = json.optJSONObject("attributes");

                long guestId = json.optLong("id");
                String guestToken  = attr.optString("token");

                User.getInstance().saveGuestData(guestId, "Guest", guestToken);
                User.getInstance().setId(guestId);
                User.getInstance().setToken(guestToken);
                User.getInstance().setIsExist(true);

                showFr();
            } else {
                showFr();
            }
        }
    };
}
