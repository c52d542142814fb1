/*
 * Represents a recorded route file in the recordings directory, opened through the native logger
 * with no type string. getGPSPoints reads its trace positions back as Locations into a
 * TracePointsCollection.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.io.File;
import java.util.Date;

import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerOpenResult;

public class EvledexRecorderRoute extends EvledexRecorderBase {
	
	public EvledexRecorderRoute(String recfile)
	{
		super(recfile);
	}
	
	EvledexRecorderBase onGetNewObject() {
		return new EvledexRecorderRoute(null);
	}
	
	File onGetBaseDirFile()
	{
		return sbNaviApplication.getRecordingsDirFile();
	}

	protected void onInitLogger()
	{
		super.onInitLogger();
		
		evledexLoggerOpenResult openResult = new evledexLoggerOpenResult();
		// A null type is passed here, unlike the "sbd" used for data files.
		jSlg = JNIBridge.evledexLoggerOpen(filePath, null, openResult);
		
		recordDate = openResult.getRecordDate();
		mLabel = openResult.label;
		numOfPoints = openResult.numOfPoints;
		hasBeenUploaded = (openResult.hasBeenUploaded != 0);
		uploadDate = openResult.getUploadDate();
	}
	
	public TracePointsCollection getGPSPoints()
	{
		TracePointsCollection pts = new TracePointsCollection();
		
		for(TracePos le : JNIBridge.evledexLoggerGetGPSPoints(jSlg, filePath))
		{
			Location loc = new Location("GPS");

			loc.setLongitude(le.lon);
			loc.setLatitude(le.lat);
			loc.setAltitude(le.Alt);
			// The native pDOP value goes into the accuracy field, cast to float.
			loc.setAccuracy((float)le.pDOP);
			loc.setBearing(le.orient);
			loc.setSpeed(le.speed);
			
			// The native day value is converted to a Date to set the fix time in milliseconds.
			Date d = SbUtils.doubleToDate(le.date);
			loc.setTime(d.getTime());
			
			pts.addLocation(loc);
		}
		
		return pts;
	}
	
}
