package llc.mis.progres;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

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
        assertTrue(info, info.contains(activity.getString(R.string.can_add) + " " + me.getInt("maxProjectsCount") + " "));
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
        assertTrue(isShown(R.id.profile_rate_button));
        JSONObject me = me();
        assertEquals("Kirill Petrov", me.getString("name"));
        assertEquals("kirill@example.com", me.getString("email"));
    }

    @Test
    public void j41InvalidEmailIsRefusedAndNothingSaved() throws Exception {
        logIn("Lev");
        openProfile();
        click(R.id.edit);
        waitFor("the edit form", () -> isShown(R.id.save));
        type(R.id.name, "Lev Tolstov");
        type(R.id.email, "lev-at-example");
        click(R.id.save);
        assertTrue(shows(activity.getString(R.string.email_incorrect)));
        assertTrue(isShown(R.id.save));
        assertEquals("Lev", me().getString("name"));
    }

    @Test
    public void j42ChangePhoneConfirmedBySmsCode() throws Exception {
        logIn("Maria");
        String newPhone = changePhone();
        type(R.id.sms_field, server.smsCode(newPhone));
        click(R.id.proceed);
        waitFor("the profile", () -> isShown(R.id.profile_rate_button));
        assertEquals(newPhone, me().getString("phone"));
        assertEquals(newPhone, User.getInstance().getPhone());
    }

    @Test
    public void j42WrongSmsCodeIsRefusedAndPhoneKept() throws Exception {
        String phone = logIn("Nikita");
        changePhone();
        type(R.id.sms_field, "0000x");
        click(R.id.proceed);
        waitFor("the refusal", () -> shows(activity.getString(R.string.failed_updating_user)));
        assertTrue(isShown(R.id.sms_field));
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
        waitFor("the review message", () -> activity.getString(R.string.rate_us_dialog_already)
                .equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(rate.isShowing());

        click(R.id.profile_rate_button);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rate_us_no).performClick();
        settle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
    }

    private void openProfile() {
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
        assertNotNull(server.smsCode(newPhone));
        return newPhone;
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private JSONObject me() throws Exception {
        return api("GET", "users/" + User.getInstance().getId(), null).getJSONObject("data").getJSONObject("attributes");
    }
}
