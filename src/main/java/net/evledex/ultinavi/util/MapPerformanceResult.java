/*
 * Mutable holder for a byte flag and per-stage timings stored as doubles, all zero at
 * construction. The public fields can be filled directly by Java or native code.
 */
package net.evledex.ultinavi.util;

public class MapPerformanceResult {
	public byte flag=0;
	public double timeTotal=0;
	public double timeFetchObj=0;
	public double timeSortObj=0;
	public double timeFetchPoints=0;
	public double timeTriangulization=0;
	public double timeProjection=0;
	public double timePolygon=0;
	public double timePointSelection=0;
	public double timeLabels=0;
	public double timePolyClipping=0;
	public double timePolyGeneralization=0;
	public double timeMisc=0;
}
