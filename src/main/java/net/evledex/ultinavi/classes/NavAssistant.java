/*
 * Turns a stream of road-matched positions into guidance along a route made of edges. Each fix is
 * placed on an edge and on a segment of that edge's points, and the distance left to the edge end
 * drives one-shot voice announcements at 300, 100 and 20 metres. Callers set route and delegate,
 * move the state to Running with setState, then call feedPosition for each fix. The matched edge,
 * point and remaining distance it stores are what getTimeToDestination and
 * getDistanceToDestination read. Losing the route for 15 seconds asks the delegate to reroute, and
 * reaching the destination stops the assistant a second later through a posted runnable.
 */
package net.evledex.ultinavi.classes;

import android.os.Handler;

import java.util.Date;

import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;

public class NavAssistant {

    public RouteSegment route;

    /**
     * Metres summed between consecutive valid fixes while moving; reset to zero each time the
     * state becomes Running.
     */
    public double distanceTravelled;

    public RouteEdge prevEdge;
    public RouteEdge curEdge;
    public RouteEdge nextEdge;

    /**
     * Indices into route, or -1 when no edge matched; the previous index is where the next edge
     * search starts.
     */
    public int prevEdgeIdx;
    public int curEdgeIdx;

    public JMapPoint prevPoint;
    public JMapPoint curPoint;

    /**
     * Index of the start point of the matched segment within curEdge.points, or -1 when none.
     */
    public int prevPointIdx;
    public int curPointIdx;

    /**
     * Each is set once its warning has been given, or skipped because the edge is too short, so it
     * fires at most once per entry into an edge; all are cleared again when a new edge is entered.
     */
    private boolean flagAnnounced300m = false;
    private boolean flagAnnounced100m = false;
    private boolean flagAnnounced20m = false;
    /**
     * Metres from the fix to the end of curEdge, or to its middle point when the edge ends there;
     * keeps its last value when a fix matches no point.
     */
    private double distanceToEdgeEnd = 0.0;

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object.
     */
    private final Handler h = new Handler();
    private final static double REROUTE_DELAY_SECONDS = 15.0;

    /**
     * Posted one second after the arrival announcement to end guidance.
     */
    private Runnable executeStopRunning = new Runnable() {
        public void run() {
            stopRunning();
        }
    };

    public enum NavAssistantAnnouncementType {
        NavAssistantAnnouncementNone,
        NavAssistantAnnouncementTurn,
        NavAssistantAnnouncementDestination
    }

    public enum NavAssistantState {
        NavAssistantStateIdle,
        NavAssistantStatePaused,
        NavAssistantStateRunning,
        NavAssistantStateRestartPending, NavAssistantStateFinished
    }

    public NavAssistantListener delegate = null;

    /**
     * Public, but changes should go through setState so the reset and the delegate notifications
     * run.
     */
    public NavAssistantState _state = NavAssistantState.NavAssistantStateIdle;

    public Date startedTime = null;
    public Date lastTimeOnRoute = null;
    /**
     * When true, losing the route never leads to RestartPending or navAssistantForceReroute.
     */
    public boolean disableForceReroute = false;

    /**
     * The newest fix, stored as a clone, and the one before it; the pair gives the step added to
     * distanceTravelled.
     */
    public RoadMatchResult lastFixedPos = new RoadMatchResult();
    public RoadMatchResult prevFixedPos = new RoadMatchResult();


    public NavAssistant() {

    }


    public NavAssistantState getState() {
        return _state;
    }

    /**
     * Does nothing when the state is unchanged. Entering Running clears all edge, point and
     * warning tracking and sends a None announcement. lastTimeOnRoute restarts then unless
     * resuming from Paused, so resuming keeps the time last seen on route. Every real change is
     * then reported with new and old state.
     */
    public void setState(NavAssistantState state) {
        NavAssistantState oldState = _state;

        if (_state != state) {
            _state = state;
            switch (_state) {
                case NavAssistantStateRunning:
                    this.startedTime = new Date();
                    distanceTravelled = 0.0;

                    nextEdge = null;
                    prevEdge = null;
                    curEdge = null;
                    prevEdgeIdx = -1;
                    curEdgeIdx = -1;

                    prevPoint = null;
                    curPoint = null;
                    prevPointIdx = -1;
                    curPointIdx = -1;

                    flagAnnounced20m = false;
                    flagAnnounced100m = false;
                    flagAnnounced300m = false;

                    if (oldState != NavAssistantState.NavAssistantStatePaused) {
                        lastTimeOnRoute = new Date();
                    }

                    if (delegate != null)
                        delegate.navAssistantAnnouncement(this, NavAssistantAnnouncementType.NavAssistantAnnouncementNone, 0.0, JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight, JMapPoint.RoadTurnIntensity.RoadTurnIntensityNormal);

                default:
                    break;
            }

            if (delegate != null)
                delegate.navAssistantChangedState(this, _state, oldState);

        }
    }

