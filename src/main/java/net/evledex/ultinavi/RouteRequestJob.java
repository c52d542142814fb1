/*
 * Computes a route through the shared waypoint list on a background thread and reports the outcome
 * to a listener. doInBackground can road-match the current GPS fix, converts every waypoint to MT
 * coordinates through JNIBridge, then runs a Dijkstra search for each consecutive pin pair and
 * stores each leg on the destination pin's routeSegment. When a target node is given, only the leg
 * ending at that node is rebuilt, starting from the matched current position, and a far reroute
 * splices in the tail of the old leg. onPostExecute then hands the first leg to the shared nav
 * assistant and notifies the delegate. All shared state lives in static sbNaviApplication fields,
 * which this job changes in place.
 */
package net.evledex.ultinavi;

import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import net.evledex.ultinavi.classes.AudioPlayer;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.classes.SbGeometry;
import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;

public class RouteRequestJob extends AsyncTask<RouteRequestParams, RouteRequestProgress, RouteRequestResult>
{
    /**
     * May be null, in which case both callbacks are skipped.
     */
    private RouteRequestListener mDelegate = null;
    /**
     * Copied onto every leg after pin 0 in onPostExecute, so it must be set before the job
     * finishes.
     */
    public Boolean hasSb4RData = false;

    public RouteRequestJob(RouteRequestListener delegate)
    {
        mDelegate = delegate;
    }

