package net.evledex.ultinavi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import java.util.ArrayList;
import net.evledex.lda.LDAMainActivity;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.surveys.MetpexJourneysActivity;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.auxforms.SettingsActivity;
import net.evledex.ultinavi.auxforms.WayPointsListActivity;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.DashboardActivity;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.activities.SocialFeedActivity;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.social.models.StatusTextsCollection;

/**
 * Main map screen. The code here manages the weather buttons, the nav assistant button and the
 * recording indicator. It also starts the auxiliary screens and handles sharing the device
 * location with feed contacts.
 */
public class MainActivity extends Activity
        implements EvledexLocationListenerDelegate, MapIconsCollectionListener, RouteRequestListener, NavAssistantListener, RouteReplayerDelegate, TimeoutControllerListener, EvledexRoutesRecorderListener, StatisticsProcessorListener,

        NmeaParserListener, SurfaceHolder.Callback,

        ConversationListener,

        EvledexHttpProtocolDelegate,

        TrafficAlertTilesListener,
        TrafficAlertsSubscriberListener,

        FeedListener {

    private ImageButton buttonNavAssistant;
    private ImageButton buttonVolume;
    private ImageButton buttonWeather;
    private ImageButton buttonWeatherSun;
    private ImageButton buttonWeatherRain;
    private ImageButton buttonWeatherSnow;
    private ImageButton buttonWeatherDanger;

    private ImageView imageEvledexDataRecording;

    private Conversation socialConversation;

    private EvledexHttpProtocol evledexProtocol;
    private String evledexUserEmailAddress;
    private String evledexUserPassword;

    private boolean mWeatherButtonsVisible;
    private boolean mNavAssistantVisible;

    Location gpsLocation;

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void setWeatherButtonsVisible(final boolean aVisible) {
        // Acts only when the requested state differs from the current one, so repeated calls do
        // not restart the fade. The flag changes before the animation runs, so updateWeatherButton
        // already sees the target state during a fade.
        if (mWeatherButtonsVisible != aVisible) {
            mWeatherButtonsVisible = aVisible;
            if (mWeatherButtonsVisible) {
                // Fade out the simple weather button:
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setStartOffset(0);
                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden only once the fade-out ends, or the button would vanish at once.
                        // INVISIBLE keeps its layout space, so the other buttons do not shift.
                        buttonWeather.setVisibility(View.INVISIBLE);
                    }
                });
                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(anim);
                // Any running fade is cleared first, so a quick toggle replaces it instead of
                // stacking on it.
                buttonWeather.clearAnimation();
                buttonWeather.setAnimation(animSet);

                // Fade in each weather button separately:
                buttonWeatherSun.setVisibility(View.VISIBLE);
                buttonWeatherRain.setVisibility(View.VISIBLE);
                buttonWeatherSnow.setVisibility(View.VISIBLE);
                buttonWeatherDanger.setVisibility(View.VISIBLE);

                anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setStartOffset(0);
                anim.setDuration(500);

                // One AnimationSet drives all four buttons, so they fade in with the same timing.
                animSet = new AnimationSet(true);
                animSet.addAnimation(anim);

                buttonWeatherSun.clearAnimation();
                buttonWeatherSun.setAnimation(animSet);
                buttonWeatherRain.clearAnimation();
                buttonWeatherRain.setAnimation(animSet);
                buttonWeatherSnow.clearAnimation();
                buttonWeatherSnow.setAnimation(animSet);
                buttonWeatherDanger.clearAnimation();
                buttonWeatherDanger.setAnimation(animSet);
            } else {
                // Fade in the simple weather button and fade out the weather buttons separately:
                buttonWeather.setVisibility(View.VISIBLE);

                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setStartOffset(0);
                anim.setDuration(500);

                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(anim);

                buttonWeather.clearAnimation();
                buttonWeather.setAnimation(animSet);

                anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setStartOffset(0);
                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // All four are hidden together when the shared fade-out finishes.
                        buttonWeatherSun.setVisibility(View.INVISIBLE);
                        buttonWeatherRain.setVisibility(View.INVISIBLE);
                        buttonWeatherSnow.setVisibility(View.INVISIBLE);
                        buttonWeatherDanger.setVisibility(View.INVISIBLE);
                    }
                });
                animSet = new AnimationSet(true);
                animSet.addAnimation(anim);

                buttonWeatherSun.clearAnimation();
                buttonWeatherSun.setAnimation(animSet);
                buttonWeatherRain.clearAnimation();
                buttonWeatherRain.setAnimation(animSet);
                buttonWeatherSnow.clearAnimation();
                buttonWeatherSnow.setAnimation(animSet);
                buttonWeatherDanger.clearAnimation();
                buttonWeatherDanger.setAnimation(animSet);

            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateWeatherButton() {
        // The recorder state decides visibility without animation. Idle hides every weather
        // button. Recording and Paused show either the single button or the four choices,
        // following mWeatherButtonsVisible.
        switch (sbNaviApplication.evledexRoutesRecorder.state()) {
            case EvledexRecorderStateIdle:
                buttonWeather.setVisibility(View.INVISIBLE);
                buttonWeatherSun.setVisibility(View.INVISIBLE);
                buttonWeatherRain.setVisibility(View.INVISIBLE);
                buttonWeatherSnow.setVisibility(View.INVISIBLE);
                buttonWeatherDanger.setVisibility(View.INVISIBLE);
                break;

            case EvledexRecorderStateRecording:
                if (mWeatherButtonsVisible) {
                    buttonWeather.setVisibility(View.INVISIBLE);
                    buttonWeatherSun.setVisibility(View.VISIBLE);
                    buttonWeatherRain.setVisibility(View.VISIBLE);
                    buttonWeatherSnow.setVisibility(View.VISIBLE);
                    buttonWeatherDanger.setVisibility(View.VISIBLE);
                } else {
                    buttonWeather.setVisibility(View.VISIBLE);
                    buttonWeatherSun.setVisibility(View.INVISIBLE);
                    buttonWeatherRain.setVisibility(View.INVISIBLE);
                    buttonWeatherSnow.setVisibility(View.INVISIBLE);
                    buttonWeatherDanger.setVisibility(View.INVISIBLE);
                }
                break;

            case EvledexRecorderStatePaused:
                if (mWeatherButtonsVisible) {
                    buttonWeather.setVisibility(View.INVISIBLE);
                    buttonWeatherSun.setVisibility(View.VISIBLE);
                    buttonWeatherRain.setVisibility(View.VISIBLE);
                    buttonWeatherSnow.setVisibility(View.VISIBLE);
                    buttonWeatherDanger.setVisibility(View.VISIBLE);
                } else {
                    buttonWeather.setVisibility(View.VISIBLE);
                    buttonWeatherSun.setVisibility(View.INVISIBLE);
                    buttonWeatherRain.setVisibility(View.INVISIBLE);
                    buttonWeatherSnow.setVisibility(View.INVISIBLE);
                    buttonWeatherDanger.setVisibility(View.INVISIBLE);
                }
                break;
        }
        switch (sbNaviApplication.evledexRoutesRecorder.state()) {
            case EvledexRecorderStateIdle:
                // Resource id 0 clears the indicator image while the recorder is idle.
                imageEvledexDataRecording.setImageResource(0);
                break;

            case EvledexRecorderStateRecording:
                imageEvledexDataRecording.setImageResource(R.drawable.button_grey_rec);
                break;

            case EvledexRecorderStatePaused:
                imageEvledexDataRecording.setImageResource(R.drawable.button_pause);
                break;
        }


        updateAlwaysOn();
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void setCurrentWeather(UserSettings.WeatherConditions aCurrentWeather) {
        // The setting is saved only when it changes, so a call with the current value writes
        // nothing. The button icon is still set below, so such a call just refreshes the image.
        if (UserSettings.getWeatherConditions() != aCurrentWeather) {
            UserSettings.setWeatherConditions(aCurrentWeather);
            UserSettings.saveSettings();
        }

        // A value not listed here leaves the current icon unchanged.
        switch (aCurrentWeather) {
            case Sunshine:
                buttonWeather.setImageResource(R.drawable.icon_sun);
                break;
            case Rain:
                buttonWeather.setImageResource(R.drawable.icon_rain);
                break;
            case Snow:
                buttonWeather.setImageResource(R.drawable.icon_snow);
                break;
            case Dangerous:
                buttonWeather.setImageResource(R.drawable.icon_danger);
                break;
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void toggleWeatherButtonsVisible() {
        if (mWeatherButtonsVisible) setWeatherButtonsVisible(false);
        else setWeatherButtonsVisible(true);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void restoreNavAssistantVisible() {
        // Applies the stored flag directly with no fade, unlike setNavAssistantVisible.
        if (mNavAssistantVisible) buttonNavAssistant.setVisibility(View.VISIBLE);
        else buttonNavAssistant.setVisibility(View.INVISIBLE);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void setNavAssistantVisible(boolean aVisible) {
        // Same guard as the weather buttons: no change means no animation. The flag is updated
        // before the fade starts.
        if (mNavAssistantVisible != aVisible) {
            mNavAssistantVisible = aVisible;

            if (mNavAssistantVisible) {
                buttonNavAssistant.setVisibility(View.VISIBLE);

                // Fade it in:
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setStartOffset(0);
                anim.setDuration(500);

                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(anim);

                buttonNavAssistant.clearAnimation();
                buttonNavAssistant.setAnimation(animSet);
            } else {
                // Fade it out:
                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setStartOffset(0);
                anim.setDuration(500);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Hidden only after the 500 ms fade-out, so the fade stays visible.
                        buttonNavAssistant.setVisibility(View.INVISIBLE);
                    }
                });
                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(anim);

                buttonNavAssistant.clearAnimation();
                buttonNavAssistant.setAnimation(animSet);
            }
        }
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void updateVolumeButtonImage() {
        // Indexes 0 to 3 each have their own image. Any other value, negative or above 3, shows
        // the speaker_volume_4 image.
        int vol = UserSettings.getAudioVolumeIndex();
        int resId;
        switch (vol) {
            case 0:
                resId = R.drawable.speaker_volume_0;
                break;
            case 1:
                resId = R.drawable.speaker_volume_1;
                break;
            case 2:
                resId = R.drawable.speaker_volume_2;
                break;
            case 3:
                resId = R.drawable.speaker_volume_3;
                break;
            default:
                resId = R.drawable.speaker_volume_4;
                break;
        }
        buttonVolume.setImageResource(resId);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showSearchRoadsActivity() {
        Intent intent = new Intent(this, SearchRoadsActivity.class);

        // The map center and zoom come from static fields of OpenGLView.
        double lon = OpenGLView.mapCenterX;
        double lat = OpenGLView.mapCenterY;
        int zoom = OpenGLView.modelCurrentZoom;

        // Fall back to the map center when there is no GPS location
        double lon2;
        double lat2;
        if (gpsLocation != null) {
            lon2 = gpsLocation.getLongitude();
            lat2 = gpsLocation.getLatitude();
        } else {
            lon2 = lon;
            lat2 = lat;
        }

        // The receiving activity reads extras by these exact names, so renaming a key means
        // changing it there as well.
        intent.putExtra("curGPSlon", lon2);
        intent.putExtra("curGPSlat", lat2);
        intent.putExtra("curMapCenterLon", lon);
        intent.putExtra("curMapCenterLat", lat);
        intent.putExtra("curMapZoom", zoom);

        // The request code is the class hash made non-negative. onActivityResult can tell which
        // screen returned by computing the same expression, which stays stable within one process.
        startActivityForResult(intent, Math.abs(SearchRoadsActivity.class.hashCode()));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showSettingsActivity(Boolean aShowActivationScreen) {
        Intent intent = new Intent(this, SettingsActivity.class);

        intent.putExtra("showActivationScreen", aShowActivationScreen);

        startActivityForResult(intent, Math.abs(SettingsActivity.class.hashCode()));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showWayPointsListActivity() {
        Intent intent = new Intent(this, WayPointsListActivity.class);

        startActivityForResult(intent, Math.abs(WayPointsListActivity.class.hashCode()));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showEvledexDataActivity() {
        Intent intent = new Intent(this, EvledexDataActivity.class);

        startActivityForResult(intent, Math.abs(EvledexDataActivity.class.hashCode()));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showDashboardActivity() {
        // Started without a request code, so no result comes back to this activity.
        Intent intent = new Intent(this, DashboardActivity.class);

        startActivity(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showMetpexActivity() {
        Intent intent = new Intent(this, MetpexJourneysActivity.class);
        startActivity(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showLDActivity() {
        Intent intent = new Intent(this, LDAMainActivity.class);
        startActivity(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showSocialFeedActivity() {
        Intent intent = new Intent(this, SocialFeedActivity.class);

        startActivityForResult(intent, Math.abs(SocialFeedActivity.class.hashCode()));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void onSocialLongPressed() {
        // Without a known location no contact picker is shown, only a warning.
        if (sbNaviApplication.currentGPSLoation != null) {
            Point2D pt = new Point2D();
            // Coordinates are narrowed to float. Near 24 degrees one float step is about 1.9e-6
            // degrees, roughly 0.2 m of latitude.
            pt.X = (float) sbNaviApplication.currentGPSLoation.getLongitude();
            pt.Y = (float) sbNaviApplication.currentGPSLoation.getLatitude();

            this.selectFromUltiMatesToShareLocation(pt);
        } else {
            // Shown instead of the contact picker when no location is known.
            sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void shareMyLocation(Integer anUserID) {
        // Only the Offline status stops the send. Any other connectivity status goes ahead.
        if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
            sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");
            return;
        }

        String msg = "I'm here!";
        if (sbNaviApplication.currentGPSLoation != null) {
            // The conversation is pointed at anUserID before submitting, so the message is sent
            // within that user's conversation.
            socialConversation.setUserId(anUserID);
            socialConversation.submitNewLocationMessage(msg, sbNaviApplication.currentGPSLoation.getLongitude(), sbNaviApplication.currentGPSLoation.getLatitude());
        } else {
            // The connectivity check above runs first, so when offline this warning never appears.
            sbNaviApplication.showAlertBox(this, "No GPS location found", "Warning", "OK");
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void doShareMyLocation(ArrayList<Integer> anUserIDs, Point2D aPointLocation, String aText) {
        if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
            sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");
            return;
        }

        // Parameters are cleared before each request is built, so values from an earlier call on
        // this shared protocol object are not sent again.
        evledexProtocol.clearParameters();

        evledexProtocol.clearParameters();
        evledexProtocol.addParameter("email", evledexUserEmailAddress);
        evledexProtocol.addParameter("password", evledexUserPassword);
        // IDs are joined with ";", so [12, 7, 30] becomes "12;7;30". The same string is stored in
        // UserData and also sent as a parameter.
        String userIds = TextUtils.join(";", anUserIDs);
        evledexProtocol.UserData = userIds;
        evledexProtocol.addParameter("useridslist", userIds);
        evledexProtocol.addParameter("msgtype", ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
        evledexProtocol.addParameter("body", aText);
        // Point2D keeps longitude in X and latitude in Y, so loclat takes Y and loclon takes X.
        evledexProtocol.addParameter("loclat", aPointLocation.Y);
        evledexProtocol.addParameter("loclon", aPointLocation.X);

        evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void shareMyLocation(final ArrayList<Integer> anUserIDs, final Point2D aPointLocation) {
        sbNaviApplication.showAlertBox(this, "Message:", "Send a Message", "OK", "Cancel", null, true, "",
                new AlertDialogDelegate() {
                    @Override
                    public void alertDialogFinished(DialogInterface dialog, int which, Boolean okWasClicked, Boolean cancelWasClicked, String aText) {
                        if (okWasClicked) {
                            if (aText.trim().length() > 0) {
                                StatusTextsCollection.getStandardStatusTextsCollection().add(aText.trim());
                                StatusTextsCollection.getStandardStatusTextsCollection().save();

                                doShareMyLocation(anUserIDs, aPointLocation, aText.trim());
                            }
                        } else if (!cancelWasClicked) {
                            doShareMyLocation(anUserIDs, aPointLocation, "I'm here!");
                        }
                    }
                }
                , 0, R.drawable.icon_info);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void selectFromUltiMatesToShareLocation(final Point2D aPointLocation) {
        final ArrayList<SelectionListItem> contactsItems = Feed.getSharedFeed().toSelectionListItems();

        AlertDialog.Builder select_dialog_builder = new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault_Light_Dialog));
        select_dialog_builder.setTitle("Share My Location with:");
        select_dialog_builder.setCancelable(true);

        ListAdapter mAdapter = SelectionListItem.getListAdapterForMultipleChoices(this, contactsItems);

        select_dialog_builder.setPositiveButton("Share", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                final ArrayList<Integer> userIDs = new ArrayList<Integer>();
                // Each item's userData is cast to FeedContact, so every item from the feed must
                // carry one.
                for (SelectionListItem item : contactsItems) {
                    if (item.checked) {
                        userIDs.add(((FeedContact) item.userData).ID);
                    }
                }
                // With no contact checked, Share just closes the dialog and nothing is sent.
                if (userIDs.size() > 0) {
                    shareMyLocation(userIDs, aPointLocation);
                }
            }
        });

        select_dialog_builder.setNegativeButton("Cancel", null);

        // The adapter gets no click listener here, because row clicks are handled by the listener
        // set on the dialog's ListView after create().
        select_dialog_builder.setAdapter(mAdapter, null);

        AlertDialog select_dialog = select_dialog_builder.create();
        select_dialog.setCanceledOnTouchOutside(true);
        // Rows must not take focus, or the list would not get row clicks. Multiple-choice mode
        // lets each row toggle its own check. The listener below then copies that state into
        // contactsItems, which the Share button reads. Each row view is cast to CheckedTextView,
        // and row index i is used directly as an index into contactsItems.
        select_dialog.getListView().setItemsCanFocus(false);
        select_dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        select_dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view, int i, long l) {
                CheckedTextView obj = (CheckedTextView) view;
                contactsItems.get(i).checked = obj.isChecked();
            }
        });

        select_dialog.show();
    }


    // ConversationListener:
    @Override
    public void conversationSendMessageSucceeded(Conversation aConversation, ConversationMessage.MessageTypes aMsgType) {
        // Shown for every successful send, whatever the message type.
        sbNaviApplication.showAlertBox(this, "Your location was shared with your UltiMate", "Information", "OK");
    }


}
