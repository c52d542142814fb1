/*
 * Axis tick: its data value, the pixel point where it sits, and major or minor kind.
 */
package net.evledex.ultinavi.controls;

public class ChartTick {
    public enum Kind {Major, Minor };

    public double value;
    public Kind kind = Kind.Major;
    public ChartPoint point = null;

    public ChartTick(double value, double x, double y, Kind kind)
    {
        this.value = value;
        this.point = new ChartPoint(x, y);
        this.kind = kind;
    }

}
