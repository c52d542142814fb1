/*
 * Drives the waypoints list through Robolectric over a sample map. Each test opens the list,
 * clicks its buttons and checks the screen texts, the waypoints in sbNaviApplication, the user
 * settings and the result the list finishes with. Buttons that close the list hand back an
 * "action" extra rather than acting, so the tests run the matching routing themselves with
 * route(null) and then reopen the list. Settings are shared between tests, so the turn-penalty
 * mode is put back in a finally block.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Routes.*;
import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantState;
import net.evledex.ultinavi.datamodels.JMapPoint.RoadTurnDirection;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

// The waypoints list as the main screen's button opens it, over the main screen's waypoints.
@RunWith(RobolectricTestRunner.class)
public class WayPointsListActivityTest {
	@Rule public TestRule wayPoints = net.evledex.testing.Routes.forgetWayPoints();

	/**
	 * Runs before each test: loads the sample map, then starts a fresh waypoint list, which the
	 * list first shows as a single "Current Location" entry.
	 */
	@Before
	public void sampleMap() {
		loadSampleMap();
		newWayPoints();
	}

	/**
	 * Creates, starts and resumes a new list activity. Tests reopen the list after any button that
	 * ends it.
	 */
	private static WayPointsListActivity open() {
		return Robolectric.buildActivity(WayPointsListActivity.class).setup().get();
	}

	/**
	 * Reads the outcome of a button that closes the list. Asserts that the activity is finishing
	 * with RESULT_OK and returns the result intent's "action" extra, such as "route" or
	 * "replayroute". It fails if the list stayed open.
	 */
	private static String action(Activity list) {
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		return shadowOf(list).getResultIntent().getStringExtra("action");
	}

	/** The leg's turns as guidance finds them: L or R at each point where the way is not straight on. */
	private static String turns(RouteSegment leg) {
		StringBuilder t = new StringBuilder();
		// Walks every point of every item in the leg, so turns inside an item and turns between
		// items both count; any direction other than straight or left is written as 'R'.
		for (int i = 0; i < leg.count(); i++)
			for (int j = 0; j < leg.itemAt(i).points.count(); j++) {
				RoadTurnDirection d = leg.itemAt(i).points.itemAt(j).turnDirection;
				if (d != RoadTurnDirection.RoadTurnDirectionStraight)
					t.append(d == RoadTurnDirection.RoadTurnDirectionLeft ? 'L' : 'R');
			}
		return t.toString();
	}

	@Test
	public void theTurnsButtonRoutesWithFewerTurnsThenWithoutLeftTurns() {
		// Drops the initial entry so the route runs between the two added points only, and the leg
		// ending at waypoint 1 is the single leg.
		sbNaviApplication.wayPoints.remove(0);
		addWayPoint(11.0030, 44.0003); // Oak Street, near Mill Road
		addWayPoint(11.0023, 44.0030); // Park Lane, near Market Street
		// Fastest mode with no turn penalty is the starting point, so the first round sees the
		// plain fastest route.
		UserSettings.setDijkstraSearchMode(UserSettings.DijkstraSearchMode.Fastest);
		UserSettings.setDijkstraDirectedTurnsPenaltyMode(UserSettings.DijkstraDirectedTurnsPenaltyMode.None);
		String[] turns = new String[3];
		try {
			// Three rounds, one per penalty mode: round 0 routes with the starting mode, and each
			// later round clicks the penalty button once on a freshly opened list, moving the mode
			// one step before routing.
			for (int i = 0; i < 3; i++) {
				WayPointsListActivity list = open();
				if (i > 0)
					click(list, R.id.button_turns_penalty); // None, then AvoidTurns, then AvoidTurnsAndNoLefts
				click(list, R.id.button_route);
				assertEquals("route", action(list));
				// The list only reports "route", so the routing happens here. Its leg is read
				// before the next round routes again.
				assertTrue(route(null).success);
				turns[i] = turns(sbNaviApplication.wayPoints.get(1).routeSegment);
			}
			// Two clicks from None must land on the last mode, so the button moves one step per
			// click.
			assertEquals(UserSettings.DijkstraDirectedTurnsPenaltyMode.AvoidTurnsAndNoLefts, UserSettings.getDijkstraDirectedTurnsPenaltyMode());
		} finally {
			UserSettings.setDijkstraDirectedTurnsPenaltyMode(UserSettings.DijkstraDirectedTurnsPenaltyMode.None); // the setting outlives the test
		}
		// Main Street (left), Market Street, Park Lane; up Oak Street, left into Park Lane; Mill Road, Market Street, Park Lane
		assertEquals(Arrays.asList("LRR", "L", "RRR"), Arrays.asList(turns));
	}

	/**
	 * Starts with only the "Current Location" entry, so routing is refused. The count limit is
	 * checked at the fourth add under the default edition and then lifted in place by
	 * licenseWasActivated(Silver).
	 */
	@Test
	public void routingNeedsTwoWaypointsAndTheEditionLimitsTheirNumber() {
		WayPointsListActivity list = open();
		assertEquals(Arrays.asList("1 Way-Points", "Current Location"), texts(list));
		// With one waypoint the list shows a message instead of finishing with an action.
		click(list, R.id.button_route);
		assertEquals("You need at least 2 waypoints for routing", message());
		addWayPoint(11.0006, 44.0011);
		addWayPoint(11.0031, 44.0027);
		// Reopened so the list is built over the waypoints added since it was first opened.
		list = open();
		// A long-click asks for confirmation; the positive button removes the entry, leaving the
		// two added points.
		longClick(list, "Current Location");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(2, sbNaviApplication.wayPoints.size());
		// This add puts the current-location entry at the front, index 0, giving three waypoints.
		click(list, R.id.button_add_current_location);
		assertTrue(sbNaviApplication.wayPoints.get(0).isCurrentLocation);
		click(list, R.id.button_add_current_location);
		// A fourth waypoint is refused with a message, and the list stays at three.
		assertEquals("You are only allowed 3 Way-Points in the Free edition. Please upgrade to a higher edition for more.", message());
		assertEquals(3, sbNaviApplication.wayPoints.size());
		// The licence change takes effect without reopening the list; the next add succeeds, this
		// time at the end, index 3.
		sbNaviApplication.licenseWasActivated(AppVersionType.Silver);
		click(list, R.id.button_add_current_location);
		assertTrue(sbNaviApplication.wayPoints.get(3).isCurrentLocation);
		assertEquals("4 Way-Points", texts(list).get(0));
		// Delete clears the list back to the single current-location entry, as the header count
		// shows.
		click(list, R.id.button_delete);
		assertEquals(Arrays.asList("1 Way-Points", "Current Location"), texts(list));
	}

	/**
	 * Three points give two legs. After routing, the list shows place details, one subtitle per
	 * leg and a total. It refuses deletion, and its leg, play, mode and remove-route buttons act
	 * on the routed state.
	 */
	@Test
	public void aRoutedListShowsItsLegsAndSwitchesReplaysOrCancelsThem() {
		sbNaviApplication.wayPoints.remove(0);
		addWayPoint(11.0006, 44.0011); // Main Street
		addWayPoint(11.0031, 44.0027); // Oak Street
		addWayPoint(11.0015, 44.0031); // Park Lane
		WayPointsListActivity list = open();
		click(list, R.id.button_route);
		assertEquals("route", action(list));
		assertTrue(route(null).success); // the main screen routes on "route"

		list = open();
		// Row 2 is the Oak Street waypoint: its name, the nearby places with their distances, and
		// its coordinates in degrees, minutes and seconds.
		assertEquals("Oak Street\nNorthfield (120m), Sampleton (156m)\n[44 00' 9.7\", 11 00' 10.8\"]", texts(list).get(2));
		// Subtitles run: header, first point (no leg leads to it, so empty), the figures for each
		// leg, then the total. The total time is the sum of the legs: 64 s + 44 s = 108 s =
		// 00:01:48.
		assertEquals(Arrays.asList("3 Way-Points", "", "Route Distance: 0.4km\nRoute Time: 00:01:04\nAverage Speed: 21.5km/h",
				"Route Distance: 0.2km\nRoute Time: 00:00:44\nAverage Speed: 12.4km/h",
				"Total Distance: 0.5km\nTotal Time: 00:01:48\nTotal Average Speed: 17.7km/h"), subtitles(list).subList(0, 5));
		// While a route exists, the delete button refuses with a message.
		click(list, R.id.button_delete);
		assertEquals("Not permitted. Cancel the route first.", message());

		click(list, "Park Lane"); // the second leg becomes the active one
		// Selecting a leg hands that same segment object to the navigation assistant and leaves
		// guidance paused, not running.
		assertSame(sbNaviApplication.wayPoints.get(2).routeSegment, sbNaviApplication.navAssistant.route);
		assertEquals(NavAssistantState.NavAssistantStatePaused, sbNaviApplication.navAssistant.getState());
		// Play closes the list with "replayroute" and the chosen waypoint's index, 2, so the
		// receiver knows which leg to replay.
		click(list, R.id.button_play);
		assertEquals("replayroute", action(list));
		assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("routeIndex", -1));

		list = open();
		// The mode button moves the search mode one step along Next(), whatever mode was current.
		UserSettings.DijkstraSearchMode mode = UserSettings.getDijkstraSearchMode();
		click(list, R.id.button_routemode);
		assertEquals(mode.Next(), UserSettings.getDijkstraSearchMode());
		click(list, R.id.button_remove_route);
		assertEquals("removeroute", action(list));
	}
}
