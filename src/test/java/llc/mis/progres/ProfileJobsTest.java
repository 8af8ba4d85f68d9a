/*
 * Robolectric tests of the profile screen. They cover showing the user and the server's limits,
 * editing name and e-mail, changing the phone through an SMS code, and the rate dialog. Each test
 * logs in a fresh user, reaches the profile through openProfile and drives its views. It then
 * checks both the app's User singleton and the server's copy that me() reads back. Some tests hold
 * serverState()'s lock, or leave a form before the answer, to check that the screen neither moves
 * on early nor reacts late.
 */
package llc.mis.progres;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.json.JSONArray;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J40–J43: profile and limits, edit name / e-mail, change phone by SMS code, the rate dialog. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest extends AppTestBase {

    @Test
    public void j40ProfileShowsUserAndServerLimits() throws Exception {
        String phone = logIn("Irina");
        // The e-mail is set through the API before launch, so the profile can only show it once
        // the app has refreshed the user from the server, which the wait below checks.
        api("PUT", "users/" + User.getInstance().getId(),
                new JSONObject().put("user", new JSONObject().put("email", "irina@example.com")));
        launch();
        waitFor("the refreshed user", () -> User.getInstance().getEmail().equals("irina@example.com"));
        openProfile();
        assertEquals("Irina", text(R.id.username));
        assertEquals(phone, text(R.id.userphone));
        assertEquals("irina@example.com", text(R.id.email));
        JSONObject me = me();
        String info = text(R.id.info_text);
        // Looks for the can_add text, a space, the server's maxProjectsCount and a space. With a
        // limit of 2 that is "<can_add> 2 ", and the trailing space keeps 2 from matching inside a
        // longer number such as 20.
        assertTrue(info, info.contains(activity.getString(R.string.can_add) + " " + me.getInt("maxProjectsCount") + " "));
        // The spaces on both sides make the invite limit match only as a whole number.
        assertTrue(info, info.contains(" " + me.getInt("maxInvitesCount") + " "));
    }

    @Test
    public void j41EditNameAndEmail() throws Exception {
        logIn("Kirill");
        openProfile();
        click(R.id.edit);
        waitFor("the edit form", () -> isShown(R.id.save));
        type(R.id.name, "Kirill Petrov");
        type(R.id.email, "kirill@example.com");
        click(R.id.save);
        waitFor("the saved name", () -> User.getInstance().getName().equals("Kirill Petrov"));
        // The rate button belongs to the profile, so seeing it means the save closed the edit
        // form.
        assertTrue(isShown(R.id.profile_rate_button));
        JSONObject me = me();
        assertEquals("Kirill Petrov", me.getString("name"));
        assertEquals("kirill@example.com", me.getString("email"));
    }

    @Test
    public void j41EmptyNameOrInvalidEmailIsRefusedAndNothingSaved() throws Exception {
        logIn("Lev");
        openProfile();
        click(R.id.edit);
        waitFor("the edit form", () -> isShown(R.id.save));
        // The e-mail is valid, so only the name check can refuse this save.
        type(R.id.name, "");
        type(R.id.email, "lev@example.com");
        click(R.id.save);
        assertTrue(shows(activity.getString(R.string.name_empty)));
        assertTrue(isShown(R.id.save));

        type(R.id.name, "Lev Tolstov");
        // The name is now valid and the e-mail has no "@", so only the e-mail check can refuse.
        type(R.id.email, "lev-at-example");
        click(R.id.save);
        assertTrue(shows(activity.getString(R.string.email_incorrect)));
        assertTrue(isShown(R.id.save));
        // Neither refused save reached the server: the name is still the one logIn registered and
        // the e-mail is still empty.
        assertEquals("Lev", me().getString("name"));
        assertEquals("", me().getString("email"));
    }

    @Test
    public void j41FormLeavesOnlyOnceTheServerSaved() throws Exception {
        logIn("Rita");
        openProfile();
        click(R.id.edit);
        waitFor("the edit form", () -> isShown(R.id.save));
        type(R.id.name, "Rita Ivanova");
        type(R.id.email, "rita@example.com");
        // While this block holds serverState()'s lock, the save is expected to have no answer yet.
        // The form must still show and no updated_user message may appear. The profile is awaited
        // only after the lock is released.
        synchronized (serverState()) {
            click(R.id.save);
            assertTrue("no answer yet: the form stays", isShown(R.id.save));
            assertFalse(shows(activity.getString(R.string.updated_user)));
        }
        waitFor("the profile", () -> isShown(R.id.profile_rate_button));
        assertEquals("Rita Ivanova", me().getString("name"));
    }

    @Test
    public void j42ChangePhoneConfirmedBySmsCode() throws Exception {
        logIn("Maria");
        String newPhone = changePhone();
        // Types the code the server issued for the new phone; changePhone has already checked that
        // it exists.
        type(R.id.sms_field, server.smsCode(newPhone));
        click(R.id.proceed);
        waitFor("the profile", () -> isShown(R.id.profile_rate_button));
        assertEquals(newPhone, me().getString("phone"));
        assertEquals(newPhone, User.getInstance().getPhone());
    }

    @Test
    public void j42TakenPhoneAndWrongSmsCodeAreRefused() throws Exception {
        String phone = logIn("Nikita");
        String taken = newPhone();
        // A second registered user now owns this phone, so saving it must be refused with
        // user_exists.
        server.createUser(taken, PASSWORD, "Taken");
        openProfile();
        click(R.id.edit);
        waitFor("the edit form", () -> isShown(R.id.save));
        type(R.id.email, "nikita@example.com");
        type(R.id.phone, taken);
        click(R.id.save);
        waitFor("the user-exists message", () -> shows(activity.getString(R.string.user_exists)));
        // The refusal keeps the edit form open for another try.
        assertTrue(isShown(R.id.save));

        String newPhone = newPhone();
        type(R.id.phone, newPhone);
        click(R.id.save);
        waitFor("the SMS code form", () -> isShown(R.id.sms_field));
        // A code the server did not issue, which must be refused.
        type(R.id.sms_field, "0000x");
        click(R.id.proceed);
        waitFor("the refusal", () -> shows(activity.getString(R.string.failed_updating_user)));
        assertTrue(isShown(R.id.sms_field));
        // After both refusals, the server still holds the phone from logIn.
        assertEquals(phone, me().getString("phone"));
    }

    @Test
    public void j42RefusalsAnsweredAfterLeavingAreDropped() throws Exception {
        String phone = logIn("Sasha");
        String taken = newPhone();
        server.createUser(taken, PASSWORD, "Taken");
        openProfile();
        click(R.id.edit);
        waitFor("the edit form", () -> isShown(R.id.save));
        type(R.id.email, "sasha@example.com");
        type(R.id.phone, taken);
        // The save with the taken phone is sent and the form is left before the answer. The late
        // user_exists refusal must not bring the form back, so the profile is what shows.
        clickAndLeaveBeforeTheAnswer(R.id.save);
        waitFor("the profile", () -> isShown(R.id.profile_rate_button));

        click(R.id.edit);
        waitFor("the edit form", () -> isShown(R.id.save));
        type(R.id.email, "sasha@example.com");
        type(R.id.phone, newPhone());
        click(R.id.save);
        waitFor("the SMS code form", () -> isShown(R.id.sms_field));
        type(R.id.sms_field, "0000x");
        // The wrong code is sent and the SMS form is left before the refusal. The edit form it was
        // left for must stay, and the phone on the server stays unchanged.
        clickAndLeaveBeforeTheAnswer(R.id.proceed);
        waitFor("the edit form", () -> isShown(R.id.save));
        assertEquals(phone, me().getString("phone"));
    }

    @Test
    public void j43RateFromProfileYesAsksReviewNoOpensSupportMail() {
        logIn("Olga");
        openProfile();
        click(R.id.profile_rate_button);
        Dialog rate = ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        rate.findViewById(R.id.dialog_rate_us_yes).performClick();
        // Yes is expected to show the rate_us_dialog_already toast and close the dialog.
        waitFor("the review message", () -> activity.getString(R.string.rate_us_dialog_already)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rate.isShowing());

        click(R.id.profile_rate_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rate_us_no).performClick();
        // Lets the No click start its activity before the started intent is read.
        settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // No starts a chooser; its wrapped intent must be an ACTION_SENDTO with a mailto URI.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    @Test
    public void j43FourthTaskCompletionBringsUpRateDialog() throws Exception {
        logIn("Pavel");
        // Builds a project with one stage, Walls, and one in-progress work, Paint, performed by
        // this user, so the UI can complete it.
        JSONObject extra = new JSONObject().put("project_type", "flat").put("area", 40.0).put("rooms", 1.0)
                .put("currency", "RUB").put("lang", "en_US");
        long projectId = api("POST", "projects", new JSONObject().put("project",
                new JSONObject().put("title", "Studio").put("extra_info", extra))).getJSONObject("data").getLong("id");
        api("POST", "projects/" + projectId + "/create_structure", new JSONObject().put("stages", new JSONArray()
                .put(new JSONObject().put("title", "Walls").put("type", "repair").put("icon_code", "repair"))));
        long stageId = api("GET", "projects/" + projectId + "/stages", null).getJSONArray("data").getJSONObject(0).getLong("id");
        api("POST", "stages/" + stageId + "/works", new JSONObject().put("work", new JSONObject().put("title", "Paint")
                .put("state", "in_progress").put("performer_id", User.getInstance().getId()).put("due_date", "2030-01-01")));
        SharedPreferences completions = activity.getSharedPreferences("TASK_COMPLETED", Context.MODE_PRIVATE);
        // Three completions are stored beforehand, so the completion below is the fourth (3 + 1 =
        // 4), the count at which the rate dialog is expected. commit() writes synchronously, so
        // the value is in place before launch.
        completions.edit().putInt("TASK_COMPLETED", 3).commit();

        launch();
        waitFor("the project in the list", () -> shows("Studio"));
        clickText("Studio");
        // Opening a project starts another activity, which the test follows before looking for
        // nav_menu.
        followStartedActivity();
        waitFor("the project home", () -> isShown(R.id.nav_menu));
        tab(1);
        waitFor("the stages", () -> shows("Walls"));
        clickText("Walls");
        waitFor("the stage's tasks", () -> shows("Paint"));
        clickText("Paint");
        waitFor("the task's details", () -> isShown(R.id.edit));
        click(R.id.edit);
        waitFor("the task editor", () -> isShown(R.id.add_created));
        // add_created asks for confirmation; its positive button completes the task and raises the
        // stored count.
        click(R.id.add_created);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // The latest dialog is now the rate dialog, recognised by its yes button, rather than the
        // confirmation.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rate_us_yes));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(4, completions.getInt("TASK_COMPLETED", 0));
    }

    private void openProfile() {
        // The project list's profile_settings button opens the profile; its rate button is the
        // sign that the profile is shown.
        waitFor("the project list", () -> isShown(R.id.profile_settings));
        click(R.id.profile_settings);
        waitFor("the profile", () -> isShown(R.id.profile_rate_button));
    }

    /** From the profile: a new phone is saved and the SMS code form shows; returns the new phone. */
    private String changePhone() {
        openProfile();
        click(R.id.edit);
        waitFor("the edit form", () -> isShown(R.id.save));
        String newPhone = newPhone();
        type(R.id.email, "me@example.com");
        type(R.id.phone, newPhone);
        click(R.id.save);
        waitFor("the SMS code form", () -> isShown(R.id.sms_field));
        // Makes sure the server issued a code for the new phone before a test types it.
        assertNotNull(server.smsCode(newPhone));
        return newPhone;
    }

    private String text(int id) {
        // Throws ClassCastException if the view with that id is not a TextView.
        return ((TextView) view(id)).getText().toString();
    }

    private JSONObject me() throws Exception {
        // The server's attributes for the current user, looked up by the app's user id.
        return api("GET", "users/" + User.getInstance().getId(), null).getJSONObject("data").getJSONObject("attributes");
    }
}
