package net.evledex.ultinavi;

import android.app.Activity;
import android.location.Location;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Date;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantAnnouncementType;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantState;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayer.RouteReplayerSourceType;
import net.evledex.ultinavi.classes.RouteReplayer.RouteReplayerStateTypes;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRoutesRecorder;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessor;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

public class MainActivity extends Activity implements EvledexLocationListenerDelegate, MapIconsCollectionListener, RouteRequestListener, NavAssistantListener, RouteReplayerDelegate, TimeoutControllerListener, EvledexRoutesRecorderListener, StatisticsProcessorListener, NmeaParserListener, SurfaceHolder.Callback, ConversationListener, EvledexHttpProtocolDelegate, TrafficAlertTilesListener, TrafficAlertsSubscriberListener, FeedListener {
	
	MainActivity self = this; 
	OpenGLView glview = null;
	private Button driveButtonLeft;

	
	public enum GGPSignalStatusType {
		GGPSignalStatusInvalid,
		GGPSignalStatusValid
	}
	
	public enum DriveButtonLeftMode {
		Speed, Altimeter, DistanceTraveled, DistanceToDestination;
		
		public DriveButtonLeftMode Next() {
			// Cycles in declaration order and wraps from the last constant to the first:
			// DistanceToDestination goes back to Speed.
			int next = (this.ordinal() + 1) % DriveButtonLeftMode.values().length;
			return DriveButtonLeftMode.values()[next];
		}
		
		public int ToInt() {
			return this.ordinal();
		}
		
		/**
		 * ToInt and FromInt depend on declaration order, so reordering constants changes stored
		 * values. Any n outside 0..3 throws ArrayIndexOutOfBoundsException.
		 */
		public static DriveButtonLeftMode FromInt(int n) {
			return DriveButtonLeftMode.values()[n];
		}
	};
	DriveButtonLeftMode driveButtonLeftMode;
	
	public enum DriveButtonRightMode {
		CurrentTime, TimeToDestination, TimeTraveled, ArrivalTime;
		
		public DriveButtonRightMode Next() {
			int next = (this.ordinal() + 1) % DriveButtonRightMode.values().length;
			return DriveButtonRightMode.values()[next];
		}
		
		public int ToInt() {
			return this.ordinal();
		}
		
		/**
		 * Same ordinal rule as DriveButtonLeftMode.FromInt: n must be 0..3.
		 */
		public static DriveButtonRightMode FromInt(int n) {
			return DriveButtonRightMode.values()[n];
		}
	};
	
	private MapIconsCollection pins;
	
    @Override
    public void OnMapIconsCollectionSharePinSocial(MapIconsCollection pinsList, MapIcon pin) {
        // Only pins from this activity's own collection lead to sharing.
        if (pinsList.equals(pins)) {
        	selectFromUltiMatesToShareLocation(pin.mapPos);
        }
    }

    @Override
    public void OnMapIconsCollectionPinRemoved(MapIconsCollection pinsList, MapIcon pin) {
        // Only changes to the waypoint list are pushed to the native side and force a map reload.
        if (pinsList.equals(sbNaviApplication.wayPoints)) {
            JNIBridge.setRoutes(sbNaviApplication.wayPoints);
            //Update map
            glview.forceMapReload();
        }
    }

    @Override
    public void OnMapIconsCollectionListCleared(MapIconsCollection pinsList) {
        if (pinsList.equals(sbNaviApplication.wayPoints)) {
            JNIBridge.setRoutes(sbNaviApplication.wayPoints);
            //Update map
            glview.forceMapReload();
        }
    }

    @Override
	public boolean OnMapIconsCollectionPinCanBeRemoved(
			MapIconsCollection pinsList, MapIcon pin) {
			// Waypoints cannot be removed while the assistant has an active route; pins in any
			// other collection always can.
			if (pinsList.equals(sbNaviApplication.wayPoints)) {
				if (sbNaviApplication.navAssistant.hasActiveRoute()) {
					return false;
				}
			}
			return true;
	}

    private void trashRoute() {
		// The assistant is put into Idle first, then every waypoint's segment is emptied and the
		// native side and map are refreshed.
		sbNaviApplication.navAssistant.setState(NavAssistantState.NavAssistantStateIdle);
    	//Empty routes and reset icons
    	for(MapIcon iter : sbNaviApplication.wayPoints) {
			iter.routeSegment.empty();
			if (iter.isCurrentLocation) {
				// The current-location icon gets resource 0, meaning no image; every other
				// waypoint goes back to the green pin.
				iter.setImageResource(0);
			} else {
				iter.setImageResource(R.drawable.pin_green);
			}
    	}

        //set wayPoints to OpenGL
        JNIBridge.setRoutes(sbNaviApplication.wayPoints);
		//Update map
		glview.forceMapReload();
    }
    
