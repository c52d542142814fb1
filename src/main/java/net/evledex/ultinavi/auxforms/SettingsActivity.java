/*
 * Settings screen built on a grouped table. onCreate builds the sections and rows, then fills
 * their titles and checked states from UserSettings. Toggle changes, radio choices and OK in the
 * pick-one dialogs write into UserSettings straight away, while the Evledex4Real toggle is held
 * back until rightButtonPressed. Save persists settings when the dirty flag is set and returns an
 * intent saying whether the map, label font size or Evledex4Real state changed, judged against
 * values captured in onCreate. Cancel reloads UserSettings to drop edits, asking first when
 * changes are pending, and rows that open other screens use their absolute hash code as the
 * request code that onActivityResult matches.
 */
package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapConfigsCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.UserSettings.DijkstraDirectedTurnsPenaltyMode;
import net.evledex.ultinavi.datamodels.UserSettings.DijkstraSearchMode;
import net.evledex.ultinavi.datamodels.UserSettings.LabelsDisplayModes;
import net.evledex.ultinavi.datamodels.UserSettings.MapColorsMode;
import net.evledex.ultinavi.datamodels.UserSettings.UIMagnificationFactor;
import net.evledex.ultinavi.datamodels.UserSettings.VehicleTypes;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.VoiceConfigsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Row fields are compared by reference in the click and checked-change handlers, so each must hold
 * the exact item object returned when its row was added.
 */
public class SettingsActivity extends TableViewActivity {

	/**
	 * Sections are kept so the radio and click callbacks can tell which group an event came from;
	 * secDebug is only assigned when UserSettings.DEBUGGING_MODE is set.
	 */
	GroupedTableDataSection secSystem;
	GroupedTableDataSection secGeneral;
	GroupedTableDataSection secDebug;
	GroupedTableDataSection secRoadLabels;
	GroupedTableDataSection secSimSpeed;
	
	GroupedTableDataItem itemSysInfo;
	GroupedTableDataItem itemSysMapsList;
	/**
	 * The debug toggles here and itemShowMapStatistics and itemInertialGestures below are created
	 * only in debugging mode, and onCreate and the checked-change handler touch them only under
	 * that same flag.
	 */
	GroupedTableDataItem itemDebugDemo;
	GroupedTableDataItem itemDebugSkipZoom;
	GroupedTableDataItem itemDebugInfo;
	
	GroupedTableDataItem itemMapColorsMode;
	GroupedTableDataItem itemUserAccount;
	GroupedTableDataItem itemMacros;
	GroupedTableDataItem itemLanguage;
	GroupedTableDataItem itemVoice;
	GroupedTableDataItem itemMap;
	GroupedTableDataItem itemVehicleType;
	GroupedTableDataItem itemAppVersion;
	GroupedTableDataItem itemEnableSb4R;
	GroupedTableDataItem itemSnapToRoad;
	GroupedTableDataItem itemSearchInVisibleArea;

	GroupedTableDataItem itemStayAlwaysOn;
	GroupedTableDataItem itemStartupRouteRecording;
	GroupedTableDataItem itemRepeatRouteReplay;
	GroupedTableDataItem itemAutoMapSwitch;

	GroupedTableDataItem itemDijkstraSearchMode;
	GroupedTableDataItem itemDijkstraDirectedTurnsPenaltyMode;

	GroupedTableDataItem itemLayoutMagnificationFactor;
	GroupedTableDataItem itemLabelsMagnificationFactor;

	GroupedTableDataItem itemShowMapStatistics;
	GroupedTableDataItem itemInertialGestures;
	GroupedTableDataItem itemNotifyForUpdates;
	
	/**
	 * Reused for each radio row as it is added; radio rows are told apart by their index in the
	 * section, not through this field.
	 */
	GroupedTableDataItem item;
	
	
// Instance Data
// --------------------------------------------------------------------------------------	
	
	private String oldMapID;
	/**
	 * These fields and oldMapID above are snapshots taken in onCreate; rightButtonPressed compares
	 * the current settings against them to report changes to the caller.
	 */
	private int oldFontMagnificationID;
	private boolean oldEnableSb4R;
	/**
	 * Null means no logged-in user, in which case the account row subtitle reads "not logged-in".
	 */
	private String evledexUserEmailAddress = null;
	
// Private Methods
// --------------------------------------------------------------------------------------
	
	private void readLoginEmail() {
		// Loads the stored credentials into a fresh object and keeps only the email; runs on
		// create and again when the login screen returns.
		LoginCredentials credentials = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(credentials);
		evledexUserEmailAddress = credentials.email;		
	}

	
// Activity Cycle Methods
// --------------------------------------------------------------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// button texts
		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		
		// title
		setMainTitle("Settings");
		
