/*
 * Keeps tiles keyed by "x:y" strings and merges their segments into one map. Callers add tiles
 * with addTileIfNotAlready, feed each tile's segments through updateSegments, then call
 * consolidateTrafficData. That call rebuilds the merged segment map and ID set, hands the map to
 * the native bridge, and works out which segments raise alerts. It then reports those alerts to
 * the listener, along with which of them are new.
 */
package net.evledex.sb4r.models;

import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.evledex.ultinavi.util.JNIBridge;

public class TrafficAlertTilesCollection extends HashMap<String, TrafficAlertTile> {
	private static final String TAG = "Sb4R.Tiles";
	
	public TrafficAlertTilesListener delegate;
	public HashMap<Integer, SegmentInfo> Segments = new HashMap<Integer, SegmentInfo>();
	public HashSet<Integer> IDsAdded = null;
	public HashSet<Integer> IDsAlerts = null;
	
	public TrafficAlertTilesCollection() { 
		this.delegate = null;
	}
	
	public TrafficAlertTilesCollection(TrafficAlertTilesListener delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Returns the new tile only when its key was absent; null means a tile already exists and is
	 * left untouched.
	 */
	public TrafficAlertTile addTileIfNotAlready(int tileX, int tileY) {
		TrafficAlertTile tile = new TrafficAlertTile(tileX, tileY);
		String key = tile.toKey();
		if (!this.containsKey(key)) {
			this.put(key, tile);
			return tile;
		}
		return null;
	}
	
	/**
	 * Segments for a tile that has not been added yet are dropped silently.
	 */
	public void updateSegments(int tileX, int tileY, HashMap<Integer, SegmentInfo> segs) {
		String key = TrafficAlertTile.getKey(tileX, tileY);
		if (this.containsKey(key)) {
			TrafficAlertTile tile = this.get(key);
			tile.updateSegments(segs);
		}
	}
	
	public void consolidateTrafficData() {
		HashMap<Integer, SegmentInfo> newSegs = new HashMap<Integer, SegmentInfo>();
        HashSet<Integer> idsAdd = new HashSet<Integer>();
        
		for(TrafficAlertTile tile : this.values()) {			
			// If a segment ID sits in several tiles, the tile iterated last wins, because putAll
			// overwrites.
			newSegs.putAll(tile.Segments);

			for(SegmentInfo s : tile.Segments.values()) {
				if (s.ID == 0)
					Log.i(TAG, "000000000000");
				idsAdd.add(s.ID);					
			}
		}

		this.Segments = newSegs;	
		this.IDsAdded = idsAdd;
		JNIBridge.updateLocalTrafficData(this.Segments);
		
		// compute the list of IDs that raise alerts
		HashSet<Integer> idsAlerts = new HashSet<Integer>();
		Set<Integer> ids = this.Segments.keySet();
		Iterator<Integer> iter = ids.iterator();		
        while(iter.hasNext()) {
        	Integer segId = iter.next();
        	SegmentInfo segment = this.Segments.get(segId);
        	if (segment.RaiseAlertFlag)
        		idsAlerts.add(segId);
        }
        
        // On the first call previousAlerts is null, so every current alert counts as added; for
        // example, previous {5} and current {5,9} give added {9}.
        HashSet<Integer> previousAlerts = this.IDsAlerts;
        this.IDsAlerts = idsAlerts;
        
		if (this.delegate != null) {
			// compute the list of alert IDs that are new since the previous update
			HashSet<Integer> bcAdd = new HashSet<Integer>(this.IDsAlerts);
			if (previousAlerts != null)
				bcAdd.removeAll(previousAlerts);
			
			this.delegate.trafficAlertTilesUpdated(this, this.Segments.size(), previousAlerts, this.IDsAlerts, bcAdd);
		}
	}
}
