/*
 * Holds the metadata and native-handle logic shared by recorded files; subclasses choose the
 * directory, how the handle is opened and how a blank copy is made. The constructor resolves the
 * path, calls onInitLogger so the subclass can open the file and fill in the metadata, and then
 * falls back to a date label if none was set. upload, setLabel and save pass through the handle,
 * and finalize closes it.
 */
package net.evledex.ultinavi.classes;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.evledex.ultinavi.util.JNIBridge;

public abstract class EvledexRecorderBase
{
	public enum EvledexRecorderState {
		EvledexRecorderStateIdle,
		EvledexRecorderStatePaused,
		EvledexRecorderStateRecording
	}

	/**
	 * Native logger handle; null until a subclass opens it in onInitLogger.
	 */
	Object jSlg = null;

	abstract File onGetBaseDirFile();
	abstract EvledexRecorderBase onGetNewObject();

    private static final String ISODATESIGNATUREFORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final String FILEDATESIGNATUREFORMAT = "yyyyMMdd_HHmmss";

	public Date recordDate = null;
	protected String mLabel = null;
	public String recordFile = null;
	public String fileExtension = null;
	public String filePath = null;
	public int numOfPoints = 0;
	public Boolean hasBeenUploaded = false;
	public Date uploadDate = null;
	public Boolean recordingNow = false;
	
	public EvledexRecorderBase(String recfile)
	{
		// A null name leaves every field at its default; clone relies on this to get a blank
		// object.
		if(recfile == null)
			return;

		recordFile = recfile;
		
		mLabel = null;
		
		File base = onGetBaseDirFile();
		File file = new File(base, recordFile);
		
		filePath = file.getAbsolutePath();
		
		fileExtension = SbUtils.getExtension(recordFile);
				
		hasBeenUploaded = false;
		
		// Must come after filePath is set, since subclasses open the file from it; it runs before
		// any subclass constructor body.
		onInitLogger();
		
		// Used when the opened file supplied no label: recordDate is formatted with
		// ISODATESIGNATUREFORMAT in the US locale.
		if(mLabel == null)
		{
			// TODO: Use a format with the Locale...
			SimpleDateFormat df_local = new SimpleDateFormat(ISODATESIGNATUREFORMAT, Locale.US);
			mLabel = df_local.format(recordDate);
		}
		
		recordingNow = false;
	}

	@Override
	protected void finalize() throws Throwable {
	    super.finalize();
	    
	    if(jSlg != null)
	    {
	    	JNIBridge.evledexLoggerClose(jSlg);
	    }
	}
	
	protected void onInitLogger()
	{
		
	}
	
	protected void OnAfterUpload()
	{
		
	}
	
	/**
	 * Example: tokens[index] "[ab]" with trims 1 and 1 gives "ab".
	 */
	String stringPart(String tokens[], int index, int trimStart, int trimEnd)
	{
		String str = tokens[index];
		String ret = str.substring(trimStart, str.length() - trimEnd);
		return ret;
	}
	
	public void upload()
	{
		// Without an open handle nothing is marked uploaded and the hook does not run.
		if(jSlg == null)
			return;
		
		double d = SbUtils.DateToDouble(new Date());
		JNIBridge.evledexLoggerSetUploaded(jSlg, d);
		
		OnAfterUpload();
	}
	
	public String label()
	{
		return mLabel;
	}
	
	public void setLabel(String label)
	{
		mLabel = label;
		JNIBridge.evledexLoggerSetLabel(jSlg, mLabel);
	}

	public void save()
	{
		JNIBridge.evledexLoggerWriteHeader(jSlg, false);
	}
	
	public byte[] getFileData()
	{
		if(jSlg != null)
		{
			return SbUtils.readFileToBytes(filePath);
		}
		
		return null; 
	}

	public void copyFrom(EvledexRecorderBase r)
	{
		if(r != null)
		{
			copy(r, this);
		}
	}
	
	@Override
	public EvledexRecorderBase clone()
	{
		EvledexRecorderBase d = onGetNewObject();
		d.copyFrom(this);
		return d;
	}
	
	/**
	 * Copies only the label and point count; the path, dates and handle in d stay as they are.
	 */
	public static void copy(EvledexRecorderBase s, EvledexRecorderBase d)
	{
		if(s == null || d == null)
		{
			return;
		}
		
		d.mLabel = s.mLabel;
		d.numOfPoints = s.numOfPoints;
	}

}