	@Override
	public void navAssistantChangedState(NavAssistant navAssistant, NavAssistantState newState, NavAssistantState oldState) {
		updateRouteButtonIcon();
		switch (newState) {
		case NavAssistantStateIdle:
			navAssistSign.setVisibility(View.INVISIBLE);
			textNavAssistSign.setVisibility(View.INVISIBLE);
			setNavAssistantVisible(false);
			//Empty the route segments of the waypoints
    		for (int i=0;i<sbNaviApplication.wayPoints.size();i++) {
    			MapIcon iter = sbNaviApplication.wayPoints.get(i);
    			iter.routeSegment.empty();
    			if (iter.isCurrentLocation) iter.resetRoad();
    		}
			trashRoute();
			// Idle resets both drive buttons to their default modes; Running switches them to
			// destination values, and Paused leaves them unchanged.
			driveButtonLeftMode = DriveButtonLeftMode.Speed;
			udpateDriveButtonLeft();
			driveButtonRightMode = DriveButtonRightMode.CurrentTime;
			udpateDriveButtonRight();
			break;
		case NavAssistantStateRunning:
			// Zoom and tilt are forced only when starting from Idle, so resuming from Paused keeps
			// the user's camera.
			if (oldState == NavAssistantState.NavAssistantStateIdle) {
				setTrackState(true);
				JNIBridge.setZoom((float) 17);
				JNIBridge.setTilt(-60.0f);
			}
			buttonNavAssistant.setImageResource(R.drawable.button_navassistant);
			buttonNavAssistantPause.setImageResource(R.drawable.button_pause_icon);
			setNavAssistantVisible(true);
			driveButtonLeftMode = DriveButtonLeftMode.DistanceToDestination;
			udpateDriveButtonLeft();
			driveButtonRightMode = DriveButtonRightMode.TimeToDestination;
			udpateDriveButtonRight();
			break;
		case NavAssistantStatePaused:
			buttonNavAssistant.setImageResource(R.drawable.button_navassistant_paused);
			buttonNavAssistantPause.setImageResource(R.drawable.button_play_icon);
			setNavAssistantVisible(true);
			break;
		// trashRoute runs before clear so every waypoint's route segment is emptied and its icon
		// reset while it is still in the list. trashRoute also sets the assistant to Idle.
		case NavAssistantStateFinished:
			trashRoute();
			sbNaviApplication.wayPoints.clear();
			break;
		}
	}
	
	@Override
	public void navAssistantDistanceToNextAnnouncement(NavAssistant navAssistant, final double distance) {
		// Rounded to whole metres, e.g. 123.6 becomes "124m".
		String distance_str = String.format("%.0fm", distance);
		textNavAssistSign.setText(distance_str);
	}
	
