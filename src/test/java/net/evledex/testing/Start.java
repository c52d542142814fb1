package net.evledex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import org.robolectric.Robolectric;

import net.evledex.ultinavi.datamodels.sbNaviApplication;

/** Follows the program from its start, screen to screen, as the host would. */
public final class Start {
    private Start() {}

    /** Copies the sample map stubs/maps/name into the app's maps folder, where a download puts it, and lets the app rescan its maps. */
    public static void placeMap(String name) throws IOException {
        File to = new File(sbNaviApplication.getStorageMapsDirFile(), name);
        to.mkdirs();
        for (File f : new File("stubs/maps", name).listFiles())
            Files.copy(f.toPath(), new File(to, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        sbNaviApplication.mapConfigs.readAvailableConfigs();
    }

    /** Lets the real clock and the main looper run for ms (timers, posted work, map frames). */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** The app screen that from started, created and shown; null when it started none (system screens, e.g. the permission request, are skipped). */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws ClassNotFoundException {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
            if (intent == null) return null;
        } while (intent.getComponent() == null);
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The program started from its splash screen, location permitted, with the sample map: its main screen. */
    public static net.evledex.ultinavi.MainActivity mainScreen() throws Exception {
        return mainScreen(true);
    }

    public static net.evledex.ultinavi.MainActivity mainScreen(boolean locationAllowed) throws Exception {
        if (locationAllowed) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        placeMap("sampleton");
        Activity splash = Robolectric.buildActivity(net.evledex.ultinavi.auxforms.SplashActivity.class).setup().get();
        run(700);
        Activity main = next(splash);
        run(200);
        return (net.evledex.ultinavi.MainActivity) main;
    }

    /** A fix (speed in m/s) on the host's GPS, then time for the fused stand-in's interval and the main screen. */
    public static void gpsFix(double lat, double lon, float speed, double altitude) throws InterruptedException {
        android.location.Location l = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setSpeed(speed); l.setAltitude(altitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf((android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        run(600);
    }

    /** The screen the Settings row titled row opens, Settings opened with the main screen's button. */
    public static <T extends Activity> T fromSettings(String row, Class<T> type) throws Exception {
        Activity main = mainScreen();
        main.findViewById(net.evledex.ultinavi.R.id.button_settings).performClick();
        Activity settings = Screens.next(main, net.evledex.ultinavi.auxforms.SettingsActivity.class);
        Screens.click(settings, row);
        return Screens.next(settings, type);
    }
}
