/*
 * Drives a project's team tab through the UI against the test server: inviting by phone and role,
 * opening a member or invite and removing it, and the rules on who may do so. Projects are built
 * on the server with projectAs under some user's token, then openTeam or openTeamPastReminder
 * opens the app on that project and switches to tab 4. The projectId field set by the setup is
 * what addUser and team use in their API calls, so it must be set before either runs. The server's
 * roles endpoint and the app's local records are read back to confirm what the screens did.
 */
package llc.mis.progres;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import llc.mis.progres.db.models.ReUser;
import llc.mis.progres.db.models.ReUserNotRegistered;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J16–J18: invite by phone and role, view and remove a member, view and cancel an invite. */
@RunWith(RobolectricTestRunner.class)
public class TeamJobsTest extends AppTestBase {

    /**
     * Set by serverProject or directly by a test, and read by addUser and team.
     */
    private long projectId;
    /**
     * True once this test has launched the app, so a later openTeam goes back to the project list
     * through tab 0 instead of launching again.
     */
    private boolean entered;

    /** A project with a plan, made on the server by the logged-in user (or the guest). */
    private void serverProject(String title) throws Exception {
        projectId = projectAs(User.getAuthToken(), title);
    }

    private static long projectAs(String token, String title) throws Exception {
        // Each project gets a single stage, Repair, through create_structure.
        JSONObject extra = new JSONObject().put("project_type", "flat").put("address", "Main st").put("area", 40);
        long id = apiAs(token, "POST", "projects", new JSONObject().put("project",
                new JSONObject().put("title", title).put("extra_info", extra))).getJSONObject("data").getLong("id");
        apiAs(token, "POST", "projects/" + id + "/create_structure", new JSONObject().put("stages",
                new JSONArray().put(new JSONObject().put("title", "Repair").put("type", "repair"))));
        return id;
    }

    /**
     * In these tests role 3 shows as Foreman and role 2 as Designer.
     */
    private JSONObject addUser(String phone, long roleId) throws Exception {
        return api("POST", "projects/" + projectId + "/add_user",
                new JSONObject().put("user_phone", phone).put("role_id", roleId));
    }

    private JSONObject team() throws Exception {
        return api("GET", "projects/" + projectId + "/roles", null);
    }