	@Override
	public void navAssistantAnnouncement(NavAssistant navAssistant, final NavAssistantAnnouncementType announcement, final double distance,
			final JMapPoint.RoadTurnDirection turnDirection,
			final JMapPoint.RoadTurnIntensity turnIntensity){
		switch (announcement) {
		case NavAssistantAnnouncementNone:
			navAssistSign.setVisibility(View.INVISIBLE);
			textNavAssistSign.setVisibility(View.INVISIBLE);
			break;
		case NavAssistantAnnouncementTurn: {
			String announcePhrase;
			String turnDirectionPhrase;
			String turnIntensityPhrase = "";
			switch(turnDirection) {
			case RoadTurnDirectionLeft:
				turnDirectionPhrase = "turn_left";
				break;
			case RoadTurnDirectionStraight:
				turnDirectionPhrase = "go_straight";
				break;
			case RoadTurnDirectionRight:
				turnDirectionPhrase = "turn_right";
				break;
			default:
				turnDirectionPhrase = null;
			}
			switch (turnIntensity) {
			case RoadTurnIntensitySoft:
				turnIntensityPhrase = "_soft";
				break;
			case RoadTurnIntensityNormal:
				turnIntensityPhrase = "";
				break;
			case RoadTurnIntensityHard:
				turnIntensityPhrase = "_hard";
				break;
			default:
				turnIntensityPhrase = "";
				break;	
			}
			// An unknown direction hides the sign rather than building a name from null.
			if (turnDirectionPhrase != null) {
				//Drawable name built from turn direction and intensity
				announcePhrase = String.format("mandatory_road_sign_%s%s", turnDirectionPhrase, turnIntensityPhrase);
			
				navAssistSign.setImageResource(sbNaviApplication.getResourceId(announcePhrase, "drawable"));
				navAssistSign.setVisibility(View.VISIBLE);
				String distance_str = String.format("%.0fm", distance);
				textNavAssistSign.setText(distance_str);
				textNavAssistSign.setVisibility(View.VISIBLE);
			} else {
				navAssistSign.setVisibility(View.INVISIBLE);
				textNavAssistSign.setVisibility(View.INVISIBLE);
			}
			} break;
		case NavAssistantAnnouncementDestination:
			navAssistSign.setImageResource(sbNaviApplication.getResourceId("announce_destination", "drawable"));
			navAssistSign.setVisibility(View.VISIBLE);
			String distance_str = String.format("%.0fm", distance);
			textNavAssistSign.setText(distance_str);
			textNavAssistSign.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	@Override
	public void navAssistantForceReroute(NavAssistant navAssistant) {
		//Do the reroute
		int fromNode = navAssistant.lastFixedPos.toNode;
		int toNode   = navAssistant.route.getToNodeID();
		// A negative fixType restarts from the route's original start node instead of the last
		// fix.
		if (navAssistant.lastFixedPos.fixType < 0) {
			fromNode = navAssistant.route.getFromNodeID();
			toNode   = navAssistant.route.getToNodeID();
		}
		routeWayPointsList(fromNode,toNode);
	}
	
	private void restoreButtonsReplayVisible() {
		switch (sbNaviApplication.routeReplayer.state) {
		case RouteReplayerStateIdle:
			buttonReplay.setVisibility(View.INVISIBLE);
			buttonReplayStop.setVisibility(View.INVISIBLE);
			// Tag encodes the replayer state: 1 idle, 2 paused, 3 running.
			// routeReplayerChangedState must set the same values.
			buttonReplay.setTag((int)1);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			navAssistSign.setVisibility(View.INVISIBLE);
			sliderReplay.setVisibility(View.INVISIBLE);
			sliderReplay.setProgress(0);
			break;
		case RouteReplayerStatePaused:
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag((int)2);
			buttonReplay.setImageResource(R.drawable.button_play_icon);
			if (sbNaviApplication.routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
				sliderReplay.setVisibility(View.VISIBLE);
				int index = sbNaviApplication.routeReplayer.getCurrentPointInEdgeIndex();
				TracePointsCollection traces = sbNaviApplication.routeReplayer.getTracePoints();
				if (traces != null) {
					int count = traces.count();
					// Percentage through the trace, computed in double so the index is scaled
					// before truncation. For example, index 50 of 200 points gives 25.
					sliderReplay.setProgress((int) (((double)index*100.0/count)));
				}
			} else {
				sliderReplay.setVisibility(View.INVISIBLE);
				sliderReplay.setProgress(0);
			}
			break;
		case RouteReplayerStateRunning:
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag((int)3);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			if (sbNaviApplication.routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
				sliderReplay.setVisibility(View.VISIBLE);
				int index = sbNaviApplication.routeReplayer.getCurrentPointInEdgeIndex();
				TracePointsCollection traces = sbNaviApplication.routeReplayer.getTracePoints();
				if (traces != null) {
					int count = traces.count();
					sliderReplay.setProgress((int) (((double)index*100.0/count)));
				}
			} else {
				sliderReplay.setVisibility(View.INVISIBLE);
				sliderReplay.setProgress(0);
			}
			break;
		}
	}
	
	
	@Override
	public void routeReplayerChangedState(RouteReplayer routeReplayer,
			RouteReplayerStateTypes newState) {
		
		switch (routeReplayer.sourceType) {
		case RouteReplayerSourceTraceRecording:
			switch (newState) {
			case RouteReplayerStateIdle:
				sliderReplay.setVisibility(View.INVISIBLE);
				sliderReplay.setProgress(0);
				traceReplaySliderDragging = false;
				// Ending a trace replay removes the trace from the native side and reloads the
				// map.
				JNIBridge.setTrace(null);
				glview.forceMapReload();
				break;
			case RouteReplayerStateRunning:
				sliderReplay.setVisibility(View.VISIBLE);
				JNIBridge.setTrace(routeReplayer.getTracePoints());
				glview.forceMapReload();
				break;
			case RouteReplayerStatePaused:
			default:
				break;
			}
			break;
		case RouteReplayerSourceRouteSegment:
			break;
		}

		// While a route-segment replay is running or paused, disableForceReroute stays true; it is
		// cleared only when that replay goes idle.
		switch (newState) {
		case RouteReplayerStateIdle:
			if (routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
				sbNaviApplication.navAssistant.disableForceReroute = false;
			}
			glview.inSmoothScrolling = false;
			buttonReplay.setVisibility(View.INVISIBLE);
			buttonReplayStop.setVisibility(View.INVISIBLE);
			buttonReplay.setTag((int)1);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			setTrackState(false);
			navAssistSign.setVisibility(View.INVISIBLE);
			break;
		case RouteReplayerStatePaused:
			if (routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
				sbNaviApplication.navAssistant.disableForceReroute = true;
			}
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag((int)2);
			buttonReplay.setImageResource(R.drawable.button_play_icon);
			break;
		case RouteReplayerStateRunning:
			if (routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
				sbNaviApplication.navAssistant.disableForceReroute = true;
			}
			// The assistant's start time restarts whenever a replay starts running while
			// navigation is not idle.
			if (sbNaviApplication.navAssistant.getState() != NavAssistantState.NavAssistantStateIdle) {
				sbNaviApplication.navAssistant.resetStartTimeToNow();
			}
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag((int)3);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			setTrackState(true);
			JNIBridge.setZoom((float) 17);
			JNIBridge.setTilt(-60.0f);
			break;
		}
	}

	@Override
	public void routeReplayerLocationUpate(RouteReplayer routeReplayer, Location loc, double replaySpeed) {
		// While the user drags the replay slider, the update runs at a fixed speed of 0.1 instead
		// of the replayer's speed.
		inThreadLocationUpdate(loc, new Date(), (traceReplaySliderDragging ? 0.1 : replaySpeed), true);
		switch (routeReplayer.sourceType) {
		case RouteReplayerSourceTraceRecording:
			// The slider is not moved from here while the user is dragging it, so the user's
			// position is not overwritten.
			if (!traceReplaySliderDragging) {
				int index = routeReplayer.getCurrentPointInEdgeIndex();
				TracePointsCollection traces = routeReplayer.getTracePoints();
				if (traces != null) {
					int count = traces.count();
					sliderReplay.setProgress((int) (((double)index*100.0/count)));
				}
			}
			break;
		case RouteReplayerSourceRouteSegment:
			break;
		}
	}
	
	/**
	 * Boxed Boolean, so it must be assigned before routeReplayerLocationUpate unboxes it. The code
	 * here only assigns false, when a trace-recording replay goes idle.
	 */
	private Boolean traceReplaySliderDragging;
	
	private void sliderReplayProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (sbNaviApplication.routeReplayer.state != RouteReplayerStateTypes.RouteReplayerStateIdle) {
				if (sbNaviApplication.routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
					TracePointsCollection traces = sbNaviApplication.routeReplayer.getTracePoints();
					if (traces != null) {
						// Inverse of the progress mapping: progress 0..100 scales to 0..count. For
						// example, 25 with 200 trace points gives index 50.
						int index = (int) ((progress*traces.count()/100.0));
						sbNaviApplication.routeReplayer.setCurrentPointInEdgeIndex(index);
					}
				}
			}
		}
	}

