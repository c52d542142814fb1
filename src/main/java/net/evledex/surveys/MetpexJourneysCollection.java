/*
 * Keeps the surveys storage and cache directories and one shared list of journeys loaded from the
 * storage directory. Each directory accessor creates the directories when they are missing, and
 * the static initialiser does this once before the shared list exists. loadJourneys rebuilds the
 * list from the .xml files, and MetpexJourney.save names new files inside metpexDir.
 */
package net.evledex.surveys;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MetpexJourneysCollection extends ArrayList<MetpexJourney> {

	private static final long serialVersionUID = -5364025117495019450L;
	
	/**
	 * Both directories are called "Surveys", one under the app storage directory and one under its
	 * cache directory. The paths are fixed on first use, but their existence is checked on every
	 * call, so a removed directory is made again.
	 */
	private static File mMetpexDir;
	private static File mMetpexCacheDir;

	private static void createMetpexDirsIfNotExists() {
		// MetPEx Directory
		if (mMetpexDir == null) {
			mMetpexDir = new File(sbNaviApplication.getStorageDirFile(), "Surveys");
		}
		if (!mMetpexDir.exists()) {			
			boolean OK = mMetpexDir.mkdirs();
			Log.d("UltiNavi/Surveys", "OK: " + String.valueOf(OK));
		}
		// MetPEx Cache Directory
		if (mMetpexCacheDir == null) {
			mMetpexCacheDir = new File(sbNaviApplication.getCacheDirFile(), "Surveys");
		}
		if (!mMetpexCacheDir.exists()) {
			boolean OK = mMetpexCacheDir.mkdirs();
			Log.d("UltiNavi/Surveys Cache", "OK: " + String.valueOf(OK));
		}
	}
	
	public static File metpexDir() {
		createMetpexDirsIfNotExists();
		return mMetpexDir;
	}
	
	public static File metpexCacheDir() {
		createMetpexDirsIfNotExists();
		return mMetpexCacheDir;
	}

	/**
	 * The shared list stays empty until loadJourneys is called on it.
	 */
	private static MetpexJourneysCollection mSharedInstance;
	static {
		createMetpexDirsIfNotExists();		
		mSharedInstance = new MetpexJourneysCollection();
	}
	
	public static MetpexJourneysCollection sharedInstance() {
		return mSharedInstance;
	}
		
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public MetpexJourney itemAt(int index) {
		return this.get(index);
	}
	/**
	 * Linear search returning the first journey whose ID matches, or null if none does.
	 */
	public MetpexJourney itemWithID(String ID) {
		for (MetpexJourney j: this) {
			if (j.ID.equals(ID)) {
				return j;
			}
		}
		return null;
	}
	
	/**
	 * wasExported and exportTime become the journey's submittedFlag and submissionDate.
	 */
	public MetpexJourney add(
		String ID, 
		String name, 
		Date creationDate, 
		Boolean wasExported, 
		Date exportTime
	) {
		MetpexJourney j = new MetpexJourney(ID, name, creationDate, wasExported, exportTime);
		this.add(j);
		return j;
	}
	
	/**
	 * Replaces the contents with one journey per .xml file. A file that fails to parse is left out
	 * and deleted after the scan. The list ends up sorted by creation date, oldest first.
	 */
	public void loadJourneys() {	
		
		empty();
		
		createMetpexDirsIfNotExists();

		File[] listXmls = mMetpexDir.listFiles();
		// listFiles gives null when the directory cannot be read, and the list is then left empty.
		if (listXmls == null) {
			return;
		}
		ArrayList<File> corruptedFileList = new ArrayList<File>();
		
		for (File xml : listXmls) {
			// Subdirectories and files without the .xml ending are ignored.
			if (xml.isFile() && xml.getName().endsWith(".xml")) {
				long t0 = System.currentTimeMillis();
				MetpexJourney newJourney = new MetpexJourney();
				if (newJourney.loadFromXml(xml)) {
					this.add(newJourney);
				} else {
					// corrupted file!
					corruptedFileList.add(xml);
				}
				long tTime  = System.currentTimeMillis() - t0;
				Log.i("newJourney.load", String.format("time %dms", tTime));
			}
		}
				
		// Delete corrupted stuff
		for (File xml : corruptedFileList) {
			xml.delete();
		}
		
		// Sorts oldest first by creation time in milliseconds.
		Collections.sort(this, new Comparator<MetpexJourney>() {
	        public int compare(MetpexJourney j1, MetpexJourney j2) {
	        		return Long.compare(j1.creationDate.getTime(), j2.creationDate.getTime());
	        }
		});
		
	}
}
