/*
 * Holder passed to readEdgePoints and readEdgeID. edgeID and labelId start at -1, and label starts
 * as null.
 */
package net.evledex.ultinavi.util;

public class readEdgePointsResult {
	public int edgeNodeFrom=0;
	public int edgeNodeTo=0;
	public int edgeWayID=0;
	public int edgeWeight=0;
	public byte edgeFlags=0;
	public byte edgeRoutingClass=0;
	public double totalDistance=0;
	public int edgeID=-1;
	public int labelId=-1;
	public String label=null;
}
