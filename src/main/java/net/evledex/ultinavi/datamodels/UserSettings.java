/*
 * Keeps the app's user preferences in static fields, loading them from an Android
 * SharedPreferences file named settingsFile when the class is first used and writing them back
 * when saveSettings is called. A static initializer first fills flavor-dependent defaults, then
 * loadSettings reads each stored key, falling back to those defaults or to literal ones. Setters
 * raise a shared dirty flag (the two LDA flag setters only when the value changes), and
 * loadSettings and saveSettings clear it, so callers can check getDirtyFlag before saving. Enum
 * choices are stored by ordinal, and the nested enums convert between ordinals, display names and
 * icon ids. The voice and map getters can also pick and activate a default config in the
 * application's shared collections.
 */
package net.evledex.ultinavi.datamodels;

import android.content.SharedPreferences;

import net.evledex.lda.LDAsourcesCollection;
import net.evledex.ultinavi.R;

/**
 * Every field and method is static, so all callers share one set of settings and one dirty flag.
 */
public class UserSettings {
	/**
	 * Fixed at false; it seeds several flags below and gates the demo, zoom-redraw, statistics,
	 * debug and inertial-gesture getters, which return a fixed fallback instead of the stored
	 * value while it is false.
	 */
	public static final Boolean DEBUGGING_MODE = false;
	
	/**
	 * Set to true by the setters and reset to false by loadSettings and saveSettings; getDirtyFlag
	 * exposes it so callers can tell whether unsaved changes exist.
	 */
	static Boolean settingsDirtyFlag = DEBUGGING_MODE;
	static Boolean settingsIsTablet = DEBUGGING_MODE;
	 
	static MapColorsMode settingsMapColorsMode;
	static VehicleTypes settingsVehicleType;
	static LangageCodes settingsLangageCode;
	
	private static Boolean settingsHaveBeenRunAtLeastOneTime = DEBUGGING_MODE;
	private static Boolean settingsSnapToRoad;
	private static Boolean settingsStayAlwaysOn = DEBUGGING_MODE;
	private static Boolean settingsStartupRouteRecording = DEBUGGING_MODE;
	private static Boolean settingsRepeatRouteReplay = DEBUGGING_MODE;
	 
    static LabelsDisplayModes settingsLabelsDisplayMode;
	static int settingsSimulationSpeedUpFactor;
	static WeatherConditions settingsWeatherConditions;
	private static Boolean settingsDemoMode;
	private static Boolean settingsSkipZoomRedraw;
	private static Boolean settingsShowMapStatistics;
	private static Boolean settingsShowDebugInformation;
	private static Boolean settingsEnableInertialGestures;
	private static String settingsSelectedVoiceID;
	private static String settingsSelectedMapID;
	
    /**
     * Number of volume steps; setAudioVolumeIndex and getAudioVolumeIndex reduce values modulo
     * this count, so a non-negative index runs from 0 to 4.
     */
    public static final int AUDIO_VOLUME_INDEXES = 5;
    static final float   settingsAudioVolumeStep = (float) 0.25;
    static int settingsAudioVolumeIndex;

    static int settingsSearchFormModeIndex;
    static int settingsSearchFormModeInMapIndex;
    
    private static Boolean  settingsEnableSb4R;
    private static Boolean  settingsAutoMapSwitch;
    private static Boolean  settingsNotifyForUpdates;
    private static Boolean  settingsSearchOnlyInVisibleArea;
    static DijkstraSearchMode settingsDijkstraSearchMode;
    static DijkstraDirectedTurnsPenaltyMode settingsDijkstraDirectedTurnsPenaltyMode;
    
    static int settingsLastMapZoom;
    
    static UIMagnificationFactor   settingsLayoutMagnificationFactor;
    static UIMagnificationFactor   settingsLabelsMagnificationFactor;
    
    /**
     * Holds longitude in x and latitude in y. lastEntryCoordinate hands out this same instance, so
     * every caller shares its fields.
     */
    private static stMapPoint settingsLastEntryCoordinate = new stMapPoint();
    
	/**
	 * Both dictionaries are created during class initialization, before the static block below
	 * runs loadSettings, which then fills them from the preferences.
	 */
	public static UserSettingsDictionary 	settingsMetpexUPAnswers 		= new UserSettingsDictionary("settingsMetpexUPAnswersKey");
	public static UserSettingsDictionary 	settingsMetpexSelectedServers 	= new UserSettingsDictionary("settingsMetpexSelectedServersKey");	
	static Boolean 							settingsMetpexUseEvledexCredentials;
	public static String 					settingsMetpexCountry;
	public static String					settingsMetpexCampaignID;
	public static String					settingsMetpexInterviewerID;
	static Boolean 							settingsMetpexConsentAge;							public static String	settingsMetpexConsentAgreeKey = "settingsMetpexConsentAgreeKey";
	static Boolean 							settingsMetpexConsentAgree;
		
	private static Boolean 					settingsEnableLDA = DEBUGGING_MODE;
	/**
	 * This is only a start value; loadSettings overwrites it, using the same 50 as its fallback.
	 */
	private static int						settingsLdaLayerTransparency = 50;
	private static String					settingsActiveLdaSourceID = "";
	public static final 		   String 	PREFS_NAME = "settingsFile";
    /**
     * Obtained during class initialization with mode 0, the private mode in Android. This field
     * comes before the static block in source order, so it is set before loadSettings reads from
     * it. The application context must already be available when UserSettings is first touched.
     */
    private static SharedPreferences 		mSettings = sbNaviApplication.getAppContext().getSharedPreferences(PREFS_NAME, 0);
    
    public static final String settingsMapColorsModeKey = "settingsMapColorsMode";
    public static final String settingsVehicleTypeKey = "settingsVehicleType";
    public static final String settingsLangageCodeKey = "settingsLangageCode";
    
    public static final String settingsHaveBeenRunAtLeastOneTimeKey = "settingsHaveBeenRunAtLeastOneTime";
    public static final String settingsSnapToRoadKey = "settingsSnapToRoad";
    public static final String settingsStayAlwaysOnKey = "settingsStayAlwaysOn";
    public static final String settingsStartupRouteRecordingKey = "settingsStartupRouteRecording";
    public static final String settingsRepeatRouteReplayKey = "settingsRepeatRouteReplay";
    
