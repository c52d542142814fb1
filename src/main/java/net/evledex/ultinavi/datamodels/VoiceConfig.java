/*
 * Describes one voice pack: a map from each spoken prompt to the name of the audio file that plays
 * it, plus the pack's id, name, language, country and version, all read from config.xml text.
 * extractVoiceFromAssets reads the config.xml inside a zipped asset and checks it with isValid. It
 * then unpacks the zip into a storage folder named after the config id and has the shared
 * collection rescan its folders. pathForSound joins the folder held in directory with a mapped
 * file name.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.HashMap;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class VoiceConfig {

	/**
	 * The order must match SoundConfigSoundStrings entry for entry, because conversion in both
	 * directions goes by ordinal position.
	 */
	public static enum SoundConfigSound {
		  SoundConfigSoundUnknown
		, SoundConfigSoundAfter
		, SoundConfigSound100
		, SoundConfigSound300
		, SoundConfigSoundMeters
		, SoundConfigSoundKilometers
		, SoundConfigSoundGoStraightAhead
		, SoundConfigSoundTurnLeft
		, SoundConfigSoundTurnRight
		, SoundConfigSoundTurnSlightlyLeft
		, SoundConfigSoundTurnSlightlyRight
		, SoundConfigSoundTurnSharplyLeft
		, SoundConfigSoundTurnSharplyRight
		, SoundConfigSoundWillReachDestination
		, SoundConfigSoundHaveReachedDestination
		, SoundConfigSoundRouteCalculation 
	}
	
	private static String[] SoundConfigSoundStrings = {
		  "UNKNOWN"
		, "AFTER"
		, "100"
		, "300"
		, "METERS"
		, "KILOMETERS" 
		, "GOSTRAIGHTAHEAD"
		, "TURNLEFT"
		, "TURNRIGHT"
		, "TURNSLIGHTLYLEFT"
		, "TURNSLIGHTLYRIGHT"
		, "TURNSHARPLYLEFT"
		, "TURNSHARPLYRIGHT"
		, "WILLREACHDESTINATION"
		, "HAVEREACHEDDESTINATION"
		, "ROUTECALCULATION" 
	};

	/**
	 * Looks the tag up by ordinal; for example SoundConfigSoundTurnLeft has ordinal 7 and gives
	 * "TURNLEFT".
	 */
	public static String soundToTag(SoundConfigSound sound) {
		return SoundConfigSoundStrings[sound.ordinal()];
	}
	
	/**
	 * Searches the tag array in order. An unmatched tag, including one in another case such as
	 * "turnleft", falls back to SoundConfigSoundUnknown. The tag must not be null, since equals is
	 * called on it.
	 */
	public static SoundConfigSound tagToSound(String tag) {
		SoundConfigSound ret = SoundConfigSound.SoundConfigSoundUnknown;
		SoundConfigSound[] list = SoundConfigSound.values();
		for (int i=0; i<list.length; i++) {
			if (tag.equals(SoundConfigSoundStrings[i])) {
				return list[i];	
			}
		}
		return ret;
	}
	
	/**
	 * Keyed by the enum, so each sound maps to one file; a later entry for the same sound replaces
	 * the earlier one.
	 */
	HashMap<SoundConfigSound, String> config = new HashMap<SoundConfigSound, String>();
	/**
	 * Folder holding the sound files; VoiceConfigsCollection sets it while scanning, and
	 * pathForSound puts it before each file name.
	 */
	public String directory = null;
	public String configID = null, name = null, language = null, country = null;
	public Integer version = Integer.valueOf(0);
	
	public VoiceConfig() {
		reset();
	}
	
	/**
	 * The sound map starts empty and directory stays null; sounds come later through addSoundFile.
	 */
	public VoiceConfig(String configID, String name, String lang, String country, Integer version) {
		this.configID = configID;
		this.name = name;
		this.language = lang;
		this.country = country;
		this.version = version;
	}
	
	public static void extractVoiceFromAssets(String zipPath, boolean overwrite) {
		String xml;
		
		xml = SbUtils.unzipAssetsFileToString (zipPath, "config.xml");
		if (xml != null) {
			VoiceConfig cfg = new VoiceConfig();
			cfg.loadFromXmlString(xml);
			if (cfg.isValid()) {
				// The target folder is named after configID, so two packs with the same id share
				// one folder, and overwrite replaces its contents.
				File tfile = new File(sbNaviApplication.getStorageVoicesDirFile(), cfg.configID);
				
				if (!(tfile.exists()) || overwrite) {
					if (!(tfile.exists())) {
						tfile.mkdirs();
					}
					else {
						// An existing folder is emptied first so that files from the earlier pack
						// do not stay beside the new ones.
						SbUtils.deleteAllFilesInDirectory(tfile.getAbsolutePath());
					}
					SbUtils.unzipAssetsFileToDirectory(zipPath, tfile);
					
					// The rescan makes the unpacked voice appear in the collection and applies the
					// voice-count limit to it.
					sbNaviApplication.voiceConfigs.readAvailableConfigs();
				}
			}
		}
	}

	public void addSoundFile(String file, SoundConfigSound sound) {
	    config.put(sound, file);
	}
	
	/**
	 * Returns null when the sound has no mapped file; otherwise it returns the directory and the
	 * file name joined by a slash.
	 */
	public String pathForSound(SoundConfigSound sound) {
		String file=null, path=null;
		
		if ( config.containsKey(sound) )
			file = config.get(sound);
		
		if (file != null)
			path = directory + "/" + file;
		
		return path;
	}

	/**
	 * version is not touched here, so it keeps its last value.
	 */
	public void reset() {
		config.clear();
		configID = null;
		name = null;
		language = null;
		country = null;
	}
	
	/**
	 * Valid when the map has one entry per sound except Unknown. With 16 enum values, 15 known
	 * entries are needed; an Unknown entry is not counted.
	 */
	public Boolean isValid () {
		int num = SoundConfigSound.values().length;
		int known = config.size() - (config.containsKey(SoundConfigSound.SoundConfigSoundUnknown) ? 1 : 0);
		if ( known == num -1) 
			return true;
		else
			return false;
	}
	
	public void loadFromXmlFile(String path) {
		String xml = SbUtils.readFileToString(path);
		loadFromXmlString(xml);
	}
	
	public void loadFromXmlString(String xml) {
		String tmpID, tmpFile;
		Document doc;
		
		doc = XmlUtils.getDomElement(xml);
		if (doc != null) {
			NodeList nl;

			// parse soundconfig
	        nl = doc.getElementsByTagName("soundconfig");
	        // Only a document with exactly one soundconfig element is read; otherwise fields and
	        // sounds stay as they were. Nothing is cleared first, so a second load merges its
	        // sounds into the map.
	        if ( nl.getLength() == 1) {
	        	Element e = (Element)nl.item(0);
	        	this.configID = XmlUtils.getValue(e, "id");
	        	this.name = XmlUtils.getValue(e, "name");
	        	this.language = XmlUtils.getValue(e, "language");
	        	this.country = XmlUtils.getValue(e, "country");
	        	// A version text that is not a whole number reads as version 0.
	        	this.version = SbUtils.parseInteger( XmlUtils.getValue(e, "version"), 0 );
	        	
	        	// Get sounds
	        	nl = doc.getElementsByTagName("sound");
	        	for (int i = 0; i < nl.getLength(); i++) {
		            Element e2 = (Element) nl.item(i);
		            tmpID = XmlUtils.getValue(e2, "id");
		            tmpFile = XmlUtils.getValue(e2, "file");
		            
		            // An unrecognised id is stored under SoundConfigSoundUnknown, which isValid
		            // does not count; a repeated id replaces the earlier file.
		            addSoundFile(tmpFile, tagToSound(tmpID));
	        	}
	        	
			}
		}
	}	
}
