/*
 * Lets the user download, update and delete maps and voices, switching between a maps mode and a
 * voices mode with a radio group. On start it requests the catalogue from a web service. The reply
 * fills two collections whose entries are marked against the locally installed configs, and
 * refreshSections rebuilds the table from that state plus two flags for a pending request and a
 * failed one. A tap passes feature-limit and disk-space checks and a confirmation whose dialog tag
 * routes the answer to alertDialogFinished, which starts a DownloadTask. A finished download is
 * posted by tag to onMainThreadTagged, which unpacks the archive in a background job and reports
 * back with tag 501; checked voices are queued and fetched one after another the same way.
 */
package net.evledex.ultinavi.auxforms;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.DownloadTask;
import net.evledex.ultinavi.classes.DownloadTaskParams;
import net.evledex.ultinavi.classes.DownloadTaskProgress;
import net.evledex.ultinavi.classes.DownloadTaskResult;
import net.evledex.ultinavi.classes.DownloadTaskResultListener;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.AvailableMapContinent;
import net.evledex.ultinavi.datamodels.AvailableMapInfo;
import net.evledex.ultinavi.datamodels.AvailableMapsInfoCollection;
import net.evledex.ultinavi.datamodels.AvailableVoiceInfo;
import net.evledex.ultinavi.datamodels.AvailableVoicesInfoCollection;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Table screen that is also the protocol delegate, the callback for every alert dialog it raises,
 * and the listener of its own download tasks.
 */
public class MapsListActivity extends TableViewActivity implements EvledexHttpProtocolDelegate, AlertDialogDelegate, DownloadTaskResultListener
{
	/**
	 * Intent extra key; its value is the ordinal of a StartReason constant.
	 */
	static final public String START_REASON_KEY = "start_reason";
	
	/**
	 * Why the screen was opened; onCreate turns the intent's int into a constant by ordinal, so 1
	 * means Startup and 2 means LicenseActivation, and the order of these constants must match
	 * what callers send.
	 */
	public enum StartReason
	{
		AuxForm,
		Startup,
		LicenseActivation,
	}
	
	/**
	 * Kept when the intent carries no start reason.
	 */
	private StartReason startReason = StartReason.AuxForm;
	
	/**
	 * Lets anonymous listeners and the inner unzip job pass the activity as context and as dialog
	 * delegate.
	 */
	private MapsListActivity self = this;
	/**
	 * Filled by initCrypto before the protocol object is built from it.
	 */
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol = null;

	private AvailableMapsInfoCollection availableMaps = new AvailableMapsInfoCollection();
	private AvailableVoicesInfoCollection availableVoices = new AvailableVoicesInfoCollection();
	
	/**
	 * True from construction until the first reply, so leftButtonPressed ignores presses and
	 * refreshSections shows the waiting placeholder until then.
	 */
	Boolean downloadingFlag = true;
	/**
	 * Set together with downloadingFlag on every request and cleared only when a list is received,
	 * so a request that ends any other way leaves it true and produces the retry section.
	 */
	Boolean downloadError = false;
	/**
	 * True between downloadMap or downloadVoice and downloadFinished; the cancel confirmation (tag
	 * 300) only cancels the task while this is set.
	 */
	Boolean mapOrVoiceDownloading = false;
	/**
	 * Incremented by the unzip job; numberOfDownloadedVoices decides whether Done asks for
	 * confirmation under LicenseActivation.
	 */
	private int numberOfDownloadedMaps = 0;
	private int numberOfDownloadedVoices = 0;

	DownloadTask downloadTask = null;

	/**
	 * One progress dialog shared by the download and extraction stages; each stage replaces it,
	 * and downloadFinished and the tag 501 handler dismiss it and set it to null.
	 */
	private ProgressDialog HUD = null;

	/**
	 * Queue for a multi-voice download: the head is the voice being fetched, and the tag 501
	 * handler removes it and starts the next one.
	 */
	private ArrayList<AvailableVoiceInfo> downloadVoicesList = new ArrayList<AvailableVoiceInfo>();
	
	/**
	 * Rebuilt by refreshSections, which nulls them first, so only the sections of the current mode
	 * and state are non-null; populateMaps and downloadSelectedVoices check for null.
	 */
	private GroupedTableDataSection secExistingMaps;
	private GroupedTableDataSection secExistingVoices;
	private GroupedTableDataSection secContinents;
	private GroupedTableDataSection secMaps;

	private GroupedTableDataSection secDownloadVoices;
	private GroupedTableDataSection secVoices;
	private GroupedTableDataItem itemDownloadVoices;
	
	Boolean hasStarted = false;
	/**
	 * 0 for maps, 1 for voices; -1 until onStart sets it.
	 */
	private int mMode = -1;
	
	RadioGroup mModeViewRadioGroup;
	RadioButton mRadioViewMap;
	RadioButton mRadioViewVoices;

	/**
	 * Continent whose maps populateMaps lists; reset to null whenever the map sections are
	 * rebuilt.
	 */
	private AvailableMapContinent selectedContinent;
	/**
	 * Time in milliseconds of the last progress update; starting at 0, the first progress event
	 * always passes the throttle.
	 */
	long lastProgressUpdate;

	/**
	 * Carry the tapped entry across the confirmation dialog into alertDialogFinished;
	 * pressedMapDialog is the subregion popup, closed once the download is confirmed.
	 */
	DialogInterface pressedMapDialog = null;
	AvailableMapInfo pressedMapInfo = null;
	AvailableVoiceInfo pressedVoiceInfo = null;
	