    public static final String settingsLabelsDisplayModeKey = "settingsLabelsDisplayMode";
    public static final String settingsSimulationSpeedUpFactorKey = "settingsSimulationSpeedUpFactor";
    public static final String settingsWeatherConditionsKey = "settingsWeatherConditions";
    public static final String settingsDemoModeKey = "DemoMode";
    public static final String settingsSkipZoomRedrawKey = "settingsSkipZoomRedraw";
    public static final String settingsShowMapStatisticsKey = "settingsShowMapStatistics";
    public static final String settingsShowDebugInformationKey = "settingsShowDebugInformation";
    public static final String settingsEnableInertialGesturesKey = "settingsEnableInertialGestures";
    public static final String settingsSelectedVoiceIDKey = "settingsSelectedVoiceIDKey";
    public static final String settingsSelectedMapIDKey = "settingsSelectedMapIDKey";
    public static final String settingsAudioVolumeIndexKey = "settingsAudioVolumeIndex";
    public static final String settingsSearchFormModeIndexKey = "settingsSearchFormModeIndex";
    public static final String settingsSearchFormModeInMapIndexKey = "settingsSearchFormModeInMapIndex";
    public static final String settingsEnableSb4RKey = "settingsEnableSb4R";
    public static final String settingsAutoMapSwitchKey = "settingsAutoMapSwitch";
    public static final String settingsNotifyForUpdatesKey = "settingsNotifyForUpdates";
    public static final String settingsSearchOnlyInVisibleAreaKey = "settingsSearchOnlyInVisibleArea";
    public static final String settingsDijkstraSearchModeKey = "settingsDijkstraSearchMode";
    public static final String settingsDijkstraDirectedTurnsPenaltyModeKey = "settingsDijkstraDirectedTurnsPenaltyMode";
    public static final String settingsLastMapZoomKey = "settingsLastMapZoom";
    public static final String settingsLastMapPositionKeyX = "settingsLastMapPosition.x";
    public static final String settingsLastMapPositionKeyY = "settingsLastMapPosition.y";
    public static final String settingsLayoutMagnificationFactorKey = "settingsLayoutMagnificationFactor";
    public static final String settingsLabelsMagnificationFactorKey = "settingsLabelsMagnificationFactor";
    private static final String settingsLastEntryCoordinateKeyLon = "settingsLastEntryCoordinateLon";
    private static final String settingsLastEntryCoordinateKeyLat = "settingsLastEntryCoordinateLat";
    public static final String settingsMetpexUPAnswersKey = "settingsMetpexUPAnswersKey";
    public static final String settingsMetpexSelectedServersKey = "settingsMetpexSelectedServersKey";
	public static final String settingsMetpexUseEvledexCredentialsKey = "settingsMetpexUseEvledexCredentialsKey";
    public static final String settingsMetpexCountryKey = "settingsMetpexCountryKey";
    public static final String settingsMetpexCampaignIDKey = "settingsMetpexCampaignIDKey";
    public static final String settingsMetpexInterviewerIDKey = "settingsMetpexInterviewerIDKey";
    public static final String settingsMetpexConsentAgeKey = "settingsMetpexConsentAgeKey";
    public static final String settingsEnableLDAKey = "settingsEnableLDAKey";
    public static final String settingsLdaLayerTransparencyKey = "settingsLdaLayerTransparencyKey";
    public static final String settingsActiveLdaSourceIDKey = "settingsActiveLdaSourceIDKey";
	
    
    public static Boolean    getDirtyFlag() { return settingsDirtyFlag; }
    
	public static Boolean 	getIsTablet() { return(settingsIsTablet); }
    
    public static MapColorsMode    getMapColorsMode() { return settingsMapColorsMode; }
    /**
     * Like the other setters in this block, it raises the dirty flag before storing the value;
     * nothing reaches the preferences file until saveSettings runs.
     */
    public static void             setMapColorsMode(MapColorsMode newValue) { settingsDirtyFlag = true; settingsMapColorsMode = newValue; }

    public static LangageCodes	   getLangageCode() { return settingsLangageCode; }
    public static void             setLangageCode(LangageCodes newValue) { settingsDirtyFlag = true; settingsLangageCode = newValue; }
    /**
     * Delegates to LangageCodes.toCode, so with the English load default this yields "en".
     */
    public static String		   langageCodeString() { return(settingsLangageCode.toCode()); }
    public static String		   langageNameString() { return(settingsLangageCode.toName()); }
    
    public static VehicleTypes     getVehicleType() { return settingsVehicleType; }
    public static void             setVehicleType(VehicleTypes newValue) { settingsDirtyFlag = true; settingsVehicleType = newValue; }
    
    public static Boolean          getSnapToRoad() { return settingsSnapToRoad; }
    public static void             setSnapToRoad(Boolean newValue) { settingsDirtyFlag = true; settingsSnapToRoad = newValue; }
    
    public static Boolean          getStayAlwaysOn() { return settingsStayAlwaysOn; }
    public static void             setStayAlwaysOn(Boolean newValue) { settingsDirtyFlag = true; settingsStayAlwaysOn = newValue; }
    
    public static Boolean          getStartupRouteRecording() { return settingsStartupRouteRecording; }
    public static void             setStartupRouteRecording(Boolean newValue) { settingsDirtyFlag = true; settingsStartupRouteRecording = newValue; }
    
    public static Boolean          getRepeatRouteReplay() { return settingsRepeatRouteReplay; }
    public static void             setRepeatRouteReplay(Boolean newValue) { settingsDirtyFlag = true; settingsRepeatRouteReplay = newValue; }
    
    public static LabelsDisplayModes	getLabelsDisplayMode() { return settingsLabelsDisplayMode; }
    public static void             	setLabelsDisplayMode(LabelsDisplayModes newValue) { settingsDirtyFlag = true; settingsLabelsDisplayMode = newValue; }
    
    /**
     * Loaded with the default of 1 from initDefaults; the setter stores any int without a range
     * check.
     */
    public static int 				getSimulationSpeedUpFactor() { return(settingsSimulationSpeedUpFactor); }
    public static void				setSimulationSpeedUpFactor(int newValue) { settingsDirtyFlag = true; settingsSimulationSpeedUpFactor = newValue; }
    
    public static WeatherConditions	getWeatherConditions() { return settingsWeatherConditions; }
    public static void             	setWeatherConditions(WeatherConditions newValue) { settingsDirtyFlag = true; settingsWeatherConditions = newValue; }
    
    /**
     * While DEBUGGING_MODE is false, this getter and the next three return false whatever is
     * stored, yet their setters still store the value and raise the dirty flag, and saveSettings
     * still persists it.
     */
    public static Boolean          	getDemoMode() { return(DEBUGGING_MODE? settingsDemoMode :false); }
    public static void             	setDemoMode(Boolean newValue) { settingsDirtyFlag = true; settingsDemoMode = newValue; }

    public static Boolean          	getSkipZoomRedraw() { return(DEBUGGING_MODE? settingsSkipZoomRedraw :false); }
    public static void             	setSkipZoomRedraw(Boolean newValue) { settingsDirtyFlag = true; settingsSkipZoomRedraw = newValue; }
    
    public static Boolean       	getShowMapStatistics() { return(DEBUGGING_MODE? settingsShowMapStatistics :false); }
    public static void          	setShowMapStatistics(Boolean newValue) { settingsDirtyFlag = true; settingsShowMapStatistics = newValue; }

    public static Boolean 			getShowDebugInformation() { return(DEBUGGING_MODE? settingsShowDebugInformation :false); }
    public static void            	setShowDebugInformation(Boolean newValue) { settingsDirtyFlag = true; settingsShowDebugInformation = newValue; }

