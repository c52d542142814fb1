/*
 * Mutable x, y pair; the chart uses it for pixel positions.
 */
package net.evledex.ultinavi.controls;

public class ChartPoint {
    public double x = 0.0;
    public double y = 0.0;

    public ChartPoint() {}
    public ChartPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

}
