/*
 * Drives the main screen's search, waypoints list and routing buttons on the sample map through
 * the same screen helpers a user's taps would use. The tests check the app's shared waypoints, the
 * navigation assistant's route and the route replayer. Each test starts from the splash screen in
 * start(), with location permitted. Routing runs asynchronously, so each routing step is followed
 * by idling the main looper until the routing dialog is gone. The traffic test also registers an
 * account on the web service.
 */
package net.evledex.ultinavi;

import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import net.evledex.testing.Routes;
import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.auxforms.FavouriteEditActivity;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.auxforms.SplashActivity;
import net.evledex.ultinavi.auxforms.WayPointsListActivity;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantState;
import net.evledex.ultinavi.classes.RouteReplayer.RouteReplayerStateTypes;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.FavouritesCollection;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// Search, waypoints, routing and replay from the main screen's buttons, on the sample map.
@RunWith(RobolectricTestRunner.class)
public class MainScreenRoutingTest {
	@Rule public TestRule wayPoints = net.evledex.testing.Routes.forgetWayPoints();
	@Rule public WebService webService = new WebService();

	private MainActivity main;

	@Before
	public void start() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Start.placeMap("sampleton");
		UserSettings.setSearchFormModeIndex(0);
		UserSettings.setSearchFormModeInMapIndex(0);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Start.run(700);
		// Start.next builds whichever app screen the splash asked for, here the main screen, and
		// the extra 200 ms lets its start-up posts run.
		main = Start.next(splash);
		Start.run(200);
	}

	/** The search button; types the name and searches; ticks the road, or taps it when tick is false; back to the map. */
	private void searchAndReturn(String name, String road, boolean tick) throws InterruptedException {
		click(main, R.id.button_search_roads);
		SearchRoadsActivity search = next(main, SearchRoadsActivity.class);
		((EditText) search.findViewById(R.id.text_search_term)).setText(name);
		click(search, R.id.button_search);
		// Results arrive later on the main looper, so waitFor idles it until the road's title is
		// among the rows.
		waitFor(() -> texts(search).contains(road));
		// Ticking and pressing the add button makes the road a waypoint; a plain tap instead pins
		// it on the map, as the first test counts.
		if (tick) {
			tick(search, road);
			click(search, R.id.button_addwaypoints);
		} else
			click(search, road);
		// The search screen finishes itself, and its result is handed back so the main screen acts
		// on it.
		returnTo(main, search);
	}

	private WayPointsListActivity waypoints() {
		click(main, R.id.button_waypointslist);
		return next(main, WayPointsListActivity.class);
	}

	/** Routes from the waypoints list; back on the map, once the routing spinner is gone, the first leg's roads. */
	private String routeFromTheList() throws InterruptedException {
		WayPointsListActivity list = waypoints();
		click(list, R.id.button_route);
		returnTo(main, list);
		// The latest dialog is the routing spinner; once it no longer shows, routing has finished.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		// The leg into a waypoint is kept on that waypoint, so index 1 holds the first leg. Labels
		// are joined with ';', and a leg on one road gives "Main Street;".
		RouteSegment leg = sbNaviApplication.wayPoints.get(1).routeSegment;
		StringBuilder roads = new StringBuilder();
		for (int i = 0; i < leg.count(); i++)
			roads.append(leg.itemAt(i).label).append(';');
		return roads.toString();
	}

	@Test
	public void aRoadFoundByNameIsPinnedOnTheMapAndKeptAsAFavourite() throws Exception {
		FrameLayout icons = main.findViewById(R.id.frame_icons);
		int before = icons.getChildCount();
		searchAndReturn("elm", "Elm Street", false);
		// A tapped search result adds exactly one icon, the pin, to the map's icon layer.
		assertEquals(before + 1, icons.getChildCount());
		icons.getChildAt(icons.getChildCount() - 1).performClick(); // the pin's popup
		AlertDialog popup = (AlertDialog) ShadowDialog.getLatestDialog();
		String title = ((TextView) shadowOf(popup).getCustomTitleView()).getText().toString();
		assertTrue(title, title.startsWith("Elm Street"));
		shadowOf(popup).clickOnItem(4); // Add to Favourites
		FavouriteEditActivity edit = next(main, FavouriteEditActivity.class);
		type(edit, "Name", "Elm & Co");
		click(edit, R.id.button_right);
		returnTo(main, edit);
		// A fresh collection reads what the edit screen saved, so its first entry is the favourite
		// just made.
		FavouriteItem saved = new FavouritesCollection().get(0); // favourites.xml
		assertEquals("Elm & Co", saved.name);
		assertEquals("Sampleton (80m), Northfield (237m)", saved.region); // the pin's nearest places
		assertEquals(44.0015, saved.latitude, 1e-5);
	}

	@Test
	public void searchedWaypointsAreRoutedFromTheWaypointsListAndTheLegIsReplayed() throws Exception {
		searchAndReturn("main", "Main Street", true);
		searchAndReturn("oak", "Oak Street", true);
		// The current location, then Main Street and Oak Street in the order they were added.
		assertEquals(3, sbNaviApplication.wayPoints.size()); // after the current location

		WayPointsListActivity list = waypoints();
		click(list, R.id.button_route);
		returnTo(main, list);
		waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)); // the routing spinner gone
		// No location has been received, so routing from the current location ends in this
		// message.
		assertEquals("No GPS location found", message());
		press(DialogInterface.BUTTON_POSITIVE);

		list = waypoints();
		// After long-pressing the current location row and confirming, routing succeeds without a
		// position, and the leg runs from Main Street to Oak Street.
		longClick(list, "Current Location");
		press(DialogInterface.BUTTON_POSITIVE);
		click(list, R.id.button_route);
		returnTo(main, list);
		waitFor(() -> sbNaviApplication.navAssistant.route != null);
		RouteSegment leg = sbNaviApplication.wayPoints.get(1).routeSegment;
		// The navigation assistant holds the very same leg object and waits in the paused state.
		assertSame(leg, sbNaviApplication.navAssistant.route);
		assertEquals(NavAssistantState.NavAssistantStatePaused, sbNaviApplication.navAssistant.getState());
		assertEquals("Main Street", leg.itemAt(0).label);
		assertEquals("Oak Street", leg.itemAt(leg.count() - 1).label);

		list = waypoints();
		// The leg's row gives its distance in km with one decimal: for example, 1234 m shows as
		// "1.2km".
		assertTrue(subtitles(list).toString(), subtitles(list).get(2).startsWith(String.format("Route Distance: %.1fkm\nRoute Time: ", leg.totalDistance / 1000)));
		// With a speed-up factor of 3 set, the replay is driven by the loop below, which advances
		// the looper 100 ms at a time, at most 600 times (60 s), until the replayer goes idle.
		UserSettings.setSimulationSpeedUpFactor(3);
		click(list, R.id.button_play);
		returnTo(main, list);
		assertEquals(RouteReplayerStateTypes.RouteReplayerStateRunning, sbNaviApplication.routeReplayer.state);
		for (int i = 0; i < 600 && sbNaviApplication.routeReplayer.state != RouteReplayerStateTypes.RouteReplayerStateIdle; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(RouteReplayerStateTypes.RouteReplayerStateIdle, sbNaviApplication.routeReplayer.state);
		// the replayed fixes went through the main screen's location update, up to the leg's end
		assertEquals(sbNaviApplication.wayPoints.get(1).mapPos.Y, sbNaviApplication.currentGPSLoation.getLatitude(), 1e-5);
		assertEquals(11.003, sbNaviApplication.currentGPSLoation.getLongitude(), 1e-5);
	}

	@Test
	public void aJamPredictedOnMainStreetTakesTheFastestLegAroundItUntilTheTrafficIsGone() throws Exception {
		// An account with this device associated is registered on the web service and its
		// credentials saved in the app before any route asks for traffic.
		WebService.register("ann@mail.example", "secret1", "Ann");
		sbNaviApplication.saveEvledexCredentials("ann@mail.example", "secret1");
		// Points the web service's traffic at a file with a jam on Main Street; the property is
		// cleared in finally so other tests see none.
		System.setProperty("webservice.traffic", "src/test/resources/traffic-main-street-jam.json");
		try {
			sbNaviApplication.wayPoints.remove(0); // the current location
			Routes.addWayPoint(11.0003, 44.0010); // Main Street, west end
			Routes.addWayPoint(11.0037, 44.0010); // Main Street, east end
			UserSettings.setEnableSb4R(false);
			// With Sb4R off the leg runs straight along Main Street; with it on, the same two
			// points go around the jam by Elm, Church and Market Street; off again, the direct leg
			// returns.
			assertEquals("Main Street;", routeFromTheList());
			UserSettings.setEnableSb4R(true); // the jam between Elm and Market Street comes with the route
			assertEquals("Main Street;Elm Street;Church Street;Market Street;Main Street;", routeFromTheList());
			UserSettings.setEnableSb4R(false);
			assertEquals("Main Street;", routeFromTheList());
		} finally {
			UserSettings.setEnableSb4R(true); // the setting outlives the test
			System.clearProperty("webservice.traffic");
		}
	}
}
