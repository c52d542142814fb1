/*
 * Opens the system information screen from settings once the main screen has started, and checks
 * the rows it shows. The first test gives the web service a newer version descriptor, records one
 * shader compilation error and feeds a GPS fix through the location manager. It then checks the
 * live fix rows, the device rows, the error dialog and the update flow, which ends in a download
 * request. The second test starts without a location listener and checks that the provider row
 * still shows a placeholder. row looks up a title by the subtitle of the same row, so titles and
 * subtitles must line up index for index.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.GLProgramCompilationResult;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class SystemInfoActivityTest {
    @Rule public WebService webService = new WebService();

    @Test
    public void deviceLiveGpsOpenGlAndTheNewerVersionOffered() throws Exception {
        Files.write(new File(webService.data.getRoot(), "latestversion.properties").toPath(), "version=24\nversionName=1.0.24\nfilename=ultinavi-1.0.24.apk\n".getBytes());
        MainActivity main = Start.mainScreen();
        // An error the map view's shader compilation reported.
        sbNaviApplication.glProgramCompilationResults.add(new GLProgramCompilationResult("roads", "vertex", "0:12: 'vec5' : syntax error"));
        click(main, R.id.button_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        click(settings, "System information");
        SystemInfoActivity screen = next(settings, SystemInfoActivity.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.5); fix.setLongitude(22.75); fix.setSpeed(10); fix.setAccuracy(4); fix.setTime(System.currentTimeMillis());
        // Both wall-clock and elapsed time are set to now, so the fix carries current timestamps.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Bundle extras = new Bundle();
        extras.putInt("satellites", 7);
        fix.setExtras(extras);
        shadowOf((LocationManager) screen.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Running the main looper for a second lets the screen handle the simulated fix before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The provider row reads "fused" even though the fix was built for the GPS provider.
        assertEquals("fused", row(screen, "GPS Provider"));
        // 10 m/s times 3.6 gives 36.0 km/h.
        assertEquals("36.0 km/h", row(screen, "Speed"));
        assertEquals("4 meters", row(screen, "Accuracy"));
        assertEquals(Build.MODEL, row(screen, "Model"));
        // RAM size depends on the host, so only its form is checked: digits and dots followed by a
        // k, M or G unit and B.
        assertTrue(row(screen, "Total RAM Size").matches("[\\d.]+[kMG]B"));

        assertTrue(texts(screen).contains("1 OpenGL error(s) were reported"));
        // The error row is titled with the shader type, then the program name; clicking it shows
        // the error text in a dialog.
        click(screen, "vertex : roads");
        assertEquals("0:12: 'vec5' : syntax error", message());

        // Before the check, the version row's subtitle says that this is the latest version.
        assertEquals("Car Navigation version 1.0.23.1", row(screen, "this is the latest version of the application"));
        click(screen, "Check for update ...");
        // After the check, the same row's subtitle offers 1.0.24, and pressing the row starts the
        // download.
        assertEquals("Car Navigation version 1.0.23.1", row(screen, "a new version 1.0.24 of the application is available, press to download"));
        click(screen, "Car Navigation version 1.0.23.1");
        assertEquals("The new version is being downloaded in the background, please check your Downloads", message());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE));
        // The request URL ends with the filename taken from the descriptor written at the start.
        assertEquals("https://www.service.example/webservice/download/ultinavi-1.0.24.apk", shadowOf(downloads.getRequest(0)).getUri().toString());
    }

    @Test
    public void opensWhenLocationWasRefused() throws Exception {
        sbNaviApplication.locationListener = null; // as in a new process
        MainActivity main = Start.mainScreen(false); // no location listener started
        click(main, R.id.button_settings);
        SettingsActivity settings = next(main, SettingsActivity.class);
        click(settings, "System information");
        SystemInfoActivity screen = next(settings, SystemInfoActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // With no fix received, the provider row keeps its placeholder.
        assertEquals("...", row(screen, "GPS Provider"));
    }

    /** The title of the row with that subtitle. */
    private static String row(SystemInfoActivity screen, String subtitle) {
        // indexOf gives -1 when no subtitle matches, and get then throws, so a missing row fails
        // the test.
        return texts(screen).get(subtitles(screen).indexOf(subtitle));
    }
}