    /**
     * Unlike the debug-only getters above, the fixed fallback here is true, which matches the
     * default loadSettings uses for this key.
     */
    public static Boolean 			getEnableInertialGestures() { return(DEBUGGING_MODE? settingsEnableInertialGestures :true); }
    public static void            	setEnableInertialGestures(Boolean newValue) { settingsDirtyFlag = true; settingsEnableInertialGestures = newValue; }
    
    
    /**
     * Falls back to the first voice config when the stored ID matches no item and the collection
     * is not empty; it then stores and activates that ID but does not raise the dirty flag. With
     * an empty collection the stored value, possibly null, is returned unchanged.
     */
    public static String getSelectedVoiceID() {
		VoiceConfigsCollection voiceConfigs = sbNaviApplication.voiceConfigs;
		if ( (voiceConfigs.itemWithID(settingsSelectedVoiceID) == null) && (voiceConfigs.count() > 0) ) {
			// Active voice config not yet set --> default
			settingsSelectedVoiceID = voiceConfigs.itemAt(0).configID;
			sbNaviApplication.voiceConfigs.setActiveConfig(settingsSelectedVoiceID);
			
		}    	
    	return(settingsSelectedVoiceID);
    }
    /**
     * Besides storing the ID, it makes the shared voice collection activate that config
     * immediately, so callers need no separate activation step.
     */
    public static void setSelectedVoiceID(String newValue) {
    	settingsDirtyFlag = true; settingsSelectedVoiceID = newValue;
    	sbNaviApplication.voiceConfigs.setActiveConfig(settingsSelectedVoiceID);
    }
    
    
    /**
     * Uses the same fallback as getSelectedVoiceID, except that the default is the collection's
     * first non-world map rather than item 0. Because shouldLdaBeEnabledInCurrentMap calls this
     * getter, that query can also pick and activate a default map.
     */
    public static String getSelectedMapID() {
    	MapConfigsCollection mapConfigs = sbNaviApplication.mapConfigs;
		if ( (mapConfigs.itemWithID(settingsSelectedMapID) == null) && (mapConfigs.count() > 0) ) {
			// Active map config not yet set --> default
			settingsSelectedMapID = mapConfigs.getFirstNonWorldMap().configID;
			sbNaviApplication.mapConfigs.setActiveConfig(settingsSelectedMapID);
			
		}
    	return(settingsSelectedMapID);    	
    }
    public static void setSelectedMapID(String newValue) {
    	settingsDirtyFlag = true; settingsSelectedMapID = newValue;
    	sbNaviApplication.mapConfigs.setActiveConfig(settingsSelectedMapID);
    }
    
    
    /**
     * Returns 0 to 4 for a non-negative stored index. Java's remainder keeps the sign, so a
     * negative stored value stays negative, for example -1 % 5 = -1.
     */
    public static int getAudioVolumeIndex() { return(settingsAudioVolumeIndex % AUDIO_VOLUME_INDEXES); }
    /**
     * Wraps the value before storing it, so 7 is stored as 2 and 5 as 0.
     */
    public static void setAudioVolumeIndex(int newValue) { settingsDirtyFlag = true; settingsAudioVolumeIndex = newValue % AUDIO_VOLUME_INDEXES; }
    /**
     * Steps through 0, 1, 2, 3, 4 and back to 0. From 4 the setter stores (4 + 1) % 5 = 0, which
     * getAudioVolumeValue turns into silence.
     */
    public static void selectNextAudioVolumeIndex() {setAudioVolumeIndex(settingsAudioVolumeIndex + 1); }
    /**
     * Converts the raw stored index, not getAudioVolumeIndex, into a linear gain. An index of 0 or
     * below gives 0; otherwise the gain is 10^((index - 4) / 2). Index 4 gives 10^0 = 1.0, 3 gives
     * 10^-0.5 ≈ 0.316, 2 gives 0.1 and 1 gives 10^-1.5 ≈ 0.032, so each step changes the gain by a
     * factor of about 3.16.
     */
    public static float getAudioVolumeValue() {
    	if (settingsAudioVolumeIndex < 1) return( 0 );
    	// The gain is 0 at the top index of 4 and negative below it. Dividing by 2.0 is
    	// floating-point division, so an odd gain keeps its half step instead of being truncated.
    	int dBGain = settingsAudioVolumeIndex - (AUDIO_VOLUME_INDEXES - 1);
    	return((float) Math.pow(10.0, dBGain / 2.0));
    }

    
    /**
     * Plain int indexes with a load default of 0; the setter stores any value as given.
     */
    public static int searchFormModeIndex() { return(settingsSearchFormModeIndex); }
    public static void setSearchFormModeIndex(int newValue) { settingsDirtyFlag = true; settingsSearchFormModeIndex = newValue; }

    public static int searchFormModeInMapIndex() { return(settingsSearchFormModeInMapIndex); }
    public static void setSearchFormModeInMapIndex(int newValue) { settingsDirtyFlag = true; settingsSearchFormModeInMapIndex = newValue; }
    
    public static Boolean getEnableSb4R() { return(settingsEnableSb4R); }
    public static void setEnableSb4R(Boolean newValue) { settingsDirtyFlag = true; settingsEnableSb4R = newValue; }

    public static Boolean getAutoMapSwitch() { return(settingsAutoMapSwitch); }
    public static void setAutoMapSwitch(Boolean newValue) { settingsDirtyFlag = true; settingsAutoMapSwitch = newValue; }

    public static Boolean getNotifyForUpdates() { return(settingsNotifyForUpdates); }
    public static void setNotifyForUpdates(Boolean newValue) { settingsDirtyFlag = true; settingsNotifyForUpdates = newValue; }

    public static Boolean getSearchOnlyInVisibleArea() { return(settingsSearchOnlyInVisibleArea); }
    public static void setSearchOnlyInVisibleArea(Boolean newValue) { settingsDirtyFlag = true; settingsSearchOnlyInVisibleArea = newValue; }
    
    public static DijkstraSearchMode   getDijkstraSearchMode() { return settingsDijkstraSearchMode; }
    public static void             setDijkstraSearchMode(DijkstraSearchMode newValue) { settingsDirtyFlag = true; settingsDijkstraSearchMode = newValue; }

    public static DijkstraDirectedTurnsPenaltyMode   getDijkstraDirectedTurnsPenaltyMode() { return settingsDijkstraDirectedTurnsPenaltyMode; }
    public static void             setDijkstraDirectedTurnsPenaltyMode(DijkstraDirectedTurnsPenaltyMode newValue) { settingsDirtyFlag = true; settingsDijkstraDirectedTurnsPenaltyMode = newValue; }

    public static UIMagnificationFactor   getLayoutMagnificationFactor() { return settingsLayoutMagnificationFactor; }
    public static void             setLayoutMagnificationFactor(UIMagnificationFactor newValue) { settingsDirtyFlag = true; settingsLayoutMagnificationFactor = newValue; }

    public static UIMagnificationFactor   getLabelsMagnificationFactor() { return settingsLabelsMagnificationFactor; }
    public static void             setLabelsMagnificationFactor(UIMagnificationFactor newValue) { settingsDirtyFlag = true; settingsLabelsMagnificationFactor = newValue; }

    /**
     * Replaces a NaN coordinate with 0 in place before returning. The result is the stored
     * instance itself, so writes through it change the setting without raising the dirty flag.
     */
    public static stMapPoint lastEntryCoordinate () { 
    	if (Double.isNaN(settingsLastEntryCoordinate.x)) settingsLastEntryCoordinate.x = 0;
    	if (Double.isNaN(settingsLastEntryCoordinate.y)) settingsLastEntryCoordinate.y = 0;
    	return(settingsLastEntryCoordinate); 
    }
    