    /**
     * Passes through Finished before Idle so the delegate sees both transitions, then clears any
     * shown announcement with a None call.
     */
    private void stopRunning() {
        setState(NavAssistantState.NavAssistantStateFinished);
        setState(NavAssistantState.NavAssistantStateIdle);
        if (delegate != null)
            delegate.navAssistantAnnouncement(this, NavAssistantAnnouncementType.NavAssistantAnnouncementNone, 0.0, JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight, JMapPoint.RoadTurnIntensity.RoadTurnIntensityNormal);
    }

    /**
     * Ignored while Idle or without a route. In Paused, RestartPending and Finished it still
     * tracks edge, point and lastTimeOnRoute, but it returns before announcing or rerouting; only
     * Running goes further.
     */
    public void feedPosition(RoadMatchResult pos) {
        if ((_state == NavAssistantState.NavAssistantStateIdle) || (route == null))
            return;

        prevFixedPos = lastFixedPos;
        lastFixedPos = pos.clone();

        // Reads currentSpeed as km/h and gives the metres covered in five seconds. For example, 36
        // km/h is 10 m/s, and 10 × 5 = 50 m. The warning thresholds below are widened by this
        // amount, so faster travel triggers them earlier.
        double estimatedShift = (lastFixedPos.currentSpeed * 1000.0) * 5 / 3600.0;

        // Distance accrues only when both fixes have a fixType of 0 or more and the speed is
        // positive.
        if (lastFixedPos.fixType >= 0 &&
                prevFixedPos.fixType >= 0 &&
                lastFixedPos.currentSpeed > 0.0) {

            distanceTravelled += SbGeometry.DegreesToMeters(lastFixedPos.fixedPointLon, lastFixedPos.fixedPointLat, prevFixedPos.fixedPointLon, prevFixedPos.fixedPointLat);
        }

        //Ubicarse en un edge:
        prevEdgeIdx = curEdgeIdx;
        prevEdge = curEdge;
        curEdgeIdx = -1;
        curEdge = null;
        nextEdge = null;

        // Tries every edge once, starting at the previous match and wrapping with the modulo, so
        // the first edge at or after the last one wins when an ID repeats. For example, with 5
        // edges and prevEdgeIdx 3 the order is 3, 4, 0, 1, 2. The sign of startEdge is ignored.
        for (int i = 0; i < route.count(); i++) {
            RouteEdge edge;
            int idx = i + Math.max(prevEdgeIdx, 0);

            idx = idx % route.count();  //El parcheo...


            edge = route.itemAt(idx);
            if (edge.matchedEdgeID(Math.abs(pos.startEdge))) {
                curEdge = edge;
                curEdgeIdx = idx;
                break;
            }
        }

        //Poner un punto:
        prevPointIdx = curPointIdx;
        prevPoint = curPoint;
        curPointIdx = -1;
        curPoint = null;

        stMapPoint stp = pos.toStMapPoint();

        if (curEdge != null) { //Buscar los puntos entre curEdgeIdx y curEdgeIdx+1
            JMapPoint p, q;

            // On the final edge there is no following one, so nextEdge repeats curEdge.
            if (curEdgeIdx < route.count() - 1) {
                nextEdge = route.itemAt(curEdgeIdx + 1);
            } else {
                nextEdge = curEdge;
                //La primer ifuncion puede suceder si estas al final d ruta..
            }

            // Entering a different edge, including the first match where prevEdgeIdx is -1, resets
            // the warnings. A warning whose margin the edge cannot hold is pre-set so it never
            // plays: a 200 m edge skips the 300 m warning but keeps the 100 m and 20 m ones.
            if (curEdgeIdx != prevEdgeIdx) {
                //Nuevo edge, reiniciar las advertencias:
                prevPoint = null;
                prevPointIdx = -1;
                flagAnnounced20m = (curEdge.totalDistance <= 25.0);
                flagAnnounced100m = (curEdge.totalDistance <= 50.0);
                flagAnnounced300m = (curEdge.totalDistance <= 250.0);

                if (delegate != null)
                    delegate.navAssistantAnnouncement(this, NavAssistantAnnouncementType.NavAssistantAnnouncementNone, 0.0, JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight, JMapPoint.RoadTurnIntensity.RoadTurnIntensityNormal);
            }

            // A middle point splits the edge and only one half is searched: points up to it when
            // middlePointToEnd is set, otherwise from it onward.
            int firstPoint = 0;
            int lastPoint = curEdge.points.count() - 1;
            if (curEdge.hasMiddlePoint) {
                if (curEdge.middlePointToEnd) {
                    lastPoint = curEdge.middlePointIndex;
                } else {
                    firstPoint = curEdge.middlePointIndex;
                }
            }

            // minLine tracks the segment whose start point is nearest the fix, as a fallback when
            // the fix lies on no segment.
            double minDistance = 0.0;
            int minLine = -1;
            for (int i = firstPoint; i <= lastPoint - 1; i++) {
                p = curEdge.points.itemAt(i);
                q = curEdge.points.itemAt(i + 1);
                stMapPoint p1, p2;
                p1 = p.point;
                p2 = q.point;

                double d = SbGeometry.DegreesToMeters(stp.x, stp.y, p1.x, p1.y);
                if (minLine < 0 || (d < minDistance)) {
                    minDistance = d;
                    minLine = i; //El punto p
                }

                // Stops at the first segment the fix lies on within the tolerance.
                if (stp.BelongsToLineWithConfidence(p1, p2, 1.0e-8)) {
                    //Encontrado!!
                    curPoint = p;
                    curPointIdx = i;
                    double d2 = SbGeometry.DegreesToMeters(stp.x, stp.y, p2.x, p2.y);

                    // Remaining distance is the stored distance from the segment end q to the edge
                    // end, plus the straight distance from the fix to q.
                    distanceToEdgeEnd = q.distanceToEnd + d2;

                    // When the searched half ends at the middle point, subtracting that point's
                    // own distanceToEnd makes the value measure to the middle point instead.
                    if (curEdge.hasMiddlePoint == true && curEdge.middlePointToEnd == true) {
                        distanceToEdgeEnd -= curEdge.points.itemAt(curEdge.middlePointIndex).distanceToEnd;
                    }

                    break;
                }
            }

            // With fewer than two points in range, minLine stays -1 and curPoint stays null, which
            // is treated as off route below.
            if ((curPoint == null) && (minLine >= 0)) {
                //No hemos encontrado pero podemos poner al menos
                //el punto MAS CERCANO!
                p = curEdge.points.itemAt(minLine);
                q = curEdge.points.itemAt(minLine + 1);
                stMapPoint p2 = q.point;

                curPointIdx = minLine;
                curPoint = p;

                double d2 = SbGeometry.DegreesToMeters(stp.x, stp.y, p2.x, p2.y);
                distanceToEdgeEnd = q.distanceToEnd + d2;

                if (curEdge.hasMiddlePoint == true && curEdge.middlePointToEnd == true) {
                    distanceToEdgeEnd -= curEdge.points.itemAt(curEdge.middlePointIndex).distanceToEnd;
                }

            }

        }

        //Notificar alguna informacion:
        if (curPoint != null) {
            // Any matched point, in any non-idle state, restarts the reroute clock.
            lastTimeOnRoute = new Date();
        }

        if (_state != NavAssistantState.NavAssistantStateRunning) {
            return; //Nada mas hacer.
        }

        if (curPoint != null) {
            //Decidir si es necesario anunciar giro y/o llegada a destino
            VoiceConfig activeVoiceConfig = sbNaviApplication.voiceConfigs.activeConfig;

            Boolean announcement = false;
            // The turn to announce is the one stored on the last point of the current edge.
            JMapPoint destPoint = curEdge.getLastPoint();
            int announced_distance = 0;
            NavAssistantAnnouncementType annType = NavAssistantAnnouncementType.NavAssistantAnnouncementNone;

            // Each threshold is checked in turn; the nearest one reached sets the announced distance
            // and marks the farther ones as announced
            if ((!flagAnnounced20m) && (distanceToEdgeEnd <= 20.0 + estimatedShift)) {
                // Every edge before the last ends in a turn; the last edge ends at the
                // destination.
                if (curEdgeIdx < route.count() - 1) {
                    //Anuncio de GIRO
                    announcement = true;
                    announced_distance = 20;
                    annType = NavAssistantAnnouncementType.NavAssistantAnnouncementTurn;
                } else {
                    //Anuncio de LLEGADA
                    announcement = true;
                    announced_distance = 20;
                    annType = NavAssistantAnnouncementType.NavAssistantAnnouncementDestination;
                }
                flagAnnounced20m = flagAnnounced100m = flagAnnounced300m = true;
            }
            if ((!flagAnnounced100m) && (distanceToEdgeEnd <= 100.0 + estimatedShift)) {
                if (curEdgeIdx < route.count() - 1) {
                    //Anuncio de GIRO
                    announcement = true;
                    announced_distance = 100;
                    annType = NavAssistantAnnouncementType.NavAssistantAnnouncementTurn;
                } else {
                    //Anuncio de LLEGADA
                    announcement = true;
                    announced_distance = 100;
                    annType = NavAssistantAnnouncementType.NavAssistantAnnouncementDestination;
                }
                flagAnnounced100m = flagAnnounced300m = true;
            }
            if ((!flagAnnounced300m) && (distanceToEdgeEnd <= 300.0 + estimatedShift)) {
                if (curEdgeIdx < route.count() - 1) {
                    //Anuncio de GIRO
                    announcement = true;
                    announced_distance = 300;
                    annType = NavAssistantAnnouncementType.NavAssistantAnnouncementTurn;
                } else {
                    //Anuncio de LLEGADA
                    announcement = true;
                    announced_distance = 300;
                    annType = NavAssistantAnnouncementType.NavAssistantAnnouncementDestination;
                }

                flagAnnounced300m = true;
            }

            if (announcement == true) {
                String specialAnnouncement = null;
				// Only 100 and 300 have a distance clip. At 20, specialAnnouncement stays null and
				// the distance phrase is skipped entirely.
				switch (announced_distance) {
				case 100:
					if (activeVoiceConfig != null)
						specialAnnouncement = activeVoiceConfig
								.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSound100);
					break;
				case 300:
					if (activeVoiceConfig != null)
						specialAnnouncement = activeVoiceConfig
								.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSound300);
					break;
				default:
					break;
				}

                Boolean playQueue = true;
                // Drops anything still queued, so a new announcement replaces an older one rather
                // than following it.
                AudioPlayer.emptyQueue();
               
                	
                // The far warnings start with three clips: the "after" word, the distance clip,
                // then the "meters" word.
                if (announced_distance > 20 && activeVoiceConfig != null) {
                    AudioPlayer.addToQueue(activeVoiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundAfter));
                    AudioPlayer.addToQueue(specialAnnouncement);
                    AudioPlayer.addToQueue(activeVoiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundMeters));
                }


                switch (annType) {
                    case NavAssistantAnnouncementTurn:
                        // Enunciar el giro que se debe hacer...
                        VoiceConfig.SoundConfigSound soundID = VoiceConfig.SoundConfigSound.SoundConfigSoundUnknown;

                        // Only left and right turns with a normal, hard or soft intensity map to a
                        // clip; any other combination leaves soundID Unknown.
                        switch (destPoint.turnDirection) {
                            case RoadTurnDirectionLeft:
                                switch (destPoint.turnIntensity) {
                                    case RoadTurnIntensityNormal:
                                        soundID = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnLeft;
                                        break;
                                    case RoadTurnIntensityHard:
                                        soundID = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSharplyLeft;
                                        break;
                                    case RoadTurnIntensitySoft:
                                        soundID = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSlightlyLeft;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case RoadTurnDirectionRight:
                                switch (destPoint.turnIntensity) {
                                    case RoadTurnIntensityNormal:
                                        soundID = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnRight;
                                        break;
                                    case RoadTurnIntensityHard:
                                        soundID = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSharplyRight;
                                        break;
                                    case RoadTurnIntensitySoft:
                                        soundID = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSlightlyRight;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                        }

                        if (soundID != VoiceConfig.SoundConfigSound.SoundConfigSoundUnknown) {
                            playQueue = true;
                            if (activeVoiceConfig != null)
                                AudioPlayer.addToQueue(activeVoiceConfig.pathForSound(soundID));
                        } else {
                            playQueue = false; //Si la instruccion de giro es desconocida, entonces
                            //no enunciar nada. Ni si quiera el "dentro de"

                        }

                        break;
                    case NavAssistantAnnouncementDestination:
                        // At 20 m the arrival is stated as reached; at 100 or 300 m it is stated
                        // as upcoming.
                        if (announced_distance <= 20) {
                            if (activeVoiceConfig != null)
                                AudioPlayer.addToQueue(activeVoiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundHaveReachedDestination));
                        } else {
                            if (activeVoiceConfig != null)
                                AudioPlayer.addToQueue(activeVoiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundWillReachDestination));
                        }
                        break;
                    case NavAssistantAnnouncementNone:
                        break; //Sin enunciados

                    default:
                        break;
                }

                // The queue plays only when the turn was known and featureLimits enables sound
                // guidance; otherwise it is emptied.
                if (playQueue && sbNaviApplication.featureLimits.soundGuidanceEnable()) {
                    AudioPlayer.playQueue();
                } else {
                    AudioPlayer.emptyQueue();
                }

                // An arrival within 20 m ends guidance through stopRunning one second later, on
                // the handler's thread.
                if (annType == NavAssistantAnnouncementType.NavAssistantAnnouncementDestination && announced_distance <= 20) {
                    h.postDelayed(executeStopRunning, 1000);
                }

                // The delegate gets the actual remaining metres, not the threshold that was
                // reached.
                if (delegate != null)
                    delegate.navAssistantAnnouncement(this, annType, distanceToEdgeEnd, destPoint.turnDirection, destPoint.turnIntensity);
            } else {
                //NO es un punto clave.
                //Antes de regresar, notificar esto:
                if (delegate != null)
                    delegate.navAssistantDistanceToNextAnnouncement(this, distanceToEdgeEnd);
            }


        } else {
            //  VER SI HAY QUE REINICIAR LA RUTA:
            Boolean reroute = false;
            // No point matched on this fix, so check the clock. For example, if the route was last
            // seen 16.2 s ago, 16.2 ≥ 15 and a reroute is wanted.
            if ((!reroute) && (lastTimeOnRoute != null)) {
                Date now = new Date();
                double interval = (now.getTime() - lastTimeOnRoute.getTime()) / 1000.0;
                if (interval >= REROUTE_DELAY_SECONDS)
                    reroute = true;
            }

            // The compound assignment clears reroute when disableForceReroute is set. Once in
            // RestartPending, later fixes neither announce nor reroute until the state is set back
            // to Running.
            if (reroute &= !disableForceReroute) {
                setState(NavAssistantState.NavAssistantStateRestartPending);
                if (delegate != null)
                    delegate.navAssistantForceReroute(this);
            }
            return;
        }

    }

    public void resetStartTimeToNow() {
        startedTime = new Date();
    }

    /**
     * Seconds since startedTime, or 0 before the first start.
     */
    public double getTimeTraveled() {
        Date now = new Date();
        double timeSinceStart = 0.0;

        if (startedTime != null) {
            timeSinceStart = (now.getTime() - startedTime.getTime()) / 1000.0;
        }

        return timeSinceStart;
    }

    /**
     * Adds the unrun fraction of the current edge's estimatedTime to the estimatedTime of every
     * later edge. For example, 50 m left of a 200 m edge estimated at 40 gives 10, and later edges
     * add to that. Returns -1 when no edge is matched.
     */
    public double getTimeToDestination() {
        if (curEdge == null)
            return -1.0;

        double t = 0.0;
        if (curEdge.totalDistance > 0.0) {
            t += ((distanceToEdgeEnd / curEdge.totalDistance) * curEdge.estimatedTime);
        }

        for (int i = curEdgeIdx + 1; i < route.count(); i++) {
            t += (route.itemAt(i).estimatedTime);
        }

        return t;
    }

    /**
     * Metres left: distanceToEdgeEnd plus the totalDistance of every later edge, or -1 when no
     * edge is matched.
     */
    public double getDistanceToDestination() {
        if (curEdge == null) {
            return -1.0;
        }

        double d = 0.0;
        d += distanceToEdgeEnd;

        for (int i = curEdgeIdx + 1; i < route.count(); i++) {
            d += (route.itemAt(i).totalDistance);
        }

        return d;
    }

    /**
     * True in any non-idle state, including Paused and Finished, as long as a route is set.
     */
    public boolean hasActiveRoute() {
        return ((_state != NavAssistantState.NavAssistantStateIdle) && (route != null));
    }
}
