/*
 * Input for one route job: a target node for a reroute (-1 means all legs) and the current GPS
 * fix.
 */
package net.evledex.ultinavi;

public class RouteRequestParams
{
    public int fromNodeID = -1;
    public int toNodeID = -1;

    public double curCourse;
    public double curLat;
    public double curLon;
    public double curSpeed;
    public long curDSecDate;

    public Boolean isGPSvalid = false;


    public RouteRequestParams()
    {

    }

}