	/**
	 * Fills cryptoAlgos from the application, builds the protocol object with its encryption and
	 * signing algorithms and makes this activity its delegate so replies arrive in the finished
	 * callback below. Must run before any getAvailableMaps call, which onCreate ensures by calling
	 * it before onStart.
	 */
	private void initCrypto()
	{
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol = new EvledexHttpProtocol("https://www.mapservice.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
		evledexProtocol.delegate = this;
	}
	
	/**
	 * Turns a continent key into a display name; e.g. "europe" gives "Europe", while a key not
	 * listed, such as "antarctica", is returned unchanged.
	 */
	String getContinentName(String continentKey)
	{
		if (continentKey.equals("africa"))
			return "Africa";
		else if (continentKey.equals("asia"))
			return "Asia";
		else if (continentKey.equals("australia-oceania"))
			return "Australia - Oceania";
		else if (continentKey.equals("central-america"))
			return "Central America";
		else if (continentKey.equals("europe"))
			return "Europe";
		else if (continentKey.equals("france"))
			return "France - Subregions";
		else if (continentKey.equals("germany"))
			return "Germany - Subregions";
		else if (continentKey.equals("great-britain"))
			return "Great Britain - Subregions";
		else if (continentKey.equals("italy"))
			return "Italy - Subregions";
		else if (continentKey.equals("russia"))
			return "Russian Federation - Subregions";
		else if (continentKey.equals("north-america"))
			return "North America";
		else if (continentKey.equals("south-america"))
			return "South America";
		else if (continentKey.equals("us"))
			return "United States of America";
		else if (continentKey.equals("world"))
			return "World";
		
		return continentKey;
	}
	
	/**
	 * Fills the maps section with the entries of selectedContinent and moves the check mark onto
	 * that continent's row; with no continent selected the section is left empty. Does nothing
	 * before refreshSections has built the map sections.
	 */
	private void populateMaps()
	{
		if ((secMaps == null) || (secContinents == null))
			return;
		
		// Emptied first so choosing another continent replaces the list instead of appending to
		// it.
		secMaps.empty();
		// Clears every check mark so only the selected continent carries one.
		for (GroupedTableDataItem it : secContinents.mItemsList)
		{
			it.rightImageRes = 0;
		}
		
		if (selectedContinent != null)
		{
			selectedContinent.UIItem.rightImageRes = R.drawable.check_mark_green;
				
			for (AvailableMapInfo map : selectedContinent)
			{
				String itemTitle = map.name;
				String itemSubtitle = "";
				// A subtitle is built only for a non-empty description; e.g. description "Coast"
				// with version 3 gives "Coast (ver.3), " followed by the readable size.
				if ((map.description != null) && (map.description.length() > 0))
				{
					itemSubtitle = String.format(Locale.US, "%s (ver.%d), %s", 
							map.description, map.version, SbUtils.humanReadableBytes(map.sizeInBytes));
				}
				
				int itemImgRes = R.drawable.icon_download;
				AvailableMapInfo itemUserData = map;
				int itemTitleColor = Color.BLACK;
				
				// Installed entries are greyed and get null userData, so the click handler returns
				// early for them.
				if (map.hasLocalCopy)
				{
					itemImgRes = R.drawable.icon_trans;
					itemUserData = null;
					itemTitleColor = 0xFF999999;
				}
				
				// Entries with subregions get a title such as "X - 3 subregions" and the subregion
				// icon; their userData stays as set above, so tapping one that is not installed
				// opens the subregion popup.
				if (map.subregions.size() > 0)
				{
					itemTitle = String.format(Locale.US, "%s - %d subregions", map.name, map.subregions.size());
					itemImgRes = R.drawable.icon_subregions_blue;
				}
					
				GroupedTableDataItem simpleItem = secMaps.addSimpeItem(itemTitle, itemSubtitle, itemImgRes, false);
				simpleItem.userData = itemUserData;
				simpleItem.setTitleColor(itemTitleColor);
			}
		}
		
		reloadData();
	}

	/**
	 * Row for an installed map known only from local configs, used while the catalogue loads; it
	 * has no userData, so tapping it does nothing and the delete handler returns early.
	 */
	private void addExistingMap(MapConfig map)
	{
		GroupedTableDataItem item = secExistingMaps.addSimpeItem(map.country, 
				String.format("%s", map.description), R.drawable.icon_trans, false);
		item.setCanDelete(true);
	}

	/**
	 * Voice counterpart of the config-based addExistingMap, with the same lack of userData.
	 */
	private void addExistingVoice(VoiceConfig voice)
	{
		GroupedTableDataItem item = secExistingVoices.addSimpeItem(voice.name, 
				String.format("%s - %s (ver.%d)", voice.language, voice.country, voice.version), R.drawable.icon_trans, false);
		item.setCanDelete(true);
	}

	/**
	 * Row for an installed catalogue entry; userData lets a long-press delete it and a tap offer
	 * an update or reinstall. For an older local copy the subtitle reads e.g. "press to update to
	 * version 5 (...)".
	 */
	private void addExistingMap(AvailableMapInfo map)
	{
		int imgRes = (map.localCopyIsOlder) ? R.drawable.icon_refresh : R.drawable.icon_trans;
		String subTitle = (map.localCopyIsOlder) ? 
				String.format(Locale.US, "press to update to version %d (%s)", map.version, SbUtils.humanReadableBytes(map.sizeInBytes)) : 
				String.format(Locale.US, "no update available");
		GroupedTableDataItem item = secExistingMaps.addSimpeItem(map.name, subTitle, imgRes, false);
		item.userData = map;
		item.setCanDelete(true);
	}

	/**
	 * Voice counterpart of the catalogue-based addExistingMap, offering the newer version in the
	 * subtitle when the local copy is older.
	 */
	private void addExistingVoice(AvailableVoiceInfo voice)
	{
		int imgRes = (voice.localCopyIsOlder) ? R.drawable.icon_refresh : R.drawable.icon_trans;
		String subTitle = (voice.localCopyIsOlder) ? 
				String.format(Locale.US, "%s - %s. Press to update to version %d", voice.language, voice.country, voice.version) : 
				String.format(Locale.US, "no update available");
		GroupedTableDataItem item = secExistingVoices.addSimpeItem(voice.name, subTitle, imgRes, false);
		item.userData = voice;
		item.setCanDelete(true);
	}

	/**
	 * Adds a voice to the available list with a checkbox that only toggles on the checkbox itself;
	 * a row tap still reaches the click handler for a single-voice download, while checked rows
	 * are collected by downloadSelectedVoices.
	 */
	private void addNewVoice(AvailableVoiceInfo newVoice)
	{
		String itemTitle = newVoice.name;
		String itemSubtitle = String.format("%s - %s (ver.%d)", newVoice.language, newVoice.country, newVoice.version);
		
		int itemImgRes = R.drawable.icon_download;
		AvailableVoiceInfo itemUserData = newVoice;
		int itemTitleColor = Color.BLACK;

		if (newVoice.hasLocalCopy)
		{
			itemImgRes = R.drawable.icon_trans;
			itemUserData = null;
			itemTitleColor = 0xFF999999;
		}
		
		GroupedTableDataItem simpleItem = secVoices.addSimpeItem(itemTitle, itemSubtitle, itemImgRes, false);
		simpleItem.userData = itemUserData;
		simpleItem.setCanBeChecked(true);
		simpleItem.setCanBeCheckedByRow(false);
		simpleItem.setTitleColor(itemTitleColor);
	}
	
	/**
	 * Rebuilds the whole table for the current mode in one of three states: failed request (retry
	 * row), pending request (installed configs plus a placeholder) or loaded catalogue (installed
	 * and available entries).
	 */
	void refreshSections()
	{
		// Re-create data
		secExistingMaps = null;
		// Nulled before rebuilding so sections from the other mode or state cannot be reused by
		// click handlers.
		secContinents = null;
		secMaps = null;
		secExistingVoices = null;
		secVoices = null;
		secDownloadVoices = null;
		itemDownloadVoices = null;

		tableData.empty();
		// Both flags are needed because downloadError is also true while a request is pending;
		// only a finished request without a received list gives false and true.
		if ((downloadingFlag == false) && (downloadError == true))
		{
			GroupedTableDataSection tmp = null;

			switch(mMode)
			{
			case 0:
				tmp = tableData.addSection(
						"AVAILABLE MAPS", 
						"There was an error while retrieving the list of available maps from the server. Press 'retry' to try again.", 
						GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				break;
			case 1:
				tmp = tableData.addSection(
						"AVAILABLE VOICES", 
						"There was an error while retrieving the list of available voices from the server. Press 'retry' to try again.", 
						GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				break;
			}

			GroupedTableDataItem item = tmp.addSimpeItem("Retry ...", null, 0, false);
			// This string is dispatched by the click handler to getAvailableMaps().
			item.userData = "retryGetMaps";
		}
		else
		{
			switch(mMode)
			{
			case 0:
				secExistingMaps = tableData.addSection(
						"Downloaded Maps", 
						"Maps already downloaded on your device.\nLong-press to delete a map.", 
						GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

				// While loading, entries are not yet marked, so the installed list comes straight
				// from the local configs.
				if (downloadingFlag == true)
				{
					for(MapConfig it : sbNaviApplication.mapConfigs)
					{
						addExistingMap(it);
					}
					
					GroupedTableDataSection sec = tableData.addSection(
							"AVAILABLE MAPS", 
							"", 
							GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					sec.mSubtitle = "downloading list of available maps ...";
					sec.addSimpeItem("please wait ...", null, 0, false);
				}	
				else
				{
					// Reset so the maps section starts empty and no continent shows a check mark.
					selectedContinent = null;
					secContinents = tableData.addSection(
							"Continents", 
							"Select a Continent from above to reveal the available maps", 
							GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					secMaps = tableData.addSection(
							"Available Maps", 
							"Maps in the selected Continent", 
							GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

					// The installed list covers both top-level entries and their subregions that
					// have a local copy.
					for (AvailableMapContinent it : availableMaps)
					{
						for (AvailableMapInfo szone : it)
						{
							if (szone.hasLocalCopy)
								addExistingMap(szone);
							
							for (AvailableMapInfo sub : szone.subregions)
							{
								if (sub.hasLocalCopy)
									addExistingMap(sub);
							}
						}
					}

					// Each continent row links back through UIItem so populateMaps can put the
					// check mark on it; the subtitle counts top-level entries, e.g. "12 maps".
					for (AvailableMapContinent it : availableMaps)
					{
						GroupedTableDataItem itCont = secContinents.addSimpeItem(
								it.name, 
								String.format("%d maps", it.size()), 
								0, 
								true);
						itCont.rightImageRes = 0;
						itCont.userData = it;
						it.UIItem = itCont;
					}
				}					
				break;
				
			case 1:
				secExistingVoices = tableData.addSection(
						"Downloaded Voices", 
						"Voices already downloaded on your device.\nLong-press to delete a voice.", 
						GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
				
				if (downloadingFlag == true)
				{
					for(VoiceConfig it : sbNaviApplication.voiceConfigs)
					{
						addExistingVoice(it);
					}
					
					GroupedTableDataSection sec = tableData.addSection(
							"AVAILABLE VOICES", 
							"", 
							GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
					sec.mSubtitle = "downloading list of available voices ...";
					sec.addSimpeItem("please wait ...", null, 0, false);
				}
				else
				{
					secVoices = tableData.addSection(
							"Available Voices", 
							"Voices available for download", 
							GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

					// The download button gets its own untitled section after the voice list; its
					// string userData routes a tap to downloadSelectedVoices.
					secDownloadVoices = tableData.addSection(
							null, 
							"Select a few voices and then press the Download button", 
							GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

					itemDownloadVoices = secDownloadVoices.addSimpeItem(
							"Download Voices", 
							null,
							0,
							false);
					itemDownloadVoices.userData = "downloadVoices";

					// Two passes: installed voices go to the downloaded section, the rest to the
					// available list.
					for(AvailableVoiceInfo it : availableVoices)
					{
						if (it.hasLocalCopy == true)
						{
							addExistingVoice(it);
						}
					}

					for(AvailableVoiceInfo it : availableVoices)
					{
						if (it.hasLocalCopy == false)
						{
							addNewVoice(it);
						}
					}
				}
				
				break;
			}
		}
		
		reloadData();
	}

	/**
	 * Reads the start reason, sets up the title bar, footer and protocol object, and hooks the
	 * radio group to setMode. The local map and voice configs are rescanned so the first refresh
	 * in onStart lists what is installed.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        if (callingIntent.hasExtra(START_REASON_KEY) == true)
        	startReason = StartReason.values()[callingIntent.getIntExtra(START_REASON_KEY, 0)];
        
        hasStarted = false;
        
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation = R.anim.push_out_to_right;
		
		setFooter(R.layout.activity_maps_list_footer);
		setButtonLeftVisible(false);
		setButtonRightText("Done");
		setButtonRightVisible(true);
		setMainTitle("Content Management");

		initCrypto();
		
		// create radio buttons
		mModeViewRadioGroup = ((RadioGroup)findViewById(R.id.radiogroup_mode_content));
		mRadioViewMap = (RadioButton)findViewById(R.id.radiogroup_mode_maps);
		mRadioViewVoices = (RadioButton)findViewById(R.id.radiogroup_mode_voices);

		// Maps the checked radio button to a mode; setMode ignores a repeat of the current mode.
		mModeViewRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedID)
			{
				switch(checkedID)
				{
				case R.id.radiogroup_mode_maps:
					setMode(0);
					break;
					
				case R.id.radiogroup_mode_voices:
					setMode(1);
					break;
				}
			}
		});
		
		sbNaviApplication.mapConfigs.readAvailableConfigs();
		sbNaviApplication.voiceConfigs.readAvailableConfigs();

	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Guard so that returning to this activity later does not refetch the catalogue or repeat
		// the greeting.
		if (hasStarted == false)
		{
			// Set directly rather than through setMode; the refresh comes from getAvailableMaps,
			// which shows the placeholder at once.
			mMode = 0;	// Maps
			setMainTitle("Download Maps");
			
			getAvailableMaps();
			
			switch (startReason)
			{
			case Startup:
				sbNaviApplication.showAlertBox(this, "You can now download a map of your choice. Once downloaded, press Done.", 
						"Startup", null, "OK", null, false, null, null, 0);
				break;

			case LicenseActivation:
				// setMode runs before the radio is checked, so the radio listener's own setMode(1)
				// is ignored as a repeat.
				setMode(1);	// Voices
				mRadioViewVoices.setChecked(true);
				sbNaviApplication.showAlertBox(this, "You can now download navigation assistant voices. Once downloaded, press Done.", 
						"Activation", null, "OK", null, false, null, null, 0);
				break;
				
			case AuxForm: break;
			default: break;
			}
		}
		hasStarted = true;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		sbNaviApplication.applyDpiMagnification();

		switch(newConfig.orientation)
		{
		case Configuration.ORIENTATION_LANDSCAPE:
			break;

		case Configuration.ORIENTATION_PORTRAIT:
			break;
		}
	}
	
	/**
	 * Asks whether to leave without voices; "Yes" calls the base class's rightButtonPressed
	 * directly, skipping this class's override so the check is not repeated.
	 */
	private void confirmExitFromActivationWithNowVoicesDownloads()
	{
		AlertDialogDelegate del = new AlertDialogDelegate() {
			@Override
			public void alertDialogFinished(DialogInterface dialog, int tag, Boolean okButtonPressed,
					Boolean taskStarted, String inputText)
			{
				if (okButtonPressed)
					MapsListActivity.super.rightButtonPressed();
			}
		};
		
		sbNaviApplication.showAlertBox(this, "Are you sure you do not want to download any voices now?", 
				"Confirmation", "Yes", "Cancel", null, false, null, del, 0);
	}
	
	@Override
	public void leftButtonPressed()
	{
		// Do nothing while downloading
		if ((downloadingFlag == true) || (mapOrVoiceDownloading == true))
			return;
		
		// After a license activation with no voice installed yet, leaving needs confirmation.
		if ((startReason == StartReason.LicenseActivation) && (numberOfDownloadedVoices == 0))
		{
			confirmExitFromActivationWithNowVoicesDownloads();
			return;
		}
		
		super.leftButtonPressed();
	}

	@Override
	public void rightButtonPressed()
	{
		// Finish this activity
		switch(startReason)
		{
		// On first start the first non-world map becomes the selected map (the selection is left
		// as is when there is none), the main activity is started and the code still falls through
		// to the base class's handler below.
		case Startup:
			// Choose the first available map as the default one
			MapConfig selectedMap = sbNaviApplication.mapConfigs.getFirstNonWorldMap();
			if (selectedMap != null)
			{
				UserSettings.setSelectedMapID(selectedMap.configID);
				UserSettings.saveSettings();
			}

			// Start the main activity
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			break;
			
		case LicenseActivation:
			// Leaving after an activation without voices goes through the confirmation instead.
			if (numberOfDownloadedVoices == 0)
			{
				confirmExitFromActivationWithNowVoicesDownloads();
				return;
			}
			break;
			
		default:
			break;
		}
		
		// Go back to previous activity
		super.rightButtonPressed();
	}
	
	public int getMode()
	{
		return mMode;
	}
	
	/**
	 * Switches between maps and voices; the value is reduced modulo 2, e.g. setMode(3) from mode 0
	 * gives mode 1. The guard compares the raw value, so setMode(2) in mode 0 still rebuilds the
	 * table.
	 */
	public void setMode(int newMode)
	{
		if (newMode != mMode)
		{
			mMode = newMode % 2;
			
			switch(mMode)	
			{
			case 0:
				setMainTitle("Download Maps");
				refreshSections();
				scrollToTop();
				break;
				
			case 1:
				setMainTitle("Download Voices");
				refreshSections();
				scrollToTop();
				break;
			}
		}
	}	

	/**
	 * The device is registered with the request when the signing algorithm has not yet been
	 * submitted to the server.
	 */
	void getAvailableMaps()
	{
		if (cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer == false)
		{
			getAvailableMaps(true);
		}
		else
		{
			getAvailableMaps(false);
		}
	}
	
	void getAvailableMaps(Boolean registeringNewDevice)
	{
		getAvailableMaps(registeringNewDevice, null);
	}

	/**
	 * With a device name, the request also asks the server to register this device under it.
	 */
	void getAvailableMaps(Boolean registeringNewDevice, String associateDeviceName)
	{
		// Both flags are raised and the table refreshed before sending, so the placeholder shows
		// until the finished callback clears downloadingFlag.
		downloadError = downloadingFlag = true;
		refreshSections();

		// Cleared first so nickname parameters from an earlier registration request are not sent
		// again.
		evledexProtocol.clearParameters();
		if (associateDeviceName != null)
		{
			evledexProtocol.addParameter("associateDeviceFlag", 1);
			evledexProtocol.addParameter("deviceNickName", associateDeviceName);
		}
		evledexProtocol.sendCallWithVerb(
				EvledexHttpProtocol.EvledexHttpProtocolVerb.GetMapsList, 
				sbNaviApplication.getDeviceID(), 
				registeringNewDevice);
	}
	
	// Interface "EvledexHttpProtocolDelegate"
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol,
			EvledexHttpProtocol.EvledexHttpProtocolVerb verb,
			EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status)
	{
		// Ordinal 0 is a network error and 1 a completed call; downloadError is not touched here,
		// so a network error leaves the retry section after the refresh.
		switch(status.ordinal())
		{
		case 0:	// network error
			sbNaviApplication.showAlertBox(this, protocol.errorMessage, "Network Error", null, "OK", null, false, null, null, 0);

			downloadingFlag = false;
			refreshSections();
			break;
			
		case 1:	// call completed
			switch(verb)
			{
			case GetMapsList:
				// downloadingFlag is cleared before the result is read, so it stays cleared on
				// every path but a repeated request, whose "please wait" placeholder stays up.
				downloadingFlag = false;
				processMapListResult(protocol);
				refreshSections();
				break;
				
			default:
				downloadingFlag = false;
				refreshSections();
			}
			
			break;
			
		default:
			downloadingFlag = false;
			refreshSections();
		}
	}

	/**
	 * Acts on the server's response status: a received list is parsed and marked, an unregistered
	 * device is asked for a nickname, status 5 resends with registration, anything else shows an
	 * alert.
	 */
	private void processMapListResult(EvledexHttpProtocol protocol)
	{
		switch(protocol.responseStatus.ordinal())
		{
		case 0:	// list received
			downloadError = false;
			String mapsListStr = (String)protocol.payload.get("mapsList");
			
			// Both collections are parsed from the same XML payload.
			availableMaps.loadFromXmlString(mapsListStr);
			availableVoices.loadFromXmlString(mapsListStr);
			
			// Check which maps are already in local storage
			for (AvailableMapContinent szone : availableMaps)
			{
				for (AvailableMapInfo sub : szone)
				{
					MapConfig existingMapConfig = sbNaviApplication.mapConfigs.itemWithID(sub.ID);
					sub.hasLocalCopy = (existingMapConfig != null);
					if (sub.hasLocalCopy == true)
					{
						// localCopyIsOlder is only updated when a local copy exists; readers check
						// hasLocalCopy first. E.g. local version 2 against catalogue version 3
						// gives true.
						sub.localCopyIsOlder = existingMapConfig.version.intValue() < sub.version;
					}
					
					for (AvailableMapInfo subsub : sub.subregions)
					{
						MapConfig existingMapConfig2 = sbNaviApplication.mapConfigs.itemWithID(subsub.ID);
						subsub.hasLocalCopy = (existingMapConfig2 != null);
						if (subsub.hasLocalCopy == true)
						{
							subsub.localCopyIsOlder = existingMapConfig2.version.intValue() < subsub.version;
						}
					}
				}
			}
			
			// Check which voices are already in local storage
			for (AvailableVoiceInfo voice : availableVoices)
			{
				VoiceConfig existingVoiceConfig = sbNaviApplication.voiceConfigs.itemWithID(voice.ID);
				voice.hasLocalCopy = (existingVoiceConfig != null);
				if (voice.hasLocalCopy == true)
				{
					voice.localCopyIsOlder = existingVoiceConfig.version.intValue() < voice.version;
				}
			}

			break;
			
		case 1:	// error
			sbNaviApplication.showAlertBox(this, protocol.protocolErrorMessage, "Error", null, "OK", null, false, null, null, 0);
			break;

		case 3:
			// The device is not registered: ask for a nick-name to register it
			int numOfDevices = (Integer)protocol.payload.get("numOfAssociatedDevices");
			sbNaviApplication.showAlertBox(this, 
					String.format(Locale.US, "You have %d registered devices at the moment. " +
							"If you want to register this device, " +
							"please enter a device nick-name:", numOfDevices), 
					"Register your device", "OK", null, "Cancel", true,
					String.format(Locale.US, "%s-%s", Build.MANUFACTURER, Build.MODEL), this, 900);
			
			break;
			
		case 5:
			// Request the list again, registering the device
			getAvailableMaps(true);
			break;
			
		default:
			sbNaviApplication.showAlertBox(this, 
					String.format(Locale.US, "error message:\n%s", protocol.protocolErrorMessage), 
					"UNSPECIFIED ERROR", "OK", null, null, false, null, null, 0);
			break;
		}
	}
	
	/**
	 * Refresh icon for an older local copy, transparent icon for an up-to-date one, download icon
	 * when none is installed.
	 */
	private int getRegionIcon(AvailableMapInfo region)
	{
		if (region.hasLocalCopy == true)
		{
			if (region.localCopyIsOlder == true)
				return R.drawable.icon_refresh;
			else
				return R.drawable.icon_trans;
		}
		else
			return R.drawable.icon_download;
	}
	
	/**
	 * Only an up-to-date local copy is greyed; missing and outdated copies stay black as they can
	 * still be downloaded.
	 */
	private int getRegionTextColor(AvailableMapInfo region)
	{
		if (region.hasLocalCopy == true)
		{
			if (region.localCopyIsOlder == true)
				return Color.BLACK;
			else
				return 0xFF999999;
		}
		else
			return Color.BLACK;
	}
	
	/**
	 * Handles a row picked in the subregion popup: the disk-space check happens here because the
	 * click handler skips it for parent entries. The prompt is chosen as download, update or
	 * reinstall, and the popup is kept so confirming with OK (tag 100) also closes it.
	 */
	private void pressedPopupMap(DialogInterface dialog, SelectionListItem item)
	{
		AvailableMapInfo regionSelected = (AvailableMapInfo)item.userData;
		
		if (sbNaviApplication.checkIfThereIsEnoughDiskSpace(
				regionSelected.sizeInBytes + regionSelected.mapSizeInBytes, true, this) == true)
		{
			String confirmationPrompt = "";				
			if (regionSelected.hasLocalCopy == false)
			{
				confirmationPrompt = String.format(Locale.US, "Are you sure you want to download the map of %s, version %d, %s?", 
						regionSelected.name, regionSelected.version, regionSelected.description);
			}
			else 
			{
				if ((regionSelected.hasLocalCopy == true) && (regionSelected.localCopyIsOlder == true))
				{
					confirmationPrompt = String.format(Locale.US, "Are you sure you want to update the map of %s to version %d, %s?", 
							regionSelected.name, regionSelected.version, regionSelected.description);
				}
				else
				{
					confirmationPrompt = String.format(Locale.US, "Are you sure you want to download again the version %d, %s for the map of %s?", 
							regionSelected.version, regionSelected.description, regionSelected.name);
				}
			}
			
			pressedMapDialog = dialog;
			pressedMapInfo = regionSelected;
			sbNaviApplication.showAlertBox(self, confirmationPrompt, "Confirmation", "OK", null, "Cancel", false, null, self, 100);
		}
	}
	
	/**
	 * Builds a popup listing an optional full-map line, shown only when the parent has a URL,
	 * followed by every subregion with its size, icon and colour.
	 */
	private void showSubregionsPopup(AvailableMapInfo region)
	{
		Boolean showFullMapLine = true;
		if (region.url == null || region.url.isEmpty())
		{
			showFullMapLine = false;
		}
		
		final ArrayList<SelectionListItem> regionsItems = new ArrayList<SelectionListItem>();

		// Add the full map line
		if (showFullMapLine == true)
		{
			SelectionListItem subItem = new SelectionListItem(
					String.format("%s - full map, %s", region.name, SbUtils.humanReadableBytes(region.sizeInBytes)), 
					getRegionIcon(region));
			subItem.textColor = getRegionTextColor(region);
			// Tag 1 marks the full-map line and tag 2 a subregion line; userData carries the entry
			// that pressedPopupMap will download.
			subItem.tag = 1;
			subItem.userData = region;
			regionsItems.add(subItem);
		}
		
		// Add all the subregions
		for (AvailableMapInfo subregion : region.subregions)
		{
			SelectionListItem subItem = new SelectionListItem(
					String.format("%s, %s", 
							subregion.name, SbUtils.humanReadableBytes(subregion.sizeInBytes)),
							getRegionIcon(subregion));
			subItem.textColor = getRegionTextColor(subregion);
			subItem.tag = 2;
			subItem.userData = subregion;
			regionsItems.add(subItem);
		}
		
		// Generate the popup
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(String.format("%s subregions", region.name));
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
        // -1 preselects no row; a tap does not close the popup, pressedPopupMap closes it only
        // after the download is confirmed.
        builder.setSingleChoiceItems(SelectionListItem.getListAdapterWithoutRadios(this, regionsItems), -1, 
        		new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int item) {
        				SelectionListItem itemS = regionsItems.get(item);
        				pressedPopupMap(dialog, itemS);
        			}
        		}
		);
		builder.create().show();		
	}
	
	/**
	 * Dispatches dialog answers by tag: 100 map, 200 single voice, 250 queued voices, 900 device
	 * nickname, 300 cancel running download.
	 */
	@Override
	public void alertDialogFinished(DialogInterface dialog, int tag,
			Boolean okButtonPressed, Boolean taskStarted, String inputText)
	{
		switch(tag)
		{
		case 100:	// askDownloadMap
			if (okButtonPressed)
			{
				if (pressedMapDialog != null)
				{
					pressedMapDialog.dismiss();
					pressedMapDialog = null;
				}

				downloadMap(pressedMapInfo);
			}
			break;
			
		case 200:	// askDownloadVoice
			if (okButtonPressed)
			{
				downloadVoice(pressedVoiceInfo);
			}
			break;
			
		case 250:	// askDownloadSelectedVoices
			if (okButtonPressed)
			{
				// De-select everything
				for (GroupedTableDataItem it : secVoices.mItemsList)
				{
					if (it.getChecked() == true)
						it.setChecked(false);
				}
				notifyDataSetChanged();

				downloadVoice(downloadVoicesList.get(0));
			}
			break;
			
		case 900:	// device nick-name: request the list again, registering this device under it
			if (okButtonPressed)
			{
				// Names of four characters or fewer are rejected; e.g. "abcd" fails, "abcde"
				// passes.
				if (inputText.length() > 4)
					getAvailableMaps(true, inputText);
				else
					sbNaviApplication.showAlertBox(this, "Device name is too short!", "Error", "OK", null, null, false, null, null, 0);
			}
			break;

		case 300:	// downloading: must we cancel ?
			// Cancelling the progress dialog closed it, so it is shown again whatever the answer;
			// the task is cancelled only if the download is still running.
			if (HUD != null)
				HUD.show();
			
			if ((mapOrVoiceDownloading == true) && (okButtonPressed == true))
			{
				downloadTask.cancel(true);
			}
			
			break;
		}
	}
	
	// Table item click
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item)
	{
		super.OnGroupedTableDataSectionItemClick(section, item);

		// Cleared so a selection from an earlier tap cannot be confirmed by a later dialog.
		pressedMapDialog = null;
		pressedMapInfo = null;
		pressedVoiceInfo = null;

		if (item.userData == null)
			return;
		
		// Dispatch compares the exact class of userData, so subclasses would not match any branch.
		if (item.userData.getClass() == AvailableMapContinent.class)
		{
			selectedContinent = (AvailableMapContinent) item.userData;
			populateMaps();
		}
		else if (item.userData.getClass() == AvailableMapInfo.class)
		{
			AvailableMapInfo region = (AvailableMapInfo) item.userData;
			
			Boolean riskDownload = true;
			if (region.hasLocalCopy == false)
			{
				// Only a new map counts against the limit; e.g. with 2 non-world maps installed it
				// asks whether 3 are allowed.
				int requestedNumOfMaps = sbNaviApplication.mapConfigs.numOfNonWorldMaps() + 1;
				riskDownload = sbNaviApplication.featureLimits.allowedNumOfMaps(requestedNumOfMaps, true, this);
			}
			
			// Check if there is enough space on disk
			if ((riskDownload == true) && (region.subregions.size() == 0)) // we do not check disk space for parents (check later for their children that are saved on disk, after a selection from pop-up)
			{
				riskDownload = sbNaviApplication.checkIfThereIsEnoughDiskSpace(
						region.sizeInBytes + region.mapSizeInBytes, true, this);
			}

			if (riskDownload == true)
			{
				if (region.subregions.size() > 0)
				{
					// Ask user which subregion to download
					showSubregionsPopup(region);
				}
				else
				{
					String confirmationPrompt = "";

					if (region.hasLocalCopy == false)
					{
						confirmationPrompt = String.format(Locale.US, 
								"Are you sure you want to download the map of %s, version %d, %s?", 
								region.name, region.version, region.description);
					}
					else 
					{
						if ((region.hasLocalCopy == true) && (region.localCopyIsOlder == true))
						{
							confirmationPrompt = String.format(Locale.US, 
									"Are you sure you want to update the map of %s to version %d, %s?", 
									region.name, region.version, region.description);
						}
						else
						{
							confirmationPrompt = String.format(Locale.US, 
									"Are you sure you want to download again the version %d, %s for the map of %s?", 
									region.version, region.description, region.name);
						}
					}
					
					pressedMapInfo = region;
					sbNaviApplication.showAlertBox(self, confirmationPrompt, "Confirmation", "OK", null, "Cancel", false, null, self, 100);
				}
			}
		}
		else if (item.userData.getClass() == AvailableVoiceInfo.class)
		{
			AvailableVoiceInfo voice = (AvailableVoiceInfo)item.userData;
			
			Boolean riskDownload = true;
			if (voice.hasLocalCopy == false)
			{
				// Only a new voice counts against the limit, e.g. 4 installed voices ask whether 5
				// are allowed.
				int requestedNumOfVoices = sbNaviApplication.voiceConfigs.count() + 1;
				riskDownload = sbNaviApplication.featureLimits.allowedNumOfVoices(requestedNumOfVoices, true, this);
			}
			
			if (riskDownload == true)
			{
				String confirmationPrompt = "";
				if (voice.hasLocalCopy == false)
				{
					confirmationPrompt = String.format(Locale.US, 
							"Are you sure you want to download the voice %s - %s version %d?", voice.name, voice.country, voice.version);
				}
				else
				{
					if ((voice.hasLocalCopy == true) && (voice.localCopyIsOlder == true))
					{
						confirmationPrompt = String.format(Locale.US, 
								"Are you sure you want to update the voice %s - %s to version %d?", voice.name, voice.country, voice.version);
					}
					else
					{
						confirmationPrompt = String.format(Locale.US,
								"Are you sure you want to download again the version %d for the voice %s - %s?", voice.version, voice.name, voice.country);
					}
				}
				
				pressedVoiceInfo = voice;
				sbNaviApplication.showAlertBox(self, confirmationPrompt, "Confirmation", "OK", null, "Cancel", false, null, self, 200);
			}
		}
		else if (item.userData.getClass() == String.class)
		{
			String code = (String)item.userData;

			// Strings come from the retry row and the download button built in refreshSections.
			if (code.equals("retryGetMaps"))
			{
				getAvailableMaps();
			}
			else if (code.equals("downloadVoices"))
			{
				downloadSelectedVoices();
			}
		}
	}

	// Table item delete
	@Override
	public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item)
	{
		super.OnGroupedTableDataSectionItemDelete(section, item);
		
		// Items built from local configs carry no user data
		if (item.userData == null)
			return;
		
		if (item.userData.getClass() == AvailableMapInfo.class)
		{
			AvailableMapInfo regionToDelete = (AvailableMapInfo) item.userData;
			
			// Delete directory of map files
			MapConfig existingMapConfig = sbNaviApplication.mapConfigs.itemWithID(regionToDelete.ID);
			// A catalogue entry without a matching local config only triggers the rescan and
			// remarking below.
			if (existingMapConfig != null)
			{
				SbUtils.deleteAllFilesInDirectory(existingMapConfig.directory);
				SbUtils.removeDirectory(existingMapConfig.directory);
			}
			
			// Update the maps available on device scanning the right folder
			sbNaviApplication.mapConfigs.readAvailableConfigs();
			
			// Mark existing and non-existing maps
			for (AvailableMapContinent szone : availableMaps)
			{
				for (AvailableMapInfo sub : szone)
				{
					MapConfig existingMapConfig2 = sbNaviApplication.mapConfigs.itemWithID(sub.ID);
					sub.hasLocalCopy = (existingMapConfig2 != null);
					if (sub.hasLocalCopy == true)
					{
						sub.localCopyIsOlder = existingMapConfig2.version.intValue() < sub.version;
					}
					
					for (AvailableMapInfo subsub : sub.subregions)
					{
						MapConfig existingMapConfig3 = sbNaviApplication.mapConfigs.itemWithID(subsub.ID);
						subsub.hasLocalCopy = (existingMapConfig3 != null);
						if (subsub.hasLocalCopy == true)
						{
							subsub.localCopyIsOlder = existingMapConfig3.version.intValue() < subsub.version;
						}
					}
				}
			}
			
			refreshSections();
		}
		else if (item.userData.getClass() == AvailableVoiceInfo.class) 
		{
			AvailableVoiceInfo voiceToDelete = (AvailableVoiceInfo)item.userData;

			// Delete directory of voice files
			VoiceConfig existingVoiceConfig = sbNaviApplication.voiceConfigs.itemWithID(voiceToDelete.ID);
			if (existingVoiceConfig != null)
			{
				SbUtils.deleteAllFilesInDirectory(existingVoiceConfig.directory);
				SbUtils.removeDirectory(existingVoiceConfig.directory);
			}

			// Update the voices available on device scanning the right folder
			sbNaviApplication.voiceConfigs.readAvailableConfigs();

			// Mark existing and non-existing voices
			for(AvailableVoiceInfo it : availableVoices)
			{
				VoiceConfig existingVoiceConfig2 = sbNaviApplication.voiceConfigs.itemWithID(it.ID);
				it.hasLocalCopy = (existingVoiceConfig2 != null);
				if (it.hasLocalCopy == true)
				{
					it.localCopyIsOlder = existingVoiceConfig2.version.intValue() < it.version;
				}
			}
			
			refreshSections();
		}
			
	}

	/**
	 * Starts a map download with a cancelable horizontal progress dialog; the result comes back
	 * through downloadFinished with tag 101.
	 */
	private void downloadMap(AvailableMapInfo map)
	{
		downloadTask = new DownloadTask();
		downloadTask.delegate = this;
		
		HUD = null;
		HUD = new ProgressDialog(self);
		HUD.setTitle(map.name);
		HUD.setMessage("downloading ...");
		HUD.setIndeterminate(false);
		HUD.setCancelable(true);
		HUD.setCanceledOnTouchOutside(true);
		HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setProgressNumberFormat();
		// Back or an outside touch cancels the dialog, which asks for confirmation with tag 300
		// instead of stopping the download at once.
		HUD.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				sbNaviApplication.showAlertBox(self, "Are you sure you want to cancel this download?", "Confirmation", "Yes", "No", null, false, null, self, 300);
			}
		});
		HUD.show();
		
		mapOrVoiceDownloading = true;
		DownloadTaskParams params = new DownloadTaskParams();
		params.url = map.url;
		params.targetFile = sbNaviApplication.getDownloadMapFile();
		// A leftover file at the target path is removed so the download starts from an empty file.
		if (params.targetFile.exists() == true)
			params.targetFile.delete();
		params.tag = 101;

		downloadTask.execute(params);
	}

	/**
	 * Voice counterpart of downloadMap, writing to the voice download file with tag 102; used both
	 * for single voices and for each queued one.
	 */
	private void downloadVoice(AvailableVoiceInfo voice)
	{
		downloadTask = new DownloadTask();
		downloadTask.delegate = this;
		
		HUD = new ProgressDialog(self);
		HUD.setTitle(voice.name);
		HUD.setMessage("downloading ...");
		HUD.setIndeterminate(false);
		HUD.setCancelable(true);
		HUD.setCanceledOnTouchOutside(true);
		HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		setProgressNumberFormat();
		HUD.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog)
			{
				sbNaviApplication.showAlertBox(self, "Are you sure you want to cancel this download?", "Confirmation", "Yes", "No", null, false, null, self, 300);
			}
		});
		HUD.show();

		mapOrVoiceDownloading = true;
		DownloadTaskParams params = new DownloadTaskParams();
		params.url = voice.url;
		params.targetFile = sbNaviApplication.getDownloadVoiceFile();
		if (params.targetFile.exists() == true)
			params.targetFile.delete();
		params.tag = 102;
		
		downloadTask.execute(params);
	}
	