    /**
     * Writes into the shared point instead of replacing it, so references handed out earlier by
     * lastEntryCoordinate see the new values.
     */
    public static void setLastEntryCoordinate (double lon, double lat) { 
    	settingsDirtyFlag = true; 
    	settingsLastEntryCoordinate.x = lon;
    	settingsLastEntryCoordinate.y = lat;
    }

    
    /**
     * Returns the live dictionary; changes made through it do not raise the dirty flag.
     */
    public static UserSettingsDictionary 	metpexUPAnswers (  ) { return (settingsMetpexUPAnswers); }
    public static UserSettingsDictionary 	metpexSelectedServers (  ) { return (settingsMetpexSelectedServers); }
    /**
     * Replaces the dictionary object itself, so later loads and saves go through the new instance.
     */
    public static void setMetpexSelectedServers (UserSettingsDictionary newValue ) { settingsDirtyFlag = true; settingsMetpexSelectedServers = newValue; }
    public static void clearMetpexSelectedServers (  ) { settingsDirtyFlag = true; settingsMetpexSelectedServers.clear(); }    
    /**
     * Returns false when the server ID has no entry; an existing entry is cast to Boolean, so it
     * must hold one.
     */
    public static Boolean getMetpexSelectedServer (String serverId ) {
    	Boolean value = false;
    	Object iValue = settingsMetpexSelectedServers.get(serverId);
    	if (iValue != null) value = (Boolean) iValue;
    	return (value);
    }
    /**
     * Takes the value first and the key second, raises the dirty flag and writes the entry under
     * the given server ID.
     */
    public static void setMetpexSelectedServer (Boolean newValue, String forKey) { settingsDirtyFlag = true;
    	settingsMetpexSelectedServers.putBoolean(forKey, newValue); 
    }

    public static Boolean			metpexUseEvledexCredentials (  ) { return settingsMetpexUseEvledexCredentials; }
    public static void 				setMetpexUseEvledexCredentials (Boolean newValue ) { settingsDirtyFlag = true; settingsMetpexUseEvledexCredentials = newValue; }
    
    public static String	 		metpexCountry (  ) { return settingsMetpexCountry; }
    public static void 				setMetpexCountry (String newValue ) { settingsDirtyFlag = true; settingsMetpexCountry = newValue; }
    
    /**
     * Never returns null: an unset campaign ID comes back as an empty string.
     */
    public static String	 		metpexCampaignID (  ) { 
    	return (settingsMetpexCampaignID != null) ? settingsMetpexCampaignID : ""; 
    }
    public static void 				setMetpexCampaignID (String newValue ) { settingsDirtyFlag = true; settingsMetpexCampaignID = newValue; }

    /**
     * Unlike metpexCampaignID, an unset value stays null. A set value is returned with surrounding
     * whitespace trimmed, while the stored copy keeps that whitespace.
     */
    public static String	 		metpexInterviewerID (  ) { 
    	return (settingsMetpexInterviewerID != null) ? settingsMetpexInterviewerID.trim() : null; 
    }
    public static void 				setMetpexInterviewerID (String newValue ) { settingsDirtyFlag = true; settingsMetpexInterviewerID = newValue; }

    public static Boolean 			metpexConsentAge (  ) { return settingsMetpexConsentAge; }
    public static void 				setMetpexConsentAge (Boolean newValue ) { settingsDirtyFlag = true; settingsMetpexConsentAge = newValue; }

    public static Boolean 			metpexConsentAgree (  ) { return settingsMetpexConsentAgree; }
    public static void 				setMetpexConsentAgree (Boolean newValue ) { settingsDirtyFlag = true; settingsMetpexConsentAgree = newValue; }
    
    /**
     * True only when both consents are given. Both flags are unboxed, so each must be non-null;
     * loadSettings reads them with a false default.
     */
    public static Boolean 			metpexConsentIsOK (  ) { return (settingsMetpexConsentAge && settingsMetpexConsentAgree); }
    
    /**
     * Returns false whatever the stored flag holds, so isLdaReallyEnabled is false for every map.
     */
    public static Boolean			enableLDA(  ) { return(false); }
    /**
     * The argument is overwritten with false, so the call acts only when the stored flag is true.
     * In that case it turns the flag off, raises the dirty flag and tells the shared LDA sources
     * collection that the layer changed. When the flag is already false, it returns without
     * touching anything.
     */
    public static void 				setEnableLDA (Boolean newValue ) {
    																		newValue = false;	// LDA is always kept switched off
    																		if (settingsEnableLDA == newValue) return;
    																																settingsDirtyFlag = true; 
    																																settingsEnableLDA = newValue; 
																																	LDAsourcesCollection.sharedInstance().setShouldNotifyLayerChanged();    																		
    }

    public static int 				ldaLayerTransparency(  ) { return settingsLdaLayerTransparency; }
    /**
     * Equal values return early, so repeated calls with the same number neither raise the dirty
     * flag nor trigger a transparency notification; any other int is stored as given.
     */
    public static void 				setLdaLayerTransparency (int newValue ) {
    																		if (settingsLdaLayerTransparency == newValue) return;
    																																settingsDirtyFlag = true; 
    																																settingsLdaLayerTransparency = newValue; 
																																	LDAsourcesCollection.sharedInstance().setShouldNotifyLayerTransparencyChanged();    																		
    }
    
    public static String			activeLdaSourceID(  ) { return settingsActiveLdaSourceID; }
    /**
     * Unlike the other two LDA setters, this one always raises the dirty flag and sends no
     * notification.
     */
    public static void 				setActiveLdaSourceID (String newValue ) {
															settingsDirtyFlag = true; 
															settingsActiveLdaSourceID = newValue; 
    }
    
    /**
     * True only when the selected map ID is exactly "GR"; a null ID gives false. Going through
     * getSelectedMapID means a default map may be picked and activated as a side effect.
     */
    public static Boolean shouldLdaBeEnabledInCurrentMap() {
    	String selectedMapID = getSelectedMapID();
    	if (selectedMapID == null) return(false);
    	return(selectedMapID.equals("GR"));
    }

    // ============================= 4 Road LDA ================================
    public static Boolean isLdaReallyEnabled() { return (shouldLdaBeEnabledInCurrentMap() && enableLDA()); }


    /**
     * Sets the defaults that depend on the build flavor. The Car flavor keeps the screen on and
     * uses Large133 layout with Small75 labels; every other flavor leaves stay-on off and uses
     * Normal for both. It must run before loadSettings, which reads these fields as fallbacks and
     * passes the enum defaults as ordinals.
     */
    private static void initDefaults() {
    	sbNaviApplication.AppFlavor appFlavor = sbNaviApplication.appFlavor;
    	settingsMapColorsModeDefault = MapColorsMode.Auto;
    	settingsVehicleTypeDefault = VehicleTypes.CarSlow;
    	settingsSnapToRoadDefault = true;
    	settingsStayAlwaysOnDefault = (appFlavor == sbNaviApplication.AppFlavor.Car);
    	settingsStartupRouteRecordingDefault = true;
    	settingsRepeatRouteReplayDefault = false;
    	settingsAutoMapSwitchDefault = true;
    	settingsEnableSb4RDefault = true;
    	settingsSearchOnlyInVisibleAreaDefault = false;
    	settingsDijkstraSearchModeDefault = DijkstraSearchMode.Fastest;
    	settingsDijkstraDirectedTurnsPenaltyModeDefault = DijkstraDirectedTurnsPenaltyMode.None;
    	settingsLabelsDisplayModeDefault = LabelsDisplayModes.Mode3D;
    	settingsSimulationSpeedUpFactorDefault = 1;	
    	settingsLayoutMagnificationFactorDefault =  (appFlavor == sbNaviApplication.AppFlavor.Car) ? UIMagnificationFactor.Large133 : UIMagnificationFactor.Normal;
    	settingsLabelsMagnificationFactorDefault =  (appFlavor == sbNaviApplication.AppFlavor.Car) ? UIMagnificationFactor.Small75 : UIMagnificationFactor.Normal;
    }

