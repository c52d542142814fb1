/*
 * Holds the voice packs found on storage and tracks which one is active. readAvailableConfigs
 * rebuilds the list from the subfolders of the directory given at construction. It keeps each
 * folder with a valid config.xml while the voice-count limit allows and deletes every other
 * subfolder. It then picks the active config from the user's saved selection, and lookups and
 * cycling read the list in scan order.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.classes.SbUtils;

public class VoiceConfigsCollection extends ArrayList<VoiceConfig> {

	private static final long serialVersionUID = -6403989061192466723L;
	public VoiceConfig activeConfig = null;
	private String directory;
	
	public VoiceConfigsCollection(String directory) {
		this.directory = directory;
	}
	
	public void empty () {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public VoiceConfig itemAt(int index) {
		if (index < 0 || index >= this.size()) return null;
		else return get(index);
	}
	
	public VoiceConfig itemWithID(String id) {
		for (VoiceConfig cfg : this) {
			if (cfg.configID.equals(id)) return cfg;
		}
		
		return null;
	}

	public VoiceConfig add(String configId, String name, String language, String country, Integer version) {
		VoiceConfig item = new VoiceConfig(configId, name, language, country, version);
		add( item );
		return item;
	}
	
	public void readAvailableConfigs() {
		
		empty();
		
		ArrayList<String> arFoldersToDelete = new ArrayList<String>();
		
		// Scan all directories looking for config.xml
		File dirConfigs = new File(directory);
		File[] configDirs = dirConfigs.listFiles();
		if (configDirs == null) configDirs = new File[0];
		for (File fl: configDirs) {
			if (fl.isDirectory()) {
				// check if the directory contains config.xml and if it's valid
				Boolean added = false;
				// The first config.xml found decides the folder's fate; an invalid one breaks out
				// with added still false, so the folder is deleted.
				for (File fl2: fl.listFiles()) {
					if (fl2.getName().equals("config.xml")) {
						VoiceConfig cfg = new VoiceConfig();
						cfg.directory = fl.getAbsolutePath();
						cfg.loadFromXmlFile(fl2.getAbsolutePath());
						
						if (!cfg.isValid()) {
							break;
						}
						
						// The limit check is asked about the size the list would have after adding
						// this config, for example 3 when two voices are already kept.
						if (sbNaviApplication.featureLimits.allowedNumOfVoices(this.size()+1, false, sbNaviApplication.getAppContext() )) {
							// Allowed
							this.add(cfg);
							added = true;
						}
						else {
							// Over the allowed number of voices
							arFoldersToDelete.add(fl.getAbsolutePath() );
						}
						break;
					}
				}
				if (!added) {
					// Missing, invalid or not allowed config
					arFoldersToDelete.add(fl.getAbsolutePath() );
				}
			}
		}

		if (arFoldersToDelete.size() > 0) {
			for (String path: arFoldersToDelete) {
				SbUtils.deleteAllFilesInDirectory(path);
				SbUtils.removeDirectory(path);
			}
		}
		
		// Runs after the scan, so the active config can only be one that was kept.
		setActiveConfig(UserSettings.getSelectedVoiceID());
	}
	
	public void setActiveConfig(String configID) {
		// If the ID is not found, this falls back to the first config, or to null when the list is
		// empty.
		VoiceConfig cfg = this.itemWithID(configID); 
		if (cfg != null)
			this.activeConfig = cfg;
		else
			this.activeConfig = this.itemAt(0);
	}
	
	/**
	 * Wraps around: with three configs, the ID at index 2 gives index 3, which resets to 0, so the
	 * first config is returned. An unknown ID gives index 0 and then 1, which is the second
	 * config, or the first when there is only one. An empty list gives null.
	 */
	public VoiceConfig getNextConfigAfterConfig(String configID) {
		Integer index = indexOf( itemWithID(configID) );
		if (index < 0 || index >= count()) index = 0;
		index = index + 1;
		if (index >= count()) index = 0;
		return itemAt(index);
	}
}
