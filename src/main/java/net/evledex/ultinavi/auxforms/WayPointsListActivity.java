/*
 * Shows the app-wide way-point list as one grouped table section, with route totals and
 * per-segment details. From here the user can clear the list, add the current location, delete
 * rows, pick a segment to navigate, cycle the routing modes and share the way-points with a
 * contact. Routing, replay and route removal are not done here. Their handlers put an "action"
 * extra into resultData and hand off to the base class's right-button handling through
 * callSuperRightButonPressed, because rightButtonPressed itself is overridden. Edits to the shared
 * way-point list or the navigator route are followed by refreshItems, which rebuilds the section
 * and reloads the table. Sharing goes through a Conversation whose send results come back to this
 * activity as its listener.
 */
package net.evledex.ultinavi.auxforms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.MessageWayPoint;

public class WayPointsListActivity extends TableViewActivity implements ConversationListener {

	/**
	 * Lets the anonymous listeners below refer to the activity, since inside them this is the
	 * listener.
	 */
	private WayPointsListActivity self = this;
	private ImageButton mButtonAddCurrentLocation;
	private ImageButton mButtonDelete;
	private ImageButton mButtonPlay;
	private ImageButton mButtonRouteMode;
	private ImageButton mButtonTurnsPenaltyMode;
	private ImageButton mButtonRemoveRoute;
	private Button mButtonRoute;
	private Button mButtonShareRoute;
	private EditText mEditTextNewNessage;
	
	private GroupedTableDataSection secWaypoints;
	private Conversation socialConversation;
	/**
	 * Row of the way-point whose segment the navigator is following, or -1 until one is found. It
	 * keeps its last value when no row matches, and it is sent as "routeIndex" by the play button.
	 */
	private int activeRouteIndex = -1;
	
