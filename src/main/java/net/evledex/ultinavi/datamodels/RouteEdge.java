/*
 * Represents one route edge, loading its geometry and attributes from native code through
 * JNIBridge, either by from and to node IDs or by edge ID and way ID. Each load fills the point
 * list and builds a JRoutingEdge from the native result. It also records the edge in mergedEdgeIDs
 * through setEdgeID and adds the edge's distance to a per-routing-class total. calcMiddlePoint can
 * later insert an extra point, which changes what getLastPoint returns when middlePointToEnd is
 * set.
 */
package net.evledex.ultinavi.datamodels;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.readEdgePointsResult;

public class RouteEdge {


	private int _edgeID;
	private int _edgeWayID;
	private byte _routingClass;
	
	RouteSegment segmentCollection;		// link to the segment we hold this edge
	public int fromNodeID;
	public int toNodeID;
	public JRoutingEdge edge;
	public JMapPointsCollection points;
	/**
	 * Maps each routing class number to the summed distance loaded for that class; setEdge can
	 * also add a class with 0.
	 */
	public HashMap<Integer, Double> routingClasses = new HashMap<Integer, Double>();
	public double totalDistance;
	public double estimatedTime;
	public int labelId;
	public String label;
	public boolean hasMiddlePoint;
	public boolean middlePointToEnd;
	public int middlePointIndex;
	public int firstMergedEdgeID;	// the very first copy of this edge
	public int lastMergedEdgeID;	// the very last copy of this edge
	/**
	 * One entry per non-negative edge ID passed to setEdgeID, keeping that call's way ID, routing
	 * class and distance.
	 */
	public class MergedEdgeInfo {
		public int EdgeID;
		public int EdgeWayID;
		public byte RoutingClass;
		public double Distance;
		public MergedEdgeInfo (int anEdgeID, int anEdgeWayID, byte aRoutingClass, double aDistance) {
			this.EdgeID = anEdgeID;
			this.EdgeWayID = anEdgeWayID;
			this.RoutingClass = aRoutingClass;
			this.Distance = aDistance;
		}
	}
	public ArrayList<MergedEdgeInfo> mergedEdgeIDs;
	
	/**
	 * Multiplying km/h by this gives m/s; for example, 36 km/h × 0.2778 = 10 m/s.
	 */
	static final double KMPH_TO_METERSPERSECOND =  0.27777777777777777777777777777778; // 1/3.6
	
	// CONSTRUCTOR
	//
	public RouteEdge (RouteSegment collection, int fromNodeID, int toNodeID) {
		this.hasMiddlePoint=false;
		this.middlePointToEnd=false;
		this.points = new JMapPointsCollection();
		this.totalDistance=0.0f;
		this.estimatedTime=0.0f;
		
		this.segmentCollection = collection;
		this.fromNodeID = fromNodeID;
		this.toNodeID = toNodeID;
		this.labelId = -1;
		// This call runs before mergedEdgeIDs is created below; it succeeds only because an ID of
		// -1 skips the list add.
		this.setEdgeID (-1, 0, (byte)0, 0.0);
		this.setFirstMergedEdgeID(-1);
		this.setLastMergedEdgeID(-1);
		this.mergedEdgeIDs = new ArrayList<MergedEdgeInfo>();
		// Must exist before the read below runs, because that read adds this edge's distance into
		// the map.
		this.routingClasses = new HashMap<Integer, Double>();
		
		// Read the map points
		this.readEdgePoints();
	}
	
	public RouteEdge (RouteSegment collection, int edgeID, int edgeWayID, Boolean reverseLookup) {
		this.hasMiddlePoint=false;
		this.middlePointToEnd=false;
		this.points = new JMapPointsCollection();
		this.totalDistance=0.0f;
		this.estimatedTime=0.0f;
		
		this.segmentCollection = collection;
		this.labelId = -1;
		// Same ordering as the other constructor: the -1 ID keeps setEdgeID away from the
		// still-null mergedEdgeIDs.
		this.setEdgeID (-1, 0, (byte)0, 0.0);
		this.firstMergedEdgeID = -1;
		this.lastMergedEdgeID = -1;
		// Here routingClasses keeps its field initializer. The following read receives the
		// absolute edge ID, so any sign must be restored afterwards with setEdgeID.
		this.mergedEdgeIDs = new ArrayList<MergedEdgeInfo>();		
		
		// Read the edge map points
		this.readEdgeID(Math.abs(edgeID), edgeWayID, reverseLookup);		
	}
	
	//PROPERTIES
	//
	public RouteSegment getSegmentCollection() {
		return segmentCollection;
	}

	public void setSegmentCollection(RouteSegment segment) {
		this.segmentCollection = segment;
	}
	
	public int getEdgeID() {
		return _edgeID;
	}
	public int getEdgeWayID() {
		return _edgeWayID;
	}
	public byte getRoutingClass() {
		return _routingClass;
	}
	