		// login info
		readLoginEmail();
		
		// get current application version
		sbNaviApplication.loadAppVersionInfo();
		
		// read setup data	
		oldMapID = UserSettings.getSelectedMapID();
		// This snapshot and oldMapID are read before UserSettings.loadSettings runs further down,
		// so they reflect the settings held in memory when the screen opened.
		oldFontMagnificationID = UserSettings.getLabelsMagnificationFactor().ToInt();
		
		// cloud version information
		CloudVersionInfo currentCloudVersionInfo = new CloudVersionInfo();
		// Filled from stored data, not a network call here; isValid guards against using an empty
		// record.
		sbNaviApplication.loadCloudVersionInfo(currentCloudVersionInfo);
		
		int systemInfoImageResID = 0;
		// Example: a valid cloud record with version 42 against an installed versionCode of 40
		// puts the download icon on the system info row; an equal or lower version leaves 0, the
		// value the other rows without an icon pass.
		if ((currentCloudVersionInfo.isValid()) && (currentCloudVersionInfo.version>sbNaviApplication.packageInfo.versionCode)) {
			systemInfoImageResID = R.drawable.icon_download;
		}		
		
		// create sections and data
		secSystem = tableData.addSection(R.string.settings_list_system_header, 0, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
			itemSysInfo = secSystem.addSimpeItem(R.string.settings_list_system_info_title, R.string.settings_list_system_info_desc, systemInfoImageResID, true);
			itemNotifyForUpdates = null;
			itemNotifyForUpdates = secSystem.addToggleItem("Updates Notifications", "remind the user for new updates", 0);
			itemSysMapsList = secSystem.addSimpeItem(R.string.settings_list_system_maps_title, R.string.settings_list_system_maps_desc, 0, true);

		// The Car flavor labels this row as activation and its click opens CarActivationActivity;
		// other flavors open AppVersionActivity.
		String appEditionText = (sbNaviApplication.appFlavor==sbNaviApplication.AppFlavor.Car) ? "App Activation":"App Edition and Upgrades";	
		
			
		secGeneral = tableData.addSection("GENERAL SETTINGS", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
			itemUserAccount = secGeneral.addSimpeItem("User Account", (evledexUserEmailAddress==null) ? "not logged-in" : evledexUserEmailAddress, R.drawable.icon_access, true);
			itemAppVersion = secGeneral.addSimpeItem(appEditionText, String.format("current edition: %s", sbNaviApplication.appVersion().getVersionString()), R.drawable.icon_unlock, true);
			// The titles given here to the language, voice, colors, vehicle and map rows are
			// replaced by the update...FromSettings calls after loadSettings, so only their
			// subtitles, and the images of the voice and map rows, stay as written here.
			itemLanguage = secGeneral.addSimpeItem("English", "select your preferred langauge", R.drawable.flag_en, false);
			itemVoice = secGeneral.addSimpeItem("Kate, English, USA", "select you preferred voice", R.drawable.icon_voice, false);
			itemMacros = secGeneral.addSimpeItem("User Macros", "user defined map views", R.drawable.icon_user, true);
			
			itemMapColorsMode = secGeneral.addSimpeItem("Daylight", "daylight or night settings", R.drawable.icon_sun, false);
			itemVehicleType = secGeneral.addSimpeItem("Car - normal", "select your vehicle type", R.drawable.icon_vehicle_car, false);
			itemMap = secGeneral.addSimpeItem("Greece - Greece 20140130", "", R.drawable.icon_map, false);
			// Toggling this row writes nothing to UserSettings; rightButtonPressed reads its
			// mChecked state on save and compares it with oldEnableSb4R.
			itemEnableSb4R = secGeneral.addToggleItem("Evledex4Real", "real time traffic updates", R.drawable.icon_sb4r_alt);
			itemSnapToRoad = secGeneral.addToggleItem("Snap to Road", "fix GPS position to nearest road", R.drawable.icon_snap_to_road);
			itemStayAlwaysOn = secGeneral.addToggleItem("Stay Always On", "always prevent device from entering sleep-mode", R.drawable.lightbulb_icon);
			itemStartupRouteRecording = secGeneral.addToggleItem("Startup Route Recording", "start route recording on startup", R.drawable.button_record);
			itemRepeatRouteReplay = secGeneral.addToggleItem("Repeat Route Simulation", "repeat route or trace replay", R.drawable.button_redo_icon);
			itemAutoMapSwitch = secGeneral.addToggleItem("Auto-Map Switch", "automatically switch to and from World Map", R.drawable.icon_refresh);
			itemSearchInVisibleArea  = secGeneral.addToggleItem("Search In Visible Map Area", "only search withing the current visible map area", R.drawable.icon_radar);
			// The empty titles of these four rows are filled from the current enum values by the
			// matching update...FromSettings methods.
			itemDijkstraSearchMode = secGeneral.addSimpeItem("", "select how routing is done", R.drawable.icon_routemode_fastest, false);
			itemDijkstraDirectedTurnsPenaltyMode = secGeneral.addSimpeItem("", "select which turns to avoid ...", R.drawable.icon_poi_arrow_both, false);
			itemLayoutMagnificationFactor = secGeneral.addSimpeItem("", "Layout scaling (needs app restart)", R.drawable.icon_magninfyingglass, false);
			itemLabelsMagnificationFactor = secGeneral.addSimpeItem("", "Map labels font size", R.drawable.icon_font_size, false);
			
		
		// The rows must be added in LabelsDisplayModes index order, because the selected row is
		// shown from the mode's ordinal and a chosen row index is turned back into a mode through
		// LabelsDisplayModes.FromInt.
		secRoadLabels = tableData.addSection("ROAD LABELS", "select your preferred way of displaying road labels on the map", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
			item = secRoadLabels.addRadioSelection("3D", "labels parallel to the road", 0);
			item = secRoadLabels.addRadioSelection("Hybrid", "labels automatically adjusted with perspective", 0);
			item = secRoadLabels.addRadioSelection("2D", "labels always horizontal", 0);
			
		
		// The row index itself is stored as the speed-up setting: picking "Fast speed (x4)" stores
		// 2, not 4, and OnGetValueForRadioSelection hands the stored value back as the selected
		// row.
		secSimSpeed = tableData.addSection("SIMULATION SPEED-UP FACTOR", "select the speed for the routing simulations", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
			item = secSimSpeed.addRadioSelection("Natural speed (x1)", "simulation speed is real time", 0);
			item = secSimSpeed.addRadioSelection("Accelerated speed (x2)", "simulation runs twice as fast", 0);
			item = secSimSpeed.addRadioSelection("Fast speed (x4)", "simulation in fast mode", 0);
			
		if (UserSettings.DEBUGGING_MODE) {
			secDebug = tableData.addSection("DEBUGGING", "settings for debugging purposes", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				itemDebugDemo = secDebug.addToggleItem("Dashboard Demo Mode", "enable demo mode for dashboard", 0);
				itemDebugSkipZoom = secDebug.addToggleItem("Skip Zoom Levels", "draw map every 3 zoom levels", 0);
				itemDebugInfo = secDebug.addToggleItem("Debug Information", "show debugging information", 0);
				itemShowMapStatistics = secDebug.addToggleItem("Show Map Statistics", "show detailed map draw statistics", 0);
				itemInertialGestures = secDebug.addToggleItem("Inertial Gestures", "enable inertial behaviour", 0);
		}
			
		tableData.addSection("", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
			
			
		
		// update data
		UserSettings.loadSettings();
		
		updateMapColorsModeFromSettings();
		updateVehicleTypeFromSettings();

		updateLanguageFromSettings();
		updateSelectedVoiceFromSettings();
		updateSelectedMapFromSettings();

		if (itemNotifyForUpdates!=null) itemNotifyForUpdates.setChecked(UserSettings.getNotifyForUpdates());
		// Checked states are only seeded here; later toggles reach UserSettings through
		// OnGroupedTableDataSectionItemCheckedChanged.
		itemEnableSb4R.setChecked(UserSettings.getEnableSb4R());
		// Baseline for the Evledex4Real comparison in rightButtonPressed.
		oldEnableSb4R = UserSettings.getEnableSb4R();
		itemSnapToRoad.setChecked(UserSettings.getSnapToRoad());
		itemStayAlwaysOn.setChecked(UserSettings.getStayAlwaysOn());
		itemStartupRouteRecording.setChecked(UserSettings.getStartupRouteRecording());
		itemRepeatRouteReplay.setChecked(UserSettings.getRepeatRouteReplay());
		itemAutoMapSwitch.setChecked(UserSettings.getAutoMapSwitch());
		itemSearchInVisibleArea.setChecked(UserSettings.getSearchOnlyInVisibleArea());
		
		updateDijkstraSearchModeFromSettings();
		updateDijkstraDirectedTurnsPenaltyModeFromSettings();
		updateLayoutMagnificationFactorFromSettings();
		updateLabelsMagnificationFactorFromSettings();
		

		if (UserSettings.DEBUGGING_MODE) {
			itemDebugDemo.setChecked(UserSettings.getDemoMode());
			itemDebugSkipZoom.setChecked(UserSettings.getSkipZoomRedraw());
			itemDebugInfo.setChecked(UserSettings.getShowDebugInformation());
			itemShowMapStatistics.setChecked(UserSettings.getShowMapStatistics());
			itemInertialGestures.setChecked(UserSettings.getEnableInertialGestures());
		}
		// A caller can pass showActivationScreen to jump straight to the activation or edition
		// screen; going through the row click path makes the request code match the itemAppVersion
		// branch of onActivityResult.
		if (getIntent().getBooleanExtra("showActivationScreen", false))
			OnGroupedTableDataSectionItemClick(secGeneral, itemAppVersion);
				
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	/**
	 * Reloading from storage discards the edits the setters already made in memory, then the base
	 * class handles the left button as usual.
	 */
	private void reallyCancelledSave() {
		// undo all changes
		UserSettings.loadSettings();
		super.leftButtonPressed();
	}
	
	@Override
	public void leftButtonPressed() {
		// The dialog is asynchronous, so canFinish keeps the screen from closing now; only the
		// Discard button closes it later, through reallyCancelledSave.
		Boolean canFinish = true;
		if (UserSettings.getDirtyFlag()) {
			canFinish = false;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Warning");
			builder.setMessage("Do you want to discard unsaved changes?");
			builder.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					reallyCancelledSave();
				}
			});
			// Leaves the screen open with the pending edits still in memory.
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// do nothing !!!
				}
			});
			builder.show();
			
		}
		if (canFinish) super.leftButtonPressed();
	}
	
