package llc.mis.progres;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Fixtures of the file and expense jobs: a project with two tasks, device files, the pickers. */
abstract class FileExpenseFixtures extends AppTestBase {
    static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    protected long projectId, taskId, otherTaskId;

    /** The extensions a device's MimeTypeMap knows; Robolectric's starts empty. */
    @Before
    public void mimeTypes() {
        ShadowMimeTypeMap mimes = shadowOf(android.webkit.MimeTypeMap.getSingleton());
        mimes.addExtensionMimeTypeMapping("png", "image/png");
        mimes.addExtensionMimeTypeMapping("jpg", "image/jpeg");
        mimes.addExtensionMimeTypeMapping("pdf", "application/pdf");
        mimes.addExtensionMimeTypeMapping("txt", "text/plain");
    }

    /**
     * Logs in and creates on the server a project "Flat" with its default stages and the tasks
     * "Walls" and "Floor" in progress.
     */
    protected void createProject() throws Exception {
        logIn("Olga");
        JSONObject extra = new JSONObject("{project_type:flat, rooms:2, bathrooms:1, entrances:1, height:3, area:54.5,"
                + " windows:3, outer:1, address:'Main st 1', currency:RUB, lang:en_US}");
        projectId = api("POST", "projects", new JSONObject().put("project",
                new JSONObject().put("title", "Flat").put("extra_info", extra))).getJSONObject("data").getLong("id");
        JSONArray stages = api("GET", "projects/" + projectId + "/default_structure", null).getJSONArray("stages");
        for (int i = 0; i < stages.length(); i++) {
            stages.getJSONObject(i).put("works", new JSONArray());
        }
        api("POST", "projects/" + projectId + "/create_structure", new JSONObject().put("stages", stages));
        long stageId = api("GET", "projects/" + projectId + "/stages", null).getJSONArray("data").getJSONObject(0).getLong("id");
        taskId = newTask(stageId, "Walls");
        otherTaskId = newTask(stageId, "Floor");
    }

    /** Relaunches the app so it loads what the server has, and picks the project in the list. */
    protected void openProject() {
        relaunch();
        waitFor("the project in the list", () -> shows("Flat"));
        clickText("Flat");
        // The app restarts its activity for the chosen project; the host starts it.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller.pause().stop().destroy();
        launch(restart);
        waitFor("the project's home with its tasks", () -> isShown(R.id.nav_menu) && shows("Walls"));
    }

    private long newTask(long stageId, String title) throws Exception {
        JSONObject work = new JSONObject().put("title", title).put("state", "in_progress")
                .put("performer_id", User.getInstance().getId());
        return api("POST", "stages/" + stageId + "/works", new JSONObject().put("work", work))
                .getJSONObject("data").getLong("id");
    }

    protected void relaunch() {
        controller.pause().stop().destroy();
        launch();
    }

    /**
     * On a device getExternalFilesDir(null) is getExternalFilesDirs(null)[0], the FileProvider's
     * external root; Robolectric builds the two apart, so the first is put inside the second.
     * FileProvider's path cache lives as long as the process: each test is a new one.
     */
    @Before
    public void externalStorage() throws Exception {
        File sd = ShadowEnvironment.addExternalDir("sd");
        ShadowEnvironment.setExternalStoragePublicDirectory(new File(sd, "Android/data/llc.mis.progres/files").toPath());
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** The host's part: the app's FileProvider runs for the authority, as for another app's read. */
    protected void fileProvider(String authority) {
        ProviderInfo info = new ProviderInfo(RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider(authority, PackageManager.GET_META_DATA));
        info.authority = authority;
        Robolectric.buildContentProvider(ProgresFileProvider.class).create(info);
    }

    /** The server no longer has that record ("works", "expenses"...): requests about it fail. */
    protected static void serverForgets(String table, long id) throws Exception {
        Object store = serverState();
        Field f = store.getClass().getDeclaredField(table);
        f.setAccessible(true);
        synchronized (store) {
            ((Map<?, ?>) f.get(store)).remove(id);
        }
    }

    /** Uploads a file to works/{id} or expenses/{id} as another client would. */
    protected void upload(String owner, String name, String mime, byte[] bytes) throws Exception {
        String boundary = "b" + System.nanoTime();
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/api/v1/" + owner + "/add_documents").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("X-Authentication-Token", User.getAuthToken());
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"documents[]\"; filename=\"" + name
                + "\"\r\nContent-Type: " + mime + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        c.getOutputStream().write(out.toByteArray());
        assertEquals(200, c.getResponseCode());
    }

    /** The documents of a task or expense on the server: "works/{id}" or "expenses/{id}". */
    protected JSONArray serverDocs(String owner) throws Exception {
        return api("GET", owner, null).getJSONObject("data").getJSONObject("attributes").getJSONArray("documents");
    }

    /** The size the app's FileProvider gives for a content uri, as a receiving app reads it. */
    protected static long providedSize(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            c.moveToFirst();
            return c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE));
        }
    }

    /** A file on the device's storage, where the pickers look. */
    protected static File deviceFile(String name, byte[] bytes) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        return f;
    }

    /** In the source dialog ("camera", "image" or "file") the user taps one choice. */
    protected void chooseSource(int choice) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(choice).performClick();
        settle();
    }

    /** The picker the app started: the user ticks the named files, presses Done, and the result comes back. */
    protected void pick(String... names) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Intent request = started.intent;
        @SuppressWarnings("unchecked")
        Class<? extends Activity> pickerClass = (Class<? extends Activity>) Class.forName(request.getComponent().getClassName());
        Activity picker = Robolectric.buildActivity(pickerClass, request).setup().get();
        View pickerRoot = picker.getWindow().getDecorView();
        ListView list = findList(pickerRoot);
        for (String name : names) {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
                    list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                }
            }
        }
        clickText(pickerRoot, "Done");
        shadowOf(activity).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
    }

    private static ListView findList(View v) {
        if (v instanceof ListView) {
            return (ListView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
