/*
 * Checks how a position reaches the app's shared location after a normal start through
 * Start.mainScreen. The tests cover locations simulated on the host's LocationManager, a refused
 * permission that must leave no listener, and NMEA sentences written into an attached USB
 * receiver's connection through UsbGnss. Each test reads sbNaviApplication.currentGPSLoation and,
 * where the screen is involved, the left drive button's text. The USB tests clear the app's USB
 * statics in finally, because those fields outlive a test and would leave the next one attached to
 * a receiver it never set up.
 */
package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.location.Location;
import android.widget.Button;

import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.evledex.testing.Start;
import net.evledex.testing.UsbGnss;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// The main screen's position from the program's start: the host's GPS through the fused stand-in, or a USB receiver.
@RunWith(RobolectricTestRunner.class)
public class MainScreenLocationTest {
    @Rule public WebService webService = new WebService();

    @Test
    public void twoFixesOnTheHostsGpsBecomeTheCurrentPosition() throws Exception {
        MainActivity main = Start.mainScreen();
        // Each call also runs 600 ms of clock and looper, so the location has reached the app
        // before the assertion reads it.
        Start.gpsFix(44.0025, 11.0030, 10, 120);
        assertEquals(44.0025, sbNaviApplication.currentGPSLoation.getLatitude(), 1e-9);
        Start.gpsFix(44.0031, 11.0036, 20, 125);
        assertEquals(44.0031, sbNaviApplication.currentGPSLoation.getLatitude(), 1e-9);
        assertEquals(11.0036, sbNaviApplication.currentGPSLoation.getLongitude(), 1e-9);
        Button speed = main.findViewById(R.id.drive_button_left);
        // The second location's 20 m/s is shown in km/h: 20 × 3.6 = 72.
        assertEquals("72 km/h", speed.getText().toString());
        Location tick = new Location("demo");
        tick.setSpeed(15);
        sbNaviApplication.statisticsProcessor.feed(tick, new Date(), -1, -1, 1); // a feed of its own (demo mode): the main screen listens
        // 15 m/s fed straight to the statistics processor gives 15 × 3.6 = 54 km/h, so the button
        // follows that processor and not only the location manager.
        assertEquals("54 km/h", speed.getText().toString());
    }

    @Test
    public void withTheLocationPermissionRefusedNoListenerStarts() throws Exception {
        // These statics keep what earlier tests in the same process left, and a leftover listener
        // or position would make the null checks below fail.
        sbNaviApplication.locationListener = null; // as in a fresh process
        sbNaviApplication.currentGPSLoation = null;
        MainActivity main = Start.mainScreen(false);
        // mainScreen(false) grants nothing, and the refusal is then delivered by hand with two
        // denied results, as the permission dialog would deliver it.
        main.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_LOCATION, sbNaviApplication.RequiredPermissions, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        Start.gpsFix(44.0025, 11.0030, 10, 120);
        assertNull(sbNaviApplication.locationListener);
        assertNull(sbNaviApplication.currentGPSLoation);
    }

    @Test
    public void anAttachedReceiversSentencesBecomeThePosition() throws Exception {
        try {
            sbNaviApplication.currentGPSLoation = null;
            UsbGnss.attach();
            Start.mainScreen();
            assertEquals("USB GPS Device Connected Sucessfully", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
            // One epoch: 4807.038 N is 48° 7.038′ = 48 + 7.038/60 = 48.1173, and 01131.000 E is 11
            // + 31/60.
            UsbGnss.feed("$GNRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230326,,,A*45\r\n"
                    + "$GNGGA,123519.00,4807.038,N,01131.000,E,1,07,0.9,545.4,M,46.9,M,,*78\r\n");
            // Polls at most 40 rounds of 100 ms (about 4 s of clock and looper) for the serial
            // reader to deliver a position.
            for (int i = 0; i < 40 && sbNaviApplication.currentGPSLoation == null; i++) Start.run(100);
            assertEquals(48.1173, sbNaviApplication.currentGPSLoation.getLatitude(), 1e-6);
            assertEquals(11 + 31 / 60.0, sbNaviApplication.currentGPSLoation.getLongitude(), 1e-6);
        } finally {
            UsbGnss.forget();
        }
    }

    @Test
    public void eachEpochShowsItsOwnPositionSpeedAndAltitudeWhicheverOfRmcAndGgaComesFirst() throws Exception {
        try {
            UsbGnss.attach();
            Button left = Start.mainScreen().findViewById(R.id.drive_button_left);
            // RMC before GGA: 022.4 knots × 1.852 = 41.5 km/h, shown as 41, and GGA's 545.4 m
            // shows as 545.
            UsbGnss.feed("$GNRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230326,,,A*45\r\n"
                    + "$GNGGA,123519.00,4807.038,N,01131.000,E,1,07,0.9,545.4,M,46.9,M,,*78\r\n");
            assertEquals("48.117300 11.516667 41 km/h Alt: 545 m", shown(left, 48.1173));
            // Next epoch: 48 + 7.098/60 = 48.1183 and 11 + 31.06/60 = 11.517667, while 010.8 knots
            // × 1.852 is 20.0 km/h.
            UsbGnss.feed("$GNRMC,123520.00,A,4807.098,N,01131.060,E,010.8,084.4,230326,,,A*4E\r\n"
                    + "$GNGGA,123520.00,4807.098,N,01131.060,E,1,07,0.9,550.0,M,46.9,M,,*7E\r\n");
            assertEquals("48.118300 11.517667 20 km/h Alt: 550 m", shown(left, 48.1183));
            // GGA now comes first, yet the screen must pair this epoch's altitude 556 with its own
            // speed of 021.6 knots (40 km/h), not with the previous epoch's values.
            UsbGnss.feed("$GNGGA,123521.00,4807.158,N,01131.120,E,1,07,0.9,556.0,M,46.9,M,,*71\r\n"
                    + "$GNRMC,123521.00,A,4807.158,N,01131.120,E,021.6,084.4,230326,,,A*4B\r\n");
            assertEquals("48.119300 11.518667 40 km/h Alt: 556 m", shown(left, 48.1193));
        } finally {
            UsbGnss.forget();
        }
    }

    // Once the fix at lat reaches the main screen: the position, and the left drive button's speed and (one press on) altitude; three more presses bring the speed back.
    private static String shown(Button left, double lat) throws InterruptedException {
        // Waits at most 40 × 100 ms until the stored latitude matches lat within 1e-9, so the
        // epoch the caller expects is read and not an earlier one.
        for (int i = 0; i < 40 && (sbNaviApplication.currentGPSLoation == null || Math.abs(sbNaviApplication.currentGPSLoation.getLatitude() - lat) > 1e-9); i++) Start.run(100);
        String shown = String.format("%.6f %.6f %s", sbNaviApplication.currentGPSLoation.getLatitude(), sbNaviApplication.currentGPSLoation.getLongitude(), left.getText());
        // The left button cycles through four texts with altitude right after speed; one press
        // reads the altitude and three more bring it back to speed for the next call.
        left.performClick();
        shown += " " + left.getText();
        for (int i = 0; i < 3; i++) left.performClick();
        return shown;
    }
}
