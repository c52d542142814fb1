/*
 * Exercises the main screen after a normal start from SplashActivity with the sample map: leaving
 * the app, the start-time update check, the drive buttons, gestures on the map view, map colours,
 * the weather chooser, long-press pins, shortcuts, volume and the screen buttons. start() grants
 * permissions, places the map and walks from splash to main. The view, map and touch helpers reach
 * into that screen and build multi-pointer events, and next reports which screen was asked for.
 * Most checks read statics of OpenGLView and sbNaviApplication that change only as the looper
 * runs, so steps are followed by Start.run.
 */
package net.evledex.ultinavi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import net.evledex.testing.Start;

import net.evledex.testing.WebService;
import net.evledex.ultinavi.auxforms.ExitActivity;
import net.evledex.ultinavi.auxforms.SplashActivity;
import net.evledex.ultinavi.auxforms.StartupActivity;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.EvledexRecorderBase.EvledexRecorderState;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import webservice.WebServiceStandIn;

// The main screen, reached through the program's start (SplashActivity) with the sample map.
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule public WebService webService = new WebService();

    private MainActivity main;

    private MainActivity start() throws Exception {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Start.placeMap("sampleton");
        sbNaviApplication.wayPoints = null; // as in a new process: other tests leave theirs
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash screen asks for its next screen within 700 ms of running, as the first test
        // checks.
        Start.run(700);
        main = Start.next(splash);
        Start.run(200);
        return main;
    }

    private <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    private OpenGLView map() {
        // The map view is the first child of the OpenGL frame.
        return (OpenGLView) ((FrameLayout) view(R.id.frame_opengl)).getChildAt(0);
    }

    /**
     * Builds one MotionEvent with n = xy.length / 2 pointers, pointer i at (xy[2i], xy[2i+1]) with
     * id i; for example, 100, 200, 300, 200 gives two pointers on one line. Down time and event
     * time are both now, and the event goes straight to the map view's dispatchTouchEvent.
     */
    private void touch(int action, float... xy) {
        long t = SystemClock.uptimeMillis();
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        map().dispatchTouchEvent(MotionEvent.obtain(t, t, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    /**
     * Takes the next started intent off the shadow's queue and returns its class name, so
     * successive calls see the started screens in order. If none was started, it throws a
     * NullPointerException.
     */
    private String next(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashOpensTheFirstRunScreenWithoutAMapTheMainScreenWithOneAndBackTwiceExits() throws Exception {
        // No map has been placed yet in this test, so the splash screen leads to the first-run
        // screen and finishes itself.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Start.run(700);
        assertEquals(StartupActivity.class.getName(), next(splash));
        assertTrue(splash.isFinishing());

        start();
        // The first back press starts nothing; only the second finishes the main screen and starts
        // ExitActivity.
        main.onBackPressed();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        assertTrue(main.isFinishing());
        Activity exit = Start.next(main);
        assertTrue(exit instanceof ExitActivity);
        assertTrue(exit.isFinishing()); // and removes the app's task
    }

    @Test
    public void theStartCheckForUpdatesIsRetriedAMinuteAfterAFailureThenOffersTheNewerVersion() throws Exception {
        // Both flags hold for the whole process and may have been set by an earlier test, so they
        // are reset to let this start check again.
        sbNaviApplication.hasCheckedForUpdate = sbNaviApplication.hasShownUpdateMessage = false; // once per process
        // Once it runs again, the web service can give version 24 from this file in its data
        // folder.
        Files.write(new File(webService.data.getRoot(), "latestversion.properties").toPath(), "version=24\nversionName=1.0.24\n".getBytes());
        // With the server down at start, the check fails, and hasCheckedForUpdate is still false
        // after 2.5 s.
        webService.server.stop();
        start();
        Start.run(2500);
        assertFalse(sbNaviApplication.hasCheckedForUpdate);
        webService.server = WebServiceStandIn.start(webService.data.getRoot());
        // Advancing the looper clock by 60 s reaches the retry, which now succeeds: the stored
        // info says 24, and the offer dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        CloudVersionInfo info = new CloudVersionInfo();
        sbNaviApplication.loadCloudVersionInfo(info);
        assertEquals(24, info.version);
        assertEquals("1.0.24", info.versionName);
        assertTrue(sbNaviApplication.hasCheckedForUpdate);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void theDriveButtonsCycleTheirModes() throws Exception {
        start();
        Button left = view(R.id.drive_button_left), right = view(R.id.drive_button_right);
        // Each press moves the left button to its next mode, and after four presses it is back on
        // speed, where it started.
        String[] lefts = {"Alt: 0 m", "DT: 0 m", "DD: 0 m", "0 km/h"};
        for (String text : lefts) {
            left.performClick();
            assertEquals(text, left.getText().toString());
        }
        // The right button's texts are checked only by prefix, since their values follow it.
        String[] rights = {"TD ...", "TT ...", "AT ...", "CT "};
        for (String text : rights) {
            right.performClick();
            assertTrue(right.getText().toString().startsWith(text));
        }
        view(R.id.fixed_road_label).performClick();
        assertEquals(MainActivity.DriveButtonCentralMode.NextRoad, main.driveButtonCentralMode);
    }

    @Test
    public void gesturesZoomAndRotateTheCompassResetsAndTrackingFollowsTheFix() throws Exception {
        start();
        int zoom = OpenGLView.modelCurrentZoom;
        // Two taps 100 ms apart at the same point make a double tap, which has zoomed in one level
        // once the extra 200 ms has run.
        for (int i = 0; i < 2; i++) {
            touch(MotionEvent.ACTION_DOWN, 100, 100);
            touch(MotionEvent.ACTION_UP, 100, 100);
            Start.run(100);
        }
        Start.run(200);
        assertEquals(zoom + 1, OpenGLView.modelCurrentZoom);

        touch(MotionEvent.ACTION_DOWN, 100, 200);
        // The second pointer goes down: POINTER_DOWN with pointer index 1 shifted into the
        // action's index bits.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 300, 200);
        touch(MotionEvent.ACTION_MOVE, 110, 170, 290, 230); // both fingers turn about their midpoint
        touch(MotionEvent.ACTION_MOVE, 120, 150, 280, 250);
        Start.run(200);
        assertTrue(OpenGLView.modelRotation != 0);
        // The compass button brings the rotation back to 0 within 200 ms of looper time.
        view(R.id.button_compass).performClick();
        Start.run(200);
        assertEquals(0, OpenGLView.modelRotation, 0.01);

        // Tracking is on after start, and two presses turn it off and on again, so the map follows
        // the next location.
        assertTrue(map().trackState);
        view(R.id.button_track).performClick();
        assertFalse(map().trackState);
        view(R.id.button_track).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(44.0025);
        fix.setLongitude(11.0030); // on a street, where the fix is matched
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The 2 s let the location pass through the app and the map re-centre on it, within 1e-4
        // degrees.
        Start.run(2000);
        assertEquals(11.0030, OpenGLView.mapCenterX, 1e-4);
        assertEquals(44.0025, OpenGLView.mapCenterY, 1e-4);
    }

    @Test
    public void aDragMovesTheMapWithTheFinger() throws Exception {
        start();
        double lon = OpenGLView.mapCenterX, lat = OpenGLView.mapCenterY;
        Point2D grabbed = new Point2D(), under = new Point2D();
        // The map point under (200, 300) is read before the drag and compared with the point under
        // (250, 400) after it.
        JNIBridge.computeMapPositionFromScreen(new Point2D(200, 300), grabbed);
        touch(MotionEvent.ACTION_DOWN, 200, 300);
        touch(MotionEvent.ACTION_MOVE, 250, 400); // 100 px down and 50 px right
        Start.run(200);
        JNIBridge.computeMapPositionFromScreen(new Point2D(250, 400), under);
        assertEquals(grabbed.X, under.X, 1e-5); // the map point stays under the finger
        assertEquals(grabbed.Y, under.Y, 1e-5);
        assertTrue(OpenGLView.mapCenterX < lon - 1e-4); // so the centre shows what lay north-west of it
        assertTrue(OpenGLView.mapCenterY > lat + 1e-4);
        touch(MotionEvent.ACTION_UP, 250, 400);
    }

    @Test
    public void theMapTakesNightColoursAndDayColoursFromTheSetting() throws Exception {
        start();
        UserSettings.setMapColorsMode(UserSettings.MapColorsMode.Night);
        Start.run(200);
        // After 200 ms for the setting to reach the renderer, night shows as mLastDayMode 0 and
        // day as 1.
        assertEquals(0, map().renderer.mLastDayMode);
        UserSettings.setMapColorsMode(UserSettings.MapColorsMode.Day);
        Start.run(200);
        assertEquals(1, map().renderer.mLastDayMode);
    }

    @Test
    public void whileRecordingTheWeatherButtonOffersFourConditionsAndKeepsTheChosenOne() throws Exception {
        start();
        // The weather button stays hidden unless the routes recorder is recording, and the
        // recorder is set back to idle at the end because it is shared.
        assertEquals(View.INVISIBLE, view(R.id.butWeather).getVisibility());
        sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderState.EvledexRecorderStateRecording);
        assertEquals(View.VISIBLE, view(R.id.butWeather).getVisibility());
        view(R.id.butWeather).performClick();
        assertEquals(View.VISIBLE, view(R.id.butWeatherRain).getVisibility());
        view(R.id.butWeatherRain).performClick();
        // After choosing rain, 700 ms let the chooser close: the rain option hides and the weather
        // button shows again.
        Start.run(700);
        assertEquals(UserSettings.WeatherConditions.Rain, UserSettings.getWeatherConditions());
        assertEquals(View.INVISIBLE, view(R.id.butWeatherRain).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.butWeather).getVisibility());
        sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderState.EvledexRecorderStateIdle);
    }

    @Test
    public void aLongPressDropsAPinOnTheClosestRoadWhosePopupAddsAWaypointAndAFavourite() throws Exception {
        start();
        Point2D world = new Point2D(), screen = new Point2D(); // where Main Street is on the screen now
        // Main Street's longitude and latitude become world coordinates and then a screen point,
        // so the press lands on the street wherever start left the map.
        JNIBridge.computeGlobalWorldPosition(new Point2D(11.0015f, 44.0010f), world);
        JNIBridge.computeGlobalProjection(world, screen);
        touch(MotionEvent.ACTION_DOWN, screen.X, screen.Y);
        // Holding the press for 800 ms before lifting makes it a long press, which drops a pin.
        Start.run(800);
        touch(MotionEvent.ACTION_UP, screen.X, screen.Y);
        FrameLayout icons = view(R.id.frame_icons);
        View pin = null;
        AlertDialog popup = null;
        for (int i = 0; i < icons.getChildCount() && pin == null; i++) { // the pin's popup is titled with its road
            // Each icon is tapped until one opens a showing popup whose title starts with Main
            // Street; that icon is the new pin, and popup keeps its dialog.
            icons.getChildAt(i).performClick();
            popup = (AlertDialog) ShadowDialog.getLatestDialog();
            if (popup != null && popup.isShowing() && ((TextView) shadowOf(popup).getCustomTitleView()).getText().toString().startsWith("Main Street"))
                pin = icons.getChildAt(i);
        }
        assertNotNull(pin);
        int waypoints = sbNaviApplication.wayPoints.size(); // the current location comes first
        shadowOf(popup).clickOnItem(3); // Add to Way-Points List
        assertEquals(waypoints + 1, sbNaviApplication.wayPoints.size());
        pin.performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(4); // Add to Favourites
        // The popup's Add to Favourites item asks for the favourite edit screen.
        assertEquals("net.evledex.ultinavi.auxforms.FavouriteEditActivity", next(main));
    }

    @Test
    public void aMacroFromTheShortcutsListSetsTheView() throws Exception {
        start();
        view(R.id.button_shortcuts).performClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1); // Cruise Low
        Start.run(200);
        assertEquals(17, OpenGLView.modelCurrentZoom);
        assertEquals(-43, OpenGLView.modelTilt, 0.01);
        assertTrue(map().trackState);
    }

    @Test
    public void theVolumeButtonCyclesTheVolumeAndItsIcon() throws Exception {
        start();
        int[] icons = {R.drawable.speaker_volume_0, R.drawable.speaker_volume_1, R.drawable.speaker_volume_2, R.drawable.speaker_volume_3, R.drawable.speaker_volume_4};
        ImageButton volume = view(R.id.button_volume);
        int before = UserSettings.getAudioVolumeIndex();
        // Each press steps the index by one modulo 5: from a start index of 3 the presses give 4,
        // 0, 1, 2, 3, and the icon is the drawable for that index.
        for (int i = 1; i <= 5; i++) {
            volume.performClick(); // plays the preview sound at the new volume
            assertEquals((before + i) % 5, UserSettings.getAudioVolumeIndex());
            assertEquals(icons[(before + i) % 5], shadowOf(volume.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void eachScreenButtonOpensItsScreen() throws Exception {
        start();
        // buttons[i] must open screens[i]; the names are matched by suffix because next returns
        // the full class name.
        int[] buttons = {R.id.button_search_roads, R.id.button_settings, R.id.button_waypointslist, R.id.button_sboingdata,
                R.id.button_dashboard, R.id.button_surveys, R.id.button_social};
        String[] screens = {"auxforms.SearchRoadsActivity", "auxforms.SettingsActivity", "auxforms.WayPointsListActivity",
                "auxforms.EvledexDataActivity", "dashboard.DashboardActivity", "surveys.MetpexJourneysActivity", "social.activities.SocialFeedActivity"};
        for (int i = 0; i < buttons.length; i++) {
            view(buttons[i]).performClick();
            assertTrue(next(main).endsWith(screens[i]));
        }
    }
}
