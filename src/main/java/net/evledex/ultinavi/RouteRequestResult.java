/*
 * Outcome of a route job: the echoed node IDs, a count of unreachable legs, and flags, all zero or
 * false until the job sets them.
 */
package net.evledex.ultinavi;

public class RouteRequestResult
{
    public int fromNodeID = -1;
    public int toNodeID = -1;
    public int numOfUnreachableDestinations;


    public Boolean success;
    public Boolean currentLocationNotAvailable;
    public Boolean noRoadNearCurrentLocation;
    public RouteRequestResult()
    {
        numOfUnreachableDestinations = 0;
        success = false;
        currentLocationNotAvailable = false;
        noRoadNearCurrentLocation = false;
    }
}
