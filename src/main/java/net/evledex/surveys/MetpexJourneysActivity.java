/*
 * Lists the user's survey journeys, lets the user create new ones and uploads the checked ones to
 * their servers. Creating a journey runs a chain. A server and campaign come from settings or a
 * selector activity, and a consent text may be fetched and accepted. Then the questionnaire
 * clients are called in turn, each reply starting the next call, before a questionnaires activity
 * opens and its result is saved as a journey. Submission groups checked active journeys by server
 * ID and sends one batch per request, and the protocol's finish callback starts the next batch.
 * The shared journeys collection feeds the table and is reloaded, with both sections rebuilt,
 * after each edit, delete, creation or submission.
 */
package net.evledex.surveys;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MetpexJourneysActivity extends TableViewActivity implements MetpexServersCDSListener, MetpexWSClientListener, MetpexSurveyListener, EvledexHttpProtocolDelegate, HttpRequestResultListener{

	/**
	 * Rows for journeys not yet submitted, plus the trailing "new" row; only rows in this section
	 * can be checked for submission.
	 */
	private GroupedTableDataSection sectionSurveysActive;
	/**
	 * Rows for journeys whose submittedFlag is set; they can be deleted but never checked.
	 */
	private GroupedTableDataSection sectionSurveysSubmitted;
	
	private GroupedTableDataSection sectionCall;
	private GroupedTableDataItem itemCall;
	
	private Button buttonEdit;
	private Button buttonSubmit;
	private ImageButton buttonSettings;

	
	private MetpexServersCDS metpexServers;
	
	/**
	 * One client per questionnaire group, each created in onCreate with this activity as delegate;
	 * metpexWSClientReturnedXml tells them apart by reference identity to decide which call comes
	 * next.
	 */
	private MetpexWSClient wsClient_00_UP;
	private MetpexWSClient wsClient_01_BL;
	private MetpexWSClient wsClient_02_UM;
	private MetpexWSClient wsClient_03_T1;
	
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol = null;
	private String evledexUserEmailAddress = null;
    
    /**
     * Raw XML of the last reply from each group's client; the matching questionnaire fields are
     * parsed from these copies.
     */
    String xml00_UP;
    String xml01_BL;
    String xml02_UM;
    String xml03_T1;
    
    /**
     * Parsed questionnaires for the journey being created; questionnaire_00_UP stays non-null only
     * in interviewer mode, because connectToServerForQuestionnaires clears it.
     */
    MetpexSurvey questionnaire_00_UP;
    MetpexSurvey questionnaire_01_BL;
    MetpexSurvey questionnaire_02_UM;
    MetpexSurvey questionnaire_03_T1;
    
    private HttpRequest httpRequest = null;
    
    /**
     * One progress dialog shared by every flow; each flow replaces it with a new dialog, and the
     * callback that ends the flow dismisses it.
     */
    private ProgressDialog HUD = null;
    /**
     * Counts finished steps of the questionnaire chain against the HUD maximum of 4 or 5.
     */
    private int progressStep = 0;
    
    /**
     * Copy of the UP questionnaire loaded from the web in onCreate; surveryFinished compares its
     * version with the local copy.
     */
    MetpexSurvey questionnaire_00_UP_web;
    
	/**
	 * Set by the item-click path from settings or by onActivityResult from the selector activity,
	 * then read by the connect methods and when the new journey is built.
	 */
	public MetpexServer selectedServer;
	public String selectedServerID;
	public String selectedCampaignKey;
	public String selectedCampaignName;
	
	/**
	 * Pending batches keyed by server ID, filled by submitPressed and emptied one key at a time by
	 * submitNextJourneysBatch.
	 */
	private HashMap<String, ArrayList<MetpexJourney>> mJourneysToSubmit = new HashMap<String, ArrayList<MetpexJourney>>(); 
	
	/**
	 * The batch most recently sent by submitJourneys.
	 */
	private ArrayList<MetpexJourney> mJourneysBeingSubmitted = new ArrayList<MetpexJourney>();
	 
    
    /**
     * Request parameter names; the per-journey and per-route names get a zero-based index suffix,
     * so two journeys send journeyID0, journeyXml0, journeyID1 and journeyXml1.
     */
    static final String paramNameDevicePublicKey = "devicePublicKey";
    static final String paramNameNumOfJourneys = "numOfJourneys";
    static final String paramNameJourneyID = "journeyID";
    static final String paramNameJourneyXml = "journeyXml";
    
    static final String paramNameNumOfRoutes = "numOfRoutes";
    static final String paramNameRouteName = "journeyRouteName";
    static final String paramNameRouteData = "journeyRouteData";
    
    /**
     * Total for the current batch only: submitJourneys resets it to 0 and adds 20 per user answer,
     * so journeys with 3 and 2 answers give 100.
     */
    int scusEarned;
    
    
	/**
	 * Must run before any submission, since evledexProtocol stays null until here; fills
	 * cryptoAlgos from the application, builds the protocol with those algorithms and keeps the
	 * stored account email for getSubmissionEvledexUserName.
	 */
	private void initCrypto() {

		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		
		evledexProtocol = new EvledexHttpProtocol(
                "https://www.survey-tools.example/service/surveyservice.php",
                cryptoAlgos.encryptionAlgorithm,
                cryptoAlgos.signingAlgorithm);
		// Makes this activity receive evledexHttpProtocolFinished for every call sent through this
		// protocol object.
		evledexProtocol.delegate = this;
		
        LoginCredentials loginCreds = new LoginCredentials();
        sbNaviApplication.loadEvledexCredentials(loginCreds);
        evledexUserEmailAddress = loginCreds.email;

	}


	/**
	 * Runs after the header and footer layouts are set in onCreate, and the views it finds are
	 * used at once, so these ids must exist in the inflated layouts.
	 */
	private void findAllViewsById(){
		
		this.buttonEdit = (Button)this.findViewById(R.id.button_edit);
		this.buttonSettings = (ImageButton)this.findViewById(R.id.button_settings);
		this.buttonSubmit = (Button)this.findViewById(R.id.button_submit);
		
	}

	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        
    	super.overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
    	this.outAnimation = R.anim.push_out_to_right;

    	
    	this.setHeader(R.layout.activity_surveys_header);
        this.setFooter(R.layout.activity_metpex_journeys_footer);

    	this.setButtonLeftVisible(false);
        this.setButtonRightText(R.string.metpex_button_done);

        this.setMainTitle(R.string.title_activity_metpex_journeys);
        
        findAllViewsById();
        
        this.buttonEdit.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {
		}});
        buttonEdit.setVisibility(View.INVISIBLE);
		
        this.buttonSettings.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {
			showMetpexSettingsActivity();
		}});
		
        this.buttonSubmit.setOnClickListener(new View.OnClickListener() { public void onClick(View arg0) {
			submitPressed();
	}});
		
		
		// Set up before the first submission can be pressed, because submitJourneys uses
		// evledexProtocol directly.
		this.initCrypto();
    
		
        // Each client is fixed to one variable group here; only servicePoint and the campaign
        // fields change per request.
        this.wsClient_00_UP = new MetpexWSClient();
        this.wsClient_00_UP.variableGroup = MetpexSurvey.VariableGroup.Group00UP;
        this.wsClient_00_UP.delegate = this;
                
        this.wsClient_01_BL = new MetpexWSClient();
        this.wsClient_01_BL.variableGroup = MetpexSurvey.VariableGroup.Group01BL;
        this.wsClient_01_BL.delegate = this;

        this.wsClient_02_UM = new MetpexWSClient();
        this.wsClient_02_UM.variableGroup = MetpexSurvey.VariableGroup.Group02UM;
        this.wsClient_02_UM.delegate = this;

        this.wsClient_03_T1 = new MetpexWSClient();
        this.wsClient_03_T1.variableGroup = MetpexSurvey.VariableGroup.Group03T1;
        this.wsClient_03_T1.delegate = this;

        
        // The active section is added first, so it sits above the submitted section.
        this.sectionSurveysActive = this.tableData.addSection(R.string.metpex_list_header, R.string.metpex_list_footer, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        this.sectionSurveysSubmitted = this.tableData.addSection(R.string.metpex_list_header_submitted, 0, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        
        MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
        // A fresh start reads journeys from storage; when the activity is recreated the shared
        // collection already in memory is used as is.
        if (savedInstanceState == null){
            journeys.loadJourneys();
        }
        
        this.refreshJourneys();
        
        this.metpexServers = new MetpexServersCDS();
        this.metpexServers.delegate = this;

        questionnaire_00_UP_web = new MetpexSurvey();
        this.questionnaire_00_UP_web.delegate = this;

        // Brings the local UP questionnaire up to date from its cached update file before anything
        // compares or fills it.
        MetpexSurvey.questionnaire_UP_local().updateFromCache();
        
        
        // The settings button stays hidden and disabled while the server list loads, and
        // metpexServersCDSfinished brings it back whatever the outcome.
        if (SbUtils.isOnline() != SbUtils.ConnectivityStatus.Offline){
        	this.buttonSettings.setEnabled(false);
        	this.buttonSettings.setVisibility(View.INVISIBLE);
        	this.metpexServers.loadFromCDS();

        	final String surveysURI = "https://www.survey-tools.example/admin/questionnaires/";
        	// The address is the base path followed by the local UP questionnaire's key and
        	// ".xml", so a key K gives the base path plus "K.xml".
        	final String fullUri = String.format("%s%s.xml", 
        			surveysURI,
        			MetpexSurvey.questionnaire_UP_local().key);
        	this.questionnaire_00_UP_web.loadFromWeb(fullUri);
        }
    }

	private void showMetpexSettingsActivity(){
        Intent myIntent = new Intent(MetpexJourneysActivity.this, MetpexSettingsActivity.class);
        MetpexJourneysActivity.this.startActivity(myIntent);
	}

	/**
	 * Rebuilds both sections from the shared collection on each call, so callers reload the
	 * collection first when storage has changed and then call reloadData to redraw.
	 */
	private void refreshJourneys(){
		
		this.sectionSurveysActive.empty();
		this.sectionSurveysSubmitted.empty();
		
		MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
		for (MetpexJourney journey : journeys) {
			String title = journey.name;
			int textColor = Color.BLACK;
			// Journeys missing a required answer get a leading "* " and a warning colour,
			// whichever section they land in.
			if (!journey.hasAllRequiredAnswers()){
				title = String.format("* %s", title);
				textColor = 0xffff4444;
			}
			GroupedTableDataSection section = this.sectionSurveysActive;
			String subtitle = null;
			if (journey.submittedFlag){
				section = this.sectionSurveysSubmitted;
				// For a submitted journey the subtitle shows the submission date and the earned
				// amount, 20 per user answer, so 4 answers show 80.
				subtitle = String.format("%s [%s]", 
						SbUtils.dateString(journey.submissionDate, "dd/MM/yyyy HH:mm"),
						this.getString(R.string.metpex_msg_scusearned).replace("%NUMOFSCUS%", String.format("%d", 20 * journey.getNumberOfUserAnswers())) );
			}else{
				subtitle = String.format("%s [%s]", 
						SbUtils.dateString(journey.creationDate, "dd/MM/yyyy HH:mm"),
						journey.campaignName);
			}
			GroupedTableDataItem item = section.addSimpeItem(
					title, 
					subtitle, 
					(journey.submittedFlag) ? R.drawable.check_mark_green : R.drawable.feature_empty, 
					true);
			item.mTitleColor = textColor;
			item.userData = journey;
			item.setCanDelete(true);
			// Only unsubmitted journeys get a checkbox, and checking is limited to the box itself
			// so that a row tap still opens the editor.
			if (!journey.submittedFlag){
				item.setCanBeChecked(true);
				item.setCanBeCheckedByRow(false);
			}
		}
		
		// The "add new" row is always appended last in the active section; its userData "new" is
		// how OnGroupedTableDataSectionItemClick recognises it.
		GroupedTableDataItem item = this.sectionSurveysActive.addSimpeItem(sbNaviApplication.getAppContext().getString(R.string.metpex_list_addnewjourney), null, R.drawable.add_new_icon, false);
		item.mTypeface = Typeface.BOLD_ITALIC;
		item.mTitleColor = 0xff777777;
		item.userData = "new";
		
		updateButtons();
	}
	
	private void updateButtons(){
		// Submit is enabled only while at least one active row is checked; this runs after each
		// rebuild and each checkbox change.
		this.buttonSubmit.setEnabled(getNumOfCheckedJourneys() > 0);
	}
	
	
	/**
	 * Counts every checked row in the active section, including the "new" row if it were ever
	 * checked.
	 */
	private int getNumOfCheckedJourneys(){
		int num = 0;
        for(GroupedTableDataItem item: this.sectionSurveysActive.mItemsList) {
            if (item.getChecked()) num++;
        }
        return num;
	}
	
    
    @Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection dataSection, GroupedTableDataItem item) {
    	super.OnGroupedTableDataSectionItemClick(dataSection, item);
    	if (item == null || (item.userData == null)) return;
    	
    	// userData is either a MetpexJourney, which opens the editor, or the string "new", which
    	// starts creating a journey; any other value does nothing.
    	if (item.userData.getClass().equals(MetpexJourney.class)){
    		MetpexJourney journey = (MetpexJourney)item.userData;
            // The journey is handed over through the global ParametersPasser map under a fixed
            // key; request code 300 makes onActivityResult reload the collection when the editor
            // returns.
            ParametersPasser.globalInstance().put("EditMetpexJourneyActivity.journey", journey);
            Intent myIntent = new Intent(this, EditMetpexJourneyActivity.class);
            this.startActivityForResult(myIntent, 300);
    	}else if (item.userData.getClass().equals(String.class) && ((String)item.userData).equals("new")){

    		if (UserSettings.metpexConsentIsOK()){

                	// The stored UP answers are loaded into the shared local questionnaire first,
                	// so that the completeness check sees the user's saved answers.
                	MetpexSurvey.questionnaire_UP_local().setValuesFromDictionary(UserSettings.metpexUPAnswers());
            		if (MetpexSurvey.questionnaire_UP_local().gotAllRequiredAnswers() == false){
                        sbNaviApplication.showAlertBox(
                                this, 
                                sbNaviApplication.getAppContext().getString(R.string.metpex_message_notallupquestionsanswered), 
                                sbNaviApplication.getAppContext().getString(R.string.metpex_message_warning), 
                                sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
                                null,
                                null,
                                false,
                                null,
                                null,
                                0);
            		} else {
        
                        // Counts the local servers marked as selected in settings and keeps the
                        // last one found, which is used only when exactly one is selected.
                        int numOfSelectedServers = 0;
                        String foundServerID = null;
                        MetpexServersCDS servers = MetpexServersCDS.localServers;
                        for (MetpexServer server : servers) {
                            if (UserSettings.getMetpexSelectedServer(server.ID)){
                            	foundServerID = server.ID;
                            	numOfSelectedServers++;
                            }
                        }
                
                        if (numOfSelectedServers == 0){
                            sbNaviApplication.showAlertBox(
                                    this, 
                                    sbNaviApplication.getAppContext().getString(R.string.metpex_message_noserverwasselected), 
                                    sbNaviApplication.getAppContext().getString(R.string.metpex_message_warning), 
                                    sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
                                    null,
                                    null,
                                    false,
                                    null,
                                    null,
                                    0);

                        }else if ((UserSettings.metpexCampaignID().length() > 0) && (numOfSelectedServers == 1)){
                        	// With one selected server and a campaign ID in settings, the selector
                        	// and consent steps are skipped and interviewer mode fetches the UP
                        	// questionnaire as well. The campaign ID also serves as the campaign
                        	// name.
                        	this.selectedServerID = foundServerID;
                        	this.selectedCampaignKey = UserSettings.metpexCampaignID();
                        	this.selectedCampaignName = UserSettings.metpexCampaignID();
                        	this.runOnUiThread(new connectToServerForQuestionnairesInterviewerModeRunner());
                        }else {
    			            // Request code 100 leads to onActivityResult, which reads the chosen
    			            // server and campaign and then fetches the consent statement.
    			            Intent myIntent = new Intent(this, MetpexServerSelectorActivity.class);
    			            this.startActivityForResult(myIntent, 100);
                        }
            		}
    		}else{
                sbNaviApplication.showAlertBox(
                        this, 
                        sbNaviApplication.getAppContext().getString(R.string.metpex_message_nouserconsent), 
                        sbNaviApplication.getAppContext().getString(R.string.metpex_message_warning), 
                        sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
                        null,
                        null,
                        false,
                        null,
                        null,
                        0);
    		}
	        
		} 
    }

    
    @Override
    public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection dataSection, GroupedTableDataItem item) {
    	super.OnGroupedTableDataSectionItemCheckedChanged(dataSection, item);
    	updateButtons();
    }
    
    
    @Override
    public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection dataSection, GroupedTableDataItem item) {
    	super.OnGroupedTableDataSectionItemDelete(dataSection, item);
    	// Deletes from any other section are ignored.
    	if ((dataSection != this.sectionSurveysActive) && (dataSection != this.sectionSurveysSubmitted)) return;
    	
    	if ((item != null) && (item.userData != null) & (item.userData.getClass().equals(MetpexJourney.class))){
    		MetpexJourney journey = (MetpexJourney)item.userData;
    		// Removes the journey's file and then reloads the whole collection, rather than
    		// removing the single row, so the table matches storage.
    		journey.deleteFile();
        	MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
        	journeys.loadJourneys();
    		this.refreshJourneys();
    		this.reloadData();
    	}
    	
    }

    
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
        super.onActivityResult(requestCode, resultCode, data); 

        if (requestCode == 100){
        	if (resultCode == RESULT_OK){
                // The selector returns its choice as string extras; a cancelled selector does not
                // touch the previous selection.
                this.selectedServerID = data.getStringExtra("selectedServerID");
            	this.selectedCampaignKey = data.getStringExtra("selectedCampaignKey");
            	this.selectedCampaignName = data.getStringExtra("selectedCampaignName");
            	this.runOnUiThread(new connectToServerForPIStatementRunner());   
        	}
        } else if (requestCode == 200){//From MetpexQuestionnairesActivity
        	if (resultCode == RESULT_OK){
        		// The new journey's name is the campaign name followed by " Survey"; the campaign
        		// key comes from the UM questionnaire, and selectedServer must still hold the
        		// server that the chain used.
        		MetpexJourney journey = new MetpexJourney(null,
        				String.format("%s Survey",
        						this.selectedCampaignName), 
        						new Date(),
        						false,
        						null);
        		journey.campaignKey = this.questionnaire_02_UM.campaignKey;
        		journey.campaignName = this.selectedCampaignName;
        		journey.langID = UserSettings.langageCodeString(); 
        		journey.serverID = this.selectedServer.ID;
        		// A fetched UP questionnaire exists only in interviewer mode; otherwise the shared
        		// local questionnaire, refreshed and filled with the stored answers, is attached
        		// and interviewerMode is false.
        		if (this.questionnaire_00_UP != null){
        			journey.questionnaire00_UP = this.questionnaire_00_UP;
        			journey.interviewerMode = true;
        		}else{
        			MetpexSurvey.questionnaire_UP_local().updateFromCache();
        			MetpexSurvey.questionnaire_UP_local().setGUIValues(UserSettings.metpexUPAnswers());
        			journey.questionnaire00_UP = MetpexSurvey.questionnaire_UP_local();
        			journey.interviewerMode = false;
        		}
        		journey.questionnaire01_BL = this.questionnaire_01_BL;
        		journey.questionnaire02_UM = this.questionnaire_02_UM;
        		journey.questionnaire03_T1 = this.questionnaire_03_T1;
        		
        		// A save error is shown, but the collection is still reloaded and the table
        		// rebuilt afterwards.
        		String error = journey.save();
        		if (error != null){
                    sbNaviApplication.showAlertBox(
                            this, 
                            "Error saving the new survey to xml file:\n\n" + error, 
                            "Error", 
                            "OK");
        		}
        		
            	MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
            	journeys.loadJourneys();
        		this.refreshJourneys();
        		this.reloadData();
        		
        	}
        	
        } else if (requestCode == 300){//From EditMetpexJourneyActivity
        	MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
        	journeys.loadJourneys();
    		this.refreshJourneys();
    		this.reloadData();
        }

        
    } 

	
    @Override
    public void metpexServersCDSfinished(MetpexServersCDS servers, MetpexServersCDSListener.MetpexServersCDSDelegateFinishStatus status) {
    	// The button comes back for success and failure alike, undoing the hiding in onCreate.
    	this.buttonSettings.setEnabled(true);
    	this.buttonSettings.setVisibility(View.VISIBLE);
    	// A failed fetch leaves the local list and its file as they are.
    	if (status != MetpexServersCDSListener.MetpexServersCDSDelegateFinishStatus.MetpexServersCDSDelegateFinishStatusSuccess) return;
    	
    	MetpexServersCDS localServers = MetpexServersCDS.localServers;

    	// Compares the local list with the fetched one; the counts of added, deleted and updated
    	// servers are shown only when something changed.
    	MetpexServerUpdateResult res = localServers.checkNewServers(this.metpexServers); 
    			
    	if (res.hasAnyChange()){
            sbNaviApplication.showAlertBox(
                    this, 
                    String.format("%s: %d\n%s: %d\n%s: %d", 
                    		this.getString(R.string.metpex_servers_update_added), res.numOfNew, 
                    		this.getString(R.string.metpex_servers_update_deleted), res.numOfDeleted, 
                    		this.getString(R.string.metpex_servers_update_updated), res.numOfUpdated),
                    sbNaviApplication.getAppContext().getString(R.string.metpex_servers_update_header), 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok),
                    null,
                    null, 
                    false,
                    null,
                    null,
                    0); 
    		
    	}
    	
    	// The fetched list replaces the local file, and the shared local list is reloaded from
    	// that file so memory and storage match.
    	this.metpexServers.saveToFile(MetpexServersCDS.localServersFile);
    	localServers.loadFromFile(MetpexServersCDS.localServersFile);

    }

    
	/**
	 * Starts the five-step interviewer-mode chain with the UP questionnaire: the HUD is at 1 now,
	 * and each of the four replies adds one, ending at 5.
	 */
	private void connectToServerForQuestionnairesInterviewerMode(){
    	this.selectedServer = MetpexServersCDS.localServers.itemWithID(this.selectedServerID);
    	// An ID that is no longer in the local list stops the flow silently, before any dialog is
    	// shown.
    	if (this.selectedServer == null) return;
    	
        this.HUD = null;
        this.HUD = new ProgressDialog(this);
        this.HUD.setTitle(R.string.metpex_list_retrieving);
        this.HUD.setIndeterminate(false);

        this.HUD.setCancelable(false);
        this.HUD.setCanceledOnTouchOutside(false);
        
        this.HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressStep = 0;
        this.HUD.setMax(5);
        
        this.HUD.show();
        
    	this.HUD.setProgress(++progressStep);
        this.wsClient_00_UP.servicePoint = this.selectedServer.questionnaireURI;
        // The UP request is sent with neither campaign key nor identifier.
        this.wsClient_00_UP.campaignKey = null;
        this.wsClient_00_UP.campaignIdentifier = null;
        this.wsClient_00_UP.getQuestionnaire();
        
	}
	
	
	/**
	 * Fetches the consent statement for the selected campaign; processHttpRequestResult receives
	 * the reply and, if the user agrees, starts the questionnaire chain.
	 */
	private void connectToServerForPIStatement(){
    	this.selectedServer = MetpexServersCDS.localServers.itemWithID(this.selectedServerID);
    	if (this.selectedServer == null) return;
    	
        this.HUD = null;
        this.HUD = new ProgressDialog(this);
        this.HUD.setTitle(R.string.metpex_list_retrieving);
        this.HUD.setIndeterminate(true);

        this.HUD.setCancelable(false);
        this.HUD.setCanceledOnTouchOutside(false);
        
        this.HUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        
        this.HUD.show();
    	
        this.httpRequest = new HttpRequest();
        this.httpRequest.delegate = this;

        HttpRequestParams params = new HttpRequestParams();
        params.url = this.selectedServer.pistatementURI;
        // The campaign key is the only request parameter.
        params.addParam("campaignkey", this.selectedCampaignKey);
        
        this.httpRequest.execute(params);

    	
	}


	@Override
	public void processHttpRequestResult(HttpRequestResult result){
		// The spinner is dismissed before the result is checked, so the dialog closes on both
		// success and failure.
		this.HUD.dismiss();
		if (result.success){
			// The body is parsed as multilingual XML, and the text is shown in the user's language
			// as HTML.
			final MultilingualString consentText = MultilingualString.fromXmlString(result.httpBody);
			
			final LayoutInflater factory = LayoutInflater.from(this);
	        final View consentCustomLayout = factory.inflate(R.layout.dialog_consent, null);

	        TextView textView = (TextView)consentCustomLayout.findViewById(R.id.textview_body);
	        textView.setText(Html.fromHtml(consentText.getTextInUserLanguage(), 0));
	        final CheckBox checkBoxAgree = (CheckBox)consentCustomLayout.findViewById(R.id.checkbox_agree);
	        
	        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, 
	        		android.R.style.Theme_DeviceDefault_Light_Dialog));
        	builder.setTitle(sbNaviApplication.getAppContext().getString(R.string.metpex_settings_consent_title));
	        builder.setView(consentCustomLayout);
	        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        	public void onClick(DialogInterface dialog, int which) {
		    		// Only a checked box lets OK go on to the questionnaires; otherwise an alert
		    		// is shown, and the user has to start again from the item click.
		    		if (checkBoxAgree.isChecked()){
		    			MetpexJourneysActivity.this.runOnUiThread(new connectToServerForQuestionnairesRunner());   
		    		}else{
		                //Alert the user.    			
		                sbNaviApplication.showAlertBox(
		                        MetpexJourneysActivity.this, 
		                        R.string.metpex_settings_msg_nouserconsent,
		                        R.string.metpex_message_warning,
		                        R.string.metpex_button_ok);
		    		}
	        	}
	        });
	        final AlertDialog alert = builder.create();
	        alert.show();
	        
		}else{
            sbNaviApplication.showAlertBox(
                    this, 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_message_error), 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_message_connectionerror), 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok));
		}
		
	}


	/**
	 * These runnables wrap the private connect methods so that they can be handed to
	 * runOnUiThread.
	 */
	class connectToServerForQuestionnairesInterviewerModeRunner implements Runnable { 
		public void run() { 
			MetpexJourneysActivity.this.connectToServerForQuestionnairesInterviewerMode(); 
		}
	}

	
	class connectToServerForPIStatementRunner implements Runnable { 
		public void run() { 
			MetpexJourneysActivity.this.connectToServerForPIStatement(); 
		}
	}

	class connectToServerForQuestionnairesRunner implements Runnable { 
		public void run() { 
			MetpexJourneysActivity.this.connectToServerForQuestionnaires(); 
		}
	}

	
	/**
	 * Starts the four-step chain without the UP questionnaire: the HUD is at 1 now, and the BL, UM
	 * and T1 replies take it to 2, 3 and 4.
	 */
	private void connectToServerForQuestionnaires(){
    	this.selectedServer = MetpexServersCDS.localServers.itemWithID(this.selectedServerID);
    	if (this.selectedServer == null) return;
    	
        this.HUD = null;
        this.HUD = new ProgressDialog(this);
        this.HUD.setTitle(R.string.metpex_list_retrieving);
        this.HUD.setIndeterminate(false);

        this.HUD.setCancelable(false);
        this.HUD.setCanceledOnTouchOutside(false);
        
        this.HUD.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressStep = 0;
        this.HUD.setMax(4);
        
        this.HUD.show();
    	
    	this.HUD.setProgress(++progressStep);
        // Clearing this field marks the journey as not in interviewer mode for onActivityResult
        // and keeps any earlier UP questionnaire out of the list passed on.
        this.questionnaire_00_UP = null;
    	this.wsClient_01_BL.servicePoint = this.selectedServer.questionnaireURI;
    	this.wsClient_01_BL.campaignIdentifier = null;
    	// This first BL request identifies the campaign by key; the interviewer-mode path instead
    	// sets campaignIdentifier after the UP reply.
    	this.wsClient_01_BL.campaignKey = this.selectedCampaignKey;
    	this.wsClient_01_BL.getQuestionnaire();
        
	}
	
    @Override
    public void metpexWSClientReturnedXml(MetpexWSClient wsClient, String xml) {

    	// A null reply from any client ends the chain with a connection alert, and the remaining
    	// clients are not called.
    	if (xml == null){
            HUD.dismiss();
            sbNaviApplication.showAlertBox(
                    this, 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_list_msg_errorconnectingtometpex), 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_message_error), 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok), 
                    null,
                    null, 
                    false,
                    null,
                    null,
                    0);
            return;
    	}
    	
    	// A reply that starts with "ERROR" is shown to the user as it is, and it also ends the
    	// chain.
    	if (xml.startsWith("ERROR")){
            HUD.dismiss();
            sbNaviApplication.showAlertBox(
                    this, 
                    xml, 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_message_connectionerror), 
                    sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok), 
                    null,
                    null, 
                    false,
                    null,
                    null,
                    0);
            return;
    	}
    		
    	
    	// Each reply parses its questionnaire and then resets and calls the next client; the order
    	// is fixed as UP, BL, UM, T1, with UP reached only in interviewer mode.
    	if (wsClient == this.wsClient_00_UP){
    		this.HUD.setProgress(++progressStep);
    		this.xml00_UP = new String(xml);
    		
	    	this.questionnaire_00_UP = MetpexSurvey.surveyFromXmlString(this.xml00_UP);
	    	this.wsClient_01_BL.reset();
	    	this.wsClient_01_BL.servicePoint = this.selectedServer.questionnaireURI;
	    	this.wsClient_01_BL.campaignIdentifier = this.selectedCampaignKey;
	    	this.wsClient_01_BL.getQuestionnaire();
    	}else if (wsClient == this.wsClient_01_BL){
    		this.HUD.setProgress(++progressStep);
    		this.xml01_BL = new String(xml);
    		
	    	this.questionnaire_01_BL = MetpexSurvey.surveyFromXmlString(this.xml01_BL);
	    	
	    	this.wsClient_02_UM.reset();
	    	this.wsClient_02_UM.servicePoint = this.selectedServer.questionnaireURI;
	    	// UM and T1 take the campaign key from the parsed BL questionnaire, not from the
	    	// selection, so they need the BL reply to have been parsed first.
	    	this.wsClient_02_UM.campaignKey = this.questionnaire_01_BL.campaignKey;
	    	this.wsClient_02_UM.getQuestionnaire();
    	}else if (wsClient == this.wsClient_02_UM){
    		this.HUD.setProgress(++progressStep);
    		this.xml02_UM = new String(xml);
    		
	    	this.questionnaire_02_UM = MetpexSurvey.surveyFromXmlString(this.xml02_UM);
	    	
	    	this.wsClient_03_T1.reset();
	    	this.wsClient_03_T1.servicePoint = this.selectedServer.questionnaireURI;
	    	this.wsClient_03_T1.campaignKey = this.questionnaire_01_BL.campaignKey;
	    	this.wsClient_03_T1.getQuestionnaire();
	    	
    	}else if (wsClient == this.wsClient_03_T1){
    		this.HUD.setProgress(++progressStep);
    		this.xml03_T1 = new String(xml);
    		
	    	this.questionnaire_03_T1 = MetpexSurvey.surveyFromXmlString(this.xml03_T1);
	    	
            // After the last reply the progress dialog is closed and the questionnaires are passed
            // through ParametersPasser. UP comes first when present, then BL, UM and T1, and
            // incomplete answers are allowed. Request code 200 returns to onActivityResult.
            this.HUD.dismiss();
            Intent myIntent = new Intent(this, MetpexQuestionnairesActivity.class);
            myIntent.putExtra("startedModal", true);
            myIntent.putExtra("allowIncompleteQuestionnaires", true);
            {
            	ArrayList<Object> questionnaires = new ArrayList<Object>();
            	{
            		if (questionnaire_00_UP != null) questionnaires.add(questionnaire_00_UP);
                	questionnaires.add(questionnaire_01_BL);
                	questionnaires.add(questionnaire_02_UM);
                	questionnaires.add(questionnaire_03_T1);
            	}
            	ParametersPasser.globalInstance().put("MetpexQuestionnairesActivity.questionnaires", questionnaires);                	
            }
    
            this.startActivityForResult(myIntent, 200);
    		
    	}
    	
    }


    @Override
    public void surveryFinished(MetpexSurvey survey, MetpexSurveyListener.SurveyDelegateFinishStatus status) {
    	if (status == MetpexSurveyListener.SurveyDelegateFinishStatus.SurveyDelegateFinishStatusSuccess){
    		// Only a web version newer than the local one is considered; for example, local 3 and
    		// web 5 go on to the update-file check.
    		if (survey.version > MetpexSurvey.questionnaire_UP_local().version){

    	    	File updateFileURI = survey.getUpdateFile();
    				
    			Boolean shouldUpdate = true;
    			// An existing update file blocks the write when its version is at least the web
    			// version: with web 5, an update file at 4 is overwritten, but one at 5 is kept.
    			if (updateFileURI.exists()){
    				String updateSurveyXML = SbUtils.readFromFile(updateFileURI);
    				MetpexSurvey updateSurvey = MetpexSurvey.surveyFromXmlString(updateSurveyXML);
    				if (survey.version <= updateSurvey.version) shouldUpdate = false;
    			}
    			if (shouldUpdate){
    				String surveyXML = survey.toXmlString(true, 0, false);
    				SbUtils.writeToFile(updateFileURI, surveyXML);
    	    		
    				// Reloads the shared local questionnaire from the newly written file, and then
    				// tells the user that the profile questionnaire changed.
    				MetpexSurvey.questionnaire_UP_local().updateFromCache();
    				
                    sbNaviApplication.showAlertBox(
                            this, 
                            sbNaviApplication.getAppContext().getString(R.string.metpex_userprofile_update_text), 
                            sbNaviApplication.getAppContext().getString(R.string.metpex_userprofile_update_header), 
                            sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok), 
                            null,
                            null, 
                            false,
                            null,
                            null,
                            0);
    			}
    		}
    		
    	}
    }
    
    
	/**
	 * Sends one server's batch and drops it from the map. The next batch is sent from
	 * evledexHttpProtocolFinished only after a successful response, so servers go one after another
	 * in HashMap order. After a failure the remaining batches stay queued until submitPressed
	 * clears the map.
	 */
	private void submitNextJourneysBatch(){
		// The batch is taken out of the map right after submitJourneys returns, even when that
		// method returned early for a server ID missing from the local list and sent nothing.
		if (this.mJourneysToSubmit.keySet().iterator().hasNext()){
			String serverID = this.mJourneysToSubmit.keySet().iterator().next();
			this.submitJourneys(serverID, this.mJourneysToSubmit.get(serverID));
			this.mJourneysToSubmit.remove(serverID);
		}
	}
    
    
	/**
	 * Uses two passes over the checked active rows. The first makes sure every checked journey has
	 * all required answers, and the second marks each one submitted, stamps the time and app
	 * fields, and groups it by serverID.
	 */
	private void submitPressed(){
		
		if (UserSettings.metpexConsentIsOK()){
			
			Boolean allAnswered = true;
	        for(GroupedTableDataItem item: this.sectionSurveysActive.mItemsList) {
	            if (item.getChecked() && item.userData != null && item.userData.getClass().equals(MetpexJourney.class)){
	            	MetpexJourney journey = (MetpexJourney)item.userData;
	            	if (!journey.hasAllRequiredAnswers()){
	            		allAnswered = false;
	            	}
	            }
	        }
	        
	        if (allAnswered){
	        	// Clears whatever an earlier, interrupted submission left queued before the new
	        	// batches are built.
	        	this.mJourneysToSubmit.clear();
	            for(GroupedTableDataItem item: this.sectionSurveysActive.mItemsList) {
	                if (item.getChecked() && item.userData != null && item.userData.getClass().equals(MetpexJourney.class)){
	                	MetpexJourney journey = (MetpexJourney)item.userData;
	                	// These marks are made in memory before any request is sent; they are
	                	// written to storage only when the success branch of
	                	// processSubmitJourneysResult saves the batch.
	                	journey.submittedFlag = true;
	                	journey.submissionDate = new Date();
	                	journey.appID = "ultinavi.android";
	                	journey.appName = "UltiNavi for Android";
	                	ArrayList<MetpexJourney> journeys;
	                	if (this.mJourneysToSubmit.containsKey(journey.serverID)){
	                		journeys = this.mJourneysToSubmit.get(journey.serverID);
	                	}else{
	                		journeys = new ArrayList<MetpexJourney>();
	                		this.mJourneysToSubmit.put(journey.serverID, journeys);
	                	}
	                	journeys.add(journey);
	                }
	            }
	            // Only the first batch is sent here; evledexHttpProtocolFinished sends the others
	            // one per successful response.
	            this.submitNextJourneysBatch();
	        }else{
	            sbNaviApplication.showAlertBox(
	                    MetpexJourneysActivity.this, 
	                    R.string.metpex_list_msg_notallquestionsanswered,
	                    R.string.metpex_message_warning,
	                    R.string.metpex_button_ok);
	        }
			
		}else{
            sbNaviApplication.showAlertBox(
                    MetpexJourneysActivity.this, 
                    R.string.metpex_message_nouserconsent,
                    R.string.metpex_message_warning,
                    R.string.metpex_button_ok);
		}
	}
	
	
	private String getSubmissionEvledexUserName(){
		String evledexUserName = null;
		// Stays null unless the user chose to submit with the evledex account email.
		if (UserSettings.metpexUseEvledexCredentials()){
			evledexUserName = this.evledexUserEmailAddress;
		}
		return evledexUserName;
	}
	
	/**
	 * Builds one multipart call for a single server, with the journey count, each journey's ID and
	 * XML, and the route files, and then sends it signed with the device ID.
	 */
	private void submitJourneys(String serverID, ArrayList<MetpexJourney> journeysToSubmit) {
    	
    	MetpexServer server = MetpexServersCDS.localServers.itemWithID(serverID);
    	if (server == null) return;
    	// Remembered so that the success handler saves exactly the journeys of this batch.
    	this.mJourneysBeingSubmitted = journeysToSubmit;
    	evledexProtocol.setServicePoint(server.serviceURI);
    	evledexProtocol.clearParameters();
    	evledexProtocol.addParameter(paramNameNumOfJourneys, journeysToSubmit.size());
    	File recordingsFolder = sbNaviApplication.getRecordingsDirFile();
    	
    	String interviewerID = UserSettings.metpexInterviewerID();
    	
    	String evledexUserName = getSubmissionEvledexUserName();
    	
    	int xmlPartIndex = 0;
    	
    	this.scusEarned = 0;
        for(MetpexJourney journey: journeysToSubmit) {
        	// The account name and interviewer ID are attached only for the upload; the success
        	// handler clears them before saving.
        	journey.evledexUserName = evledexUserName;
        	journey.interviewerID = interviewerID;
        	    		
        	this.scusEarned += 20 * journey.getNumberOfUserAnswers(); 
        	
        	evledexProtocol.addParameter(String.format("%s%d", paramNameJourneyID, xmlPartIndex), journey.ID);
        	
    		String xmlFile = journey.toXmlString(false);
    		evledexProtocol.addParameter(String.format("%s%d", paramNameJourneyXml, xmlPartIndex), xmlFile);
    		
    		xmlPartIndex++;
    	}
    	
    	// Route files are deduplicated by file name across all legs of the batch, and only files
    	// that exist in the recordings folder are sent, so two legs that share one file upload it
    	// once.
    	HashMap<String, File> routeFilesInJourneys = new HashMap<String, File>();
        for(MetpexJourney journey: journeysToSubmit) {
        	for(MetpexLeg leg: journey.legs) {
	        	if (leg.routeFile != null && leg.routeFile.length() > 0){
	        		File file = new File(recordingsFolder, leg.routeFile);
	        		if (file.exists()){
	        			if (!routeFilesInJourneys.containsKey(leg.routeFile)){
	        				routeFilesInJourneys.put(leg.routeFile, file);
	        			}
	        		}
	        	}
        	}
    	}

    	evledexProtocol.addParameter(paramNameNumOfRoutes, routeFilesInJourneys.size());
    	
    	int cpt = 0;
    	// Route indexes follow the map's iteration order, and each name and data pair shares one
    	// index, so the receiver can match journeyRouteNameN with journeyRouteDataN.
    	for (Map.Entry<String, File> entry : routeFilesInJourneys.entrySet()) {
    		String fileName = entry.getKey();
    		File file = entry.getValue();
    		byte[] fileBuffer = SbUtils.readFileToBytes(file);
    		evledexProtocol.addParameter(String.format("%s%d", paramNameRouteName, cpt), fileName);
    		evledexProtocol.addParameter(String.format("%s%d", paramNameRouteData, cpt), fileBuffer);
    		cpt++;
    	}
    	
    	this.prepareHttpSubmission(EvledexHttpProtocol.EvledexHttpProtocolVerb.MetpexSubmitJourneys, sbNaviApplication.getDeviceID(), true);
	}
	
	
	private void prepareHttpSubmission(EvledexHttpProtocol.EvledexHttpProtocolVerb verb, String extraInfo, Boolean multiPart){
        // Shows a non-cancellable spinner that stays up until evledexHttpProtocolFinished
        // dismisses it.
        HUD = ProgressDialog.show(this, "Surveys Submission", "submitting ...", true, false);
		evledexProtocol.sendCallWithVerb(verb, extraInfo, multiPart);
	}
	
	

	@Override
	public void evledexHttpProtocolFinished(
			EvledexHttpProtocol httpProtocol,
			EvledexHttpProtocol.EvledexHttpProtocolVerb verb,
			EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {

		// Only a successful submit response reaches processSubmitJourneysResult, and only that
		// response starts the next batch; a failure shows the protocol's error message and leaves
		// the rest queued.
		Boolean didNotDisplayAlert = true;
		// submitting the next batch replaces HUD with a new dialog
		ProgressDialog submissionHUD = HUD;
		
		switch (status) {
		case Success:
			switch (verb) {
			
			case MetpexSubmitJourneys:
				didNotDisplayAlert = this.processSubmitJourneysResult(httpProtocol);
				this.submitNextJourneysBatch();
				break;

			default:
				break;
			}
		break;
			
		case Failure:
		{
			sbNaviApplication.showAlertBox(
					MetpexJourneysActivity.this, 
					httpProtocol.errorMessage,
					"Error",
					"OK",
					null,
					null,
					false,
					null,
					null,
					0);
		}
		break;

		default:
			break;
		}

		// submissionHUD still refers to the dialog of the request that just finished, so this
		// closes it and not the one opened for the next batch.
		if (didNotDisplayAlert) submissionHUD.dismiss();
	}

	
	private Boolean processSubmitJourneysResult(EvledexHttpProtocol httpProtocol){
		
		Boolean didNotDisplayAlert= true;
		
		// The response status is matched by ordinal. Ordinal 0 saves the batch and reports
		// success, ordinals 1 and 8 show the protocol error under their own titles, and every
		// other ordinal is reported as unspecified.
		switch (httpProtocol.responseStatus.ordinal()) {
		case 1:
		{
            sbNaviApplication.showAlertBox(
            		MetpexJourneysActivity.this, 
            		httpProtocol.protocolErrorMessage,
            		"Submission Error",
            		"OK",
            		null,
            		null,
            		false,
            		null,
            		null,
            		0);
		}
		break;
		case 0:
		{
	        // Saves the journeys of the batch just sent, which submitPressed marked as
	        // submitted.
	        for(MetpexJourney journey: this.mJourneysBeingSubmitted) {
	                	// Clears the upload-only fields before saving, so the stored file carries
	                	// the submitted flag and date but neither the account name nor the
	                	// interviewer ID.
	                	journey.evledexUserName = null;
	                	journey.interviewerID = null;
	                	journey.save();
	        }

    		int scusEarnedLocal = this.scusEarned;
			
			// When the batch earned nothing, for example when it had no user answers, the plain
			// success message is shown instead of the amount.
			if (scusEarnedLocal > 0){
	            sbNaviApplication.showAlertBox(
	            		this, 
	            		sbNaviApplication.getAppContext().getString(R.string.metpex_list_msg_submissionsuccess_scusearned).replace("%NUMOFSCUS%",String.format("%d", scusEarnedLocal)), 
	            		sbNaviApplication.getAppContext().getString(R.string.metpex_message_success), 
	            		sbNaviApplication.getAppContext().getString(R.string.metpex_button_ok));
			}else{
	            sbNaviApplication.showAlertBox(
	            		MetpexJourneysActivity.this, 
	            		R.string.metpex_list_msg_submissionsuccess,
	            		R.string.metpex_message_success,
	            		R.string.metpex_button_ok);
			}
		}
		break;
			
		case 8:
		{
            sbNaviApplication.showAlertBox(
            		MetpexJourneysActivity.this, 
                    String.format(Locale.US, "error message:\n%s", httpProtocol.protocolErrorMessage), 
                    "NETWORK ERROR",
                    "OK",
                    null,
                    null,
                    false,
                    null,
                    null,
                    0);
		}
		break;
			
		default:
		{
            sbNaviApplication.showAlertBox(
                    MetpexJourneysActivity.this, 
                    String.format(Locale.US, "error message:\n%s", httpProtocol.protocolErrorMessage), 
                    "UNSPECIFIED ERROR",
                    "OK",
                    null,
                    null,
                    false,
                    null,
                    null,
                    0);
		}
		break;
		
		}
		
		// Every response status ends with a reload from storage and a rebuild, so the table shows
		// only what has been saved.
		MetpexJourneysCollection journeys = MetpexJourneysCollection.sharedInstance();
    	journeys.loadJourneys();
		this.refreshJourneys();
		this.reloadData();
		
		return didNotDisplayAlert;
	}
	
}