	private TimeoutController gpsSignalTimeout;
	private TimeoutController inactivityTimeout;
	
	@Override
	public void timeoutControllerHasTimedOut(TimeoutController controller) {
		// The inactivity timeout has no effect here; only the GPS timeout changes the signal
		// status.
		if (controller.equals(inactivityTimeout)) {
		} else if (controller.equals(gpsSignalTimeout)) {
			//We lost signal
			setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusInvalid);
		}
	}

	@Override
	public void timeoutControllerHasBeenReset(TimeoutController controller) {
		if (controller.equals(inactivityTimeout)) {
		} else if (controller.equals(gpsSignalTimeout)) {
			//Ok we have signal again
			setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusValid);
			// With signal back, lastTimeOnRoute is set ten seconds ahead of now, not to now.
			sbNaviApplication.navAssistant.lastTimeOnRoute = SbUtils.dateAddSeconds(new Date(), 10);
		}
	}

	@Override
	public void evledexRoutesRecorderChangedState(EvledexRoutesRecorder routesRecorder, EvledexRecorderBase.EvledexRecorderState newState) {
		updateWeatherButton();
	}

	@Override
	public void evledexRoutesRecorderStateUpdate(EvledexRoutesRecorder routesRecorder, EvledexRecorderBase.EvledexRecorderState oldState) {
		updateWeatherButton();
	}

	@Override
	public void statisticsProcessorUpdated(StatisticsProcessor statisticsProcessor) {
		udpateDriveButtonLeft();
		udpateDriveButtonCentral();
		udpateDriveButtonRight();
	}

	@Override
	public void statisticsProcessorChangedSpeedLimit(StatisticsProcessor statisticsProcessor, float speedLimit) {
		udpateDriveButtonLeft();
		udpateDriveButtonCentral();
		udpateDriveButtonRight();
	}

	/**
	 * The display source depends on state. While navigating, it shows live statistics and
	 * assistant distances. When both the assistant and the replayer are idle, it shows live speed
	 * and altitude with distances shown as 0. Otherwise it shows the replayer's simulated values.
	 */
	private void udpateDriveButtonLeft() {
		if (sbNaviApplication.navAssistant.getState() != NavAssistantState.NavAssistantStateIdle) {
			switch (driveButtonLeftMode) {
			// Negative speed values are shown as 0.
			case Speed: driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.statisticsProcessor.speedProcessor().currentValue(),0.0f))); break;
			case Altimeter: driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.statisticsProcessor.altitudeProcessor().currentValue())); break;
			case DistanceTraveled: {
				double distanceTraveled = sbNaviApplication.navAssistant.distanceTravelled;
				// Above 999 m the distance is shown in km with one decimal: 1500 gives "DT: 1.5
				// km" and 999 gives "DT: 999 m".
				if (distanceTraveled > 999.0) {
					driveButtonLeft.setText(String.format("DT: %.1f km", distanceTraveled/1000.0)); 
				} else {
					driveButtonLeft.setText(String.format("DT: %.0f m", distanceTraveled));
				}
				} break;
			case DistanceToDestination: {
				double distanceToDestination = sbNaviApplication.navAssistant.getDistanceToDestination();
				if (distanceToDestination > 999.0) {
					driveButtonLeft.setText(String.format("DD: %.1f km", distanceToDestination/1000.0));
				} else {
					driveButtonLeft.setText(String.format("DD: %.0f m", distanceToDestination));
				}
				}
				break;
			}
		} else	if (sbNaviApplication.routeReplayer.state == RouteReplayerStateTypes.RouteReplayerStateIdle) {
			switch (driveButtonLeftMode) {
			case Speed: driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.statisticsProcessor.speedProcessor().currentValue(),0.0f))); break;
			case Altimeter: driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.statisticsProcessor.altitudeProcessor().currentValue())); break;
			case DistanceTraveled: driveButtonLeft.setText(String.format("DT: %.0f m", 0.0)); break;
			case DistanceToDestination: driveButtonLeft.setText(String.format("DD: %.0f m", 0.0)); break;
			}
		} else {
			switch (driveButtonLeftMode) {
			case Speed: driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.routeReplayer.simulationSpeed,0.0))); break;
			case Altimeter: driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.routeReplayer.simulationAltitude)); break;
			case DistanceTraveled: {
				double distanceTraveled = sbNaviApplication.routeReplayer.distanceTraveledSoFar;
				if (distanceTraveled > 999.0) {
					driveButtonLeft.setText(String.format("DT: %.1f km", distanceTraveled/1000.0)); 
				} else {
					driveButtonLeft.setText(String.format("DT: %.0f m", distanceTraveled));
				}
				} break;
			case DistanceToDestination: {
				double distanceToDestination = sbNaviApplication.routeReplayer.getDistanceToDestination();
				if (distanceToDestination > 999.0) {
					driveButtonLeft.setText(String.format("DD: %.1f km", distanceToDestination/1000.0));
				} else {
					driveButtonLeft.setText(String.format("DD: %.0f m", distanceToDestination));
				}
				}
				break;
			}
		}
			
		driveButtonLeft.invalidate();
	}


	private ImageButton buttonNavAssistant;
	private ImageButton buttonReplay;
	private ImageButton buttonNavAssistantPause;
	private ImageButton buttonReplayStop;
    
	private SeekBar sliderReplay;
	private TextView textNavAssistSign;
	private ImageView navAssistSign;
}
