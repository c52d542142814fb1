/*
 * Mutable holder for one road-matching outcome, with -1 meaning unset for type, node and edge
 * fields. ReverseOneWaysDetector reads its fix flag, reverse flag, speed, start edge and fixed
 * coordinates.
 */
package net.evledex.ultinavi.classes;

import net.evledex.ultinavi.datamodels.stMapPoint;

public class RoadMatchResult {
	public byte flagFixed = 0;
	public String label = null;
	public double fixedPointLat = 0.0;
	public double fixedPointLon = 0.0;
	public double fixedHeading = 0.0;
	public int fixType = -1;
	public int fromNode = -1;
	public int toNode = -1;
	public int startEdge = -1;
	public double currentSpeed = 0.0;
	public byte isReverse = 0;
	
	public stMapPoint toStMapPoint()
	{
		// stMapPoint takes longitude first as x, then latitude as y.
		stMapPoint p = new stMapPoint(this.fixedPointLon, this.fixedPointLat);
		return p;
	}
	
	@Override
	public RoadMatchResult clone() 
	{
		RoadMatchResult r = new RoadMatchResult();
		r.flagFixed = this.flagFixed;
		// Label gets a new String instance; every other field is a primitive copied by value.
		r.label = (this.label != null ? new String(this.label) : null);
		r.fixedPointLat = this.fixedPointLat;
		r.fixedPointLon = this.fixedPointLon;
		r.fixedHeading = this.fixedHeading;
		r.fixType = this.fixType;
		r.fromNode = this.fromNode;
		r.toNode = this.toNode;
		r.startEdge = this.startEdge;
		r.currentSpeed = this.currentSpeed;
		r.isReverse = this.isReverse;
		return r;
	}
	
}
