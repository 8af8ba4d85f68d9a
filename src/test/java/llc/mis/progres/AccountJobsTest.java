/*
 * Drives the app's account flows under Robolectric through the UI against the server fixture from
 * AppTestBase: the first launch as a guest, login, registration with an SMS code, password reset,
 * the policy and terms links, and logout. Each test types and clicks in the current activity and
 * waits for a screen, recognised by a view only that screen shows. It then checks the User
 * singleton, shared preferences, the local database or the server's records. The private helpers
 * chain these steps into reusable paths, and each one starts from the screen the previous step
 * left.
 */
package llc.mis.progres;

import android.content.Intent;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

import llc.mis.progres.db.models.ReProject;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J1–J6: guest start, log in, register, reset password, policy and terms, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    /**
     * A fresh launch with no account must open a guest session. The project list is recognised by
     * its create-project button.
     */
    @Test
    public void j1FirstLaunchBecomesGuestOnProjectList() {
        launch();
        waitFor("the project list", () -> activity.findViewById(R.id.create_new_project) != null);
        // A non-empty token, the guest flag and a positive id together show that the guest has a
        // session and an identity, not only a local flag.
        assertFalse(User.getAuthToken().isEmpty());
        assertTrue(User.getInstance().isGuest());
        assertTrue(User.getInstance().getId() > 0);
    }

    /** The app's default language on a device set to another one: Russian of Russia, kept as such. */
    @Test
    public void j1FirstLaunchTakesRussianAsTheAppLocale() {
        launch();
        // Checks both the locale the application's resources run with and the value saved under
        // the "lang" key, so the choice holds across launches.
        assertEquals(new Locale("ru", "RU"), activity.getApplication().getResources().getConfiguration().getLocales().get(0));
        assertEquals("ru_RU", activity.getSharedPreferences("lang", 0).getString("lang", null));
    }

    @Test
    public void j2LogInWithPhoneAndPassword() {
        // logIn returns the phone it used, which is then compared with what the User singleton
        // holds.
        String phone = logIn("Anna");
        assertFalse(User.getInstance().isGuest());
        assertEquals("Anna", User.getInstance().getName());
        assertEquals(phone, User.getInstance().getPhone());
        // The login must not leave the loading screen up once the post-login loading ends.
        waitFor("the loading screen to go", () -> !isShown(R.id.loading_screen));
    }

    @Test
    public void j2WrongPasswordOrUnknownPhoneShowsServerErrorAndStaysOnForm() {
        String phone = newPhone();
        server.createUser(phone, PASSWORD, "Boris");
        openLoginForm();
        type(R.id.phone, phone);
        type(R.id.password, "not-the-password");
        click(R.id.login);
        waitFor("the wrong-password message", () -> shows(activity.getString(R.string.wrong_password)));
        assertTrue(isShown(R.id.login));
        assertTrue(User.getInstance().isGuest());

        type(R.id.phone, newPhone());
        type(R.id.password, PASSWORD);
        click(R.id.login);
        waitFor("the no-such-user message", () -> shows(activity.getString(R.string.no_user)));
        assertTrue(isShown(R.id.login));
    }

    @Test
    public void j2LoginAnsweredAfterLeavingTheFormIsDropped() throws Exception {
        String phone = newPhone();
        server.createUser(phone, PASSWORD, "Boris");
        openLoginForm();
        type(R.id.phone, phone);
        type(R.id.password, "not-the-password");
        clickAndLeaveBeforeTheAnswer(R.id.login);
        waitFor("the guest's project list", () -> isShown(R.id.profile_login));
        assertTrue(User.getInstance().isGuest());

        click(R.id.profile_login);
        waitFor("the login form", () -> isShown(R.id.login));
        type(R.id.phone, phone);
        type(R.id.password, PASSWORD);
        clickAndLeaveBeforeTheAnswer(R.id.login);
        waitFor("the session the server opened", () -> !User.getInstance().isGuest());
    }

    /**
     * Registration from a guest session must keep the guest's id, so the account is the guest
     * turned into a user. It is then checked on the server.
     */
    @Test
    public void j3GuestRegistersWithSmsCodeAndLandsInApp() throws Exception {
        launch();
        waitFor("the guest's project list", () -> isShown(R.id.profile_login));
        long guestId = User.getInstance().getId();
        click(R.id.profile_login);
        String phone = register("Vera", "vera@example.com");

        type(R.id.sms_field, server.smsCode(phone));
        click(R.id.proceed);
        waitFor("the user's project list", () -> isShown(R.id.profile_settings));
        assertFalse(User.getInstance().isGuest());
        assertEquals(guestId, User.getInstance().getId());
        waitFor("the loading screen to go", () -> !isShown(R.id.loading_screen));
        // Reads the user back from the API in its data.attributes shape and confirms that the name
        // and phone typed in were stored.
        JSONObject me = api("GET", "users/" + guestId, null).getJSONObject("data").getJSONObject("attributes");
        assertEquals("Vera", me.getString("name"));
        assertEquals(phone, me.getString("phone"));
    }

    @Test
    public void j3TakenPhoneAndWrongSmsCodeAreRefused() {
        loggedOutLoginScreen();
        String taken = newPhone();
        server.createUser(taken, PASSWORD, "Taken");
        fillRegistration("Gleb", taken, "gleb@example.com");
        waitFor("the user-exists message", () -> shows(activity.getString(R.string.user_exists)));
        assertTrue(isShown(R.id.start_reg));

        // The same form is reused with a fresh phone, and the role is chosen again to reach the
        // SMS step.
        String phone = newPhone();
        type(R.id.phone, phone);
        chooseRole();
        waitFor("the SMS form", () -> isShown(R.id.sms_field));
        type(R.id.sms_field, "0000x");
        click(R.id.proceed);
        waitFor("the wrong-code message", () -> shows(activity.getString(R.string.wrong_code)));
        assertTrue(isShown(R.id.sms_field));
        // A wrong code must open no session, so the token stays empty from the logged-out start.
        assertTrue(User.getAuthToken().isEmpty());

        type(R.id.sms_field, server.smsCode(phone));
        click(R.id.proceed);
        waitFor("the user's project list", () -> isShown(R.id.profile_settings));
        assertEquals("Gleb", User.getInstance().getName());
    }

    @Test
    public void j4ResetPasswordBySmsThenLogInWithNewOne() {
        String phone = newPhone();
        server.createUser(phone, PASSWORD, "Dina");
        askResetCode(phone);
        type(R.id.sms_code, server.smsCode(phone));
        click(R.id.check_code);
        waitFor("the new-password form", () -> isShown(R.id.send_new_password));
        type(R.id.new_pass, "newpass77");
        type(R.id.new_pass_repeat, "newpass77");
        click(R.id.send_new_password);
        waitFor("the login form", () -> isShown(R.id.login));

        type(R.id.phone, phone);
        type(R.id.password, "newpass77");
        click(R.id.login);
        waitFor("the user's project list", () -> isShown(R.id.profile_settings));
        assertEquals("Dina", User.getInstance().getName());
    }

    @Test
    public void j4WrongCodeAndMismatchedPasswordsAreRefused() {
        String phone = newPhone();
        server.createUser(phone, PASSWORD, "Fedor");
        askResetCode(phone);
        type(R.id.sms_code, "0000x");
        click(R.id.check_code);
        // A wrong reset code gets the generic request-failure message and leaves the code form up.
        waitFor("the refusal", () -> shows(activity.getString(R.string.failed_request)));
        assertTrue(isShown(R.id.check_code));

        type(R.id.sms_code, server.smsCode(phone));
        click(R.id.check_code);
        waitFor("the new-password form", () -> isShown(R.id.send_new_password));
        type(R.id.new_pass, "newpass77");
        type(R.id.new_pass_repeat, "newpass78");
        click(R.id.send_new_password);
        // No wait is used after these clicks: mismatched passwords and a five-character password
        // must be refused by the form itself. The length message must be on screen.
        assertTrue(isShown(R.id.send_new_password));
        type(R.id.new_pass, "short");
        type(R.id.new_pass_repeat, "short");
        click(R.id.send_new_password);
        assertTrue(isShown(R.id.send_new_password));
        assertTrue(shows(activity.getString(R.string.password_length)));
    }

    @Test
    public void j4ResetAnswersWaitOutBackAndReachNoLostScreen() throws Exception {
        String phone = newPhone();
        server.createUser(phone, PASSWORD, "Galina");
        openLoginForm();
        click(R.id.reset_password);
        waitFor("the reset form", () -> isShown(R.id.send_sms));
        type(R.id.phone, phone);
        synchronized (serverState()) {
            click(R.id.send_sms);
            assertTrue("the request runs under the loading screen", isShown(R.id.loading_container));
            activity.onBackPressed();
            settle();
        }
        waitFor("the code form", () -> isShown(R.id.check_code));

        type(R.id.sms_code, "0000x");
        synchronized (serverState()) {
            click(R.id.check_code);
            rotate();
        }
        waitFor("the guest's project list", () -> isShown(R.id.profile_login));
    }

    @Test
    public void j5PolicyAndTermsLinksOpenTheirDocuments() {
        openLoginForm();
        click(R.id.register);
        waitFor("the registration form", () -> isShown(R.id.start_reg));
        click(R.id.go_policy);
        Intent policy = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        assertTrue(policy.getDataString().endsWith("policy.pdf"));
        click(R.id.go_terms);
        Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertTrue(terms.getDataString().endsWith("agreement.pdf"));
    }

    @Test
    public void j6LogOutAfterConfirmingClearsUserAndShowsLogin() throws Exception {
        logIn("Egor");
        api("POST", "projects", new JSONObject().put("project", new JSONObject().put("title", "Flat")
                .put("extra_info", new JSONObject().put("project_type", "flat").put("area", 50.0)
                        .put("rooms", 2.0).put("currency", "RUB").put("lang", "ru_RU"))));
        // The token is saved before logout, because logout clears it and the server's push token
        // has to be looked up by this session afterwards.
        String session = User.getAuthToken();
        api("PUT", "sessions/update_push_token", new JSONObject().put("push_token", "fcm-token").put("platform", "android"));
        launch();
        waitFor("the project in the list", () -> shows("Flat"));
        assertFalse(ReProject.loadAll().isEmpty());
        click(R.id.profile_settings);
        waitFor("the profile", () -> isShown(R.id.exit));
        click(R.id.exit);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Cancelling the confirmation must change nothing: the token is kept and the profile stays
        // open.
        settle();
        assertFalse(User.getAuthToken().isEmpty());
        assertTrue(isShown(R.id.exit));
        click(R.id.exit);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        // Confirming clears the session token, the user's id, name and selected project, and the
        // locally stored projects.
        assertTrue(User.getAuthToken().isEmpty());
        assertEquals(0, User.getInstance().getId());
        assertEquals("", User.getInstance().getName());
        assertEquals(0, User.getInstance().getCurrentSelectedProjectId());
        assertTrue(ReProject.loadAll().isEmpty());
        // Waits for the server's push token of the old session to be emptied, rather than
        // asserting it at once.
        waitFor("the push token cleared", () -> "".equals(server.pushToken(session)));
        // Logout starts another activity, and the login form is checked on that one.
        followStartedActivity();
        waitFor("the login form", () -> isShown(R.id.login));
    }

    /** From a fresh install: the guest's project list, then the login form. */
    /** From the login form to the reset screen's code form for that phone. */
    private void askResetCode(String phone) {
        // Reaching the reset screen goes through the login form, so the path starts from a fresh
        // launch.
        openLoginForm();
        click(R.id.reset_password);
        waitFor("the reset form", () -> isShown(R.id.send_sms));
        type(R.id.phone, phone);
        click(R.id.send_sms);
        waitFor("the code form", () -> isShown(R.id.check_code));
    }

    /**
     * From a fresh install: the guest's project list first, then the login form through its login
     * button.
     */
    private void openLoginForm() {
        launch();
        waitFor("the guest's project list", () -> isShown(R.id.profile_login));
        click(R.id.profile_login);
        waitFor("the login form", () -> isShown(R.id.login));
    }

    /** A logged-out install (no token, not a guest) starts on the login form. */
    private void loggedOutLoginScreen() {
        // Logging out before launch leaves neither a token nor a guest, so the app opens the login
        // form instead of creating a guest.
        User.getInstance().logout();
        launch();
        waitFor("the login form", () -> isShown(R.id.login));
    }

    /** From the login form: the data form and a role; returns the phone the SMS code goes to. */
    private String register(String name, String email) {
        String phone = newPhone();
        fillRegistration(name, phone, email);
        waitFor("the SMS form", () -> isShown(R.id.sms_field));
        return phone;
    }

    private void fillRegistration(String name, String phone, String email) {
        // Works from the login form by waiting for its register button. This lets a test call it
        // again after a refusal, as long as that form is showing.
        waitFor("the login form", () -> isShown(R.id.register));
        click(R.id.register);
        waitFor("the registration form", () -> isShown(R.id.start_reg));
        type(R.id.name, name);
        type(R.id.phone, phone);
        type(R.id.email, email);
        type(R.id.password, PASSWORD);
        chooseRole();
    }

    /**
     * Ends on whatever screen the next step leads to; callers wait for the SMS form or for an
     * error message themselves.
     */
    private void chooseRole() {
        click(R.id.start_reg);
        waitFor("the role list", () -> isShown(R.id.roles_list));
        ViewGroup roles = view(R.id.roles_list);
        // The first role in the list is taken. Which role it is does not matter to these tests.
        roles.getChildAt(0).performClick();
        click(R.id.next);
        settle();
    }

}
