/*
 * Represents a data recorder file (.sbd or .sbdcur) in the Evledex data directory, opened through
 * the native logger when constructed. getDataPoints turns the native entries into an
 * EvledexPointsCollection of Locations. rewriteFileWithPoints writes such a collection back, so an
 * edited collection can replace the file's contents. After an upload, a .sbdcur file is renamed to
 * .sbd.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.io.File;
import java.util.Date;

import net.evledex.ultinavi.datamodels.LogEntryEvledexSuper;
import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.EvledexPointsCollection;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerOpenResult;

/**
 * A data file (.sbd or .sbdcur) in the Evledex data directory.
 */
public class EvledexRecorderData extends EvledexRecorderBase {
	
	
	public EvledexRecorderData(String recfile) {
		super(recfile);
	}

	EvledexRecorderBase onGetNewObject() {
		return new EvledexRecorderData(null);
	}
	
	File onGetBaseDirFile()
	{
		return sbNaviApplication.getEvledexDataDirFile();
	}
	
	protected void onInitLogger()
	{
		super.onInitLogger();
		
		evledexLoggerOpenResult openResult = new evledexLoggerOpenResult();
		// Opened with type "sbd"; the result carries the header fields copied below.
		jSlg = JNIBridge.evledexLoggerOpen(filePath, "sbd", openResult);
		
		recordDate = openResult.getRecordDate();
		mLabel = openResult.label;
		numOfPoints = openResult.numOfPoints;
		// The native flag is an int; any nonzero value means uploaded.
		hasBeenUploaded = (openResult.hasBeenUploaded != 0);
		uploadDate = openResult.getUploadDate();
	}
	
	public EvledexPointsCollection getDataPoints()
	{
		EvledexPointsCollection pts = new EvledexPointsCollection();
		
		// Each native entry becomes one point, in file order; only time, latitude and longitude
		// come from the file.
		for(LogEntryEvledexSuper les : JNIBridge.evledexLoggerGetDataPoints(jSlg, filePath))
		{
			Location loc = new Location("gps");
			Date d = SbUtils.doubleToDate(les.date);
			loc.setTime(d.getTime());
			loc.setLatitude(les.lat);
			loc.setLongitude(les.lon);
			// Bearing, speed, altitude and accuracy are zeroed because the entries supply none.
			loc.setBearing(0);
			loc.setSpeed(0.f);
			loc.setAltitude(0.0);
			loc.setAccuracy(0.f); 
			
			EvledexPoint p = pts.add(loc, les.mainInfo, les.subInfo, EvledexPoint.EvledexPointDirection.fromInt(les.direction));
			p.text = les.text;
			p.entryType = EvledexPoint.EvledexLogEntryType.fromInt(les.entryType);
		}
		
		return pts;
	}
	
	public void rewriteFileWithPoints(EvledexPointsCollection pts)
	{
		// Nothing is written without an open handle.
		if(jSlg == null)
			return;
		
		TracePos entries[] = new TracePos[pts.size()];

		for(int i = 0; i < pts.size(); i++)
		{
			EvledexPoint sp = pts.get(i);
			// Time is converted back to the native day value with SbUtils.DateToDouble; a negative
			// speed is clamped to 0.
			TracePos tp = new TracePos(sp.location.getLatitude(), sp.location.getLongitude(), SbUtils.DateToDouble(new Date(sp.location.getTime())), (int)Math.max(sp.location.getSpeed(), 0.f), (int)sp.location.getBearing(), (int)sp.location.getAltitude(), sp.location.getAccuracy());
			
			// Entry type and direction are stored as enum ordinals, so reordering either enum
			// changes what is written.
			tp.entryType = sp.entryType.ordinal();
			tp.mainType = sp.mainInfo;
			tp.subType = sp.subInfo;
			tp.direction = sp.direction.ordinal();
			
			switch(sp.entryType)
			{
			// Only Info entries carry text; other types leave infoText unset.
			case Info:
				tp.infoText = sp.text;
				break;
			default:
				break;
			}

			entries[i] = tp;
		}
		
		JNIBridge.evledexLoggerrewriteFileWithPoints(jSlg, entries);
	}

	@Override
	protected void OnAfterUpload() {
		super.OnAfterUpload();
		
		if(recordFile.endsWith(".sbdcur"))
		{
			// Rename the file to not have the .sbdcur extension anymore so it will be considered as the current one no more
			
			File base = onGetBaseDirFile();
			File file = new File(base, recordFile);
			
			// Drops the last three characters, so "x.sbdcur" becomes "x.sbd". recordFile
			// and filePath are updated whatever renameTo returns.
			String newfile = recordFile.substring(0, recordFile.length() - 3);
			file.renameTo(new File(base, newfile));
			
			recordFile = newfile;
			filePath = new File(base, newfile).getAbsolutePath();
		}
	}
	
}
