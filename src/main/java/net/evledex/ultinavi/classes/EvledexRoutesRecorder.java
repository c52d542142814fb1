/*
 * Drives route recording as a three-state machine and writes GPS points to a native log file in
 * the recordings directory. setState reacts only to real changes: entering Recording from Idle
 * creates a new file, Paused keeps the open handle, and Idle closes it. Each change is reported to
 * the delegate. recordPoint writes only while recording with an open handle, and the listing and
 * delete methods work on the .slg files in the same directory.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerCreateNewFileResult;

public class EvledexRoutesRecorder
{
	String recordsPath = null;
	/**
	 * Starts null, so the constructor's setState to Idle passes the change check.
	 */
	public EvledexRecorderBase.EvledexRecorderState _state;
	
	/**
	 * Native handle of the file being recorded; null whenever the state is Idle.
	 */
	Object jSlg = null;
	
	public String recordFile = null;
	
	public EvledexRoutesRecorderListener delegate = null;

	public EvledexRoutesRecorder()
	{
		setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle);
		
		recordsPath = sbNaviApplication.getRecordingsDirPath();
	}
	
	public EvledexRecorderBase.EvledexRecorderState state()
	{
		return _state;
	}
	
	public void setState(EvledexRecorderBase.EvledexRecorderState state)
	{
		// Setting the current state again does nothing and sends no notification.
		if(_state != state)
		{
			EvledexRecorderBase.EvledexRecorderState previous = _state;

			_state = state;

			switch(_state)
			{
			case EvledexRecorderStateIdle:
				{
					if(jSlg != null)
					{
						JNIBridge.evledexLoggerClose(jSlg);
					}
					// Cleared so that recordPoint stops writing and the next Recording state
					// starts a new file.
					jSlg = null;

					if(delegate != null)
					{
						delegate.evledexRoutesRecorderChangedState(this, EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle);
					}
				}
				break;

			case EvledexRecorderStatePaused:
				if(delegate != null)
				{
					delegate.evledexRoutesRecorderChangedState(this, EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStatePaused);
				}
				break;
			case EvledexRecorderStateRecording:
				// Only a start from Idle creates a file; resuming from Paused keeps writing to the
				// same handle.
				switch(previous)
				{
				case EvledexRecorderStateIdle:
					{
						evledexLoggerCreateNewFileResult createNewFileResult = new evledexLoggerCreateNewFileResult();
						jSlg = JNIBridge.evledexLoggerCreateNewFile(recordsPath, null, createNewFileResult);
						// recordFile keeps this name even after the state returns to Idle.
						recordFile = new String(createNewFileResult.recordFile);
					}
					
					break;
				default:
					break;
				}

				if(delegate != null)
				{
					delegate.evledexRoutesRecorderChangedState(this, EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);
				}
				break;
			default:
				break;
			}
		}
	}

	
	public EvledexRecorderRoute[] getRecordingFiles()
	{
		ArrayList<EvledexRecorderRoute> fileList = new ArrayList<EvledexRecorderRoute>();
		
		File folder = sbNaviApplication.getRecordingsDirFile();
		
		File[] files = folder.listFiles();
		if (files == null) files = new File[0];
		for (final File f : files)
		{
			if(f.getName().endsWith(".slg"))
			{
				fileList.add(new EvledexRecorderRoute(f.getName()));
			}
		}

		// The negated comparison lists the newest recordDate first.
		Collections.sort(fileList, new Comparator<EvledexRecorderRoute>(){
    	    @Override
    	    public int compare(EvledexRecorderRoute o1, EvledexRecorderRoute o2){
    	        return -Long.valueOf(o1.recordDate.getTime()).compareTo(o2.recordDate.getTime());
    	    }
    	});
		
		EvledexRecorderRoute [] ar = new EvledexRecorderRoute[fileList.size()];
		ar = fileList.toArray(ar);
		return ar;
	}
	
	public void deleteRecording(String f)
	{
		File folder = sbNaviApplication.getRecordingsDirFile();
		
		File realFile = new File(folder, f);
		// Only the file is removed; the recorder's state and handle are untouched.
		if(realFile.exists() && !realFile.isDirectory())
		{
			realFile.delete();
		}
	}

	public void recordPoint(Location l)
	{
		if(this._state != EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording || recordFile == null || jSlg == null)
		{
			return;
		}
		
		// The point is stamped with the current time, not the fix time, and speed is truncated
		// without clamping.
		TracePos p = new TracePos(l.getLatitude(), l.getLongitude(), SbUtils.DateToDouble(new Date()), (int)l.getSpeed(), (int)l.getBearing(), (int)l.getAltitude(), l.getAccuracy());
		
		// Vehicle type and weather are read from the user settings for every point.
		p.vehType = UserSettings.getVehicleType().ToInt();
		p.roadCondition = UserSettings.getWeatherConditions().ToInt();

		JNIBridge.evledexLoggerRecordPoint(jSlg, p);
	}
	
	/**
	 * Resends the current state through the separate update callback, even when it has not
	 * changed.
	 */
	public void forceStateUpdate()
	{
		if(delegate != null)
		{
			delegate.evledexRoutesRecorderStateUpdate(this, this.state());
		}
	}

	public String getCurrentRecordFilename()
	{
		return recordFile;
	}
	
	/**
	 * Built on the first call and shared afterwards.
	 */
	private static  EvledexRoutesRecorder _sharedInstance = null; 
	public static  EvledexRoutesRecorder sharedInstance()
	{
		if(_sharedInstance == null)
		{
			_sharedInstance = new EvledexRoutesRecorder();
		}
		
		return _sharedInstance;
	}
}
