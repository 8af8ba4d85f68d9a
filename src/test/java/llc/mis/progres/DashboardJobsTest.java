/*
 * Robolectric tests that drive the app's project home screen against the test server, run with a
 * tall screen so the home list lays out all its rows. Each test opens a project through
 * openProject, sometimes handing it a block of server calls, then launches MainAppActivity with
 * intents that carry push extras. Some also feed a messaging intent straight into FCMService.
 * Results are read back through Robolectric shadows: texts on screen, posted notifications,
 * dialogs and started intents. The helpers at the end build push intents, count home task rows and
 * copy the server's push registrations by reflection.
 */
package llc.mis.progres;

import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import llc.mis.progres.services.FCMService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J12–J15: the project home, opening events, the push switch and a received push, the invite reminder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class DashboardJobsTest extends ProjectJobsBase {

    @Test
    public void j12HomeShowsTasksInProgressFiguresAndEvents() throws Exception {
        // Of the eight states set here, two completed and one accepted make the "Completed 3 of
        // 14" below, and 3 / 14 = 0.214 gives "21%".
        openProject("Vera", "Flat Two", () -> {
            for (String t : new String[]{"Visualisation", "Working drawings", "Plumbing", "Electrical wiring"}) {
                setState(t, "in_progress");
            }
            setState("Measurement plan", "completed");
            setState("Floor plan", "accepted");
            setState("Demolition", "completed");
        });
        waitFor("the home list", () -> shows("Events"));
        assertTrue(shows("Completed 3 of 14"));
        assertTrue(shows("21%"));
        assertTrue(shows("Task «Plumbing»: in progress"));
        // Four tasks are in progress, but the collapsed list shows three of them; the expand
        // control reveals the fourth.
        assertEquals(3, taskRows());
        tap(R.id.expand_collapse);
        assertEquals(4, taskRows());
    }

    @Test
    public void j13EventOpensWhatItNamesFromTheFeedAndFromAPush() throws Exception {
        openProject("Vera", "Flat Two", () -> setState("Plumbing", "in_progress"));
        waitFor("the feed", () -> shows("Task «Plumbing»: in progress"));
        clickText("Task «Plumbing»: in progress");
        waitFor("the task from the feed", () -> isShown(R.id.task_section_container));
        assertEquals("Plumbing", text(R.id.task_title));

        // A new task assigned to the current user is made on the server, and its id becomes the
        // entity_id of the push intent.
        long tiles = api("POST", "stages/" + stageId("Repair") + "/works", new JSONObject().put("work", new JSONObject()
                .put("title", "Tiles").put("state", "in_progress").put("performer_id", User.getInstance().getId())))
                .getJSONObject("data").getLong("id");
        // Relaunching with push extras must land on the entity the push names rather than the home
        // list.
        launch(push("work_assigned", tiles));
        waitFor("the pushed task", () -> isShown(R.id.task_section_container));
        assertEquals("Tiles", text(R.id.task_title));

        long expense = api("POST", "works/" + tiles + "/expenses", new JSONObject().put("expense", new JSONObject()
                .put("title", "Glue").put("state", "created").put("quantity", 1).put("price_planned", 50.0)))
                .getJSONObject("data").getLong("id");
        launch(push("new_expense", expense));
        waitFor("the pushed expense", () -> shows("Glue"));

        // The id of the first document in the upload reply becomes the entity of the document
        // push.
        long doc = upload("works/" + tiles + "/add_documents", "layout.pdf", "application/pdf")
                .getJSONObject("data").getJSONObject("attributes").getJSONArray("documents").getJSONObject(0).getLong("id");
        launch(push("added_documents_work", doc));
        waitFor("the pushed file", () -> shows("layout.pdf"));
    }

    @Test
    public void j13PushOfAProjectNotLoadedHereOffersTheProjectList() throws Exception {
        openProject("Vera", "Flat Two");
        JSONObject extra = new JSONObject().put("project_type", "flat").put("area", 30).put("currency", "RUB").put("lang", "en_US");
        // projectId is overwritten with the new project's id, so push() below names a project the
        // app has not loaded.
        projectId = api("POST", "projects", new JSONObject().put("project",
                new JSONObject().put("title", "Dacha").put("extra_info", extra))).getJSONObject("data").getLong("id");
        // The server's default structure is posted back unchanged to give the new project its
        // stages.
        api("POST", "projects/" + projectId + "/create_structure", new JSONObject().put("stages",
                api("GET", "projects/" + projectId + "/default_structure", null).getJSONArray("stages")));
        long roof = api("POST", "stages/" + stageId("Repair") + "/works", new JSONObject().put("work", new JSONObject()
                .put("title", "Roof").put("state", "in_progress").put("performer_id", User.getInstance().getId())))
                .getJSONObject("data").getLong("id");
        launch(push("work_assigned", roof));
        waitFor("the project list with the pushed project", () -> shows("Dacha"));
    }

    @Test
    public void j14PushSwitchGoesThroughTheServerAndAPushIsPostedOnItsProjectChannel() throws Exception {
        openProject("Vera", "Flat Two");
        tab(4);
        tap(R.id.notifications_tab);
        Switch sw = view(R.id.project_notification_switch);
        assertTrue(sw.isChecked());
        // Same "userId:projectId" form as the entries serverPushes returns.
        String key = User.getInstance().getId() + ":" + projectId;
        sw.performClick();
        // The first click turns pushes off; the wait follows the service's local flag, then the
        // server must have dropped the pair.
        waitFor("pushes off", () -> !FCMService.getInstance().isEnabledForProject(CurrentProjectHolder.getInstance().getCurrentUsedProject()));
        assertFalse(serverPushes().contains(key));
        sw.performClick();
        waitFor("pushes on", () -> serverPushes().contains(key));

        ActivityManager am = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The app's process is reported as in the foreground, so the messaging library hands the
        // message to the service's own handler instead of showing it itself.
        ActivityManager.RunningAppProcessInfo inFront = new ActivityManager.RunningAppProcessInfo("llc.mis.progres", Process.myPid(), null);
        inFront.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(inFront));
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE");
        message.putExtra("from", "project_" + projectId + "_channel");
        message.putExtra("gcm.notification.title", "Flat Two");
        message.putExtra("gcm.notification.body", "Task «Plumbing»: completed");
        message.putExtra("gcm.notification.e", "1");
        message.putExtra("event_type", "changed_work_state");
        message.putExtra("entity_id", "42");
        message.putExtra("project_id", String.valueOf(projectId));
        // handleIntent runs the message synchronously on a service instance built by Robolectric.
        Robolectric.setupService(llc.mis.progres.services.FCMService.class).handleIntent(message);

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Exactly one notification, carrying the body text, on the channel named by the message's
        // "from".
        assertEquals(1, posted.size());
        assertEquals("Task «Plumbing»: completed", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
        assertEquals("project_" + projectId + "_channel", posted.get(0).getChannelId());
        assertTrue(nm.getNotificationChannel(posted.get(0).getChannelId()).getName().toString().endsWith("Flat Two"));
        // The tap intent is read from the notification's PendingIntent; it must reopen
        // MainAppActivity with the entity id passed through as a string.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainAppActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("42", tap.getStringExtra("entity_id"));
    }

    @Test
    public void j15ReminderAboutUnregisteredInviteesSharesTheInvite() throws Exception {
        // The phone is kept so the reminder's text can be checked for it.
        String phone = newPhone();
        openProject("Vera", "Flat Two", () -> api("POST", "projects/" + projectId + "/add_user",
                new JSONObject().put("user_phone", phone).put("role_id", 3)));
        // The reminder is not opened by the test; it appears by itself after the project loads.
        waitFor("the reminder", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(reminder.getWindow().getDecorView()).toString().contains(phone));
        // The positive button shares the invite: a chooser wrapping a plain-text ACTION_SEND with
        // a non-empty text.
        reminder.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).length() > 0);
    }

    @Test
    public void j15ReminderOutlivesARotation() throws Exception {
        openProject("Vera", "Flat Two", () -> api("POST", "projects/" + projectId + "/add_user",
                new JSONObject().put("user_phone", newPhone()).put("role_id", 3)));
        waitFor("the reminder", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // recreate rebuilds the activity while the reminder is showing; the test passes if the
        // home list comes back.
        rotate();
        waitFor("the home again", () -> shows("Events"));
    }

    /** On a device in Moscow: the time of the last reminder is read back with its zone's name. */
    @Test
    public void inviteReminderComesOnceADay() throws Exception {
        // The previous default zone is restored in the finally block, because the default zone is
        // shared by every later test in the same JVM.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Moscow"));
        try {
            openProject("Vera", "Flat Two", () -> api("POST", "projects/" + projectId + "/add_user",
                    new JSONObject().put("user_phone", newPhone()).put("role_id", 3)));
            waitFor("the reminder", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            Dialog first = ShadowDialog.getLatestDialog();
            ((AlertDialog) first).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle();
            // Leaving for another tab and coming back reloads the home list, where the reminder
            // would appear again.
            tab(1);
            tab(0);
            waitFor("the home again", () -> shows("Events"));
            // Extra real time lets any delayed reminder be posted before checking.
            idle(1500);
            settle();
            // The latest dialog is still the dismissed one, so no second reminder was created
            // within the day.
            assertEquals(first, ShadowDialog.getLatestDialog());
            assertFalse(first.isShowing());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    // ---- fixtures ----------------------------------------------------------------------------

    /** The intent a tapped push starts the app with (the data of the push as extras). */
    private Intent push(String eventType, long entityId) {
        // The extras are strings, in the same form as the data of a received push.
        Intent i = new Intent(RuntimeEnvironment.getApplication(), MainAppActivity.class);
        i.putExtra("event_type", eventType);
        i.putExtra("entity_id", String.valueOf(entityId));
        i.putExtra("project_id", String.valueOf(projectId));
        i.putExtra("title", "push");
        return i;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Task rows on the home list. */
    private int taskRows() {
        // getChildCount counts only rows laid out on screen, which is why the tall screen
        // configuration matters.
        RecyclerView list = view(R.id.list);
        int n = 0;
        for (int i = 0; i < list.getChildCount(); i++) {
            View details = list.getChildAt(i).findViewById(R.id.details);
            // Rows that have a details view but no author view are counted as task rows.
            if (details != null && list.getChildAt(i).findViewById(R.id.author) == null) n++;
        }
        return n;
    }

    /** "userId:projectId" pairs the server sends pushes for. */
    @SuppressWarnings("unchecked")
    private static Set<String> serverPushes() {
        try {
            // The server keeps its push registrations in a private store field, reachable only by
            // reflection.
            Field f = server.getClass().getDeclaredField("store");
            f.setAccessible(true);
            Object store = f.get(server);
            Field p = store.getClass().getDeclaredField("pushes");
            p.setAccessible(true);
            // The copy is taken under the store's lock, so the set is not read while a server
            // answer is changing it.
            synchronized (store) {
                return new java.util.HashSet<>((Set<String>) p.get(store));
            }
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion rather than a checked exception.
            throw new AssertionError(e);
        }
    }
}