	@Override
	public void rightButtonPressed() {
		Intent resultIntent = new Intent();

		// a changed Sb4R setting is reported to the caller
		if (itemEnableSb4R.mChecked!=oldEnableSb4R) {
			// Applied only here because the toggle handler skips this row; action 1 means it was
			// switched on and 2 switched off, and neither extra is added when the state still
			// matches oldEnableSb4R.
			UserSettings.setEnableSb4R(itemEnableSb4R.mChecked);
			resultIntent.putExtra("EnableSb4RWasChanged", true);
			if (UserSettings.getEnableSb4R()) {
				resultIntent.putExtra("EnableSb4RAction", 1);
			} else {
				resultIntent.putExtra("EnableSb4RAction", 2);
			}
		}

		// save other settings
		if (UserSettings.getDirtyFlag()) UserSettings.saveSettings();

		// Both flags are computed after the save, against the snapshots from onCreate; RESULT_OK
		// is returned even when nothing changed.
		resultIntent.putExtra("mapWasChanged", mapWasChanged());
		resultIntent.putExtra("fontMagnificationWasChanged", fontMagnificationWasChanged());
		setResult(Activity.RESULT_OK, resultIntent);

		finish();
	}

	/**
	 * Each update...FromSettings method copies the current stored value into its row's title and,
	 * where the enum supplies one, its image, then asks the table to redraw.
	 */
	private void updateMapColorsModeFromSettings() {
		MapColorsMode mode = UserSettings.getMapColorsMode();
		itemMapColorsMode.setFeatureImageId(mode.toImageResId());
		itemMapColorsMode.setTitle(mode.toName());
		notifyDataSetChanged();
	}
	
