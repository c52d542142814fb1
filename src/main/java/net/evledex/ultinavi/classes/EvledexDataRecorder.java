/*
 * Tracks the single "current" recorder file in the Evledex data directory and lists, deletes and
 * uploads the finished .sbd files. getCurrentFile caches the current file in currentFile.
 * deleteRecording, uploadRecording and forceRereadCurrentFile clear that cache, so the next
 * getCurrentFile call rescans the directory and has the native logger create a new .sbdcur file if
 * none is left. Both record methods write through the native handle held by the current file, and
 * sharedInstance hands out one lazily built recorder.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.evledexLoggerCreateNewFileResult;

/**
 * Keeps one "current" data file (name ending in .sbdcur) in the Evledex data directory, and creates
 * one through the native logger when none exists.
 */
public class EvledexDataRecorder
{
	String recordsPath = null;
	EvledexRecorderData currentFile;
	
	/**
	 * Native logger handle; the record methods overwrite it with the current file's handle before
	 * each write.
	 */
	Object jSlg = null;

	public EvledexDataRecorder()
	{
		recordsPath = sbNaviApplication.getEvledexDataDirPath();
		
		// Get current file (if any)
		currentFile = null;
		// Runs the scan now, so a current file is found or created as soon as the recorder is
		// built.
		getCurrentFile();
	}
	
	/**
	 * Returns the cached file. When the cache is null it rescans and takes the first name ending
	 * in .sbdcur in listFiles order, or creates a new file if there is none.
	 */
	public EvledexRecorderData getCurrentFile()
	{
		if(currentFile == null)
		{
			File folder = sbNaviApplication.getEvledexDataDirFile();
			
			File[] files = folder.listFiles();
			// listFiles returns null when the directory is missing or unreadable; the empty array
			// then makes the scan fall through to creating a file.
			if (files == null) files = new File[0];
			for (final File f : files)
			{
				if(f.getName().endsWith(".sbdcur"))
				{
					currentFile = new EvledexRecorderData(f.getName());
					// Set after construction because the base constructor resets recordingNow to
					// false.
					currentFile.recordingNow = true;
					break;
				}
			}
			
			if(currentFile == null)
			{
				// Create a new file
				evledexLoggerCreateNewFileResult createNewFileResult = new evledexLoggerCreateNewFileResult();
				// The handle from creation goes into this class's jSlg. The EvledexRecorderData
				// built below opens its own handle from the file path.
				jSlg = JNIBridge.evledexLoggerCreateNewFile(recordsPath, "sbdcur", createNewFileResult);
				File newf = new File(createNewFileResult.recordFile);
				currentFile = new EvledexRecorderData(newf.getName());
			}
		}
		
		return currentFile;
	}
	
	public EvledexRecorderData[] getRecordingFiles()
	{
		ArrayList<EvledexRecorderData> fileList = new ArrayList<EvledexRecorderData>();
		
		File folder = sbNaviApplication.getEvledexDataDirFile();
		
		File[] files = folder.listFiles();
		if (files == null) files = new File[0];
		for (final File f : files)
		{
			if(f.getName().endsWith(".sbd"))
			{
				fileList.add(new EvledexRecorderData(f.getName()));
			}
		}

		// Negating the comparison sorts the newest recordDate first, e.g. dates of 2000 ms and
		// 5000 ms put the 5000 one first.
		Collections.sort(fileList, new Comparator<EvledexRecorderData>(){
    	    @Override
    	    public int compare(EvledexRecorderData o1, EvledexRecorderData o2){
    	        return -Long.valueOf(o1.recordDate.getTime()).compareTo(o2.recordDate.getTime());
    	    }
    	});
		
		EvledexRecorderData [] ar = new EvledexRecorderData[fileList.size()];
		ar = fileList.toArray(ar);
		return ar;
	}
	
	public void deleteRecording(String f)
	{
		File folder = sbNaviApplication.getEvledexDataDirFile();
		
		File realFile = new File(folder, f);
		if(realFile.exists() && !realFile.isDirectory())
		{
			realFile.delete();
			
			// If the cache was empty, this call may itself create a new current file; the name
			// match clears the cache only when the deleted file was the current one.
			if(getCurrentFile().recordFile.equals(f))
			{
				// The Current File has been deleted!
				currentFile = null;
			}
			
			// Rescans so that a replacement current file exists after the deletion.
			getCurrentFile();
		}
	}
	
	public void uploadRecording(EvledexRecorderData r)
	{
		r.upload();
		
		// The upload may have renamed a .sbdcur file to .sbd, so the cache is dropped and the next
		// call picks or creates a new current file.
		currentFile = null;
	}
	
	public void forceRereadCurrentFile()
	{
		currentFile = null;
	}
	
	public void recordPointOfInterest(Location l, int mainType, int subType, int dir)
	{
		// Both record methods use the current file's handle and log nothing if that file could not
		// be opened.
		jSlg = getCurrentFile().jSlg;

		if(jSlg == null)
			return;

		// Converts epoch milliseconds to days plus an offset: 0 ms gives 25567.5, and 43200000 ms
		// (half a day) gives 25568.0.
		double dd = l.getTime() / 86400000.0 + 25567.5;
		
		// Negative speeds are clamped to 0 before truncation to int; bearing and altitude are
		// truncated as well.
		TracePos p = new TracePos(l.getLatitude(), l.getLongitude(), dd, (int)Math.max(l.getSpeed(), 0.f), (int)l.getBearing(), (int)l.getAltitude(), l.getAccuracy());
		
		JNIBridge.evledexLoggerLogPOI(jSlg, p, mainType, subType, dir);
	}
	
	public void recordInfoPoint(Location l, int mainType, int subType, int dir, String text)
	{
		jSlg = getCurrentFile().jSlg;
		
		if(jSlg == null)
			return;

		double dd = l.getTime() / 86400000.0 + 25567.5;
		TracePos p = new TracePos(l.getLatitude(), l.getLongitude(), dd, (int)Math.max(l.getSpeed(), 0.f), (int)l.getBearing(), (int)l.getAltitude(), l.getAccuracy());

		JNIBridge.evledexLoggerLogInfoPoint(jSlg, p, mainType, subType, dir, text);
	}

	/**
	 * Created on the first call; every later call returns the same recorder.
	 */
	private static  EvledexDataRecorder _sharedInstance = null; 
	public static  EvledexDataRecorder sharedInstance()
	{
		if(_sharedInstance == null)
		{
			_sharedInstance = new EvledexDataRecorder();
		}
		
		return _sharedInstance;
	}

}