    /**
     * These default fields have no initializers, so static initialization does not reset the
     * values that initDefaults assigns from the static block.
     */
    static MapColorsMode							settingsMapColorsModeDefault;
    static VehicleTypes								settingsVehicleTypeDefault;
    private static Boolean 							settingsSnapToRoadDefault;
    private static Boolean 							settingsStayAlwaysOnDefault;
    private static Boolean 							settingsStartupRouteRecordingDefault;
    private static Boolean 							settingsRepeatRouteReplayDefault;
    private static Boolean				    		settingsAutoMapSwitchDefault;
    private static Boolean				    		settingsEnableSb4RDefault;
    private static Boolean				    		settingsSearchOnlyInVisibleAreaDefault;
    static DijkstraSearchMode						settingsDijkstraSearchModeDefault;
    static DijkstraDirectedTurnsPenaltyMode			settingsDijkstraDirectedTurnsPenaltyModeDefault;
    static LabelsDisplayModes      					settingsLabelsDisplayModeDefault;
    static int      								settingsSimulationSpeedUpFactorDefault;
    static UIMagnificationFactor					settingsLayoutMagnificationFactorDefault;
    static UIMagnificationFactor					settingsLabelsMagnificationFactorDefault;
    
    
    static {
    	// Order matters: initDefaults fills the fallback fields that loadSettings reads, and both
    	// run once, when the class is first initialized.
    	initDefaults();
    	loadSettings();
    }    
 
    
    /**
     * Reloads every setting from the preferences file, overwriting unsaved changes, then clears
     * the dirty flag. Enums are rebuilt from stored ordinals with FromInt, which indexes values()
     * directly. A stored number outside an enum's range therefore throws, and reordering enum
     * constants changes which constant an existing stored number selects.
     */
    public static void loadSettings() {
        settingsMapColorsMode =  			MapColorsMode.FromInt(   	mSettings.getInt(settingsMapColorsModeKey, settingsMapColorsModeDefault.ordinal()));
        settingsVehicleType =  				VehicleTypes.FromInt(mSettings.getInt(settingsVehicleTypeKey, settingsVehicleTypeDefault.ordinal()));
        // The language, weather, debug, volume, Metpex and LDA fallbacks are literals written
        // here, not fields set by initDefaults.
        settingsLangageCode =  				LangageCodes.FromInt( 		mSettings.getInt(settingsLangageCodeKey, LangageCodes.English.ordinal()));
        
        settingsSnapToRoad = 				mSettings.getBoolean(settingsSnapToRoadKey, settingsSnapToRoadDefault);
        settingsStayAlwaysOn = 				mSettings.getBoolean(settingsStayAlwaysOnKey, settingsStayAlwaysOnDefault);
        settingsStartupRouteRecording = 	mSettings.getBoolean(settingsStartupRouteRecordingKey, settingsStartupRouteRecordingDefault);
        settingsRepeatRouteReplay = 		mSettings.getBoolean(settingsRepeatRouteReplayKey, settingsRepeatRouteReplayDefault);
        
        settingsLabelsDisplayMode =  		LabelsDisplayModes.FromInt(mSettings.getInt(settingsLabelsDisplayModeKey, settingsLabelsDisplayModeDefault.ordinal()));
        settingsSimulationSpeedUpFactor =  	mSettings.getInt (settingsSimulationSpeedUpFactorKey, settingsSimulationSpeedUpFactorDefault);
        settingsWeatherConditions =  		WeatherConditions.FromInt(mSettings.getInt(settingsWeatherConditionsKey, WeatherConditions.Sunshine.ordinal()));
        settingsDemoMode = 					mSettings.getBoolean(settingsDemoModeKey, false);
        settingsSkipZoomRedraw = 			mSettings.getBoolean(settingsSkipZoomRedrawKey, false);  
        settingsShowMapStatistics = 		mSettings.getBoolean(settingsShowMapStatisticsKey, false);   
        settingsShowDebugInformation = 		mSettings.getBoolean(settingsShowDebugInformationKey, false);   
        settingsEnableInertialGestures = 	mSettings.getBoolean(settingsEnableInertialGesturesKey, true);   
        // A missing ID loads as null; getSelectedVoiceID and getSelectedMapID then choose a
        // default once their collections contain items.
        settingsSelectedVoiceID =  			mSettings.getString(settingsSelectedVoiceIDKey, null); 
        settingsSelectedMapID =  			mSettings.getString(settingsSelectedMapIDKey, null); 
        // A missing value starts at index 4, the loudest step, which getAudioVolumeValue maps to a
        // gain of 1.0.
        settingsAudioVolumeIndex = 			mSettings.getInt (settingsAudioVolumeIndexKey, 4);

        settingsSearchFormModeIndex = 		mSettings.getInt (settingsSearchFormModeIndexKey, 0);  
        settingsSearchFormModeInMapIndex = 	mSettings.getInt (settingsSearchFormModeInMapIndexKey, 0);              	    
        settingsEnableSb4R =  				mSettings.getBoolean  (settingsEnableSb4RKey, settingsEnableSb4RDefault);                    	    
        settingsAutoMapSwitch =  			mSettings.getBoolean  (settingsAutoMapSwitchKey, settingsAutoMapSwitchDefault);                    	    
        settingsNotifyForUpdates =  		mSettings.getBoolean  (settingsNotifyForUpdatesKey, true);                    	    
        settingsSearchOnlyInVisibleArea =  	mSettings.getBoolean  (settingsSearchOnlyInVisibleAreaKey, settingsSearchOnlyInVisibleAreaDefault);                    	    

        settingsDijkstraSearchMode = 					DijkstraSearchMode.FromInt(mSettings.getInt(settingsDijkstraSearchModeKey, settingsDijkstraSearchModeDefault.ordinal())); 
        settingsDijkstraDirectedTurnsPenaltyMode = 		DijkstraDirectedTurnsPenaltyMode.FromInt(mSettings.getInt(settingsDijkstraDirectedTurnsPenaltyModeKey, settingsDijkstraDirectedTurnsPenaltyModeDefault.ordinal())); 
        
        settingsLayoutMagnificationFactor =  				UIMagnificationFactor.FromInt(mSettings.getInt(settingsLayoutMagnificationFactorKey, settingsLayoutMagnificationFactorDefault.ordinal())); 
        settingsLabelsMagnificationFactor =  				UIMagnificationFactor.FromInt(mSettings.getInt(settingsLabelsMagnificationFactorKey, settingsLabelsMagnificationFactorDefault.ordinal())); 
        
        // The coordinates are stored as floats, so the double fields come back with float
        // precision only.
        settingsLastEntryCoordinate.x = 	mSettings.getFloat(settingsLastEntryCoordinateKeyLon, 0);
        settingsLastEntryCoordinate.y = 	mSettings.getFloat(settingsLastEntryCoordinateKeyLat, 0);
        
        // User's Survey
        settingsMetpexUPAnswers.loadFromSettings(mSettings);
        // Both dictionaries read from the same preferences object as the plain keys.
        settingsMetpexSelectedServers.loadFromSettings(mSettings);
        settingsMetpexUseEvledexCredentials = 			mSettings.getBoolean (settingsMetpexUseEvledexCredentialsKey, false);  
        settingsMetpexCountry = 						mSettings.getString(settingsMetpexCountryKey, null); 
        settingsMetpexCampaignID = 						mSettings.getString(settingsMetpexCampaignIDKey, null); 
        settingsMetpexInterviewerID = 					mSettings.getString(settingsMetpexInterviewerIDKey, null); 
        settingsMetpexConsentAge = 						mSettings.getBoolean(settingsMetpexConsentAgeKey, false); 
        settingsMetpexConsentAgree = 					mSettings.getBoolean(settingsMetpexConsentAgreeKey, false); 
        
        // LDA
        settingsEnableLDA = 							mSettings.getBoolean(settingsEnableLDAKey, false);
        settingsLdaLayerTransparency =					mSettings.getInt(settingsLdaLayerTransparencyKey, 50);
        settingsActiveLdaSourceID = 					mSettings.getString(settingsActiveLdaSourceIDKey, "");
        
        // Cleared last so that the values just read count as saved.
        settingsDirtyFlag = false;    	
    }
    
