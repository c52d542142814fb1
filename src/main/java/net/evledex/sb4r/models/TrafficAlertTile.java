package net.evledex.sb4r.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import net.evledex.ultinavi.datamodels.Point2D;

public class TrafficAlertTile {
	public HashMap<Integer, SegmentInfo> Segments = new HashMap<Integer, SegmentInfo>();	
	public ArrayList<Integer> IDsAdded = null;
	
	public int TileX;
	public int TileY;

	public static int Z = 17;
	/**
	 * 2<<(Z-1) equals 2^Z, so there are 131072 tiles per axis at Z=17.
	 */
	public static int Tow2z = 2<<(Z-1);
	
	public TrafficAlertTile(){
		this.TileX = 0;
		this.TileY = 0;
	}
	
	public TrafficAlertTile(double lat, double lon) {
		setLocation(lat, lon);
	}
	
	public TrafficAlertTile(int tileX, int tileY) {
		this.TileX = tileX;
		this.TileY = tileY;
	}
	
	/**
	 * Linear grid over both axes, not Web Mercator, with Y growing northward. For example, lon 0
	 * gives TileX 65536 and lat 0 gives TileY 65536.
	 */
	public void setLocation(double lat, double lon) {
	    this.TileX = (int)Math.floor( (lon + 180.0) * Tow2z / 360.0 );
	    this.TileY = (int)Math.floor( (lat + 90.0) * Tow2z / 180.0 ); // deg to int y at map zoom		
	} 
	
	public static String getKey(int tileX, int tileY) {
		return String.format("%d:%d", tileX, tileY);
	}
	
	public String toKey() {
		return getKey(TileX, TileY);
	}
	
	public void updateSegments(HashMap<Integer, SegmentInfo> segs) {		
	    // grab the IDs to potentialy keep
	    Set<Integer> idsToKeep = this.Segments.keySet();
	    Set<Integer> idsToUpd = segs.keySet();
	    Set<Integer> ids = new HashSet<Integer>(idsToKeep);	    
	    
		// the current IDs that are not in the update
		ids.removeAll(idsToUpd);
		
		// the updated IDs that are not yet present: the newly added segments
	    ids = new HashSet<Integer>(idsToUpd);    
	    // IDs present in the update but not currently held.
	    ids.removeAll(idsToKeep);
		if (ids.size() > 0)
			this.IDsAdded = new ArrayList<Integer>(ids);
		
	    // now update this tile's segments
	    this.Segments.clear();
		this.Segments.putAll(segs);				
	}
	
	/**
	 * Bottom-left corner as X = longitude, Y = latitude; pointTR is the bottom-left of the next
	 * tile diagonally.
	 */
	public Point2D pointBL() {
		Point2D p = new Point2D();
		p.X = (float) ((-180.0 + this.TileX * 360.0 / Tow2z));
		p.Y = (float) (-90.0 + this.TileY * 180.0 / Tow2z );
		return p;
	}
	
	public Point2D pointTR() {
		Point2D p = new Point2D();
		p.X = (float) ((-180.0 + (this.TileX+1) * 360.0 / Tow2z));
		p.Y = (float) (-90.0 + (this.TileY + 1) * 180.0 / Tow2z );
		return p;
	}
}
