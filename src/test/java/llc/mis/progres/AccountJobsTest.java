package llc.mis.progres;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J1–J6: guest start, log in, register, reset password, policy and terms, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest extends AppTestBase {

    @Test
    public void j1FirstLaunchBecomesGuestOnProjectList() {
        launch();
        waitFor("the project list", () -> activity.findViewById(R.id.create_new_project) != null);
        assertFalse(User.getAuthToken().isEmpty());
        assertTrue(User.getInstance().isGuest());
        assertTrue(User.getInstance().getId() > 0);
    }

    @Test
    public void j2LogInWithPhoneAndPassword() {
        String phone = logIn("Anna");
        assertFalse(User.getInstance().isGuest());
        assertEquals("Anna", User.getInstance().getName());
    }
}
