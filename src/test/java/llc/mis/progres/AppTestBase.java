package llc.mis.progres;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;
import com.squareup.picasso.PicassoProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stubserver.StubServer;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in server once for the JVM, points the app at it, does the host's part
 * (content providers, permission answers) and drives the real screens.
 */
@LazyApplication(LazyApplication.LazyLoad.ON)
public abstract class AppTestBase {
    protected static StubServer server;

    static {
        server = StubServer.start();
        System.setProperty("progres.server", server.baseUrl());
    }

    protected ActivityController<MainAppActivity> controller;
    protected MainAppActivity activity;

    /** Each test is a new process for the app: its singletons and caches start empty. */
    private static void newProcess() throws ReflectiveOperationException {
        String[][] statics = {
                {"llc.mis.progres.User", "authToken", "instance"},
                {"llc.mis.progres.CurrentProjectHolder", "instance"},
                {"llc.mis.progres.MainAppActivity", "instance", "onBackPressedListener", "addDocTaskId", "addDocExpenseId"},
                {"llc.mis.progres.ReparoApplication", "loadingScreenOpenedInSession"},
                {"llc.mis.progres.EventsLogger", "firebaseAnalytics"},
                {"llc.mis.progres.api.ApiManager", "instance"},
                {"llc.mis.progres.api.VolleyProvider", "instance", "mRequestQueue"},
                {"llc.mis.progres.util.UsersUtil", "users", "userRoles"},
                {"llc.mis.progres.util.RolesUtil", "instance"},
                {"llc.mis.progres.services.FCMService", "instance"},
                {"llc.mis.progres.services.FilesService", "instance"},
                {"llc.mis.progres.services.FirebaseConfig", "instance", "defaults"},
                {"com.google.android.material.snackbar.SnackbarManager", "snackbarManager"},
        };
        for (String[] entry : statics) {
            Class<?> c = Class.forName(entry[0]);
            for (int i = 1; i < entry.length; i++) {
                Field f = c.getDeclaredField(entry[i]);
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == long.class ? (Object) 0L : t == boolean.class ? (Object) false : null);
            }
        }
        FirebaseApp.clearInstancesForTest();
    }

    @Before
    public void hostPart() throws Exception {
        newProcess();
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "llc.mis.progres.firebaseinitprovider");
        Robolectric.setupContentProvider(PicassoProvider.class, "llc.mis.progres.com.squareup.picasso");
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
    }

    protected MainAppActivity launch() {
        controller = Robolectric.buildActivity(MainAppActivity.class).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    protected MainAppActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainAppActivity.class, intent).setup();
        activity = controller.get();
        settle();
        return activity;
    }

    /** Android starts the activity the app asked for (choosing a project restarts MainAppActivity). */
    protected void followStartedActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next == null) fail("no activity started; screen shows " + texts(root()));
        launch(next);
    }

    /** The device turns: Android rebuilds the activity and its fragments from their saved state. */
    protected void rotate() {
        controller.recreate();
        activity = controller.get();
        settle();
    }

    /** The stand-in server's state; holding its lock holds every answer back. */
    protected static Object serverState() throws Exception {
        Field f = server.getClass().getDeclaredField("store");
        f.setAccessible(true);
        return f.get(server);
    }

    /** Taps the control, then leaves the screen with back before the server answers. */
    protected void clickAndLeaveBeforeTheAnswer(int id) throws Exception {
        synchronized (serverState()) {
            click(id);
            activity.onBackPressed();
            settle();
        }
    }

    /** Runs the main looper while the app's network and background work comes back. */
    protected void settle() {
        for (int i = 0; i < 15; i++) {
            idle(40);
        }
    }

    /** Lets real time pass for the app's threads and the main looper's clock alike. */
    protected static void idle(long ms) {
        ShadowLooper.idleMainLooper();
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            if (condition.getAsBoolean()) {
                settle();
                return;
            }
            idle(30);
        }
        fail("timed out waiting for " + what + "; screen shows " + texts(root()));
    }

    protected View root() {
        Activity top = activity;
        return top.getWindow().getDecorView();
    }

    /** The texts of the visible TextViews, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.length() > 0) {
                out.add(t.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    protected boolean shows(String text) {
        return texts(root()).stream().anyMatch(t -> t.contains(text));
    }

    protected <T extends View> T view(int id) {
        T v = root().findViewById(id);
        if (v == null) {
            fail("no view " + activity.getResources().getResourceEntryName(id) + " on screen " + texts(root()));
        }
        return v;
    }

    protected void click(int id) {
        view(id).performClick();
        settle();
    }

    protected void type(int id, String text) {
        EditText field = view(id);
        field.setText(text);
        settle();
    }

    /** Switches the bottom tab as the user does: a click on its item. */
    protected void tab(int n) {
        AHBottomNavigation nav = view(R.id.nav_menu);
        ((ViewGroup) nav).getChildAt(n).performClick();
        settle();
    }

    /** Clicks the innermost clickable view whose subtree shows text, in the window of root. */
    protected void clickText(View root, String text) {
        View v = find(root, t -> t instanceof TextView && text.equals(String.valueOf(((TextView) t).getText())));
        if (v == null) fail("no " + text + " on screen " + texts(root));
        while (v != null && !v.isClickable()) v = (View) v.getParent();
        v.performClick();
        settle();
    }

    protected void clickText(String text) {
        clickText(root(), text);
    }

    /** The first visible view, depth first, that matches. */
    private static View find(View v, Predicate<View> match) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (match.test(v)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), match);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** A view of the full-screen layer over the project's tabs (ids repeat in the tab below). */
    protected <T extends View> T full(int id) {
        T v = view(R.id.full_screen_container).findViewById(id);
        assertNotNull("no such view in the full-screen layer " + texts(root()), v);
        return v;
    }

    protected void clickFull(int id) {
        full(id).performClick();
        settle();
    }

    private static int phoneCounter = 1000000 + new Random().nextInt(8000000);

    /** A new valid mobile number each call. */
    protected static String newPhone() {
        return "+7916" + (++phoneCounter);
    }

    protected static final String PASSWORD = "secret12";

    /** A registered user logs in from the guest start through the login screen; returns the phone. */
    protected String logIn(String name) {
        String phone = newPhone();
        server.createUser(phone, PASSWORD, name);
        launch();
        waitFor("the guest's project list", () -> isShown(R.id.profile_login));
        click(R.id.profile_login);
        waitFor("the login form", () -> isShown(R.id.login));
        type(R.id.phone, phone);
        type(R.id.password, PASSWORD);
        click(R.id.login);
        waitFor("the user's project list", () -> isShown(R.id.profile_settings));
        return phone;
    }

    /** Opens a drop-down field and taps the entry with that text. */
    protected void pick(int id, String text) {
        // List rows may use the field's id for plain texts.
        AutoCompleteTextView field = (AutoCompleteTextView) find(root(), v -> v.getId() == id && v instanceof AutoCompleteTextView);
        assertNotNull("no drop-down field on screen " + texts(root()), field);
        field.performClick();
        settle();
        ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no " + text + " in the drop-down");
    }

    protected boolean isShown(int id) {
        View v = root().findViewById(id);
        return v != null && v.isShown();
    }

    /** Calls the stand-in server as another client would, with the app's session token. */
    protected JSONObject api(String method, String path, JSONObject body) throws Exception {
        return apiAs(User.getAuthToken(), method, path, body);
    }

    /** Another user of the server, logged in from another device: their session token. */
    protected static String otherUser(String name) throws Exception {
        String phone = newPhone();
        server.createUser(phone, PASSWORD, name);
        return apiAs(null, "POST", "sessions", new JSONObject().put("session",
                new JSONObject().put("phone", phone).put("password", PASSWORD)))
                .getJSONObject("data").getJSONObject("attributes").getString("token");
    }

    /** Calls the stand-in server as another client would, with that session token (null: none). */
    protected static JSONObject apiAs(String token, String method, String path, JSONObject body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("X-Authentication-Token", token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