    /**
     * Writes every field through one editor, commits, then clears the dirty flag. Boolean fields
     * are unboxed and enum fields are asked for their ordinal, so none of them may be null when
     * this runs; loadSettings fills each with a non-null value.
     */
    public static void saveSettings() {
        SharedPreferences.Editor editor = mSettings.edit();

        // Enums are written as ordinals, matching the FromInt calls in loadSettings.
        editor.putInt 	(settingsMapColorsModeKey, 				settingsMapColorsMode.ordinal());
        editor.putInt 	(settingsVehicleTypeKey, 				settingsVehicleType.ordinal());
        editor.putInt 	(settingsLangageCodeKey, 				settingsLangageCode.ordinal());
        editor.putBoolean (settingsSnapToRoadKey, 				settingsSnapToRoad);
        editor.putBoolean (settingsStayAlwaysOnKey, 			settingsStayAlwaysOn);
        editor.putBoolean (settingsStartupRouteRecordingKey, 	settingsStartupRouteRecording);
        editor.putBoolean (settingsRepeatRouteReplayKey, 		settingsRepeatRouteReplay);
        editor.putInt 	(settingsLabelsDisplayModeKey, 			settingsLabelsDisplayMode.ordinal());
        editor.putInt 	(settingsSimulationSpeedUpFactorKey, 	settingsSimulationSpeedUpFactor);
        editor.putInt 	(settingsWeatherConditionsKey, 			settingsWeatherConditions.ordinal());
        editor.putBoolean 	(settingsDemoModeKey, 				settingsDemoMode);
        editor.putBoolean 	(settingsSkipZoomRedrawKey, 		settingsSkipZoomRedraw);
        editor.putBoolean 	(settingsShowMapStatisticsKey, 		settingsShowMapStatistics);
        editor.putBoolean 	(settingsShowDebugInformationKey, 	settingsShowDebugInformation);
        editor.putBoolean 	(settingsEnableInertialGesturesKey, settingsEnableInertialGestures);
        editor.putString 	(settingsSelectedVoiceIDKey, 		settingsSelectedVoiceID);
        editor.putString 	(settingsSelectedMapIDKey, 			settingsSelectedMapID);
        editor.putInt 		(settingsAudioVolumeIndexKey, 		settingsAudioVolumeIndex);
        editor.putInt 		(settingsSearchFormModeIndexKey, 	settingsSearchFormModeIndex);
        editor.putInt 		(settingsSearchFormModeInMapIndexKey, 	settingsSearchFormModeInMapIndex);
        editor.putBoolean  	(settingsEnableSb4RKey, 			settingsEnableSb4R);
        editor.putBoolean  	(settingsAutoMapSwitchKey, 			settingsAutoMapSwitch);
        editor.putBoolean  	(settingsNotifyForUpdatesKey, 		settingsNotifyForUpdates);
        editor.putBoolean  	(settingsSearchOnlyInVisibleAreaKey, settingsSearchOnlyInVisibleArea);
        editor.putInt 		(settingsDijkstraSearchModeKey, 	settingsDijkstraSearchMode.ordinal()); 
        editor.putInt 		(settingsDijkstraDirectedTurnsPenaltyModeKey, 	settingsDijkstraDirectedTurnsPenaltyMode.ordinal()); 
        editor.putInt 		(settingsLayoutMagnificationFactorKey, 	settingsLayoutMagnificationFactor.ordinal()); 
        editor.putInt 		(settingsLabelsMagnificationFactorKey, 	settingsLabelsMagnificationFactor.ordinal()); 
        // Narrowing to float keeps about seven significant digits, so a longitude such as
        // 123.456789 may not survive a save-and-load round trip exactly.
        editor.putFloat 	(settingsLastEntryCoordinateKeyLon, 	(float) settingsLastEntryCoordinate.x); 
        editor.putFloat 	(settingsLastEntryCoordinateKeyLat, 	(float) settingsLastEntryCoordinate.y); 
        
        // User's Survey
        settingsMetpexUPAnswers.saveToSettingsEditor(editor);
        // Both dictionaries receive the same editor, so whatever they put into it is committed
        // together with the rest.
        settingsMetpexSelectedServers.saveToSettingsEditor(editor);
        editor.putBoolean 	(settingsMetpexUseEvledexCredentialsKey, 	settingsMetpexUseEvledexCredentials);                    	    
        editor.putString 	(settingsMetpexCountryKey, 					settingsMetpexCountry);  
        editor.putString 	(settingsMetpexCampaignIDKey, 				settingsMetpexCampaignID);  
        editor.putString 	(settingsMetpexInterviewerIDKey, 			settingsMetpexInterviewerID);  
        editor.putBoolean 	(settingsMetpexConsentAgeKey, 				settingsMetpexConsentAge);  
        editor.putBoolean	(settingsMetpexConsentAgreeKey, 			settingsMetpexConsentAgree);  

        // LDA
        editor.putBoolean 	(settingsEnableLDAKey, 						settingsEnableLDA);  
        editor.putInt 		(settingsLdaLayerTransparencyKey, 			settingsLdaLayerTransparency);  
        editor.putString 	(settingsActiveLdaSourceIDKey, 				settingsActiveLdaSourceID);  
        
        // commit writes to storage before returning, so saveSettings blocks the calling thread for
        // the duration of the write.
        editor.commit();
        
        settingsDirtyFlag = false; 
    }
    
	/**
	 * Stored by ordinal and cycled with Next, so reordering or inserting constants changes what
	 * saved values mean.
	 */
	public enum MapColorsMode {
		Auto, Day, Night;
		
