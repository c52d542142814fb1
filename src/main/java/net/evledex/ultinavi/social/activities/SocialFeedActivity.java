/*
 * Shows the user's own status text and mood icon plus a table of feed contacts, and sends mood,
 * status and shared-location changes to a web service. A button click opens a dialog, and the
 * user's choice goes through prepareEvledexProtocolCall, which shows a progress dialog and resets
 * the request parameters with the stored credentials; callEvledexProtocol then sends the verb.
 * evledexHttpProtocolFinished dismisses the progress dialog and routes a successful reply, by
 * verb, to a handler that saves the result in CurrentState and redraws the screen. While resumed,
 * the activity is the delegate of the shared CurrentState and Feed objects, so their cloud
 * refreshes redraw the header and the table. Tapping a contact opens a conversation activity; a
 * pin or route result from it is copied into resultData and returned by acting as the OK button.
 */
package net.evledex.ultinavi.social.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SbUtils.ConnectivityStatus;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.CurrentState;
import net.evledex.ultinavi.social.models.CurrentStateListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.social.models.Mood;
import net.evledex.ultinavi.social.models.MoodsCollection;
import net.evledex.ultinavi.social.models.StatusTextsCollection;

@SuppressWarnings("FieldCanBeLocal")
public class SocialFeedActivity extends TableViewActivity
	implements EvledexHttpProtocolDelegate, CurrentStateListener, FeedListener
{
	/**
	 * Request parameter names. Email and password go on every call and the rest are added per
	 * verb; the package-private ones are also visible to other classes in this package.
	 */
	static final String paramNameEmail			= "email";
	static final String paramNamePassword		= "password";
	static final String paramNameMood			= "mood";
	static final String paramNameStatus			= "status";
	
	private static final String paramNameLocLat	= "loclat";
	private static final String paramNameLocLon	= "loclon";
	private static final String paramNameUserIdsList	= "useridslist";
	private static final String paramNameBody			= "body";
	private static final String paramNameMsgType	= "msgtype";
		
	LinearLayout buttonMyStatus;
	ImageView buttonMyStatusImage;
	TextView  buttonMyStatusText;
	Button buttonImHere;
	Button buttonMyMood;
	
	ImageButton buttonInfo;
	Button buttonUltimatesAdd;
	Button buttonRecommend;
	Button buttonSharing;

    /**
     * Built once when the activity is constructed. The mood dialog's item indices map directly
     * into this list, and each item's userData holds its Mood.
     */
    private ArrayList<SelectionListItem> moodsItems = MoodsCollection.getStandardMoods().toSelectionListItems();
    /**
     * Created in onCreate, so updateFeed must not run before that point; updateFeed empties and
     * refills it on every reload.
     */
    private GroupedTableDataSection sectionContacts;

    /**
     * Progress dialog for the call in flight. It is null until the first call, is replaced by each
     * prepareEvledexProtocolCall, and is dismissed either when the call finishes or on the offline
     * path.
     */
    private ProgressDialog HUD = null;
	
	/**
	 * Filled by initCrypto with the application's encryption and signing algorithms before they
	 * are handed to the protocol.
	 */
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	/**
	 * One protocol instance is used for every call from this activity; each call setup clears its
	 * parameters and overwrites its UserData.
	 */
	private EvledexHttpProtocol evledexProtocol = null;

	/**
	 * Read once in initCrypto and added as the email and password parameters of every request.
	 */
	private String evledexUserEmailAddress = null;
	private String evledexUserPassword = null;

	/**
	 * Runs in onCreate before any button can submit; until then evledexProtocol is null.
	 * Credentials are read once and reused for every call from this activity.
	 */
	private void initCrypto()
	{
		// Must come before the constructor below, which reads both algorithms out of cryptoAlgos.
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol = new EvledexHttpProtocol("https://www.navimaker.example/webservice/", cryptoAlgos.encryptionAlgorithm,cryptoAlgos.signingAlgorithm);
		// Routes every call's completion to evledexHttpProtocolFinished in this activity.
		evledexProtocol.delegate = this;
		
		LoginCredentials credentials = new LoginCredentials(); 
		sbNaviApplication.loadEvledexCredentials(credentials);
		evledexUserEmailAddress = credentials.email; 
		evledexUserPassword = credentials.password; 
	}
	
	/**
	 * Called from onCreate after setHeader and setFooter; the click listeners registered next
	 * dereference these fields, so each must resolve to a view.
	 */
	private void findAllViewsById()
	{
		buttonMyStatus		= (LinearLayout)findViewById(R.id.button_mystatus);
		buttonMyStatusImage	= (ImageView)findViewById(R.id.button_mystatus_image);
		buttonMyStatusText	= (TextView)findViewById(R.id.button_mystatus_text);
		buttonImHere	 	= (Button)findViewById(R.id.button_imhere);
		buttonMyMood 		= (Button)findViewById(R.id.button_mymood);
		buttonUltimatesAdd 	= (Button)findViewById(R.id.button_utlimates_add);
		buttonRecommend 	= (Button)findViewById(R.id.button_recommend);
		buttonSharing 		= (Button)findViewById(R.id.button_sharing);
		buttonInfo 		= (ImageButton)findViewById(R.id.button_info);
	}
	
	/**
	 * The order of steps matters: views are bound before listeners are set, the protocol exists
	 * before any button can submit, and the contacts section exists before updateFeed fills it.
	 * Locally saved state is drawn first so the screen has content even offline.
	 */
	@Override
	 protected void onCreate(Bundle savedInstanceState)
	 {
		super.onCreate(savedInstanceState);
		setHeader(R.layout.activity_social_feed_header);
		setFooter(R.layout.activity_social_feed_footer);

		// The right button is labelled OK; onActivityResult later triggers it through
		// rightButtonPressed to return a result.
		setButtonLeftVisible(false);
        setButtonRightText(R.string.metpex_button_ok);
		setMainTitle(R.string.social_feed_activity_title);
		
		findAllViewsById();
		initCrypto();
 
		// INITIALIZATION
        // ..............
        // 1. set up the views' on-click events
		buttonMyStatus.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onMyStatusClicked();
			}
		});

		buttonImHere.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onImHereClicked();
			}
		});
		
		buttonMyMood.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onMyMoodClicked();
			}
		});

		buttonUltimatesAdd.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onUltimatesAddClicked();
			}
		});

		buttonRecommend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onRecommendClicked();
			}
		});

		buttonSharing.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onSharingClicked();
			}
		});

		buttonInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onInfoClicked();
			}
		});

        // 2. listen for state and feed updates:
        CurrentState.getStandardCurrentState().delegate = this;
        Feed.getSharedFeed().delegate = this;

        // 3. Add the UltiMates feed table section:
	    sectionContacts = tableData.addSection(R.string.social_feed_activity_contacts_header, R.string.social_feed_activity_contacts_footer, GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

	    // update my state from local settings:
		updateMyState();
		// load and show the UltiMates feed:
		updateFeed();
		
		// When offline, the screen keeps the locally loaded state and feed, and no cloud refresh
		// is started.
		if (SbUtils.isOnline() == ConnectivityStatus.Offline) return;

		// The refreshed data comes back through currentStateUpdatedFromCloud and
		// feedUpdatedFromCloud, which redraw the header and the table.
		CurrentState.getStandardCurrentState().updateFromCloud();		
		Feed.getSharedFeed().updateFromCloud();
	 }

	/**
	 * Re-registers because onPause clears both delegates. Each object holds a single delegate
	 * field, so the last listener to set it is the one that gets updates.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		CurrentState.getStandardCurrentState().delegate = this;
		Feed.getSharedFeed().delegate = this;
	}

	/**
	 * Clearing the delegates leaves the shared CurrentState and Feed objects holding no reference
	 * to this activity while it is paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		CurrentState.getStandardCurrentState().delegate = null;
		Feed.getSharedFeed().delegate = null;
	}

	/**
	 * Reloads CurrentState from local storage, then redraws the header. A null or empty status
	 * shows "(set my status)". A mood code that the collection does not know falls back to the
	 * icon of CurrentState.DefaultMoodCode.
	 */
	void updateMyState()
	{
		CurrentState.getStandardCurrentState().load();

		if (CurrentState.getStandardCurrentState().MyStatus != null && CurrentState.getStandardCurrentState().MyStatus.length() > 0)
		{
			// Formatting with "%s" yields the status string unchanged.
			String statusText = String.format ("%s", CurrentState.getStandardCurrentState().MyStatus);
			buttonMyStatusText.setText(statusText);
		}
		else
		{
			String statusText = "(set my status)";
			buttonMyStatusText.setText(statusText);
		}

        {
		    Mood myMood = MoodsCollection.getStandardMoods().getByCode(CurrentState.getStandardCurrentState().MyMoodCode);
		    if (myMood == null)
			    myMood = MoodsCollection.getStandardMoods().getByCode(CurrentState.DefaultMoodCode);
		    // Icon is a drawable resource id and is drawn as the top compound drawable, above the
		    // button's text.
		    Drawable moodIcon = this.getResources().getDrawable(myMood.Icon);
		    buttonMyMood.setCompoundDrawablesWithIntrinsicBounds(null, moodIcon, null, null);
        }
	}
	
	/**
	 * Redraws from storage through updateMyState, which calls load again rather than reading the
	 * sender directly.
	 */
	@Override public void currentStateUpdatedFromCloud(CurrentState sender)
	{
		updateMyState();
	}
	
	
	// ..........................................................................................
	private void callEvledexProtocol(EvledexHttpProtocolVerb verb)
	{
		// Requires prepareEvledexProtocolCall to have run first, so the HUD is showing and the
		// parameters are set. When offline nothing is sent, so the HUD is dismissed here and a
		// warning is shown instead.
		if (SbUtils.isOnline() == ConnectivityStatus.Offline)
		{
			HUD.dismiss();
			sbNaviApplication.showAlertBox(this,"No internet connection","Warning", "OK");
			return;
		}
		
		String deviceID = sbNaviApplication.getDeviceID();
		// The reply arrives asynchronously at evledexHttpProtocolFinished, which dispatches on the
		// same verb.
		evledexProtocol.sendCallWithVerb(verb,deviceID,false);
	}
	
	// ..........................................................................................
	// Social: My mood
	// ..........................................................................................
	private void submitMyMood(Mood aMood)
	{
		// The Mood is kept in UserData so the success handler knows which code to save; local
		// state changes only after the server accepts the call.
		prepareEvledexProtocolCall("updating my mood ...");
		
		evledexProtocol.UserData = aMood;

		evledexProtocol.addParameter(paramNameMood, aMood.Code);
		callEvledexProtocol(EvledexHttpProtocolVerb.SocialSetMood);
	}
	
	/**
	 * Reads the Mood back from sender.UserData, then stores its code, saves CurrentState and
	 * redraws the mood icon.
	 */
	private void onSocialSetMoodSuccess(EvledexHttpProtocol sender)
	{
		Mood aMood = (Mood) sender.UserData;
		if (aMood != null)
		{
			CurrentState.getStandardCurrentState().MyMoodCode = aMood.Code;
			CurrentState.getStandardCurrentState().save();
			updateMyState();
		}
	}
	
	/**
	 * Lists moodsItems with no radio buttons and no confirm button, so tapping a mood submits it
	 * at once. Touching outside the dialog or pressing back cancels it without sending anything.
	 */
	private void onMyMoodClicked()
	{
    	AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);        
    	
    	builder.setTitle("Set My Mood");
    	builder.setCancelable(true);
    	
		builder.setAdapter(SelectionListItem.getListAdapterWithoutRadios(this,moodsItems), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int selectedItemIndex) {
		        
		        SelectionListItem clickedItem = moodsItems.get(selectedItemIndex);

		        Mood selectedMood = (Mood)clickedItem.userData;
		        submitMyMood(selectedMood);
		    }
		});

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	// ..........................................................................................
	// Social: My status
	// ..........................................................................................
	private void onMyStatusClicked()
	{
		// Reloads the saved status texts. When there are none, the list is skipped and the user
		// goes straight to typing a new status.
		StatusTextsCollection.getStandardStatusTextsCollection().load();
		if (StatusTextsCollection.getStandardStatusTextsCollection().size() == 0)
		{
			MyStatusSelected(null);
			return;
		}
		
		// The click handler maps index 0 to typing a new text and index n to saved text n-1, so
		// this list must have one leading item ahead of the saved texts. Tapping index 2, for
		// example, submits saved text 1.
		final ArrayList<SelectionListItem> statusesModel = StatusTextsCollection.getStandardStatusTextsCollection().toSelectionListItems();
		
    	AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);        
    	
    	builder.setTitle("Set My Status");
    	builder.setCancelable(true);
    	
		builder.setAdapter(SelectionListItem.getListAdapterWithoutRadios(this,statusesModel), new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int selectedItemIndex) {

		        // the first item asks for a new status text
		        MyStatusSelected(selectedItemIndex == 0 ? 	null : 
		        										  	StatusTextsCollection.getStandardStatusTextsCollection().get(selectedItemIndex-1).Text);
		    }
		});

		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	/**
	 * A non-null text is submitted as is. For null, an input dialog asks for a new text, which is
	 * trimmed; 1 to 15 characters are accepted, so "  At the gym  " becomes the 10-character "At
	 * the gym". A longer text shows an error and is neither saved nor sent, and empty input or
	 * Cancel does nothing.
	 */
	private void MyStatusSelected(String statusText)
	{
		// if a pre-defined status message has been selected, submit it:
		if (statusText != null) 
		{
			submitMyStatus(statusText);
			return;
		}
		
		// else ask the user to enter his/her status message
		sbNaviApplication.showAlertBox(this, "New Status:", "Set My Status", "OK", "Cancel", null, Boolean.valueOf(true), "", new AlertDialogDelegate() 
													{
														@Override
														public void alertDialogFinished(DialogInterface dialog, int whichClicked, Boolean okClicked, Boolean cancelClicked, String userInput) 
														{
															if (okClicked)
															{
																String newStatus = userInput.trim();
																if (newStatus.length()>0)
                                                                {
                                                                    if (newStatus.length() > 15) {
                                                                        sbNaviApplication.showAlertBox(SocialFeedActivity.this, "Status text was too long!", "Error", "OK");
                                                                        return;
                                                                    }

                                                                    // The new text joins the saved list before the
                                                                    // server replies, so it appears in the next status
                                                                    // dialog even if the call fails.
                                                                    StatusTextsCollection.getStandardStatusTextsCollection().add(userInput.trim());
                                                                    StatusTextsCollection.getStandardStatusTextsCollection().save();

                                                                    submitMyStatus(userInput.trim());
                                                                }

															}
														}
													}, 0, R.drawable.icon_info);
	}
	
	/**
	 * The text is kept in UserData so the success handler can copy it into CurrentState once the
	 * server accepts it.
	 */
	private void submitMyStatus(String status) 
	{
		prepareEvledexProtocolCall("updating my status ...");
		
		evledexProtocol.UserData = status;

		evledexProtocol.addParameter(paramNameStatus, status);
		callEvledexProtocol(EvledexHttpProtocolVerb.SocialSetStatus);
	}
	
	/**
	 * Stores the accepted status in CurrentState, persists it and redraws the header text.
	 */
	private void onSocialSetStatusSuccess(EvledexHttpProtocol sender)
	{
		String status = (String) evledexProtocol.UserData;
		CurrentState.getStandardCurrentState().MyStatus = status;
		CurrentState.getStandardCurrentState().save();
		updateMyState();
	}

	// ..........................................................................................
	// Social: "I'm HERE!"
	// ..........................................................................................
	private void onImHereClicked()
	{
		// A current GPS fix is required before the contact picker opens.
		if (sbNaviApplication.currentGPSLoation == null)
		{
			sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");
			return;
		}
		
		// Each item's checked flag records the user's choice, and its userData holds the
		// FeedContact.
		final ArrayList<SelectionListItem> contactsItems = Feed.getSharedFeed().toSelectionListItems();
		
    	AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog)); 
				
    	builder.setTitle("Share My Location with:");
    	builder.setCancelable(true);
    	ListAdapter listAdapter = SelectionListItem.getListAdapterForMultipleChoices(this,contactsItems);
    	// On Share, collects the IDs of checked contacts, and does nothing if none are checked.
    	// The location is read at that moment, with X set to longitude and Y to latitude, both
    	// narrowed to float, and is passed on to the message prompt.
    	builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {           
               @Override
               public void onClick(DialogInterface dialog, int which) 
               {
                   ArrayList<Integer> selectedUserIds = new ArrayList<Integer>();
                   for (SelectionListItem itemValue : contactsItems) {
                       if (!itemValue.checked) continue;
                       FeedContact aContact = (FeedContact)itemValue.userData;
                       selectedUserIds.add(aContact.ID);
                   }
                   if (selectedUserIds.size() > 0)
                   {
                       Point2D location = new Point2D();
                       location.X = (float)sbNaviApplication.currentGPSLoation.getLongitude(); location.Y = (float)sbNaviApplication.currentGPSLoation.getLatitude();
                       shareMyLocation(selectedUserIds,location);
                   }
               }
           });

           // Set the Negative button
           builder.setNegativeButton("Cancel", null);
           
           builder.setAdapter(listAdapter,null);
		 
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		
		// The list view tracks checks itself, but the Share handler reads contactsItems, so each
		// item click copies the row's CheckedTextView state into the matching SelectionListItem by
		// position.
		ListView lv = alert.getListView();
		lv.setItemsCanFocus(false);
		lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		alert.getListView().setOnItemClickListener(new OnItemClickListener() 
        {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) 
            {
   				CheckedTextView textView = (CheckedTextView)view;
    			boolean isChecked = textView.isChecked();
    			SelectionListItem listItem = contactsItems.get(position);
    			listItem.checked = isChecked;
            }
        });
		alert.show();
	}
	
	private void shareMyLocation(int userID)
	{
		if (sbNaviApplication.currentGPSLoation != null)
		{
	        prepareEvledexProtocolCall("sharing my location ...");
	        
	        evledexProtocol.UserData = String.valueOf(userID);
	                       
	        evledexProtocol.addParameter(paramNameUserIdsList, String.valueOf(userID));
	        evledexProtocol.addParameter(paramNameMsgType, ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
	        evledexProtocol.addParameter(paramNameBody, "I'm here!");                               
	        evledexProtocol.addParameter(paramNameLocLat, sbNaviApplication.currentGPSLoation.getLatitude());
	        evledexProtocol.addParameter(paramNameLocLon, sbNaviApplication.currentGPSLoation.getLongitude());
	
	        callEvledexProtocol(EvledexHttpProtocolVerb.SocialSendMessage);
		}
		else
		{
			sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");
		}
	}
	
    /**
     * IDs are joined with ";", so [12, 7] becomes "12;7". The joined string is also kept in
     * UserData so the success handler can count the recipients. Latitude comes from Y and
     * longitude from X.
     */
    private void doShareMyLocation(ArrayList<Integer> selectedUserIDs, Point2D location, String message) {
        prepareEvledexProtocolCall("sharing my location ...");

        String contactIdsList = TextUtils.join(";", selectedUserIDs);
        evledexProtocol.UserData = contactIdsList;

        evledexProtocol.addParameter(paramNameUserIdsList, contactIdsList);
        evledexProtocol.addParameter(paramNameMsgType, ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
        evledexProtocol.addParameter(paramNameBody, message);
        evledexProtocol.addParameter(paramNameLocLat, location.Y);
        evledexProtocol.addParameter(paramNameLocLon, location.X);

        callEvledexProtocol(EvledexHttpProtocolVerb.SocialSendMessage);
    }

	private void shareMyLocation(final ArrayList<Integer> selectedUserIDs, final Point2D location)
	{
        sbNaviApplication.showAlertBox(this, "Message:", "Send a Message", "OK", "Cancel", null, Boolean.valueOf(true), "", new AlertDialogDelegate()
        {
            @Override
            public void alertDialogFinished(DialogInterface dialog, int whichClicked, Boolean okClicked, Boolean cancelClicked, String userInput)
            {
                if (okClicked) {
                    String message = userInput.trim();
                    if (message.length() > 0) {
                        StatusTextsCollection.getStandardStatusTextsCollection().add(userInput.trim());
                        StatusTextsCollection.getStandardStatusTextsCollection().save();
                        doShareMyLocation(selectedUserIDs, location, userInput.trim());
                    }
                }
                else if (!cancelClicked)
                {
                    doShareMyLocation(selectedUserIDs, location, "I'm here!");
                }
            }
        }, 0, R.drawable.icon_info);
	}
	
	/**
	 * Splits the ID list on ";" to pick the plural: "12;7" gives 2 parts, so the text reads
	 * "UltiMates"; a single ID gives "UltiMate".
	 */
	private void onSocialSendMessageSuccess(EvledexHttpProtocol sender)
	{
		String idsList = (String) sender.UserData;
		
		sbNaviApplication.showInfoBox(this, String.format("Your location was shared with your UltiMate%s", (TextUtils.split(idsList, ";")).length>1 ?  "s" : ""),"Information","OK");
	}
	
	
	
	// Social ULTIMATES Feed contacts
	// ..............................
	private void updateFeed()
	{
		// Reloads the feed from local storage and rebuilds the section from scratch, one row per
		// contact, so a reload never duplicates rows.
		Feed.getSharedFeed().load();
        sectionContacts.empty();

		// Set for each contact: the mood's icon resource, or 0 when the contact's mood code is not
		// in the collection.
		int statusDrawable = 0;
		for (FeedContact aContact : Feed.getSharedFeed())
		{
			Mood myMood = MoodsCollection.getStandardMoods().getByCode(aContact.MoodCode);
		    if (myMood != null) {
                statusDrawable = myMood.Icon;
            }
            else
                statusDrawable = 0;

		    // A contact with 3 unread messages gets the full name followed by " (3)" as its title,
		    // and the status text becomes the subtitle.
		    GroupedTableDataItem item = sectionContacts.addSimpeItem(aContact.Unread == 0 ? aContact.Fullname : String.format("%s (%d)", aContact.Fullname, aContact.Unread), aContact.Status, statusDrawable, Boolean.valueOf(true));
			if (aContact.Unread > 0)
			{
				item.mTypeface = Typeface.BOLD;
				item.mTitleColor = 0xffdf123d;
			}
			// Row clicks recover the contact from userData to open its conversation.
			item.userData = aContact;
		}

		// Rows added to the section are shown only after this redraw.
		reloadData();
	}
	
	@Override public void feedUpdatedFromCloud(Feed sender)
	{
		updateFeed();
	}

	// ..........................................................................................
	private void prepareEvledexProtocolCall(String message)
	{
		// A fresh spinner for each call that cannot be cancelled or dismissed by touch, so it
		// blocks further taps until the call finishes or the offline check dismisses it.
		HUD = null;
		HUD = new ProgressDialog(this);
		if (message != null) HUD.setTitle(message);
		HUD.setIndeterminate(true); HUD.setCancelable(false);HUD.setCanceledOnTouchOutside(false);
		HUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		HUD.show();

		evledexProtocol.clearParameters();
			
		evledexProtocol.clearParameters();

		// Credentials are added first, and callers append their verb-specific parameters after
		// this returns.
		evledexProtocol.addParameter(paramNameEmail, evledexUserEmailAddress);
		evledexProtocol.addParameter(paramNamePassword, evledexUserPassword);
	}
	
	// ..........................................................................................
	// EVLEDEX HTTP PROTOCOL DELEGATE
	// ..........................................................................................
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol sender, EvledexHttpProtocolVerb verb, EvledexHttpProtocolFinishStatus status)
	{
		// Every call reaches this point only through prepareEvledexProtocolCall, which creates and
		// shows the HUD, so it is dismissed before any outcome is handled, including failures.
		HUD.dismiss();
		// The outer switch is on the transport outcome. On Success, sender.responseStatus is
		// checked too, and a non-success reply shows protocolErrorMessage without running any
		// handler. Failure shows errorMessage, and other outcomes are ignored.
		switch (status)
		{
			case Success:
				switch (sender.responseStatus)
				{
					case Success:
						break;
						
					default:
						sbNaviApplication.showErrorBox(this, sender.protocolErrorMessage, "Error", "OK");
						return;
				}
				
				// Only the three verbs sent from this activity have handlers; any other verb is
				// ignored.
				switch (verb)
				{
					case SocialSetStatus:
						onSocialSetStatusSuccess(sender);
						break;
						
					case SocialSetMood:
						onSocialSetMoodSuccess(sender);
						break;
						
					case SocialSendMessage:
						onSocialSendMessageSuccess(sender);
						break;
						
					default:
						break;
				}
				break;
				
			case Failure:
				sbNaviApplication.showErrorBox(this, sender.errorMessage, "Error", "OK");
				break;

			default:
				break;
		}
	}
	
	
	/**
	 * Only rows whose userData is exactly of class FeedContact open a conversation, since the
	 * getClass comparison excludes subclasses. The contact ID travels as the "contactId" extra.
	 */
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection sender, GroupedTableDataItem item)
	{
		super.OnGroupedTableDataSectionItemClick(sender,item);

		if (item == null) return;
		if (item.userData == null) return;
		if (item.userData.getClass().equals(FeedContact.class) == false) return;
		
		FeedContact feedContact = (FeedContact)item.userData;
		
		// invoke the UltiNavi Social Conversation activity:
        Intent intent = new Intent(this, SocialConversationActivity.class);
        intent.putExtra("contactId", feedContact.ID);
  		// The request code is the absolute value of the class hash; onActivityResult computes the
  		// same value to recognize this result.
  		startActivityForResult(intent, Math.abs(SocialConversationActivity.class.hashCode()));
	}

	
    /**
     * On returning from a conversation, the feed is always reloaded, whatever the result code. On
     * RESULT_OK, a pin request takes precedence over a route. Its extras are copied into
     * resultData, with defaults of 0 for coordinates and -1 for contactId, and rightButtonPressed
     * then closes this activity with that data.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) 
	{
        super.onActivityResult (requestCode, resultCode, data);  // Always *first*

        if (requestCode == Math.abs(SocialConversationActivity.class.hashCode()))
        {
            updateFeed();

        	if (resultCode == Activity.RESULT_OK)
        	{
        		Boolean showPinLocation = data.getBooleanExtra("ShowPinLocation", false);
        		Boolean setRouteFromMessage = data.getBooleanExtra("SetRouteFromMessage", false);
        		
                if (showPinLocation == true) 
                {
                	float lat = data.getFloatExtra("ShowPinLocationLat", (float)0.0);
                	float lon = data.getFloatExtra("ShowPinLocationLon", (float)0.0);
                	int   contactId = data.getIntExtra("contactId", -1);
                	String senton = data.getStringExtra("senton");
                	
                	resultData.putExtra("ShowPinLocation", true);
                	resultData.putExtra("ShowPinLocationLat", lat);
                	resultData.putExtra("ShowPinLocationLon", lon);
                	resultData.putExtra("contactId", contactId);
                	resultData.putExtra("senton", senton);
                	rightButtonPressed();  // act as if the user pressed the "OK" button.
                }
                else if (setRouteFromMessage == true) 
                {
                	int   contactId = data.getIntExtra("contactId", -1);
                	String senton = data.getStringExtra("senton");
                	String[] waypointNames = data.getStringArrayExtra("waypointNames");
                	// The waypoint coordinates are read as Float[] objects through getExtras, not
                	// through a typed getter.
                	Float[] waypointsLat = (Float[])data.getExtras().get("waypointLats");
                	Float[] waypointsLon = (Float[])data.getExtras().get("waypointLons");
                	
                	resultData.putExtra("SetRouteFromMessage", true);
                	resultData.putExtra("contactId", contactId);
                	resultData.putExtra("senton", senton);
                	resultData.putExtra("waypointNames", waypointNames);
                	resultData.putExtra("waypointLats", waypointsLat);
                	resultData.putExtra("waypointLons", waypointsLon);
                	rightButtonPressed();  // act as if the user pressed the "OK" button.
                }
        	}
        }
	}
	
	/**
	 * Requires a connection. The confirmation dialog opens the invite page in a browser only when
	 * Add is pressed.
	 */
	private void onUltimatesAddClicked()
	{
 		if (SbUtils.isOnline() == ConnectivityStatus.Offline)
		{
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning","OK");
			return;
		}
 		
		sbNaviApplication.showAlertBox(this, "You will now be redirected to the NAVIMAKER website where you can invite other users to your join your UltiMates circle!", "Add UltiMates", "Add", "Cancel", null, Boolean.valueOf(false), null, new AlertDialogDelegate() 
		{
			@Override
			public void alertDialogFinished(DialogInterface dialog, int whichClicked, Boolean okClicked, Boolean cancelClicked, String userInput) 
			{
				if (okClicked)
				{
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.navimaker.example/account/ultimates/invite")));
				}
			}
		}, 1001, R.drawable.icon_info);
		
	}
	
	/**
	 * Requires a connection. The invitation code is inserted at the %s in msgFormat, and the text
	 * is offered to any app that accepts plain text through a chooser.
	 */
	private void onRecommendClicked()
	{
		if (SbUtils.isOnline() == ConnectivityStatus.Offline)
		{
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning","OK");
			return;
		}
		
		Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.setType("text/plain");
	    String msgFormat = "Download UltiNavi https://navimaker.example/ultinavi-gplay and Redeem your Free SCU points from here https://navimaker.example/redeem/%s";
	    String invitationCode = "INVITATION_CODE";
	    
	    String msg = String.format(msgFormat, invitationCode);
	    String msg2 = sbNaviApplication.currentGPSLoation == null ? msg
	            : String.format(Locale.US, msg, sbNaviApplication.currentGPSLoation.getLatitude(), sbNaviApplication.currentGPSLoation.getLongitude());
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Download UltiNavi and earn SCU points");
	    sendIntent.putExtra(Intent.EXTRA_TEXT, msg2);
	    startActivity(Intent.createChooser(sendIntent, "Share using"));	
	}
	
	/**
	 * Requires both a connection and a GPS fix. Locale.US keeps the decimal point as '.', and %.6f
	 * rounds to six places, so a latitude of 48.1234567 becomes 48.123457 in the link.
	 */
	private void onSharingClicked()
	{
 		if (SbUtils.isOnline() == ConnectivityStatus.Offline)
		{
			sbNaviApplication.showAlertBox(this, "No internet connection", "Warning","OK");
			return;
		}

		if (sbNaviApplication.currentGPSLoation == null)
		{
			sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");
			return;
		}
		
		Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.setType("text/plain");
	    sendIntent.putExtra(Intent.EXTRA_SUBJECT, "UltiNavi: I'm here!");
	    sendIntent.putExtra(Intent.EXTRA_TEXT, "UltiNavi: I'm here! " + String.format(Locale.US, "https://rp.navimaker.example/at/%.6f/%.6f", sbNaviApplication.currentGPSLoation.getLatitude(), sbNaviApplication.currentGPSLoation.getLongitude()));
	    startActivity(Intent.createChooser(sendIntent, "Share using"));	
	}

    /**
     * Shows a fixed informational message only, with no network call.
     */
    private void onInfoClicked()
    {
        String msg = "Get 20.000 SCU for every non-NAVIMAKER user who downloads UltiNavi and joins your circle of UltiMates, responding to your invitation! For every other existing NAVIMAKER user who joins your circle of UltiMates, you also get 1.000 SCU!";
        sbNaviApplication.showInfoBox(this, msg, "How to earn SCU's", "OK");
    }

}
