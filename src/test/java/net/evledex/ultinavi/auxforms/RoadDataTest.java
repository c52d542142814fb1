/*
 * Exercises the road-data screens on real recorder files. These are the data screen (ticking,
 * deleting, emailing, replaying, renaming, weather and record/pause/stop), the details screen for
 * road events and points of interest, and the trace editor for data points, plus the reverse
 * one-way detector. gps opens a Host activity, starts the app's location listener on it and
 * returns its LocationManager. fix then sends a fix one simulated second later, and Host passes
 * each fix to the routes recorder. The helpers button, trace, edit, ticked, subtitleOf and
 * dialog(boolean) wrap the common click, wait and check steps. File rows are picked with a
 * "label/N points" string that holds the file's label and point count.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import net.evledex.testing.Screens;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase.EvledexRecorderState;
import net.evledex.ultinavi.classes.EvledexRecorderData;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.classes.ReverseOneWaysDetector;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.EvledexPointsCollection;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

// The road-data screens (data screen, report details, trace editing) driven by clicks, with fixes
// given to the host's GPS, the native trip logger writing the files and the web-service stand-in.
@RunWith(RobolectricTestRunner.class)
public class RoadDataTest {
    /** A light host for the data screen: records each fix as the main screen's locationUpdate does (the main screen itself: RoadDataMainScreenTest). */
    public static class Host extends Activity implements EvledexLocationListenerDelegate {
        /**
         * Changes in GPS on/off state are ignored by this host.
         */
        public void GPSEnableChanged(Boolean enabled) { }
        public void locationUpdate(Location loc, Date date, boolean hasGPSFix, double timeDiff) {
            // Forwarding every fix to recordPoint lets the routes recorder receive fixes without
            // the main screen. The date, fix flag and time difference are not used.
            sbNaviApplication.evledexRoutesRecorder.recordPoint(loc);
        }
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        // With a null intent, an explicit intent for the class is built. setup takes the activity
        // through create, start and resume.
        return Robolectric.buildActivity(c, i == null ? new Intent(RuntimeEnvironment.getApplication(), c) : i).setup().get();
    }

    /** Starts the location listener on a host; fixes go to the returned (host's) GPS. */
    static LocationManager gps() {
        Host host = open(Host.class, null);
        // The fine-location permission is granted on the host's application before the listener
        // starts.
        shadowOf(host.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        sbNaviApplication.startLocationListener(host);
        // Running the queue lets the listener's start finish before any fix is sent.
        idle();
        return (LocationManager) host.getSystemService(Context.LOCATION_SERVICE);
    }

    static void fix(LocationManager lm, double lat, double lon) {
        // Each fix comes one simulated second after the previous one. Its elapsed-realtime stamp
        // is read after the advance, so the stamps grow by a second each time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(1000));
        Location l = at(lat, lon);
        // Each fix is given a speed of 15; at alone sets no speed.
        l.setSpeed(15);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(l);
        idle();
    }

    /**
     * Builds a GPS-provider location at the given place, stamped with the current wall time. It is
     * used both for fixes and for points recorded directly.
     */
    static Location at(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat); l.setLongitude(lon); l.setTime(System.currentTimeMillis());
        return l;
    }

    static void button(Activity a, int id) {
        a.findViewById(id).performClick();
        // Running the queue after the click lets the screen's posted work finish, so the checks
        // that follow see its new state.
        idle();
    }

    /** The subtitle of the row titled title. */
    static String subtitleOf(Activity a, String title) {
        int i = texts(a).indexOf(title);
        // On failure, the message lists the titles that were present.
        assertTrue(title + " not in " + texts(a), i >= 0);
        return subtitles(a).get(i);
    }

    /** The message of the newest dialog; its positive button pressed when yes. */
    static String dialog(boolean yes) {
        // The message is read before the press, and the positive button is pressed only when yes
        // is true.
        String m = shadowOf(Screens.dialog()).getMessage().toString();
        if (yes) press(AlertDialog.BUTTON_POSITIVE);
        return m;
    }

    /** Records a trace from the data screen: record, the fixes, stop. */
    static void trace(EvledexDataActivity data, LocationManager lm, double... latLon) {
        button(data, R.id.button_record);
        // latLon holds latitude and longitude pairs, so it must contain an even number of values;
        // each pair becomes one fix.
        for (int i = 0; i < latLon.length; i += 2) fix(lm, latLon[i], latLon[i + 1]);
        button(data, R.id.button_stop);
    }

    /** The number of file or point rows (subtitle with "points", title with "@(" or "type: ") that show a tick. */
    static int ticked(Activity a) {
        int n = 0;
        for (View v : rows(a)) {
            ImageView check = v.findViewById(R.id.imageRightButton);
            TextView t = v.findViewById(R.id.textView_Title), sub = v.findViewById(R.id.textView_Subtitle);
            // A visible check image is not enough to count a row: its drawable must also have been
            // made from check_on.
            if (check != null && (sub.getText().toString().contains("points") || t.getText().toString().matches(".*@\\(.*|type: .*")) && check.getVisibility() == View.VISIBLE
                    && shadowOf(check.getDrawable()).getCreatedFromResId() == R.drawable.check_on) n++;
        }
        return n;
    }

    /** Opens the editor on the file row found by row (see Screens.find), as the data screen's Edit does. */
    static TraceEditActivity edit(EvledexDataActivity data, String row) {
        // The row is selected first, because the Edit button acts on the selected file.
        click(data, row);
        button(data, R.id.button_edit);
        return next(data, TraceEditActivity.class);
    }

    @Test
    public void tickAllUntickAllAndDeleteTheTickedFiles() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1);
        trace(data, lm, 41.2, 2.2);
        button(data, R.id.button_check);
        assertEquals(3, ticked(data)); // two traces and the data file
        button(data, R.id.button_check);
        assertEquals(0, ticked(data));
        button(data, R.id.button_delete);
        // With no files ticked, delete only warns and deletes nothing.
        assertEquals("Select a trace or EVLEDEX data file first", dialog(true));
        button(data, R.id.button_check);
        button(data, R.id.button_delete);
        // The two traces and the data file make the three files in the confirmation.
        assertEquals("Are you sure you want to delete the 3 selected files?", dialog(true));
        assertEquals(0, sbNaviApplication.evledexRoutesRecorder.getRecordingFiles().length);
        assertEquals(1, sbNaviApplication.getEvledexDataDirFile().list().length); // a new one is begun
    }

    @Test
    public void emailNeedsGoldOrHigher() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1);
        EvledexRecorderRoute t = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0];
        click(data, t.label() + "/1 points"); // the data file may have the same date
        button(data, R.id.button_email);
        assertEquals("This feature is available only in Gold edition or higher.", dialog(true));
        // Below Gold, the email button only shows the notice and starts no activity.
        assertNull(shadowOf(data).getNextStartedActivity());

        sbNaviApplication.licenseWasActivated(AppVersionType.Gold);
        button(data, R.id.button_email);
        String ask = dialog(true);
        assertTrue(ask, ask.startsWith("Are you sure you want to email the 1 selected routes via "));
        // The started intent carries the mail intent in EXTRA_INTENT, and the first stream URI is
        // the trace's file.
        Intent mail = shadowOf(data).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        assertEquals(Uri.fromFile(new File(t.filePath)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));

        // The data file is emailed from its editor instead. No confirmation is pressed there, and
        // its file URI is checked in the same way.
        EvledexRecorderData d = sbNaviApplication.evledexDataRecorder.getCurrentFile();
        TraceEditActivity te = edit(data, d.label() + "/0 points");
        button(te, R.id.button_email);
        mail = shadowOf(te).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(d.filePath)), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
    }

    @Test
    public void replayTheSelectedTrace() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1, 41.2, 2.2);
        button(data, R.id.button_play);
        // Without a selected trace, play only shows a toast and leaves the screen open.
        assertEquals("Select a trace recording first!", ShadowToast.getTextOfLatestToast());
        EvledexRecorderRoute t = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0];
        click(data, t.label() + "/2 points");
        button(data, R.id.button_play);
        // With a trace selected, play finishes the data screen with RESULT_OK and hands that
        // trace's file to the shared routeReplayer, which leaves its idle state.
        assertTrue(data.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
        assertEquals(RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording, sbNaviApplication.routeReplayer.sourceType);
        assertNotEquals(RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle, sbNaviApplication.routeReplayer.state);
        assertEquals(t.filePath, sbNaviApplication.routeReplayer.trace.filePath);
    }

    @Test
    public void renameATraceAndADataFile() {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1);
        TraceEditActivity te = edit(data, sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0].label() + "/1 points");
        // The name typed in the editor and saved with the right button becomes both the row title
        // and the trace's stored label.
        type(te, "Name", "Morning drive");
        button(te, R.id.button_right);
        returnTo(data, te);
        assertEquals("1 points - not uploaded", subtitleOf(data, "Morning drive"));
        assertEquals("Morning drive", sbNaviApplication.evledexRoutesRecorder.getRecordingFiles()[0].label());

        // The data file has 0 points because nothing was recorded into it; it is renamed the same
        // way.
        te = edit(data, sbNaviApplication.evledexDataRecorder.getCurrentFile().label() + "/0 points");
        type(te, "Name", "Road reports");
        button(te, R.id.button_right);
        returnTo(data, te);
        assertEquals("0 points - not uploaded", subtitleOf(data, "Road reports"));
    }

    @Test
    public void dataPointsTickAllDeleteTheTickedAndShowOneOnTheMap() {
        // Four points go into the current data file before the screen opens: three points of
        // interest with codes 202, 203 and 101, and one info point with code 402.
        sbNaviApplication.evledexDataRecorder.recordPointOfInterest(at(41.1, 2.1), 202, 0, 1);
        sbNaviApplication.evledexDataRecorder.recordPointOfInterest(at(41.2, 2.2), 203, 0, 0);
        sbNaviApplication.evledexDataRecorder.recordPointOfInterest(at(41.3, 2.3), 101, 0, 1);
        sbNaviApplication.evledexDataRecorder.recordInfoPoint(at(41.4, 2.4), 402, 1, 0, "77"); // a type the sections lack
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        String label = sbNaviApplication.evledexDataRecorder.getCurrentFile().label();
        TraceEditActivity te = edit(data, label + "/4 points");
        // The 402 point shows as a raw "type: 402-1-0" title.
        assertTrue(texts(te).toString(), texts(te).toString().contains("type: 402-1-0, "));
        button(te, R.id.button_marker);
        // The marker button needs a selected point, so with none selected it only shows a toast.
        assertEquals("Please select a point first", ShadowToast.getTextOfLatestToast());
        button(te, R.id.button_check);
        assertEquals(4, ticked(te));
        button(te, R.id.button_check);
        assertEquals(0, ticked(te));
        // The delete leaves codes 202 and 101 in that order, so the speed-camera row is the 203
        // point.
        tick(te, "Speed camera [L]");
        tick(te, "type: 402");
        button(te, R.id.button_delete);
        assertEquals("Are you sure you want to delete the 2 checked points?", dialog(true));
        // The right button saves the edited point list back to the data file.
        button(te, R.id.button_right);
        returnTo(data, te);
        EvledexPointsCollection pts = sbNaviApplication.evledexDataRecorder.getCurrentFile().getDataPoints();
        assertEquals(2, pts.size());
        assertEquals(202, pts.get(0).mainInfo);
        assertEquals(101, pts.get(1).mainInfo);

        te = edit(data, label + "/2 points");
        // "Pothole [R]" is the 101 point at 41.3, 2.3, and the marker button returns it as
        // showEvledexPointOnMap with those coordinates.
        click(te, "Pothole [R]");
        button(te, R.id.button_marker);
        returnTo(data, te);
        // The data screen passes the editor's map request on and finishes as well.
        assertTrue(data.isFinishing());
        assertEquals("showEvledexPointOnMap", shadowOf(data).getResultIntent().getStringExtra("action"));
        assertEquals(41.3, shadowOf(data).getResultIntent().getDoubleExtra("selectedPointLat", 0), 1e-6);
        assertEquals(2.3, shadowOf(data).getResultIntent().getDoubleExtra("selectedPointLon", 0), 1e-6);
    }

    static void reverseOnEdge(ReverseOneWaysDetector d, int edge) {
        // Five visits step the latitude by 0.001, from 41.000 to 41.004, before the item is
        // submitted. The recorded point lies at 41.002, the middle visit.
        ReverseOneWaysDetector.EdgeStatisticsItem item = d.new EdgeStatisticsItem(edge);
        for (int i = 0; i < 5; i++) item.updateLastVisited(41.0 + i * 0.001, 2.0);
        item.submit();
    }

    @Test
    public void reverseOneWayDetectorSkipsEdgesAlreadyInTheDataFiles() {
        reverseOnEdge(sbNaviApplication.reverseOneWaysDetector, 77);
        ReverseOneWaysDetector next = new ReverseOneWaysDetector(); // as at the next start: reads the data points
        // Edge 77 is already in the data file from the first detector, so only edge 78 adds a
        // point, which makes two in all.
        reverseOnEdge(next, 77);
        reverseOnEdge(next, 78);
        EvledexPointsCollection pts = sbNaviApplication.evledexDataRecorder.getCurrentFile().getDataPoints();
        assertEquals(2, pts.size());
        assertEquals("77", pts.get(0).text);
        assertEquals("78", pts.get(1).text);
        // A reverse one-way is stored as info code 402, with the edge number as its text.
        assertEquals(402, pts.get(1).mainInfo);
        assertEquals(41.002, pts.get(1).location.getLatitude(), 1e-9);
    }

    @Test
    public void weatherIsSavedWithUpdate() {
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        // The weather row is chosen and saved with the right button. loadSettings then rereads it
        // from storage rather than from the screen.
        click(data, "Snowing");
        button(data, R.id.button_right);
        assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
        UserSettings.loadSettings();
        assertEquals(UserSettings.WeatherConditions.Snow, UserSettings.getWeatherConditions());
    }

    @Test
    public void roadEventAtTheFixAndPoiAtATappedPointGoIntoTheDataFile() {
        LocationManager lm = gps();
        // The fix comes before the data screen opens and gives the road event its location,
        // latitude 41.20.
        fix(lm, 41.20, 2.20);
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        click(data, "Road signs");
        EvledexDetailsActivity d = next(data, EvledexDetailsActivity.class);
        // The save button stays hidden until the sign, its value and the side have all been
        // chosen.
        assertEquals(View.INVISIBLE, d.findViewById(R.id.button_right).getVisibility());
        click(d, "Speed limit");
        click(d, "50 km/h");
        assertEquals(View.INVISIBLE, d.findViewById(R.id.button_right).getVisibility()); // side not given yet
        click(d, "Right");
        assertEquals(View.VISIBLE, d.findViewById(R.id.button_right).getVisibility());
        button(d, R.id.button_right);
        returnTo(data, d);

        // On the map: a tapped point, a POI with its name
        Intent i = new Intent(RuntimeEnvironment.getApplication(), EvledexDataActivity.class)
                .putExtra("sboingdatamode", true).putExtra("evledexDataModeLatitude", 41.3).putExtra("evledexDataModeLongitude", 2.3);
        // These extras open the data screen in map mode at a tapped point, 41.3, 2.3. The point of
        // interest takes this place rather than the GPS fix.
        data = open(EvledexDataActivity.class, i);
        click(data, "Points of interest");
        d = next(data, EvledexDetailsActivity.class);
        // Saving without a name keeps the details screen open.
        button(d, R.id.button_right); // no name yet
        assertFalse(d.isFinishing());
        type(d, "name", "Fuel station");
        button(d, R.id.button_right);
        returnTo(data, d);
        EvledexRecorderData current = sbNaviApplication.evledexDataRecorder.getCurrentFile();
        assertEquals("2 points - not uploaded", subtitleOf(data, current.label()));
        EvledexPointsCollection pts = current.getDataPoints();
        assertEquals(2, pts.size());
        EvledexPoint p = pts.get(0);
        assertEquals(EvledexPoint.EvledexLogEntryType.POI, p.entryType);
        // The speed-limit sign is stored as code 201 with its value 50 as subInfo, and the fuel
        // station as info code 401.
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
        // The same button starts, pauses and resumes recording.
        button(data, R.id.button_record);
        assertEquals(EvledexRecorderState.EvledexRecorderStateRecording, sbNaviApplication.evledexRoutesRecorder.state());
        assertTrue(subtitles(data).contains("currently recording ..."));
        fix(lm, 41.10, 2.10);
        fix(lm, 41.11, 2.11);
        button(data, R.id.button_record); // pause: fixes are dropped
        assertTrue(subtitles(data).contains("recording paused ..."));
        fix(lm, 41.50, 2.50);
        button(data, R.id.button_record); // resume into the same file
        fix(lm, 41.12, 2.12);
        button(data, R.id.button_stop);
        assertEquals(EvledexRecorderState.EvledexRecorderStateIdle, sbNaviApplication.evledexRoutesRecorder.state());
        EvledexRecorderRoute[] traces = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles();
        assertEquals(1, traces.length);
        // Three points are stored: two before the pause and one after the resume. The 41.50 fix
        // sent while paused is dropped, so index 1 has longitude 2.11 and index 2 has latitude
        // 41.12.
        assertTrue(subtitles(data).contains("3 points - not uploaded"));
        TracePointsCollection pts = traces[0].getGPSPoints();
        assertEquals(3, pts.size());
        assertEquals(41.12, pts.get(2).loc.getLatitude(), 1e-6);
        assertEquals(2.11, pts.get(1).loc.getLongitude(), 1e-6);
    }
}
