package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.sb4r.models.RoutingSegmentInfo;
import net.evledex.ultinavi.classes.SbGeometry;

/**
 * Ordered list of route edges with running distance and time totals. doPrecalculations must run
 * after all edges are added, because it rebuilds the totals from the edge geometry.
 */
public class RouteSegment extends ArrayList<RouteEdge> {

	private static final long serialVersionUID = 6105552418834112990L;

	int		fromNodeID;
	int		toNodeID;
	
	public double totalDistance;
	public double totalEstimatedTime;
	
	Boolean	destinationWasFound;
	
	public Boolean hasSb4RData = false;

    private static final String TAG = "RouteCalculations";
    private static final boolean enableDebugLog = false;
    
    /**
     * Road classes equal to or above this value get FUDGE_FACTOR extra seconds per merged edge in
     * doPrecalculations.
     */
    private static final int	MINIMUM_ROAD_CLASS_FOR_FUDGING = 5;	// anything above will have leway for turns
    private static final int	FUDGE_FACTOR = 4; // an additionnal factor in seconds for each turn
	
	public RouteSegment() {
		// Super
		super();
		// Init property variables
		totalDistance = 0.0;
		totalEstimatedTime = 0.0;
		// Clear
		destinationWasFound = false;
		// Sets both node IDs to -1, so a fresh segment has no from or to node.
		empty();
	}
	