	private void updateVehicleTypeFromSettings() {
		VehicleTypes vt = UserSettings.getVehicleType();
		itemVehicleType.setFeatureImageId(vt.toImageResId());
		itemVehicleType.setTitle(vt.toName());
		notifyDataSetChanged();
	}
	
	private void updateLanguageFromSettings() {
		String langName = UserSettings.langageNameString();
		itemLanguage.setTitle(langName);
		itemLanguage.setFeatureImageId(UserSettings.getLangageCode().toFlagResId());
		notifyDataSetChanged();
	}
	
	private void updateSelectedVoiceFromSettings() {
		String configID = UserSettings.getSelectedVoiceID();
		// A voice ID that matches no loaded config shows "(not selected)" instead of a name.
		VoiceConfig config = sbNaviApplication.voiceConfigs.itemWithID(configID);
		if (config!=null) {
			itemVoice.setTitle(config.name + " - " + config.country + " v." + config.version);
		} else {
			itemVoice.setTitle("(not selected)");
		}
		notifyDataSetChanged();
	}

	private void updateSelectedMapFromSettings() {
		String configID = UserSettings.getSelectedMapID();
		// Rescans the available maps before the lookup, so both this title and the list in
		// showSelectMap use the latest scan.
		sbNaviApplication.mapConfigs.readAvailableConfigs();
		MapConfig config = sbNaviApplication.mapConfigs.itemWithID(configID);
		
		if (config!=null) {
			itemMap.setTitle(config.country + " - " + config.description + " v." + config.version);
		} else {
			itemMap.setTitle("(not selected)");
		}
		notifyDataSetChanged();

	}

