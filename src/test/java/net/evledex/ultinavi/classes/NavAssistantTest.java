/*
 * Setup loads the sample map, fixes the replay and routing settings, and installs a NavAssistant
 * listener that records each state and each announcement in short form. drive() routes from Main
 * Street, writes a trace through the given corners with the native logger, then replays it. The
 * tests vary the edition to check announcements, spoken files, the Free replay limit and a reroute
 * after the car leaves the route.
 */
package net.evledex.ultinavi.classes;

import static net.evledex.testing.Routes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.location.Location;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.evledex.testing.Screens;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantAnnouncementType;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantState;
import net.evledex.ultinavi.classes.RouteReplayer.RouteReplayerStateTypes;
import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerCreateNewFileResult;

// Guidance along a route from the current location, fed by the replay of a trace recorded along it: each
// replayed fix goes through road matching to NavAssistant, as the main screen does with a GPS fix.
@RunWith(RobolectricTestRunner.class)
public class NavAssistantTest {
	@Rule public TestRule wayPoints = net.evledex.testing.Routes.forgetWayPoints();
	/**
	 * Announcements as "<type> <distance bucket> <direction>", such as "Turn 100 Left";
	 * NavAssistantAnnouncementNone is left out.
	 */
	private final List<String> said = new ArrayList<>();
	/**
	 * Every state NavAssistant enters, in order; tests check how it ends.
	 */
	private final List<NavAssistantState> states = new ArrayList<>();

	/**
	 * Runs before each test: replays play once at real speed and routes use the fastest mode.
	 */
	@Before
	public void routeFromMainStreetToOakStreet() {
		loadSampleMap();
		UserSettings.setRepeatRouteReplay(false);
		UserSettings.setSimulationSpeedUpFactor(1);
		UserSettings.setDijkstraSearchMode(UserSettings.DijkstraSearchMode.Fastest);
		sbNaviApplication.navAssistant.delegate = new NavAssistantListener() {
			public void navAssistantChangedState(NavAssistant n, NavAssistantState s, NavAssistantState old) {
				states.add(s);
			}

			public void navAssistantAnnouncement(NavAssistant n, NavAssistantAnnouncementType a, double d, JMapPoint.RoadTurnDirection dir, JMapPoint.RoadTurnIntensity i) {
				// substring(24) drops the "NavAssistantAnnouncement" prefix and substring(17) the
				// "RoadTurnDirection" prefix, so a turn to the left reads "Turn ... Left".
				// Distances are bucketed: up to 70 m reads 20, up to 150 m reads 100, beyond that
				// 300. For example, a call at 95 m gives "Turn 100 Left".
				if (a != NavAssistantAnnouncementType.NavAssistantAnnouncementNone)
					said.add(a.name().substring(24) + " " + (d <= 70 ? 20 : d <= 150 ? 100 : 300) + " " + dir.name().substring(17));
			}

			public void navAssistantDistanceToNextAnnouncement(NavAssistant n, double d) {}

			// the main screen's reroute: from the last matched fix to the leg's end, with the GPS fix
			public void navAssistantForceReroute(NavAssistant n) {
				// The replayer's current location, with its bearing and speed, serves as the GPS
				// fix. A routing failure fails the test from inside this callback.
				Location at = sbNaviApplication.routeReplayer.currentLocation;
				assertTrue(route(fix(at.getLongitude(), at.getLatitude(), at.getBearing(), at.getSpeed()), n.lastFixedPos.toNode, n.route.getToNodeID()).success);
			}
		};
	}