	public double getTotalDistance() {
		return totalDistance;
	}
	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}
	public double getTotalEstimatedTime() {
		return totalEstimatedTime;
	}
	public void setTotalEstimatedTime(double totalEstimatedTime) {
		this.totalEstimatedTime = totalEstimatedTime;
	}
	public int getFromNodeID() {
		return fromNodeID;
	}
	public void setFromNodeID(int fromNodeID) {
		this.fromNodeID = fromNodeID;
	}
	public int getToNodeID() {
		return toNodeID;
	}
	public void setToNodeID(int toNodeID) {
		this.toNodeID = toNodeID;
	}
	public Boolean getDestinationWasFound() {
		return destinationWasFound;
	}
	public void setDestinationWasFound(Boolean destinationWasFound) {
		this.destinationWasFound = destinationWasFound;
	}
	
	// //////////////////////
	public void empty() {
		fromNodeID = -1;
		toNodeID = -1;
		clear();
		totalDistance = 0;
		totalEstimatedTime = 0;
	}
	
	public int count() {
		return size();
	}
	
	public RouteEdge itemAt(int index) {
		return get(index);
	}

	// Link the seuqence of edges and the seuqence of points
	public RouteEdge addEdgeForNodes(int theFromNodeID, int theToNodeID) {
		RouteEdge anEdge = new RouteEdge(this, theFromNodeID, theToNodeID);
		if (count() == 0) {
			add(anEdge);
		} else {
			// We need to check if vertex has the same name than the previous one
			// If so, we will extend the first vertex instead of adding a new one
			// (e.g. crossroads that are divided in several edges)
			
			int nbEdgesInRouteSegment = count();
			RouteEdge previousEdge = itemAt(nbEdgesInRouteSegment - 1);
			
			if ((previousEdge.labelId >= 0) && (previousEdge.labelId == anEdge.labelId)) {
				// Concatenate the two edges if they are connected
				stMapPoint previousPoint = previousEdge.points.itemAt(previousEdge.points.count() - 1).point;
				stMapPoint currentPoint = anEdge.points.itemAt(0).point;

				// Squared distance under 0.01 means the end points are closer than 0.1 in the
				// points' own coordinate units.
				if ((previousPoint.x - currentPoint.x) * (previousPoint.x - currentPoint.x) + (previousPoint.y - currentPoint.y)
						* (previousPoint.y - currentPoint.y) < 0.01) {
					// Concatenate edges in segments : save into previous edge, and discard new one
					totalDistance -= previousEdge.totalDistance;
					// Integrate edge's distance
					previousEdge.totalDistance += anEdge.totalDistance;
					// Add edge's points
					for (int i = 1; i < anEdge.points.count(); i++) {
						// All points except first one that is already in previous
						previousEdge.points.addMapPoint(anEdge.points.itemAt(i).point);
					}

					// Merged info for further analysis : First & last
					if (previousEdge.firstMergedEdgeID < 0) {
						previousEdge.firstMergedEdgeID = previousEdge.getEdgeID();
					}
					previousEdge.lastMergedEdgeID = anEdge.getEdgeID();
					// Update the edge ID of the merged edge
					previousEdge.setEdgeID(anEdge.getEdgeID(), anEdge.getEdgeWayID(), anEdge.getRoutingClass(), anEdge.totalDistance);
					
					
					// Update routing classes information in previous edge
					Integer routingClass = (int)anEdge.edge.routingClass;
					// routingClasses maps each routing class to the distance driven in it, summed
					// over all merged edges.
					Double routingClassDist = previousEdge.routingClasses.get(routingClass);
										
					if (routingClassDist == null) {
						routingClassDist = 0.0;
					}
					
					previousEdge.routingClasses.put(routingClass, routingClassDist + anEdge.totalDistance);
					
					// Set current to previous
					anEdge = previousEdge;
				} else {
					add(anEdge);
				}
			} else {
				add(anEdge);
			}
		}
		
		totalDistance += anEdge.totalDistance;
		return anEdge;
	}

	// Do pre-calculations on points
    public void doPrecalculations(int transportMode) {

    	// Reused for every point; a new copy is stored on each point.
    	stMapPoint wgsPoint = new stMapPoint();
    	stMapPoint mercatorPoint = new stMapPoint();
    	
    	// For all edges
    	for (int eI = 0; eI < count(); eI++) {
    		RouteEdge edge = itemAt(eI);
    		
    		// For all points
    		JMapPoint previousPoint = null;
    		// previousPoint restarts for each edge, so the first point of an edge gets its heading
    		// only once the second point is seen. An edge with a single point gets no heading
    		// here.
    		for (int pI = 0; pI < edge.points.count(); pI++) {
    			JMapPoint point = edge.points.itemAt(pI);
    			
    			// Mercator points
    			wgsPoint.x = point.point.x; 
    			wgsPoint.y = point.point.y;
    			
    			SbGeometry.wgs2mt(wgsPoint, mercatorPoint);
    			    			
    			point.mtPoint = new stMapPoint(mercatorPoint);
    			
    			// Heading
    			if (previousPoint != null) { // We have a last position
    				
    				stMapPoint dirVec = new stMapPoint();
    				
    				dirVec.x = point.mtPoint.x - previousPoint.mtPoint.x;
    				dirVec.y = point.mtPoint.y - previousPoint.mtPoint.y;
    					
    				double dirAngle = SbGeometry.geomVec2Angle(dirVec);
    				// Turns the radian angle into a compass-style heading in degrees. For example,
    				// a dirAngle of 0 gives 450, reduced to 90; a dirAngle of pi/2 gives 360,
    				// which is kept, so the range is 0 to 360 inclusive.
    				double heading = 450.0 - dirAngle * 180 / Math.PI;
    				
    				
    				while (heading < 0) {
    					heading += 360.0;
    				}
    				while (heading > 360) {
    					heading -= 360.0;
    				}
    					
    				// Both points get the heading of the step between them, so an edge's first
    				// point takes its first step's heading and the others take the heading of the
    				// step that arrives at them.
    				previousPoint.heading = heading;
    				point.heading = previousPoint.heading;
    			} // End if has last position
    			
    			// Set as last position
    			previousPoint = point;
    		}// End all points
    	}// End all edges
    	
    	// Turn Angle
    	JMapPoint previousPoint = null;
    	for (int eI = 0; eI < count(); eI++) {
    		RouteEdge edge = itemAt(eI);
    		
    		// For all points
    		for (int pI = 0; pI < edge.points.count(); pI++) {
    			JMapPoint point = edge.points.itemAt(pI);
    			
    			
    			// Turn angle
    			if (previousPoint != null) { // We have a last position
    				double deltaHeading = point.heading - previousPoint.heading;
    				// Brings the difference into -180..180. For example, 10 - 350 = -340 becomes
    				// +20, a small right turn rather than a large left one.
    				while (deltaHeading < -180) {
    					deltaHeading += 360;
    				}
    				while (deltaHeading > 180) {
    					deltaHeading -= 360;
    				}
    				
    				// The turn angle is in the last point (because after previous mid-edge)
    				if (pI == 0) {
    					// At a new edge's first point, the junction turn is stored on the previous
    					// edge's last point.
    					previousPoint.turnAngle = deltaHeading;
    				} else {
    					point.turnAngle = deltaHeading;
    				}
    				
    			} // End if has last position
    			
    			// Set as last position
    			previousPoint = point;
    			
    		}// End all points
    	}// End all edges
    	
    	double turnAngle;
    	
    	// Turn intensity
    	for (int eI = 0; eI < count(); eI ++) {
    		RouteEdge edge = itemAt(eI);

    		for (int pI = 0; pI < edge.points.count(); pI ++) {
        		JMapPoint point = edge.points.itemAt(pI);

        		// The absolute angle picks the intensity band, and the sign of the raw angle picks
        		// the direction. Negative means left.
        		turnAngle = Math.abs(point.turnAngle);

        		if (turnAngle < JMapPoint.RoadTurnIntensityThreshold.RoadTurnThresholdSoft.toInt()) {
        			point.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensityStraight;
        		} else if (turnAngle < JMapPoint.RoadTurnIntensityThreshold.RoadTurnThresholdNormal.toInt()) {
        			point.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensitySoft;
        		} else if (turnAngle < JMapPoint.RoadTurnIntensityThreshold.RoadTurnThresholdHard.toInt()) {
        			point.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensityNormal;
        		} else {
        			point.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensityHard;
        		}
        		
        		// Angles under the soft threshold count as straight for both intensity and
        		// direction.
        		if (turnAngle < JMapPoint.RoadTurnIntensityThreshold.RoadTurnThresholdSoft.toInt()) {
        			point.turnDirection = JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight;
        		} else if (point.turnAngle < 0) {
        			point.turnDirection = JMapPoint.RoadTurnDirection.RoadTurnDirectionLeft;
        		} else {
        			point.turnDirection = JMapPoint.RoadTurnDirection.RoadTurnDirectionRight;
        		}
    		}//End for all points with turn intensity
    	}//End for all edges with turn intensity
    	

    	//Distance & Distance from start /end / Time remainings along a route
    	
    	double distCurrent;
    	// Both totals are rebuilt here from scratch, replacing the running values kept by
    	// addEdgeForNodes.
    	totalDistance = 0.0;
    	totalEstimatedTime = 0.0;
    	
    	boolean hasTrafficInfos = (sbNaviApplication.routingSegmentInfos.size() > 0);
    	
        // for all edges
    	for (int i = 0; i < count(); i ++) {
    		RouteEdge edge = itemAt(i);
    		// distanceFromStart and distanceToEnd are measured within the edge, not along the
    		// whole segment.
    		distCurrent = 0.0;
    		previousPoint = null;
    		// for all points
    		for (int j = 0; j < edge.points.count(); j ++) {
    			JMapPoint point = edge.points.itemAt(j);
    			if (previousPoint != null) {
    				// Distance from previous
    				distCurrent += (SbGeometry.mapDistance(point.point, previousPoint.point));
    				// Distance from start
    				point.distanceFromStart = distCurrent;
    			} else {
    				// Then this is the first point
    				point.distanceFromStart = 0.0;
    			}
    			// Set as previous point
    			previousPoint = point;
    		}
    		// Set total distance for the edge
    		edge.totalDistance = distCurrent;
    		// Distance to end
    		for (int j = 0; j < edge.points.count(); j ++) {
    			JMapPoint point = edge.points.itemAt(j);
    			// Distance to end
    			point.distanceToEnd = (edge.totalDistance - point.distanceFromStart);
    		}// End For all points
    		// If this is a mid-edge update the total distance
    		if (edge.hasMiddlePoint == true) {
    			// We need to adjust the total distance of it
    			if (edge.middlePointToEnd == true) {
    				// Distance from start
    				edge.totalDistance = edge.points.itemAt(edge.middlePointIndex).distanceFromStart;
    			} else {
    				// Distance to end
    				edge.totalDistance = edge.points.itemAt(edge.middlePointIndex).distanceToEnd;
    			}
    		}
    		// Add this edge distance to the total
    		totalDistance += edge.totalDistance;
    		
    		// Estimated time travel for the edge

    	    edge.estimatedTime = 0.0;
            for (RouteEdge.MergedEdgeInfo mEdge : edge.mergedEdgeIDs) {
            	double avgSpeedKMH = 1.0;
            	// Classes 23 and above keep 1 km/h. Otherwise the speed comes from the class table
            	// at index RoutingClass - 1.
            	if (mEdge.RoutingClass < 23) {
            		avgSpeedKMH = SbGeometry.dijkstra_SpeedsKMH[mEdge.RoutingClass-1];
            	}
            	
            	// Get the average speed for the current edge, if one is specified
        	    	if (hasTrafficInfos == true) {
        	    		if (sbNaviApplication.routingSegmentInfos.containsKey(mEdge.EdgeID)) {
        	    			RoutingSegmentInfo rtSegmentInfo = sbNaviApplication.routingSegmentInfos.get(mEdge.EdgeID);        	    			
        	    			// A negative EdgeWayID selects the reverse-direction traffic fields.
        	    			int currentTrafficLoadIndex = (mEdge.EdgeWayID < 0) ? 
        	    					rtSegmentInfo.ReverseTrafficLoadIndex :
        	    					rtSegmentInfo.TrafficLoadIndex;        	    			
        	    			// A negative load index leaves the class speed unchanged.
        	    			if (currentTrafficLoadIndex >= 0) {
        	    				avgSpeedKMH *= RoutingSegmentInfo.speedFactor(currentTrafficLoadIndex);
        	    			}
        	    		}
        	    	}

                // Multiplying by 5/18 turns km/h into m/s. For example, 500 m at 36 km/h is 500 /
                // 10 = 50 s, plus 4 s when the class is 5 or higher, giving 54 s.
                double edgeTime = mEdge.Distance / (avgSpeedKMH * (5.0 / 18.0));
                
                // We add a fixed fudge factor for the turns on the road.
                // Here we are using Road Classes with a class >= threshold
                // to identify the roads that get it.

                if (mEdge.RoutingClass >= MINIMUM_ROAD_CLASS_FOR_FUDGING) {
                	edgeTime += FUDGE_FACTOR; // add the fudge factor
                }
                
                // Edge Time (in seconds)
                edge.estimatedTime += edgeTime;
            }        
            
            // Increase the total estimated time
            totalEstimatedTime += edge.estimatedTime;
            
            // Assistance points
    		// If the edge IS SHORT
    		if (edge.totalDistance < 100.0) {
    			// AND long enough : announcement at the 2nd point
                if ((edge.totalDistance > 5.0)) {
                	// Announcement at 2nd point
                	edge.points.itemAt(1).announcementDistance = JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistanceLessThan100m;
                }
    		} else {
        		// Only the first pair of points that straddles 100 m before the edge end gets an
        		// inserted point. The loop stops right after the insert, so the shifted indexes
        		// are never read again.
        		boolean assistancePointDetected = false;
        		for (int j = 1; (j < edge.points.count()) && !assistancePointDetected; j ++){
        			JMapPoint previousPoint1 = edge.points.itemAt(j-1);
        			JMapPoint currentPoint1 = edge.points.itemAt(j);
        			// If we shall add an assistance point
        			if ((previousPoint1.distanceToEnd >= 100.0) && 
        				(currentPoint1.distanceToEnd <= 100.0)) {
        				// Create the point
        				JMapPoint newPoint;
        				// Get the point exactly at the edge separation
        				double distanceToEdgeEdge = previousPoint1.distanceToEnd - 100.0;
        				double edgeDistance = previousPoint1.distanceToEnd - currentPoint1.distanceToEnd;
        				// Fraction of the step from previousPoint1 toward currentPoint1. For
        				// example, distances to end of 150 and 50 give (150 - 100) / 100 = 0.5,
        				// which is the midpoint.
        				double edgeRatioForAssistance = distanceToEdgeEdge / edgeDistance;
        				// Create the new point
        				stMapPoint newPointCoord = new stMapPoint();
        				// Interpolated linearly in the stored coordinates, and then given its own
        				// Mercator point.
        				newPointCoord.x = previousPoint1.point.x + ((currentPoint1.point.x - previousPoint1.point.x) * edgeRatioForAssistance);
        				newPointCoord.y = previousPoint1.point.y + ((currentPoint1.point.y - previousPoint1.point.y) * edgeRatioForAssistance);
						// Mercator
						stMapPoint newMercatorPoint = new stMapPoint();
        				SbGeometry.wgs2mt(newPointCoord, newMercatorPoint);

        				newPoint = new JMapPoint(newPointCoord);
        				newPoint.mtPoint = newMercatorPoint;
        				newPoint.heading = previousPoint1.heading;
        				newPoint.turnAngle = 0;
        				newPoint.turnDirection = JMapPoint.RoadTurnDirection.RoadTurnDirectionStraight;
        				newPoint.turnIntensity = JMapPoint.RoadTurnIntensity.RoadTurnIntensityStraight;
        				newPoint.announcementDistance = JMapPoint.AssistanceAnnouncementDistance.AssistanceAnnouncementDistance100m;

        				double distanceToPrevious = SbGeometry.mapDistance(newPoint.point, previousPoint1.point);
        				double distanceToCurrent = SbGeometry.mapDistance(newPoint.point, currentPoint1.point);
        				// The new point's distances are measured from the real geometry, not
        				// copied from the 100 m target. edge.totalDistance is not changed by the
        				// insert.
        				newPoint.distanceFromStart = previousPoint1.distanceFromStart + distanceToPrevious;
        				newPoint.distanceToEnd = currentPoint1.distanceToEnd + distanceToCurrent;
        				// We add the new point in the edge
        				edge.points.add(j, newPoint);
        				assistancePointDetected = true;
        				// Update the mid-point index
        				if (edge.hasMiddlePoint == true && j <= edge.middlePointIndex) {
        					edge.middlePointIndex ++;
        				}
        			}
        		}
    		} // end if small edge or not
    	} // End for all edges in Route Segment
        
    } // End do precalculations

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
    
} // End Route Segment
