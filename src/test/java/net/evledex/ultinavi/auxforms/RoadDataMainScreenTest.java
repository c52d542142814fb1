/*
 * Checks that, with the start-up recording setting on, GPS fixes reaching the main screen begin a
 * trace, and that the data screen opened from the data button stops and lists it. The setting is
 * saved, location permissions are granted and the sampleton map is placed before the splash
 * starts, so start-up sees all three. Three fixes at speed 15, 0.0002 degrees of longitude apart,
 * are fed with one second of run time after each. The stopped trace then appears as the only
 * recording file, with its point count in the data screen's subtitle.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.EvledexRecorderBase.EvledexRecorderState;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// Recording from the main screen: the start-up setting begins a trace from the GPS fixes, and the
// data button opens the data screen, where it is stopped and listed.
@RunWith(RobolectricTestRunner.class)
public class RoadDataMainScreenTest {
    @Rule public WebService ws = new WebService(); // the start's update check

    @Test
    public void withTheSettingTheFixesAreRecordedFromTheStartAndTheDataButtonStopsAndListsTheTrace() throws Exception {
        // The settings are loaded first, so the save writes them back with only this flag changed.
        UserSettings.loadSettings();
        UserSettings.setStartupRouteRecording(true);
        UserSettings.saveSettings();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Start.placeMap("sampleton");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Start.run(700);
        MainActivity main = Start.next(splash);
        // The short run lets the main screen finish starting before the fixes arrive.
        Start.run(200);
        LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 3; i++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(44.0025);
            // The longitudes are 11.0030, 11.0032 and 11.0034; the last one is checked at the end.
            fix.setLongitude(11.0030 + i * 0.0002);
            fix.setSpeed(15); // above the 10 km/h that starts the recording
            fix.setTime(System.currentTimeMillis());
            // Both the wall time and the elapsed-realtime stamp are set to now, so each fix is
            // current.
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).simulateLocation(fix);
            Start.run(1000);
        }
        // The recorder is already recording before the data screen is opened.
        assertEquals(EvledexRecorderState.EvledexRecorderStateRecording, sbNaviApplication.evledexRoutesRecorder.state());

        main.findViewById(R.id.button_sboingdata).performClick();
        EvledexDataActivity data = Start.next(main);
        assertTrue(subtitles(data).contains("currently recording ..."));
        // Stop is pressed on the data screen, not the main screen, and ends the recording begun at
        // start-up.
        RoadDataTest.button(data, R.id.button_stop);
        EvledexRecorderRoute[] traces = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles();
        assertEquals(1, traces.length);
        // The count is only bounded from below, and the subtitle check reuses whatever count the
        // trace stored.
        assertTrue(traces[0].numOfPoints >= 3);
        assertTrue(subtitles(data).contains(traces[0].numOfPoints + " points - not uploaded"));
        // The last stored point has longitude 11.0034, from the third fix (i = 2).
        assertEquals(11.0034, traces[0].getGPSPoints().get(traces[0].numOfPoints - 1).loc.getLongitude(), 1e-6);
    }
}
