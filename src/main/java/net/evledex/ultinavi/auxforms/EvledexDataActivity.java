/*
 * Shows a table screen where the user sets weather conditions, picks report categories that open a
 * details screen, and manages recorded trace routes and data files. It also drives the shared
 * route recorder and route replayer. onCreate builds the sections, and updateRecordingsList
 * rebuilds the file section from the application's recorders after every change. The footer
 * buttons open confirmation dialogs whose integer tag routes the answer into alertDialogFinished.
 * Uploads send one file per request through evledexProtocol: evledexHttpProtocolFinished handles
 * each reply and starts the next file. Selection, check state and upload progress are all kept in
 * fields of this instance.
 */
package net.evledex.ultinavi.auxforms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRecorderData;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.EvledexDataCategory;
import net.evledex.ultinavi.datamodels.EvledexDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class EvledexDataActivity 
				extends TableViewActivity 
				implements AlertDialogDelegate, EvledexHttpProtocolDelegate
{
	/**
	 * Lets the anonymous click listeners in onCreate reach this activity, since inside them `this`
	 * is the listener object.
	 */
	private EvledexDataActivity self = this;
	/**
	 * Reused as the handle of the item most recently added in updateRecordingsList; the setters
	 * are applied to it right after each add.
	 */
	private GroupedTableDataItem itemRecordings;

    //section "weather conditions" consisting in radio selections
    private GroupedTableDataSection secWeather;
    
    //section "hazards"
    private GroupedTableDataSection secHazards;
    
    //section "map data"
    private GroupedTableDataSection secMapData;

    /**
     * Holds one item per recording file. Every counting, collecting, checking and deleting helper
     * scans its mItemsList, and each of those items gets a non-null userData when it is added.
     */
    private GroupedTableDataSection sectionRecordings;
    
    /**
     * Set by OnGroupedTableDataSectionItemClick (and by the play button). Upload, delete, edit and
     * email fall back to it when no checkbox is ticked. Clearing paths reset both selections
     * together.
     */
    private EvledexRecorderRoute selectedRoute = null;
    private EvledexRecorderData  selectedData  = null;

    // evledex user data
    private String evledexUserEmailAddress = null;
    /**
     * Copied from the stored credentials in initCrypto and sent as the password parameter of every
     * upload request.
     */
    private String evledexUserPassword = null;

    /**
     * Upload progress dialog, created by uploadEvledexFiles, advanced by uploadEvledexFile and
     * dismissed in evledexHttpProtocolFinished.
     */
    private ProgressDialog HUD = null;
    
    
    /**
     * Parameter names used in each upload request; the file bytes go under the data or route name,
     * chosen by the file's class.
     */
    private final static String paramNameEmail = "email";
    private final static String paramNamePassword = "password";
    
    private final static String paramNameEvledexData = "sbdata";
    private final static String paramNameEvledexRoute = "sbroute";
    
    /**
     * Upload job state shared between uploadEvledexFiles, the protocol callback and
     * uploadJobFinished.
     */
    private ArrayList<EvledexRecorderBase> filesForUpload = null;
	/**
	 * Maps a position in filesForUpload to the protocol error message for that file;
	 * uploadJobFinished reads it to list the failed files.
	 */
	private HashMap<Integer, String> uploadErrors = new HashMap<Integer, String>();
    /**
     * Position in filesForUpload of the file whose request is in flight; the protocol callback
     * uses it to know which file a reply belongs to.
     */
    private int  currentUploadRouteIndex = 0;
	private int numOfSuccessfulUploads = 0;
    
    // crypto stuff
    private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
    
    // http protocol
    private EvledexHttpProtocol evledexProtocol = null;
    
    // custom GUI buttons
    private ImageButton mButtonRec;
    private ImageButton mButtonStop;
    private ImageButton mButtonPlay;
    private ImageButton mButtonEdit;
    private ImageButton mButtonDelete;
    private ImageButton mButtonDownload;
    private ImageButton mButtonUpload;
    private ImageButton mButtonEmail;
    private ImageButton mButtonCheck;
    
    /**
     * True when the caller's intent asks for data mode. The weather section and the route list are
     * then left out, and new points are placed at the passed coordinates instead of the current
     * location.
     */
    private boolean mEvledexDataMode = false;
    private double mEvledexDataModeLatitude = 0;
    private double mEvledexDataModeLongitude = 0;
    


	/**
	 * Fills cryptoAlgos and creates the protocol with this activity as delegate, so responses
	 * reach evledexHttpProtocolFinished. The email may stay null, and the upload path checks for
	 * that.
	 */
	private void initCrypto()
	{
		//encryption and signature algos
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		// The protocol object is built once per activity, with the encryption and signing
		// algorithms that getCryptoAlgorithms has just placed in cryptoAlgos.
		evledexProtocol = new EvledexHttpProtocol("https://api.navi-service.example/webservice/", 
										 cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        evledexProtocol.delegate = this;
        
        //Credentials
        LoginCredentials credentials = new LoginCredentials();
        // loadEvledexCredentials fills the fresh LoginCredentials object; its email and password
        // are then copied into this activity's fields.
        sbNaviApplication.loadEvledexCredentials(credentials);
        evledexUserEmailAddress = credentials.email;
        evledexUserPassword  = credentials.password;
	}
	
	
	/**
	 * Must run after the footer layout is set in onCreate, because the buttons it looks up live in
	 * that footer.
	 */
	private void findViewsById()
	{
		mButtonRec      = (ImageButton) findViewById(R.id.button_record);
		mButtonStop     = (ImageButton) findViewById(R.id.button_stop);
		mButtonPlay     = (ImageButton) findViewById(R.id.button_play);
		mButtonEdit     = (ImageButton) findViewById(R.id.button_edit);
		mButtonDelete   = (ImageButton) findViewById(R.id.button_delete);
		mButtonDownload = (ImageButton) findViewById(R.id.button_download);
		mButtonUpload   = (ImageButton) findViewById(R.id.button_upload);
		mButtonEmail    = (ImageButton) findViewById(R.id.button_email);
		mButtonCheck    = (ImageButton) findViewById(R.id.button_check);	
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// The footer is set before findViewsById so the record, play and upload buttons exist when
		// they are looked up.
		this.setFooter(R.layout.activity_evledex_data_footer);
		
		Intent intent = getIntent();
		// The mode flag is copied into resultData at once, so the caller gets the same flag back
		// whichever way the screen closes.
		mEvledexDataMode = intent.getBooleanExtra("sboingdatamode", false);
		resultData.putExtra("sboingdatamode", mEvledexDataMode);
		if (mEvledexDataMode)
		{
			// Both coordinates default to 0 when the extras are missing, so a point added in data
			// mode would then be placed at latitude 0, longitude 0.
			mEvledexDataModeLatitude = intent.getDoubleExtra("evledexDataModeLatitude", 0);
			mEvledexDataModeLongitude = intent.getDoubleExtra("evledexDataModeLongitude", 0);
		}
		
		if (!mEvledexDataMode)
		{
			// Normal mode has Cancel and Update buttons. Data mode hides the left button and shows
			// only Done, so leftButtonPressed and its discard prompt can only be reached in normal
			// mode.
			this.setButtonLeftText("Cancel");
			this.setButtonRightText("Update");
			this.setMainTitle("evledex data");
		}
		else
		{
			this.setButtonLeftVisible(false);
			this.setButtonRightText("Done");
			this.setMainTitle("Add EVLEDEX Info");
		}
		
		//Find buttons
		findViewsById();
		
		mButtonRec.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	recorderRecord();
		    }
		});
		
		mButtonStop.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	recorderStop();
		    }
		});
		
		mButtonPlay.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	// Replay needs a selected item that holds a trace route. Any other selection, or
		    	// none, shows the toast in the else branch.
		    	GroupedTableDataItem item = self.getSelectedItem();
				if (item != null && item.userData.getClass().equals(EvledexRecorderRoute.class))
		    	{
		    		selectedRoute = (EvledexRecorderRoute) item.userData;
		    		
		    		// Replay starts only when the route recorder is idle and the chosen route is
		    		// not the one being recorded. Otherwise the click does nothing and shows no
		    		// message.
		    		if ((sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle) && !selectedRoute.recordingNow)
		    		{
		    			
		    			// A replay already running is stopped first, so the replayer is idle
		    			// before its source and trace are replaced.
		    			if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)
		    				sbNaviApplication.routeReplayer.stop();
		    			
		    			sbNaviApplication.routeReplayer.sourceType = RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceTraceRecording;
		    			sbNaviApplication.routeReplayer.trace = selectedRoute;
		    			sbNaviApplication.routeReplayer.start();

		    			// Closes the screen through the parent's right-button handler. This skips
		    			// this class's override, so the settings save is not triggered by starting
		    			// a replay.
		    			self.superRightButtonPressed();
		    		}
		    	}
				else
		    	{
		    		Toast.makeText(sbNaviApplication.getAppContext(), 
		    					String.format("Select a trace recording first!"), 
		    					Toast.LENGTH_LONG).show();
		    	}
		    }
		});
		
		mButtonEdit.setOnClickListener(new View.OnClickListener() 
		{
		    @Override
		    public void onClick(View v) 
		    {
		    	editSelectedRoute();
		    }
		});
		
		mButtonDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				routesDelete();
			}
		});
		
		mButtonDownload.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				Toast.makeText(self, "not implemented", Toast.LENGTH_SHORT).show();
			}
		});
		
		mButtonUpload.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				routesUpload();
			}
		});
		
		mButtonEmail.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				routesEmail();
			}
		});
		
		mButtonCheck.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				routesCheck();
			}
		});
		
		
		//create encryption algorithms and load evledex user credentials
		this.initCrypto();


        ArrayList<EvledexDataCategory>categories = null;
        
        //---------------     Weather Conditions Section     ---------------
		if (!mEvledexDataMode)
		{
	        // The weather section is a radio group. Its selected row comes from
	        // OnGetValueForRadioSelection, and changes go to
	        // OnGroupedTableDataSectionRadioChanged. The row order must match the
	        // WeatherConditions ordinals used there.
	        secWeather = tableData.addSection("WEATHER CONDITIONS",
	        								  null,
	        								  GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
	        
	        secWeather.addRadioSelection("Sunshine",  null, R.drawable.icon_sun);
	        secWeather.addRadioSelection("Raining", null, R.drawable.icon_rain);
	        secWeather.addRadioSelection("Snowing", null, R.drawable.icon_snow);
	        secWeather.addRadioSelection("Dangerous Driving Conditions", null, R.drawable.icon_danger);
		}
        
        //---------------     Sections created from protocol     ---------------
        for (EvledexDataSection protocolSection:sbNaviApplication.evledexDataSections)
        {
	        // Protocol section names are shown in upper case. Each category item carries its
	        // EvledexDataCategory, which the item click uses to open the details screen.
	        GroupedTableDataSection section =
	        tableData.addSection(protocolSection.name.text.toUpperCase(), 
	        				     null, 
	        					 GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

	        // Each protocol section becomes a plain table section, with one clickable item per
	        // category in the order the list holds them.
	        categories = protocolSection.categories;
	
	        for(EvledexDataCategory category:categories)
	        {
	        	GroupedTableDataItem item = 
	        	section.addSimpeItem((category.name.text), null, category.imageResourceID, true);
	        	item.userData = category;
	        }
        }
        
        
        //---------------     EVLEDEX Data Files Section     ---------------
        sectionRecordings =
        tableData.addSection("EVLEDEX DATA FILES", 
   				     			  null, 
   						 		  GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

		// The file section is created empty above and filled here; later rebuilds reuse the same
		// section object.
		this.updateRecordingsList();
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		super.onCreateOptionsMenu(menu);

		return true;
	}

	
	private void updateRecordingsList()
	{
		
		// The whole section is cleared and rebuilt, so any item objects, check marks and
		// selections held before this call refer to items that are no longer shown.
		sectionRecordings.empty();
		
		// reread the current evledex data file
		sbNaviApplication.evledexDataRecorder.forceRereadCurrentFile();
		
		// current data file, always added first
		EvledexRecorderData recording = sbNaviApplication.evledexDataRecorder.getCurrentFile();
		// The current data file always appears first and is always labelled "not uploaded",
		// whatever its upload state. Unlike the route items, its checkable and deletable flags are
		// not tied to recorder state.
		itemRecordings = sectionRecordings.addSimpeItem(recording.label(),
						 						String.format("%d points - %s",
						 								recording.numOfPoints,
						 								"not uploaded"),
						 								R.drawable.icon_evledex_data,
						 								false);
		
		itemRecordings.userData = recording;
		itemRecordings.setCanDelete(true);
		itemRecordings.setCanBeChecked(true);
		itemRecordings.setKeepSelection(true);
		
			
		// Trace routes are listed only in normal mode. In data mode the section holds just the
		// current data file and the stored data files.
		if (!mEvledexDataMode)
		{
			//update list from evledex trace files
			EvledexRecorderRoute[] recordings = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles();
			// Counts the routes that are not the recorder's active file, matched by a path-suffix
			// test against recordFile. Example: three files with one being recorded gives 2, so
			// the other two become checkable; two files with one being recorded gives 1, so the
			// remaining one is not checkable.
			int checkableRoutesCount = 0;
	    	for (EvledexRecorderRoute recording2 : recordings) 
			{
				if ((sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording &&
						sbNaviApplication.evledexRoutesRecorder.recordFile.endsWith(recording2.recordFile)) ||
						(sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStatePaused &&
								sbNaviApplication.evledexRoutesRecorder.recordFile.endsWith(recording2.recordFile))	)
				{
				}
				else
				{
			        checkableRoutesCount++;
				}
			}
	        for (EvledexRecorderRoute recording2 : recordings) 
			{
				String description;
				int iconResource = 0;
				boolean canBeChecked = false;
				boolean canBeDeleted = false;
				// The active recording gets a recording or paused icon and can be neither checked
				// nor deleted. Every other route gets icon 0, and is deletable, and checkable only
				// when the count above exceeds 1.
				if (sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording &&
					sbNaviApplication.evledexRoutesRecorder.recordFile.endsWith(recording2.recordFile))
				{
					description = "currently recording ...";
					iconResource = R.drawable.icon_record;
					canBeChecked = false;
				}
				else if (sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStatePaused &&
						sbNaviApplication.evledexRoutesRecorder.recordFile.endsWith(recording2.recordFile))
					{
						description = "recording paused ...";
						iconResource = R.drawable.icon_recordpaused;
						canBeChecked = false;
					}
				else
				{
					// A lone finished route is not made checkable, so actions on it go through the
					// selected-item fallback instead of check marks.
					canBeChecked = checkableRoutesCount > 1;
					if (recording2.hasBeenUploaded)
						description = String.format("%d points - uploaded on %s", 
										 recording2.numOfPoints, 
										 SbUtils.dateString(recording2.uploadDate, "dd/MM/yyyy HH:mm:ss"));
					else
						description = String.format("%d points - not uploaded", recording2.numOfPoints);
					canBeDeleted = true;
				}
		        
				itemRecordings = sectionRecordings.addSimpeItem(recording2.label(), 
																description, 
																iconResource, 
																false);
				itemRecordings.setCanBeChecked(canBeChecked);
				itemRecordings.setCanDelete(canBeDeleted);
				itemRecordings.setKeepSelection(true);
				itemRecordings.userData = recording2;
			}        
		}
        
        
		// update list from evledex data files
		EvledexRecorderData[] recordings3 = sbNaviApplication.evledexDataRecorder.getRecordingFiles();
    	// Stored data files always use the gray icon and can always be checked and deleted; each
    	// description shows either the upload time or "not uploaded".
    	for (EvledexRecorderData recording2 : recordings3) 
		{
			String description;
			int iconResource = R.drawable.icon_evledex_data_gray;
	        if (recording2.hasBeenUploaded)
				description = String.format("%d points - uploaded on %s", 
												 recording2.numOfPoints, 
												 SbUtils.dateString(recording2.uploadDate, "dd/MM/yyyy HH:mm:ss"));
			else
				description = String.format("%d points - not uploaded", recording2.numOfPoints);
			itemRecordings = sectionRecordings.addSimpeItem(recording2.label(), 
															description, 
															iconResource, 
															false);
			itemRecordings.setCanBeChecked(true);
			itemRecordings.setCanDelete(true);
			itemRecordings.setKeepSelection(true);
			itemRecordings.userData = recording2;
		}    
        
        // The record button icon follows the recorder state, so it is refreshed on every rebuild,
        // including after a record or stop press.
        updateRecordButtons();

		// Pushes the rebuilt section to the table view.
		reloadData();
	}


	/**
	 * Record shows pause while recording, resume-record while paused, and record while idle; any
	 * other state leaves the icon unchanged.
	 */
	private void updateRecordButtons() 
	{
		switch (sbNaviApplication.evledexRoutesRecorder.state()) 
		{
		case EvledexRecorderStateRecording:
			mButtonRec.setImageResource(R.drawable.button_pause);
			break;
		case EvledexRecorderStatePaused:
			mButtonRec.setImageResource(R.drawable.button_grey_resumerec);
			break;
		case EvledexRecorderStateIdle:
			mButtonRec.setImageResource(R.drawable.button_grey_rec);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Counts only items whose userData class is exactly EvledexRecorderData and that are both
	 * checkable and checked.
	 */
	private int getNumOfCheckedData()
	{
        int numOfCheckedData = 0;
    	for (GroupedTableDataItem item : sectionRecordings.mItemsList) 
        {

        	// section for EVLEDEX data
        	if (item.userData.getClass().equals(EvledexRecorderData.class))
	        	if (item.CanBeChecked())
	        	{
	        		if (item.mChecked)
	            		numOfCheckedData++;
	        	}
        }
    	return numOfCheckedData;
	}

	
	private int getNumOfCheckedRoutes()
	{
        int numOfCheckedRoutes = 0;
    	for (GroupedTableDataItem item : sectionRecordings.mItemsList) 
        {
            
        	if (item.userData.getClass().equals(EvledexRecorderRoute.class))
            {
	        	if (item.CanBeChecked())
	        	{
	        		if (item.mChecked)
	            		numOfCheckedRoutes++;
	        	}
            }
        }
    	return numOfCheckedRoutes;
	}

	
	/**
	 * Like getNumOfCheckedData, but also skips files already marked uploaded, so the upload prompt
	 * counts only files that would actually be sent.
	 */
	private int getNumOfCheckedUploadableData()
	{
		int numOfCheckedUploadableData = 0;
	    for (GroupedTableDataItem item : sectionRecordings.mItemsList)
	    {
	        if (item.userData.getClass().equals(EvledexRecorderData.class) 
	            && item.CanBeChecked())
	        {
	        	EvledexRecorderData data = (EvledexRecorderData)item.userData;
	          	if (item.mChecked && !data.hasBeenUploaded)
	          		numOfCheckedUploadableData++;
	        }
	    }
	   	return numOfCheckedUploadableData;
	}

	
	private int getNumOfCheckedUploadableRoutes()
	{
		int numOfCheckedUploadableRoutes = 0;
	    for (GroupedTableDataItem item : sectionRecordings.mItemsList)
	    {
	        if (item.userData.getClass().equals(EvledexRecorderRoute.class) 
	            && item.CanBeChecked())
	        {
	        	EvledexRecorderRoute route = (EvledexRecorderRoute)item.userData;
	          	if (item.mChecked && !route.hasBeenUploaded)
	          		numOfCheckedUploadableRoutes++;
	        }
	    }
	   	return numOfCheckedUploadableRoutes;
	}

	
	/**
	 * Counts every checkable item, route or data file alike. routesDelete and routesCheck compare
	 * this total with the checked counts.
	 */
	private int getNumOfCheckableRoutes()
	{
		int numOfCheckableRoutes = 0;
    	for (GroupedTableDataItem item : sectionRecordings.mItemsList) 
        {
            
        	if (item.userData.getClass().equals(EvledexRecorderRoute.class))
            {
	        	if (item.CanBeChecked())
	        	{
	        		numOfCheckableRoutes++;
		        	if (item.mChecked)
		        	{
		        	}
	        	}
            }
        	else if (item.userData.getClass().equals(EvledexRecorderData.class))
            {
	        	if (item.CanBeChecked())
	        	{
	        		numOfCheckableRoutes++;
		        	if (item.mChecked)
		        	{
		        	}
	        	}
            }
        }
    	return numOfCheckableRoutes;
	}
	
	
	/**
	 * Returns checked routes in list order; used for email, where the upload state does not
	 * matter.
	 */
	private ArrayList<EvledexRecorderRoute> getCheckedRoutes() 
	{
		ArrayList<EvledexRecorderRoute> checkedRecordings = new ArrayList<EvledexRecorderRoute>();
		
    	for (GroupedTableDataItem item : sectionRecordings.mItemsList) 
        {
            if (item.userData.getClass().equals(EvledexRecorderRoute.class) && item.CanBeChecked())
            {
	          	if (item.mChecked)
	          	{
	          		checkedRecordings.add((EvledexRecorderRoute) item.userData);
	          	}
            }
        }
		return checkedRecordings;
	}

	
	/**
	 * Collects the same items that getNumOfCheckedUploadableData counts, so the number in the
	 * upload prompt matches the list built after confirmation.
	 */
	private ArrayList<EvledexRecorderData> getCheckedUploadableData() 
	{
		ArrayList<EvledexRecorderData> checkedRecordings = new ArrayList<EvledexRecorderData>();
		for (GroupedTableDataItem item : sectionRecordings.mItemsList) 
		{
		 	if (item.userData.getClass().equals(EvledexRecorderData.class) && item.CanBeChecked())
			{
		 		EvledexRecorderData data = (EvledexRecorderData)item.userData;
	          	if (item.mChecked && !data.hasBeenUploaded)
	          	{
	          		checkedRecordings.add((EvledexRecorderData) item.userData);
	          	}
			}
		}
		return checkedRecordings;
	}
	
	
	private ArrayList<EvledexRecorderRoute> getCheckedUploadableRoutes() 
	{
		ArrayList<EvledexRecorderRoute> checkedRecordings = new ArrayList<EvledexRecorderRoute>();
		for (GroupedTableDataItem item : sectionRecordings.mItemsList) 
		{
		 	if (item.userData.getClass().equals(EvledexRecorderRoute.class) && item.CanBeChecked())
			{
		 		EvledexRecorderRoute route = (EvledexRecorderRoute)item.userData;
	          	if (item.mChecked && !route.hasBeenUploaded)
	          	{
	          		checkedRecordings.add((EvledexRecorderRoute) item.userData);
	          	}
			}
		}
		return checkedRecordings;
	}
	
	
	/**
	 * Tags match the last argument of each showAlertBox call in this class: 100 discard edits, 200
	 * upload, 300 delete checked files, 400 delete the selected file, 600 email routes.
	 */
	@Override
	public void alertDialogFinished(DialogInterface dialog, int tag,
			Boolean yesButtonPressed, Boolean resultBool, String resultStr) 
	{
		switch (tag) 
		{
		case 100:
			if (yesButtonPressed)
				reallyCancelledSave();
			break;

		// upload routes
		case 200:
			if (yesButtonPressed)
			{
				// A null email means no stored account, so the upload is refused with a hint
				// instead of sending requests without credentials.
				if (evledexUserEmailAddress != null)
				{
					// Routes come before data files in the upload list, so they are sent first and
					// listed first in the summary's order of indexes.
					ArrayList<EvledexRecorderRoute> checkedUploadableRoutes = getCheckedUploadableRoutes();
					ArrayList<EvledexRecorderData>  checkedUploadableData = getCheckedUploadableData();
					
					// create one ArrayList of <EvledexRecorderBase> with all uploadable items
					ArrayList<EvledexRecorderBase> filesForUpload = new ArrayList<EvledexRecorderBase>();
					
					// copy uploadable trace routes
					for (EvledexRecorderRoute recording: checkedUploadableRoutes) 
						filesForUpload.add(recording);
					
					// copy uploadable data files
					for (EvledexRecorderData recording: checkedUploadableData) 
						filesForUpload.add(recording);
					
					// if nothing checked but a route or data file is selected in list view
					// start uploading that single selected file
					if (filesForUpload.size() == 0)
					{
						// With nothing checked, the selected route wins over the selected data
						// file. A file already uploaded is not resent.
						if (selectedRoute != null && !selectedRoute.hasBeenUploaded)
						{
							filesForUpload = new ArrayList<EvledexRecorderBase>();
							filesForUpload.add(selectedRoute);
						}
						else if (selectedData != null && !selectedData.hasBeenUploaded)
						{
							filesForUpload = new ArrayList<EvledexRecorderBase>();
							filesForUpload.add(selectedData);
						}
					}
					
					// uploadEvledexFiles runs only with a non-empty list, so an empty selection at
					// this point only shows a warning.
					if (filesForUpload.size() > 0)
						uploadEvledexFiles(filesForUpload);
					else
						sbNaviApplication.showAlertBox(self, 
								"Select a trace or EVLEDEX data file first", "Warning", "OK");
				}
				else
					sbNaviApplication.showAlertBox(this, "You must login with your evledex account in " +
							"order to upload your data. Go to Settings and select 'User account'", "Warning", "OK");
			}
			break;

		case 300:
			// delete routes
			if (yesButtonPressed)
			{
		    	// Deletes the checked files one by one while walking the current items. The
		    	// section is rebuilt only after the loop, so the loop never sees a changed list.
		    	for (GroupedTableDataItem item : sectionRecordings.mItemsList) 
		        {
		            
		        	if (item.userData.getClass().equals(EvledexRecorderRoute.class))
		            {
			        	if (item.CanBeChecked())
			        	{
			        		if (item.mChecked)
			        		{
			        			EvledexRecorderRoute route = (EvledexRecorderRoute) item.userData;
			        			sbNaviApplication.evledexRoutesRecorder.deleteRecording(route.recordFile);
			        		}
			        	}
		            }
		        	else if (item.userData.getClass().equals(EvledexRecorderData.class))
		            {
			        	if (item.CanBeChecked())
			        	{
			        		if (item.mChecked)
			        		{
			        			EvledexRecorderData file = (EvledexRecorderData) item.userData;
			        			sbNaviApplication.evledexDataRecorder.deleteRecording(file.recordFile);
			        			// Called after each deleted data file, as in every other path that
			        			// deletes a data file.
			        			sbNaviApplication.reverseOneWaysDetector.cacheSubmittedEdges();

			        		}
			        	}
		            }
		        }

		    	// The old selection index and selected objects would point into the list that is
		    	// about to be rebuilt, so they are cleared first.
		    	tableData.selectedListIndex = -1;
		    	selectedRoute = null;
		    	selectedData  = null;
		    	
		    	this.updateRecordingsList();
				this.reloadData();
			}
			break;
			
		case 400:
			// delete the one selected file
			if (yesButtonPressed && (selectedRoute != null || selectedData != null))
			{
    			if (selectedRoute != null)
    			{
	        		EvledexRecorderRoute route = selectedRoute;
	        		sbNaviApplication.evledexRoutesRecorder.deleteRecording(route.recordFile);
    			}
    			else if (selectedData != null)
    			{
	        		EvledexRecorderData data = selectedData;
	        		sbNaviApplication.evledexDataRecorder.deleteRecording(data.recordFile);
	        		sbNaviApplication.reverseOneWaysDetector.cacheSubmittedEdges();
    			}
				
		    	tableData.selectedListIndex = -1;
		    	selectedRoute = null;
		    	selectedData  = null;
		    	
		    	this.updateRecordingsList();
				this.reloadData();
			}
			break;
			
		case 600:
			// email selected routes
			if (yesButtonPressed)
			{
				ArrayList<EvledexRecorderRoute> checkedRecordings = getCheckedRoutes();
				// With no checked routes, the selected route alone is emailed. A selected data
				// file is never emailed.
				if (checkedRecordings.size() == 0 && selectedRoute != null)
					checkedRecordings.add(selectedRoute);
				if (checkedRecordings.size() > 0)
					this.emailRoutes(checkedRecordings);
			}
			
			break;
			
		default:
			break;
		}
	}
	

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent resIntent) 
	{
		super.onActivityResult(requestCode, resultCode, resIntent);
		
		// Requests are told apart by the absolute hash of the target activity class. The same
		// expression is used when starting the activity, so the two codes match within one
		// process.
		if (requestCode == Math.abs(TraceEditActivity.class.hashCode()))
		{
	   		// The route handed to the editor through ParametersPasser is removed before the null
	   		// check, so the shared entry is dropped even when the editor returns no intent.
	   		ParametersPasser.globalInstance().remove("TraceEditActivity.originalRoute");
			
			if (resIntent == null)
				return;
			// After a saved edit, the selection is cleared and the list rebuilt so it shows the
			// edited file.
			if (resIntent.getBooleanExtra("didSaveChanges", false))
			{
		    	tableData.selectedListIndex = -1;
		    	selectedRoute = null;
		    	selectedData  = null;
		    	
		    	this.updateRecordingsList();
				this.reloadData();
			}
			String action = resIntent.getStringExtra("action");
			
			if (action != null)
			{
				if (action.equals("showOnMap"))
				{
					// 9999 is the default for a missing extra and is larger than any valid
					// latitude or longitude, so the test below only passes when the editor sent
					// both coordinates.
					double lat = resIntent.getDoubleExtra("selectedPointLat", 9999);
					double lon = resIntent.getDoubleExtra("selectedPointLon", 9999);
					if (lat < 9999 && lon < 9999)
					{
						// hide myself with result OK
						resultData.putExtra("action", "showEvledexPointOnMap");
						resultData.putExtra("selectedPointLat", lat);
						resultData.putExtra("selectedPointLon", lon);
						
				        // Calls the parent's handler directly, so leaving to show the point on the
				        // map does not run this class's settings save.
				        super.rightButtonPressed();
					}
				}
			}
				
		}
		else if (requestCode == Math.abs(EvledexDetailsActivity.class.hashCode()))
		{
	   		// Both detail keys are removed on every return, whether or not a report was made.
	   		ParametersPasser.globalInstance().remove("EvledexDetailsActivity.loadedCategory");
	   		ParametersPasser.globalInstance().remove("EvledexDetailsActivity.loadedPin");
	   		
			if (resIntent == null)
				return;
			boolean resAnswerWasGiven = resIntent.getBooleanExtra("resAnswerWasGiven", false);
			if (resAnswerWasGiven)
			{
				// A main type of 0, which is also the default for a missing extra, is treated as
				// no valid choice and gives the "Invalid selection" toast.
				int resMainType = resIntent.getIntExtra("resMainType", 0);
				int resSubType  = resIntent.getIntExtra("resSubType", 0);
				int resDirection = resIntent.getIntExtra("resDirection", 0);
				String resInfoText = resIntent.getStringExtra("resInfoText");
				if (resMainType > 0)
				{
					Location loc;
					// Normal mode uses the best current fix, which may be null. Data mode builds a
					// location from the passed coordinates, stamped with the current time.
					if (!mEvledexDataMode)
						loc = sbNaviApplication.locationListener.getCurrentBestLocation();
					else
					{
						loc = new Location("gps");
						loc.setTime(new Date().getTime());
						loc.setLatitude(mEvledexDataModeLatitude);
						loc.setLongitude(mEvledexDataModeLongitude);
					}
					if (loc != null)
					{
						// A non-empty info text records an info point; otherwise the same type,
						// subtype and direction are recorded as a point of interest.
						if (SbUtils.stringIsNotEmpty(resInfoText))
							// record an info point
							sbNaviApplication.evledexDataRecorder.recordInfoPoint(loc, resMainType,  
																				resSubType, resDirection,  
																				resInfoText);
						else
							// record a point of interest
							sbNaviApplication.evledexDataRecorder.recordPointOfInterest(loc, resMainType,  
																				resSubType, resDirection);
			    		// The rebuilt list shows the current data file with its new point count.
			    		this.updateRecordingsList();
						this.reloadData();
					}
					else
						Toast.makeText(this, "no valid GPS location", Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(this, "Invalid selection", Toast.LENGTH_SHORT).show();
				}
			}
		}
		
	}

	

	private void recorderRecord()
	{
		// Record cycles idle to recording, recording to paused and paused back to recording; stop
		// is the only way back to idle.
		switch (sbNaviApplication.evledexRoutesRecorder.state()) 
		{
		case EvledexRecorderStateIdle:
			//start recording
			sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);
			break;
		case EvledexRecorderStateRecording:
			sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStatePaused);
			break;
		case EvledexRecorderStatePaused:
			sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);
			break;
		default:
			break;
		}
	    
		// The rebuild refreshes both the active recording's row and the record button icon.
		this.updateRecordingsList();
		this.reloadData();
	}


	private void recorderStop()
	{
		// Stop only has an effect when a recording or pause is active; when idle, the list is not
		// rebuilt.
		if (sbNaviApplication.evledexRoutesRecorder.state() != EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle)
		{
			//stop recording
			sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateIdle);
	    
			this.updateRecordingsList();
			this.reloadData();
		}
	}


	private void editSelectedRoute()
	{
		// A route that is not being recorded is preferred; otherwise the selected data file is
		// opened in the same editor under the same key.
		if (selectedRoute != null && !selectedRoute.recordingNow)
		{
    		Intent intent = new Intent(this, TraceEditActivity.class);
    	   	ParametersPasser.globalInstance().put("TraceEditActivity.originalRoute", this.selectedRoute);
    	   	// The same request code is matched in onActivityResult to clear the passed route and
    	   	// read the editor's result.
    	   	startActivityForResult(intent, Math.abs(TraceEditActivity.class.hashCode()));
		}
		else if (selectedData != null)
		{
    		Intent intent = new Intent(this, TraceEditActivity.class);
    	   	ParametersPasser.globalInstance().put("TraceEditActivity.originalRoute", this.selectedData);
    	   	startActivityForResult(intent, Math.abs(TraceEditActivity.class.hashCode()));
			
		}
	}


	private void routesDelete() 
	{
		// Checked files take priority and are deleted with tag 300. The prompt shows the sum of
		// checked routes and data files, for example 2 routes plus 1 data file gives "delete the 3
		// selected files".
		if ((getNumOfCheckableRoutes() > 0) && 
			(getNumOfCheckedData() + getNumOfCheckedRoutes() > 0))
		{
			sbNaviApplication.showAlertBox(this, 
						String.format("Are you sure you want to delete the %d selected files?", 
										getNumOfCheckedData() + getNumOfCheckedRoutes()), 
										"Confirmation", "Delete", "Cancel", null, 
										false, null, this, 300);
		}
		else if (selectedRoute != null || selectedData != null)
		{
			sbNaviApplication.showAlertBox(this, 
						String.format("Are you sure you want to delete the selected file?"), 
										"Confirmation", "Delete", "Cancel", null, 
										false, null, this, 400);
		}
		else
		{
			sbNaviApplication.showAlertBox(this, 
								"Select a trace or EVLEDEX data file first", "Warning", "OK");
		}
	}


	/**
	 * Toggles all check marks. If fewer items are checked than can be checked, all are checked; if
	 * all are checked, all are cleared. Example: 4 checkable with 2 checked gives check, 4 of 4
	 * gives uncheck.
	 */
	private void routesCheck() 
	{

		int numOfCheckableRoutes = getNumOfCheckableRoutes();
		int numOfCheckedRoutes = getNumOfCheckedRoutes() + getNumOfCheckedData();
		
		boolean check = (numOfCheckableRoutes > numOfCheckedRoutes);
		
		for (GroupedTableDataItem item : sectionRecordings.mItemsList) 
        {
            
        	if (item.userData.getClass().equals(EvledexRecorderRoute.class))
            {
	        	if (item.CanBeChecked())
	        	{
	        		item.mChecked = check;
	        	}
            }
        	else if (item.userData.getClass().equals(EvledexRecorderData.class))
            {
	        	if (item.CanBeChecked())
	        	{
	        		item.mChecked = check;
	        	}
            }
        }
	        
        // Check marks change in place, so only a redraw is needed, not a rebuild.
        this.notifyDataSetChanged();
    	
    	// Clearing the selection makes the following actions use the check marks rather than a
    	// single selected file.
    	selectedRoute = null;
    	selectedData  = null;
 	}

	
	private void emailRoutes(ArrayList<EvledexRecorderRoute> routesList)
	{
		// With an empty list, nothing is sent and no mail screen opens.
		if (routesList.size() == 0)
			return;
		
        String subject;
        String body;
        ArrayList<String> attachments = new ArrayList<String>();
        
        // One route gives a subject with its label; several give a subject with their count, for
        // example "emailing 3 evledex trace routes".
        if (routesList.size() == 1)
        {
        	EvledexRecorderRoute selectedRoute = routesList.get(0);
        	subject = String.format("evledex trace route: '%s'", selectedRoute.label());
        }
        else
        	subject = String.format("emailing %d evledex trace routes", routesList.size());
       	
        for(EvledexRecorderRoute selectedRoute: routesList)
        {
        	// Each route contributes its file path as one attachment, in list order.
        	attachments.add(new String(selectedRoute.filePath));
        }
        if (routesList.size() > 1)
        	body = String.format("%d evledex trace route files are attached", routesList.size());
        else
        	body = "A evledex trace route file is attached";
        	
		SbUtils.sendEmailWithMultipleAttachments(this, null, null, null, subject, body, attachments);
	}

	
	
	private void routesEmail()
	{
        // The count is only shown in the prompt. Which routes are emailed is decided again in
        // alertDialogFinished under tag 600.
        int numOfCheckedRoutes = getNumOfCheckedRoutes();
        
        // a selected route counts as one when nothing is checked
        if (numOfCheckedRoutes == 0 && selectedRoute != null)
        	numOfCheckedRoutes = 1;

		// check user status
        if (sbNaviApplication.featureLimits.onlyForGoldOrHigher(true, this))
	        return;
        
    	//ask for answer
        String mediaForConnection = "the Internet";
        // Offline aborts with a warning; WiFi and mobile name the connection in the prompt, and
        // any other status keeps "the Internet".
        switch (SbUtils.isOnline())
        {
        case Offline:
        	sbNaviApplication.showAlertBox(this, 
					"No Network connectivity found. You cannot email your evledex routes.", 
												"Warning", "OK");
        	return;
        case WiFi:
        	mediaForConnection = "WiFi";
        	break;
        case Mobile:
        	mediaForConnection = "4G/3G/GPRS";
        	break;
        default:
        	break;
        }
        sbNaviApplication.showAlertBox(this, 
        				String.format("Are you sure you want to email the %d selected routes via %s?", 
        								numOfCheckedRoutes, mediaForConnection), 
								"Confirmation", "Yes", "Cancel", null, 
								false, null, this, 600);
	}

	
	private void routesUpload() 
	{
        int numOfUploadableRoutes = 0;
        int numOfCheckedRoutes = 0;
        int numOfUploadableData = 0;
        int numOfCheckedData = 0;
        
        getNumOfCheckableRoutes();
		numOfCheckedData = getNumOfCheckedData();
		numOfCheckedRoutes = getNumOfCheckedRoutes();
		
		numOfUploadableData = getNumOfCheckedUploadableData();
        numOfUploadableRoutes = getNumOfCheckedUploadableRoutes();
        
        // With nothing uploadable checked, an unuploaded selected route or data file counts as one
        // file. Both branches raise the route counters so the test below passes.
        if (numOfUploadableRoutes == 0 && numOfUploadableData == 0 && selectedRoute != null && !selectedRoute.hasBeenUploaded)
        {
        	numOfUploadableRoutes = 1;
        	numOfCheckedRoutes = 1; 
        }
        else if (numOfUploadableRoutes == 0 && numOfUploadableData == 0 && selectedData != null && !selectedData.hasBeenUploaded)
        {
        	numOfUploadableRoutes = 1;
        	numOfCheckedRoutes = 1;
        }
        
        // The prompt needs at least one file that is both checked (or selected) and not yet
        // uploaded. Example: 2 checked routes that are both already uploaded give 0 uploadable
        // files, so the warning shows instead.
        if (numOfUploadableRoutes + numOfUploadableData > 0 && numOfCheckedRoutes + numOfCheckedData > 0)
		{
	        //ask for answer
	        String mediaForConnection = "the Internet";
	        SbUtils.ConnectivityStatus mediaType_ = SbUtils.isOnline();
	        
	        // Offline is handled before the prompt, so the upload path never starts without a
	        // connection.
	        if (mediaType_ == SbUtils.ConnectivityStatus.Offline)
	        {
	        	sbNaviApplication.showAlertBox(this, 
						"No Network connectivity found. You cannot upload your evledex routes.", 
													"Warningn", "OK");
	        	return;
	        }

	        switch (mediaType_)
	        {
			case WiFi:
	        	mediaForConnection = "WiFi";
				break;
			case Mobile:
	        	mediaForConnection = "4G/3G/GPRS";
				break;
			default:
				break;
	        }
	        
	        // The count in the prompt is the number of files that will be sent. Confirming comes
	        // back under tag 200, which rebuilds the file list.
	        sbNaviApplication.showAlertBox(this, 
	        							String.format("Are you sure you want to " +
	        										  "upload the %d selected files via %s?", 
	        										  		numOfUploadableRoutes + numOfUploadableData, mediaForConnection), 
									"Confirmation", "Yes", "Cancel", null, 
									false, null, this, 200);
			return;
				
		}
		else
		{
			sbNaviApplication.showAlertBox(this, 
						"No traces and/or data selected to upload.", "Warningn", "OK");
		}
	}

	
	/**
	 * Reloading the stored settings drops unsaved edits such as the weather choice before the
	 * screen closes.
	 */
	private void reallyCancelledSave()
	{
		UserSettings.loadSettings();
		super.leftButtonPressed();
	}

	
	@Override
	public void leftButtonPressed() 
	{
		boolean goBack = true;
		// With unsaved settings, the screen stays open and asks first; a Discard answer arrives as
		// tag 100 and goes to reallyCancelledSave.
		if (UserSettings.getDirtyFlag())
		{
			goBack = false;
			sbNaviApplication.showAlertBox(this, 
							"Do you want to discard unsaved changes?", "Warning", 
							"Discard", "Cancel", null, 
							false, null, this, 100);
		}
		if (goBack)
		{
        	super.leftButtonPressed();
		}
	}


	private void superRightButtonPressed()
	{
		super.rightButtonPressed();
	}
	
	
	@Override
	public void rightButtonPressed() 
	{
		// Settings are saved only in normal mode; in data mode, Done closes the screen without
		// saving them.
		if (UserSettings.getDirtyFlag() && !mEvledexDataMode)
		{
			UserSettings.saveSettings();
		}
		
        super.rightButtonPressed();
	}


	@Override
	public void OnGroupedTableDataSectionItemDelete(
										GroupedTableDataSection section,
										GroupedTableDataItem sbItem) 
	{
		// The parent handles the item delete first; the file on disk is then removed, and the
		// section rebuilt only for items in the file section.
		super.OnGroupedTableDataSectionItemDelete(section, sbItem);

		if (section.equals(this.sectionRecordings) && sbItem.userData != null)
		{
			if (sbItem.userData.getClass().equals(EvledexRecorderRoute.class))
			{
				EvledexRecorderRoute route = (EvledexRecorderRoute)sbItem.userData;
				sbNaviApplication.evledexRoutesRecorder.deleteRecording(route.recordFile);
			}
			else if (sbItem.userData.getClass().equals(EvledexRecorderData.class))
			{
				EvledexRecorderData file = (EvledexRecorderData)sbItem.userData;
				sbNaviApplication.evledexDataRecorder.deleteRecording(file.recordFile);
       			sbNaviApplication.reverseOneWaysDetector.cacheSubmittedEdges();
			}
				
			selectedRoute = null;
			selectedData  = null;

			// The rebuild restores check flags and icons that depend on the remaining files, such
			// as whether a lone route can still be checked.
			this.updateRecordingsList();
			this.reloadData();
		}
	}


	@Override
	public void OnGroupedTableDataSectionItemClick(
			GroupedTableDataSection section, GroupedTableDataItem item) 
	{
		super.OnGroupedTableDataSectionItemClick(section, item);
		// Each click clears both selections first, so a click on a category or weather item leaves
		// no file selected.
		selectedRoute = null;
		selectedData  = null;
		
		if (section.equals(this.sectionRecordings))
		{
			if (item.userData != null)
			{
				if (item.userData.getClass().equals(EvledexRecorderRoute.class))
				{
					selectedRoute = (EvledexRecorderRoute)item.userData;
				}
				else if (item.userData.getClass().equals(EvledexRecorderData.class))
				{
					selectedData  = (EvledexRecorderData)item.userData;
				}
				else if (item.userData.getClass().equals(String.class))
				{
				}
			}
		}
				
		// A category item opens the details screen with that category and a null pin; the result
		// returns to onActivityResult under this class's request code.
		if (item.userData != null && item.userData.getClass().equals(EvledexDataCategory.class))
		{
			EvledexDataCategory category = (EvledexDataCategory)item.userData;
	    		
    		Intent intent = new Intent(this, EvledexDetailsActivity.class);
    	   	ParametersPasser.globalInstance().put("EvledexDetailsActivity.loadedCategory", category);
    	   	ParametersPasser.globalInstance().put("EvledexDetailsActivity.loadedPin", null);
    	   	startActivityForResult(intent, Math.abs(EvledexDetailsActivity.class.hashCode()));
		}
	}


	@Override
	public void OnGroupedTableDataSectionRadioChanged(
			GroupedTableDataSection section, GroupedTableDataItem item,
			int index) 
	{
		super.OnGroupedTableDataSectionRadioChanged(section, item, index);
		// The radio index is turned into a WeatherConditions value, so it relies on the radio rows
		// being in ordinal order.
		if (section == this.secWeather)
			UserSettings.setWeatherConditions(UserSettings.WeatherConditions.FromInt(index));
	}


	@Override
	public int OnGetValueForRadioSelection(GroupedTableDataSection section) 
	{
		if (section == this.secWeather)
			return UserSettings.getWeatherConditions().ordinal();
		// -1 tells the table that sections other than the weather one have no radio selection to
		// show.
		return -1;
	}
	

	/**
	 * Starts the upload chain. Only the first request is sent here; each following one is sent
	 * from evledexHttpProtocolFinished after the previous reply.
	 */
	private void uploadEvledexFiles(ArrayList<EvledexRecorderBase> filesForUpload_)
	{
		if (filesForUpload_ == null)
			return;
		if (filesForUpload_.size() == 0)
			return;
		
		// The connectivity status is only used to name the connection in the dialog title; it is
		// not checked again here.
		SbUtils.ConnectivityStatus status = SbUtils.isOnline();
		
		String connectionType;
		// name the connection used for the upload
		switch (status) 
		{
		case WiFi:
	    	connectionType = "WiFi";
			break;
		case Mobile:
	    	connectionType = "4G/3G/GPRS";
			break;
		default:
		   	connectionType = "the Internet";
			break;
		}
		
		HUD = null;
		// upload all evledex files
		HUD = new ProgressDialog(self);
		HUD.setTitle(String.format("uploading via %s ...", connectionType));
		HUD.setMessage("uploading ...");
		HUD.setIndeterminate(false);
		HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// Max equals the file count, and uploadEvledexFile sets progress to index plus 1. With 3
		// files, the bar shows 1, 2 and then 3.
		HUD.setMax(filesForUpload_.size());
		// The dialog cannot be cancelled, so the user stays on it while the chain of sequential
		// requests runs. Only evledexHttpProtocolFinished dismisses it.
		HUD.setCancelable(false);
		HUD.show();

		// Job state is reset before the first request because every response arrives through
		// evledexHttpProtocolFinished, which reads currentUploadRouteIndex and filesForUpload.
		this.uploadErrors.clear();
		this.numOfSuccessfulUploads = 0;
		this.filesForUpload = filesForUpload_;
		this.currentUploadRouteIndex = 0; 

		// start uploading first file
		uploadEvledexFile(currentUploadRouteIndex);
	}
	
	
	/**
	 * Must run before filesForUpload is cleared, because each error line looks up the failed
	 * file's label by its index in that list.
	 */
	private void uploadJobFinished()
	{
		// prepare errors message
		String errorsText = null;
		StringBuilder errors = new StringBuilder();
		if (this.uploadErrors.size() > 0)
		{
			// collect error messages for each file
	    	Iterator<Integer> i = this.uploadErrors.keySet().iterator();
			while (i.hasNext())
			{
				Integer routeIndex = i.next();
				String error = this.uploadErrors.get(routeIndex);
				errors.append(String.format("\u2022 [%s] %s\n", 
								this.filesForUpload.get(routeIndex).label(), 
								error));
			}
		}
		if (errors.length() > 0)
			errorsText = errors.toString();
		errors = null;
		
		// show final message
		String message;
		// Example: 3 files with one rejected gives "only 2 of 3" plus one error line. All 3
		// accepted gives "uploaded 3 of 3" with no error list.
		if (this.numOfSuccessfulUploads > 0)
		{
			if (errorsText != null)
			{
				// => finished with some errors
				message = String.format("Sucessfully uploaded only %d of %d EVLEDEX files.\n" +
												"There were errors for the following files:\n" +
												"%s",
												this.numOfSuccessfulUploads,
												 this.filesForUpload.size(),
												 errorsText);
			}
			else
			{
				// => finished with no errors
				message = String.format("Sucessfully uploaded %d of %d EVLEDEX files.",
												this.numOfSuccessfulUploads,
												 this.filesForUpload.size());
			}
			sbNaviApplication.showAlertBox(this, 
							message,
							"Upload completed", "OK");
		}
		else
		{
			if (errorsText != null)
			{
				// => finished with errors
				message = String.format("Failure uploading the EVLEDEX files.\n" +
												"There were errors for the following files:\n" +
												"%s",
												 errorsText);
			}
			else
			{
				// => no uploads and no errors
				message = null;
			}
			if (message != null)
				sbNaviApplication.showAlertBox(this, 
								message,
								"Upload failure", "OK");
					 
		}
		
		
		// The job state is cleared after the summary, so a later reply cannot find an old job's
		// files.
		this.uploadErrors.clear();
		this.numOfSuccessfulUploads = 0;
		this.filesForUpload = null;
		// The index is -1 between jobs, and uploadEvledexFiles sets it back to 0 before the next
		// one.
		this.currentUploadRouteIndex = -1;
	}
	
	
	/**
	 * Sends one request for the file at index: email and password first, then the file bytes under
	 * a name chosen by the file's exact class.
	 */
	private void uploadEvledexFile(int index)
	{
		HUD.setProgress(index + 1); //progress goes from 1 to max
		
		// content of parameter
    	EvledexRecorderBase file = this.filesForUpload.get(index);
    	
    	//reset protocol parameters
    	evledexProtocol.clearParameters();
    	// A file that is neither class keeps an empty parameter name and is sent with the Echo
    	// verb set as the default.
    	String paramName = "";
    	
    	//param user name
    	evledexProtocol.addParameter(paramNameEmail, this.evledexUserEmailAddress);
    	
    	//param password
    	evledexProtocol.addParameter(paramNamePassword, this.evledexUserPassword);
    	
        byte [] byteArray = file.getFileData();
        // depending on what type items are
    	EvledexHttpProtocol.EvledexHttpProtocolVerb verb =  EvledexHttpProtocol.EvledexHttpProtocolVerb.Echo;
    	if (file.getClass().equals(EvledexRecorderRoute.class))
    	{
    		verb = EvledexHttpProtocol.EvledexHttpProtocolVerb.UploadRoute;
    		paramName = paramNameEvledexRoute;
    	}
    	else if (file.getClass().equals(EvledexRecorderData.class))
    	{
    		verb = EvledexHttpProtocol.EvledexHttpProtocolVerb.UploadSbData;
    		paramName = paramNameEvledexData;
    	}
    	//param upload file
    	evledexProtocol.addParameter(paramName, byteArray);
    	    		                
		// The request goes out asynchronously; the result returns through
		// evledexHttpProtocolFinished, where currentUploadRouteIndex still points at this file.
		evledexProtocol.sendCallWithVerb(verb, 
			       sbNaviApplication.getDeviceID(), 
			       false);
	}
	
	
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol,
			EvledexHttpProtocol.EvledexHttpProtocolVerb verb,
			EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) 
	{
		// Stays false only while more files remain to be sent; then the dialog stays up and the
		// list is not rebuilt between requests.
		boolean showFinishedMessage = true;
		boolean jobDone = false;
		switch (status) 
		{
		case Success:
		{
			// A transport Success still carries a server response status. Only a successful
			// response counts the file and marks it uploaded; otherwise the server's error message
			// is stored under the file's index.
			if (verb == EvledexHttpProtocol.EvledexHttpProtocolVerb.UploadRoute ||
					verb == EvledexHttpProtocol.EvledexHttpProtocolVerb.UploadSbData)
			{
				// file upload answered
		        if (protocol.responseStatus == EvledexHttpProtocol.EvledexHttpProtocolResponseStatus.Success)
		        {
		        	// that file has been uploaded
		        	this.numOfSuccessfulUploads++;
			    	
		        	// depending on what type items are
		        	EvledexRecorderBase file = this.filesForUpload.get(currentUploadRouteIndex);
		        	if (file.getClass().equals(EvledexRecorderRoute.class))
		        	{
		        		// mark trace as uploaded and register upload time
		        		((EvledexRecorderRoute)file).upload();
		        	}
		        	else if (file.getClass().equals(EvledexRecorderData.class))
		        	{
		        		// mark data file as uploaded and register upload time
		        		((EvledexRecorderData)file).upload();
		        	}
		        }
		        else
		        {
		        	this.uploadErrors.put(this.currentUploadRouteIndex, protocol.protocolErrorMessage);
		        }

		    	// The index moves on after each reply, success or error, so one rejected file does
		    	// not stop the rest. Example: with 2 files, after the first reply the index is 1
		    	// and the second is sent; after the second reply it is 2 and the job ends.
		    	this.currentUploadRouteIndex++;

		    	// more files to upload ?
		        if (this.currentUploadRouteIndex < this.filesForUpload.size())
		        {
		        	// upload next file
		        	showFinishedMessage = false;
		        	this.uploadEvledexFile(this.currentUploadRouteIndex);
		        }
		        else
		        {
		        	// all files have been uploaded
		        	jobDone = true;
		        	
		        }
			}
			break;
		}
			
		case Failure:
        	// A transport failure shows the protocol's error message at once, with tag 0 and no
        	// delegate, so no answer is routed back.
        	sbNaviApplication.showAlertBox(this, protocol.errorMessage, "Error", "OK", null, null, false, null, null, 0);
			break;

		default:
			break;
		}

		// This stays true on a transport Failure and on a Success for any verb other than the two
		// uploads, so the list is rebuilt and the dialog is dismissed in those cases too. After a
		// Failure the remaining files are not sent and no summary appears. uploadEvledexFiles
		// resets the counters at the next start.
		if (showFinishedMessage)
		{
			this.updateRecordingsList();
			this.reloadData();
			this.HUD.dismiss();
			
			// The summary comes after the list rebuild and dismissal, so upload marks are already
			// shown in the list when the alert appears.
			if (jobDone)
				this.uploadJobFinished();
		}
	}


	
}