	/** Routes from a fix on Main Street (eastwards) to Oak Street; records a trace through the corners, 10 m a second; replays it. */
	private void drive(double[]... lonLat) {
		// Fresh waypoint list plus the Oak Street target. Routing from a fix facing east at 10 m/s
		// must leave guidance running before the replay starts.
		newWayPoints();
		addWayPoint(11.0031, 44.0027);
		assertTrue(route(fix(11.0006, 44.0010, 90, 10)).success);
		assertEquals(NavAssistantState.NavAssistantStateRunning, sbNaviApplication.navAssistant.getState());

		evledexLoggerCreateNewFileResult file = new evledexLoggerCreateNewFileResult();
		// Opens a new recording in the recordings directory; file receives its path, which later
		// names the trace for the replayer.
		Object log = JNIBridge.evledexLoggerCreateNewFile(sbNaviApplication.getRecordingsDirPath(), null, file);
		// my is metres per degree of latitude and mx metres per degree of longitude at latitude
		// 44.001, about 80 km, so that offsets in degrees become metres. day is the start time in
		// SbUtils.DateToDouble's units.
		double my = 111319.49, mx = my * Math.cos(Math.toRadians(44.001)), day = SbUtils.DateToDouble(new Date());
		// One point per second s. d is the distance driven at 10 m a second, minus the lengths of
		// the segments already passed, which is the distance into the segment from c-1 to c. Once
		// d reaches that segment's length, the point lands on the corner and c moves on. Example:
		// Main Street to the Oak corner spans 0.0024 degrees, about 192 m, so the corner is
		// reached at s = 20 (200 m), with t clamped to 1.
		for (int s = 0, c = 1; c < lonLat.length; s++) {
			double[] a = lonLat[c - 1], b = lonLat[c];
			double dx = (b[0] - a[0]) * mx, dy = (b[1] - a[1]) * my, len = Math.hypot(dx, dy), d = 10 * s;
			for (int k = 1; k < c; k++)
				d -= Math.hypot((lonLat[k][0] - lonLat[k - 1][0]) * mx, (lonLat[k][1] - lonLat[k - 1][1]) * my);
			double t = Math.min(1, d / len);
			// Each point is interpolated along the segment and stamped s/86400 after the start. It
			// carries the segment's compass heading: atan2(dx, dy) with east as x gives 90 for due
			// east and 0 for due north, shifted into 0-359.
			JNIBridge.evledexLoggerRecordPoint(log, new TracePos(a[1] + t * (b[1] - a[1]), a[0] + t * (b[0] - a[0]), day + s / 86400.0, 10,
					(int) Math.round((Math.toDegrees(Math.atan2(dx, dy)) + 360) % 360), 0, 5));
			if (d >= len) c++;
		}
		// Closes the log so the trace file is complete before the replayer reads it.
		JNIBridge.evledexLoggerClose(log);

		final RouteReplayer r = sbNaviApplication.routeReplayer;
		r.delegate = new RouteReplayerDelegate() {
			public void routeReplayerChangedState(RouteReplayer rr, RouteReplayerStateTypes s) {}

			// the main screen's location update, for a fix of a trace replay
			public void routeReplayerLocationUpate(RouteReplayer rr, Location loc, double wait) {
				// Checks the limit for the next second before the fix is used, so a limited
				// edition stops the replay instead of feeding that fix.
				if (!sbNaviApplication.featureLimits.allowedSecondsOfTraceReplay(rr.timeTraveledSoFar + 1, true, sbNaviApplication.getAppContext())) {
					rr.stop();
					return;
				}
				NavAssistant n = sbNaviApplication.navAssistant; // a second of the trace passes between fixes: on its wall clock too
				if (n.lastTimeOnRoute != null)
					n.lastTimeOnRoute = new Date(n.lastTimeOnRoute.getTime() - 1000);
				RoadMatchResult res = new RoadMatchResult();
				JNIBridge.RoadMatchProcess((float) loc.getLatitude(), (float) loc.getLongitude(), loc.getBearing(), loc.getSpeed(), loc.getTime() / 100, true, res);
				// Only fixes the road matcher reports as fixed reach guidance; unmatched ones are
				// dropped.
				if (res.flagFixed > 0)
					sbNaviApplication.navAssistant.feedPosition(res);
			}
		};
		r.sourceType = RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording;
		// The trace is named by its file name alone, taken from the path the logger reported.
		r.trace = new EvledexRecorderRoute(new File(file.recordFile).getName());
		r.start();
		// Returns once the replayer is idle again, advancing the simulated clock in 100 ms steps.
		RouteReplayerTest.runToEnd(r);
	}

