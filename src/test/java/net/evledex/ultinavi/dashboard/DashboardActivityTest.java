package net.evledex.ultinavi.dashboard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// The dashboard shows what the statistics processor makes of the fixes fed to it, as the main
// screen feeds it on each location update (fix, time, travel time, time to destination, time frame).
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    private DashboardActivity a;

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    private void click(int id) { a.findViewById(id).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    private void start() {
        sbNaviApplication.locationListener = null; // a listener another test started would show its location
        a = Robolectric.buildActivity(DashboardActivity.class, new Intent(RuntimeEnvironment.getApplication(), DashboardActivity.class)).setup().get();
        // 36 km/h at 20 m below sea level, then 72 km/h at 5 m below, half a second apart
        for (double[] f : new double[][] { { 10, -20 }, { 20, -5 } }) {
            Location l = new Location("fused");
            l.setLatitude(40.5); l.setLongitude(-3.25); l.setSpeed((float) f[0]); l.setAltitude(f[1]); l.setBearing(90);
            sbNaviApplication.statisticsProcessor.feed(l, new Date(), -1, -1, 0.5);
        }
    }

    private void swipe(float fromX, float toX) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    @Test
    public void fixesShowAsSpeedsAltitudesAndPosition() {
        start();
        assertEquals("72", text(R.id.label_speed));
        assertEquals("90", text(R.id.label_heading));
        assertEquals("40 30' 0.0\"", text(R.id.label_coordinates_lat));
        assertEquals("-3 15' 0.0\"", text(R.id.label_coordinates_lon));
        assertEquals("-5", text(R.id.label_altitude));
        assertEquals("-", text(R.id.label_traveltime));
        assertEquals("Location: ...", text(R.id.label_coordinates_label_gps)); // no location listener started
        assertEquals("72", text(R.id.dashboard_gauges_speed_text));
        assertEquals("72", text(R.id.label_speed_maxspeed));
        assertEquals("56", text(R.id.label_speed_avgspeed)); // window-10 alpha filter: 36*0.45 + 72*0.55
        assertEquals("-5", text(R.id.label_speed_maxaltitude));
        assertEquals(-20, sbNaviApplication.statisticsProcessor.altitudeProcessor().minValue(), 0);
        assertEquals("-12", text(R.id.label_speed_avgaltitude));
        assertEquals("00:00:01", text(R.id.label_speed_maxspeed_label_timer)); // two half-second frames
        assertEquals(2, sbNaviApplication.statisticsProcessor.speedProcessor().fifo.numOfElements());
        ViewFlipper pages = (ViewFlipper) a.findViewById(R.id.view_flipper);
        swipe(300, 20);
        assertEquals(1, pages.getDisplayedChild());
        swipe(300, 20); // no page beyond the statistics
        assertEquals(1, pages.getDisplayedChild());
        swipe(20, 300);
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void resetClearsTheChosenStatisticOrAll() {
        start();
        click(R.id.dashboard_speed_maxspeed); // not armed: nothing happens
        assertEquals("72", text(R.id.label_speed_maxspeed));
        click(R.id.button_history_reset);
        click(R.id.dashboard_speed_maxspeed);
        assertEquals("0", text(R.id.label_speed_maxspeed));
        assertEquals("00:00:00", text(R.id.label_speed_maxspeed_label_timer));
        assertEquals("56", text(R.id.label_speed_avgspeed));
        assertEquals("-5", text(R.id.label_speed_maxaltitude));
        click(R.id.button_history_reset);
        click(R.id.dashboard_speed_plot_altitude);
        assertEquals(0, sbNaviApplication.statisticsProcessor.altitudeProcessor().fifo.numOfElements());
        assertEquals(2, sbNaviApplication.statisticsProcessor.speedProcessor().fifo.numOfElements());
        click(R.id.button_history_reset_all);
        assertEquals("0", text(R.id.label_speed_avgspeed));
        assertEquals("0", text(R.id.label_speed_avgaltitude));
        assertEquals("0", text(R.id.label_speed_maxaltitude));
        assertEquals("00:00:00", text(R.id.label_speed_avgaltitude_label_timer));
        assertEquals(0, sbNaviApplication.statisticsProcessor.speedProcessor().fifo.numOfElements());
        Location l = new Location("fused");
        l.setAltitude(-30);
        sbNaviApplication.statisticsProcessor.feed(l, new Date(), -1, -1, 1);
        assertEquals("-30", text(R.id.label_speed_maxaltitude)); // the maximum restarts below sea level
    }
}
