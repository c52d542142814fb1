/*
 * Replays either a planned route or a recorded GPS trace as a stream of simulated Location fixes,
 * driven by a chain of delayed ticks on an Android Handler. start() resets the cursor for the
 * chosen sourceType and posts the first onTick. Each onTick advances one point, builds or picks a
 * Location, hands it to the delegate and posts the next tick, so the chain continues only while
 * state is running. In route mode the delay comes from step length and routing-class speeds, and
 * turn prompts go through AudioPlayer; in trace mode it comes from recorded timestamps. pause(),
 * stop() and resume() change state or reset the Handler, and the getters read the cursor fields
 * that onTick updates.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;
import android.os.Handler;

import java.util.Date;

import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.TracePoint;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;

public class RouteReplayer {

    public enum RouteReplayerStateTypes {
        RouteReplayerStateIdle, RouteReplayerStateRunning, RouteReplayerStatePaused
    }

    public enum RouteReplayerSourceType {
        RouteReplayerSourceRouteSegment, RouteReplayerSourceTraceRecording
    }

    public enum RouteReplayerEventTypes {
        RouteReplayerEventStarted, RouteReplayerEventStopped, RouteReplayerEventPaused, RouteReplayerEventLocationUpdate
    }

    /**
     * Multiplying km/h by this gives m/s (1/3.6), so 120 km/h becomes about 33.33 m/s; dividing
     * m/s by it converts back to km/h.
     */
    private final static double KMPH_TO_METERSPERSECOND = 0.27777777777777777777777777777778;

    /**
     * Lets the anonymous Runnables and the delegate calls refer to this replayer; the constructor
     * assigns it again.
     */
    private RouteReplayer self = this;
    /**
     * currentPointInEdgeIndex indexes currentEdge.points in route mode and is reused as the index
     * into traceGPSPoints in trace mode; the edge indices are -1 until start().
     */
    int currentEdgeIndex, previousEdgeIndex, prePreviousEdgeIndex, currentPointInEdgeIndex;
    /**
     * travelingEdge and previousTravelingEdge hold currentEdge as it was at the start of the
     * latest and the prior route tick, before the cursor moves.
     */
    RouteEdge previousEdge = null, currentEdge = null, edgeOfPreviousPoint = null, travelingEdge = null, previousTravelingEdge = null;
    JMapPoint previousPointInEdge, currentPointInEdge;
    /**
     * wgsPoint is scratch input for wgs2mt; the mt points are projected positions whose
     * differences give heading and step length, while currentPoint keeps unprojected coordinates
     * for the Location, x as longitude and y as latitude.
     */
    stMapPoint currentPoint, wgsPoint , mtPrevPoint, mtCurrPoint, mtNextPoint;
    /**
     * fireTime is the delay in seconds that the next posted tick will use; prevCourse keeps the
     * heading reported last.
     */
    double currentCourse, prevCourse, fireTime;
    byte currentRoutingClass, previousRoutingClass;

    private TracePointsCollection traceGPSPoints;

    /**
     * A step's length and time enter as next, move to prev on the following tick, and are added to
     * the traveled totals on the tick after that.
     */
    double nextTravleTime, nextTravleDist, prevTravleTime, prevTravleDist; // In base agli edge visitati
    public RouteReplayerDelegate delegate;
    public EvledexRecorderRoute trace;
    public RouteSegment route;
    public RouteReplayerStateTypes state;
    public Location currentLocation;
    /**
     * simulationSpeed is in km/h; 120 is only a default until a tick sets it.
     */
    public double simulationSpeed, simulationAltitude, distanceTraveledSoFar, timeTraveledSoFar;
    public Date startTime, arrivalTime;
    public RouteReplayerSourceType sourceType;

    /**
     * Built with the no-argument constructor, so it binds to the looper of the thread that creates
     * the replayer and every tick runs there.
     */
    private final Handler tickHandler = new Handler();

    public RouteReplayer()
    {
        self = this;

        previousEdgeIndex = currentEdgeIndex = -1;
        prePreviousEdgeIndex = -1;
        previousEdge = null;
        edgeOfPreviousPoint = currentEdge = travelingEdge = previousTravelingEdge =  null;
        previousPointInEdge = currentPointInEdge = null;
        currentPoint = new stMapPoint();
        wgsPoint = new stMapPoint();
        mtPrevPoint = new stMapPoint();
        mtCurrPoint = new stMapPoint();
        mtNextPoint = new stMapPoint();

        fireTime = 0;
        currentRoutingClass = previousRoutingClass = 0;
        traceGPSPoints = null;
        nextTravleTime = nextTravleDist = prevTravleTime = prevTravleDist = 0;

        trace = null;
        route = null;

        delegate = null;
        state = RouteReplayerStateTypes.RouteReplayerStateIdle;
        currentLocation = null;
        simulationSpeed = 120;
        simulationAltitude = distanceTraveledSoFar = timeTraveledSoFar = 0;
        startTime = arrivalTime = null;
        sourceType = RouteReplayerSourceType.RouteReplayerSourceRouteSegment;
    }

    /**
     * First point index to visit on an edge. With 10 points and middlePointIndex 4,
     * middlePointToEnd gives 0 and otherwise 4; without a middle point the walk starts at 0.
     */
    int getStartPointNumForEdge(RouteEdge edge)
    {
        if (edge.hasMiddlePoint)
        {
            if (edge.middlePointToEnd)
                return 0;
            else
                return edge.middlePointIndex;
        } else
            return 0;
    }

    /**
     * Exclusive bound paired with getStartPointNumForEdge: for the 10-point edge above,
     * middlePointToEnd gives 5, so points 0 to 4 are walked; otherwise 10, so points 4 to 9.
     */
    int getEndPointNumForEdge(RouteEdge edge)
    {
        if (edge.hasMiddlePoint)
        {
            if (edge.middlePointToEnd)
                return edge.middlePointIndex + 1;
            else
                return edge.points.count();
        } else
            return edge.points.count();
    }

    /**
     * Classes 1 to 22 read table entries 0 to 21, e.g. class 5 reads index 4; any class above 22
     * gets the class-22 entry.
     */
    double getSpeedForRoutingClass(byte routingClass)
    {
        if (routingClass <= 22)
            return SbGeometry.dijkstra_SpeedsKMH[routingClass -1];
        else
            return SbGeometry.dijkstra_SpeedsKMH[21];
    }

    /**
     * Gate checked before each sound played in route mode.
     */
    Boolean isSoundGuidanceEnable()
    {
        return sbNaviApplication.featureLimits.soundGuidanceEnable();
    }

    /**
     * Fills estimatedTime on each edge and their sum in route.totalEstimatedTime, which
     * getTimeToDestination later counts down from; start() calls it before every route replay.
     */
    void estimateRouteTime()
    {
        route.totalEstimatedTime = 0;
        for (RouteEdge routeEdge : this.route) {
            // Edges whose length is split across several routing classes sum the time of each
            // part; the map holds distance keyed by class.
            if (routeEdge.routingClasses.size() > 1)
            {
                routeEdge.estimatedTime = 0;
                for (Integer routingClass : routeEdge.routingClasses.keySet()) {
                    double distanceInRoutingClass = routeEdge.routingClasses.get(routingClass);
                    double speedInRoutingClass = getSpeedForRoutingClass((byte) (routingClass.intValue()));
                    // Time is distance over speed in m/s: 500 m in a 50 km/h class is 500 / 13.89,
                    // about 36 s.
                    routeEdge.estimatedTime += distanceInRoutingClass / (speedInRoutingClass * KMPH_TO_METERSPERSECOND);
                }
            } else
            {
                double speed = getSpeedForRoutingClass(routeEdge.edge.routingClass);
                // A single-class edge uses its whole length at the edge's own class speed, e.g.
                // 1000 m at 120 km/h takes 30 s.
                routeEdge.estimatedTime = routeEdge.totalDistance / (speed * KMPH_TO_METERSPERSECOND);
            }
            route.totalEstimatedTime += routeEdge.estimatedTime;
        }
    }

    /**
     * Seconds to milliseconds, truncated; 0.01 becomes 10 ms. Posted ticks are cancelled only by
     * resume(), so onTick must check state itself.
     */
    private void performOnTickAfter(final double time) {
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                self.onTick();
            }
        }, (long) (time * 1000));
    }

    /**
     * Posts a fresh start(), which resets cursor and counters; used to loop the replay after a
     * one-second pause when repeat is on. resume() clears it together with pending ticks.
     */
    private void startAfter(final double time) {
        tickHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                self.start();
            }
        }, (long) (time * 1000));
    }

    /**
     * One step of the replay; each branch ends by posting the next tick, which keeps the chain
     * alive. In route mode the fix reported is the point held before advancing, so output runs one
     * point behind the cursor.
     */
    void onTick()
    {
        // Ticks already posted before a pause or stop arrive here and end the chain.
        if (state != RouteReplayerStateTypes.RouteReplayerStateRunning) {
            return;
        }

        VoiceConfig voiceConfig = sbNaviApplication.voiceConfigs.activeConfig;
        stMapPoint dltPt = new stMapPoint();
        double nextFireTime;

        if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
            // Routing Debug

            previousTravelingEdge = travelingEdge;
            // Snapshot the edge before advancing; the turn lookup and getCurrentEdge use this
            // snapshot.
            travelingEdge = currentEdge;
            prePreviousEdgeIndex = previousEdgeIndex;
            previousEdgeIndex = currentEdgeIndex;


            // Both cursors are null only after the final point was reported on the previous tick,
            // so this is the end of the route.
            if (currentEdge == null && currentPointInEdge == null) {
                if (UserSettings.getRepeatRouteReplay()) {
                    this.pause();

                    // Resta in pausa per un secondo e poi riparti
                    this.startAfter(1.0);
                } else {
                    this.stop();
                }
            }

            // start() nulls currentPointInEdge and the first tick copies that null into
            // previousPointInEdge, so this holds on the second tick, once the first point has been
            // reported.
            if (previousPointInEdge == null && currentPointInEdge != null) {
                if (isSoundGuidanceEnable()) {
                    voiceConfig = sbNaviApplication.voiceConfigs.activeConfig;
                    if (voiceConfig != null)
                        AudioPlayer.playSound(voiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundGoStraightAhead));
                }
            }

            // Valorizza tutte le variabili precedenti
            edgeOfPreviousPoint = currentEdge;
            // Shift current into previous before moving the cursor; the rest of the tick reads
            // both.
            previousPointInEdge = currentPointInEdge;
            mtPrevPoint.copyFrom(mtCurrPoint);
            previousRoutingClass = currentRoutingClass;

            if (currentEdge != null) {
                // Step to the next point; the first tick after start() lands on the edge's start
                // point because start() set the index one below it.
                currentPointInEdgeIndex++;
                // The end number is exclusive, so reaching it means this edge's range is used up.
                if (currentPointInEdgeIndex < getEndPointNumForEdge(currentEdge)) {
                    currentPointInEdge = currentEdge.points.itemAt(currentPointInEdgeIndex);
                } else {
                    previousEdge = currentEdge;

                    // Siamo arrivati alla fine dell'edge attuale. Dobbiamo passare al successivo
                    currentEdgeIndex++;
                    if (currentEdgeIndex < route.count()) {
                        currentEdge = route.itemAt(currentEdgeIndex);
                        // Edges after the first skip their start point because it repeats the end
                        // of the edge before.
                        currentPointInEdgeIndex = getStartPointNumForEdge(currentEdge);

                        // A meno che non sia il primo edge del percorso skippa un punto perche' sarebbe un doppione
                        if (currentEdgeIndex > 0)
                            currentPointInEdgeIndex++;

                        currentPointInEdge = currentEdge.points.itemAt(currentPointInEdgeIndex);

                    } else {
                        // Abbiamo raggiunto il traguardo. Preso l'ultimo punto e uscimmo dal ciclo!
                        currentEdge = null;
                        currentPointInEdge = null;

                        // Reached once, when the route runs out; the last point is still reported
                        // below on this tick.
                        if (isSoundGuidanceEnable()) {
                            voiceConfig = sbNaviApplication.voiceConfigs.activeConfig;
                            if (voiceConfig != null)
                                AudioPlayer.playSound(voiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundHaveReachedDestination));
                        }
                    }
                }
            }

            // Aggiorna posizioni correnti
            if (currentPointInEdge != null) {
                // Project the new point so the step to it can be measured in the projected plane.
                wgsPoint.x = currentPointInEdge.point.x;
                wgsPoint.y = currentPointInEdge.point.y;
                SbGeometry.wgs2mt(wgsPoint, mtCurrPoint);
            }
            if (previousPointInEdge != null) {
                // The reported position is the previous point, not the one the cursor just
                // reached.
                currentPoint.x = previousPointInEdge.point.x;
                currentPoint.y = previousPointInEdge.point.y;

                // A questo punto tutto e' pronto per costruire le coordinate
                if (currentPointInEdge != null) {
                    // Calcolo direzione e speed
                    dltPt.x = mtCurrPoint.x - mtPrevPoint.x;
                    dltPt.y = mtCurrPoint.y - mtPrevPoint.y;

                    currentRoutingClass = currentEdge.edge.routingClass;

                    // Turns the vector angle into a course: an angle of 0 gives 450, folded to 90;
                    // an angle of 90 degrees gives exactly 360, which the second loop leaves as it
                    // is.
                    currentCourse = 450.0 - (SbGeometry.geomVec2Angle(dltPt) * 180.0 / Math.PI);
                    while (currentCourse < 0)
                        currentCourse += 360.0;
                    while (currentCourse > 360)
                        currentCourse -= 360.0;

                    double relativeAngle = (currentCourse - prevCourse);
                    while (relativeAngle < -180.0)
                        relativeAngle += 360.0;
                    while (relativeAngle > 180.0)
                        relativeAngle -= 360.0;

                    // The announcement tag on the point just left decides whether a turn prompt
                    // plays on this tick.
                    if (previousPointInEdge.announcementDistance == JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistance100m ||
                            previousPointInEdge.announcementDistance == JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceLessThan100m) {

                        // The turn comes from the last point of the edge snapshotted at the tick's
                        // start; only left or right with soft, normal or hard intensity yields a
                        // sound.
                        JMapPoint edgeEndPoint = travelingEdge.points.itemAt(travelingEdge.points.count() -1);
                        VoiceConfig.SoundConfigSound manouverSound = VoiceConfig.SoundConfigSound.SoundConfigSoundUnknown;

                        switch (edgeEndPoint.turnDirection) {
                            case RoadTurnDirectionLeft:
                                switch (edgeEndPoint.turnIntensity) {
                                    case RoadTurnIntensitySoft:
                                        manouverSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSlightlyLeft;
                                        break;
                                    case RoadTurnIntensityNormal:
                                        manouverSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnLeft;
                                        break;
                                    case RoadTurnIntensityHard:
                                        manouverSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSharplyLeft;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case RoadTurnDirectionRight:
                                switch (edgeEndPoint.turnIntensity) {
                                    case RoadTurnIntensitySoft:
                                        manouverSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSlightlyRight;
                                        break;
                                    case RoadTurnIntensityNormal:
                                        manouverSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnRight;
                                        break;
                                    case RoadTurnIntensityHard:
                                        manouverSound = VoiceConfig.SoundConfigSound.SoundConfigSoundTurnSharplyRight;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }

                        if (manouverSound != VoiceConfig.SoundConfigSound.SoundConfigSoundUnknown) {
                            if (isSoundGuidanceEnable()) {
                                voiceConfig = sbNaviApplication.voiceConfigs.activeConfig;

                                // Below 100 m the maneuver plays alone; at 100 m it is prefixed
                                // with the spoken distance.
                                if (previousPointInEdge.announcementDistance == JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceLessThan100m) {
                                    if (voiceConfig != null)
                                        AudioPlayer.playSound(voiceConfig.pathForSound(manouverSound));
                                } else {
                                    if (voiceConfig != null) {
                                        // Clear queued clips first so the four-part prompt plays
                                        // in order without older sounds mixed in.
                                        AudioPlayer.emptyQueue();
                                        AudioPlayer.addToQueue(voiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundAfter));
                                        AudioPlayer.addToQueue(voiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSound100));
                                        AudioPlayer.addToQueue(voiceConfig.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundMeters));
                                        AudioPlayer.addToQueue(voiceConfig.pathForSound(manouverSound));
                                        AudioPlayer.playQueue();
                                    }
                                }
                            }
                        }
                    }
                    // Length of the step from the previous to the current point in projected
                    // units, treated as metres by the divisions below.
                    double dstLength = Math.sqrt(dltPt.x * dltPt.x + dltPt.y * dltPt.y);
                    // Reported speed favours the class of the point just left, falling back to the
                    // new edge's class when that is still 0.
                    simulationSpeed = getSpeedForRoutingClass(previousRoutingClass > 0 ? previousRoutingClass : currentRoutingClass);
                    // Each unit of the speed-up setting halves the delay: 100 m at 50 km/h is
                    // about 7.2 s, and with a setting of 2 it becomes 1.8 s.
                    nextFireTime = dstLength / (Math.pow(2.0, UserSettings.getSimulationSpeedUpFactor()) * getSpeedForRoutingClass(currentRoutingClass) * KMPH_TO_METERSPERSECOND);

                    // Totals gain the step measured two ticks ago, following the next-to-prev
                    // hand-off of the travel fields.
                    distanceTraveledSoFar += prevTravleDist;
                    timeTraveledSoFar += prevTravleTime;

                    prevTravleDist = nextTravleDist;
                    prevTravleTime = nextTravleTime;
                    nextTravleDist = dstLength;
                    // Time for this step at the reported speed, not the sped-up delay, so traveled
                    // time stays in real-speed seconds.
                    nextTravleTime = dstLength / (simulationSpeed * KMPH_TO_METERSPERSECOND);
                }
                else
                {
                    // Qui ci arriviamo in caso di ultimo punto del percorso
                    nextFireTime = 0.01;
                }

                // A new Location is made for every tick, so delegates can keep earlier fixes.
                this.currentLocation = new Location("GPS");

                this.currentLocation.setLongitude(currentPoint.x);
                this.currentLocation.setLatitude(currentPoint.y);
                this.currentLocation.setAltitude(0);
                this.currentLocation.setAccuracy(0);
                this.currentLocation.setBearing((float) currentCourse);
                this.currentLocation.setSpeed((float) (simulationSpeed * KMPH_TO_METERSPERSECOND));
                Date now = new Date();
                this.currentLocation.setTime(now.getTime());
                this.currentLocation.setAccuracy(10);

                // Execute Delegate
                if (delegate != null) {
                    // The delegate receives the delay about to be used before the next fix.
                    delegate.routeReplayerLocationUpate(self, currentLocation, fireTime);
                }

                // Reprogramma il prossimo ciclo
                performOnTickAfter(fireTime);

                // The delay just posted was computed on the previous tick; this step's delay waits
                // for the next one.
                fireTime = nextFireTime;
                prevCourse = currentCourse;
                return;
            }

            // Only the first point of the route reaches here, with no previous point to measure
            // from.
            if (currentPointInEdge != null) {
                // Primo punto del percorso: la direzione si calcola verso il punto successivo
                JMapPoint nextPointInEdge = currentEdge.points.itemAt(currentPointInEdgeIndex + 1);
                // Heading is taken toward the following point of the same edge, since no earlier
                // point exists yet.
                wgsPoint.x = nextPointInEdge.point.x;
                wgsPoint.y = nextPointInEdge.point.y;
                SbGeometry.wgs2mt(wgsPoint, mtNextPoint);

                dltPt.x = mtNextPoint.x - mtCurrPoint.x;
                dltPt.y = mtNextPoint.y - mtCurrPoint.y;

                currentCourse = 450.0 - (SbGeometry.geomVec2Angle(dltPt) * 180.0 / Math.PI);
                while (currentCourse < 0)
                    currentCourse += 360.0;
                while (currentCourse > 360)
                    currentCourse -= 360.0;

                currentPoint.x = currentPointInEdge.point.x;
                currentPoint.y = currentPointInEdge.point.y;

                // The start fix stays for one second and carries speed 0.
                fireTime = 1.0;

                this.currentLocation = new Location("GPS");

                this.currentLocation.setLongitude(currentPoint.x);
                this.currentLocation.setLatitude(currentPoint.y);
                this.currentLocation.setAltitude(0);
                this.currentLocation.setAccuracy(0);
                this.currentLocation.setBearing((float) currentCourse);
                this.currentLocation.setSpeed(0);
                Date now = new Date();
                this.currentLocation.setTime(now.getTime());
                this.currentLocation.setAccuracy(10);

                // Execute Delegate
                if (delegate != null) {
                    delegate.routeReplayerLocationUpate(self, currentLocation, fireTime);
                }

                // Reprogramma il prossimo ciclo
                performOnTickAfter(fireTime);

                prevCourse = currentCourse;
            }
        }
        else if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
            // Recorder Trace Debug

            ++currentPointInEdgeIndex;

            // Aspetta un secondo, se siamo in coda alla traccia (traceGPSPoints puo' essere null)
            if (((this.traceGPSPoints == null) || (currentPointInEdgeIndex >= this.traceGPSPoints.count())))
            {
                // Trace end or no trace: loop after a second when repeat is on, otherwise stop;
                // return so no tick is posted.
                if (UserSettings.getRepeatRouteReplay()) {
                    this.pause();

                    // Resta in pausa per un secondo e poi riparti
                    this.startAfter(1.0);
                } else {
                    this.stop();
                }
                return;
            }

            // The first trace point has no predecessor, so it keeps the one-second default
            // interval.
            TracePoint fromPoint = null;
            if (currentPointInEdgeIndex > 0)
                fromPoint = traceGPSPoints.itemAt(currentPointInEdgeIndex - 1);
            TracePoint toPoint = traceGPSPoints.itemAt(currentPointInEdgeIndex);

            // The recorded Location object itself is reported, so its time, speed and altitude
            // come from the recording.
            this.currentLocation = toPoint.loc;

            this.distanceTraveledSoFar = toPoint.distanceFromStart;
            this.timeTraveledSoFar = toPoint.timeFromStart;
            double intervalFromPrecedentPoint = 1.0;
            if (fromPoint != null && toPoint != null) {
                // Gap between recorded timestamps, in seconds; a gap under 0.1 s, including zero
                // or negative, falls back to 1 s.
                intervalFromPrecedentPoint = (toPoint.loc.getTime() - fromPoint.loc.getTime()) / 1000.0;

                // Se troviamo un numero troppo basso o nullo, usiamo un secondo passato come default
                if (intervalFromPrecedentPoint < 0.1)
                    intervalFromPrecedentPoint = 1.0;
            }
            // Points 2000 ms apart with a speed-up setting of 1 give 2.0 / 2 = 1 s of delay.
            fireTime = intervalFromPrecedentPoint / Math.pow(2.0, UserSettings.getSimulationSpeedUpFactor());

            // Location speed is in m/s; dividing converts it to the km/h used by simulationSpeed.
            simulationSpeed = this.currentLocation.getSpeed() / KMPH_TO_METERSPERSECOND;
            simulationAltitude = this.currentLocation.getAltitude();

            // Execute Delegate
            if (delegate != null) {
                delegate.routeReplayerLocationUpate(self, currentLocation, fireTime);
            }

            // Reprogramma il prossimo ciclo
            performOnTickAfter(fireTime);
        }
    }

    /**
     * Must be called with route or trace already set for the current sourceType; it resets the
     * cursor and counters and starts a new tick chain one hundredth of a second later.
     */
    public void start()
    {
        simulationAltitude = 0;

        if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
            estimateRouteTime();

            self.nextTravleDist = 0;
            self.nextTravleTime = 0;
            self.prevTravleDist = 0;
            self.prevTravleTime = 0;
            self.distanceTraveledSoFar = 0;
            self.timeTraveledSoFar = 0;

            previousEdge = null;
            previousEdgeIndex = prePreviousEdgeIndex = -1;
            travelingEdge = previousTravelingEdge = null;
            currentEdgeIndex = 0;
            currentEdge = route.itemAt(currentEdgeIndex);
            currentPointInEdge = null;
            // One below the start point, so the first tick's increment lands on it.
            currentPointInEdgeIndex = getStartPointNumForEdge(currentEdge) -1;
        }
        else if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
            // The trace points are fetched here, so changes to trace take effect only on the next
            // start.
            traceGPSPoints = trace.getGPSPoints();
            startTime = traceGPSPoints.startTime;
            arrivalTime = traceGPSPoints.arrivalTime;

            // -1 so the first tick reads item 0.
            currentPointInEdgeIndex = -1;
            this.distanceTraveledSoFar = 0;
            this.timeTraveledSoFar = 0;
        }
        state = RouteReplayerStateTypes.RouteReplayerStateRunning;

        // Execute Delegate
        if (delegate != null) {
            // Listeners learn of the running state before the first tick reports a fix.
            delegate.routeReplayerChangedState(self, state);
        }

        // Simula l'evento di partenza
        performOnTickAfter(.01);
    }

    /**
     * Resets the route cursor or drops the trace points; a tick still posted sees the idle state
     * and ends without reporting.
     */
    public void stop()
    {
        if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
            currentEdgeIndex = -1;
            currentPointInEdgeIndex = -1;
            currentEdge = null;
            currentPointInEdge = null;
        }
        else if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
            traceGPSPoints = null;
        }

        state = RouteReplayerStateTypes.RouteReplayerStateIdle;

        // Execute Delegate
        if (delegate != null) {
            delegate.routeReplayerChangedState(self, state);
        }
    }

    /**
     * Only changes state; the pending tick sees it and stops the chain, and resume() drops any
     * pending tick and starts a new one.
     */
    public void pause()
    {
        state = RouteReplayerStateTypes.RouteReplayerStatePaused;

        // Execute Delegate
        if (delegate != null) {
            delegate.routeReplayerChangedState(self, state);
        }
    }

    /**
     * Removes every pending Handler callback, including a repeat start() from startAfter, then
     * restarts the chain from the current cursor.
     */
    public void resume()
    {
        state = RouteReplayerStateTypes.RouteReplayerStateRunning;

        // Execute Delegate
        if (delegate != null) {
            delegate.routeReplayerChangedState(self, state);
        }

        tickHandler.removeCallbacksAndMessages(null);
        performOnTickAfter(0.01);
    }

    /**
     * The edge of the point reported on the latest tick, since the tick reports the point it held
     * before advancing.
     */
    public RouteEdge getCurrentEdge()
    {
        return this.travelingEdge;
    }

    public RouteEdge getUpcomingEdge()
    {
        // previousEdgeIndex is the index of the traveling edge, so this is the edge after it;
        // before the first tick it is -1 and the first edge is returned.
        if (previousEdgeIndex < route.count() -1)
            return route.itemAt(previousEdgeIndex +1);
        else
            return null;
    }

    public JMapPoint getCurrentPointInEdge()
    {
        return currentPointInEdge;
    }

    public int getCurrentPointInEdgeIndex()
    {
        return currentPointInEdgeIndex;
    }

    /**
     * Jump within a recorded trace; in route mode the call does nothing. The position goes to the
     * delegate at once, but no tick is posted here.
     */
    public void setCurrentPointInEdgeIndex(int value)
    {
        switch (this.sourceType) {
            case RouteReplayerSourceRouteSegment:
                break;
            case RouteReplayerSourceTraceRecording:
                // Clamped into the trace: with 50 points, 80 becomes 49 and -3 becomes 0; the next
                // tick continues from the point after it.
                this.currentPointInEdgeIndex = Math.max(0, Math.min(this.traceGPSPoints.count() - 1, value));
                TracePoint point = this.traceGPSPoints.itemAt(this.currentPointInEdgeIndex);

                this.currentLocation = point.loc;
                fireTime = 1.0;

                simulationSpeed = this.currentLocation.getSpeed() / KMPH_TO_METERSPERSECOND;
                simulationAltitude = this.currentLocation.getAltitude();

                this.distanceTraveledSoFar = point.distanceFromStart;
                this.timeTraveledSoFar = point.timeFromStart;

                // Execute Delegate
                if (delegate != null) {
                    delegate.routeReplayerLocationUpate(self, currentLocation, fireTime);
                }
                break;
        }
    }

    /**
     * Remaining distance is the source's total minus the traveled total; in route mode that total
     * trails the reported point by up to two steps.
     */
    public double getDistanceToDestination()
    {
        if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
            return route.totalDistance - distanceTraveledSoFar;
        }
        else if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
            return traceGPSPoints.totalDistance - distanceTraveledSoFar;
        }

        // Reached only when sourceType is null.
        return 0;
    }

    public double getTimeToDestination()
    {
        if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
            // Counts down from the estimate computed in start(), in real-speed seconds, not
            // sped-up replay time.
            return route.totalEstimatedTime - timeTraveledSoFar;
        }
        else if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
            return traceGPSPoints.totalTime - timeTraveledSoFar;
        }

        return 0;
    }

    public TracePointsCollection getTracePoints()
    {
        return this.traceGPSPoints;
    }

    public Location getCurrentTracePoint()
    {
        // Before the first tick the index is -1, so this yields null.
        if (currentPointInEdgeIndex >= 0 && currentPointInEdgeIndex < this.traceGPSPoints.count()) {
            return this.traceGPSPoints.itemAt(currentPointInEdgeIndex).loc;
        } else {
            return null;
        }
    }

    public String getDebugInfo()
    {
        if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
            return String.format("edgeIdx: %d - pointIdx: %d", currentEdgeIndex, currentPointInEdgeIndex);
        } else
        {
            // The trailing trace field is filled with an empty string.
            Location loc = traceGPSPoints.itemAt(currentPointInEdgeIndex).loc;
            return String.format("#%d, lat=%.8f, lon=%.8f\ntrace: %s", currentPointInEdgeIndex, loc.getLatitude(), loc.getLongitude(), "");
        }
    }

    public String getDebugInfoForPoint(int pointIndex)
    {
        if (this.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
            // Route mode has no per-point details; only trace mode formats the given index.
            return "";
        } else
        {
            Location loc = traceGPSPoints.itemAt(pointIndex).loc;
            return String.format("#%d, lat=%.8f, lon=%.8f\ntrace: %s", pointIndex, loc.getLatitude(), loc.getLongitude(), "");
        }
    }

}
