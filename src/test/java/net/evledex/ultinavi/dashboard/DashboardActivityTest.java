/*
 * Checks the dashboard's two pages after two GPS fixes sent through the Start helpers. The live
 * page shows speed, position, altitude and the gauge. The statistics page shows maxima, filtered
 * averages and timers, and its reset buttons clear one chosen statistic or all. start() opens the
 * dashboard from the main screen, and every click idles the main looper so the screen has updated
 * before it is read.
 */
package net.evledex.ultinavi.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// The dashboard, opened by the main screen's button, shows what the fixes on the host's GPS imply.
@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {
    @Rule public WebService webService = new WebService();

    /**
     * The dashboard under test, set by start().
     */
    private DashboardActivity a;

    private String text(int id) { return ((TextView) a.findViewById(id)).getText().toString(); }
    /**
     * Idles the main looper after the click so that posted updates are applied before the next
     * read.
     */
    private void click(int id) { a.findViewById(id).performClick(); shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Opens the dashboard the way a user does and takes the activity the main screen started. The
     * two fixes arrive while it is shown.
     */
    private void start() throws Exception {
        MainActivity main = Start.mainScreen();
        main.findViewById(R.id.button_dashboard).performClick();
        a = Start.next(main);
        // 36 km/h at 20 m below sea level, then 72 km/h at 5 m below, 0.6 s later
        Start.gpsFix(44.0025, -3.0030, 10, -20);
        Start.gpsFix(44.0031, -3.0036, 20, -5);
    }

    /**
     * A horizontal fling at y 5: down at fromX, up at toX 100 ms later. Right to left moves
     * forward a page; left to right moves back.
     */
    private void swipe(float fromX, float toX) {
        a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 5, 0));
        a.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 5, 0));
    }

    @Test
    public void fixesShowAsSpeedsAltitudesAndPosition() throws Exception {
        start();
        // Speeds show in km/h: the second fix's 20 m/s is 72.
        assertEquals("72", text(R.id.label_speed));
        assertTrue(text(R.id.label_coordinates_lat).startsWith("44 00' "));
        assertTrue(text(R.id.label_coordinates_lon).startsWith("-3 00' "));
        assertEquals("-5", text(R.id.label_altitude));
        assertEquals("-", text(R.id.label_traveltime)); // no route
        assertTrue(text(R.id.label_coordinates_label_gps).startsWith("Location: fused ["));
        assertEquals("72", text(R.id.dashboard_gauges_speed_text));
        assertEquals("72", text(R.id.label_speed_maxspeed));
        assertEquals("56", text(R.id.label_speed_avgspeed)); // window-10 alpha filter: 36*0.45 + 72*0.55
        assertEquals("-5", text(R.id.label_speed_maxaltitude));
        // The minimum keeps the first fix's -20 m.
        assertEquals(-20, sbNaviApplication.statisticsProcessor.altitudeProcessor().minValue(), 0);
        // Same filter on altitude: -20*0.45 + -5*0.55 = -11.75, shown rounded as -12.
        assertEquals("-12", text(R.id.label_speed_avgaltitude));
        assertEquals("00:00:01", text(R.id.label_speed_maxspeed_label_timer)); // 1 s (first fix) + 0.6 s
        ViewFlipper pages = (ViewFlipper) a.findViewById(R.id.view_flipper);
        swipe(300, 20);
        assertEquals(1, pages.getDisplayedChild());
        swipe(300, 20); // no page beyond the statistics
        assertEquals(1, pages.getDisplayedChild());
        swipe(20, 300);
        assertEquals(0, pages.getDisplayedChild());
    }

    @Test
    public void resetClearsTheChosenStatisticOrAll() throws Exception {
        start();
        click(R.id.dashboard_speed_maxspeed); // not armed: nothing happens
        assertEquals("72", text(R.id.label_speed_maxspeed));
        // Arms a single reset; the next statistic clicked is the one cleared.
        click(R.id.button_history_reset);
        click(R.id.dashboard_speed_maxspeed);
        // Only the maximum speed and its timer clear; the average speed and the maximum altitude
        // keep their values.
        assertEquals("0", text(R.id.label_speed_maxspeed));
        assertEquals("00:00:00", text(R.id.label_speed_maxspeed_label_timer));
        assertEquals("56", text(R.id.label_speed_avgspeed));
        assertEquals("-5", text(R.id.label_speed_maxaltitude));
        click(R.id.button_history_reset);
        // Resetting the altitude plot empties only the altitude history; the speed history still
        // holds both fixes.
        click(R.id.dashboard_speed_plot_altitude);
        assertEquals(0, sbNaviApplication.statisticsProcessor.altitudeProcessor().fifo.numOfElements());
        assertEquals(2, sbNaviApplication.statisticsProcessor.speedProcessor().fifo.numOfElements());
        // Reset all needs no arming and clears every shown value, timer and history.
        click(R.id.button_history_reset_all);
        assertEquals("0", text(R.id.label_speed_avgspeed));
        assertEquals("0", text(R.id.label_speed_avgaltitude));
        assertEquals("0", text(R.id.label_speed_maxaltitude));
        assertEquals("00:00:00", text(R.id.label_speed_avgaltitude_label_timer));
        assertEquals(0, sbNaviApplication.statisticsProcessor.speedProcessor().fifo.numOfElements());
        // One new fix after the full reset: 5 m/s at 30 m below sea level.
        Start.gpsFix(44.0037, -3.0042, 5, -30);
        assertEquals("-30", text(R.id.label_speed_maxaltitude)); // the maximum restarts below sea level
        // 5 m/s * 3.6 = 18 km/h, now the only speed recorded.
        assertEquals("18", text(R.id.label_speed_maxspeed));
    }
}
