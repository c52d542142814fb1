/*
 * Checks the route request on the sample map, which is loaded before every test on a freshly reset
 * way-point list; the rule forgets way points between tests. One test traces a two-pin leg road by
 * road, with its endpoints, distance and hand-off to the navigation assistant. The other steps
 * through the failure reports: no fix, no road near the fix, and a destination no road reaches.
 */
package net.evledex.ultinavi;

import static net.evledex.testing.Routes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.evledex.testing.Screens;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantState;
import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

@RunWith(RobolectricTestRunner.class)
public class RouteRequestJobTest {
	@Rule public TestRule wayPoints = net.evledex.testing.Routes.forgetWayPoints();

	@Before
	public void sampleMap() {
		loadSampleMap();
		newWayPoints();
	}

	@Test
	public void aLegFollowsTheRoadsFromPinToPin() {
		// With the current-location entry removed, the two added pins sit at index 0 and 1, and
		// the leg to the second pin hangs off wayPoints.get(1).
		sbNaviApplication.wayPoints.remove(0); // the current location, deleted from the list
		addWayPoint(11.0006, 44.0011); // Main Street, nearer Elm Street than West Avenue
		addWayPoint(11.0031, 44.0027); // Oak Street, nearer Park Lane than Church Street
		RouteRequestResult r = route(null);
		assertTrue(r.success);
		assertEquals(0, r.numOfUnreachableDestinations);
		RouteSegment leg = sbNaviApplication.wayPoints.get(1).routeSegment;
		StringBuilder roads = new StringBuilder();
		for (int i = 0; i < leg.count(); i++)
			roads.append(leg.itemAt(i).label).append(';');
		// fastest: along Main Street (50 km/h) to Oak Street, from the pin onwards, to the pin
		assertEquals("Main Street;Main Street;Oak Street;", roads.toString());
		// The leg starts at the first item's middle point, which is the pin projected onto Main
		// Street: x keeps the pin's 11.0006, while y moves from 44.0011 to the road at 44.001.
		JMapPoint start = leg.itemAt(0).points.itemAt(leg.itemAt(0).middlePointIndex);
		assertEquals(11.0006, start.point.x, 1e-6);
		assertEquals(44.001, start.point.y, 1e-6);
		assertTrue(leg.itemAt(2).middlePointToEnd);
		assertEquals(44.0027, leg.itemAt(2).getLastPoint().point.y, 1e-6);
		// The expected 381 m is the three road pieces added up (32 + 160 + 189), within 2 m.
		assertEquals(32 + 160 + 189, leg.totalDistance, 2);
		assertTrue(leg.totalEstimatedTime > 0);
		// The finished leg is handed to the navigation assistant as that very object, and guidance
		// waits in the paused state.
		assertSame(leg, sbNaviApplication.navAssistant.route);
		assertEquals(NavAssistantState.NavAssistantStatePaused, sbNaviApplication.navAssistant.getState());
	}

	@Test
	public void noFixNoRoadNearTheFixAndUnreachableLegsAreReported() {
		addWayPoint(11.0031, 44.0025);
		RouteRequestResult r = route(null);
		assertTrue(r.currentLocationNotAvailable);
		assertFalse(r.success);
		assertFalse(sbNaviApplication.navAssistant.hasActiveRoute());

		// A fix far from every road fails differently from having no fix at all, and still leaves
		// no active route.
		r = route(fix(11.0100, 44.0100, 0, 10));
		assertTrue(r.noRoadNearCurrentLocation);
		assertFalse(sbNaviApplication.navAssistant.hasActiveRoute());

		addWayPoint(11.0070, 44.0005); // Quarry Lane joins no other road
		r = route(fix(11.0001, 44.0015, 0, 10)); // on West Avenue, heading north
		assertTrue(r.success);
		assertEquals(1, r.numOfUnreachableDestinations);
		// Index 1 is the pin added first, which is reachable; index 2 is the Quarry Lane pin,
		// whose leg alone is counted as unreachable while the request as a whole still succeeds.
		assertTrue(sbNaviApplication.wayPoints.get(1).routeSegment.getDestinationWasFound());
		assertFalse(sbNaviApplication.wayPoints.get(2).routeSegment.getDestinationWasFound());
	}
}
