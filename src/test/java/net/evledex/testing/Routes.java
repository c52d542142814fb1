package net.evledex.testing;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import android.location.Location;
import android.widget.FrameLayout;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.RouteRequestJob;
import net.evledex.ultinavi.RouteRequestListener;
import net.evledex.ultinavi.RouteRequestParams;
import net.evledex.ultinavi.RouteRequestProgress;
import net.evledex.ultinavi.RouteRequestResult;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantState;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;

/** Waypoints and routing as the main screen does them, on the sample map. */
public final class Routes {
	private Routes() {}

	/** Loads stubs/maps/sampleton as the main screen loads the selected map; AsyncTasks then run within execute(). */
	public static void loadSampleMap() {
		JNIBridge.switchMap(new File("stubs/maps/sampleton/sampleton.map").getAbsolutePath(), null, null);
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Around each test, no waypoints, as at a process start: the app keeps them in a static field, which the next main screen takes over. */
	public static TestRule forgetWayPoints() {
		return new ExternalResource() {
			protected void before() {
				sbNaviApplication.wayPoints = null;
			}

			protected void after() {
				sbNaviApplication.wayPoints = null;
			}
		};
	}

	/** The waypoints list the main screen makes at start: the current location alone. */
	public static void newWayPoints() {
		sbNaviApplication.wayPoints = new MapIconsCollection(sbNaviApplication.getAppContext(), new FrameLayout(sbNaviApplication.getAppContext()), R.drawable.pin_green);
	}

	/** A waypoint on the road closest to the point, as a search result (or a pin) is added. */
	public static MapIcon addWayPoint(double lon, double lat) {
		RoadResultItem r = JNIBridge.searchClosestRoad(lon, lat, 99999, 99999)[0];
		MapIcon pin = sbNaviApplication.wayPoints.addPin((float) r.midPointLon, (float) r.midPointLat, r.getTitleForPin(), r.closestNode_nodeID, r.closestNode_edgeID);
		pin.title = r.title;
		return pin;
	}

	public static Location fix(double lon, double lat, float course, float speed) {
		Location l = new Location("gps");
		l.setLongitude(lon);
		l.setLatitude(lat);
		l.setBearing(course);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		return l;
	}

	/** The main screen's routeWayPointsList(-1, -1) with this GPS fix (or none): the job's result once it has finished. */
	public static RouteRequestResult route(Location gps) {
		return route(gps, -1, -1);
	}

	/** routeWayPointsList(from, to), a reroute when to >= 0; with onRouteRequestFinished's restart of the guidance. */
	public static RouteRequestResult route(Location gps, int from, int to) {
		RouteRequestParams p = new RouteRequestParams();
		p.fromNodeID = from;
		p.toNodeID = to;
		p.curLon = p.curLat = p.curCourse = p.curSpeed = 99999.0;
		p.curDSecDate = 99999;
		if (gps != null) {
			p.isGPSvalid = true;
			p.curLon = gps.getLongitude();
			p.curLat = gps.getLatitude();
			p.curCourse = gps.getBearing();
			p.curSpeed = gps.getSpeed();
			p.curDSecDate = gps.getTime() / 100;
		}
		if (sbNaviApplication.navAssistant.getState() != NavAssistantState.NavAssistantStateRestartPending)
			sbNaviApplication.navAssistant.setState(NavAssistantState.NavAssistantStateIdle);
		for (MapIcon pin : sbNaviApplication.wayPoints)
			if (pin.isCurrentLocation && p.isGPSvalid) {
				pin.mapPos.X = (float) p.curLon;
				pin.mapPos.Y = (float) p.curLat;
			}
		final RouteRequestResult[] out = { null };
		new RouteRequestJob(new RouteRequestListener() {
			public void onRouteRequestFinished(RouteRequestResult r) {
				out[0] = r;
			}

			public void onRouteRequestProgress(RouteRequestProgress p) {}
		}).execute(p);
		Screens.idle();
		if (out[0].toNodeID >= 0)
			sbNaviApplication.navAssistant.setState(NavAssistantState.NavAssistantStateRunning);
		return out[0];
	}

	/** Installs the voice package assets/voices/kate_us.snd as the car edition's activation does (kept only if the edition allows voices). */
	public static void installVoice() {
		VoiceConfig.extractVoiceFromAssets("voices/kate_us.snd", false);
	}

	/** From now on, the file names of the clips AudioPlayer plays, in order (each play makes one MediaPlayer). */
	public static List<String> sounds() {
		final List<ShadowMediaPlayer> players = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(300, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		return new java.util.AbstractList<String>() {
			public String get(int i) {
				DataSource ds = players.get(i).getDataSource();
				for (File f : new File(sbNaviApplication.getStorageVoicesDirFile(), "kate_us").listFiles())
					if (DataSource.toDataSource(f.getAbsolutePath()).equals(ds))
						return f.getName();
				return String.valueOf(ds);
			}

			public int size() {
				return players.size();
			}
		};
	}
}
