/*
 * Checks that EvledexLocationListener passes GPS fixes to its delegate only after the
 * fine-location permission is granted, and that init has to be called again after the grant.
 * FixActivity acts as the delegate and records each delivered location with its time difference.
 * Robolectric's LocationManager shadow injects the fixes, and the main looper is idled so queued
 * work runs. The simulated clock is moved on between the two granted fixes.
 */
package net.evledex.ultinavi.classes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

// Fixes set on the host's GPS reach the delegate through the fused-location stand-in.
@RunWith(RobolectricTestRunner.class)
public class EvledexLocationListenerTest {
    /**
     * Minimal delegate activity: it ignores GPS on/off changes and stores every location and its
     * timeDiff in arrival order, so index 1 is the second fix delivered.
     */
    public static class FixActivity extends Activity implements EvledexLocationListenerDelegate {
        final ArrayList<Location> fixes = new ArrayList<>();
        final ArrayList<Double> diffs = new ArrayList<>();
        public void GPSEnableChanged(Boolean enabled) { }
        public void locationUpdate(Location loc, Date date, boolean hasGPSFix, double timeDiff) { fixes.add(loc); diffs.add(timeDiff); }
    }

    /**
     * A GPS-provider location at longitude 2.0 with the given latitude and fix time in
     * milliseconds. Its elapsed-realtime stamp comes from the simulated clock, so a fix made after
     * advancing the clock carries a later stamp.
     */
    private static Location fix(double lat, long time) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(2.0); l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    @Test
    public void gpsFixesReachTheDelegateOnceThePermissionIsGranted() {
        FixActivity a = Robolectric.buildActivity(FixActivity.class).setup().get();
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        EvledexLocationListener listener = new EvledexLocationListener(a.getApplicationContext(), a);
        listener.init();
        // Idled so that anything init posted to the main looper has run before the fix is sent.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix(40.0, 9000));
        assertEquals(0, a.fixes.size()); // without the permission no updates start; a later init retries
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        listener.init();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix(41.0, 10000));
        ShadowSystemClock.advanceBy(Duration.ofMillis(500)); // the request's 500 ms interval
        shadowOf(lm).simulateLocation(fix(41.5, 10500));
        shadowOf(Looper.getMainLooper()).idle();
        // Only the two fixes sent after the grant arrive; the earlier fix at latitude 40.0 is not
        // delivered later.
        assertEquals(2, a.fixes.size());
        assertEquals(41.5, listener.getCurrentBestLocation().getLatitude(), 0);
        // Delivered locations report the fused provider even though they were injected as GPS
        // fixes.
        assertEquals("fused", a.fixes.get(1).getProvider());
        // 0.5 s: the fixes' times, 10000 and 10500 ms, differ by 500 ms, and the clock was
        // advanced by the same amount between them.
        assertEquals(0.5, a.diffs.get(1), 1e-9);
    }
}
