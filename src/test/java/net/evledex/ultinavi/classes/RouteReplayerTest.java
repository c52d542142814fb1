/*
 * Replays a routed leg directly through RouteReplayer and checks the fixes it emits and the voice
 * prompts heard. It then runs the same leg at a higher speed-up factor to check pause, resume and
 * stop. The delegate only stores copies of the fixes, and runToEnd advances the simulated main
 * looper until the replayer is idle; NavAssistantTest uses it too.
 */
package net.evledex.ultinavi.classes;

import static net.evledex.testing.Routes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.evledex.testing.Screens;
import net.evledex.ultinavi.classes.RouteReplayer.RouteReplayerStateTypes;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

// The waypoints list's replay of a leg (the main screen's "replayroute"), with voice guidance.
@RunWith(RobolectricTestRunner.class)
public class RouteReplayerTest {
	@Rule public TestRule wayPoints = net.evledex.testing.Routes.forgetWayPoints();
	/**
	 * Copies of every fix the replayer sends, in order.
	 */
	private final List<Location> fixes = new ArrayList<>();

	/** Runs the replay until it stops; the simulated milliseconds it took. */
	static long runToEnd(RouteReplayer r) {
		// Gives up after 3000 steps of 100 ms, 300 simulated seconds, and then fails on the state
		// assertion.
		long t0 = SystemClock.uptimeMillis();
		for (int i = 0; i < 3000 && r.state != RouteReplayerStateTypes.RouteReplayerStateIdle; i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(RouteReplayerStateTypes.RouteReplayerStateIdle, r.state);
		// Simulated time from the call to idle, in whole 100 ms steps.
		return SystemClock.uptimeMillis() - t0;
	}

	@Test
	public void aLegIsReplayedAsFixesAlongItsRoadsWithItsVoicePrompts() {
		loadSampleMap();
		sbNaviApplication.licenseWasActivated(AppVersionType.Gold); // voice guidance
		installVoice();
		List<String> sounds = sounds();
		newWayPoints();
		// Drops the initial entry so that waypoint 1's segment is the leg from Main Street to Oak
		// Street.
		sbNaviApplication.wayPoints.remove(0);
		addWayPoint(11.0006, 44.0011); // Main Street
		addWayPoint(11.0031, 44.0027); // Oak Street
		assertTrue(route(null).success);
		// One pass at real speed, giving the baseline duration.
		UserSettings.setRepeatRouteReplay(false);
		UserSettings.setSimulationSpeedUpFactor(1);
		RouteReplayer r = sbNaviApplication.routeReplayer;
		r.delegate = new RouteReplayerDelegate() {
			public void routeReplayerChangedState(RouteReplayer rr, RouteReplayerStateTypes s) {}

			public void routeReplayerLocationUpate(RouteReplayer rr, Location loc, double wait) {
				// Stores a copy, so later changes to the object passed in cannot alter the stored
				// fix.
				fixes.add(new Location(loc));
			}
		};
		r.sourceType = RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment;
		r.route = sbNaviApplication.wayPoints.get(1).routeSegment;
		r.start();
		// normal is the baseline duration of the leg at factor 1.
		long normal = runToEnd(r);

		assertEquals(11.0006, fixes.get(0).getLongitude(), 1e-5);
		assertEquals(44.0010, fixes.get(0).getLatitude(), 1e-5);
		Location last = fixes.get(fixes.size() - 1);
		assertEquals(11.0030, last.getLongitude(), 1e-5);
		assertEquals(44.0027, last.getLatitude(), 1e-5);
		for (Location f : fixes) // on Main Street, or on Oak Street
			assertTrue(f.toString(), Math.abs(f.getLatitude() - 44.001) < 1e-5 || Math.abs(f.getLongitude() - 11.003) < 1e-5);
		assertEquals(90, fixes.get(0).getBearing(), 0.5); // eastwards, then
		// The % 360 lets a bearing reported as 360 pass as north.
		assertEquals(0, last.getBearing() % 360, 0.5); // northwards
		assertEquals("routecalculation.wav", sounds.get(0)); // by the routing
		// Order of sounds: the routing's prompt first, then the replay's first instruction.
		assertEquals("gostraightahead.wav", sounds.get(1));
		assertTrue(sounds.toString(), String.join(",", sounds).contains("after.wav,100.wav,meters.wav,turnleft.wav"));
		assertEquals("havereacheddestination.wav", sounds.get(sounds.size() - 1));

		// eight times faster; a pause holds it, resume goes on, stop ends it
		UserSettings.setSimulationSpeedUpFactor(4);
		fixes.clear();
		r.start();
		// After 1.5 s of replay it pauses, and no fix may arrive during the next 10 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		r.pause();
		int held = fixes.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(held, fixes.size());
		r.resume();
		// Time after resume plus the 1.5 s before the pause must be under a quarter of the
		// baseline. The 10 s spent paused is not counted, since runToEnd measures from the resume.
		assertTrue(runToEnd(r) + 1500 < normal / 4);
		// A new start, stopped after 1.5 s; no fix may follow the stop.
		r.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		r.stop();
		held = fixes.size();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(held, fixes.size());
	}
}