	/**
	 * Overwrites the current ID fields but appends to mergedEdgeIDs for each non-negative ID, so
	 * repeated calls build up a history that matchedEdgeID searches. Duplicate IDs are not
	 * filtered out.
	 */
	public void setEdgeID (int aEdgeID, int aEdgeWayID, byte aRoutingClass, double aDistance) {
		this._edgeID = aEdgeID;
		this._edgeWayID = aEdgeWayID;
		this._routingClass = aRoutingClass;
		
		// Add the coded edgeID-wayID to the list of mergedEdgeIDs
		if (aEdgeID>=0) {
			mergedEdgeIDs.add(new MergedEdgeInfo(aEdgeID, aEdgeWayID, aRoutingClass, aDistance));
		}
	}
	
	public int getFirstMergedEdgeID() {
		return firstMergedEdgeID;
	}
	public void setFirstMergedEdgeID(int firstMergedEdgeID) {
		this.firstMergedEdgeID = firstMergedEdgeID;
	}
	
	public int getLastMergedEdgeID() {
		return lastMergedEdgeID;
	}
	public void setLastMergedEdgeID(int lastMergedEdgeID) {
		this.lastMergedEdgeID = lastMergedEdgeID;
	}
	
	public HashMap<Integer, Double> getRoutingClasses() {
		return routingClasses;
	}
	public void setRoutingClasses(HashMap<Integer, Double> routingClasses) {
		this.routingClasses = routingClasses;
	}
	
	
	public int getFromNodeID() {
		return this.fromNodeID;
	}
	
	public void setFromNodeID(int fromNodeID) {
		this.fromNodeID = fromNodeID;
	}
	
	public int getToNodeID() {
		return this.toNodeID;
	}
	
	public void setToNodeID(int toNodeID) {
		this.toNodeID = toNodeID;
	}
	
	public JRoutingEdge getEdge() {
		return this.edge;
	}
	
	/**
	 * Registers the new edge's routing class with distance 0 only if the class is absent, so an
	 * existing total is kept.
	 */
	public void setEdge(JRoutingEdge e) {
		this.edge = e;
		Integer routingClassInt = (int)e.routingClass;
		if (!this.routingClasses.containsKey(routingClassInt)) {
			Double d = 0.0d;
			this.routingClasses.put(routingClassInt, d);
		}
	}
	
	public JMapPointsCollection getPoints() {
		return this.points;
	}

	public void setPoints(JMapPointsCollection points) {
		this.points = points;
	}
	