	private void updateDijkstraSearchModeFromSettings() {
		DijkstraSearchMode ds = UserSettings.getDijkstraSearchMode();
		itemDijkstraSearchMode.setFeatureImageId(ds.toImageResId());
		itemDijkstraSearchMode.setTitle(ds.toName());
		notifyDataSetChanged();
	}

	private void updateDijkstraDirectedTurnsPenaltyModeFromSettings() {
		DijkstraDirectedTurnsPenaltyMode ds = UserSettings.getDijkstraDirectedTurnsPenaltyMode();
		itemDijkstraDirectedTurnsPenaltyMode.setFeatureImageId(ds.toImageResId());
		itemDijkstraDirectedTurnsPenaltyMode.setTitle(ds.toName());
		notifyDataSetChanged();
	}
	
	private void updateLayoutMagnificationFactorFromSettings() {
		UIMagnificationFactor uiMagnificationFactor = UserSettings.getLayoutMagnificationFactor();
		// Uses the factor's toString text as the title; these rows keep the image set in onCreate.
		itemLayoutMagnificationFactor.setTitle(String.format("%s", uiMagnificationFactor.toString()));
		notifyDataSetChanged();
	}

	private void updateLabelsMagnificationFactorFromSettings() {
		UIMagnificationFactor uiMagnificationFactor = UserSettings.getLabelsMagnificationFactor();
		itemLabelsMagnificationFactor.setTitle(String.format("%s", uiMagnificationFactor.toString()));
		notifyDataSetChanged();
	}
	
	private void updateLdaEnableFromSettings() {
	}
	
	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		// Each toggle writes its new state to UserSettings at once; Save later persists it, and
		// Cancel reloads from storage to undo it.
		if (item==itemSnapToRoad) {
			UserSettings.setSnapToRoad(itemSnapToRoad.mChecked);
		} else if (item==itemEnableSb4R) {
			// do nothing as we have a special case ...
		} else if (item==itemStayAlwaysOn) {
			UserSettings.setStayAlwaysOn(itemStayAlwaysOn.mChecked);
		} else if (item==itemStartupRouteRecording) {
			UserSettings.setStartupRouteRecording(itemStartupRouteRecording.mChecked);
		} else if (item==itemRepeatRouteReplay) {
			UserSettings.setRepeatRouteReplay(itemRepeatRouteReplay.mChecked);
		} else if (item==itemAutoMapSwitch) {
			UserSettings.setAutoMapSwitch(itemAutoMapSwitch.mChecked);
		} else if (item==itemSearchInVisibleArea) {
			UserSettings.setSearchOnlyInVisibleArea(itemSearchInVisibleArea.mChecked);
		} else if (item==itemNotifyForUpdates) {
			if (itemNotifyForUpdates!=null) UserSettings.setNotifyForUpdates(itemNotifyForUpdates.mChecked);
		}

