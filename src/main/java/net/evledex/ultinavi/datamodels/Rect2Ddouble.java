package net.evledex.ultinavi.datamodels;

/**
 * Double edges as public fields, like Rect2Dint. Both orders of top/bottom and left/right occur,
 * so containsPoint uses min/max.
 */
public class Rect2Ddouble {
	public double bottom;
	public double left;
	public double right;
	public double top;

	/**
	 * Inclusive containment; p.x is the longitude, p.y the latitude.
	 */
	public boolean containsPoint(stMapPoint p) {
		return p.x >= Math.min(left, right) && p.x <= Math.max(left, right)
			&& p.y >= Math.min(top, bottom) && p.y <= Math.max(top, bottom);
	}
}