    /** Chooses the project (the app then restarts its activity) and opens tab 4, Team. */
    private void openTeam(String title) {
        if (!entered) {
            entered = true;
            launch();
        } else {
            tab(0);
            click(R.id.show_all_projects);
        }
        waitFor("the project list", () -> shows(title));
        // Clicks every row whose texts contain the title, not only the first one.
        RecyclerView list = view(R.id.projects_list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(title)) list.getChildAt(i).performClick();
        }
        settle();
        // Choosing the project starts a new activity, which the test must follow before its views
        // can be found.
        followStartedActivity();
        waitFor("the project", () -> isShown(R.id.nav_menu));
        tab(4);
        waitFor("the team", () -> isShown(R.id.container));
    }

    /**
     * Clicks the first team row holding the text and fails with all rows' texts when none does.
     */
    private void clickRow(String text) {
        ViewGroup rows = view(R.id.container);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (texts(rows.getChildAt(i)).contains(text)) {
                rows.getChildAt(i).performClick();
                settle();
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + texts(rows));
    }

    /** On the invite list: "+ Add a person", pick the role, type the phone, "Add". */
    private void addInvite(String phone, String role) {
        ViewGroup list = full(R.id.invited_users_container);
        // The last entry of the invite list is the add-a-person row.
        list.getChildAt(list.getChildCount() - 1).performClick();
        settle();
        ViewGroup roles = full(R.id.roles_list);
        for (int i = 0; i < roles.getChildCount(); i++) {
            // Every role row containing the role name is clicked.
            if (texts(roles.getChildAt(i)).contains(role)) roles.getChildAt(i).performClick();
        }
        ((EditText) full(R.id.phone)).setText(phone);
        settle();
        clickFull(R.id.add_invite);
    }

    /** Opens the project, closes the home's once-a-day reminder about invited people, opens the team. */
    private void openTeamPastReminder(String title) {
        launch();
        waitFor("the project list", () -> shows(title));
        clickText(title);
        followStartedActivity();
        // Waits until the newest dialog is the showing reminder, then dismisses it with its
        // negative button before the team tab is opened.
        waitFor("the reminder", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        tab(4);
        waitFor("the team", () -> isShown(R.id.container));
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Searches every fragment, nested ones included, for one tagged project_limit whose dialog is
     * showing.
     */
    private boolean limitDialogShown() {
        List<Fragment> all = new ArrayList<>();
        collectFragments(activity.getSupportFragmentManager().getFragments(), all);
        return all.stream().anyMatch(f -> "project_limit".equals(f.getTag())
                && ((DialogFragment) f).getDialog() != null && ((DialogFragment) f).getDialog().isShowing());
    }

    /**
     * Depth-first: each fragment is added before its children.
     */
    private static void collectFragments(List<Fragment> in, List<Fragment> out) {
        for (Fragment f : in) {
            out.add(f);
            collectFragments(f.getChildFragmentManager().getFragments(), out);
        }
    }

    @Test
    public void j16InviteRegisteredUserAndPhoneFromTeamTab() throws Exception {
        logIn("Ivan");
        serverProject("Flat");
        String registered = newPhone();
        server.createUser(registered, PASSWORD, "Boris");
        String unregistered = newPhone();
        openTeam("Flat");
        click(R.id.invite_button);
        addInvite(registered, "Foreman");
        addInvite(unregistered, "Designer");
        clickFull(R.id.invite_button);
        waitFor("the team with the new people", () -> !isShown(R.id.full_screen_container) && shows("Boris"));
        assertTrue(shows(unregistered));
        JSONObject team = team();
        assertEquals(2, team.getJSONObject("users").getJSONArray("data").length());
        JSONObject invite = team.getJSONObject("invites").getJSONArray("data").getJSONObject(0).getJSONObject("attributes");
        assertEquals(unregistered, invite.getString("phone"));
        assertEquals(2, invite.getLong("roleId"));
    }

    @Test
    public void j17ViewTeamMemberAndRemoveAfterConfirming() throws Exception {
        logIn("Ivan");
        serverProject("Flat");
        String phone = newPhone();
        server.createUser(phone, PASSWORD, "Boris");
        addUser(phone, 3);
        openTeam("Flat");
        clickRow("Boris");
        assertTrue(shows(phone) && shows("Foreman"));
        // The first removal dialog is answered with its negative button and the server still has
        // two users; only the confirmed second try leaves one.
        click(R.id.remove_from_project);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(2, team().getJSONObject("users").getJSONArray("data").length());
        click(R.id.remove_from_project);
        confirm();
        waitFor("the team without Boris", () -> !shows("Boris"));
        assertEquals(1, team().getJSONObject("users").getJSONArray("data").length());
    }

    @Test
    public void j18ViewPendingInviteAndCancelIt() throws Exception {
        logIn("Ivan");
        serverProject("Flat");
        String phone = newPhone();
        addUser(phone, 2);
        openTeam("Flat");
        // An invite row is found by its phone and shows role 2 as Designer; cancelling it leaves
        // no invites on the server.
        clickRow(phone);
        assertTrue(shows("Designer"));
        click(R.id.remove_from_project);
        confirm();
        waitFor("the team without the invite", () -> !shows(phone));
        assertEquals(0, team().getJSONObject("invites").getJSONArray("data").length());
    }

    @Test
    public void j17j18MemberAndInviteScreensSurviveRotation() throws Exception {
        logIn("Ivan");
        serverProject("Flat");
        String phone = newPhone();
        server.createUser(phone, PASSWORD, "Boris");
        addUser(phone, 3);
        String invited = newPhone();
        addUser(invited, 2);
        // Rotating on the member's screen and on the invite's screen each returns to the project,
        // and after tab 4 is reopened the team still lists both.
        openTeamPastReminder("Flat");
        clickRow("Boris");
        rotate();
        waitFor("the project", () -> isShown(R.id.nav_menu));
        tab(4);
        waitFor("the team", () -> shows(invited));
        clickRow(invited);
        assertTrue(shows("Designer"));
        rotate();
        waitFor("the project", () -> isShown(R.id.nav_menu));
        tab(4);
        waitFor("the team", () -> shows("Boris") && shows(invited));
    }

    @Test
    public void j17j18RemovalsTheServerRefusedKeepMemberAndInvite() throws Exception {
        // Anna owns the project and adds Ivan with role 6, Boris with role 3, and an unregistered
        // phone as an invite.
        String phone = logIn("Ivan");
        long me = User.getInstance().getId();
        String owner = otherUser("Anna");
        projectId = projectAs(owner, "Manage");
        apiAs(owner, "POST", "projects/" + projectId + "/add_user", new JSONObject().put("user_phone", phone).put("role_id", 6));
        String boris = newPhone();
        server.createUser(boris, PASSWORD, "Boris");
        apiAs(owner, "POST", "projects/" + projectId + "/add_user", new JSONObject().put("user_phone", boris).put("role_id", 3));
        String invited = newPhone();
        apiAs(owner, "POST", "projects/" + projectId + "/add_user", new JSONObject().put("user_phone", invited).put("role_id", 2));
        openTeamPastReminder("Manage");
        // The owner takes Ivan off the project while he looks at the team.
        apiAs(owner, "POST", "projects/" + projectId + "/remove_user", new JSONObject().put("user_id", me));
        // Each removal the server now refuses shows failed_removing, and the app's local records
        // still hold Boris and the invite.
        clickRow("Boris");
        click(R.id.remove_from_project);
        confirm();
        waitFor("the refusal", () -> shows(activity.getString(R.string.failed_removing)));
        assertTrue("Boris stays in the app's team", ReUser.loadForProject(projectId).stream().anyMatch(u -> "Boris".equals(u.name)));
        // Back returns to the team list for the second removal.
        activity.onBackPressed();
        settle();
        clickRow(invited);
        click(R.id.remove_from_project);
        confirm();
        waitFor("the refusal", () -> shows(activity.getString(R.string.failed_removing)));
        assertTrue("the invite stays in the app's team", ReUserNotRegistered.loadForProject(projectId).stream()
                .anyMatch(i -> invited.equals(i.phone)));
    }

    @Test
    public void inviteFormNeedsRoleAndValidPhone() throws Exception {
        logIn("Ivan");
        serverProject("Flat");
        openTeam("Flat");
        click(R.id.invite_button);
        // Without a role the form keeps the add button up and adds nothing; with the first role
        // but the short phone +7916 it stays as well, and the phone field shows an error.
        ViewGroup list = full(R.id.invited_users_container);
        list.getChildAt(list.getChildCount() - 1).performClick();
        settle();
        ((EditText) full(R.id.phone)).setText(newPhone());
        clickFull(R.id.add_invite);
        assertTrue("no role: the form stays", isShown(R.id.add_invite));
        ViewGroup roles = full(R.id.roles_list);
        roles.getChildAt(0).performClick();
        ((EditText) full(R.id.phone)).setText("+7916");
        clickFull(R.id.add_invite);
        assertTrue("bad phone: the form stays", isShown(R.id.add_invite));
        assertNotNull(((TextInputLayout) full(R.id.phone_input_layout)).getError());
    }

    @Test
    public void limitDialogWhenNoInviteLeft() throws Exception {
        logIn("Ivan");
        serverProject("Flat");
        // Four invites on the server plus one added to the form but not yet sent use up the limit,
        // so a second add entry brings up the limit dialog instead of the form.
        for (int i = 0; i < 4; i++) addUser(newPhone(), 2);
        openTeam("Flat");
        click(R.id.invite_button);
        addInvite(newPhone(), "Designer");
        ViewGroup list = full(R.id.invited_users_container);
        list.getChildAt(list.getChildCount() - 1).performClick();
        settle();
        assertTrue("one invite was left: a second entry shows the limit", limitDialogShown());
        assertFalse(isShown(R.id.add_invite));
        // One more invite on the server makes the team's invite button itself show the limit
        // dialog, and the server refuses the next invite with invite limit.
        addUser(newPhone(), 2);
        tab(0);
        tab(4);
        click(R.id.invite_button);
        assertTrue("none left: the team's invite button shows the limit", limitDialogShown());
        assertFalse(isShown(R.id.invited_users_container));
        assertEquals("invite limit", addUser(newPhone(), 2).getJSONArray("errors").getString(0));
    }

    @Test
    public void guestGetsDemoDialogOnInvite() throws Exception {
        // Without logIn the app runs as a guest; the guest's token creates the project, and its
        // invite button opens the registration dialog rather than the invite list.
        launch();
        waitFor("the guest's project list", () -> isShown(R.id.create_new_project));
        serverProject("Flat");
        openTeam("Flat");
        click(R.id.invite_button);
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_reg));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(isShown(R.id.invited_users_container));
    }

    @Test
    public void onlyOwnerAndManagerMayInviteEditOrRemove() throws Exception {
        // Anna owns both projects; Ivan has role 3 in Build and role 6 in Manage. In Build he sees
        // no invite button and cannot remove Anna, while in Manage he may invite but still cannot
        // remove the owner.
        String phone = logIn("Ivan");
        String other = otherUser("Anna");
        long foremanIn = projectAs(other, "Build");
        long managerIn = projectAs(other, "Manage");
        apiAs(other, "POST", "projects/" + foremanIn + "/add_user", new JSONObject().put("user_phone", phone).put("role_id", 3));
        apiAs(other, "POST", "projects/" + managerIn + "/add_user", new JSONObject().put("user_phone", phone).put("role_id", 6));

        openTeam("Build");
        assertFalse(isShown(R.id.invite_button));
        clickRow("Anna");
        assertFalse(isShown(R.id.remove_from_project));
        openTeam("Manage");
        assertTrue(isShown(R.id.invite_button));
        clickRow("Anna");
        assertFalse("the owner cannot be removed", isShown(R.id.remove_from_project));
    }
}
