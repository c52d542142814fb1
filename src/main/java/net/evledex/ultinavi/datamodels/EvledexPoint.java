/*
 * A logged point on a route: its own copy of a Location, two integer info codes, the side of the
 * road, an entry kind and optional text. The nested enums turn stored integers back into constants
 * and fall back to the first constant for unknown values.
 */
package net.evledex.ultinavi.datamodels;

import android.location.Location;

public class EvledexPoint
{
    
	//Coordinates of the point (WGS84) + last reported heading
	public Location location;
	public boolean checked;
	
	/**
	 * Left or right on the road
	 */
	public EvledexPointDirection direction;
	
	/**
	 * Kind of log entry
	 */
	public EvledexLogEntryType entryType;
	
	public String text = null;
	
	public int mainInfo;
	public int subInfo;
	
	public enum EvledexLogEntryType
	{
	    Location,
	    POI,
	    Info;
	    /**
	     * Unknown codes fall back to Location, e.g. 7 gives Location.
	     */
	    public static EvledexLogEntryType fromInt(int v)
	    {
	    	switch(v)
	    	{
	    	case 0: return Location;
	    	case 1: return POI;
	    	case 2: return Info;
	    	default: return Location; 
	    	} 
	    }
	}
	
	public enum EvledexPointDirection
	{
	    Left,
	    Right;
	    /**
	     * Any value other than 1 gives Left, e.g. -1 gives Left.
	     */
	    public static EvledexPointDirection fromInt(int v)
	    {
	    	switch(v)
	    	{
	    	case 0: return Left;
	    	case 1: return Right;
	    	default: return Left; 
	    	} 
	    }
	}

    public EvledexPoint(Location loc, int mainInfo, int subInfo, EvledexPointDirection direction)
    {
    	// Copies the Location so later changes to the caller's object do not move the stored
    	// point; entryType and text are not set here, so entryType stays null until assigned.
    	location = new Location(loc);
    	this.mainInfo = mainInfo;
    	this.subInfo = subInfo;
    	this.direction = direction;
    }
	
}
