/*
 * Chat screen for one contact, drawn as a single section of a grouped table. onCreate looks up the
 * contact from the contactId intent extra and leaves through the back button when the contact is
 * missing. Otherwise it shows the locally loaded conversation and, unless the device is offline,
 * adds a loading placeholder and asks the Conversation for a cloud update. The Conversation
 * answers through the ConversationListener callbacks, which rebuild the table or re-enable the
 * send button and show an alert. Tapping a shared location or route message puts its coordinates
 * into resultData and passes them on through rightButtonPressed.
 */
package net.evledex.ultinavi.social.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.MessageWayPoint;

public class SocialConversationActivity extends TableViewActivity 
	implements  ConversationListener {
	private FeedContact 	selectedContact = null;
	/**
	 * Created with the activity; its delegate is set to this in onCreate before any load or
	 * network call.
	 */
	private Conversation conversation   = new Conversation();

	private GroupedTableDataSection   sectionConversation;
	
	EditText    textNewMessage;
	ImageButton buttonSendMessage;
	
	CheckBox checkIncludelocation;
	
	private void findAllViewsById() {
    	textNewMessage = (EditText) findViewById(R.id.text_newmessage);
    	buttonSendMessage = (ImageButton) findViewById(R.id.button_sendmessage);
    	
    	checkIncludelocation = (CheckBox) findViewById(R.id.check_includelocation);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The screen slides in from the right, and outAnimation holds the matching
		// push-out-to-the-right animation.
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
    	outAnimation = R.anim.push_out_to_right;
		
		setHeader(R.layout.activity_social_conversation_header);

		setButtonLeftVisible(true);
		setButtonLeftText("<Back");
		
		setButtonRightText(R.string.metpex_button_ok);
		// The OK button stays hidden; rightButtonPressed is invoked from code only, when a
		// location or route message is tapped.
		setButtonRightVisible(false);
		
		findAllViewsById();
		
		// A missing extra yields -1, which is passed to the lookup like any other id.
		int id = getIntent().getIntExtra("contactId", -1);
		selectedContact = Feed.getSharedFeed().getContactById(id);
		
		if (selectedContact == null) {
			// The return is required because all later steps dereference selectedContact.
			leftButtonPressed();
			return;
		} else {
			setMainTitle(selectedContact.Fullname);
		}
		
		String conversationHeader = sbNaviApplication.getAppContext().getString(R.string.social_conversation_activity_conversation_header);
		String footerFormat = sbNaviApplication.getAppContext().getString(R.string.social_conversation_activity_conversation_footer);
		// The footer string's format placeholder receives the contact's full name.
		String conversationFooter = String.format(footerFormat, selectedContact.Fullname);

		// Conversation section
		sectionConversation = tableData.addSection(conversationHeader, 
										  		   conversationFooter, 
										  		   GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

		sectionConversation.mTitleTypefaceStyle = Typeface.BOLD;
		// Set before load and updateFromCloud so the callbacks reach this activity.
		conversation.delegate = this;
		
		buttonSendMessage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				SocialConversationActivity.this.onSendMessageClicked();
			}
		});
		conversation.setUserId(selectedContact.ID);
		// Loading local data and drawing it first shows the stored messages without waiting for
		// the network.
		conversation.load();
		updateConversation();
		
		if (SbUtils.isOnline() != SbUtils.ConnectivityStatus.Offline) {		
			// This placeholder is added after the table is drawn and stays until
			// updateConversation next empties the section, for example when the cloud update
			// arrives.
			GroupedTableDataItem item = sectionConversation.addSimpeItem("loading ...", null, 0, false);
			item.mCanBeClicked = false;
			conversation.updateFromCloud(selectedContact.ID);
		}
	}
	
	/**
	 * Rebuilds the whole section from the conversation on each call: empty, one item per message,
	 * then reloadData to redraw.
	 */
	private void updateConversation() {
		GroupedTableDataItem item;
		sectionConversation.empty();

		for (ConversationMessage mess : conversation) {
			item = null;
			
			switch (mess.MessageType) {
			// Text messages are marked not clickable. Location and route items get an icon and
			// keep mCanBeClicked, so OnGroupedTableDataSectionItemClick can act on them.
			case SimpleText:
				item = sectionConversation.addSimpeItem(mess.Body, 
						SbUtils.dateString(mess.SentOn,"dd/MM/yyyy HH:mm:ss"), 0, false);
				item.mCanBeClicked = false;
				break;
			case SharedLocation:
				item = sectionConversation.addSimpeItem(mess.Body, 
						SbUtils.dateString(mess.SentOn,"dd/MM/yyyy HH:mm:ss"), R.drawable.icon_im_here, true);
				break;
			case SharedRoute:
				item = sectionConversation.addSimpeItem(mess.Body, 
						SbUtils.dateString(mess.SentOn,"dd/MM/yyyy HH:mm:ss"), R.drawable.icon_route, true);
				break;
			}
			
			if (item != null) {
				// Any non-zero IsOwn marks the user's own message, which is right-aligned and
				// drawn in blue; other messages keep the default alignment and colour.
				if (mess.IsOwn != 0) {
					item.mGravity = Gravity.RIGHT;
					item.mTitleColor = 0xff123DDF;
				}
				
				item.mSubtitleColor = 0xff707070;
				item.mSubTypeface = Typeface.ITALIC;
				item.mPaddingTop = 10;
				item.mPaddingBottom = 10;
				// Storing the message here lets the click handler recover its type, location and
				// route.
				item.userData = (Object) mess;
			}
		}
		
		this.reloadData();
	}
	
	public void conversationUpdatedFromCloud(Conversation serverConversation) {
		// A completed cloud update counts as read, so the unread counter is cleared and the feed
		// is saved before redrawing.
		selectedContact.Unread = 0;
		Feed.getSharedFeed().save();
		updateConversation();
	}
	public void conversationSendMessageSucceeded(Conversation serverConversation, ConversationMessage.MessageTypes type) {
		// Success clears the input and the location checkbox and re-enables sending.
		textNewMessage.setText("");
		enableSendButtons(true);
		
		checkIncludelocation.setChecked(false);
		
		String mType = "text";
		
		// SimpleText falls through to the default, so the alert reads either "Your text message
		// was delivered" or, for a route, "Your route message was delivered".
		switch (type) {
		case SharedLocation:
			mType = "location";
			break;
		case SharedRoute:
			mType = "route";
		}
		
		String msg = String.format("Your %s message was delivered", mType);
		
		sbNaviApplication.showAlertBox(
					this, 
					msg, 
					"Success",
					"OK"); 
	}
	public void conversationSendMessageFailed(Conversation conversation, ConversationMessage.MessageTypes type, String error) {
		// On failure the typed text and checkbox are left as they are, so the user can retry after
		// sending is re-enabled.
		enableSendButtons(true);
		
		sbNaviApplication.showAlertBox(
				this,
				"Error sending message",
				"Warning",
				"OK");
	}
	
	@Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection fromSection, 
    											   GroupedTableDataItem fromItem) {
		super.OnGroupedTableDataSectionItemClick(fromSection, fromItem);
		
		if (fromItem != null) {
			if (fromItem.userData != null)
			{
				// The exact class is compared, not instanceof, so only plain ConversationMessage
				// objects are handled.
				if (fromItem.userData.getClass().equals(ConversationMessage.class)) {
					ConversationMessage theMessage = (ConversationMessage) fromItem.userData;
					
					switch (theMessage.MessageType)
					{
						case SharedLocation:
						{
							resultData.putExtra("ShowPinLocation", true);
							// The point's Y is written to the latitude extra and X to the
							// longitude extra.
							resultData.putExtra("ShowPinLocationLat", theMessage.Location.Y);
							resultData.putExtra("ShowPinLocationLon", theMessage.Location.X);
							
							// The send time is formatted as yyyyMMddHHmmss, digits only, for
							// example four-digit year followed by month, day, hour, minute and
							// second.
							String senton = SbUtils.dateString(theMessage.SentOn,"yyyyMMddHHmmss");
							
							resultData.putExtra("contactId", selectedContact.ID);
							resultData.putExtra("senton", senton);
							
							rightButtonPressed();
							break;
						}
							
						case SharedRoute:
						{
							resultData.putExtra("SetRouteFromMessage", true);
							
							resultData.putExtra("contactId", selectedContact.ID);
							resultData.putExtra("senton", SbUtils.dateString(theMessage.SentOn,"yyyyMMddHHmmss"));
							
							// Three parallel lists share one index per waypoint. An empty route
							// produces three empty arrays.
							ArrayList<String>  names 	= new ArrayList<String>();
							ArrayList<Float>   lats 	= new ArrayList<Float>();
							ArrayList<Float>   lons 	= new ArrayList<Float>();
							
							for (MessageWayPoint wpt : theMessage.Route) {
								names.add(wpt.Name);
								lats.add(wpt.Location.Y);
								lons.add(wpt.Location.X);
							}

							resultData.putExtra("waypointNames", 	names.toArray(new String[0]));
							resultData.putExtra("waypointLats", 	lats.toArray(new Float[0]));
							resultData.putExtra("waypointLons", 	lons.toArray(new Float[0]));

							rightButtonPressed();
							break;
						}
						
						case SimpleText:
							break;
					}
				}
			}
		}
	}
	
	private void enableSendButtons(boolean flag) {
		buttonSendMessage.setEnabled(flag);
	}
	
	private void onSendMessageClicked() {
		
		// Trimming makes whitespace-only input count as empty.
		String messText = textNewMessage.getText().toString().trim();
		
		// Check location checkbox
		Boolean attachLocation = checkIncludelocation.isChecked();

		// The checks run in order: nothing to send, then no network, then no GPS fix. The first
		// failing check shows its alert and stops.
		if ((messText.length() == 0) && (attachLocation == false)) {
			sbNaviApplication.showAlertBox(
					this,
					"There is no message to send",
					"Warning",
					"OK");
			
			return;
		}
		
		if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
			sbNaviApplication.showAlertBox(
					this, 
					"There is no network connectivity", 
					"Warning",
					"OK");
			return;
		}
		
		// No GPS fix yet, so there is no location to attach
		if (attachLocation && sbNaviApplication.currentGPSLoation == null) {
			sbNaviApplication.showAlertBox(
					this,
					"Current location is not available",
					"Warning",
					"OK");
			return;
		}
		
		InputMethodManager imm = (InputMethodManager)sbNaviApplication.getAppContext().getSystemService(
			    Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(textNewMessage.getWindowToken(), 0);
		// Sending stays disabled until the success or failure callback re-enables it, which blocks
		// double submissions.
		enableSendButtons(false);
		
		if (attachLocation) {
			// Longitude is passed before latitude.
			conversation.submitNewLocationMessage(messText,
					sbNaviApplication.currentGPSLoation.getLongitude(),
					sbNaviApplication.currentGPSLoation.getLatitude());

		} else {
			conversation.submitNewTextMessage(messText);
		}
	}
	
	
    // Sends the current GPS location together with the typed text
    private void onImHereClicked() {
    	// Does nothing without a GPS fix. Unlike onSendMessageClicked, it checks neither
    	// connectivity nor empty text, so an empty body can be sent with the location.
    	if (sbNaviApplication.currentGPSLoation != null) {
    		InputMethodManager imm = (InputMethodManager) sbNaviApplication.getAppContext()
    				.getSystemService(Context.INPUT_METHOD_SERVICE);
    		
			imm.hideSoftInputFromWindow(textNewMessage.getWindowToken(), 0);
    		
    		String messText = textNewMessage.getText().toString().trim();
    		
    		enableSendButtons(false);
    		
    		conversation.submitNewLocationMessage(messText,
    					sbNaviApplication.currentGPSLoation.getLongitude(),
    					sbNaviApplication.currentGPSLoation.getLatitude());
    	}
    }
}
