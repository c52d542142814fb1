/*
 * Drives the social screens end to end under Robolectric. Each test first sets up state on the
 * service by calling it directly as Ann or Bob. It then works Ann's feed, conversation and main
 * screens through clicks and dialog answers. Finally it reads back what Bob sees, using the same
 * direct calls. Before each test both users are registered, Ann is signed in with the social
 * singletons cleared and the social data folder emptied, and the location fix is removed. Screens
 * post their work to the main looper, so most actions are followed by idle() before an assertion
 * reads the result.
 */
package net.evledex.ultinavi.social.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.testing.Routes;
import net.evledex.testing.Screens;
import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.auxforms.LoginActivity;
import net.evledex.ultinavi.auxforms.SettingsActivity;
import net.evledex.ultinavi.auxforms.WayPointsListActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.ConversationMessage.MessageTypes;
import net.evledex.ultinavi.social.models.CurrentState;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.StatusTextsCollection;

// Two users registered at the web-service stand-in on this device: Ann uses the screens, Bob answers by his own calls.
@RunWith(RobolectricTestRunner.class)
public class SocialScreensTest {
	/**
	 * Both users share one password; as() sends it with whichever email signs the call.
	 */
	static final String ANN = "ann@mail.example", BOB = "bob@mail.example", PASSWORD = "secret1";
	/**
	 * As JUnit rules, these wrap every test with their own setup and teardown.
	 */
	@Rule public WebService webService = new WebService();
	@Rule public org.junit.rules.TestRule wayPoints = Routes.forgetWayPoints();

	@Before
	public void twoUsers() {
		WebService.register(ANN, PASSWORD, "Ann");
		WebService.register(BOB, PASSWORD, "Bob");
		// Ann is signed in last, so every screen opened afterwards acts as her.
		signIn(ANN);
		sbNaviApplication.currentGPSLoation = null; // no fix yet
	}

	/** The user of the app from now on, with no local social data (the social singletons keep what they loaded). */
	private static void signIn(String email) {
		sbNaviApplication.saveEvledexCredentials(email, PASSWORD);
		// Clearing these singletons is what makes a user swap take effect, since each keeps what
		// it loaded. Without it, the next screen would show the previous user's feed, state and
		// status texts.
		ReflectionHelpers.setStaticField(Feed.class, "sharedFeed", null);
		ReflectionHelpers.setStaticField(CurrentState.class, "standardCurrentState", null);
		ReflectionHelpers.setStaticField(StatusTextsCollection.class, "standardStatusTextsCollection", null);
		// With the cached files gone, the next load has to come from the service. The re-sign-in
		// checks in the mood and status tests rely on this.
		for (File f : sbNaviApplication.getSocialDataDirFile().listFiles()) f.delete();
	}

	/**
	 * Signs a direct service call as the given user and returns its result string. Example:
	 * as(BOB, SocialSetStatus, "status", "Driving") sends six entries: email, Bob's address,
	 * password, the shared password, status, Driving.
	 */
	private static String as(String email, EvledexHttpProtocolVerb verb, Object... kv) {
		// copyOf grows the four fixed entries to 4 + kv.length, padding with nulls that the next
		// line overwrites with kv.
		Object[] all = Arrays.copyOf(new Object[] {"email", email, "password", PASSWORD}, 4 + kv.length);
		System.arraycopy(kv, 0, all, 4, kv.length);
		// The result is cast to String, so a verb whose result is not a String would throw
		// ClassCastException here.
		return (String) WebService.call(verb, false, all).payload.get("result");
	}

	/**
	 * Builds the feed as that user sees it on the service, separate from the app's shared Feed.
	 * With two users, entry 0 is the other user; for example, feedOf(BOB).get(0).ID is Ann's id.
	 */
	private static Feed feedOf(String email) {
		Feed f = new Feed();
		f.loadFromXmlString(as(email, EvledexHttpProtocolVerb.SocialGetFeed));
		return f;
	}

