/*
 * Plain record of one trace position: coordinates, time, speed, orientation, altitude and pDOP
 * from the constructor, plus classification codes that default to 0 and text that defaults to
 * null.
 */
package net.evledex.ultinavi.datamodels;

public class TracePos
{
    public int vehType = 0;
    public int roadCondition = 0;
    public int entryType = 0;
    public int mainType = 0;
    public int subType = 0; 
    public int direction = 0;
    public String infoText = null;
    public double lat;
    public double lon;
    public double date;
    public int speed;
    public int orient;
    public int Alt;
    public double pDOP;
    
    public TracePos(double lat, double lon, double date, int speed, int orient, int alt, double pDOP)
    {
        this.lat = lat;
        this.lon = lon;
        this.date = date;
        this.speed = speed;
        this.orient = orient;
        this.Alt = alt;
        this.pDOP = pDOP;
    }

}
