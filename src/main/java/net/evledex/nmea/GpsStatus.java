package net.evledex.nmea;

/**
 * When porting Android software using the API for GPS status to Java programs, this class provides
 * the constants which mean the same as those found in the Android android.location.GpsStatus.
 * @see android.location.GpsStatus
 */
public class GpsStatus
{
	/**
	 * Event sent when satellite status changes.
	 * @see android.location.GpsStatus#GPS_EVENT_SATELLITE_STATUS
	 */
	public static final int GPS_EVENT_SATELLITE_STATUS = 1001;
	/**
	 * Event sent when GPS system has received its first fix since starting.
     * This event will be sent along with the location object as an extra
	 * @see android.location.GpsStatus#GPS_EVENT_FIRST_FIX
	 */
	public static final int GPS_EVENT_FIRST_FIX = 1002;	
	
}