	public double getTotalDistance() {
		return this.totalDistance;
	}
	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}
	
	public Boolean getHasMiddlePoint() {
		return this.hasMiddlePoint;
	}
	public void setHasMiddlePoint(Boolean newValue) {
		this.hasMiddlePoint = newValue;
	}
	
	public Boolean getMiddlePointToEnd() {
		return this.middlePointToEnd;
	}
	public void setMiddlePointToEnd(Boolean newValue) {
		this.middlePointToEnd = newValue;
	}
	
	public int getMiddlePointIndex() {
		return this.middlePointIndex;
	}
	public void setMiddlePointIndex(int middlePointIndex) {
		this.middlePointIndex = middlePointIndex;
	}
	
	public int getLabelId() {
		return this.labelId;
	}
	public void setLabelId(int newLabelId) {
		this.labelId = newLabelId;
	}
	
	public String getLabel() {
		return this.label;
	}
	public void setLabel(String newString) {
		this.label = newString;
	}
	
	public double getEstimatedTime() {
		return this.estimatedTime;
	}
	public void setEstimatedTime (double newValue) {
		this.estimatedTime = newValue;
	}
	
	//PRIVATE METHODS
	//
	// Reads the points and edge data between fromNodeID and toNodeID.
	void readEdgePoints() {
		
		this.totalDistance=0.0f;
		this.estimatedTime=0.0f;
		readEdgePointsResult result = new readEdgePointsResult();		
		// The native call returns the points and fills result as an out-parameter, which the steps
		// below then read.
		stMapPoint anArray [] = JNIBridge.readEdgePoints(this.fromNodeID, this.toNodeID, result);
		// Clears the list before appending, so reloading does not duplicate points.
		this.points.empty();
		
		// Adds all points to the edge...
		for (stMapPoint aPoint:anArray) {
			this.points.addMapPoint(aPoint);
		}
    	
    	JRoutingEdge aRoutingEdge = new JRoutingEdge();
    	aRoutingEdge.NodeFrom = result.edgeNodeFrom;
    	aRoutingEdge.NodeTo = result.edgeNodeTo;
    	aRoutingEdge.wayID = result.edgeWayID;
    	aRoutingEdge.Weight = result.edgeWeight;
    	aRoutingEdge.flags = result.edgeFlags;
    	aRoutingEdge.routingClass = result.edgeRoutingClass;
    	this.edge = aRoutingEdge;

    	this.totalDistance = result.totalDistance;
    	
    	// Adds this edge to mergedEdgeIDs unless the native edgeID is negative.
    	this.setEdgeID (result.edgeID, result.edgeWayID, result.edgeRoutingClass, result.totalDistance);
    	labelId = result.labelId;
    	label = result.label;
    	// Falls back to a resource string when the native result has no label.
    	if (label == null) {
    		label = sbNaviApplication.getResString(R.string.unknown_road);
    	}
    	
    	// Adds to the class's running total rather than replacing it. For example, two loads of
    	// class-3 edges of 120 and 80 leave the class-3 total at 200.
    	Integer routingClassInt = (int)aRoutingEdge.routingClass;
    	Double d = this.routingClasses.get(routingClassInt);
    	if (d==null) d = 0.0d;
    	d += this.totalDistance;
    	this.routingClasses.put(routingClassInt, d);
	}
	
	// This one reads points from edgeID and wayID.
	// IMPORTANT: edgeID is an absolute value!! Use setEdgeID to set the sign.
	void readEdgeID(int edgeID, int wayID, Boolean reverseLookup) {
		
		// Follows the same steps as readEdgePoints; only the native lookup and the logging differ.
		Log.i("readEdgeID", String.format("{%d : %d}", edgeID, wayID));
		
		this.totalDistance=0.0f;
		this.estimatedTime=0.0f;
		readEdgePointsResult result = new readEdgePointsResult();		
		// reverseLookup is passed straight to native code, which decides what it changes.
		stMapPoint anArray [] = JNIBridge.readEdgeID(edgeID, wayID, reverseLookup, result);
		Log.i("JNIBridge", "readEdgeID: OK");
		this.points.empty();
		
		// Adds all points to the edge...
		for (stMapPoint aPoint:anArray) {
			this.points.addMapPoint(aPoint);
		}
    	
    	JRoutingEdge aRoutingEdge = new JRoutingEdge();
    	aRoutingEdge.NodeFrom = result.edgeNodeFrom;
    	aRoutingEdge.NodeTo = result.edgeNodeTo;
    	aRoutingEdge.wayID = result.edgeWayID;
    	aRoutingEdge.Weight = result.edgeWeight;
    	aRoutingEdge.flags = result.edgeFlags;
    	aRoutingEdge.routingClass = result.edgeRoutingClass;
    	this.edge = aRoutingEdge;

    	this.totalDistance = result.totalDistance;
    	    	
    	this.setEdgeID (result.edgeID, result.edgeWayID, result.edgeRoutingClass, result.totalDistance);
    	labelId = result.labelId;
    	label = result.label;
    	if (label == null) {
    		label = sbNaviApplication.getResString(R.string.unknown_road);
    	}    
    	
    	Integer routingClassInt = (int)aRoutingEdge.routingClass;
    	Double d = this.routingClasses.get(routingClassInt);
    	if (d==null) d = 0.0d;
    	d += this.totalDistance;
    	this.routingClasses.put(routingClassInt, d);
	}	
	
	//PUBLIC METHODS
	//
	public void calcMiddlePoint(stMapPoint p, stMapPoint previousEdgePoint) {
		
		// 1. Find out where's the middle point
		int c = points.count();
		// Scans consecutive point pairs and stops at the first segment that contains p.
		// middlePointIndex is the index of that segment's end point, so for points A, B, C with p
		// on B–C, i is 2 and the list becomes A, B, p, C.
		for (int i=1; i<c; i++) {
			JMapPoint thisPoint = points.itemAt(i-1);
			JMapPoint nextPoint = points.itemAt(i);
			if (p.BelongsToLine(thisPoint.point, nextPoint.point)) {
				hasMiddlePoint = true;
				middlePointIndex = i;
				break;
			}
		}
		
		// The insertion grows the list by one, shifting every point from middlePointIndex onward
		// up by one index.
		if (hasMiddlePoint) {
			// Add a whole new point at this index (the middle of the segment)
			//
			JMapPoint middlePoint = new JMapPoint(p);
			points.add(middlePointIndex, middlePoint);
		}
	}
	
	public Boolean matchedEdgeID(int edgeID) {
		
    	// Compares edge IDs only and ignores way IDs; any recorded ID matches, including earlier
    	// merged ones.
    	for (MergedEdgeInfo em: mergedEdgeIDs) {

    		if (em.EdgeID == edgeID) {
    			return true;
    		}
    	}			

		return false;
	}
	
	public JMapPoint getLastPoint() {
		
		JMapPoint result = null;
		
		// An empty point list gives null instead of throwing.
		if (points.count()==0) return null;
		// When the middle point counts as the end, this returns the inserted point at
		// middlePointIndex rather than the list's last point.
		if (hasMiddlePoint && middlePointToEnd) result=points.itemAt(middlePointIndex); else
			result=points.itemAt(points.count()-1);
		
		return result;
	}
	
}
