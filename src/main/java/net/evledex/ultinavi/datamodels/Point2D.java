/*
 * Float 2D point that converts to and from stMapPoint, narrowing its double coordinates to float.
 */
package net.evledex.ultinavi.datamodels;

public class Point2D {
	public float X;
	public float Y;
	
	// Constructor
	public Point2D() {
		X = 0.0f;
		Y = 0.0f;
	}
	public Point2D(float anX, float anY) {
		X = anX;
		Y = anY;
	}

	public stMapPoint toStMapPoint() {
		return new stMapPoint(X, Y);
	}
	
	public void fromStMapPoint(stMapPoint p) {
		X = (float)p.x;
		Y = (float)p.y;
	}
}