	/**
	 * The listeners set in onCreate dereference these fields, so this must run before they are
	 * attached.
	 */
	private void findAllViewsById() {		//called from onCreate()
		mButtonDelete				 = (ImageButton)findViewById(R.id.button_delete);
		mButtonAddCurrentLocation	 = (ImageButton)findViewById(R.id.button_add_current_location);
		mButtonPlay			 	 	 = (ImageButton)findViewById(R.id.button_play);
		mButtonRouteMode		 	 = (ImageButton)findViewById(R.id.button_routemode);
		mButtonTurnsPenaltyMode	 	 = (ImageButton)findViewById(R.id.button_turns_penalty);
		mButtonRemoveRoute		 	 = (ImageButton)findViewById(R.id.button_remove_route);
		mButtonRoute			 	 = (Button)findViewById(R.id.button_route);
		mEditTextNewNessage			 = (EditText)findViewById(R.id.text_newmessage);
		mButtonShareRoute		 	 = (Button)findViewById(R.id.button_share_route);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHeader(R.layout.activity_waypoints_header);
		setFooter(R.layout.activity_way_points_list_footer);
		setButtonLeftText("Back");
		setButtonRightText("Edit");
		setButtonRightVisible(false);
		setMainTitle("Way-Points List");

		findAllViewsById();

		mButtonDelete.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Clearing is refused while hasActiveRoute holds, so the list can't be emptied
				// under a route being navigated.
				if (!hasActiveRoute()) {
					sbNaviApplication.wayPoints.clear();
					self.refreshItems();
					return;
				}
				sbNaviApplication.showAlertBox(self, "Not permitted. Cancel the route first.", "Warning", "OK");
			}
		});
		
		mButtonAddCurrentLocation.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!hasActiveRoute()) {
					// The limit is checked against the count after adding, e.g. 3 way-points are
					// checked as 4.
					if (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size() + 1, true, self)) {
						sbNaviApplication.wayPoints.addCurrentLocationAtStartOrThenAtEndIfPossible();
						self.refreshItems();
					}
					return;
				}
				sbNaviApplication.showAlertBox(self, "Not permitted. Cancel the route first.", "Warning", "OK");
			}
		});

		mButtonPlay.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The base right-button handling carries resultData back with the action and the
				// index of the active row.
				resultData.putExtra("action", "replayroute");
				resultData.putExtra("routeIndex", activeRouteIndex);
				self.callSuperRightButonPressed();
			}
		});

		mButtonRouteMode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Next() advances the stored mode, and the mode is saved at once so the choice
				// persists before the image is updated.
				UserSettings.setDijkstraSearchMode( UserSettings.getDijkstraSearchMode().Next() );
				UserSettings.saveSettings();
				
				updateButtonRoutModeImage();
				informForRoutMode();
			}
		});
		updateButtonRoutModeImage();
		
		mButtonTurnsPenaltyMode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				UserSettings.setDijkstraDirectedTurnsPenaltyMode( UserSettings.getDijkstraDirectedTurnsPenaltyMode().Next() );
				UserSettings.saveSettings();
				
				updateButtonTurnsPenaltyModeImage();
				informForTurnsPenaltyMode();
			}
		});
		updateButtonTurnsPenaltyModeImage();

		mButtonRemoveRoute.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// This checks only for a non-null route, unlike hasActiveRoute, which also
				// requires a non-idle navigator.
				if (sbNaviApplication.navAssistant.route != null) {
					resultData.putExtra("action", "removeroute");
					self.callSuperRightButonPressed();
					return;
				}
				sbNaviApplication.showAlertBox(self, "There is no active route to cancel", "Warning", "OK");
			}
		});
		
		mButtonRoute.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Routing needs a start and an end; with a single way-point the warning is shown
				// instead.
				if (sbNaviApplication.wayPoints.size() >= 2) {
					resultData.putExtra("action", "route");
					self.callSuperRightButonPressed();
					return;
				}
				sbNaviApplication.showAlertBox(self, "You need at least 2 waypoints for routing", "Warning", "OK");
			}
		});
		
		mButtonShareRoute.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onRouteShareClicked();
			}
		});

		tableData.setShowGroups(true);
		// The only section in the table; its null title is replaced by refreshItems.
		secWaypoints = tableData.addSection(null, null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		
		// The delegate makes send results arrive at conversationSendMessageSucceeded or
		// conversationSendMessageFailed.
		socialConversation = new Conversation();
		socialConversation.delegate = this;
		
		refreshItems();
	}
	
	private void informForRoutMode() {
		String modeInfo = String.format("The %s route will be computed", UserSettings.getDijkstraSearchMode() == UserSettings.DijkstraSearchMode.Fastest ? "fastest" : "shortest");
	}
	private void informForTurnsPenaltyMode() {
		UserSettings.DijkstraDirectedTurnsPenaltyMode turnsPenaltyMode = UserSettings.getDijkstraDirectedTurnsPenaltyMode();
		String modeInfo = String.format("");
	}
	private void updateButtonRoutModeImage() {
		UserSettings.DijkstraSearchMode dijkstraSearchMode = UserSettings.getDijkstraSearchMode();
		mButtonRouteMode.setImageResource(dijkstraSearchMode.toImageResId());
	}
	private void updateButtonTurnsPenaltyModeImage() {
		UserSettings.DijkstraDirectedTurnsPenaltyMode turnsPenaltyMode = UserSettings.getDijkstraDirectedTurnsPenaltyMode();
		mButtonTurnsPenaltyMode.setImageResource(turnsPenaltyMode.toImageResId());
	}
	
	/**
	 * Both parts are needed: a route left on an idle navigator, or a running navigator without a
	 * route, does not count as active.
	 */
	private boolean hasActiveRoute() {
		return (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle &&  sbNaviApplication.navAssistant.route != null);
	}

	private void refreshItems()
	{
		// The section is emptied and rebuilt on every call, so repeated refreshes never duplicate
		// rows.
		secWaypoints.empty();
		int numberOfItems = sbNaviApplication.wayPoints.size();
		if (numberOfItems > 0) {
			secWaypoints.mTitle = String.format("%d Way-Points", numberOfItems);
			secWaypoints.mTitleTypefaceStyle = Typeface.NORMAL;
		} else {
			secWaypoints.mTitle = String.format("Way-Points list is empty");
			secWaypoints.mTitleTypefaceStyle = Typeface.ITALIC;
		}
		if (sbNaviApplication.wayPoints.hasRouteInfo()) {
			// Distance is in metres (shown divided by 1000 as km) and time is in seconds, so m/s
			// times 3.6 gives km/h; e.g. 10000 m over 1200 s gives 8.33 × 3.6 = 30.0 km/h.
			double averageSpeed = (sbNaviApplication.wayPoints.getTotalDistance() * 3.6 / sbNaviApplication.wayPoints.getTotalTime());
			secWaypoints.mSubtitle = String.format("Total Distance: %.1fkm\nTotal Time: %s\nTotal Average Speed: %.1fkm/h", sbNaviApplication.wayPoints.getTotalDistance() / 1000.0, SbUtils.timeIntervalString((int)sbNaviApplication.wayPoints.getTotalTime()), averageSpeed);
		} else {
			secWaypoints.mSubtitle = null;
		}
		
		boolean isActiveRoute; 
		String routeDetails;
		CharSequence itemName;
		Boolean isCancellable;
		int iconRouteType;
		int currIdx = 0;
		GroupedTableDataItem item;
		for (MapIcon mi : sbNaviApplication.wayPoints) {
			itemName = mi.name;
			// A row shows details only when the list has route info and this way-point's own
			// segment holds at least one element.
			if (sbNaviApplication.wayPoints.hasRouteInfo() && mi.routeSegment.count() > 0) {
				double averageSpeed = (mi.routeSegment.getTotalDistance() * 3.6 / mi.routeSegment.getTotalEstimatedTime());
				routeDetails = String.format("Route Distance: %.1fkm\nRoute Time: %s\nAverage Speed: %.1fkm/h", mi.routeSegment.getTotalDistance() / 1000.0, SbUtils.timeIntervalString((int)mi.routeSegment.getTotalEstimatedTime()), averageSpeed);		
			} else {
				routeDetails = null;
			}
			isActiveRoute = false;
			// Rows can be deleted only when no route is active, matching the guard on the clear
			// button.
			isCancellable = !hasActiveRoute();
			// The active row is found by reference identity between the navigator's route and this
			// way-point's segment, and its position is recorded for replay.
			if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle && sbNaviApplication.navAssistant.route == mi.routeSegment) {
				isActiveRoute = true;
				activeRouteIndex = currIdx;
			}
			// Stays 0 unless the segment has hasSb4RData.
			iconRouteType = 0;
			if (mi.routeSegment.hasSb4RData)
				iconRouteType = R.drawable.icon_sb4r_alt;
			
			item = secWaypoints.addSimpeItem(itemName, routeDetails, iconRouteType, isActiveRoute);
			
			item.rightImageRes = R.drawable.check_mark_green;
			item.setCanDelete(isCancellable);
			if (mi.isCurrentLocation == true)
				item.setTitleColor(Color.BLUE);
			
			// Links the row back to its MapIcon, which the click and delete handlers read.
			item.userData = mi;
			currIdx++;
		}
		
		reloadData();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Reaches the base class's right-button behaviour, which the override below replaces. The
	 * button handlers call it after storing their action in resultData.
	 */
	private void callSuperRightButonPressed() {
		super.rightButtonPressed();
	}
	
	@Override
	public void rightButtonPressed() {
		String message = String.format("not implemented yet");
		Toast toast = Toast.makeText(sbNaviApplication.getAppContext(), message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemClick(section, item);
		
		if (item.userData != null) {
			MapIcon mi = (MapIcon)item.userData;
			RouteSegment rs = mi.routeSegment;
			
			// The segment of row N runs from way-point N-1 to N, so row 0 has no previous
			// way-point and is skipped. Tapping the segment already being navigated does nothing.
			if (item.rowIndex > 0 && rs != null && rs.count() > 0 && sbNaviApplication.navAssistant.route != mi.routeSegment) {
				MapIcon routeStartWp = sbNaviApplication.wayPoints.get(item.rowIndex - 1);	//the way-point from which this route segment starts
				
				// The state passes through RestartPending while the route is swapped. It is then
				// Running if the segment starts at the current location, and Paused otherwise;
				// e.g. tapping row 2 when way-point 1 is the current location starts running.
				sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRestartPending);
				sbNaviApplication.navAssistant.route = mi.routeSegment;
				if (routeStartWp.isCurrentLocation) {
					sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
				} else {
					sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStatePaused);	
				}
				activeRouteIndex = item.rowIndex;
				refreshItems();
				this.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemDelete(section, item);

		if (item.userData != null) {
			MapIcon mi = (MapIcon)item.userData;
			// Removes the way-point by the object stored in the row, then rebuilds so the counts
			// and the active row are recomputed.
			sbNaviApplication.wayPoints.remove(mi);
			refreshItems();
		}
	}
	@Override
	public int OnGetValueForRadioSelection(GroupedTableDataSection section) {
		return -1;
	}
	
	
	//################################################################################
	//SOCIAL
	//################################################################################
	private void onRouteShareClicked() {
		// Current-location entries are left out of the shared message, so an empty list and a list
		// holding only the current location are both refused.
		if (sbNaviApplication.wayPoints.size() == 0) {
			sbNaviApplication.showAlertBox(self, "You cannot share an empty route", "Warning", "OK");
			return;
		}
		MapIcon firstWaypoint = sbNaviApplication.wayPoints.get(0);
		if (sbNaviApplication.wayPoints.size() == 1 && firstWaypoint.isCurrentLocation) {
			sbNaviApplication.showAlertBox(self, "You cannot share an empty route", "Warning", "OK");
			return;
		}
		ArrayList<SelectionListItem> socialFeedList = Feed.getSharedFeed().toSelectionListItems();
		ListAdapter adaptor = SelectionListItem.getListAdapterWithoutRadios(self, socialFeedList);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Share this Route with:");
		builder.setCancelable(true);
		// which is the clicked row's index and is used to look up the contact in the same shared
		// feed the list was built from, so both must keep the same order.
		builder.setAdapter(adaptor, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				FeedContact contact = Feed.getSharedFeed().get(which);
				shareThisRouteWith(contact.ID);
			}
		});
		AlertDialog alert = builder.create();
		alert.setCanceledOnTouchOutside(true);
		alert.show();
	}
	
	private void shareThisRouteWith(Integer otherSideUserId) {
		// The soft keyboard is hidden before the message is sent.
		InputMethodManager imm = (InputMethodManager)sbNaviApplication.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditTextNewNessage.getWindowToken(), 0);
		
		socialConversation.setUserId(otherSideUserId);
		ArrayList<MessageWayPoint> conversationWaypoints = new ArrayList<MessageWayPoint>();
		// Current-location entries are skipped, and each remaining way-point is sent with its name
		// and mapPos Y before X.
		for (MapIcon wp : sbNaviApplication.wayPoints) {
			if (wp.isCurrentLocation == false) {
				conversationWaypoints.add(new MessageWayPoint(wp.name.toString(), wp.mapPos.Y, wp.mapPos.X));
			}
		}
		// The typed message text goes with the way-points. The field is cleared only on success,
		// so a failed send keeps it.
		socialConversation.submitNewRouteMessage(mEditTextNewNessage.getText().toString(), conversationWaypoints);
	}
	
	//================================================================================================================
	//CONVERSATION LISTENER
	//================================================================================================================

	@Override
	public void conversationUpdatedFromCloud(Conversation conversation) {
	}

	@Override
	public void conversationSendMessageSucceeded(Conversation conversation, ConversationMessage.MessageTypes messageType) {
		mEditTextNewNessage.setText("");
		String alertMessage = "text";
		// Picks the word for the success message; any type other than SharedLocation or
		// SharedRoute reads "text".
		switch (messageType) {
		case SharedLocation:
			alertMessage = "location";
			break;
		case SharedRoute:
			alertMessage = "route";
			break;
		default:
			break;
		}
		alertMessage = String.format("The %s has been shared with your UltiMate", alertMessage);
		sbNaviApplication.showAlertBox(this, alertMessage, "Success", "OK");
	}

	@Override
	public void conversationSendMessageFailed(Conversation conversation, ConversationMessage.MessageTypes messageType, String errorMessage) {
		// The same warning is shown for every failure, and errorMessage is not displayed.
		sbNaviApplication.showAlertBox(self, "Error sharing your route with your UltiMate", "Warning", "OK");
	}
}