	/**
	 * with is the other user's id. The tests read entry 0 or entry 1 of the result, depending on
	 * how many messages came before.
	 */
	private static Conversation conversationOf(String email, int with) {
		Conversation c = new Conversation();
		c.loadFromXmlString(as(email, EvledexHttpProtocolVerb.SocialGetConversation, "userid", with));
		return c;
	}

	/**
	 * Runs everything queued on the main looper, so posted loads and dialog callbacks finish
	 * before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static SocialFeedActivity openFeed() {
		// setup() takes the activity through create, start and resume; the following idle() lets
		// the loads it posted finish.
		SocialFeedActivity a = Robolectric.buildActivity(SocialFeedActivity.class, new Intent(sbNaviApplication.getAppContext(), SocialFeedActivity.class)).setup().get();
		idle();
		return a;
	}

	/** The table row titled title, or null. */
	private static View row(Activity a, String title) {
		ListView list = a.findViewById(R.id.list_view);
		// Each row is built fresh from the adapter instead of taken from the list's children, so
		// rows need not be laid out. Rows without a title view are skipped, and the first match
		// wins.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View v = list.getAdapter().getView(i, null, list);
			TextView t = v.findViewById(R.id.textView_Title);
			if (t != null && t.getText().toString().equals(title)) return v;
		}
		return null;
	}

	private static String subtitle(View row) {
		return ((TextView) row.findViewById(R.id.textView_Subtitle)).getText().toString();
	}

	/** Opens the conversation of the feed row titled title, as a tap does. */
	private static SocialConversationActivity openConversation(SocialFeedActivity feed, String title) {
		// Feed titles carry the unread count, e.g. "Bob (1)". The click only records the started
		// intent, so the next lines build the conversation activity from that intent.
		row(feed, title).findViewById(R.id.tableRow_container).performClick();
		Intent i = shadowOf(feed).getNextStartedActivity();
		assertEquals(SocialConversationActivity.class.getName(), i.getComponent().getClassName());
		SocialConversationActivity c = Robolectric.buildActivity(SocialConversationActivity.class, i).setup().get();
		idle();
		return c;
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Expects the latest dialog's view to be the EditText itself. The text is set before the
	 * positive click so the dialog reads it on click.
	 */
	private static void answer(String text) {
		((EditText) shadowOf(dialog()).getView()).setText(text);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static Location fix(double lat, double lon) {
		Location l = new Location("gps");
		l.setLatitude(lat);
		l.setLongitude(lon);
		return l;
	}

	@Test
	public void theFeedShowsMyStateAndMyUltiMatesWithTheirUnreadMessages() {
		as(ANN, EvledexHttpProtocolVerb.SocialSetStatus, "status", "At work");
		as(ANN, EvledexHttpProtocolVerb.SocialSetMood, "mood", "cool");
		as(BOB, EvledexHttpProtocolVerb.SocialSetStatus, "status", "Driving");
		// Sets Ann's own status and mood, plus one unread text from Bob to Ann (entry 0 of Bob's
		// feed).
		as(BOB, EvledexHttpProtocolVerb.SocialSendMessage, "useridslist", String.valueOf(feedOf(BOB).get(0).ID), "msgtype", "text", "body", "Hi Ann");

		SocialFeedActivity a = openFeed();
		assertEquals("At work", a.buttonMyStatusText.getText().toString());
		// The mood icon is the top compound drawable: index 1 of left, top, right, bottom.
		assertEquals(R.drawable.icon_mood_cool, shadowOf(a.buttonMyMood.getCompoundDrawables()[1]).getCreatedFromResId());
		// The row title gains "(1)" for the one unread message, and the subtitle shows Bob's
		// status.
		assertEquals("Driving", subtitle(row(a, "Bob (1)")));
		assertEquals(1, Feed.getSharedFeed().getTotalNumberOfUnreadMessages());
	}

	@Test
	public void myMoodIsSetAtTheServiceAndShowsInMyUltiMatesFeed() {
		SocialFeedActivity a = openFeed();
		a.buttonMyMood.performClick();
		shadowOf(dialog()).clickOnItem(3); // Cool
		idle();
		// The mood code is checked both in Ann's local state and in Bob's view from the service.
		assertEquals("cool", CurrentState.getStandardCurrentState().MyMoodCode);
		assertEquals("cool", feedOf(BOB).get(0).MoodCode);

		signIn(ANN); // nothing kept locally: the state comes back from the service
		openFeed();
		assertEquals("cool", CurrentState.getStandardCurrentState().MyMoodCode);
	}

	@Test
	public void aStatusOfAtMost15CharactersIsSetAndALongerOneRefused() {
		SocialFeedActivity a = openFeed();
		a.buttonMyStatus.performClick(); // no saved texts yet: straight to typing one
		// This text is 16 characters, one over the limit, so the refusal dialog appears and
		// nothing is sent.
		answer("On my way home!!");
		assertEquals("Status text was too long!", shadowOf(dialog()).getMessage().toString());
		// Bob still sees an empty status, which shows the refused text never reached the service.
		assertEquals("", feedOf(BOB).get(0).Status);

		a.buttonMyStatus.performClick();
		// With its spaces this is 17 characters, but it is trimmed to 15 and accepted, so trimming
		// happens before the length check.
		answer(" On my way home! ");
		assertEquals("On my way home!", a.buttonMyStatusText.getText().toString());
		assertEquals("On my way home!", feedOf(BOB).get(0).Status);

		// Signing in again empties local data, so the text shown next must come from the service.
		signIn(ANN);
		assertEquals("On my way home!", openFeed().buttonMyStatusText.getText().toString());
	}

	@Test
	public void myLocationIsSharedWithTheUltiMatesITick() {
		SocialFeedActivity a = openFeed();
		a.buttonImHere.performClick();
		// Without a fix, sharing stops at this message before any contact list appears.
		assertEquals("There is no known location for your device at the moment", shadowOf(dialog()).getMessage().toString());

		sbNaviApplication.currentGPSLoation = fix(37.9838, 23.7275);
		a.buttonImHere.performClick();
		idle();
		// Three dialogs follow in turn: tick contacts, confirm, then type the note that travels as
		// the message body.
		ListView contacts = dialog().getListView();
		shadowOf(contacts).performItemClick(0); // Bob
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		answer("At the station");
		assertEquals("Your location was shared with your UltiMate", shadowOf(dialog()).getMessage().toString());

		assertEquals(Integer.valueOf(1), feedOf(BOB).get(0).Unread);
		ConversationMessage m = conversationOf(BOB, feedOf(BOB).get(0).ID).get(0);
		assertEquals(MessageTypes.SharedLocation, m.MessageType);
		assertEquals("At the station", m.Body);
		// Y holds the latitude and X the longitude; both are compared within 1e-4 degrees.
		assertEquals(37.9838, m.Location.Y, 1e-4);
		assertEquals(23.7275, m.Location.X, 1e-4);
	}

	@Test
	public void inviteRecommendAndShareALinkStartTheirIntents() {
		// A fix is set before opening the feed so the share link below has coordinates.
		sbNaviApplication.currentGPSLoation = fix(37.9838, 23.7275);
		SocialFeedActivity a = openFeed();
		a.buttonUltimatesAdd.performClick();
		// Adding UltiMates asks for confirmation first; confirming opens the invite page with an
		// ACTION_VIEW intent.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("https://www.navimaker.example/account/ultimates/invite", i.getDataString());

		a.buttonRecommend.performClick();
		// Recommend and share start a chooser, so the SEND intent under test is the chooser's
		// EXTRA_INTENT.
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("https://navimaker.example/redeem/"));

		a.buttonSharing.performClick();
		send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// Coordinates are written with six decimals, e.g. 37.9838 becomes 37.983800.
		assertEquals("UltiNavi: I'm here! https://rp.navimaker.example/at/37.983800/23.727500", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void aConversationIsReadAndAnsweredWithMyLocation() {
		// Entry 0 of Bob's feed is Ann; her id addresses the message here and the conversation
		// later.
		int ann = feedOf(BOB).get(0).ID;
		as(BOB, EvledexHttpProtocolVerb.SocialSendMessage, "useridslist", String.valueOf(ann), "msgtype", "text", "body", "Hi Ann");
		SocialFeedActivity feed = openFeed();
		SocialConversationActivity c = openConversation(feed, "Bob (1)");
		assertEquals("Bob", c.getMainTitle().toString());
		// row() also works on the conversation list, since it uses the same list and title ids.
		assertTrue(row(c, "Hi Ann") != null);
		// Opening the conversation marks it read both in the shared Feed and on the service.
		assertEquals(0, Feed.getSharedFeed().getTotalNumberOfUnreadMessages());
		assertEquals(Integer.valueOf(0), feedOf(ANN).get(0).Unread);

		sbNaviApplication.currentGPSLoation = fix(38.9, 22.43);
		c.textNewMessage.setText("Hello Bob");
		// With the box ticked, the text goes out as a SharedLocation message carrying the current
		// fix.
		c.checkIncludelocation.setChecked(true);
		c.buttonSendMessage.performClick();
		idle();
		assertEquals("Your location message was delivered", shadowOf(dialog()).getMessage().toString());
		assertTrue(row(c, "Hello Bob") != null);

		assertEquals(Integer.valueOf(1), feedOf(BOB).get(0).Unread);
		// Index 1, because Bob's own "Hi Ann" is message 0.
		ConversationMessage m = conversationOf(BOB, ann).get(1);
		assertEquals(MessageTypes.SharedLocation, m.MessageType);
		assertEquals("Hello Bob", m.Body);
		assertEquals(38.9, m.Location.Y, 1e-4);
	}

	@Test
	public void theMainScreenPollsTheFeedShowsUnreadMessagesAndALongPressSharesMyLocation() throws Exception {
		as(BOB, EvledexHttpProtocolVerb.SocialSendMessage, "useridslist", String.valueOf(feedOf(BOB).get(0).ID), "msgtype", "text", "body", "Hi Ann");
		MainActivity main = Start.mainScreen();
		ImageButton social = main.findViewById(R.id.button_social);
		assertEquals(R.drawable.button_social, shadowOf(social.getDrawable()).getCreatedFromResId());
		Start.run(2500); // the first check, 2 s after the start
		assertEquals(R.drawable.button_social_notification, shadowOf(social.getDrawable()).getCreatedFromResId());

		Start.gpsFix(44.0011, 11.0006, 0, 0);
		// A long press on the social button starts the same contact, confirm and note dialogs as
		// the feed's share button.
		social.performLongClick();
		idle();
		shadowOf(dialog().getListView()).performItemClick(0); // Bob
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		answer("Near Main Street");
		// The confirmation shows up later than one idle(), hence the wait on its message text.
		Screens.waitFor(() -> shadowOf(dialog()).getMessage().toString().startsWith("Your location was shared"));
		// Index 1, because Bob's earlier text is message 0.
		ConversationMessage m = conversationOf(BOB, feedOf(BOB).get(0).ID).get(1);
		assertEquals(MessageTypes.SharedLocation, m.MessageType);
		assertEquals("Near Main Street", m.Body);
		assertEquals(44.0011, m.Location.Y, 1e-4);
	}

	@Test
	public void afterSigningInFromSettingsTheSocialButtonListsMyUltiMates() throws Exception {
		as(BOB, EvledexHttpProtocolVerb.SocialSetStatus, "status", "Driving");
		sbNaviApplication.saveEvledexCredentials(null, null); // the app starts signed out
		MainActivity main = Start.mainScreen();
		// Login is reached through settings, as a user would, and success is judged by the start
		// of the shown message.
		Screens.click(main, R.id.button_settings);
		SettingsActivity settings = Screens.next(main, SettingsActivity.class);
		Screens.click(settings, "User Account");
		LoginActivity login = Screens.next(settings, LoginActivity.class);
		((EditText) login.findViewById(R.id.edit_email)).setText(ANN);
		((EditText) login.findViewById(R.id.edit_password)).setText(PASSWORD);
		Screens.click(login, R.id.button_login);
		Screens.waitFor(() -> Screens.message().startsWith("you have been successfully logged-in"));

		Screens.click(main, R.id.button_social);
		SocialFeedActivity feed = Screens.next(main, SocialFeedActivity.class);
		idle();
		// There is no "(n)" suffix here, since Bob set a status but sent no message.
		assertEquals("Driving", subtitle(row(feed, "Bob")));
	}

	@Test
	public void aRouteSharedFromTheWaypointsListOpensOnTheUltiMatesMainScreen() throws Exception {
		MainActivity main = Start.mainScreen();
		Start.run(2500); // the feed's first check: my UltiMates
		String mainStreet = Routes.addWayPoint(11.0006, 44.0011).name.toString(); // Main Street, its places and [44 00' 3.6", 11 00' 2.2"]
		String oak = Routes.addWayPoint(11.0031, 44.0027).name.toString();
		Screens.click(main, R.id.button_waypointslist);
		WayPointsListActivity list = Screens.next(main, WayPointsListActivity.class);
		((EditText) list.findViewById(R.id.text_newmessage)).setText("To Oak Street");
		Screens.click(list, R.id.button_share_route);
		Screens.choose(0); // Bob
		assertEquals("The route has been shared with your UltiMate", Screens.message());

		// Bob takes over on the same device, so his feed must load fresh from the service.
		signIn(BOB);
		Screens.click(main, R.id.button_social);
		SocialFeedActivity feed = Screens.next(main, SocialFeedActivity.class);
		idle();
		// The shared route counts as one unread message, hence "Ann (1)".
		SocialConversationActivity c = openConversation(feed, "Ann (1)");
		row(c, "To Oak Street").findViewById(R.id.tableRow_container).performClick();
		// The route reaches the main screen only after each screen returns to the one that started
		// it.
		Screens.returnTo(feed, c);
		Screens.returnTo(main, feed);
		assertEquals(3, sbNaviApplication.wayPoints.size()); // after the current location
		// Each imported waypoint name is its original name, then a line with the sender's name,
		// then further lines.
		assertTrue(sbNaviApplication.wayPoints.get(1).name.toString(), sbNaviApplication.wayPoints.get(1).name.toString().startsWith(mainStreet + "\nAnn\n"));
		assertTrue(sbNaviApplication.wayPoints.get(2).name.toString().startsWith(oak + "\nAnn\n"));
	}

	@Test
	public void aRouteFromAMessageWhoseSenderIsNotInMyFeedOpensWithAnEmptySenderLine() throws Exception {
		MainActivity main = Start.mainScreen();
		Screens.click(main, R.id.button_social);
		SocialFeedActivity feed = Screens.next(main, SocialFeedActivity.class);
		// Builds the result that the feed returns for a route message. Contact 12345 is not in
		// Ann's feed, so no sender name can be found.
		Intent route = new Intent().putExtra("SetRouteFromMessage", true).putExtra("contactId", 12345).putExtra("senton", "20240102030405")
				.putExtra("waypointNames", new String[] {"A", "B"})
				.putExtra("waypointLats", new Float[] {44.0011f, 44.0027f}).putExtra("waypointLons", new Float[] {11.0006f, 11.0031f}); // Main and Oak Street
		// The result is delivered to the main screen as the feed's activity result, skipping the
		// conversation screen.
		shadowOf(main).receiveResult(feed.getIntent(), Activity.RESULT_OK, route);
		idle();
		assertEquals(3, sbNaviApplication.wayPoints.size()); // after the current location
		// The sender line is empty, and the senton stamp in yyyyMMddHHmmss form comes out as
		// dd/MM/yyyy HH:mm:ss on the third line.
		assertEquals("A\n\n02/01/2024 03:04:05", sbNaviApplication.wayPoints.get(1).name.toString());
		assertTrue(sbNaviApplication.wayPoints.get(2).name.toString().startsWith("B\n\n"));
	}
}
