/*
 * Plain integer rectangle holding four edge coordinates, with no behavior.
 */
package net.evledex.ultinavi.datamodels;

public class Rect2Dint {
	public int bottom;
	public int left;
	public int right;
	public int top;
}
