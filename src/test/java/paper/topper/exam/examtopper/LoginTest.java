/*
 * Drives the Login screen under Robolectric, checking its permission request, its field
 * validation, its IMEI check and its jump to Signup. Most tests go through start, which grants
 * phone-state permission and sets the reported device ID before the activity is built. That order
 * matters because setup runs onCreate, which reads those values. click finds a button by its
 * visible text and presses it, and it fails if the text matches zero views or several.
 */
package paper.topper.exam.examtopper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    // Starts a screen on a device that gives this IMEI, with READ_PHONE_STATE granted.
    static <T extends Activity> T start(Class<T> screen, String imei) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // An empty string here simulates a device that reports no IMEI, which the empty-IMEI tests
        // rely on.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(imei);
        return Robolectric.buildActivity(screen).setup().get();
    }

    private static void click(Login login, String word) {
        ArrayList<View> found = new ArrayList<>();
        // Starting from android.R.id.content restricts the search to the views under the content
        // frame.
        login.findViewById(android.R.id.content).findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
    }

    @Test
    public void startAsksForPhoneStatePermission() {
        // Built without start, so nothing is pre-granted; the assertions expect one request with
        // code 222 that asks for phone state alone.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        assertEquals(222, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
    }

    @Test
    public void loginWithEmptyFieldsMarksThemAndAsksForAllDetails() {
        Login login = start(Login.class, "356938035643809");
        click(login, "Login");
        assertEquals("Missing Mobile number", ((EditText) login.findViewById(R.id.et_mobilenumber)).getError().toString());
        assertEquals("Missing Password", ((EditText) login.findViewById(R.id.et_password)).getError().toString());
        assertEquals("Please Enter All Details", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loginWithEmptyImeiShowsImeiToast() {
        // Both fields are filled so that validation passes and only the empty IMEI can stop the
        // login.
        Login login = start(Login.class, "");
        ((EditText) login.findViewById(R.id.et_mobilenumber)).setText("9876543210");
        ((EditText) login.findViewById(R.id.et_password)).setText("secret");
        click(login, "Login");
        assertEquals("IMEI Number Not Getting... Please Check Device Permission.. ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signupButtonStartsSignup() {
        Login login = start(Login.class, "356938035643809");
        click(login, "Sign Up");
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(Signup.class.getName(), next.getComponent().getClassName());
    }
}