		static public int count() { return (MapColorsMode.values().length); }
		/**
		 * Wraps around: Night (2) gives (2 + 1) % 3 = 0, which is Auto.
		 */
		public MapColorsMode Next() {			
			int i = (ToInt() + 1) % MapColorsMode.values().length;
			return (MapColorsMode.values()[i]);
		}
		
		public int ToInt() { return (this.ordinal()); }
		/**
		 * Indexes values() directly, so i must be 0 to 2.
		 */
		static public MapColorsMode FromInt(int i) { return(MapColorsMode.values()[i]); }
		
		public String toName() {
			switch (this) {
			case Day:
				return ("Daylight");
			case Night:
				return ("Night");
			case Auto:
				return ("Automatic Day/Night Selection");
			default:
				return ("???");
			}			
		}
		
		/**
		 * Each of the three constants has a case, so the default branch returning 0 is reached
		 * only if a constant is added without one.
		 */
		public Integer toImageResId() {
			int resId = 0;
			switch (this) {
			case Day:
				resId =  R.drawable.icon_sun;
				break;
			case Night:
				resId =  R.drawable.icon_moon;
				break;
			case Auto:
				resId =  R.drawable.icon_clock_red;
				break;
			default:
				resId = 0;
				break;
			}
			return(resId);
		}
		
	}
	
	/**
	 * Stored by ordinal, with English as the load default; each constant maps to a language code,
	 * a flag icon and a native display name.
	 */
	public enum LangageCodes {
		English, French, German, Greek, Italian, Lithuanian, Polish, Romanian, Spanish, Swedish; 
		
		static public int count() { return (LangageCodes.values().length); }
		public int toInt() { return (ordinal());}
		/**
		 * Returns two-letter codes except for Romanian, which carries a region suffix as "ro-RO";
		 * the default branch falls back to "en".
		 */
		public String toCode() {
			switch (this) {
			case English: return("en"); 
			case French: return("fr"); 
			case German: return("de"); 
			case Greek: return("el"); 
			case Italian: return("it"); 
			case Lithuanian: return("lt");
			case Polish: return("pl"); 
			case Romanian: return("ro-RO");
			case Spanish: return("es"); 
			case Swedish: return("sv"); 
			default: 
				return("en");
			}			
		}
		/**
		 * English uses the country_gb flag, and the default branch falls back to the same flag.
		 */
		public int toFlagResId() {
			int resId = 0;
			switch (this) {
			case English:		resId = R.drawable.country_gb;	 break;
			case French:		resId = R.drawable.country_fr;	 break;
			case German:		resId = R.drawable.country_de;	 break;
			case Greek:			resId = R.drawable.country_gr;	 break;
			case Italian:		resId = R.drawable.country_it;	 break;
			case Lithuanian:	resId = R.drawable.country_lt;	 break;
			case Polish:		resId = R.drawable.country_pl;	 break;
			case Romanian:		resId = R.drawable.country_ro;	 break;
			case Spanish:		resId = R.drawable.country_es;	 break;
			case Swedish:		resId = R.drawable.country_se;	 break;
			default: 
				resId =  R.drawable.country_gb;
				break;
			}
			return(resId);
		}
		
		public String toName() {
			String resId = "";
			switch (this) {
			case English:		resId = "English";	 break;
			case French:		resId = "Français";	 break;
			case German:		resId = "Deutsch";	 break;
			case Greek:			resId = "Ελληνικά";	 break;
			case Italian:		resId = "Italiano";	 break;
			case Lithuanian:	resId = "Lietuvos";	 break;
			case Polish:		resId = "Polska";	 break;
			case Romanian:		resId = "Român";	 break;
			case Spanish:		resId = "Español";	 break;
			case Swedish:		resId = "Svenska";	 break;
			default: 
				resId =  "English"; 
				break;
			}
			return(resId);
		}

		/**
		 * Indexes values(), so i must be 0 to 9.
		 */
		static public LangageCodes FromInt(int i) { return(LangageCodes.values()[i]); }
		
	}
	
	/**
	 * Eight vehicle kinds. CarSlow is the default from initDefaults, and Next cycles from
	 * SpeedLimit back to Pedestrian.
	 */
	public enum VehicleTypes {
		Pedestrian, MotorBikeSlow, MotorBikeFast,  CarSlow, CarFast, Bus, Truck, SpeedLimit;
		
		static public int count() { return (VehicleTypes.values().length); }
		public VehicleTypes Next() {			
			int i = (ToInt() + 1) % VehicleTypes.values().length;
			return (VehicleTypes.values()[i]);
		}				
		public int ToInt() { return (ordinal()); }
		/**
		 * Indexes values(), so i must be 0 to 7.
		 */
		static public VehicleTypes FromInt(int i) { return(VehicleTypes.values()[i]); }
		public String toName() { return getVehicleTypeName(this); }
		public int toImageResId () { return (getVehicleTypeImageId (this)); }
		
		/**
		 * Each constant has a case, so "???" is returned only if a constant is added without one.
		 */
		static public String getVehicleTypeName (VehicleTypes vt) {
			switch (vt) {
			case Pedestrian:
				return ("Pedestrian");
			case MotorBikeSlow:
				return ("Motorbike - normal");
			case MotorBikeFast:
				return ("Motorbike - fast");
			case CarSlow:
				return ("Car - normal");
			case CarFast:
				return ("Car - fast");
			case Bus:
				return ("Bus");
			case Truck:
				return ("Truck");
			case SpeedLimit:
				return ("Speed Limit");				
			default:
				return ("???");
			}			
		}
		/**
		 * Uses the same mapping pattern for icons, with 0 from the default branch.
		 */
		static public int getVehicleTypeImageId (VehicleTypes vt) {		
			switch (vt) {
			case Pedestrian:
				return (R.drawable.icon_vehicle_pedestrian);
			case MotorBikeSlow:
				return (R.drawable.icon_vehicle_scooter);
			case MotorBikeFast:
				return (R.drawable.icon_vehicle_motorcycle);
			case CarSlow:
				return (R.drawable.icon_vehicle_car);
			case CarFast:
				return (R.drawable.icon_vehicle_supercar);
			case Bus:
				return (R.drawable.icon_vehicle_bus);
			case Truck:
				return (R.drawable.icon_vehicle_truck);
			case SpeedLimit:
				return (R.drawable.icon_vehicle_speedlimit);				
			default:
				return (0);
			} 						
		}

	}
	
	/**
	 * Mode3D is the default from initDefaults; Next cycles Mode3D, ModeHybrid, Mode2D and back to
	 * Mode3D.
	 */
	public enum  LabelsDisplayModes {
		Mode3D, ModeHybrid, Mode2D;
		
		public LabelsDisplayModes Next() {			
			int i = (ToInt() + 1) % LabelsDisplayModes.values().length;
			return (LabelsDisplayModes.values()[i]);
		}				
		public int ToInt() { return (ordinal()); }
		/**
		 * Indexes values(), so i must be 0 to 2.
		 */
		static public LabelsDisplayModes FromInt(int i) { return(LabelsDisplayModes.values()[i]); }
	}
	
	/**
	 * Sunshine is the load default; Next from Dangerous (3) wraps to (3 + 1) % 4 = 0, which is
	 * Sunshine.
	 */
	public enum  WeatherConditions {
		Sunshine, Rain, Snow, Dangerous;

