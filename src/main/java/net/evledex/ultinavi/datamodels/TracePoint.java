/*
 * Each trace point updates its owning collection's running totals in its constructor. It measures
 * the distance from the collection's current last point, sets the trace start time when the list
 * is empty, and writes elapsed seconds and total distance back. The point must be built before it
 * is appended, because it treats the current last item as its predecessor.
 */
package net.evledex.ultinavi.datamodels;

import android.location.Location;

import java.util.Date;

import net.evledex.ultinavi.classes.SbGeometry;

public class TracePoint
{
    public TracePointsCollection points;
	public Location loc;
	
    public stMapPoint wgsPoint = null;
    public stMapPoint mtPoint = null;
    
    public double distanceFromStart;
    public double timeFromStart;

    public TracePoint(TracePointsCollection points, Location loc)
    {
        this.distanceFromStart = 0.0;
        this.timeFromStart = 0.0;

        this.points = points;
        this.loc = loc;
        
        wgsPoint = new stMapPoint();
        // x holds the longitude and y the latitude.
        wgsPoint.x = this.loc.getLongitude();
        wgsPoint.y = this.loc.getLatitude();
        // mtPoint is created empty here; nothing in this constructor fills it.
        mtPoint = new stMapPoint();
        
        double distDelta = 0.0;
        
        // A predecessor exists, so the distance carries on from its cumulative total.
        if (this.points.count() > 0)
        {
            TracePoint lastPoint = this.points.itemAt(this.points.count() - 1);
            
            distanceFromStart = lastPoint.distanceFromStart;
            distDelta = SbGeometry.DegreesToMeters(lastPoint.wgsPoint.x, lastPoint.wgsPoint.y, wgsPoint.x, wgsPoint.y);
        }
        else
        {
            //First point of the trace marks its start
            this.points.startTime = new Date(this.loc.getTime());
        }

        this.points.arrivalTime = new Date(this.loc.getTime());
        
        // Location times are in milliseconds, so divide by 1000 for seconds, e.g. start 10000 and
        // arrival 12500 give 2.5; the first point always gets 0.
        this.timeFromStart = (double)(this.points.arrivalTime.getTime() - this.points.startTime.getTime()) / 1000.0;
        this.points.totalTime = this.timeFromStart;
        
        //Get distance;
        this.distanceFromStart += distDelta;
        // Running total, e.g. a previous 120 m plus a 30 m step gives 150 m, which also becomes
        // the collection's total.
        this.points.totalDistance = this.distanceFromStart;
    }
    
}
