package net.evledex.ultinavi.classes;

import android.location.Location;

import java.util.Date;

/**
 * Implemented by the Activity given to EvledexLocationListener, which receives each fix.
 */
public interface EvledexLocationListenerDelegate
{	
	public void GPSEnableChanged(Boolean enabled);
	public void locationUpdate(Location loc, Date date, boolean hasGPSFix, double timeDiffFromPrevious);
}