	/**
	 * Carries the downloaded archive to the unzip job.
	 */
	class UnzipParams
	{
		File targetFile;
		
		public UnzipParams(File file)
		{
			targetFile = file;
		}
	}
	
	class UnzipProgress	{}

	/**
	 * refreshSections holds the unzip result and is false when no target folder was found; tag
	 * tells the 501 handler whether a voice was installed.
	 */
	class UnzipResult
	{
		Boolean refreshSections = false;
		int tag = 0;
	}
	
	/**
	 * Background installer for both kinds of archive, chosen by the tag given at construction: 101
	 * for maps, 102 for voices.
	 */
	class mapUnzipJob extends AsyncTask<UnzipParams, UnzipProgress, UnzipResult>
	{
		private int mTag;
		
		public mapUnzipJob(int tag)
		{
			mTag = tag;
		}
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Runs on the UI thread and replaces the already dismissed download dialog with a
			// non-cancelable indeterminate one.
			HUD = new ProgressDialog(self);
			HUD.setTitle("Processing");
			HUD.setMessage("extracting ...");
			HUD.setIndeterminate(true);
			HUD.setCancelable(false);
			HUD.show();
		}

		@Override
		protected UnzipResult doInBackground(UnzipParams... filename)
		{
			UnzipResult result = new UnzipResult();
			result.tag = mTag;
			
			File targetFile = filename[0].targetFile;
			
			switch(mTag)
			{
			// Map
			case 101:
				String filenamesinzip[] = SbUtils.listFilesInZip(targetFile);
				File configDir = null;
				
				// Every ".map" entry is checked and the last one wins; the pattern strips only the
				// final extension, e.g. "area.v2.map" gives "area.v2" as the folder name.
				for (String s : filenamesinzip)
				{
					if (s.endsWith(".map"))
					{
						String configID = s.replaceFirst("[.][^.]+$", "");
						File mapsBaseDir = sbNaviApplication.getStorageMapsDirFile();
						File mapDir = new File(mapsBaseDir, configID);
						// The canonical check keeps the folder under the maps base; a name
						// resolving elsewhere leaves configDir null, which reports failure.
						if (isInsideDirectory(mapsBaseDir, mapDir))
							configDir = mapDir;
					}
				}
				
				if (configDir != null)
				{
					if (configDir.exists() == false)
					{
						configDir.mkdirs();
					}
					else
					{
						// An existing folder is emptied so files of the old version do not mix
						// with the new ones.
						SbUtils.deleteAllFilesInDirectory(configDir.getAbsolutePath());
					}

					// Unzip into the new map directory
					boolean unzipped = SbUtils.unzipFileToDirectory(targetFile, configDir);

					// Update available maps
					sbNaviApplication.mapConfigs.readAvailableConfigs();
					
					// Entries are remarked from the rescanned configs so the refreshed table shows
					// the new map as installed.
					for (AvailableMapContinent szone : availableMaps)
					{
						for (AvailableMapInfo sub : szone)
						{
							MapConfig existingMapConfig = sbNaviApplication.mapConfigs.itemWithID(sub.ID);
							sub.hasLocalCopy = (existingMapConfig != null);
							if (sub.hasLocalCopy == true)
							{
								sub.localCopyIsOlder = existingMapConfig.version.intValue() < sub.version;
							}
							
							for (AvailableMapInfo subsub : sub.subregions)
							{
								MapConfig existingMapConfig2 = sbNaviApplication.mapConfigs.itemWithID(subsub.ID);
								subsub.hasLocalCopy = (existingMapConfig2 != null);
								if (subsub.hasLocalCopy == true)
								{
									subsub.localCopyIsOlder = existingMapConfig2.version.intValue() < subsub.version;
								}
							}
						}
					}
					
					// Counted for every archive that got a target folder.
					numberOfDownloadedMaps++;

					result.refreshSections = unzipped;
				}
				
				break;
				
			// Voice
			case 102:
				// A voice archive must hold a config.xml whose valid configID names the target
				// folder.
				String configContent = SbUtils.unzipFileToString(targetFile, "config.xml");
				configDir = null;
				VoiceConfig voiceConfig = new VoiceConfig();
				
				if (configContent != null)
				{
					voiceConfig.loadFromXmlString(configContent);
					if (voiceConfig.isValid() == true)
					{
						File voicesBaseDir = sbNaviApplication.getStorageVoicesDirFile();
						File voiceDir = new File(voicesBaseDir, voiceConfig.configID);
						if (isInsideDirectory(voicesBaseDir, voiceDir))
							configDir = voiceDir;
					}
				}
				
				if (configDir != null)
				{
					if (configDir.exists() == false)
					{
						configDir.mkdirs();
					}
					else
					{
						SbUtils.deleteAllFilesInDirectory(configDir.getAbsolutePath());
					}
					
					// Unzip into the new voice directory
					boolean unzipped = SbUtils.unzipFileToDirectory(targetFile, configDir);
					
					// Update available voices
					sbNaviApplication.voiceConfigs.readAvailableConfigs();
					
					// Mark existing and non-existing voices
					for(AvailableVoiceInfo it : availableVoices)
					{
						VoiceConfig existingVoiceConfig2 = sbNaviApplication.voiceConfigs.itemWithID(it.ID);
						it.hasLocalCopy = (existingVoiceConfig2 != null);
						if (it.hasLocalCopy == true)
						{
							it.localCopyIsOlder = existingVoiceConfig2.version.intValue() < it.version;
						}
					}
					
					// This counter is what rightButtonPressed checks after a license activation.
					numberOfDownloadedVoices++;
					
					result.refreshSections = unzipped;
				}
				
				break;
			}
			
			// The downloaded archive is deleted whether or not it was installed.
			if (targetFile.exists() == true)
				targetFile.delete();
			
			return result;
		}
		