	/**
	 * Corners of the drive as longitude, latitude: east along latitude 44.0010 to the Oak Street
	 * corner at 11.0030, then north.
	 */
	private static final double[] MAIN_STREET = { 11.0006, 44.0010 }, OAK_AND_MAIN = { 11.0030, 44.0010 }, ON_OAK_STREET = { 11.0030, 44.0027 };

	@Test
	public void turnAndArrivalAreAnnouncedAndSpokenAlongTheRoute() {
		// Gold enables voice, so both announcements and spoken files are expected.
		sbNaviApplication.licenseWasActivated(AppVersionType.Gold);
		installVoice();
		List<String> sounds = sounds();
		drive(MAIN_STREET, OAK_AND_MAIN, ON_OAK_STREET);
		assertEquals("[Turn 20 Straight, Turn 100 Left, Turn 20 Left, Destination 100 Straight, Destination 20 Straight]", said.toString());
		assertEquals("[after.wav, 100.wav, meters.wav, turnleft.wav, turnleft.wav, after.wav, 100.wav, meters.wav, willreachdestination.wav, havereacheddestination.wav]",
				sounds.subList(1, sounds.size()).toString()); // after the routing's own
		assertEquals(NavAssistantState.NavAssistantStateIdle, sbNaviApplication.navAssistant.getState());
		// Reaching the destination passes through Finished before Idle.
		assertTrue(states.toString(), states.toString().endsWith("NavAssistantStateFinished, NavAssistantStateIdle]"));
	}

	@Test
	public void theFreeEditionStaysSilentAndStopsTheReplayAfterTwentySeconds() {
		installVoice(); // removed again: no voices in the Free edition
		List<String> sounds = sounds();
		drive(MAIN_STREET, OAK_AND_MAIN, ON_OAK_STREET);
		assertEquals("You are only allowed 20sec of replay in the Free edition. Please upgrade to a higher edition for more.", Screens.message());
		// About 19 seconds had been replayed when the limit stopped it, within about a second
		// either way.
		assertEquals(19, sbNaviApplication.routeReplayer.timeTraveledSoFar, 1.01);
		// Guidance kept announcing while the replay ran, so only the destination announcements are
		// missing.
		assertEquals("[Turn 20 Straight, Turn 100 Left, Turn 20 Left]", said.toString());
		assertEquals(0, sounds.size());
		// Stopping the replay leaves the route active.
		assertTrue(sbNaviApplication.navAssistant.hasActiveRoute());
	}

	@Test
	public void fifteenSecondsOffTheRouteBringARerouteFromWhereTheCarIs() {
		sbNaviApplication.licenseWasActivated(AppVersionType.Silver); // two minutes of replay
		// After the Oak corner the trace turns south to latitude 44.000 instead of north, runs
		// east along it, then turns north at 11.004, staying off the route for a stretch.
		drive(MAIN_STREET, OAK_AND_MAIN, new double[] { 11.003, 44.000 }, new double[] { 11.004, 44.000 }, new double[] { 11.004, 44.0015 });
		// The reroute shows up as RestartPending followed by Running.
		assertTrue(states.toString(), states.toString().contains("NavAssistantStateRestartPending, NavAssistantStateRunning]"));
		RouteSegment leg = sbNaviApplication.wayPoints.get(1).routeSegment;
		// The new leg starts on Mill Road, where the car is, and the getToNodeID assertion pins
		// its end node.
		assertEquals("Mill Road", leg.itemAt(0).label);
		assertEquals(44, leg.getToNodeID());
		assertEquals(NavAssistantState.NavAssistantStateRunning, sbNaviApplication.navAssistant.getState());
	}
}