    @Override
    protected RouteRequestResult doInBackground(RouteRequestParams... routeParams)
    {
        RouteRequestResult result = new RouteRequestResult();
        try
        {
            RoadMatchResult roadMatchResult = new RoadMatchResult();
            // Only the first params object is read; any others are ignored.
            RouteRequestParams params = routeParams[0];

            result.fromNodeID = params.fromNodeID;
            result.toNodeID = params.toNodeID;
            MapIcon curPin = null;
            Boolean hasDestinationPin = (params.toNodeID >= 0);
            // A target node (toNodeID >= 0) means a reroute to one destination, which forces the
            // GPS branch; otherwise that branch runs only when the waypoints hold a
            // current-location pin.
            Boolean hasCurrentLocationPin = hasDestinationPin ? hasDestinationPin : sbNaviApplication.wayPoints.hasCurrentLocation();

            Log.e("Route", String.format("Routing ..."));
            if ( hasCurrentLocationPin )
            {
                if ( !params.isGPSvalid )
                {
                    // Returns with success still false, so onPostExecute leaves the assistant
                    // unchanged.
                    result.currentLocationNotAvailable = true;
                    return result;
                }

                Object[] args = new Object[2];
                JNIBridge.RoadMatchProcess((float)params.curLat, (float)params.curLon, (float)params.curCourse, (float)params.curSpeed, params.curDSecDate, false, roadMatchResult);
                args[0] = params.curLon;
                args[1] = params.curLat;
                Log.e("Route", String.format("CurLocation [%f, %f]", args));
                // flagFixed > 0 means the fix snapped to a road; curPin then carries the matched
                // node and edge used as the reroute start, and every current-location pin in the
                // list is moved to the same matched point.
                if( roadMatchResult.flagFixed>0 )
                {
                    curPin = new MapIcon(null, null, 0, (float)roadMatchResult.fixedPointLon, (float)roadMatchResult.fixedPointLat, roadMatchResult.toNode, roadMatchResult.startEdge);
                    curPin.isCurrentLocation = true;
                    curPin.setMapPosition((float)roadMatchResult.fixedPointLon, (float)roadMatchResult.fixedPointLat);
                    for ( MapIcon pin : sbNaviApplication.wayPoints )
                    {
                        if (pin.isCurrentLocation)
                        {
                            Log.e("Route", String.format("Current Location Pin"));
                            pin.setMapPosition((float)roadMatchResult.fixedPointLon, (float)roadMatchResult.fixedPointLat);
                            pin.closestNode_nodeID = roadMatchResult.toNode;
                            pin.closestNode_edgeID = roadMatchResult.startEdge;
                        }
                    }

                }
                else
                {
                    // No Fixed Road Found
                    result.noRoadNearCurrentLocation = true;
                    return result;
                }
            }
            // The route-calculation sound plays only with an active voice config and sound
            // guidance enabled.
            VoiceConfig vc = sbNaviApplication.voiceConfigs.activeConfig;
            if (vc != null && sbNaviApplication.featureLimits.soundGuidanceEnable() )
            {
                String soundPath = vc.pathForSound(VoiceConfig.SoundConfigSound.SoundConfigSoundRouteCalculation);
                AudioPlayer.playSound(soundPath);
                Object[] args = new Object[1];
                args[0] = soundPath;
                Log.e("Route", String.format("soundPath: %s", args));
            }

            // One stMapPoint is reused as the output for every conversion; mapMTPos must be filled
            // before the leg loop, because calcMiddlePoint reads it.
            stMapPoint mtPoint = new stMapPoint();
            Iterator<MapIcon> it = sbNaviApplication.wayPoints.iterator();

            while (it.hasNext())
            {
                MapIcon pin = it.next();

                JNIBridge.wgs2mt( pin.mapPos.toStMapPoint(), mtPoint );
                pin.mapMTPos.fromStMapPoint(mtPoint);

                Object[] args = new Object[4];
                args[0] = pin.mapPos.X;
                args[1] = pin.mapPos.Y;
                args[2] = pin.mapMTPos.X;
                args[3] = pin.mapMTPos.Y;
                Log.e("Route", String.format("Pin: (%f, %f) [%f, %f]", args));
            }

            result.numOfUnreachableDestinations = 0;

            int pinsCount = sbNaviApplication.wayPoints.size();
            // Leg i runs from pin i to pin i+1; with zero or one pins no leg is built and success
            // is still set.
            for( int i=0; i<pinsCount-1; i++ )
            {
                MapIcon fromPin = sbNaviApplication.wayPoints.get(i);
                // In reroute mode only the leg whose destination node equals toNodeID is rebuilt;
                // the other legs keep their segments and are not counted as unreachable.
                MapIcon toPin = sbNaviApplication.wayPoints.get(i+1);

                // Recalulate only route from current location
                if ( params.toNodeID >= 0 && (toPin.closestNode_nodeID != params.toNodeID) )
                {
                    // TEMP: stop solo se viene richiesto di calcolare una sola destinazione. In tutti gli altri casi bisognerebbe calcolare le destinazioni rimanenti
                    continue;
                }

                // Pin 0 never receives an incoming leg, so its segment is cleared; in reroute mode
                // this happens only if leg 0 is the one rebuilt.
                if( i == 0 )
                    fromPin.routeSegment.empty();

                MapIcon stFromPin = fromPin;
                Boolean rerouted = false;
                if ( params.toNodeID >= 0 && toPin.closestNode_nodeID == params.toNodeID )
                {
                    // curPin is non-null here, because a target node forces the road-match branch,
                    // which either sets curPin or returns. A splice is tried only when the matched
                    // point is more than 50000 from the destination node, in mapDistance units.
                    stFromPin = curPin;
                    // Trova il nodo sul percorso originale più vicino al punto d'inizio del reroute
                    rerouted = ( SbGeometry.mapDistance(curPin.closestNode_point, toPin.closestNode_point) > 50000 );
                }

                ArrayList<Integer> origNodes = null;
                int origLastNodeIndex = -1;
                if ( rerouted )
                {
                    RouteSegment origRoute = toPin.routeSegment;
                    int n = origRoute.count();
                    // Scans the old leg backwards and stops at the highest edge index whose first
                    // point lies within 50000 of the start; for example, with edges 1 and 3 in
                    // range on a 5-edge leg, index 3 is chosen.
                    for (int j = n - 1; j >= 0 && origLastNodeIndex < 0 ; --j) {
                        RouteEdge pEdge = origRoute.itemAt(j);
                        if (pEdge.points.count() > 0) {
                            JMapPoint mp = pEdge.points.itemAt(0);
                            // TODO: Attivarlo con valore diverso 50KM
                            if (SbGeometry.mapDistance(stFromPin.closestNode_point.toStMapPoint(), mp.point) < 50000.0)
                                origLastNodeIndex = j;
                        }
                    }

                    if ( origLastNodeIndex >= 0 )
                    {
                        // Collects the node chain of the kept tail; for edges 3 and 4 it holds
                        // [from3, to3, to4].
                        origNodes = new ArrayList<Integer>(origRoute.count() - origLastNodeIndex + 1);
                        for (int j = origLastNodeIndex; j < origRoute.count(); j++)
                        {
                            RouteEdge pEdge = origRoute.itemAt(j);
                            if ( j == origLastNodeIndex )
                                origNodes.add(pEdge.fromNodeID);
                            origNodes.add(pEdge.toNodeID);
                        }
                    }
                }

                // Cleared only after the old segment has been read above.
                toPin.routeSegment.empty();
                int searchStartNode = stFromPin.closestNode_nodeID;
                int searchEndNode = toPin.closestNode_nodeID;

                int lastLegNode = -1;

                if ( params.toNodeID >= 0 && toPin.closestNode_nodeID == params.toNodeID )
                {
                    // We are re-routing
                    searchStartNode = curPin.closestNode_nodeID;
                    stFromPin = curPin;
                }

                // Dijkstra then aims at the first node of the kept tail; for a tail [A, B, D] the
                // search ends at A, and D is kept in lastLegNode.
                if ( origLastNodeIndex >= 0 && origNodes.size() > 0 )
                {
                    lastLegNode = searchEndNode;
                    searchEndNode = origNodes.get(0);
                }

                toPin.routeSegment.setFromNodeID(searchStartNode);
                toPin.routeSegment.setToNodeID(searchEndNode);

                // Returns the node sequence of the path, or null when no path exists, which leaves
                // the leg marked as not found.
                int[] border = JNIBridge.routeDijkstra( searchStartNode,
                        searchEndNode,
                        UserSettings.getDijkstraSearchMode().ToInt(),
                        UserSettings.getDijkstraDirectedTurnsPenaltyMode().ToInt()
                );

                // Only the first leg marks its start pin's segment as found.
                if( i == 0 )
                    stFromPin.routeSegment.setDestinationWasFound(true);
                toPin.routeSegment.setDestinationWasFound(false);
                if ( border != null )
                {
                    toPin.routeSegment.setDestinationWasFound(true);
                    int l = 0;
                    int endNode = -1;
                    // Edges are added for consecutive node pairs, skipping repeated nodes; endNode
                    // ends as the last node of the path, or stays -1 if the path has a single
                    // node.
                    for( int j=0; j<border.length-1; j++ )
                    {
                        int nFrom = border[j];
                        endNode = border[j+1];
                        if ( nFrom != endNode)
                        {
                            toPin.routeSegment.addEdgeForNodes(nFrom, endNode);
                        }
                    }

                    if ( origLastNodeIndex >= 0 && origNodes.size() > 0 )
                    {
                        // The old tail is appended only if the search actually reached its first
                        // node; either way, the segment's end node is reset to the destination
                        // below.
                        if( origNodes.get(0) == endNode )
                        {
                            int le = origNodes.size()-1;
                            for (l = 0; l < le; l++) {
                                int nFrom = origNodes.get(l);
                                endNode = origNodes.get(l + 1);
                                toPin.routeSegment.addEdgeForNodes(nFrom, endNode);
                            }
                        }
                        // restore the end node to the destination pin's node
                        searchEndNode = lastLegNode;
                        toPin.routeSegment.setToNodeID(searchEndNode);
                    }


                    RouteEdge fromEdge = toPin.routeSegment.get(0);
                    RouteEdge toEdge = toPin.routeSegment.get(toPin.routeSegment.count()-1);

                    // If the start pin's matched edge is not the first route edge (or one of its
                    // merged ends), a link edge from that edge to the search start is prepended
                    // and its length is added to the total.
                    if(    stFromPin.closestNode_edgeID != fromEdge.getEdgeID()
                            && stFromPin.closestNode_edgeID != fromEdge.firstMergedEdgeID
                            && stFromPin.closestNode_edgeID != fromEdge.lastMergedEdgeID )
                    {
                        // Link arc
                        RouteEdge lEdge = new RouteEdge(toPin.routeSegment, stFromPin.closestNode_edgeID, searchStartNode, true);
                        toPin.routeSegment.add(0, lEdge);
                        toPin.routeSegment.totalDistance += lEdge.totalDistance;
                    }

                    // The same check at the end appends a link edge from the search end to the
                    // destination pin's matched edge.
                    if(    toPin.closestNode_edgeID != toEdge.getEdgeID()
                            && toPin.closestNode_edgeID != toEdge.firstMergedEdgeID
                            && toPin.closestNode_edgeID != toEdge.lastMergedEdgeID )
                    {
                        // Link arc
                        RouteEdge lEdge = new RouteEdge(toPin.routeSegment, toPin.closestNode_edgeID, searchEndNode, false);
                        toPin.routeSegment.add(lEdge);
                        toPin.routeSegment.totalDistance += lEdge.totalDistance;
                    }

                    // Read again, because link edges may have replaced the first or last edge.
                    fromEdge = toPin.routeSegment.get(0);
                    toEdge = toPin.routeSegment.get(toPin.routeSegment.count()-1);

                    // Set before calcMiddlePoint runs, so that call already sees the flag for the
                    // final edge.
                    toEdge.middlePointToEnd = true;

                    fromEdge.calcMiddlePoint(stFromPin.mapPos.toStMapPoint(), stFromPin.mapMTPos.toStMapPoint());
                    toEdge.calcMiddlePoint(toPin.mapPos.toStMapPoint(), toPin.mapMTPos.toStMapPoint());

                    // Receives the leg index i.
                    toPin.routeSegment.doPrecalculations(i);

                    {
                        // Azioni da eseguire all'inizio del segmento
                        if( fromEdge.hasMiddlePoint )
                        {
                            // A first maneuver point closer than 100.0 to its edge end gets the
                            // shortest announcement distance.
                            JMapPoint p0 = fromEdge.points.itemAt(fromEdge.middlePointIndex);
                            if( p0.distanceToEnd<100.0 )
                                p0.announcementDistance = JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceLessThan100m;
                        }
                    }
                }

                if ( !toPin.routeSegment.getDestinationWasFound() )
                {
                    // Counts each processed leg that ended without a found destination.
                    result.numOfUnreachableDestinations++;
                }
            }

            // Reached only when no exception occurs; otherwise the stack trace is printed and the
            // result returns with success false, while changes already made to the waypoints
            // remain.
            result.success = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Runs on the UI thread. The nav assistant is only updated after a successful job, when it is
     * idle or a restart is pending, while the delegate is always notified.
     */
    @Override
    protected void onPostExecute(RouteRequestResult result)
    {
        super.onPostExecute(result);
        int pinsCount = sbNaviApplication.wayPoints.size();
        if (result.success && (sbNaviApplication.navAssistant.getState() == NavAssistant.NavAssistantState.NavAssistantStateIdle ||
            sbNaviApplication.navAssistant.getState() == NavAssistant.NavAssistantState.NavAssistantStateRestartPending))
        {
            // Pin 0 has no incoming leg, so its flag is always false; every later leg that has a
            // segment takes the job's hasSb4RData value.
            if (pinsCount > 0)
                sbNaviApplication.wayPoints.get(0).routeSegment.hasSb4RData = false;
            for( int i=1; i<pinsCount; i++ )
            {
                if ( sbNaviApplication.wayPoints.get(i).routeSegment != null )
                    sbNaviApplication.wayPoints.get(i).routeSegment.hasSb4RData = hasSb4RData;
            }
            // The first leg is stored on pin 1, so the assistant is only given a route with at
            // least two waypoints.
            if (pinsCount > 1)
            {
                MapIcon fromPin = sbNaviApplication.wayPoints.get(0);
                MapIcon toPin = sbNaviApplication.wayPoints.get(1);
                // The assistant follows the first leg, which is stored on pin 1.
                sbNaviApplication.navAssistant.route = toPin.routeSegment;
                // A full route that does not start at the current location leaves the assistant
                // paused; a reroute, or a route from the current location, sets it running.
                if ( !fromPin.isCurrentLocation && result.toNodeID < 0 )
                    sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStatePaused);
                else
                    sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
            }
        }

        // Called for every outcome, including early returns and failures.
        if (mDelegate != null) mDelegate.onRouteRequestFinished(result);
    }

    @Override
    protected void onProgressUpdate(RouteRequestProgress... values)
    {
        super.onProgressUpdate(values);
        // Forwards the first progress value, or null when none was given.
        if (mDelegate != null) mDelegate.onRouteRequestProgress(values.length > 0 ? values[0] : null);

    }
}