		@Override
		protected void onPostExecute(UnzipResult result)
		{
			super.onPostExecute(result);
			// Posts tag 501 with the success flag and the job tag, in that order, for
			// onMainThreadTagged.
			self.runOnUiThread(501, result.refreshSections, result.tag);
		}
	}
	
	/**
	 * Second half of the download pipeline: tags 101 and 102 start the unzip job on the downloaded
	 * file, and tag 501 closes its dialog, chains the next queued voice or reports the outcome.
	 */
	@Override
	public void onMainThreadTagged(int tag, Object... args)
	{
		super.onMainThreadTagged(tag, args);

		switch(tag)
		{
		case 101:   // map download completed
			mapUnzipJob task = new mapUnzipJob(tag);
			task.execute(new UnzipParams((File)args[0]));
			break;

		case 102:	// voice download completed
			mapUnzipJob task2 = new mapUnzipJob(tag);
			task2.execute(new UnzipParams((File)args[0]));
			break;
			
		case 501:   // unzip completed
			// Dismiss failures are ignored.
			try { HUD.dismiss(); } catch(Exception e) {};
			HUD = null;

			// args[1] is the job tag and args[0] the unzip result.
			if (((Integer)args[1]) == 102)	// voice download completed
			{
				// Only a checked-voice batch fills the queue; e.g. with 3 queued, the first two
				// completions start the next voice and return, and only the third reaches the
				// alert. A single tapped voice leaves the queue empty and goes straight to the
				// alert.
				if (downloadVoicesList.size() > 0)
				{
					downloadVoicesList.remove(0);
					
					if (downloadVoicesList.size() > 0)
					{
						// Download/unzip next voice
						downloadVoice(downloadVoicesList.get(0));
						return;
					}
				}
			}
			
			if ((boolean)args[0] == true)
			{
				refreshSections();
				sbNaviApplication.showAlertBox(this, "Download finished successfully!", "Success", "OK", null, null, false, null, null, 0);
			}
			else
			{
				sbNaviApplication.showAlertBox(this, "The downloaded file could not be installed.", "Failure", "OK", null, null, false, null, null, 0);
			}
			break;
		}
	}
	
	// Interface "DownloadTaskResultListener"
	@Override
	public void downloadFinished(DownloadTask task, DownloadTaskResult result)
	{
		mapOrVoiceDownloading = false;
		try { HUD.dismiss(); } catch(Exception e) {};
		HUD = null;
		
		// All done: see if there was a problem
		if (result.success == true)
		{
			switch(result.tag)
			{
			case 101:	// Maps
				runOnUiThread(101, result.targetFile);
				break;
			case 102:	// Voices
				runOnUiThread(102, result.targetFile);
				break;
			}
		}
		else
		{
			// A failed or cancelled download drops the rest of the voice queue.
			downloadVoicesList.clear();

			if (result.cancelled == true)
			{
				sbNaviApplication.showAlertBox(this, "Download was cancelled by user", "Failure", "OK", null, null, false, null, null, 0);
			}
			else
			{
				sbNaviApplication.showAlertBox(this, "Download error: " + result.errorMessage, "Failure", "OK", null, null, false, null, null, 0);
			}
		}
	}

	// Interface "DownloadTaskResultListener"
	@Override
	public void downloadProgress(DownloadTask task, DownloadTaskProgress progress)
	{
		// Update every 1/4 seconds
		long curTime = System.currentTimeMillis();
		// Updates at most once every 250 ms, e.g. events 100 ms apart update every third one.
		if (curTime - lastProgressUpdate > 250)
		{
			lastProgressUpdate = curTime;
			
			HUD.setMax((int)progress.total);
			HUD.setProgress((int)progress.sofar);
		}
	}

	private void setProgressNumberFormat()
	{
	}

	/**
	 * True when dir lies under baseDir after both paths are resolved canonically, so ".." segments
	 * and links are followed before the comparison.
	 */
	private static boolean isInsideDirectory(File baseDir, File dir)
	{
		try
		{
			String basePath = baseDir.getCanonicalPath();
			// The trailing separator keeps a sibling such as "/data/maps2" from passing as inside
			// "/data/maps".
			if (!basePath.endsWith(File.separator))
				basePath = basePath + File.separator;
			return dir.getCanonicalPath().startsWith(basePath);
		}
		catch (IOException e)
		{
			// A path that cannot be resolved counts as outside.
			return false;
		}
	}

	/**
	 * Gathers the checked, not installed voices into the queue, checks the voice limit and asks
	 * for confirmation with tag 250; with nothing checked it only warns.
	 */
	private void downloadSelectedVoices()
	{
		downloadVoicesList.clear();
		
		if (secVoices != null)
		{
			for (GroupedTableDataItem it : secVoices.mItemsList)
			{
				if ((it.getChecked() == true) && (it.userData != null) && 
						(it.userData.getClass() == AvailableVoiceInfo.class))
				{
					AvailableVoiceInfo voice = (AvailableVoiceInfo)it.userData;
					downloadVoicesList.add(voice);
				}
			}

			int nSelected = downloadVoicesList.size();
			if (nSelected > 0)
			{
				// Installed voices plus the selection must fit the limit, e.g. 1 installed and 3
				// checked asks whether 4 are allowed.
				int requestedNumOfVoices = sbNaviApplication.voiceConfigs.count() + nSelected;

				if (sbNaviApplication.featureLimits.allowedNumOfVoices(requestedNumOfVoices, true, this) == true)
				{
					sbNaviApplication.showAlertBox(this, 
							String.format(Locale.US, "Are you sure you want to download the %d selected voice(s)?", nSelected), 
							"Confirmation", "OK", null, "Cancel", false, null, this, 250);
				}
			}
			else
			{
				sbNaviApplication.showAlertBox(this, "Please select a few voices first", "Warning", null, "OK", null, false, null, null, 0);
			}
		}
	}
	
	/**
	 * Returns true without adding any menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}
}
