/*
 * Robolectric tests of choosing, creating, resuming, viewing and editing projects, and of the
 * project-limit and guest demo dialogs. State is built on the server through the API with
 * serverProject before launch. The UI is then driven through the create form, the invite step and
 * the plan step. Results are checked on the server through projects/short, stages, works and
 * roles. The private helpers find rows by their text, search dialogs and fragments, and take a new
 * project up to and through its plan step. rotate() and holding serverState()'s lock check that
 * setup survives recreation and leaving before the server answers.
 */
package llc.mis.progres;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J7–J11, J44, J45: choose, create, resume, edit and view projects; the limit and demo dialogs. */
@RunWith(RobolectricTestRunner.class)
public class ProjectJobsTest extends AppTestBase {

    /** A project made on the server as another client of this user; with the plan when stages. */
    private long serverProject(String title, boolean stages) throws Exception {
        // The address is "<title> street", and the area 40, rooms 3, brick walls and EUR are the
        // values the information tab test reads back.
        JSONObject extra = new JSONObject().put("project_type", "flat").put("address", title + " street")
                .put("area", 40).put("rooms", 3).put("wall_type", "brick").put("currency", "EUR").put("lang", "en_US");
        long id = api("POST", "projects", new JSONObject().put("project",
                new JSONObject().put("title", title).put("extra_info", extra))).getJSONObject("data").getLong("id");
        // With stages, one "Repair" stage is created so the project counts as set up; without it
        // the project has no structure, and opening it reopens setup.
        if (stages) {
            api("POST", "projects/" + id + "/create_structure", new JSONObject().put("stages", new JSONArray()
                    .put(new JSONObject().put("title", "Repair").put("type", "repair"))));
        }
        return id;
    }

