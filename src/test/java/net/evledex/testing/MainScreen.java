package net.evledex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.auxforms.SplashActivity;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/** The main screen reached from the program's start with the sample map, and fixes given to the host's GPS. */
public final class MainScreen {
    private MainScreen() {}

    public static MainActivity start(boolean locationAllowed) throws Exception {
        if (locationAllowed) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(sbNaviApplication.RequiredPermissions);
        Start.placeMap("sampleton");
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Start.run(700);
        MainActivity main = Start.next(splash);
        Start.run(200);
        return main;
    }

    /** A fix (speed in m/s) on the host's GPS, then time for the fused stand-in's interval and the main screen. */
    public static void gpsFix(double lat, double lon, float speed, double altitude) throws Exception {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setSpeed(speed); l.setAltitude(altitude);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        Start.run(600);
    }
}
