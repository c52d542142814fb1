/*
 * Keeps the last map zoom, rotation, tilt and position in static fields shared by every caller.
 * The values are loaded from a private SharedPreferences file when the class is first initialized
 * and written back by saveSettings. Each setter marks the values dirty and saveSettings clears the
 * flag after committing, so callers can check getDirtyFlag to decide whether a save is needed.
 * Nothing here synchronizes access to the static state.
 */
package net.evledex.ultinavi.datamodels;

import android.content.SharedPreferences;

public class MapSettings {

	private static final String PREFS_NAME = "mapSettings";
	private static final String settingsLastMapZoomKey = "settingsLastMapZoom";
	private static final String settingsLastMapRotationKey = "settingsLastMapRotation";
	private static final String settingsLastMapTiltKey = "settingsLastMapTilt";
	private static final String settingsLastMapPositionKeyX = "settingsLastMapPosition.x";
	private static final String settingsLastMapPositionKeyY = "settingsLastMapPosition.y";
	
	private static int  settingsLastMapZoom = 0;
	private static float  settingsLastMapRotation = 0;
	private static float  settingsLastMapTilt = 0;
	/**
	 * Set by every setter and cleared only by saveSettings; loadSettings leaves it unchanged.
	 */
	static Boolean settingsDirtyFlag = false;
	private static stMapPoint  settingsLastMapPosition = new stMapPoint();
	private static SharedPreferences mSettings;
	
	static {
		// Mode 0 is Context.MODE_PRIVATE. The preferences must be fetched before loadSettings
		// runs, because it reads through mSettings; this also requires the application context to
		// exist when the class is first touched.
		mSettings = sbNaviApplication.getAppContext().getSharedPreferences(PREFS_NAME, 0);
		loadSettings();
	}
	
	//-------------------------------------------------------------------
	// Properties
	//-------------------------------------------------------------------
	
	public static Boolean getDirtyFlag() {
		return settingsDirtyFlag;
	}

	public static int lastMapZoom() {
		return settingsLastMapZoom;
	}
	    
	public static void setLastMapZoom(int a_lastMapZoom) {    
		settingsDirtyFlag = true;
		settingsLastMapZoom = a_lastMapZoom;
	}
	
	public static float lastMapRotation() {
		return settingsLastMapRotation;
	}

	public static void setLastMapRotation(float a_lastMapRotation) {
		settingsDirtyFlag = true;
		settingsLastMapRotation = a_lastMapRotation;
	}
	
	public static float lastMapTilt() {
		return settingsLastMapTilt;
	}

	public static void setLastMapTilt(float a_lastMapTilt) {
		settingsDirtyFlag = true;
		settingsLastMapTilt = a_lastMapTilt;
	}
	
	public static stMapPoint lastMapPosition() {
		// NaN coordinates are replaced by zero in the stored object itself, so the correction
		// persists. The stored instance is returned, so a caller that changes it changes the
		// settings without setting the dirty flag.
		if (Double.isNaN(settingsLastMapPosition.x)) settingsLastMapPosition.x = 0.0f;
		if (Double.isNaN(settingsLastMapPosition.y)) settingsLastMapPosition.y = 0.0f;
		return settingsLastMapPosition;
	}

	public static void setLastMapPosition(double x, double y) {
		settingsDirtyFlag = true;
		settingsLastMapPosition.x = x;
		settingsLastMapPosition.y = y;
	}


	//-------------------------------------------------------------------
	// Public methods
	//-------------------------------------------------------------------
	
	public static void loadSettings () {
		
		// Defaults apply when a key is absent: zoom 8, rotation and tilt 0, and 9999 for each
		// coordinate.
		settingsLastMapZoom = mSettings.getInt(settingsLastMapZoomKey, 8);
		settingsLastMapRotation = mSettings.getFloat(settingsLastMapRotationKey, 0.0f);
		settingsLastMapTilt = mSettings.getFloat(settingsLastMapTiltKey, 0.0f);
		settingsLastMapPosition.x = mSettings.getFloat(settingsLastMapPositionKeyX, 9999.0f);
		settingsLastMapPosition.y = mSettings.getFloat(settingsLastMapPositionKeyY, 9999.0f);
		
	}
	public static void saveSettings () {
		SharedPreferences.Editor editor = mSettings.edit();
		
		editor.putInt(settingsLastMapZoomKey, settingsLastMapZoom);
		editor.putFloat(settingsLastMapRotationKey, settingsLastMapRotation);
		editor.putFloat(settingsLastMapTiltKey, settingsLastMapTilt);
		// The position is stored as float, so double coordinates lose precision across a save and
		// load.
		editor.putFloat(settingsLastMapPositionKeyX, (float)settingsLastMapPosition.x);
		editor.putFloat(settingsLastMapPositionKeyY, (float)settingsLastMapPosition.y);
		
		// commit writes synchronously and blocks the calling thread; its boolean result is not
		// checked, and the dirty flag is cleared either way.
		editor.commit(); 
		
		settingsDirtyFlag = false;
	}
	
}
