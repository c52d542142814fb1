/*
 * Ordered trace of points with running totals (distance, elapsed time, start and latest arrival),
 * which each TracePoint updates as it is added through addLocation.
 */
package net.evledex.ultinavi.datamodels;

import android.location.Location;

import java.util.ArrayList;
import java.util.Date;

public class TracePointsCollection extends ArrayList<TracePoint>
{

	private static final long serialVersionUID = -4416669115835007728L;
	
	public double totalDistance = 0.0;
    public double totalTime = 0.0;

    public Date startTime = null;
    public Date arrivalTime = null;
    
    public void empty()
    {
    	// The start and arrival times are left as they are; the next addLocation resets startTime
    	// because the list is then empty.
    	clear();
    	this.totalDistance = 0.0;
    	this.totalTime = 0.0;
    }
    
    public int count()
    {
        return this.size();
    }

    public TracePoint itemAt(int i)
    {
        // Unlike the other collections there is no range check, so a bad index throws
        // IndexOutOfBoundsException from ArrayList.
        return this.get(i);
    }
    
    public TracePoint addLocation(Location loc)
    {
        // Built before add so that the constructor sees the previous last point, not itself.
        TracePoint pos = new TracePoint(this, loc);
        this.add(pos);
        return pos;
    }

}
