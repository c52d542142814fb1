/*
 * Covers the licence screen when the licence server refuses both activation and deactivation. In
 * the first test the screen is reached from the main screen through settings. An empty code and
 * then a refused code are shown to leave the Free edition and the screen's text unchanged, and
 * settings still shows Free on return. In the second test the app is already activated by writing
 * the licence state directly. A confirmed deactivation is refused and the Platinum edition is
 * kept.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CarActivationActivityTest {
    @Rule public WebService webService = new WebService();

    /**
     * Reads the status line, whose wording switches between the unactivated prompt and the
     * activated edition.
     */
    private static String info(CarActivationActivity screen) {
        return ((TextView) screen.findViewById(R.id.text_info)).getText().toString();
    }

    @Test
    public void aRefusedActivationLeavesTheAppUnactivated() throws Exception {
        MainActivity main = Start.mainScreen();
        click(main, R.id.button_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        click(settings, "App Activation");
        CarActivationActivity screen = next(settings, CarActivationActivity.class);
        assertEquals("This app is not activated yet.\nEnter a valid license code below and press [Activate]", info(screen));
        // With the code field still empty, the press stops at the input check.
        click(screen, R.id.button_activate);
        assertEquals("Please type-in a valid license code", message());

        ((EditText) screen.findViewById(R.id.edit_licensecode)).setText("ABCD-1234-EFGH");
        click(screen, R.id.button_activate);
        assertEquals("The licence code could not be activated", message());
        assertEquals(AppVersionType.Free, sbNaviApplication.appVersion());
        // A refusal leaves both the edition and the prompt as they were before the attempt.
        assertEquals("This app is not activated yet.\nEnter a valid license code below and press [Activate]", info(screen));
        // The left button leaves the screen, and returnTo hands control back to settings so its
        // subtitles can be read again.
        screen.findViewById(R.id.button_left).performClick();
        returnTo(settings, screen);
        assertEquals(true, subtitles(settings).contains("current edition: Free"));
    }

    @Test
    public void aRefusedDeactivationKeepsTheLicence() {
        // A unit activated earlier (the licence server's stand-in refuses every activation).
        sbNaviApplication.licenseWasActivated(AppVersionType.Platinum);
        sbNaviApplication.saveLicenseDetails("ABCD-1234-EFGH");
        CarActivationActivity screen = Robolectric.buildActivity(CarActivationActivity.class).setup().get();
        // The activated layout shows the edition in the status line and the saved code in its own
        // field.
        assertEquals("This app is activated in the Platinum edition.\nLicense code:", info(screen));
        assertEquals("ABCD-1234-EFGH", ((TextView) screen.findViewById(R.id.text_licensecode)).getText().toString());
        click(screen, R.id.button_deactivate);
        assertEquals("Are you sure you want to deactivate the license for this device?", message());
        // Deactivation only reaches the server after this confirmation, and the refusal must leave
        // the Platinum edition in place.
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("The licence could not be deactivated", message());
        assertEquals(AppVersionType.Platinum, sbNaviApplication.appVersion());
    }
}