    private JSONObject serverProjectById(long id) throws Exception {
        // Scans projects/short for the id. An AssertionError naming the id, rather than null,
        // makes a missing project fail the test clearly.
        JSONArray data = api("GET", "projects/short", null).getJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
            if (data.getJSONObject(i).getLong("id") == id) return data.getJSONObject(i);
        }
        throw new AssertionError("no project " + id + " on the server");
    }

    private void chooseProject(String title) {
        waitFor("the project " + title, () -> shows(title));
        RecyclerView list = view(R.id.projects_list);
        // Only rows the RecyclerView has laid out are children, so the title must be on screen,
        // which the wait above ensures. Rows match by substring of their texts, and the first
        // match is clicked.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) {
                list.getChildAt(i).performClick();
                settle();
                // Choosing a project starts another activity, which the test follows.
                followStartedActivity();
                return;
            }
        }
        throw new AssertionError("no project " + title + " in " + texts(list));
    }

    private void typeFull(int id, String text) {
        ((EditText) full(id)).setText(text);
        settle();
    }

    private View dialogView() {
        // The latest dialog's decor view, the root searched by findViewById, texts and first.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private boolean limitDialogShown() {
        // Looks at the activity's fragments and, one level down, at each one's child fragments for
        // the tag "project_limit"; deeper nesting is not searched. The cast fails if a fragment
        // with that tag is not a DialogFragment.
        DialogFragment d = (DialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .flatMap(f -> java.util.stream.Stream.concat(java.util.stream.Stream.of(f),
                        f.getChildFragmentManager().getFragments().stream()))
                .filter(f -> "project_limit".equals(f.getTag())).findFirst().orElse(null);
        // Counts as shown only if the fragment was found, has a dialog, and that dialog is
        // showing; a removed fragment or a hidden dialog both give false.
        return d != null && d.getDialog() != null && d.getDialog().isShowing();
    }

    @Test
    public void j7ChooseAndSwitchProjectFromServerList() throws Exception {
        logIn("Olga");
        long flat = serverProject("Flat", true);
        long house = serverProject("House", true);
        launch();
        waitFor("both projects", () -> shows("Flat") && shows("House"));
        // Both projects must still be listed after the activity is recreated.
        rotate();
        assertTrue(shows("Flat") && shows("House"));
        chooseProject("House");
        waitFor("the project home", () -> isShown(R.id.nav_menu));
        // The app's selected project must be the server id of the row that was clicked.
        assertEquals(house, User.getInstance().getCurrentSelectedProjectId());
        assertTrue(shows("House"));
        activity.onBackPressed();
        settle();
        chooseProject("Flat");
        waitFor("the other project", () -> shows("Flat") && isShown(R.id.nav_menu));
        assertEquals(flat, User.getInstance().getCurrentSelectedProjectId());
    }

    /** Another user's project the user was removed from meanwhile: opening it ends with a message. */
    @Test
    public void j7AProjectLeftMeanwhileEndsItsLoadingWithAMessage() throws Exception {
        String phone = logIn("Nina");
        // A second user's token, so that apiAs acts as that user.
        String token = otherUser("Oleg");
        long barn = apiAs(token, "POST", "projects", new JSONObject().put("project", new JSONObject().put("title", "Barn")
                .put("extra_info", new JSONObject().put("project_type", "house").put("address", "Farm 1").put("area", 90))))
                .getJSONObject("data").getLong("id");
        // Adds this user to the second user's project with role_id 3, so it appears in this user's
        // list.
        apiAs(token, "POST", "projects/" + barn + "/add_user", new JSONObject().put("user_phone", phone).put("role_id", 3));
        launch();
        waitFor("the project", () -> shows("Barn"));
        // The removal comes after the list already shows Barn, so the click opens a project the
        // user can no longer load.
        apiAs(token, "POST", "projects/" + barn + "/remove_user", new JSONObject().put("user_id", User.getInstance().getId()));
        clickText("Barn");
        waitFor("the loading screen to go", () -> !isShown(R.id.loading_screen));
        // Loading ends with failed_updating_project_data, and the user is left on the project
        // list.
        assertTrue(shows(activity.getString(R.string.failed_updating_project_data)));
        assertTrue(isShown(R.id.projects_list));
    }

    @Test
    public void j8CreateProjectWithCurrencyInviteAndDefaultPlan() throws Exception {
        logIn("Petr");
        click(R.id.create_new_project);
        type(R.id.project_title, "Dacha");
        click(R.id.type_house);
        type(R.id.address_field, "Lake road 1");
        type(R.id.area_field, "80");
        click(R.id.currency);
        ListView currencies = first(dialogView(), ListView.class);
        for (int i = 0; i < currencies.getAdapter().getCount(); i++) {
            // Clicks items whose text starts with "EUR "; the trailing space keeps longer codes
            // that begin with EUR from matching. The loop does not stop, so every match is
            // clicked.
            if (currencies.getAdapter().getItem(i).toString().startsWith("EUR ")) {
                currencies.performItemClick(null, i, i);
            }
        }
        settle();
        click(R.id.next);
        waitFor("the invite step", () -> isShown(R.id.invite_button));
        String phone = newPhone();
        // The Foreman role, which the server shows below as roleId 3.
        addInvite(phone, "Foreman");
        click(R.id.invite_button);
        waitFor("the plan step", () -> isShown(R.id.enable_all_tasks));
        ((ViewGroup) view(R.id.stages_container)).getChildAt(0).performClick();
        settle();
        click(R.id.create_task);
        click(R.id.add_created);
        // Adding with no title leaves the new-task form open.
        assertTrue("an untitled task is refused", isShown(R.id.create_task_title));
        click(R.id.back);
        // Two backs leave the new-task form and then the task list, returning to the plan step.
        click(R.id.back);
        waitFor("the plan step again", () -> isShown(R.id.enable_all_tasks));
        // Enabling all tasks before confirming makes the server hold works for the plan, which the
        // works count below checks.
        click(R.id.enable_all_tasks);
        click(R.id.next);
        waitFor("the new project", () -> isShown(R.id.nav_menu) && shows("Dacha"));

        long id = User.getInstance().getCurrentSelectedProjectId();
        JSONObject extra = serverProjectById(id).getJSONObject("attributes").getJSONObject("extraInfo");
        assertEquals("house", extra.getString("project_type"));
        assertEquals("EUR", extra.getString("currency"));
        JSONObject invite = api("GET", "projects/" + id + "/roles", null).getJSONObject("invites")
                .getJSONArray("data").getJSONObject(0).getJSONObject("attributes");
        assertEquals(phone, invite.getString("phone"));
        assertEquals(3, invite.getLong("roleId"));
        // The default plan is expected to give three stages.
        assertEquals(3, api("GET", "projects/" + id + "/stages", null).getJSONArray("data").length());
        assertTrue(api("GET", "projects/" + id + "/works/short", null).getJSONArray("data").length() > 0);
    }

    @Test
    public void j8ParamsFormRefusesMissingTitleAddressOrArea() throws Exception {
        logIn("Vera");
        click(R.id.create_new_project);
        type(R.id.address_field, "Lake road 1");
        type(R.id.area_field, "80");
        click(R.id.next);
        assertTrue("no title: the form stays", isShown(R.id.project_title));
        type(R.id.project_title, "Dacha");
        type(R.id.address_field, "");
        click(R.id.next);
        assertTrue("no address: the form stays", isShown(R.id.project_title));
        type(R.id.address_field, "Lake road 1");
        type(R.id.area_field, "");
        click(R.id.next);
        assertTrue("no area: the form stays", isShown(R.id.project_title));
        // None of the refused submits created a project on the server.
        assertEquals(0, api("GET", "projects/short", null).getJSONArray("data").length());
        type(R.id.area_field, "80");
        click(R.id.next);
        waitFor("the invite step", () -> isShown(R.id.invite_button));
    }

    @Test
    public void j8PlanStepSurvivesRotation() throws Exception {
        newProjectAtPlanStep("Rita", "Dacha");
        rotate();
        confirmPlanOfOnlyProject("Dacha");
    }

    @Test
    public void j8LeavingWhileThePlanLoadsIsQuiet() throws Exception {
        newProjectAtPlanStep("Raisa", "Dacha");
        // The rotation and back press happen while serverState()'s lock is held, so the plan is
        // still loading when the user leaves. Afterwards the list must show, with Dacha from the
        // form step, and no late answer may interfere.
        synchronized (serverState()) {
            rotate();
            activity.onBackPressed();
            settle();
        }
        waitFor("the project list", () -> isShown(R.id.create_new_project) && shows("Dacha"));
    }

    @Test
    public void j8StageTaskListSurvivesRotation() throws Exception {
        newProjectAtPlanStep("Roman", "Dacha");
        ((ViewGroup) view(R.id.stages_container)).getChildAt(0).performClick();
        settle();
        assertTrue(isShown(R.id.create_task));
        rotate();
        confirmPlanOfOnlyProject("Dacha");
    }

    @Test
    public void j8NewTaskFormSurvivesRotation() throws Exception {
        newProjectAtPlanStep("Rosa", "Dacha");
        ((ViewGroup) view(R.id.stages_container)).getChildAt(0).performClick();
        settle();
        click(R.id.create_task);
        assertTrue(isShown(R.id.add_created));
        rotate();
        confirmPlanOfOnlyProject("Dacha");
    }

    @Test
    public void j8RefusalAfterLeavingTheFormIsDropped() throws Exception {
        logIn("Zoya");
        serverProject("One", true);
        click(R.id.create_new_project);
        waitFor("the form", () -> isShown(R.id.area_field));
        // Made by another client while the form is open, so when Three is submitted the user
        // already has two projects, as in the limit test.
        serverProject("Two", true);
        type(R.id.project_title, "Three");
        type(R.id.address_field, "Lake road 1");
        type(R.id.area_field, "80");
        // Submits and leaves before the refusal arrives; the list must show without any message
        // from the late answer.
        clickAndLeaveBeforeTheAnswer(R.id.next);
        waitFor("the project list", () -> shows("One") && shows("Two"));
        // Three was not created; only the two projects made through the API exist.
        assertEquals(2, api("GET", "projects/short", null).getJSONArray("data").length());
    }

    @Test
    public void j9ProjectWithoutStagesReopensItsSetup() throws Exception {
        logIn("Gleb");
        // Without stages, choosing the project reopens its setup instead of its home.
        long id = serverProject("Shell", false);
        launch();
        chooseProject("Shell");
        waitFor("the setup of the project", () -> isShown(R.id.area_field));
        // The setup form is prefilled with the project's title from the server.
        assertEquals("Shell", ((TextView) full(R.id.project_title)).getText().toString());
        typeFull(R.id.address_field, "New road 2");
        clickFull(R.id.next);
        waitFor("the invite step", () -> isShown(R.id.invite_button));
        clickFull(R.id.invite_button);
        waitFor("the plan step", () -> isShown(R.id.enable_all_tasks));
        clickFull(R.id.next);
        // The full-screen setup must close once the plan is confirmed.
        waitFor("the project home", () -> isShown(R.id.nav_menu) && !isShown(R.id.full_screen_container));
        assertEquals("New road 2", serverProjectById(id).getJSONObject("attributes")
                .getJSONObject("extraInfo").getString("address"));
        // Finishing the reopened setup applied the three-stage default plan.
        assertEquals(3, api("GET", "projects/" + id + "/stages", null).getJSONArray("data").length());
    }

    @Test
    public void j10j11ProjectInformationTabShowsAndEditsParameters() throws Exception {
        logIn("Lida");
        long id = serverProject("Loft", true);
        launch();
        chooseProject("Loft");
        waitFor("the project home", () -> isShown(R.id.nav_menu));
        tab(4);
        click(R.id.project);
        // The server values 40, 3 and "brick" are shown as "40", "3" and "Brick".
        assertEquals("40", ((TextView) view(R.id.area_field)).getText().toString());
        assertEquals("3", ((TextView) view(R.id.rooms_field)).getText().toString());
        assertEquals("Brick", ((TextView) view(R.id.wall_type)).getText().toString());
        assertTrue(((TextView) view(R.id.currency_field)).getText().toString().contains("EUR"));

        click(R.id.change);
        // The edit form is prefilled with the address serverProject made from the title.
        assertEquals("Loft street", ((TextView) full(R.id.address_field)).getText().toString());
        typeFull(R.id.project_title, "Loft Two");
        typeFull(R.id.address_field, "Dock 7");
        typeFull(R.id.area_field, "65");
        clickFull(R.id.next);
        waitFor("the information again", () -> !isShown(R.id.full_screen_container));
        assertEquals("65", ((TextView) view(R.id.area_field)).getText().toString());
        assertTrue(shows("Dock 7"));
        assertTrue(shows("Loft Two"));
        JSONObject extra = serverProjectById(id).getJSONObject("attributes").getJSONObject("extraInfo");
        assertEquals("Dock 7", extra.getString("address"));
        // The area typed as "65" is stored as the number 65.
        assertEquals(65, extra.getDouble("area"), 0.001);
    }

    @Test
    public void j44LimitDialogWhenNoProjectLeft() throws Exception {
        logIn("Max");
        serverProject("One", true);
        serverProject("Two", true);
        launch();
        waitFor("both projects", () -> shows("One") && shows("Two"));
        click(R.id.create_new_project);
        assertTrue(limitDialogShown());
        // The dialog states the limit of 2 that the two projects have reached.
        assertTrue(texts(dialogView()).contains("Maximum projects: 2"));
        assertFalse(isShown(R.id.area_field));
        dialogView().findViewById(R.id.dialog_reg).performClick();
        // The mail is read from the application's shadow rather than the activity's; its wrapped
        // intent must be ACTION_SENDTO.
        Intent mail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, ((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        dialogView().findViewById(R.id.close).performClick();
        settle();
        assertFalse(limitDialogShown());
        // The server enforces the limit too: a direct create returns the "limit exceeded" error.
        assertEquals("limit exceeded", api("POST", "projects", new JSONObject().put("project",
                new JSONObject().put("title", "Three"))).getJSONArray("errors").getString(0));
    }

    @Test
    public void j45DemoDialogWhenGuestCreatesProject() {
        // No logIn, so the app runs as a guest.
        launch();
        waitFor("the guest's project list", () -> isShown(R.id.create_new_project));
        click(R.id.create_new_project);
        // The demo dialog is recognised by its dialog_reg button.
        assertNotNull(dialogView().findViewById(R.id.dialog_reg));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        dialogView().findViewById(R.id.close).performClick();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Closing the dialog leaves the guest without the create form.
        assertFalse(isShown(R.id.area_field));
        click(R.id.create_new_project);
        dialogView().findViewById(R.id.dialog_reg).performClick();
        settle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The register button closes the dialog and leads to the login screen.
        waitFor("the login screen", () -> isShown(R.id.login));
    }

    /** A new project's setup up to its plan step: the form, then the invites left for later. */
    private void newProjectAtPlanStep(String user, String title) {
        logIn(user);
        click(R.id.create_new_project);
        type(R.id.project_title, title);
        type(R.id.address_field, "Lake road 1");
        type(R.id.area_field, "80");
        click(R.id.next);
        waitFor("the invite step", () -> isShown(R.id.invite_button));
        click(R.id.invite_button);
        // The plan step counts as loaded only once the stage rows exist.
        waitFor("the plan step", () -> isShown(R.id.stages_container) && ((ViewGroup) view(R.id.stages_container)).getChildCount() > 0);
    }

    /** From the plan step: the plan is confirmed and the user's one new project opens. */
    private void confirmPlanOfOnlyProject(String title) throws Exception {
        // Waits again, because this may run right after a rotation that rebuilds the plan step.
        waitFor("the plan step", () -> isShown(R.id.stages_container) && ((ViewGroup) view(R.id.stages_container)).getChildCount() > 0);
        click(R.id.next);
        waitFor("the new project", () -> isShown(R.id.nav_menu) && shows(title));
        JSONArray projects = api("GET", "projects/short", null).getJSONArray("data");
        // Exactly one project, and it holds the three default stages.
        assertEquals(1, projects.length());
        assertEquals(3, api("GET", "projects/" + projects.getJSONObject(0).getLong("id") + "/stages", null)
                .getJSONArray("data").length());
    }

    /** Adds a phone with a role on the invite list. */
    private void addInvite(String phone, String role) {
        ViewGroup list = view(R.id.invited_users_container);
        // Clicks the last child of the invite list, which this test expects to open a new invite
        // entry.
        list.getChildAt(list.getChildCount() - 1).performClick();
        settle();
        ViewGroup roles = view(R.id.roles_list);
        for (int i = 0; i < roles.getChildCount(); i++) {
            // Every role row containing the text is clicked; the loop does not stop at the first
            // match.
            if (texts(roles.getChildAt(i)).contains(role)) roles.getChildAt(i).performClick();
        }
        type(R.id.phone, phone);
        click(R.id.add_invite);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T first(View v, Class<T> type) {
        // A depth-first search in pre-order: v itself is checked before its children, and null
        // means no view of that type was found.
        if (type.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = first(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}
