/*
 * Drives the login screen end to end in one test, from input validation through a server refusal,
 * sign-up and device registration under a nick-name to logout. The send helper fills in the email
 * and password fields, clicks the login button and returns the message of the next dialog that is
 * not a progress dialog. Each step depends on the server state left by the step before, so the
 * calls must keep this order. After login and again after logout, the stored credentials are read
 * back to check what was saved.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * The rule answers the screen's requests, and its state carries from one call to the next
     * within the single test.
     */
    @Rule public WebService webService = new WebService();

    private LoginActivity screen;

    /**
     * The fields are set before the click because the login button reads them when it is pressed.
     * The returned string is the text of the resulting dialog.
     */
    private String send(String email, String password) throws InterruptedException {
        ((EditText) screen.findViewById(R.id.edit_email)).setText(email);
        ((EditText) screen.findViewById(R.id.edit_password)).setText(password);
        // Remembering the dialog shown before the click lets the wait tell a new dialog from one
        // that is still open.
        AlertDialog before = dialog();
        click(screen, R.id.button_login);
        // A progress dialog appears while the request runs, so waiting only for a different dialog
        // would stop too early. The wait goes on until a non-progress dialog replaces the old one.
        waitFor(() -> dialog() != before && !(dialog() instanceof ProgressDialog));
        return message();
    }

    @Test
    public void logInSignUpRegisterTheDeviceAndLogOut() throws Exception {
        screen = Start.fromSettings("User Account", LoginActivity.class);
        assertEquals("This does not seem like a valid email address.", send("ann", "secret1"));
        // Five characters is one short of the six-character minimum named in the message.
        assertEquals("The password must be at least 6 characters long", send("ann@mail.example", "12345"));
        // No account yet: refused by the server (the device key reaches it with this first call).
        assertEquals("Wrong email address or password", send("ann@mail.example", "secret1"));

        ((RadioGroup) screen.findViewById(R.id.radio_mode)).check(R.id.radio_signup);
        ((EditText) screen.findViewById(R.id.edit_nickname)).setText("Ann");
        assertEquals("you have been successfully registered as 'ann@mail.example' with service.example. Please check your email inbox for account activation information.",
                send("ann@mail.example", "secret1"));

        // Back in login mode: the server asks to register this device under a nick-name.
        assertEquals("You have 0 registered devices at the moment. If you want to register this device, please enter a device nick-name:", send("ann@mail.example", "secret1"));
        ((EditText) shadowOf(dialog()).getView()).setText("Car");
        // The four-letter name "Car" is refused, so the nick-name prompt has to be brought back
        // before a second try.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Device name is too short!", message());
        // Another login round shows the nick-name prompt again; its returned message is not
        // checked.
        send("ann@mail.example", "secret1");
        ((EditText) shadowOf(dialog()).getView()).setText("Ann's car");
        // The prompt is kept so that the wait below can see when the registration reply replaces
        // it.
        AlertDialog asked = dialog();
        press(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> dialog() != asked && !(dialog() instanceof ProgressDialog));
        assertEquals("you have been successfully logged-in as 'ann@mail.example' with service.example.", message());
        assertEquals("You are logged in as ann@mail.example", ((TextView) screen.findViewById(R.id.text_info)).getText().toString());
        // loadEvledexCredentials fills the given object from the app's stored credentials, so the
        // email shows what was saved at login.
        LoginCredentials cred = new LoginCredentials();
        sbNaviApplication.loadEvledexCredentials(cred);
        assertEquals("ann@mail.example", cred.email);

        // While a user is logged in, the same button logs out, and its message is read at once
        // without a wait.
        click(screen, R.id.button_login);
        assertEquals("You have logged out successfully", message());
        sbNaviApplication.loadEvledexCredentials(cred);
        // After logout the stored email reads back as null.
        assertNull(cred.email);
    }
}