		// The debug toggles exist only in debugging mode, so their branches are checked only then.
		if (UserSettings.DEBUGGING_MODE) {
			if (item==itemDebugDemo) {
				UserSettings.setDemoMode(itemDebugDemo.mChecked);
			} else if (item==itemDebugSkipZoom) {
				UserSettings.setSkipZoomRedraw(itemDebugSkipZoom.mChecked);
			} else if (item==itemDebugInfo) {
				UserSettings.setShowDebugInformation(itemDebugInfo.mChecked);
			} else if (item==itemShowMapStatistics) {
				UserSettings.setShowMapStatistics(itemShowMapStatistics.mChecked);
			} else if (item==itemInertialGestures) {
				UserSettings.setEnableInertialGestures(itemInertialGestures.mChecked);
			} 
		}
}

	@Override
	public int OnGetValueForRadioSelection(GroupedTableDataSection section) {
		// Returns the row index to show as selected in each radio group.
		if (section==secRoadLabels) {
			return UserSettings.getLabelsDisplayMode().ordinal();
		} else if (section==secSimSpeed) {
			return UserSettings.getSimulationSpeedUpFactor();
		}
		// -1 for any section that is not one of the two radio groups handled here.
		return -1;
	}

	@Override
	public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem item, int index) {
		// The base class handles the change first; then the chosen index is stored as the matching
		// setting.
		super.OnGroupedTableDataSectionRadioChanged(section, item, index);
		if (section==secRoadLabels) {
			UserSettings.setLabelsDisplayMode(LabelsDisplayModes.FromInt(index));
		} else if (section==secSimSpeed) {
			UserSettings.setSimulationSpeedUpFactor(index);
		}
	}
	
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);
		
		// Rows that open another screen set intent; picker rows show a dialog and leave it null,
		// so nothing is started for them.
		Intent intent = null;
		if (item==itemSysInfo) {
			intent = new Intent(this, SystemInfoActivity.class);
		} else if (item==itemSysMapsList) {
			intent = new Intent(this, MapsListActivity.class);
		} else if (item==itemUserAccount) {
			intent = new Intent(this, LoginActivity.class);
		} else if (item==itemAppVersion) {
			if (sbNaviApplication.appFlavor==sbNaviApplication.AppFlavor.Car) {
				intent = new Intent(this, CarActivationActivity.class);
			} else {
				intent = new Intent(this, AppVersionActivity.class);
			}
		} else if (item==itemMapColorsMode) {
			showSelectMapColorsMode();
		} else if (item==itemVehicleType) {
			showSelectVehicleType();
		} else if (item==itemLanguage) {
			showSelectLanguage();
		} else if (item==itemVoice) {
			showSelectVoice();
		} else if (item==itemMap) {
			showSelectMap();
		} else if (item==itemDijkstraSearchMode) {
			showSelectDijkstraSearchMode();
		} else if (item==itemDijkstraDirectedTurnsPenaltyMode) {
			showSelectDijkstraDirectedTurnsPenaltyMode();
		} else if (item==itemLayoutMagnificationFactor) {
			showSelectLayoutMagnificationFactor();
		} else if (item==itemLabelsMagnificationFactor) {
			showSelectLabelsMagnificationFactor();
		} else if (item==itemMacros) {
			intent = new Intent(this, MacrosListActivity.class);
		}

		if (intent!=null) {
			// The row's absolute hash code is the request code, so onActivityResult can recompute
			// it from the same row object to tell which screen returned.
			startActivityForResult(intent, Math.abs(item.hashCode()));
		}
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// resultCode and data are not checked; any return from these screens just refreshes the
		// rows that screen can affect.
		if (requestCode == Math.abs(itemUserAccount.hashCode())) {
			readLoginEmail();
			itemUserAccount.setSubtitle((evledexUserEmailAddress==null) ? "not logged-in" : evledexUserEmailAddress);
			reloadData();
		} else if (requestCode == Math.abs(itemSysMapsList.hashCode())) {
			// After the maps list screen, both the map and voice rows are rebuilt from the current
			// configs.
			updateSelectedMapFromSettings();
			updateSelectedVoiceFromSettings();
			notifyDataSetChanged();
		} else if (requestCode == Math.abs(itemAppVersion.hashCode())) {
			// re-read versions
			sbNaviApplication.loadAppVersionInfo();
			// The subtitle field is assigned directly, then reloadData redraws the table with the
			// new edition text.
			itemAppVersion.mSubtitle = String.format("current edition: %s", sbNaviApplication.appVersion().getVersionString());
			updateSelectedVoiceFromSettings();
			reloadData();
		}
	}
	
	/**
	 * -1 marks that no row was tapped in the open dialog; each showSelect... method resets its
	 * index on open, so OK without a tap keeps the setting, while tapping row 2 and then OK stores
	 * FromInt(2).
	 */
	private int selectedLayoutMagnificationFactorIndex;
	private void showSelectLayoutMagnificationFactor() {
		selectedLayoutMagnificationFactorIndex = -1;
		
		int count = UIMagnificationFactor.count();
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>(); 

		// Preselects the current factor, which relies on ToInt and FromInt sharing the 0..count-1
		// indexing used to build the rows.
		int currentPos = UserSettings.getLayoutMagnificationFactor().ToInt();
		for (int i=0; i<count; i++) {
			UIMagnificationFactor uiMagnificationFactor = UIMagnificationFactor.FromInt(i);
			items.add(new SelectionListItem(uiMagnificationFactor.toString(), 0));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a Layout Magnification");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedLayoutMagnificationFactorIndex>=0) {
					UserSettings.setLayoutMagnificationFactor(UIMagnificationFactor.FromInt(selectedLayoutMagnificationFactorIndex));
					updateLayoutMagnificationFactorFromSettings();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		// Tapping a row only records its index; nothing is stored until OK.
		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedLayoutMagnificationFactorIndex = which;
			}
		});
		builder.create().show();
	}

	private int selectedLabelsMagnificationFactorIndex;
	private void showSelectLabelsMagnificationFactor() {
		selectedLabelsMagnificationFactorIndex = -1;
		
		int count = UIMagnificationFactor.count();
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>(); 

		int currentPos = UserSettings.getLabelsMagnificationFactor().ToInt();
		for (int i=0; i<count; i++) {
			UIMagnificationFactor uiMagnificationFactor = UIMagnificationFactor.FromInt(i);
			items.add(new SelectionListItem(uiMagnificationFactor.toString(), 0));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a Labels Magnification");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedLabelsMagnificationFactorIndex>=0) {
					// Only the stored factor changes here; fontMagnificationWasChanged compares it
					// with the onCreate snapshot when saving.
					UserSettings.setLabelsMagnificationFactor(UIMagnificationFactor.FromInt(selectedLabelsMagnificationFactorIndex));
					updateLabelsMagnificationFactorFromSettings();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedLabelsMagnificationFactorIndex = which;
			}
		});
		builder.create().show();
	}

	
	private int selectedDijkstraSearchModeIndex;
	private void showSelectDijkstraSearchMode() {
		selectedDijkstraSearchModeIndex = -1;
		
		int count = DijkstraSearchMode.count();
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>(); 

		int currentPos = UserSettings.getDijkstraSearchMode().ToInt();
		for (int i=0; i<count; i++) {
			DijkstraSearchMode di = DijkstraSearchMode.FromInt(i);
			// Each list row carries the mode's name and image, matching how the table row shows
			// the chosen mode.
			items.add(new SelectionListItem(di.toName(), di.toImageResId()));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a routing mode");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedDijkstraSearchModeIndex>=0) {
					UserSettings.setDijkstraSearchMode(DijkstraSearchMode.FromInt(selectedDijkstraSearchModeIndex));
					updateDijkstraSearchModeFromSettings();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedDijkstraSearchModeIndex = which;
			}
		});
		builder.create().show();
	}

	private int selectedDijkstraDirectedTurnsPenaltyModeIndex;
	private void showSelectDijkstraDirectedTurnsPenaltyMode() {
		selectedDijkstraDirectedTurnsPenaltyModeIndex = -1;
		
		int count = DijkstraDirectedTurnsPenaltyMode.count();
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>(); 

		// Preselection and the OK handler both go through ToInt and FromInt, so the list rows must
		// follow that same index order.
		int currentPos = UserSettings.getDijkstraDirectedTurnsPenaltyMode().ToInt();
		for (int i=0; i<count; i++) {
			DijkstraDirectedTurnsPenaltyMode di = DijkstraDirectedTurnsPenaltyMode.FromInt(i);
			items.add(new SelectionListItem(di.toName(), di.toImageResId()));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a which turns to avoid most");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedDijkstraDirectedTurnsPenaltyModeIndex>=0) {
					UserSettings.setDijkstraDirectedTurnsPenaltyMode(DijkstraDirectedTurnsPenaltyMode.FromInt(selectedDijkstraDirectedTurnsPenaltyModeIndex));
					updateDijkstraDirectedTurnsPenaltyModeFromSettings();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedDijkstraDirectedTurnsPenaltyModeIndex = which;
			}
		});
		builder.create().show();
	}
	
	
	private int selectedMapColorsModeIndex;
	private void showSelectMapColorsMode() {
		selectedMapColorsModeIndex = -1;
		
		int count = UserSettings.MapColorsMode.count();
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>(); 

		int currentPos = UserSettings.getMapColorsMode().ToInt();
		for (int i=0; i<count; i++) {
			MapColorsMode mode = MapColorsMode.FromInt(i);
			items.add(new SelectionListItem(mode.toName(), mode.toImageResId()));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a map colors mode");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedMapColorsModeIndex>=0) {
					// Stores the chosen mode and refreshes the row's title and sun or night image
					// through updateMapColorsModeFromSettings.
					UserSettings.setMapColorsMode(UserSettings.MapColorsMode.FromInt(selectedMapColorsModeIndex));
					updateMapColorsModeFromSettings();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedMapColorsModeIndex = which;
			}
		});
		builder.create().show();
	}

	private int selectedVehicleTypeIndex;
	private void showSelectVehicleType() {
		selectedVehicleTypeIndex = -1;
		
		int count = VehicleTypes.count();
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>(); 

		int currentPos = UserSettings.getVehicleType().ToInt();
		for (int i=0; i<count; i++) {
			VehicleTypes vt = VehicleTypes.FromInt(i);
			items.add(new SelectionListItem(vt.toName(), vt.toImageResId()));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select your vehicle type");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedVehicleTypeIndex>=0) {
					// Stored only when a row was tapped; the refresh updates both the vehicle
					// title and its icon.
					UserSettings.setVehicleType(VehicleTypes.FromInt(selectedVehicleTypeIndex));
					updateVehicleTypeFromSettings();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedVehicleTypeIndex = which;
			}
		});
		builder.create().show();
	}
	
	private int selectedLanguageIndex;
	private void showSelectLanguage() {
		selectedLanguageIndex = -1;
		
		int count = UserSettings.LangageCodes.count();
		ArrayList<SelectionListItem> items = new ArrayList<SelectionListItem>(); 

		// Language codes convert with toInt, unlike the other enums' ToInt, but follow the same
		// 0..count-1 indexing as FromInt.
		int currentPos = UserSettings.getLangageCode().toInt();
		for (int i=0; i<count; i++) {
			UserSettings.LangageCodes lc = UserSettings.LangageCodes.FromInt(i);
			items.add(new SelectionListItem(lc.toName(), lc.toFlagResId()));
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a language");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedLanguageIndex>=0) {
					UserSettings.setLangageCode(UserSettings.LangageCodes.FromInt(selectedLanguageIndex));
					updateLanguageFromSettings();
					// The app locale is updated and the whole table reloaded, not just this row.
					sbNaviApplication.updateAppLocale();
					reloadData();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setSingleChoiceItems(SelectionListItem.getListAdapter(this, items), currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedLanguageIndex = which;
			}
		});
		builder.create().show();
	}
	
	private int selectedVoiceIndex;
	private void showSelectVoice() {		
		selectedVoiceIndex = -1;
		
		VoiceConfigsCollection voices = sbNaviApplication.voiceConfigs;
		final int n = voices.count();
		String items[] = new String[n];
		
		String voiceID = UserSettings.getSelectedVoiceID();
		// Stays -1 when no config matches the stored ID, so the dialog opens with no row
		// preselected.
		int currentPos = -1;
		for (int i=0; i<n; i++) {
			VoiceConfig voiceConfig = voices.itemAt(i);
			items[i] = voiceConfig.name + " - " + voiceConfig.country + " v." + voiceConfig.version;
			if (voiceConfig.configID.equals(voiceID)) currentPos = i; 
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a voice");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedVoiceIndex>=0) {
					// The tapped index is resolved against the voice collection when OK is
					// pressed, so the collection must not change while the dialog is open.
					UserSettings.setSelectedVoiceID(sbNaviApplication.voiceConfigs.itemAt(selectedVoiceIndex).configID);
					updateSelectedVoiceFromSettings();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setSingleChoiceItems(items, currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedVoiceIndex = which;
			}
		});
		builder.create().show();
	}
	
	private int selectedMapIndex;
	private void showSelectMap() {	
		selectedMapIndex = -1;
		
		// Lists the map configs as last read; the rescan happens in updateSelectedMapFromSettings,
		// which onCreate runs.
		MapConfigsCollection maps = sbNaviApplication.mapConfigs;
		final int n = maps.count();
		String items[] = new String[n];

		String mapID = UserSettings.getSelectedMapID();
		int currentPos = -1;
		for (int i=0; i<n; i++) {
			MapConfig mapConfig = maps.itemAt(i);
			items[i] = mapConfig.country + " - " + mapConfig.description + " v." + mapConfig.version;
			// A stored ID that matches no config leaves currentPos at -1, so no row is
			// preselected.
			if (mapConfig.configID.equals(mapID)) currentPos = i; 
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("select a map");
		builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (selectedMapIndex>=0) {
					// The index is resolved against the map collection when OK is pressed; the
					// refresh then rescans and retitles the map row.
					UserSettings.setSelectedMapID(sbNaviApplication.mapConfigs.itemAt(selectedMapIndex).configID);
					updateSelectedMapFromSettings();
				}
			}
		});
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// do nothing
			}
		});
		builder.setSingleChoiceItems(items, currentPos, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				selectedMapIndex = which;
			}
		});
		builder.create().show();
	}
	
	
	/**
	 * Examples: old "A" and new "B" gives true; old "A" and new null gives true; old null and new
	 * "B" gives true through the second branch; both null gives false.
	 */
	public Boolean mapWasChanged() {
		// returns true IFF
		// a) either old or new is not null AND
		// b) either old or new are different
		String newMapID = UserSettings.getSelectedMapID();
		if (oldMapID!=null) {
			return (!oldMapID.equals(newMapID));
		} else if (newMapID!=null) {
			return (!newMapID.equals(oldMapID));
		}
		return false;
	}


	public Boolean fontMagnificationWasChanged() {
		// Only the labels factor is checked; a changed layout factor is not reported to the
		// caller.
		return (UserSettings.getLabelsMagnificationFactor().ToInt() != oldFontMagnificationID);
	}
}
