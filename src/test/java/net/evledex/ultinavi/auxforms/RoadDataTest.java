package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowSystemClock;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase.EvledexRecorderState;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.classes.EvledexRecorderData;
import net.evledex.ultinavi.classes.ReverseOneWaysDetector;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.EvledexPointsCollection;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// The road-data screens (data screen, report details, trace editing) driven by clicks, with fixes
// given to the host's GPS, the native trip logger writing the files and the web-service stand-in.
@RunWith(RobolectricTestRunner.class)
public class RoadDataTest {
    /** Stands in for the main screen until it is in the build: it records each fix as its locationUpdate does. */
    public static class Host extends Activity implements EvledexLocationListenerDelegate {
        public void GPSEnableChanged(Boolean enabled) { }
        public void locationUpdate(Location loc, Date date, boolean hasGPSFix, double timeDiff) {
            sbNaviApplication.evledexRoutesRecorder.recordPoint(loc);
        }
    }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i == null ? new Intent(RuntimeEnvironment.getApplication(), c) : i).setup().get();
    }

    /** Starts the location listener on a host; fixes go to the returned (host's) GPS. */
    static LocationManager gps() {
        Host host = open(Host.class, null);
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sbNaviApplication.startLocationListener(host);
        idle();
        return (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
    }

    static void fix(LocationManager lm, double lat, double lon) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setSpeed(15); l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /** The list's rows as "title | subtitle", bound as the list binds them. */
    static List<String> rows(TableViewActivity a) {
        ListView lv = a.findViewById(R.id.list_view);
        ListAdapter ad = lv.getAdapter();
        List<String> r = new ArrayList<>();
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, lv);
            TextView sub = v.findViewById(R.id.textView_Subtitle);
            r.add(((TextView) (sub != null ? v.findViewById(R.id.textView_Title) : v.findViewById(R.id.header_text))).getText()
                    + (sub != null ? " | " + sub.getText() : ""));
        }
        return r;
    }

    /** Clicks the row whose "title | subtitle" starts with row (its check mark when check is true). */
    static void click(TableViewActivity a, String row, boolean check) {
        ListView lv = a.findViewById(R.id.list_view);
        ListAdapter ad = lv.getAdapter();
        for (int i = 0; i < ad.getCount(); i++) {
            View v = ad.getView(i, null, lv);
            TextView t = v.findViewById(R.id.textView_Title), sub = v.findViewById(R.id.textView_Subtitle);
            if (sub != null && (t.getText() + " | " + sub.getText()).startsWith(row)) {
                v.findViewById(check ? R.id.imageRightButton : R.id.tableRow_container).performClick();
                idle();
                return;
            }
        }
        fail("no row " + row + " in " + rows(a));
    }

    static void press(Activity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Types text into the shown text field of the list (written back when it loses focus). */
    static void type(TableViewActivity a, String text) {
        ListView lv = a.findViewById(R.id.list_view);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 2000);
        for (int i = 0; i < lv.getChildCount(); i++) {
            EditText e = lv.getChildAt(i).findViewById(R.id.text_item);
            if (e != null && e.getVisibility() == View.VISIBLE) {
                e.requestFocus();
                e.setText(text);
                return;
            }
        }
        fail("no text field");
    }

    /** Follows the details screen the data screen opened and hands its answer back. */
    static EvledexDetailsActivity details(EvledexDataActivity data) {
        ShadowActivity.IntentForResult next = shadowOf(data).getNextStartedActivityForResult();
        assertEquals(EvledexDetailsActivity.class.getName(), next.intent.getComponent().getClassName());
        return open(EvledexDetailsActivity.class, next.intent);
    }

    static void answer(EvledexDataActivity data, Activity screen) {
        assertTrue(screen.isFinishing());
        shadowOf(data).receiveResult(new Intent(data, screen.getClass()), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /** The message of the dialog on show; Yes (the positive button) when yes. */
    static String dialog(boolean yes) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        String m = shadowOf(d).getMessage().toString();
        if (yes) d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return m;
    }

    /** Records a trace from the data screen: record, the fixes, stop. */
    static void trace(EvledexDataActivity data, LocationManager lm, double... latLon) {
        press(data, R.id.button_record);
        for (int i = 0; i < latLon.length; i += 2) fix(lm, latLon[i], latLon[i + 1]);
        press(data, R.id.button_stop);
    }

    /** The number of file or point rows (subtitle with "points", title with "@(" or "type: ") that show a tick. */
    static int ticked(TableViewActivity a) {
        ListView lv = a.findViewById(R.id.list_view);
        int n = 0;
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            ImageView check = v.findViewById(R.id.imageRightButton);
            TextView t = v.findViewById(R.id.textView_Title), sub = v.findViewById(R.id.textView_Subtitle);
            if (check != null && (sub.getText().toString().contains("points") || t.getText().toString().matches(".*@\\(.*|type: .*")) && check.getVisibility() == View.VISIBLE && check.getDrawable() != null
                    && shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.check_on) n++;
        }
        return n;
    }

    @Test
    public void tickAllUntickAllAndDeleteTheTickedFiles() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1);
        trace(data, lm, 41.2, 2.2);
        String oldData = sbNaviApplication.evledexDataRecorder.getCurrentFile().recordFile;
        press(data, R.id.button_check);
        assertEquals(3, ticked(data)); // two traces and the data file
        press(data, R.id.button_check);
        assertEquals(0, ticked(data));
        press(data, R.id.button_delete);
        assertEquals("Select a trace or EVLEDEX data file first", dialog(true));
        press(data, R.id.button_check);
        press(data, R.id.button_delete);
        assertEquals("Are you sure you want to delete the 3 selected files?", dialog(true));
        assertEquals(0, sbNaviApplication.evledexRoutesRecorder.getRecordingFiles().length);
        assertNotEquals(oldData, sbNaviApplication.evledexDataRecorder.getCurrentFile().recordFile); // a new one is begun
        assertEquals(1, sbNaviApplication.getEvledexDataDirFile().list().length);
    }

    @Test
    public void emailNeedsGoldOrHigher() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1);
        EvledexRecorderRoute t = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0];
        click(data, t.label() + " | 1 points", false); // the data file may have the same date
        press(data, R.id.button_email);
        assertEquals("This feature is available only in Gold edition or higher.", dialog(true));
        assertNull(shadowOf(data).getNextStartedActivity());

        sbNaviApplication.licenseWasActivated(AppVersionType.Gold);
        press(data, R.id.button_email);
        String ask = dialog(true);
        assertTrue(ask, ask.startsWith("Are you sure you want to email the 1 selected routes via "));
        Intent mail = shadowOf(data).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(Uri.fromFile(new File(t.filePath)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    @Test
    public void replayTheSelectedTrace() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1, 41.2, 2.2);
        press(data, R.id.button_play);
        assertEquals("Select a trace recording first!", ShadowToast.getTextOfLatestToast());
        EvledexRecorderRoute t = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0];
        click(data, t.label() + " | 2 points", false);
        press(data, R.id.button_play);
        assertTrue(data.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
        assertEquals(RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording, sbNaviApplication.routeReplayer.sourceType);
        assertNotEquals(RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle, sbNaviApplication.routeReplayer.state);
        assertEquals(t.filePath, sbNaviApplication.routeReplayer.trace.filePath);
    }

    /** Opens the editor on the file row (see click), as the data screen's Edit does. */
    static TraceEditActivity edit(EvledexDataActivity data, String row) {
        click(data, row, false);
        press(data, R.id.button_edit);
        ShadowActivity.IntentForResult next = shadowOf(data).getNextStartedActivityForResult();
        assertEquals(TraceEditActivity.class.getName(), next.intent.getComponent().getClassName());
        return open(TraceEditActivity.class, next.intent);
    }

    static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setTime(System.currentTimeMillis());
        return l;
    }

    @Test
    public void renameATraceAndADataFile() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1);
        TraceEditActivity te = edit(data, sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0].label() + " | 1 points");
        type(te, "Morning drive");
        press(te, R.id.button_right);
        answer(data, te);
        assertTrue(rows(data).toString(), rows(data).contains("Morning drive | 1 points - not uploaded"));
        assertEquals("Morning drive", sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0].label());

        te = edit(data, sbNaviApplication.evledexDataRecorder.getCurrentFile().label() + " | 0 points");
        type(te, "Road reports");
        press(te, R.id.button_right);
        answer(data, te);
        assertTrue(rows(data).contains("Road reports | 0 points - not uploaded"));
    }

    @Test
    public void dataPointsTickAllDeleteTheTickedAndShowOneOnTheMap() {
        sbNaviApplication.evledexDataRecorder.recordPointOfInterest(at(41.1, 2.1), 202, 0, 1);
        sbNaviApplication.evledexDataRecorder.recordPointOfInterest(at(41.2, 2.2), 203, 0, 0);
        sbNaviApplication.evledexDataRecorder.recordPointOfInterest(at(41.3, 2.3), 101, 0, 1);
        sbNaviApplication.evledexDataRecorder.recordInfoPoint(at(41.4, 2.4), 402, 1, 0, "77"); // a type the sections lack
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        String label = sbNaviApplication.evledexDataRecorder.getCurrentFile().label();
        TraceEditActivity te = edit(data, label + " | 4 points");
        assertTrue(rows(te).toString(), rows(te).toString().contains("type: 402-1-0, "));
        press(te, R.id.button_marker);
        assertEquals("Please select a point first", ShadowToast.getTextOfLatestToast());
        press(te, R.id.button_check);
        assertEquals(4, ticked(te));
        press(te, R.id.button_check);
        assertEquals(0, ticked(te));
        click(te, "Speed camera [L]", true);
        click(te, "type: 402", true);
        press(te, R.id.button_delete);
        assertEquals("Are you sure you want to delete the 2 checked points?", dialog(true));
        press(te, R.id.button_right);
        answer(data, te);
        EvledexPointsCollection pts = sbNaviApplication.evledexDataRecorder.getCurrentFile().getDataPoints();
        assertEquals(2, pts.size());
        assertEquals(202, pts.get(0).mainInfo);
        assertEquals(101, pts.get(1).mainInfo);

        te = edit(data, label + " | 2 points");
        click(te, "Pothole [R]", false);
        press(te, R.id.button_marker);
        answer(data, te);
        assertTrue(data.isFinishing());
        assertEquals("showEvledexPointOnMap", shadowOf(data).getResultIntent().getStringExtra("action"));
        assertEquals(41.3, shadowOf(data).getResultIntent().getDoubleExtra("selectedPointLat", 0), 1e-6);
        assertEquals(2.3, shadowOf(data).getResultIntent().getDoubleExtra("selectedPointLon", 0), 1e-6);
    }

    static void reverseOnEdge(ReverseOneWaysDetector d, int edge) {
        ReverseOneWaysDetector.EdgeStatisticsItem item = d.new EdgeStatisticsItem(edge);
        for (int i = 0; i < 5; i++) item.updateLastVisited(41.0 + i * 0.001, 2.0);
        item.submit();
    }

    @Test
    public void reverseOneWayDetectorSkipsEdgesAlreadyInTheDataFiles() {
        reverseOnEdge(sbNaviApplication.reverseOneWaysDetector, 77);
        ReverseOneWaysDetector next = new ReverseOneWaysDetector(); // as at the next start: reads the data points
        reverseOnEdge(next, 77);
        reverseOnEdge(next, 78);
        EvledexPointsCollection pts = sbNaviApplication.evledexDataRecorder.getCurrentFile().getDataPoints();
        assertEquals(2, pts.size());
        assertEquals("77", pts.get(0).text);
        assertEquals("78", pts.get(1).text);
        assertEquals(402, pts.get(1).mainInfo);
        assertEquals(41.002, pts.get(1).location.getLatitude(), 1e-9);
    }

    @Test
    public void weatherIsSavedWithUpdate() {
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        click(data, "Snowing", false);
        press(data, R.id.button_right);
        assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
        UserSettings.loadSettings();
        assertEquals(UserSettings.WeatherConditions.Snow, UserSettings.getWeatherConditions());
    }

    @Test
    public void roadEventAtTheFixAndPoiAtATappedPointGoIntoTheDataFile() {
        LocationManager lm = gps();
        fix(lm, 41.20, 2.20);
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        click(data, "Road signs", false);
        EvledexDetailsActivity d = details(data);
        assertEquals(View.INVISIBLE, d.findViewById(R.id.button_right).getVisibility());
        click(d, "Speed limit", false);
        click(d, "50 km/h", false);
        assertEquals(View.INVISIBLE, d.findViewById(R.id.button_right).getVisibility()); // side not given yet
        click(d, "Right", false);
        assertEquals(View.VISIBLE, d.findViewById(R.id.button_right).getVisibility());
        press(d, R.id.button_right);
        answer(data, d);

        // On the map: a tapped point, a POI with its name
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EvledexDataActivity.class)
                .putExtra("sboingdatamode", true).putExtra("evledexDataModeLatitude", 41.3).putExtra("evledexDataModeLongitude", 2.3);
        data = open(EvledexDataActivity.class, i);
        click(data, "Points of interest", false);
        d = details(data);
        press(d, R.id.button_right); // no name yet
        assertFalse(d.isFinishing());
        type(d, "Fuel station");
        press(d, R.id.button_right);
        answer(data, d);
        EvledexRecorderData current = sbNaviApplication.evledexDataRecorder.getCurrentFile();
        assertTrue(rows(data).contains(current.label() + " | 2 points - not uploaded"));
        EvledexPointsCollection pts = current.getDataPoints();
        assertEquals(2, pts.size());
        EvledexPoint p = pts.get(0);
        assertEquals(EvledexPoint.EvledexLogEntryType.POI, p.entryType);
        assertEquals(201, p.mainInfo);
        assertEquals(50, p.subInfo);
        assertEquals(EvledexPoint.EvledexPointDirection.Right, p.direction);
        assertEquals(41.20, p.location.getLatitude(), 1e-6);
        p = pts.get(1);
        assertEquals(EvledexPoint.EvledexLogEntryType.Info, p.entryType);
        assertEquals(401, p.mainInfo);
        assertEquals("Fuel station", p.text);
        assertEquals(2.3, p.location.getLongitude(), 1e-6);
    }

    @Test
    public void recordStartPauseResumeStopWritesTheFixesIntoATrace() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        press(data, R.id.button_record);
        assertEquals(EvledexRecorderState.EvledexRecorderStateRecording, sbNaviApplication.evledexRoutesRecorder.state());
        assertTrue(rows(data).toString(), rows(data).toString().contains("currently recording ..."));
        fix(lm, 41.10, 2.10);
        fix(lm, 41.11, 2.11);
        press(data, R.id.button_record); // pause: fixes are dropped
        assertTrue(rows(data).toString().contains("recording paused ..."));
        fix(lm, 41.50, 2.50);
        press(data, R.id.button_record); // resume into the same file
        fix(lm, 41.12, 2.12);
        press(data, R.id.button_stop);
        assertEquals(EvledexRecorderState.EvledexRecorderStateIdle, sbNaviApplication.evledexRoutesRecorder.state());
        EvledexRecorderRoute[] traces = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles();
        assertEquals(1, traces.length);
        assertTrue(rows(data).contains(traces[0].label() + " | 3 points - not uploaded"));
        TracePointsCollection pts = traces[0].getGPSPoints();
        assertEquals(3, pts.size());
        assertEquals(41.12, pts.get(2).loc.getLatitude(), 1e-6);
        assertEquals(2.11, pts.get(1).loc.getLongitude(), 1e-6);
    }
}
