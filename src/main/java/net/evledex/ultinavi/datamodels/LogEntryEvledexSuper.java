/*
 * Plain holder for one log record: an entry type, main and sub info codes, a direction, a
 * longitude and latitude, a date stored as a double and free text, all set by the constructor and
 * publicly writable afterwards.
 */
package net.evledex.ultinavi.datamodels;

public class LogEntryEvledexSuper 
{
	public int entryType;
	public int mainInfo;
	public int subInfo;
	public int direction;
	public double lon;
	public double lat;
	public double date;
	public String text;

	public LogEntryEvledexSuper(int entryType, int mainInfo, int subInfo, int direction, double lon, double lat, double date, String text ) 
	{
		this.entryType = entryType;
		this.mainInfo = mainInfo;
		this.subInfo = subInfo;
		this.direction = direction;
		this.lon = lon;
		this.lat = lat;
		this.date = date;
		this.text = text;
	}

	
}
