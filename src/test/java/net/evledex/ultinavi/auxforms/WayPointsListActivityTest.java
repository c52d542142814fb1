package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Routes.*;
import static net.evledex.testing.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantState;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

// The waypoints list as the main screen's button opens it, over the main screen's waypoints.
@RunWith(RobolectricTestRunner.class)
public class WayPointsListActivityTest {

	@Before
	public void sampleMap() {
		loadSampleMap();
		newWayPoints();
	}

	private static WayPointsListActivity open() {
		return Robolectric.buildActivity(WayPointsListActivity.class).setup().get();
	}

	private static String action(Activity list) {
		assertTrue(list.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		return shadowOf(list).getResultIntent().getStringExtra("action");
	}

	@Test
	public void routingNeedsTwoWaypointsAndTheEditionLimitsTheirNumber() {
		WayPointsListActivity list = open();
		assertTrue(text(list), text(list).startsWith("1 Way-Points\nCurrent Location\n"));
		click(list, R.id.button_route);
		assertEquals("You need at least 2 waypoints for routing", alert());
		addWayPoint(11.0006, 44.0011);
		addWayPoint(11.0031, 44.0027);
		list = open();
		row(list, "Current Location").findViewById(R.id.tableRow_container).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(2, sbNaviApplication.wayPoints.size());
		click(list, R.id.button_add_current_location);
		assertTrue(sbNaviApplication.wayPoints.get(0).isCurrentLocation);
		click(list, R.id.button_add_current_location);
		assertEquals("You are only allowed 3 Way-Points in the Free edition. Please upgrade to a higher edition for more.", alert());
		assertEquals(3, sbNaviApplication.wayPoints.size());
		sbNaviApplication.licenseWasActivated(AppVersionType.Silver);
		click(list, R.id.button_add_current_location);
		assertTrue(sbNaviApplication.wayPoints.get(3).isCurrentLocation);
		assertTrue(text(list), text(list).startsWith("4 Way-Points\n"));
		click(list, R.id.button_delete);
		assertTrue(text(list), text(list).startsWith("1 Way-Points\nCurrent Location\n"));
	}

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
		String shown = text(list);
		assertTrue(shown, shown.contains("Main Street"));
		assertTrue(shown, shown.contains("Oak Street\nNorthfield (120m), Sampleton (156m)\n[44 00' 9.7\", 11 00' 10.8\"]\n"
				+ "Route Distance: 0.4km\nRoute Time: 00:01:04\nAverage Speed: 21.5km/h\n"));
		assertTrue(shown, shown.endsWith("Total Distance: 0.5km\nTotal Time: 00:01:48\nTotal Average Speed: 17.7km/h\n"));
		click(list, R.id.button_delete);
		assertEquals("Not permitted. Cancel the route first.", alert());

		click(list, "Park Lane"); // the second leg becomes the active one
		assertSame(sbNaviApplication.wayPoints.get(2).routeSegment, sbNaviApplication.navAssistant.route);
		assertEquals(NavAssistantState.NavAssistantStatePaused, sbNaviApplication.navAssistant.getState());
		click(list, R.id.button_play);
		assertEquals("replayroute", action(list));
		assertEquals(2, shadowOf(list).getResultIntent().getIntExtra("routeIndex", -1));

		list = open();
		UserSettings.DijkstraSearchMode mode = UserSettings.getDijkstraSearchMode();
		click(list, R.id.button_routemode);
		assertEquals(mode.Next(), UserSettings.getDijkstraSearchMode());
		click(list, R.id.button_remove_route);
		assertEquals("removeroute", action(list));
	}
}