		public WeatherConditions Next() {			
			int i = (ToInt() + 1) % WeatherConditions.values().length;
			return (WeatherConditions.values()[i]);
		}				
		public int ToInt() { return (ordinal()); }
		/**
		 * Indexes values(), so i must be 0 to 3.
		 */
		static public WeatherConditions FromInt(int i) { return(WeatherConditions.values()[i]); }
	}
	
	/**
	 * Fastest is the default from initDefaults; with two constants, Next toggles between them.
	 */
	public enum  DijkstraSearchMode {
		Fastest, Shortest;
		
		static public int count() { return (DijkstraSearchMode.values().length); }
		public DijkstraSearchMode Next() {			
			int i = (ToInt() + 1) % DijkstraSearchMode.values().length;
			return (DijkstraSearchMode.values()[i]);
		}				
		public int ToInt() { return (ordinal()); }
		/**
		 * Indexes values(), so i must be 0 or 1.
		 */
		static public DijkstraSearchMode FromInt(int i) { return(DijkstraSearchMode.values()[i]); }
		
		/**
		 * The switch covers both constants, so the initial 0 is returned only if a constant is
		 * added without a case; the same holds for "???" in toName.
		 */
		public int toImageResId() {
			int imageResId = 0;
			switch(this) {
			case Fastest:	imageResId = R.drawable.icon_routemode_fastest;	 		break;				
			case Shortest:	imageResId = R.drawable.icon_routemode_shortest;  		break;	
			}
			return(imageResId);		
		}
		
		public String toName() {
			String name = "???";
			switch(this) {
			case Fastest:	name = "Fastest route (in time)";	 break;				
			case Shortest:	name = "Shortest route (in distance)";  break;	
			}
			return(name);				
		}
	}

	/**
	 * None is the default from initDefaults; Next cycles through the four modes and wraps from
	 * AvoidTurnsAndNoRights back to None.
	 */
	public enum DijkstraDirectedTurnsPenaltyMode {
		None, AvoidTurns, AvoidTurnsAndNoLefts, AvoidTurnsAndNoRights;
		static public int count() { return (DijkstraDirectedTurnsPenaltyMode.values().length); }
		public DijkstraDirectedTurnsPenaltyMode Next() {			
			int i = (ToInt() + 1) % DijkstraDirectedTurnsPenaltyMode.values().length;
			return (DijkstraDirectedTurnsPenaltyMode.values()[i]);
		}				
		public int ToInt() { return (ordinal()); }
		public int toImageResId() {
			int imageResId = 0;
			switch(this) {
			case None:						imageResId = R.drawable.icon_avoid_turns_off;	 		  break;					
			case AvoidTurns:				imageResId = R.drawable.icon_avoid_turns_on;  			  break;	
			case AvoidTurnsAndNoLefts:		imageResId = R.drawable.icon_avoid_turns_on_nolefts;  	  break;	
			case AvoidTurnsAndNoRights:		imageResId = R.drawable.icon_avoid_turns_on_norights;	  break;					
			}
			return(imageResId);
		}
		/**
		 * Indexes values(), so i must be 0 to 3.
		 */
		static public DijkstraDirectedTurnsPenaltyMode FromInt(int i) { return(DijkstraDirectedTurnsPenaltyMode.values()[i]); }
		
		public String toName() {
			String name = "???";
			switch(this) {
			case None:						name = "Do not avoid turns";	 					  break;				
			case AvoidTurns:				name = "Avoid turns";  								  break;	
			case AvoidTurnsAndNoLefts:		name = "Avoid turns and especially left turns";    	  break;	
			case AvoidTurnsAndNoRights:		name = "Avoid turns and especially right turns";  	  break;	
			}
			return(name);				
		}
	}

	/**
	 * Nine scale steps stored by ordinal; Normal sits at ordinal 3 and gets 1.0 through the
	 * default branch of toFactor.
	 */
	public enum UIMagnificationFactor {
		Small50, Small66, Small75, Normal, Large125, Large133, Large150, Large175, Large200;
		static public int count() { return (UIMagnificationFactor.values().length); }
		/**
		 * Wraps from Large200 (8) to (8 + 1) % 9 = 0, which is Small50, so cycling jumps from the
		 * largest scale straight to the smallest.
		 */
		public UIMagnificationFactor Next() {			
			int i = (ToInt() + 1) % UIMagnificationFactor.values().length;
			return (UIMagnificationFactor.values()[i]);
		}				
		public int ToInt() { return (ordinal()); }
		/**
		 * Indexes values(), so i must be 0 to 8.
		 */
		static public UIMagnificationFactor FromInt(int i) { return(UIMagnificationFactor.values()[i]); }

		/**
		 * Normal has no case and falls to the default of 1.0. Every other constant returns the
		 * fraction its name shows, for example Large133 gives 1.33.
		 */
		public double toFactor() {
			switch(this) {
			case Small50:			return(0.5);			
			case Small66:			return(0.66);			
			case Small75:			return(0.75);			
			case Large125:			return(1.25);			
			case Large133:			return(1.33);			
			case Large150:			return(1.5);			
			case Large175:			return(1.75);			
			case Large200:			return(2.0);			
			default:				return(1.0);			
			}			
		}
		
		/**
		 * Formats the factor as a whole percentage with the default locale: Large133 gives 1.33 *
		 * 100 = 133 and prints "133%", Small66 prints "66%" and Normal prints "100%".
		 */
		@Override 
		public String toString() { return (String.format("%.0f%%", toFactor() * 100)); }
	}
	
	/**
	 * The filler constants pad the ordinals so that Roads, POIs, Buildings and Localities sit at
	 * 1, 2, 4 and 8, and All sits at 15, which is 1 + 2 + 4 + 8. Removing a filler would shift
	 * every later ordinal.
	 */
	public enum MapSearchTypes {
		None, Roads, POIs, _fake_3, Buildings, _fake_5, _fake_6, _fake_7, Localities, _fake_9, _fake_10, _fake_11, _fake_12, _fake_13, _fake_14, All;
		public int ToInt() { return (ordinal()); }
		/**
		 * Indexes values(), so i must be 0 to 15; a value such as 4 maps straight to Buildings.
		 */
		static public MapSearchTypes FromInt(int i) { return(MapSearchTypes.values()[i]); }
		public String toName() { return getTypeName(this); }
		public int toImageResId () { return (getTypeImageId (this)); }
		
		/**
		 * The filler constants fall through to "???".
		 */
		static public String getTypeName (MapSearchTypes t) {
			switch (t) {
			case None:
				return ("None");
			case Roads:
				return ("Roads");
			case POIs:
				return ("POIs");
			case Buildings:
				return ("Buildings");
			case Localities:
				return ("Localities");
			case All:
				return ("All");
			default:
				return ("???");
			}			
		}
		/**
		 * All and the filler constants have no case, so they yield 0.
		 */
		static public int getTypeImageId (MapSearchTypes t) {		
			switch (t) {
			case None:
				return (R.drawable.road_sign_stop);
			case Roads:
				return (R.drawable.icon_oneway_road);
			case POIs:
				return (R.drawable.icon_pois);
			case Buildings:
				return (R.drawable.icon_poi_publicservices_adminbuilding);
			case Localities:
				return (R.drawable.pinicon_favourite);
			default:
				return (0);
			} 						
		}
	}
	
}
