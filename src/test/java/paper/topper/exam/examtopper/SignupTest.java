/*
 * Checks the Signup screen's form validation and its refusal to stay open without an IMEI. It
 * reuses LoginTest.start to grant phone-state permission and fix the device ID. submit fills the
 * four fields and presses the button, after which each test reads the latest toast.
 */
package paper.topper.exam.examtopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignupTest {

    private static void submit(Signup signup, String name, String email, String mobile, String password) {
        ((EditText) signup.findViewById(R.id.et_fname)).setText(name);
        ((EditText) signup.findViewById(R.id.et_email)).setText(email);
        ((EditText) signup.findViewById(R.id.et_mobilenumber)).setText(mobile);
        ((EditText) signup.findViewById(R.id.et_password)).setText(password);
        signup.findViewById(R.id.button).performClick();
    }

    @Test
    public void signupWithAFieldLeftEmptyAsksForAllDetails() {
        // Only email is blank here, so a single empty field is enough to trigger the all-details
        // message.
        submit(LoginTest.start(Signup.class, "356938035643809"), "Asha", "", "9876543210", "secret");
        assertEquals("Please Enter All Details ...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signupWithMobileNumberNotTenLongIsInvalid() {
        // Five digits fail the length check even though every field is filled.
        submit(LoginTest.start(Signup.class, "356938035643809"), "Asha", "asha@example.com", "98765", "secret");
        assertEquals("Mobile Number Invalid", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingWithEmptyImeiCloses() {
        Signup signup = LoginTest.start(Signup.class, "");
        assertTrue(signup.isFinishing());
        assertEquals("IMEI Number Not Getting... Please Check Device Permission.. ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openingWithPhoneStateDeniedCloses() {
        // Without start no permission is granted, and the screen is expected to finish with the
        // same message as for an empty IMEI.
        Signup signup = Robolectric.buildActivity(Signup.class).setup().get();
        assertTrue(signup.isFinishing());
        assertEquals("IMEI Number Not Getting... Please Check Device Permission.. ", ShadowToast.getTextOfLatestToast());
    }
}
