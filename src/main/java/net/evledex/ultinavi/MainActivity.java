/*
 * Runs the main map screen: an OpenGL map view, a transparent SurfaceView for labels that its own
 * thread keeps redrawing, and overlay buttons for navigation, replay, recording, weather, social
 * and settings. Position fixes come from the platform listener, the USB NMEA parser or the route
 * replayer, and all of them end in inThreadLocationUpdate on the UI thread. That method may snap a
 * fix to a road, then feeds navigation, statistics, the recorder, the map pointer and the drive
 * buttons. Routing starts in routeWayPointsList, may wait for a traffic-data HTTP reply, and ends
 * in onRouteRequestFinished. Most shared state sits in static fields of sbNaviApplication, whose
 * delegates onCreate points at this activity.
 */
package net.evledex.ultinavi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import net.evledex.crypto.AESCryptography;
import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.lda.LDAMainActivity;
import net.evledex.lda.LDAsource;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.nmea.NmeaParser;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.RoutingSegmentInfo;
import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.sb4r.models.TrafficAlertTilesCollection;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriber;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.surveys.MetpexJourneysActivity;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.auxforms.ExitActivity;
import net.evledex.ultinavi.auxforms.FavouriteEditActivity;
import net.evledex.ultinavi.auxforms.MacroEditActivity;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.auxforms.SettingsActivity;
import net.evledex.ultinavi.auxforms.WayPointsListActivity;
import net.evledex.ultinavi.classes.AudioPlayer;
import net.evledex.ultinavi.classes.CloudVersionChecker;
import net.evledex.ultinavi.classes.CloudVersionCheckerListener;
import net.evledex.ultinavi.classes.CloudVersionCheckerResult;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.EvledexLocationListener;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRoutesRecorder;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantAnnouncementType;
import net.evledex.ultinavi.classes.NavAssistant.NavAssistantState;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.classes.RouteReplayer.RouteReplayerSourceType;
import net.evledex.ultinavi.classes.RouteReplayer.RouteReplayerStateTypes;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.DashboardActivity;
import net.evledex.ultinavi.dashboard.StatisticsProcessor;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelInfo;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.JMapPoint;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.Rect2Ddouble;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.social.activities.SocialFeedActivity;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.social.models.StatusTextsCollection;
import net.evledex.ultinavi.statistics.AlphaFilter;
import net.evledex.ultinavi.util.JNIBridge;
import net.evledex.ultinavi.util.SystemUiHider;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is the delegate or listener for each of these components. onCreate, onResume and
 * onPause assign or remove it, so their callbacks land here. Several of these callbacks can arrive
 * off the UI thread, which is why some of them wrap their work in runOnUiThread.
 */
public class MainActivity extends Activity implements EvledexLocationListenerDelegate, MapIconsCollectionListener, RouteRequestListener, NavAssistantListener, RouteReplayerDelegate, TimeoutControllerListener , EvledexRoutesRecorderListener, StatisticsProcessorListener, NmeaParserListener, SurfaceHolder.Callback, ConversationListener, EvledexHttpProtocolDelegate, TrafficAlertTilesListener, TrafficAlertsSubscriberListener, FeedListener {

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final String TAG = "MainActivity";
    private static final boolean TOGGLE_ON_CLICK = true;
    /**
     * Speed at which route recording starts by itself, in metres per second because it is compared
     * with Location.getSpeed(). 10 km/h divided by 3.6 gives about 2.78 m/s.
     */
    private static final double SPEED_THRESHOLD_AUTORECORD = 10d/3.6d;  // km/h to m/s
    /**
     * Keys of the social send-message request. doShareMyLocation passes the same strings directly.
     */
    private static final String paramNameLocLat = "loclat";
    private static final String paramNameLocLon = "loclon";
    private static final String paramNameMsgType = "msgtype";
    private static final String paramNameBody = "body";
    private static final String paramNameUserIdsList = "useridslist";
    /**
     * Keys of the Sb4R traffic request that routeWayPointsList builds. The values are the map, the
     * tile range and the day/hour slot.
     */
    static final String paramNameDayOfWeek = "day_of_week";
    static final String paramNameEmail = "email";
    static final String paramNameMapID = "map_id";
    static final String paramNameMapVersion = "map_version";
    static final String paramNamePassword = "password";
    static final String paramNameSlotNumber = "slot_number";
    static final String paramNameTileXfrom = "tile_x_from";
    static final String paramNameTileXto = "tile_x_to";
    static final String paramNameTileYfrom = "tile_y_from";
    static final String paramNameTileYto = "tile_y_to";

    /**
     * Lets the anonymous listeners in bindControls reach the activity's fields through a short
     * name instead of MainActivity.this.
     */
    MainActivity self = this;
    /**
     * Created once in onCreate. On a configuration change it is moved into the newly inflated
     * frame rather than rebuilt. Many handlers dereference it without a null check, so it must
     * exist before bindControls runs.
     */
    OpenGLView glview = null;

    /**
     * Non-null only between surfaceCreated and surfaceDestroyed. stopLabelsThread joins it and
     * then clears it.
     */
    private LabelsRenderThread _labelsRenderThread;

    /**
     * Spinner shown while a route is computed. It stays up across the asynchronous traffic request
     * and is dismissed only in onRouteRequestFinished.
     */
    private ProgressDialog HUD = null;

    /**
     * Both are set in routeWayPointsList and read again in evledexHttpProtocolFinished when
     * traffic data had to be fetched first. onRouteRequestFinished clears them, so they are
     * non-null only while a routing request is in flight.
     */
    private RouteRequestJob routeJob = null;
    private RouteRequestParams routeJobParams = null;
    /**
     * Last map rotation applied to the compass image. OnFrameRender rebuilds the compass matrix
     * only when OpenGLView.modelRotation differs from it.
     */
    private float curRotation = 0.0f;

    /**
     * Set and cleared by the SurfaceHolder callbacks. labelsFrameRender draws only while it is
     * true, so the thread never locks a canvas on a destroyed surface.
     */
    private boolean surfaceLabelsIsCreated = false;

    // User interface
    // -------------------------------------------------------------
    //
    private String fixedRoadLabel = null;

    /**
     * True while the user drags the replay slider. Location updates from the replayer then stop
     * moving the slider and use a short 0.1 s animation step.
     */
    private Boolean traceReplaySliderDragging = false;
    /**
     * Records whether the replayer was running when the drag began, so it is resumed only in that
     * case once the finger lifts.
     */
    private Boolean traceReplaySliderRunningWhenStarted = false;

    // Display metrics
    // -------------------------------------------------------------
    //
    private float dmDensity = 1.0f;
    /**
     * Copies of the display metrics, set in bindControls. dpiScale becomes 2 for any scaledDensity
     * above 1. dpiScaleRadius is densityDpi/120 in integer arithmetic: 480 dpi gives 4, 240 gives
     * 2, 213 gives 1.
     */
    private float dmScaledDensity = 1.0f;
    private float dpiScale = 1.0f;
    private float dpiScaleRadius = 1.0f;


    // GUI
    // -------------------------------------------------------------
    //
    private ImageButton buttonSearchRoads;
    private ImageButton buttonSettings;
    private ImageButton buttonEvledexData;
    private ImageView imageEvledexDataSb4REnabled;
    private ImageView imageEvledexDataRecording;
    private ImageButton buttonWayPointsList;
    private ImageButton buttonWeather;
    private ImageButton buttonWeatherSun;
    private ImageButton buttonWeatherRain;
    private ImageButton buttonWeatherSnow;
    private ImageButton buttonWeatherDanger;
    private ImageButton buttonVolume;
    private ImageButton buttonDashboard;
    private ImageButton buttonCompass;
    private ImageButton buttonTrack;
    private ImageButton buttonShortcuts;
    private ImageButton buttonMetpex;
    private ImageButton buttonSocial;
    private ImageButton buttonReplay;
    private ImageButton buttonReplayStop;
    private SeekBar sliderReplay;
    private ImageView ldaPalette;
    private TextView textLdaPaletteMin;
    private TextView textLdaPaletteMax;
    private TextView textBottomInfo;
    private ImageView imageStayAlwaysOn;
    private ImageView navAssistSign;

    private FrameLayout frameLabels;
    private FrameLayout frameIcons;
    private FrameLayout openglFrame;
    private Button driveButtonLeft;
    private Button driveButtonCentral;
    private Button driveButtonRight;
    private ImageView imageNoSignal;

    // Labels
    private SurfaceHolder surfaceLabelsHolder;
    /**
     * Transparent view stacked above the GL map. Its holder is set up in initSurfaceLabels.
     */
    private SurfaceView surfaceLabelsView;
    private Paint labelsPaint;

    /**
     * Labels painted onto the SurfaceView canvas. OnWorldTransfered recomputes their world
     * positions after each map reload.
     */
    private MapLabelsCollection mapLabels = new MapLabelsCollection();
    /**
     * Slots for the label views that OnFrameRender creates. It fills indices 0 to
     * glview.newNumOfLabels-1, so that count has to stay within these 80 slots.
     */
    private DrawLabel[] labels = new DrawLabel[80];
    /**
     * Receives the previous frame's labels when a new set is built, so they can still be updated
     * while they fade out.
     */
    private DrawLabelsCollection labelsToDelete = new DrawLabelsCollection();

    // Pins
    // -------------------------------------------------------------
    //
    private MapIcon[] icons = new MapIcon[1];
    /**
     * Red pins from searches, long presses and shared locations. They are separate from the green
     * way-points in sbNaviApplication.wayPoints, and most MapIconsCollection callbacks act only
     * when the sender is this collection.
     */
    private MapIconsCollection pins = null;

    /**
     * 48 density-independent pixels in physical pixels. onStart and bindControls recompute it from
     * the display metrics.
     */
    float px48 = 0.0f;

    // Drive buttons modes
    // -------------------------------------------------------------
    //
    public enum DriveButtonLeftMode
    {
        Speed,
        Altimeter,
        DistanceTraveled,
        DistanceToDestination;
        
        /**
         * Wraps with modulo: from DistanceToDestination (ordinal 3) the result is (3+1) % 4 = 0,
         * Speed.
         */
        public DriveButtonLeftMode Next()
        {
            int ml = DriveButtonLeftMode.values().length;
            int next = (this.ordinal() + 1) % ml;
            return DriveButtonLeftMode.values()[next];
        }
        
        /**
         * The integer is the ordinal, so it is only stable while the declaration order is.
         */
        public int ToInt()
        {
            return this.ordinal();
        }
        
        /**
         * Indexes values() directly. A value outside 0..3 throws ArrayIndexOutOfBoundsException
         * instead of falling back to a default.
         */
        public static DriveButtonLeftMode FromInt(int value)
        {
            return DriveButtonLeftMode.values()[value];
        }
    }
        
    /**
     * Selects what the central drive button shows. With two constants, Next simply toggles between
     * them.
     */
    public enum DriveButtonCentralMode
    {
        CurrentRoad,
        NextRoad;
                
        /**
         * (ordinal + 1) % 2 flips CurrentRoad (0) to NextRoad (1) and back.
         */
        public DriveButtonCentralMode Next()
        {
            int ml = DriveButtonCentralMode.values().length;
            int next = (this.ordinal() + 1) % ml;
            return DriveButtonCentralMode.values()[next];
        }

        public int ToInt()
        {
            return this.ordinal();
        }
        
        /**
         * Only 0 and 1 are accepted; any other value throws.
         */
        public static DriveButtonCentralMode FromInt(int value)
        {
            return DriveButtonCentralMode.values()[value];
        }
    }
    
    /**
     * Content cycled by tapping the right drive button, in declaration order.
     */
    public enum DriveButtonRightMode
    {
        CurrentTime,
        TimeToDestination,
        TimeTraveled,
        ArrivalTime;
        
        /**
         * From ArrivalTime (3), (3+1) % 4 = 0 returns to CurrentTime.
         */
        public DriveButtonRightMode Next()
        {
            int ml = DriveButtonRightMode.values().length;
            int next = (this.ordinal() + 1) % ml;
            return DriveButtonRightMode.values()[next];
        }

        public int ToInt()
        {
            return this.ordinal();
        }
        
        /**
         * Only 0..3 are accepted; any other value throws.
         */
        public static DriveButtonRightMode FromInt(int value)
        {
            return DriveButtonRightMode.values()[value];
        }
    }

    /**
     * Start-up modes. navAssistantChangedState switches left and right to Speed/CurrentTime on
     * idle and to the destination modes when navigation runs.
     */
    DriveButtonLeftMode driveButtonLeftMode = DriveButtonLeftMode.Speed;
    DriveButtonCentralMode driveButtonCentralMode = DriveButtonCentralMode.CurrentRoad;
    DriveButtonRightMode driveButtonRightMode = DriveButtonRightMode.CurrentTime;
    
    // Timers
    // -------------------------------------------------------------
    //
    private final int INACTIVITY_TIMEOUT_SEC = 5;
    /**
     * Seconds without a new fix before the no-signal image is shown. Each new fix in
     * inThreadLocationUpdate resets this timer.
     */
    private final int INACTIVITY_GPS_TIMEOUT_SEC = 3;
    private TimeoutController inactivityTimeout;
    private TimeoutController gpsSignalTimeout;
   
    // Uncategorized
    // -------------------------------------------------------------
    //
    static final int MY_PERMISSIONS_REQUEST_LOCATION = 1001;
    
    /**
     * Filled by sbNaviApplication.getCryptoAlgorithms in initCrypto, then handed to the HTTP
     * protocol object.
     */
    private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
    /**
     * One instance serves both share-location and traffic calls. Each caller clears its parameters
     * first, and the verb passed back in evledexHttpProtocolFinished tells the replies apart.
     */
    private EvledexHttpProtocol evledexProtocol = null;
    
    /**
     * "v.<versionName> " set in bindControls. It stays null if the package lookup fails, and debug
     * text built from it then shows "null".
     */
    private String versionString;
    
	/**
	 * Loaded by readEvledexCredentials before each request that needs them, so changes saved
	 * elsewhere are picked up.
	 */
	private String evledexUserEmailAddress = null;
	private String evledexUserPassword = null;

	/**
	 * Null until the first credentials read. After that, true only when both email and password
	 * were non-null.
	 */
	private Boolean hasValidEvledexCredentials = null;

    /**
     * Re-entry guard for tryDrawSurfaceLabels. A call that arrives while a draw is already running
     * returns at once.
     */
    private boolean isSurfaceLabelsDrawing = false;
    /**
     * labelsFrameRender stores the milliseconds between consecutive label frames in
     * currentFrameTime.
     */
    private long lastFrameTime = 0;
    private long currentFrameTime = 0;
    
    private AlphaFilter alphaFilter = new AlphaFilter(100);
    
    /**
     * Set to the start of 1970 so the first Back press is always more than two seconds after the
     * "previous" one and only shows the hint.
     */
    private Date lastTimeBackWasPressed = SbUtils.getDate(1970, 1, 1);
    private int consecutiveBackPresses = 0;

    //
	// 	Check for cloud version update
	// -------------------------------------------------------------
	//
    private long cloudVersionCheckerRetryMillis = 60000;
    private CloudVersionChecker cloudVersionChecker = new CloudVersionChecker();
    /**
     * Created together with the activity, so the runnables it posts run on the thread that
     * constructed the activity.
     */
    private Handler mCheckUpdateHander = new Handler();
    /**
     * Runs the update check once per application run. Offline or failed attempts re-post it every
     * cloudVersionCheckerRetryMillis. A success sets the static flag that keeps onCreate from
     * scheduling it again, and it then stops re-posting.
     */
    private Runnable mCheckUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            SbUtils.ConnectivityStatus status = SbUtils.isOnline();
            if (status != SbUtils.ConnectivityStatus.Offline) {
                cloudVersionChecker.check(new CloudVersionCheckerListener() {
                    @Override
                    public void CloudVersionCheckerResult(CloudVersionChecker infoChecker, CloudVersionCheckerResult result) {
                        if (result.success) {
                            sbNaviApplication.hasCheckedForUpdate = true;
                            // Saves the result before refreshing, because
                            // refreshOnCloudUpdateChecked reads the saved copy rather than this
                            // result object.
                            sbNaviApplication.saveCloudVersionInfo(result.cloudVersionInfo);
                            refreshOnCloudUpdateChecked();
                        } else {
                            mCheckUpdateHander.postDelayed(mCheckUpdateRunnable,  cloudVersionCheckerRetryMillis);
                        }
                    }
                });
            } else {
                mCheckUpdateHander.postDelayed(mCheckUpdateRunnable, cloudVersionCheckerRetryMillis);
            }
        }
    };

    /**
     * Interval between polls of the social feed.
     */
    private long socialCheckerRetryMillis = 60000;
    private Handler mCheckSocialUpdateHandler = new Handler();
    /**
     * Polls the shared feed and always re-posts itself, even when offline, so polling continues
     * until onDestroy removes the callback. When the feed changes, it reports back through
     * feedUpdatedFromCloud.
     */
    private Runnable mCheckSocialUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            SbUtils.ConnectivityStatus status = SbUtils.isOnline();
            if (status != SbUtils.ConnectivityStatus.Offline) {
                Feed f = Feed.getSharedFeed();
                f.updateFromCloud();
            }
            mCheckSocialUpdateHandler.postDelayed(mCheckSocialUpdateRunnable,  socialCheckerRetryMillis);
        }
    };
    // Button shortcuts
    // -------------------------------------------------------------
    private boolean mNavAssistantButtonsVisible = false;
    /**
     * Whether the four weather choices replace the single weather button.
     */
    private boolean mWeatherButtonsVisible = false;

    /**
     * Created in onCreate with this activity as delegate. shareMyLocation(Integer) sets its user
     * id before each send.
     */
    private Conversation socialConversation;
    
    /**
     * Visibility of the main navigation-assistant button. navAssistantChangedState drives it and
     * restoreNavAssistantVisible reapplies it.
     */
    private boolean mNavAssistantVisible = false;
    
    private TextView textDebugInfo;
    private TextView textNavAssistSign;
    
    
    // Nav assistant
    // -------------------------------------------------------------
    private ImageButton buttonNavAssistant;
    private ImageButton buttonNavAssistantStop;
    private ImageButton buttonNavAssistantPause;
    private ImageButton buttonNavAssistantReroute;
    
    /**
     * Reset to -1 whenever the macro list opens. The dialog callback passes its own index to
     * userMacroSelected instead of reading this field.
     */
    private int selectedMacroIndex;
    
    // Drawables
    // -------------------------------------------------------------
    StateListDrawable trackButtonBackground;
    StateListDrawable trackRedrawButtonBackground;
    StateListDrawable compassButtonBackground;

    /**
     * Non-cancellable spinner shown during an automatic map switch. OnWorldTransferedInUIThread
     * dismisses it.
     */
    private ProgressDialog mapSwitchHUD = null;

    /**
     * True between onPause and onResume.
     */
    Boolean inBackground = false;

    // GPS state
    // -------------------------------------------------------------
    Location gpsLocation = null;
    /**
     * Fix time, from which routing and road matching derive tenths-of-a-second timestamps.
     */
    Date gpsFixDate = null;
    Date gpsUpdateDate = null;
    Boolean gpsIsEnabled = false;
    
    /**
     * Flags for the {@link SystemUiHider}.
     */
    private static final int HIDER_FLAGS = 6;
    /**
     * The {@link SystemUiHider} for this activity.
     */
    private SystemUiHider mSystemUiHider;

    /**
     * Drives only the visibility of the no-signal image.
     */
    public enum GGPSignalStatusType { GGPSignalStatusInvalid, GGPSignalStatusValid };

    /**
     * Starts as null, so the first setGpsSignalStatus call in onCreate always updates the image.
     */
    private GGPSignalStatusType mGpsSignalStatus;

    /**
     * Touches the view only on a real change. Repeated resets or timeouts therefore cost nothing.
     */
    private void setGpsSignalStatus(GGPSignalStatusType status) {
        if (mGpsSignalStatus != status) {
            switch (status) {
                case GGPSignalStatusValid:
                    imageNoSignal.setVisibility(View.INVISIBLE);
                    break;
                case GGPSignalStatusInvalid:
                    imageNoSignal.setVisibility(View.VISIBLE);
                    break;
            }
            mGpsSignalStatus = status;
        }
    }

    private GGPSignalStatusType getGpsSignalStatus() {
        return mGpsSignalStatus;
    }

    /**
     * Must run before any request goes out. It fills the algorithm pair, builds the protocol
     * object with it, registers this activity for its replies and loads the stored credentials.
     */
    private void initCrypto() {
        sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
        evledexProtocol = new EvledexHttpProtocol("https://www.service.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
        evledexProtocol.delegate = this;

        readEvledexCredentials();
    }

    /**
     * Credentials count as valid when both email and password are non-null, so empty strings still
     * count. hasValidEvledexCredentials stays null until this has run.
     */
    private void readEvledexCredentials() {
		// Fresh holder filled by sbNaviApplication; its fields stay null when nothing is stored.
		LoginCredentials credentials = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(credentials);
		evledexUserEmailAddress = credentials.email;
		evledexUserPassword = credentials.password;

		if (evledexUserEmailAddress != null && evledexUserPassword != null) {
			hasValidEvledexCredentials = true;
		} else {
			hasValidEvledexCredentials = false;
		}
	}

    /**
     * Called after every setContentView, in onCreate and onConfigurationChanged. Each field then
     * points at a view of the current layout, and views from the old layout are never used again.
     */
    private void findAllViewsById() {
        openglFrame =  (FrameLayout) findViewById(R.id.frame_opengl);
        frameLabels = (FrameLayout) findViewById(R.id.frame_labels);
        frameIcons = (FrameLayout) findViewById(R.id.frame_icons);

		View mainFrame = findViewById(R.id.frame_main );
		// Only the main frame is padded; the map and overlay frames follow its layout.
		applyEdgeToEdgeInsets(mainFrame);

		buttonSearchRoads = (ImageButton) findViewById(R.id.button_search_roads);
        buttonSettings = (ImageButton) findViewById(R.id.button_settings);
        buttonWayPointsList = (ImageButton) findViewById(R.id.button_waypointslist);
        buttonEvledexData = (ImageButton) findViewById(R.id.button_sboingdata);
        imageEvledexDataRecording = (ImageView) findViewById(R.id.image_sboingdata_recording);
        imageEvledexDataSb4REnabled = (ImageView) findViewById(R.id.image_sboingdata_sb4r_enabled);
        buttonWeather = (ImageButton) findViewById(R.id.butWeather);
        buttonWeatherSun = (ImageButton) findViewById(R.id.butWeatherSun);
        buttonWeatherRain = (ImageButton) findViewById(R.id.butWeatherRain);
        buttonWeatherSnow = (ImageButton) findViewById(R.id.butWeatherSnow);
        buttonWeatherDanger = (ImageButton) findViewById(R.id.butWeatherDanger);
        buttonVolume = (ImageButton) findViewById(R.id.button_volume);
        buttonDashboard = (ImageButton) findViewById(R.id.button_dashboard);
        buttonCompass = (ImageButton) findViewById(R.id.button_compass);
        buttonTrack = (ImageButton) findViewById(R.id.button_track);
        buttonShortcuts = (ImageButton) findViewById(R.id.button_shortcuts);
        buttonMetpex = (ImageButton) findViewById(R.id.button_surveys);
        buttonSocial = (ImageButton) findViewById(R.id.button_social);
        driveButtonLeft = (Button) findViewById(R.id.drive_button_left);
        driveButtonCentral = (Button) findViewById(R.id.fixed_road_label);
        // The central drive button is the view that shows the fixed road label, hence its layout
        // id.
        driveButtonRight = (Button) findViewById(R.id.drive_button_right);
        imageNoSignal = (ImageView) findViewById(R.id.image_no_signal);
        imageStayAlwaysOn = (ImageView) findViewById(R.id.image_stay_always_on);
        navAssistSign = (ImageView) findViewById(R.id.image_nav_assist_sign);
        
        textNavAssistSign = (TextView) findViewById(R.id.textview_nav_assist_sign);
        
        textDebugInfo = (TextView) findViewById(R.id.textview_debuginfo);
        
        buttonNavAssistant = (ImageButton) findViewById(R.id.button_nav_assistant);
        buttonNavAssistantStop = (ImageButton) findViewById(R.id.button_nav_assistant_stop);
        buttonNavAssistantPause = (ImageButton) findViewById(R.id.button_nav_assistant_pause);
        buttonNavAssistantReroute = (ImageButton) findViewById(R.id.button_nav_assistant_reroute);
        
        buttonReplay = (ImageButton) findViewById(R.id.button_replay);
        buttonReplayStop = (ImageButton) findViewById(R.id.button_replay_stop);
        sliderReplay = (SeekBar) findViewById(R.id.slider_replay);

        ldaPalette = (ImageView) findViewById(R.id.ldaPalette);
        textBottomInfo = (TextView) findViewById(R.id.textview_bottominfo);
        textLdaPaletteMin = (TextView) findViewById(R.id.textview_ldapalette_min);
        textLdaPaletteMax = (TextView) findViewById(R.id.textview_ldapalette_max);

        // Sets up the labels surface again for the new layout, registering this activity for its
        // surface callbacks.
        initSurfaceLabels();
    }

	/**
	 * Pads the view by the system bar insets so its children are not covered by the status or
	 * navigation bar. The insets are returned unchanged, so descendants still receive them.
	 */
	private void applyEdgeToEdgeInsets(View view) {
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return windowInsets;
		});
	}

    /**
     * The SurfaceView is made translucent and ordered as a media overlay, so labels drawn on it
     * sit above the GL map without hiding it.
     */
    private void initSurfaceLabels() {
        surfaceLabelsView = (SurfaceView) findViewById(R.id.surfaceview_labels);
        surfaceLabelsView.setZOrderMediaOverlay(true);
        surfaceLabelsHolder = surfaceLabelsView.getHolder();
        surfaceLabelsHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceLabelsHolder.addCallback(this);

        labelsPaint = new Paint();
        labelsPaint.setColor(Color.BLACK);

        Typeface typeFace = Typeface.create("sans serif", Typeface.NORMAL);
        labelsPaint.setTypeface(typeFace);

        // A 12 sp text size in pixels: with scaledDensity 2.0 the paint uses 24 px.
        float labelSize = sbNaviApplication.resourcesDisplayMetrics().scaledDensity * 12;
        labelsPaint.setTextSize(labelSize);
        labelsPaint.setAntiAlias(true);
        // A thin white shadow offset by one pixel keeps the black text readable over dark map
        // areas.
        labelsPaint.setShadowLayer(1.5f,  1,  1,  Color.WHITE);
    }

    /**
     * The flag is set before the thread starts, so the thread's first pass already draws. The
     * direct draw after it fills the surface at once.
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceLabelsIsCreated = true;
        startLabelsThread();
        tryDrawSurfaceLabels(surfaceHolder);
    }

    /**
     * The flag is cleared before the join, so a pass in progress stops drawing. Once
     * stopLabelsThread returns, no thread touches the released surface.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceLabelsIsCreated = false;
        stopLabelsThread();
    }

    /**
     * Called from the labels thread and once from surfaceCreated. lockCanvas returns null while
     * the surface is unavailable, and then nothing is drawn. The finally block posts the canvas
     * only when one was actually locked.
     */
    private void tryDrawSurfaceLabels(SurfaceHolder surfaceHolder) {
        if (isSurfaceLabelsDrawing) return;
        isSurfaceLabelsDrawing = true;

        Canvas canvas = null;
        try {
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                synchronized (surfaceHolder) {
                    surfaceLabelsDraw(canvas);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
        // Reached even when drawing throws, because the catch above swallows every exception, so
        // the guard is always released.
        isSurfaceLabelsDrawing = false;
    }

    /**
     * Running total written by addPerfTime while the statistics text is built.
     */
    private double sumTime = 0;
    /**
     * The canvas is cleared to fully transparent first. Otherwise each frame's labels would pile
     * on top of the previous ones.
     */
    private void surfaceLabelsDraw(Canvas canvas) {
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        mapLabels.draw(canvas);
    }

    /**
     * Keeps redrawing the label surface until finish is called. The loop has no sleep, so each
     * pass starts as soon as the previous draw returns.
     */
    class LabelsRenderThread extends Thread {
        @Override
        public void run() {
            while( _inloop ) {
                labelsFrameRender();
            }
        }

        /**
         * Volatile so the loop sees the value written by finish from another thread.
         */
        private volatile boolean _inloop = true;
        public void finish() {
            _inloop = false;
        }
    }

    /**
     * A new thread is built on every surface creation, because a Thread object cannot be started
     * twice.
     */
    public void startLabelsThread() {
        _labelsRenderThread = new LabelsRenderThread();
        _labelsRenderThread.start();
    }

    /**
     * Asks the loop to end, then waits for it. An interrupted join is simply retried, so the
     * method returns only after the thread has really finished.
     */
    public void stopLabelsThread() {
        if( _labelsRenderThread != null ){
            _labelsRenderThread.finish();
            boolean done = true;
            while( done ) {
                try {
                    _labelsRenderThread.join();
                    done = false;
                } catch( InterruptedException ie ) {

                }
            }
            _labelsRenderThread = null;
        }
    }

    /**
     * The first pass measures from zero, so currentFrameTime then holds the whole elapsedRealtime
     * value. After that it is the gap between passes in milliseconds.
     */
    private void labelsFrameRender()  {
        long now = SystemClock.elapsedRealtime();
        currentFrameTime = now - lastFrameTime;
        lastFrameTime = now;

        if (surfaceLabelsIsCreated) {
            tryDrawSurfaceLabels(surfaceLabelsHolder);
        }
    }

    /**
     * Runs after onCreate, so buttonCompass is already bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Compute drawable scaled sizes

        px48 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        // measure(0, 0) measures with UNSPECIFIED in both directions, which fills the measured
        // size.
        buttonCompass.measure(0, 0);
    }
    
    
    /**
     * Builds a radial gradient from colour a into colour b with radius 60 and corner radius 5,
     * both scaled by dpiScaleRadius, and registers it for several states. bindControls sets
     * dpiScaleRadius before calling this. With enabledState true, the state_enabled entry is added
     * first.
     */
    private StateListDrawable createNacButtonBackground(int a, int b, Boolean enabledState)
    {
        StateListDrawable gradient = new StateListDrawable();
        
        GradientDrawable g = new GradientDrawable(
                                                  GradientDrawable.Orientation.TL_BR,
                                                  new int[] { a, b, b });
        
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setGradientRadius(dpiScaleRadius*60);
        g.setCornerRadius( dpiScaleRadius*5.0f );
        
        // A StateListDrawable uses the first entry whose states match, so the extra enabled entry
        // is only reached when added ahead of the others.
        if (enabledState) {
            gradient.addState(new int[] {android.R.attr.state_enabled},        g);
        }
        gradient.addState(new int[] {android.R.attr.stateNotNeeded},    g);
        gradient.addState(new int[] {android.R.attr.state_pressed},        g);
        gradient.addState(new int[] {android.R.attr.state_selected},    g);
        
        return gradient;
    }
    
    /**
     * Only the Car flavour plays a click on button presses.
     */
    private void clickSound()
    {
        if (sbNaviApplication.appFlavor == sbNaviApplication.AppFlavor.Car) {
            AudioPlayer.playSound(R.raw.click);
        }
    }
    
    /**
     * Wires every button to the views just found and applies initial visibility, display metrics
     * and compass orientation. It then restores visibility from the state fields. onCreate and
     * onConfigurationChanged both call it, so nothing set here may depend on the old views.
     */
    private void bindControls()
    {
        try {
            // The version is read only for the debug text. If the package lookup fails,
            // versionString keeps its previous value.
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String appVersion = pInfo.versionName;
            versionString = "v." + appVersion + " ";
            textDebugInfo.setText(versionString);
        }
        catch (PackageManager.NameNotFoundException e) { }
        
        buttonSearchRoads.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                showSearchRoadsActivity();
            }
        });
        
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                showSettingsActivity(false);
            }
        });
        
        buttonWayPointsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                showWayPointsListActivity();
            }
        });
        
        buttonEvledexData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                showEvledexDataActivity();
            }
        });
        buttonEvledexData.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                clickSound();
                onEvledexDataLongPressed();
                return true;
            }
        });
        
        // Hidden by default. updateWeatherButton, called at the end of this method, shows it again
        // while a recording is active or paused.
        buttonWeather.setVisibility(View.INVISIBLE);
        
        buttonWeather.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                setWeatherButtonsVisible(true);
            }
        });
        
        buttonWeatherSun.setVisibility(View.INVISIBLE);
        
        buttonWeatherSun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                setCurrentWeather(UserSettings.WeatherConditions.Sunshine);
                setWeatherButtonsVisible(false);
            }
        });
        
        buttonWeatherRain.setVisibility(View.INVISIBLE);
        
        buttonWeatherRain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                setCurrentWeather(UserSettings.WeatherConditions.Rain);
                setWeatherButtonsVisible(false);
            }
        });
        
        buttonWeatherSnow.setVisibility(View.INVISIBLE);
        
        buttonWeatherSnow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                setCurrentWeather(UserSettings.WeatherConditions.Snow);
                setWeatherButtonsVisible(false);
            }
        });
        
        buttonWeatherDanger.setVisibility(View.INVISIBLE);
        
        buttonWeatherDanger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                setCurrentWeather(UserSettings.WeatherConditions.Dangerous);
                setWeatherButtonsVisible(false);
            }
        });
        
        // Sets the weather icon from the saved value. Passing the current value causes no save,
        // because setCurrentWeather only saves on a change.
        setCurrentWeather(UserSettings.getWeatherConditions());
        
        updateVolumeButtonImage();
        
        buttonVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Plays its own sound instead of clickSound, and saves the new volume index right
                // away so it survives a restart.
                UserSettings.selectNextAudioVolumeIndex();
                updateVolumeButtonImage();
                UserSettings.saveSettings();
                AudioPlayer.playSound(R.raw.glass);
            }
        });
        
        
        buttonDashboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                showDashboardActivity();
            }
        });
        
        buttonShortcuts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                userMacros();
            }
        });
        
        buttonMetpex.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                showMetpexActivity();
            }
        });
        
        buttonSocial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                showSocialFeedActivity();
            }
        });
        buttonSocial.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View view)
            {
                clickSound();
                onSocialLongPressed();
                return true;
            }
        });
        
        
        
        driveButtonLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                // Cycles to the next mode and redraws at once, without waiting for the next
                // location update.
                self.driveButtonLeftMode = self.driveButtonLeftMode.Next();
                udpateDriveButtonLeft();
            }
        });
        
        driveButtonCentral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                self.driveButtonCentralMode = self.driveButtonCentralMode.Next();
                udpateDriveButtonCentral();
            }
        });
        
        driveButtonRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                self.driveButtonRightMode = self.driveButtonRightMode.Next();
                udpateDriveButtonRight();
            }
        });
        
        
        
        DisplayMetrics dm = getResources().getDisplayMetrics();
        
        // Same value as computed in onStart, refreshed here because this also runs after
        // configuration changes.
        px48 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, dm);
        
        
        dmDensity = dm.density;
        dmScaledDensity = dm.scaledDensity;
        
        dpiScale = 1.0f;
        if (dm.scaledDensity > 1.0f) {
            dpiScale = 2.0f;
        }
        // Integer division happens before the conversion to float: 320 dpi gives 2, 160 dpi gives
        // 1.
        dpiScaleRadius = dm.densityDpi / 120;
        
        
        // The compass image is scaled to 60 % and rotated against the map rotation around the
        // centre of a 48 dp box. At density 2 the pivot is (48, 48) px.
        Matrix matrix = new Matrix();
        
        buttonCompass.setScaleType(ImageView.ScaleType.MATRIX);   //required
        
        matrix.postScale(0.6f, 0.6f);
        matrix.postRotate(-curRotation, (dmDensity * 48.0f / 2), (dmDensity * 48.0f / 2) );
        
        buttonCompass.setImageMatrix(matrix);
        
        
        // All three backgrounds fade radially to transparent white; the red one marks a map load
        // in progress.
        compassButtonBackground = createNacButtonBackground(Color.argb(255, 255, 255, 255), Color.argb(0, 255, 255, 255), false);
        trackButtonBackground = createNacButtonBackground(Color.argb(255, 255, 255, 255), Color.argb(0, 255, 255, 255), false);
        trackRedrawButtonBackground = createNacButtonBackground(Color.argb(255, 255, 0, 0), Color.argb(0, 255, 255, 255), true);
        
        buttonCompass.setBackgroundDrawable(compassButtonBackground);
        buttonTrack.setBackgroundDrawable(trackButtonBackground);
        
        buttonCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                // Only the map rotation is reset. The compass image follows on the next
                // OnFrameRender when modelRotation changes.
                glview.resetRotation();
            }
        });
        
        buttonTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                toggleTrackState();
            }
        });
        
        imageNoSignal.setVisibility(View.INVISIBLE);
        imageStayAlwaysOn.setVisibility(View.INVISIBLE);
        navAssistSign.setVisibility(View.INVISIBLE);
        textNavAssistSign.setVisibility(View.INVISIBLE);
        
        
        buttonNavAssistant.setVisibility(View.INVISIBLE);
        buttonNavAssistant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                toggleNavAssistantButtonsVisible();
            }
        });
        buttonNavAssistantStop.setVisibility(View.INVISIBLE);
        buttonNavAssistantStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                // Stopping is done by setting the state. The cleanup belongs to
                // navAssistantChangedState.
                sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateIdle);
                setNavAssistantButtonsVisible(false);
            }
        });
        buttonNavAssistantPause.setVisibility(View.INVISIBLE);
        buttonNavAssistantPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                // Toggles between running and paused. Any other state leaves the assistant
                // unchanged but still hides the extra buttons.
                switch (sbNaviApplication.navAssistant.getState()) {
                    case NavAssistantStatePaused: {
                        sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
                    } break;
                    case NavAssistantStateRunning: {
                        sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStatePaused);
                    } break;
                        
                    default:
                        break;
                }
                setNavAssistantButtonsVisible(false);
            }
        });
        
        buttonNavAssistantReroute.setVisibility(View.INVISIBLE);
        buttonNavAssistantReroute.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                
                // Set before routing so that routeWayPointsList, which sets Idle unless a restart
                // is pending, keeps this state.
                sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRestartPending);
                
                //Start a new navigation from the last fixed position
                
                int fromID = sbNaviApplication.navAssistant.lastFixedPos.toNode;
                if (sbNaviApplication.navAssistant.lastFixedPos.fixType < 0) {
                    fromID =  sbNaviApplication.navAssistant.route.getFromNodeID();
                }
                // The destination is always the end node of the current route. The start switches
                // to the route's own start node when the last fix has a negative fixType.
                int toID = sbNaviApplication.navAssistant.route.getToNodeID();
                
                self.routeWayPointsList(fromID, toID);
                
                setNavAssistantButtonsVisible(false);
            }
        });
        
        buttonReplayStop.setVisibility(View.INVISIBLE);
        // The tag mirrors the replayer state: 1 idle, 2 paused, 3 running.
        // restoreButtonsReplayVisible and routeReplayerChangedState keep it in step.
        buttonReplayStop.setTag(1);
        buttonReplayStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                setNavAssistantButtonsVisible(false);
                sbNaviApplication.routeReplayer.stop();
            }
        });
        
        buttonReplay.setVisibility(View.INVISIBLE);
        buttonReplay.setTag(1);
        buttonReplay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
                setNavAssistantButtonsVisible(false);
                
                // Tag 1 means idle and does nothing, 2 resumes a paused replay, 3 pauses a running
                // one. The icon and tag are updated later by routeReplayerChangedState.
                switch (SbUtils.getIntTag(buttonReplay.getTag(), 1, 1, 3)) {
                    case 1: {
                    } break;
                    case 2: { //PAUSED -> RESUME
                        sbNaviApplication.routeReplayer.resume();
                    } break;
                    case 3: { //RUNNING -> PAUSE
                        sbNaviApplication.routeReplayer.pause();
                    } break;
                }
            }
        });
        
        sliderReplay.setVisibility(View.INVISIBLE);
        
        sliderReplay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekbar, int sliderPos, boolean action) {
                // Every progress change is forwarded; sliderReplayProgressChanged ignores those
                // that did not come from the user.
                self.sliderReplayProgressChanged(seekbar, sliderPos, action);
                Log.i("SeekBar", String.format("Progress: %d [%d]", sliderPos, action ? 1 : 0));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                traceReplaySliderDragging = true;
                
                // A running replay is paused during the drag so the replayer does not keep moving
                // while the position is being chosen.
                traceReplaySliderRunningWhenStarted = (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateRunning);
                if (traceReplaySliderRunningWhenStarted) {
                    sbNaviApplication.routeReplayer.pause();
                }
                Log.i("SeekBar", "START");
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                traceReplaySliderDragging = false;
                
                // Resumes only a replay that the drag itself paused. A replay paused beforehand
                // stays paused.
                if (traceReplaySliderRunningWhenStarted) {
                    sbNaviApplication.routeReplayer.resume();
                }
                
                Log.i("SeekBar", "STOP");
            }
        });
        
        
        // Reapplies state kept in fields and shared objects to the fresh views: tracking icon,
        // weather, volume, the assistant buttons and replay controls.
        setTrackState(trackState());
        updateWeatherButton();
        updateVolumeButtonImage();
        restoreNavAssistantVisible();
        restoreNavAssistantButtonsVisible();
        restoreButtonsReplayVisible();
    }
    
    /**
     * The content view is inflated again here and the surviving GL view is moved over. Its pixels
     * are not recreated, so the map state carries across the rotation or locale change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateLocale();
        
        sbNaviApplication.applyDpiMagnification();
        // The new layout replaces every view. findAllViewsById and bindControls must follow before
        // any field is used.
        setContentView(R.layout.activity_main);
        
        findAllViewsById();
        
        // A View can have only one parent, so the GL view has to leave the old frame before it is
        // added to the new one; otherwise addView throws.
        if (glview != null) {
            if (glview.getParent() != null) {
                ((FrameLayout) glview.getParent()).removeView(glview);
            }
            
            ViewGroup.LayoutParams lp =
            new ViewGroup.LayoutParams(
                                       ViewGroup.LayoutParams.MATCH_PARENT,
                                       ViewGroup.LayoutParams.MATCH_PARENT);
            openglFrame.addView(glview, lp);
            
            // Makes the next OnFrameRender rebuild all label views into the new frameLabels.
            glview.labelsHaveChanged = true;
        }
        
        bindControls();
        
        if (!UserSettings.DEBUGGING_MODE) {
            if (UserSettings.getShowDebugInformation() == false) {
                self.textDebugInfo.setVisibility(View.INVISIBLE);
            }
        }
        
        /*
         * ICONS FRAME
         */
        {
            // Icons, pins and way-points still point at the old icon frame, so each collection is
            // re-pointed at the new one.
            for (MapIcon icon : icons) {
                icon.setFrameLabels(frameIcons);
            }
            pins.setFrameIcons(frameIcons);
            
            sbNaviApplication.wayPoints.setFrameIcons(frameIcons);
        }
        
        // Icons derived from route, traffic and update state are reapplied because the new views
        // start with their layout defaults.
        updateRouteButtonIcon();
        updateEvledexDataButtonIcon();
        refreshOnCloudUpdateChecked();
    }
    
    /**
     * Forces the app language from user settings onto the base context's resources. Resources
     * loaded after this, such as the inflated layout, use that locale.
     */
    void updateLocale()
    {
        Configuration conf = getBaseContext().getResources().getConfiguration();
        conf.locale = new Locale( UserSettings.langageCodeString() );
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
    }


    // Entrega una actualización de posición al hilo de la interfaz
    public class MyRunnable implements Runnable
    {
        private Location location;
        private Date fixDate;
        private boolean isLocationNew;
        private double timeFrame;

        public MyRunnable(Location location, Date fixDate, boolean isLocationNew, double timeFrame)
        {
            this.location = location;
            this.fixDate = fixDate;
            this.isLocationNew = isLocationNew;
            this.timeFrame = timeFrame;
        }

        @Override
        public void run()
        {
            MainActivity.this.inThreadLocationUpdate(location, fixDate, timeFrame, isLocationNew);
        }
    }


    /**
     * Order matters: views must exist before the collections that draw into frameIcons, and the GL
     * view must exist before bindControls, whose listeners and setTrackState read it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        this.updateLocale();

        // Uses the platform fade animations for the transition into this activity.
        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_main);

        this.findAllViewsById();
		this.initCrypto();

        // Search pins are created per activity, while way-points live in the application and
        // survive a new activity instance. Only their delegate and frame are set here.
        pins = new MapIconsCollection(this, frameIcons, R.drawable.pin_red);
        pins.delegate = this;
        if (sbNaviApplication.wayPoints == null) sbNaviApplication.wayPoints = new MapIconsCollection(this, frameIcons, R.drawable.pin_green);
        sbNaviApplication.wayPoints.isWayPoints = true;
        sbNaviApplication.wayPoints.delegate = this;
        // The shared navigation, replay, recording and traffic objects now report to this
        // instance. Callbacks meant for an earlier activity instance land here too.
        sbNaviApplication.navAssistant.delegate = this;
        sbNaviApplication.routeReplayer.delegate = this;
        sbNaviApplication.evledexRoutesRecorder.delegate = this;
        sbNaviApplication.trafficAlertsSubscriber.trafficAlertTilesDelegate = this;
        sbNaviApplication.trafficAlertsSubscriber.trafficAlertsSubscriberDelegate = this;
        // Traffic subscription starts immediately when Sb4R is enabled in settings.
        if (UserSettings.getEnableSb4R())
            sbNaviApplication.trafficAlertsSubscriber.Start();

        // Self-position arrow with no road node or edge (-1, -1). It stays hidden and turns with
        // the map.
        icons[0] = new MapIcon(this, frameIcons, R.drawable.icon_self_arrow, 0.0f, 0.0f, -1, -1);
        icons[0].mImageView.setVisibility(View.INVISIBLE);
        icons[0].rotateWithMap = true;

        inactivityTimeout = new TimeoutController(INACTIVITY_TIMEOUT_SEC);
        inactivityTimeout.delegate = this;

        // Starts as valid so the no-signal image is hidden until the GPS timeout actually fires.
        this.setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusValid);
		gpsSignalTimeout = new TimeoutController(INACTIVITY_GPS_TIMEOUT_SEC);
		gpsSignalTimeout.delegate = this;

        //Instanciamos los controles (OpenGL) dinamicamente.
        glview = new OpenGLView(this, this.getApplication(), mapLabels, frameLabels, labels, labelsToDelete, icons, pins, sbNaviApplication.wayPoints);
        // The GL view receives the label array, both label collections, the icons and both pin
        // collections by reference. It writes label data into them that OnFrameRender then reads.
        OpenGLView.enableInertialGestures = UserSettings.getEnableInertialGestures();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // Fills the whole OpenGL frame.
        openglFrame.addView(glview, params);

        bindControls();
		
		// Used by shareMyLocation(Integer); its success callback shows a confirmation dialog.
		socialConversation = new Conversation();
		socialConversation.delegate = this;
		
        // Debugging builds always show the debug text; other builds show it only when the user
        // enabled it.
        if (!UserSettings.DEBUGGING_MODE && !UserSettings.getShowDebugInformation())
        {
            // Sin información de depuración
            textDebugInfo.setVisibility(View.INVISIBLE);
        }


		// The listener starts only with every required permission. Otherwise the system dialog is
		// shown and onRequestPermissionsResult starts the listener later.
		if (checkPermissions(sbNaviApplication.RequiredPermissions))
		{
			sbNaviApplication.startLocationListener(this);
		}
		else
		{
			requestPermissions(sbNaviApplication.RequiredPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
		}


		sbNaviApplication.mNmeaParser.addListener(this);
		// Reports whether the USB GPS device found at start-up could open its port. Without a
		// device, nothing is shown.
		if (sbNaviApplication.mUsbDevice != null)
        {
            if (sbNaviApplication.mUsbPort != null)
            {
                sbNaviApplication.showAlertBox(MainActivity.this, "USB GPS Device Connected Sucessfully", "USB GPS Device", "OK");
            }
            else
            {
                sbNaviApplication.showAlertBox(MainActivity.this, "Error connecting to USB GPS Device", "USB GPS Device", "OK");
            }
        }


        // Also set in onResume and cleared in onPause, so feed notifications reach only a visible
        // activity.
        Feed.getSharedFeed().delegate = this;
		Feed.getSharedFeed().load();

        updateSocialButton();

        // The first social poll runs two seconds after creation, and then once a minute.
        mCheckSocialUpdateHandler.postDelayed(mCheckSocialUpdateRunnable, 2000);

		// hasCheckedForUpdate is application-wide, so a recreated activity does not ask again
		// after a successful check.
		if (!sbNaviApplication.hasCheckedForUpdate)
		{
			mCheckUpdateHander.postDelayed(mCheckUpdateRunnable, 2000);
		}

		// Icons reflect any route, traffic connection or update found by earlier activity
		// instances.
		updateRouteButtonIcon();
		updateEvledexDataButtonIcon();
		refreshOnCloudUpdateChecked();
    }

	/**
	 * Stops at the first permission not granted. An empty array counts as granted.
	 */
	private boolean checkPermissions(String[] permissions)
	{
        for (String permission : permissions)
        {
            if (checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }



    /**
     * Only the first entry of grantResults is checked. The location listener starts when that
     * permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    sbNaviApplication.startLocationListener(this);
                }
                break;

        }
    }




	/**
	 * Three icons: none for no active route, one for an active route, and one for an active route
	 * that was computed with Sb4R traffic data.
	 */
	private void updateRouteButtonIcon()
	{
		if (hasActiveRoute())
		{
			if (sbNaviApplication.navAssistant.route.hasSb4RData)
			{
				buttonWayPointsList.setImageResource(R.drawable.button_route_icon_sb4r);
			}
			else
			{
				buttonWayPointsList.setImageResource(R.drawable.button_route_icon_active);
			}
		}
		else
		{
			buttonWayPointsList.setImageResource(R.drawable.button_route_icon);
		}
	}


	/**
	 * The main icon shows offline, connected, or connected with subscribed segments. The small
	 * indicator shows a green sphere when Sb4R is enabled, and resource id 0 clears it otherwise.
	 */
	private void updateEvledexDataButtonIcon()
	{
		boolean connected = sbNaviApplication.trafficAlertsSubscriber.isMqttConnected();
		int subscriptionsCount = sbNaviApplication.trafficAlertsSubscriber.getSubscribedSegmentsSize();
		if (!connected)
		{
			buttonEvledexData.setImageResource(R.drawable.button_evledex_icon);
		}
		else
		{
			if (subscriptionsCount == 0)
			{
				buttonEvledexData.setImageResource(R.drawable.button_evledex_icon_online);
			}
			else
			{
				buttonEvledexData.setImageResource(R.drawable.button_evledex_icon_online_sb4r);
			}
		}
		if (UserSettings.getEnableSb4R() == true)
		{
			imageEvledexDataSb4REnabled.setImageResource(R.drawable.aqua_sphere_green );
		}
		else
		{
			imageEvledexDataSb4REnabled.setImageResource(0 );
		}
	}



	/**
	 * A second Back press within two seconds of the previous one exits. Any slower press shows the
	 * hint. For example, presses at t=0 s and t=1.5 s exit, while t=0 s and t=3 s just show the
	 * hint again.
	 */
	@Override
	public void onBackPressed()
	{
		Date now;
		now = new Date();
		// Measured from the previous press, because lastTimeBackWasPressed is updated on every
		// press, including those that only showed the hint.
		double segundos = (double)(now.getTime() - lastTimeBackWasPressed.getTime()) / 1000;
		if (segundos > 2.0)
		{
			consecutiveBackPresses = 0;
			Toast.makeText(this, String.format("Press the Back button again to exit"), Toast.LENGTH_SHORT).show();
		}
		else
		{
			consecutiveBackPresses++;
			// consecutiveBackPresses was just incremented from at least zero, so this branch runs
			// on every quick second press.
			if (consecutiveBackPresses > 0)
			{
				ExitActivity.exitApplicationAnRemoveFromRecent(this);
				super.onBackPressed();
			}
		}
		lastTimeBackWasPressed = now;
	}

	
	@Override
	public void feedUpdatedFromCloud(Feed feed)
	{
		updateSocialButton();	
	}

	/**
	 * Compares the saved cloud version with the installed versionCode. If the cloud copy is newer,
	 * for example 42 against 41, the settings button shows the update icon. The dialog appears at
	 * most once per application run, and only while update notices are enabled.
	 */
	private void refreshOnCloudUpdateChecked()
	{
		int imageResourceId = R.drawable.button_settings_icon;

		final CloudVersionInfo cloudVersionInfo = new CloudVersionInfo();
		sbNaviApplication.loadCloudVersionInfo(cloudVersionInfo);
		if(cloudVersionInfo.isValid() && cloudVersionInfo.version > sbNaviApplication.packageInfo.versionCode)
		{
			if (!sbNaviApplication.hasShownUpdateMessage && UserSettings.getNotifyForUpdates())
			{
				sbNaviApplication.hasShownUpdateMessage = true;
				switch (sbNaviApplication.appFlavor)
				{
					case Standard:
						sbNaviApplication.showAlertBox(this, "There is a new version of the application available", "App Update", "Download", "Later", null, true,"checkbox://Don't show again", new AlertDialogDelegate()
						{
							@Override
							public void alertDialogFinished(DialogInterface dialog, int whichButton, Boolean isButtonLeftPressed, Boolean isButtonMiddlePressed, String textForUserString)
							{
								// The dialog reports its checkbox through the text result; "true"
								// turns update notices off permanently.
								if (textForUserString.equalsIgnoreCase("true"))
								{
									UserSettings.setNotifyForUpdates(false);
									UserSettings.saveSettings();
								}
								if (isButtonLeftPressed)
									SbUtils.visitMeInGooglePlay(MainActivity.this);
							}
						}, 0 );
						break;
					case Car:
						sbNaviApplication.showAlertBox(this, "There is a new version of the application available", "App Update", "Download", "Later", null, true,"checkbox://Don't show again", new AlertDialogDelegate()
						{
							@Override
							public void alertDialogFinished(DialogInterface dialog, int whichButton, Boolean isButtonLeftPressed, Boolean isButtonMiddlePressed, String textForUserString)
							{
								if (textForUserString.equalsIgnoreCase("true"))
								{
									UserSettings.setNotifyForUpdates(false);
									UserSettings.saveSettings();
								}
								if (isButtonLeftPressed)
								{
									// The Car flavour downloads the file itself instead of opening
									// a store page, then tells the user where to find it.
									SbUtils.startDownloadFile(cloudVersionInfo.downloadurl, cloudVersionInfo.filename);
									sbNaviApplication.showAlertBox(MainActivity.this, "The new version is being downloaded in the background, please check your Downloads", "Download", "OK");
								}
							}
						}, 0 );
						break;
					default:
						break;
				}
			}
			// The update icon is shown whenever a newer version exists, even when the dialog is
			// suppressed.
			imageResourceId = R.drawable.button_settings_update_icon;
		}
		buttonSettings.setImageResource( imageResourceId );
	}



	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	/**
	 * Uses the last fix the USB NMEA parser stored in the application. Fixes are ignored while a
	 * replay runs, so replayed positions are not overwritten.
	 */
	private void UsbGpsLocationUpdate()
    {
        Location gnssLocation = sbNaviApplication.mLastGnssLocation;
        if (gnssLocation != null)
        {
            Date newFixDate = new Date(gnssLocation.getTime());
            if (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)
            {
                // Already on the UI thread here, so runOnUiThread runs the update immediately. The
                // fix is marked new and animated over one second.
                runOnUiThread(new MyRunnable(gnssLocation, newFixDate, true, 1.0));
            }
        }
    }


    /**
     * The parser may report from its own thread, so the update is moved to the UI thread before
     * reading shared location state.
     */
    @Override
    public void nmeaParserStatusUpdate(NmeaParser parser)
	{
		runOnUiThread(new Runnable()
					  {
						  @Override
						  public void run() {
                              UsbGpsLocationUpdate();
						  }
					  });
    }


    /**
     * The screen is kept on when the user asks for it, while tracking, or while recording. The
     * indicator is shown only in the Standard flavour. SbUtils.updateAlwaysOn then applies the
     * combined flag.
     */
    private void updateAlwaysOn()
    {
        sbNaviApplication.shouldAlwaysBeOn = UserSettings.getStayAlwaysOn();
        if (glview != null && glview.trackState == true)
        {
            sbNaviApplication.shouldAlwaysBeOn = true;
        }
        if (sbNaviApplication.evledexRoutesRecorder != null && sbNaviApplication.evledexRoutesRecorder.state() == EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording)
        {
            sbNaviApplication.shouldAlwaysBeOn = true;
        }
        if (sbNaviApplication.shouldAlwaysBeOn)
        {
            switch (sbNaviApplication.appFlavor)
            {
                case Standard: imageStayAlwaysOn.setVisibility(View.VISIBLE); break;
                case Car:      imageStayAlwaysOn.setVisibility(View.INVISIBLE); break;
                default: break;
            }
        }
        else
        {
            imageStayAlwaysOn.setVisibility(View.INVISIBLE);
        }
        SbUtils.updateAlwaysOn(this);
    }



    ////////////////////////////////////////////////////////////////////////////
    ///    Etiquetas de LDA
    ////////////////////////////////////////////////////////////////////////////


    private void refreshLDAPalette()
    {
        // The palette shows only when LDA is enabled, the active source has its file open and the
        // loaded map zoom is below 18.
        LDAsource source = LDAsourcesCollection.sharedInstance().activeSource();
        if (UserSettings.isLdaReallyEnabled() && source != null && source.isFileOpen() &&  OpenGLView.modelLoadedZoom < 18)
        {
            // ¿hay que mostrar algo?
            ldaPalette.setVisibility(View.VISIBLE);
            textBottomInfo.setVisibility(View.VISIBLE);
            textLdaPaletteMin.setVisibility(View.VISIBLE);
            textLdaPaletteMax.setVisibility(View.VISIBLE);

            // Ranges are recomputed on every refresh so the text matches the source's current
            // channel.
            source.computeValueRanges();

            // Double.MAX_VALUE in valueRangeMin means no range was found, and the text then omits
            // the numbers.
            if (source.valueRangeMin < Double.MAX_VALUE)
            {
                textBottomInfo.setText(String.format("LDA: %s %s\n%.1f%s to %.1f%s", source.name, source.getActiveChannelSummary(), source.valueRangeMin, source.unitSymbol, source.valueRangeMax, source.unitSymbol));
            }
            else
            {
                textBottomInfo.setText(String.format("LDA: %s %s", source.name, source.getActiveChannelSummary()));
            }

            // The palette image and its end labels come from the source's fixed minimum and
            // maximum, not from the computed value range.
            ldaPalette.setBackgroundResource(source.paletteImage);
            textLdaPaletteMin.setText(String.format("%.0f%s", source.minValue, source.unitSymbol));
            textLdaPaletteMax.setText(String.format("%.0f%s", source.maxValue, source.unitSymbol));
        }
        else
        {
            // No hay nada que mostrar
            ldaPalette.setVisibility(View.INVISIBLE);
            textBottomInfo.setVisibility(View.INVISIBLE);
            textLdaPaletteMin.setVisibility(View.INVISIBLE);
            textLdaPaletteMax.setVisibility(View.INVISIBLE);
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////
    // Tracking event handlers
    /////////////////////////////////////////////////////////////////////////////////////////////

    private Boolean trackState()
    {
        // Without a GL view tracking counts as off.
        if (glview != null) return glview.trackState;
        return false;
    }

    /**
     * Calls before the GL view exists are ignored. Turning tracking off also stops any running pan
     * animation, so the map does not keep following. Screen-on is re-evaluated because tracking
     * forces the screen on.
     */
    public void setTrackState(Boolean newTrackState)
    {
        if (glview != null)
        {
            glview.trackState = newTrackState;
            if (!glview.trackState)
            {
                // Tracking desactivado
                glview.stopPanAnimation();
            }
            if (glview.trackState)  buttonTrack.setImageResource(R.drawable.icon_location_green);
            else    				buttonTrack.setImageResource(R.drawable.icon_location_white);
            // Actualizamos el bloqueo de pantalla si hay tracking
            updateAlwaysOn();
        }
    }

    private void toggleTrackState()
    {
        setTrackState(glview.trackState == false);
    }
        ////////////////////////////////////////////////////
        // Manejo del asistente de navegación
        ////////////////////////////////////////////////////

    private void restoreNavAssistantButtonsVisible()
    {
        if (mNavAssistantButtonsVisible)
        {
            buttonNavAssistantStop.setVisibility(View.VISIBLE);
            buttonNavAssistantPause.setVisibility(View.VISIBLE);
            buttonNavAssistantReroute.setVisibility(View.VISIBLE);
        }
        else
        {
            buttonNavAssistantStop.setVisibility(View.INVISIBLE);
            buttonNavAssistantPause.setVisibility(View.INVISIBLE);
            buttonNavAssistantReroute.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Fading out sets the buttons invisible only when the animation ends, so they stay visible for
     * its 500 ms. Repeated calls with the same value do nothing.
     */
    private void setNavAssistantButtonsVisible(boolean visible)
    {
        // Manejamos el aparecer y desaparecer de los botones del asistente de navegación
        if (mNavAssistantButtonsVisible != visible)
        {
            mNavAssistantButtonsVisible = visible;
            if (visible)
            {
                // Visible
                buttonNavAssistantStop.setVisibility(View.VISIBLE);
                buttonNavAssistantPause.setVisibility(View.VISIBLE);
                buttonNavAssistantReroute.setVisibility(View.VISIBLE);

                // One AnimationSet is shared by all three buttons so they fade in together.
                Animation animFadeIn = new AlphaAnimation(0, 1);
                animFadeIn.setStartOffset(0);
                animFadeIn.setDuration(500);
                AnimationSet animation = new AnimationSet(true);
                animation.addAnimation(animFadeIn);
                buttonNavAssistantStop.clearAnimation();
                buttonNavAssistantStop.setAnimation(animation);
                buttonNavAssistantPause.clearAnimation();
                buttonNavAssistantPause.setAnimation(animation);
                buttonNavAssistantReroute.clearAnimation();
                buttonNavAssistantReroute.setAnimation(animation);
            }
            else
            {
                // Invisible
                Animation animFadeOut = new AlphaAnimation(1, 0);
                animFadeOut.setStartOffset(0);
                animFadeOut.setDuration(500);
                animFadeOut.setAnimationListener(new Animation.AnimationListener()
                {
                    public void onAnimationStart(Animation animation) {}
                    public void onAnimationRepeat(Animation animation) {}
                    public void onAnimationEnd(Animation animation) {
                        buttonNavAssistantStop.setVisibility(View.INVISIBLE);
                        buttonNavAssistantPause.setVisibility(View.INVISIBLE);
                        buttonNavAssistantReroute.setVisibility(View.INVISIBLE);
                    }
                });
                AnimationSet animation = new AnimationSet(true);
                animation.addAnimation(animFadeOut);
                buttonNavAssistantStop.clearAnimation();
                buttonNavAssistantStop.setAnimation(animation);
                buttonNavAssistantPause.clearAnimation();
                buttonNavAssistantPause.setAnimation(animation);
                buttonNavAssistantReroute.clearAnimation();
                buttonNavAssistantReroute.setAnimation(animation);
            }
        }
    }

    private void toggleNavAssistantButtonsVisible()
    {
        setNavAssistantButtonsVisible(!mNavAssistantButtonsVisible);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void setWeatherButtonsVisible(final boolean aVisible) {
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
                        buttonWeather.setVisibility(View.INVISIBLE);
                    }
                });
                // The set is created fresh each time, because a listener from an earlier hide must
                // not fire on a later show.
                AnimationSet animSet = new AnimationSet(true);
                animSet.addAnimation(anim);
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
                // Resource id 0 clears the badge.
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
        if (UserSettings.getWeatherConditions() != aCurrentWeather) {
            UserSettings.setWeatherConditions(aCurrentWeather);
            UserSettings.saveSettings();
        }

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
        if (mNavAssistantVisible) buttonNavAssistant.setVisibility(View.VISIBLE);
        else buttonNavAssistant.setVisibility(View.INVISIBLE);
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void setNavAssistantVisible(boolean aVisible) {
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

        intent.putExtra("curGPSlon", lon2);
        intent.putExtra("curGPSlat", lat2);
        intent.putExtra("curMapCenterLon", lon);
        intent.putExtra("curMapCenterLat", lat);
        intent.putExtra("curMapZoom", zoom);

        // The request code is derived from the target class. onActivityResult compares it with the
        // same expression to recognise the reply.
        startActivityForResult(intent, Math.abs(SearchRoadsActivity.class.hashCode()));
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void showSettingsActivity(Boolean aShowActivationScreen) {
        Intent intent = new Intent(this, SettingsActivity.class);

        // The settings screen reads this extra to decide whether to open its activation screen.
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
        Intent intent = new Intent(this, DashboardActivity.class);

        // Started without a result, so no branch in onActivityResult deals with it.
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
        if (sbNaviApplication.currentGPSLoation != null) {
            Point2D pt = new Point2D();
            pt.X = (float) sbNaviApplication.currentGPSLoation.getLongitude();
            pt.Y = (float) sbNaviApplication.currentGPSLoation.getLatitude();

            this.selectFromUltiMatesToShareLocation(pt);
        } else {
            sbNaviApplication.showAlertBox(this, "There is no known location for your device at the moment", "Warning", "OK");
        }
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void shareMyLocation(Integer anUserID) {
        if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
            sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");
            return;
        }

        String msg = "I'm here!";
        if (sbNaviApplication.currentGPSLoation != null) {
            socialConversation.setUserId(anUserID);
            socialConversation.submitNewLocationMessage(msg, sbNaviApplication.currentGPSLoation.getLongitude(), sbNaviApplication.currentGPSLoation.getLatitude());
        } else {
            sbNaviApplication.showAlertBox(this, "No GPS location found", "Warning", "OK");
        }

    }

    //////////////////////////////////////////////////////////////////////////////////////////////////
    private void doShareMyLocation(ArrayList<Integer> anUserIDs, Point2D aPointLocation, String aText) {
        if (SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {
            sbNaviApplication.showAlertBox(this, "No internet connection", "Warning", "OK");
            return;
        }

        evledexProtocol.clearParameters();

        // Credentials are reloaded right before use so edits made in settings apply at once.
        readEvledexCredentials();
        evledexProtocol.clearParameters();
        evledexProtocol.addParameter("email", evledexUserEmailAddress);
        evledexProtocol.addParameter("password", evledexUserPassword);
        String userIds = TextUtils.join(";", anUserIDs);
        evledexProtocol.UserData = userIds;
        evledexProtocol.addParameter("useridslist", userIds);
        evledexProtocol.addParameter("msgtype", ConversationMessage.MessageTypes.getMessageTypeCode(ConversationMessage.MessageTypes.SharedLocation));
        evledexProtocol.addParameter("body", aText);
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
                for (SelectionListItem item : contactsItems) {
                    if (item.checked) {
                        userIDs.add(((FeedContact) item.userData).ID);
                    }
                }
                if (userIDs.size() > 0) {
                    shareMyLocation(userIDs, aPointLocation);
                }
            }
        });

        select_dialog_builder.setNegativeButton("Cancel", null);

        select_dialog_builder.setAdapter(mAdapter, null);

        AlertDialog select_dialog = select_dialog_builder.create();
        select_dialog.setCanceledOnTouchOutside(true);
        select_dialog.getListView().setItemsCanFocus(false);
        // Multiple-choice mode makes the list views keep their checked state, which the item
        // listener reads back.
        select_dialog.getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        select_dialog.getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView,
                                    View view, int i, long l) {
                // Assumes each row view is a CheckedTextView; the adapter from
                // getListAdapterForMultipleChoices must keep producing one.
                CheckedTextView obj = (CheckedTextView) view;
                contactsItems.get(i).checked = obj.isChecked();
            }
        });

        select_dialog.show();
    }


    // ConversationListener:
    @Override
    public void conversationSendMessageSucceeded(Conversation aConversation, ConversationMessage.MessageTypes aMsgType) {
        sbNaviApplication.showAlertBox(this, "Your location was shared with your UltiMate", "Information", "OK");
    }

    /**
     * Each sub-screen is identified by abs(hashCode) of its class, the same code its starter used.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == Math.abs(SettingsActivity.class.hashCode())) {

            // These refreshes run whatever the result code, so settings already saved by the
            // screen take effect even when it was cancelled.
            OpenGLView.enableInertialGestures = UserSettings.getEnableInertialGestures();

            refreshButtonLDA();
            refreshLDAPalette();
            updateAlwaysOn();

            if (resultCode == Activity.RESULT_OK) {

                // Demo mode reaches the statistics processor only on RESULT_OK.
                sbNaviApplication.statisticsProcessor.setDemoMode(UserSettings.getDemoMode());

            }

            //se è stata modificata la mappa o la dimensione del font,
            //ricarico GLVIEW
            if (intent != null) {
                Boolean mapChanged = intent.getBooleanExtra("mapWasChanged", false);
                Boolean fontChanged = intent.getBooleanExtra("fontMagnificationWasChanged", false);

                // A map change reloads the whole map and tells the LDA layer. A font change only
                // forces a redraw. When both changed, the reload covers both.
                if (mapChanged) {
                    LDAsourcesCollection.sharedInstance().setShouldNotifyLayerChanged();
                    glview.reloadMap();
                } else if (fontChanged) {
                    glview.forceMapReload();
                }

                Boolean enableSb4RChanged = intent.getBooleanExtra("EnableSb4RWasChanged", false);
                if (enableSb4RChanged) {
                    updateEvledexDataButtonIcon();
                    // Action 1 starts and 2 stops the traffic subscription, after a one-second
                    // delay; 0 or any other value does nothing.
                    final int enableSb4RAction = intent.getIntExtra("EnableSb4RAction", 0);
                    //0 - No action
                    //1 - Start subscription
                    //2 - Stop subscription

                    //Attendo un secondo, poi avvio o fermo la sottoscrizione
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            //Esegui nel UI Thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    switch (enableSb4RAction) {
                                        case 0:
                                            break;
                                        case 1:
                                            sbNaviApplication.trafficAlertsSubscriber.Start();
                                            break;
                                        case 2:
                                            sbNaviApplication.trafficAlertsSubscriber.Stop();
                                            break;
                                    }
                                }
                            });
                        }
                    }, 1*1000);
                }

            }

        }
        else if (requestCode == Math.abs(SearchRoadsActivity.class.hashCode())) {
            if (resultCode == Activity.RESULT_OK) {
                if  (intent != null) {
                    // Tells which search action the user chose; the index selects one result, or
                    // -2 for all checked ones.
                    String result = intent.getStringExtra("result");
                    int index = intent.getIntExtra("index", -1);

                    if (result.equals("ClearPins")) {
                        pins.clear();
                    }
                    else if (result.equals("AddPins")) {
                        if (sbNaviApplication.LastSearchState.searchResults != null) {
                            // -2 adds every checked result, a non-negative index adds that one
                            // result, and any other value shows an error toast.
                            if (index == -2) {
                                /*
                                aggiungo tutte le checked items dal results
                                calcolo il MapPoint di ogni item checked
                                 */
                                int i=0;
                                // The first added pin sets both corners, and later pins widen the
                                // box. For pins at (10, 40) and (12, 38), topLeft ends at (10, 38)
                                // and bottomRight at (12, 40).
                                stMapPoint topLeft = new stMapPoint();
                                stMapPoint bottomRight = new stMapPoint();
                                for (RoadResultItem item : sbNaviApplication.LastSearchState.searchResults) {
                                    if (item.checked) {
                                        i++;
                                        MapIcon icon = pins.addPin((float)item.midPointLon, (float)item.midPointLat, item.getTitleForPin(), item.closestNode_nodeID, item.closestNode_edgeID);
                                        icon.title = item.title;
                                        icon.region = item.getNearestRegion();
                                        if (i == 1) {
                                            //Prima rilevazione degli angoli
                                            topLeft.x = icon.mapPos.X;
                                            topLeft.y = icon.mapPos.Y;
                                            bottomRight.x = icon.mapPos.X;
                                            bottomRight.y = icon.mapPos.Y;
                                        }
                                        else {
                                            if (topLeft.x>icon.mapPos.X) topLeft.x=icon.mapPos.X;
                                            if (topLeft.y>icon.mapPos.Y) topLeft.y=icon.mapPos.Y;
                                            if (bottomRight.x<icon.mapPos.X) bottomRight.x=icon.mapPos.X;
                                            if (bottomRight.y<icon.mapPos.Y) bottomRight.y=icon.mapPos.Y;
                                        }
                                    }
                                }
                                // Latitudes go in as left/right and longitudes as bottom/top.
                                // moveMapToRegion uses this pairing when it calls panToAnimated
                                // longitude first.
                                moveMapToRegion(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
                            }
                            else if (index >= 0){
                                RoadResultItem item = sbNaviApplication.LastSearchState.searchResults[index];
                                MapIcon icon = pins.addPin((float)item.midPointLon, (float)item.midPointLat, item.getTitleForPin(), item.closestNode_nodeID, item.closestNode_edgeID);
                                icon.title = item.title;
                                icon.region = item.getNearestRegion();
                                // A single point gives a zero-size box, which moveMapToRegion
                                // shows at zoom 18.
                                moveMapToRegion(icon.mapPos.Y, icon.mapPos.Y, icon.mapPos.X, icon.mapPos.X);
                            }
                            else {
                                Toast.makeText(getApplicationContext(), String.format("Add Pin : Undefined Index"), Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                    else if (result.equals("AddWaypoints")) {
                        if (sbNaviApplication.LastSearchState.searchResults != null) {
                            if (index == -2) {
                                /*
                                aggiungo tutte le checked items dal results
                                come waypoints
                                calcolo il MapPoint di ogni item checked
                                 */
                                int i=0;
                                stMapPoint topLeft = new stMapPoint();
                                stMapPoint bottomRight = new stMapPoint();
                                for (RoadResultItem item : sbNaviApplication.LastSearchState.searchResults) {
                                    if (item.checked) {
                                        // Asks whether one more way-point is allowed. The loop
                                        // stops at the first refusal, so later checked items are
                                        // skipped.
                                        if  (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size()+1, true, this)) {
                                            i++;
                                            MapIcon icon = sbNaviApplication.wayPoints.addPin((float) item.midPointLon, (float) item.midPointLat, item.getTitleForPin(), item.closestNode_nodeID, item.closestNode_edgeID);
                                            if (i == 1) {
                                                //Prima rilevazione degli angoli
                                                topLeft.x = icon.mapPos.X;
                                                topLeft.y = icon.mapPos.Y;
                                                bottomRight.x = icon.mapPos.X;
                                                bottomRight.y = icon.mapPos.Y;
                                            } else {
                                                if (topLeft.x > icon.mapPos.X) topLeft.x = icon.mapPos.X;
                                                if (topLeft.y > icon.mapPos.Y) topLeft.y = icon.mapPos.Y;
                                                if (bottomRight.x < icon.mapPos.X) bottomRight.x = icon.mapPos.X;
                                                if (bottomRight.y < icon.mapPos.Y) bottomRight.y = icon.mapPos.Y;
                                            }
                                        } else {
                                            //number of waypoints reached
                                            break;
                                        }
                                    }
                                }
                                moveMapToRegion(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
                            }
                            else if (index >= 0) {
                                RoadResultItem item = sbNaviApplication.LastSearchState.searchResults[index];
                                if  (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size()+1, true, this)) {
                                    MapIcon icon = sbNaviApplication.wayPoints.addPin((float) item.midPointLon, (float) item.midPointLat, item.getTitleForPin(), item.closestNode_nodeID, item.closestNode_edgeID);
                                    moveMapToRegion(icon.mapPos.Y, icon.mapPos.Y, icon.mapPos.X, icon.mapPos.X);
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), String.format("Add Waypoints : Undefined Index"), Toast.LENGTH_LONG).show();
                            }
                        }

                    }
                    else if (result.equals("AddFavourites")) {
                        if (sbNaviApplication.favourites != null) {
                            if (index == -2) {
                                /*
                                aggiungo tutte le checked items dai preferiti come Pins
                                calcolando il closest road per ogni item
                                 */
                                int i=0;
                                stMapPoint topLeft = new stMapPoint();
                                stMapPoint bottomRight = new stMapPoint();
                                for (FavouriteItem item : sbNaviApplication.favourites) {
                                    if (item.checked) {
                                        //Recupero il closest road dal lat/lon
                                        RoadResultItem closestRoad = getClosestRoad((float)item.latitude, (float)item.longitude);
                                        if (closestRoad != null) {
                                            i++;
                                            MapIcon icon = pins.addPin((float)item.longitude, (float)item.latitude, item.getTitleForPin(), closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);
                                            icon.title = item.name;
                                            icon.region = item.region;
                                            if (i == 1) {
                                                //Prima rilevazione degli angoli
                                                topLeft.x = icon.mapPos.X;
                                                topLeft.y = icon.mapPos.Y;
                                                bottomRight.x = icon.mapPos.X;
                                                bottomRight.y = icon.mapPos.Y;
                                            } else {
                                                if (topLeft.x > icon.mapPos.X) topLeft.x = icon.mapPos.X;
                                                if (topLeft.y > icon.mapPos.Y) topLeft.y = icon.mapPos.Y;
                                                if (bottomRight.x < icon.mapPos.X) bottomRight.x = icon.mapPos.X;
                                                if (bottomRight.y < icon.mapPos.Y) bottomRight.y = icon.mapPos.Y;
                                            }
                                        }
                                    }
                                }
                                moveMapToRegion(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);

                            }
                            else if (index >= 0){
                                FavouriteItem item = sbNaviApplication.favourites.get(index);
                                //Recupero il closest road dal lat/lon
                                RoadResultItem closestRoad = getClosestRoad((float)item.latitude, (float)item.longitude);
                                if (closestRoad != null) {
                                    MapIcon icon = pins.addPin((float) item.longitude, (float) item.latitude, item.getTitleForPin(), closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);
                                    icon.title = item.name;
                                    icon.region = item.region;
                                    moveMapToRegion(icon.mapPos.Y, icon.mapPos.Y, icon.mapPos.X, icon.mapPos.X);
                                }
                            }
                            else {
                                Toast.makeText(getApplicationContext(), String.format("Add Favourite : Undefined Index"), Toast.LENGTH_LONG).show();

                            }
                        }
                    }
                    else if (result.equals("AddFavouritesToWaypoints")) {
                        // Same flow as adding favourites as pins, but into the way-points list and
                        // subject to the way-point limit.
                        if (index == -2) {
                            /*
                            aggiungo tutte le checked items dai preferiti come Waypoints
                            calcolando il closest road per ogni item
                             */
                            int i=0;
                            stMapPoint topLeft = new stMapPoint();
                            stMapPoint bottomRight = new stMapPoint();
                            for (FavouriteItem item : sbNaviApplication.favourites) {
                                if (item.checked) {
                                    //Recupero il closest road dal lat/lon
                                    RoadResultItem closestRoad = getClosestRoad((float)item.latitude, (float)item.longitude);
                                    if (closestRoad != null) {
                                        if  (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size()+1, true, this)) {
                                            i++;
                                            MapIcon icon = sbNaviApplication.wayPoints.addPin((float) item.longitude, (float) item.latitude, item.getTitleForPin(), closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);
                                            icon.title = item.name;
                                            icon.region = item.region;
                                            if (i == 1) {
                                                //Prima rilevazione degli angoli
                                                topLeft.x = icon.mapPos.X;
                                                topLeft.y = icon.mapPos.Y;
                                                bottomRight.x = icon.mapPos.X;
                                                bottomRight.y = icon.mapPos.Y;
                                            } else {
                                                if (topLeft.x > icon.mapPos.X) topLeft.x = icon.mapPos.X;
                                                if (topLeft.y > icon.mapPos.Y) topLeft.y = icon.mapPos.Y;
                                                if (bottomRight.x < icon.mapPos.X) bottomRight.x = icon.mapPos.X;
                                                if (bottomRight.y < icon.mapPos.Y) bottomRight.y = icon.mapPos.Y;
                                            }
                                        } else {
                                            //number of waypoints reached
                                            break;
                                        }
                                    }
                                }
                            }
                            moveMapToRegion(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
                        }
                        else if (index >= 0){
                            FavouriteItem item = sbNaviApplication.favourites.get(index);
                            //Recupero il closest road dal lat/lon
                            RoadResultItem closestRoad = getClosestRoad((float)item.latitude, (float)item.longitude);
                            if (closestRoad != null) {
                                if  (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size()+1, true, this)) {
                                    MapIcon icon = sbNaviApplication.wayPoints.addPin((float) item.longitude, (float) item.latitude, item.getTitleForPin(), closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);
                                    icon.title = item.name;
                                    icon.region = item.region;
                                    moveMapToRegion(icon.mapPos.Y, icon.mapPos.Y, icon.mapPos.X, icon.mapPos.X);
                                }
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(), String.format("Add Favourite : Undefined Index"), Toast.LENGTH_LONG).show();
                        }
                    }
                    else if (result.equals("AddPinFromCoordinates")) {
                        //I dati del Pin vengono pescati direttamente dall'intent
                        double midPointLat = intent.getDoubleExtra("midPointLat", 0.0);
                        double midPointLon = intent.getDoubleExtra("midPointLon", 0.0);
                        CharSequence titleForPin = intent.getCharSequenceExtra("titleForPin");
                        final int closestNode_nodeID = intent.getIntExtra("closestNode_nodeID", -1);
                        int closestNode_edgeID = intent.getIntExtra("closestNode_edgeID", -1);
                        String nearestRegion = intent.getStringExtra("nearestRegion");
                        String title = intent.getStringExtra("title");
                        MapIcon icon = pins.addPin((float)midPointLon, (float)midPointLat, titleForPin, closestNode_nodeID, closestNode_edgeID);
                        icon.title = title;
                        icon.region = nearestRegion;
                        moveMapToRegion(icon.mapPos.Y, icon.mapPos.Y, icon.mapPos.X, icon.mapPos.X);
                    }

                }
            }
        }
        else if (requestCode == Math.abs(WayPointsListActivity.class.hashCode())) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    // "route" computes a route over the way-points, "removeroute" clears it, and
                    // "replayroute" replays the segment stored on the chosen way-point.
                    String action = intent.getStringExtra("action");
                    if (action.equals("route")) {
                        routeWayPointsList(-1, -1);
                    }
                    else if (action.equals("removeroute")) {
                        trashRoute();
                    }
                    else if (action.equals("replayroute")) {
                        int routeIndex = intent.getIntExtra("routeIndex", -1);
                        if (routeIndex >= 0) {
                            MapIcon waypoint = sbNaviApplication.wayPoints.get(routeIndex);
                            RouteSegment rs = waypoint.routeSegment;

                            //Se sto eseguendo già un routeReplayer, lo interrompo prima di riavviare
                            if  (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
                                sbNaviApplication.routeReplayer.stop();
                            }

                            // The source type and route must be set before start(), which reads
                            // them.
                            sbNaviApplication.routeReplayer.sourceType = RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment;
                            sbNaviApplication.routeReplayer.route = rs;

                            sbNaviApplication.routeReplayer.start();

                        }
                    }
                }
            }
        }
        else if (requestCode == Math.abs(EvledexDataActivity.class.hashCode())) {
            if (resultCode == Activity.RESULT_OK) {
                setCurrentWeather(UserSettings.getWeatherConditions());

                if (intent != null) {
                    String action = intent.getStringExtra("action");
                    if (action != null) {
                        if (action.equals("showEvledexPointOnMap")) {
                            // 9999 marks a missing coordinate, since real latitudes and longitudes
                            // are never that large.
                            double selectedLat = intent.getDoubleExtra("selectedPointLat", 9999.0);
                            double selectedLon = intent.getDoubleExtra("selectedPointLon", 9999.0);
                            if (selectedLat < 9999.0 && selectedLon < 9999.0) {
                                float minAltitude = 0.0f;
                                float passivePanZoom = 1.0f;
                                JNIBridge.setTilt(0.0f);
                                JNIBridge.panToAnimated(selectedLon, selectedLat, minAltitude, passivePanZoom);
                                //Zoom a 18
                                float newZoom = 18.0f;
                                JNIBridge.setZoom(newZoom);
                            }
                        }
                    }
                }
            }
        }
        else if (requestCode == Math.abs(FavouriteEditActivity.class.hashCode())) {
            if (resultCode == Activity.RESULT_OK) {
                //Presuppone salvataggio e nuova creazione
                if  (intent != null) {
                    // Only newly created favourites are added here. Edits of existing items are
                    // not handled in this method.
                    Boolean newMode = intent.getBooleanExtra("newmode", false);
                    if (newMode) {
                        String editedItemName = intent.getStringExtra("editedItem.name");
                        String editedItemRegion = intent.getStringExtra("editedItem.region");
                        double latitude = intent.getDoubleExtra("editedItem.latitude", 0.0);
                        double longitude = intent.getDoubleExtra("editedItem.longitude", 0.0);
                        sbNaviApplication.favourites.add(editedItemName, editedItemRegion, latitude, longitude);
                        sbNaviApplication.favourites.saveToDefaultFile();
                    }
                }
            }
        }
        else if (requestCode == Math.abs(MacroEditActivity.class.hashCode())) {
            if (resultCode == Activity.RESULT_OK) {
                //Presuppone salvataggio e nuova creazione
                if  (intent != null) {
                    Boolean newMode = intent.getBooleanExtra("newmode", false);
                    if (newMode) {
                        String editedItemName = intent.getStringExtra("editedItem.name");
                        double locationLat = intent.getDoubleExtra("editedItem.locationLat", 0.0);
                        double locationLon = intent.getDoubleExtra("editedItem.locationLon", 0.0);
                        // Each macro field is copied from its own extra. Missing extras fall back
                        // to 0 or false, and location mode 0 comes from fromInt.
                        UserMacro.MacroItemLocationMode locationMode = UserMacro.MacroItemLocationMode.fromInt(intent.getIntExtra("editedItem.locationMode", 0));
                        boolean trackFlag = intent.getBooleanExtra("editedItem.trackFlag", false);
                        boolean trackValue = intent.getBooleanExtra("editedItem.trackValue", false);
                        boolean tiltFlag = intent.getBooleanExtra("editedItem.tiltFlag", false);
                        double tiltValue = intent.getDoubleExtra("editedItem.tiltValue", 0.0);
                        boolean zoomFlag = intent.getBooleanExtra("editedItem.zoomFlag", false);
                        double zoomValue = intent.getDoubleExtra("editedItem.zoomValue", 0.0);
                        boolean rotationFlag = intent.getBooleanExtra("editedItem.rotationFlag", false);
                        double rotationValue = intent.getDoubleExtra("editedItem.rotationValue", 0.0);

                        UserMacro macro = new UserMacro();
                        macro.name = editedItemName;
                        macro.locationLat = locationLat;
                        macro.locationLon = locationLon;
                        macro.locationMode = locationMode;

                        macro.trackFlag = trackFlag;
                        macro.trackValue = trackValue;

                        macro.tiltFlag = tiltFlag;
                        macro.tiltValue = tiltValue;

                        macro.zoomFlag = zoomFlag;
                        macro.zoomValue = zoomValue;

                        macro.rotationFlag = rotationFlag;
                        macro.rotationValue = rotationValue;

                        // The new macro is saved to the default file at once, where userMacros
                        // reloads it from.
                        sbNaviApplication.userMacros.add(macro);
                        sbNaviApplication.userMacros.saveToDefaultFile();
                    }
                }
            }
        }
        else if (requestCode == Math.abs(SocialFeedActivity.class.hashCode())) {

            //Aggiorno il pulsante social
            updateSocialButton();

            if (resultCode == Activity.RESULT_OK) {
                //Verifico lo stato del parametro e quindi se richiesto lo show della geolocalizzazione del messaggio
                //o lo show del route
                Boolean showPinLocation = intent.getBooleanExtra("ShowPinLocation", false);
                Boolean setRouteFromMessage = intent.getBooleanExtra("SetRouteFromMessage", false);

                if (showPinLocation) {
                    float geolatitude = intent.getFloatExtra("ShowPinLocationLat", 0);
                    float geolongitude = intent.getFloatExtra("ShowPinLocationLon", 0);

                    //contiene l'id del contatto. Lo uso per recuperare il contatto dalla feed
                    int contactId = intent.getIntExtra("contactId", -1);
                    String strSentOn = intent.getStringExtra("senton");
                    // The sent time arrives as a compact yyyyMMddHHmmss string and is shown on the
                    // pin in day/month/year form.
                    Date sentOnDate = SbUtils.parseDate(strSentOn, "yyyyMMddHHmmss");

                    FeedContact feedContact = Feed.getSharedFeed().getContactById(contactId);
                    if  (feedContact != null) {

                        //Recupero il roadresultitem più vicino alla posizione
                        RoadResultItem closestRoad = getClosestRoad(geolatitude, geolongitude);

                        String titleForPin = String.format("\n%s\n%s", feedContact.Fullname, SbUtils.dateString(sentOnDate, "dd/MM/yyyy HH:mm:ss"));
                        MapIcon icon;
                        // When a road is found, the pin goes on that road's midpoint, not on the
                        // raw shared position, so routing to it has a road node.
                        if (closestRoad != null) {
                            //Presuppone che il geopunto sia aderente al ClosestRoad
                            icon = pins.addPin((float) closestRoad.midPointLon, (float) closestRoad.midPointLat, titleForPin, closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);
                            icon.title = feedContact.Fullname;
                            icon.region = SbUtils.dateString(sentOnDate, "dd/MM/yyyy HH:mm:ss");
                            moveMapToRegion(icon.mapPos.Y, icon.mapPos.Y, icon.mapPos.X, icon.mapPos.X);
                        }
                        else {
                            icon = pins.addPin(geolongitude, geolatitude, titleForPin, -1, -1);
                            icon.title = feedContact.Fullname;
                            icon.region = SbUtils.dateString(sentOnDate, "dd/MM/yyyy HH:mm:ss");
                            moveMapToRegion(icon.mapPos.Y, icon.mapPos.Y, icon.mapPos.X, icon.mapPos.X);
                        }
                    }
                }
                else if (setRouteFromMessage) {
                    //contiene l'id del contatto. Lo uso per recuperare il contatto dalla feed
                    int contactId = intent.getIntExtra("contactId", -1);
                    String strSentOn = intent.getStringExtra("senton");
                    Date sentOnDate = SbUtils.parseDate(strSentOn, "yyyyMMddHHmmss");
                    String[] waypointNames = intent.getStringArrayExtra("waypointNames");
                    // Latitudes and longitudes arrive as boxed Float arrays kept in step with the
                    // names array by position.
                    Float[] waypointLats = (Float[]) intent.getExtras().get("waypointLats");
                    Float[] waypointLons = (Float[]) intent.getExtras().get("waypointLons");

                    FeedContact feedContact = Feed.getSharedFeed().getContactById(contactId);

                    if  (waypointNames.length > 0) {
                        int index = 0;
                        int i=0;
                        stMapPoint topLeft = new stMapPoint();
                        stMapPoint bottomRight = new stMapPoint();

                        //Pulisco i DestinationsWaypoints
                        sbNaviApplication.wayPoints.clear();

                        // Existing way-points were cleared above, so the received route replaces
                        // them. Each name uses the coordinates at the same index.
                        for (String waypointName : waypointNames) {
                            float lat = waypointLats[index];
                            float lon = waypointLons[index];
                            // The limit is checked before the road lookup. At the limit, the loop
                            // ends and the rest of the received way-points are dropped.
                            if  (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size()+1, true, this)) {
                                //Recupero il roadresultitem più vicino alla posizione
                                RoadResultItem closestRoad = getClosestRoad(lat, lon);
                                if (closestRoad != null) {
                                    // i counts waypoints added with a closest road.
                                    i++;
                                    String title = String.format("%s\n%s\n%s", waypointName, (feedContact != null ? feedContact.Fullname : ""), SbUtils.dateString(sentOnDate, "dd/MM/yyyy HH:mm:ss"));
                                    MapIcon icon = sbNaviApplication.wayPoints.addPin((float) closestRoad.midPointLon, (float) closestRoad.midPointLat, title, closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);

                                    if (i == 1) {
                                        //Prima rilevazione degli angoli
                                        topLeft.x = icon.mapPos.X;
                                        topLeft.y = icon.mapPos.Y;
                                        bottomRight.x = icon.mapPos.X;
                                        bottomRight.y = icon.mapPos.Y;
                                    }
                                    else {
                                        if (topLeft.x > icon.mapPos.X) topLeft.x = icon.mapPos.X;
                                        if (topLeft.y > icon.mapPos.Y) topLeft.y = icon.mapPos.Y;
                                        if (bottomRight.x < icon.mapPos.X) bottomRight.x = icon.mapPos.X;
                                        if (bottomRight.y < icon.mapPos.Y) bottomRight.y = icon.mapPos.Y;
                                    }

                                }
                            }
                            else {
                                //number of waypoints reached
                                break;
                            }
                            // Advances even for way-points skipped for lack of a road, so names
                            // and coordinates stay aligned.
                            index++;
                        }
                        // The map is moved only if at least one waypoint was added.
                        if (i > 0) {
                            moveMapToRegion(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
                        }
                    }
                }
            }
        }
        else if (requestCode == EvledexLocationListener.REQUEST_CHECK_SETTINGS) {
            switch (resultCode) {
                case Activity.RESULT_OK:{
                    sbNaviApplication.startLocationListener(this);
                }
                break;
                case Activity.RESULT_CANCELED:{
                    sbNaviApplication.locationListener.gpsEnablePromptCancelled();

                }
                break;
            }
        }

    }//onActivityResult

    /**
     * The notification icon shows while the shared feed has any unread message.
     */
    private void updateSocialButton() {
        int unread = Feed.getSharedFeed().getTotalNumberOfUnreadMessages();
        if (unread > 0) {
            buttonSocial.setImageResource(R.drawable.button_social_notification);
        }
        else {
            buttonSocial.setImageResource(R.drawable.button_social);
        }

    }

    /**
     * Refreshes the palette and, when LDA is enabled, frames the active source. Tracking is turned
     * off first so the next fix does not pan away. The view centres on the bounds midpoint at zoom
     * 9: bounds from 20 to 24 longitude centre on 22.
     */
    public void OnLdaSourceChanged(int index) {

        refreshLDAPalette();

        LDAsource src = LDAsourcesCollection.sharedInstance().activeSource();

        // Focus on this LDA, only if the user has enabled it.
        if (UserSettings.isLdaReallyEnabled() && src != null) {

            setTrackState(false);

            Rect2Ddouble bounds = src.BoundsWGS();
            if (bounds != null) {
                JNIBridge.setTilt(0.0f);

                double ctrLon = (bounds.left + bounds.right) / 2.0;
                double ctrLat = (bounds.top + bounds.bottom) / 2.0;

                JNIBridge.panToAnimated(ctrLon, ctrLat, 0.0f, 1.0f);

                JNIBridge.setZoom(9.0f);
            }
        }
    }

    /**
     * posX is a latitude and posY a longitude here. They are passed to searchClosestRoad swapped,
     * longitude first, like the GPS pair after them. 99999 marks an unknown GPS position, and only
     * the first result is returned, or null when there is none.
     */
    public RoadResultItem getClosestRoad(float posX, float posY) {
        float X = posX;
        float Y = posY;


        double myLon = 99999, myLat = 99999;

        if (gpsLocation != null) {
            myLon = gpsLocation.getLongitude();
            myLat = gpsLocation.getLatitude();
        }

        RoadResultItem nearestDataItems[] = JNIBridge.searchClosestRoad(Y, X, myLon, myLat);
        RoadResultItem dataItem = null;
        if (nearestDataItems != null) {
            dataItem = nearestDataItems[0];
        }

        return dataItem;
    }

    /**
     * Adds one red pin for every road the native search returns near the pressed point, and none
     * when it returns null.
     */
    public void onMapLongPress(float posX, float posY) {
        float X = posX;
        float Y = posY;

        Log.v("MainActivity", String.format("Map Longpress detected [%f, %f]", X, Y));

        double myLon = 99999, myLat = 99999;

        if (gpsLocation != null) {
            myLon = gpsLocation.getLongitude();
            myLat = gpsLocation.getLatitude();
        }

        RoadResultItem nearestDataItems[] = JNIBridge.searchClosestRoad(Y, X, myLon, myLat);
        if (nearestDataItems != null) {

            for(RoadResultItem dataItem : nearestDataItems) {
                Log.v("MainActivity", String.format("closestNode: %d, edgeID: %d", dataItem.closestNode_nodeID, dataItem.closestNode_edgeID));

                MapIcon pin = pins.addPin((float)dataItem.midPointLon, (float)dataItem.midPointLat, dataItem.getTitleForPin(), dataItem.closestNode_nodeID, dataItem.closestNode_edgeID);
                pin.title = dataItem.title;
                pin.region = dataItem.getNearestRegion();
            }
        }
    }

    /**
     * Runs once per rendered map frame. It updates debug text, turns the compass when the rotation
     * changed, rebuilds label views when the GL view flags new labels, and moves every label, icon
     * and pin to match the current rotation and tilt.
     */
    public void OnFrameRender() {
        if (UserSettings.DEBUGGING_MODE) {
            if (UserSettings.getShowMapStatistics()) {
                textDebugInfo.setText( String.format("Z[%d | %d] t=%.3fms", OpenGLView.modelCurrentZoom, OpenGLView.modelLoadedZoom, glview.perfResult.timeTotal ) );
                textDebugInfo.invalidate();
            } else {
                textDebugInfo.setText( String.format("%s v:%d - w:%d", this.versionString, OpenGLView.modelCurrentZoom, OpenGLView.modelLoadedZoom ) );
                textDebugInfo.invalidate();
            }

            if (glview.reloadingWorld) {
                textDebugInfo.setTextColor(Color.rgb(255, 0, 0));
            } else {
                textDebugInfo.setTextColor(Color.rgb(0, 0, 0));
            }
        }

        // The compass matrix is rebuilt only on a rotation change. The 0.6 scale and the pivot at
        // the centre of a 48 dp box match the setup in bindControls.
        if (OpenGLView.modelRotation != curRotation) {
            curRotation = OpenGLView.modelRotation;

            Matrix matrix = new Matrix();
            buttonCompass.setScaleType(ImageView.ScaleType.MATRIX);   //required
            matrix.postScale(0.6f, 0.6f);
            matrix.postRotate(-curRotation, (48*dmDensity)/2, (48*dmDensity)/2);
            buttonCompass.setImageMatrix(matrix);
        }


        // The flag is cleared first, so a new set of labels arriving during the rebuild triggers
        // another pass on the next frame.
        if (glview.labelsHaveChanged) {
            glview.labelsHaveChanged = false;

            // Keep old labels in case we need to fade them
            labelsToDelete.transferFromArray(labels, OpenGLView.numOfLabels);

            int i = 0;
            // Views of the old labels leave the frame here, while labelsToDelete still holds the
            // label objects themselves.
            frameLabels.removeAllViews(); // Remove the previous children before creating the labels again
            for (i = 0; i < glview.newNumOfLabels; i++) {
                DrawLabelInfo labelInfo = glview.labelsInfo[i];

                // Slot i is overwritten; the previous occupant was moved to labelsToDelete just
                // above.
                labels[i] = new DrawLabel(this, frameLabels, labelInfo.text, (float)labelInfo.centerX, (float)labelInfo.centerY, (float)labelInfo.locationX, (float)labelInfo.locationY,
                        (float)labelInfo.angle, labelInfo.ruleIdx, labelInfo.minZoom, labelInfo.maxZoom, labelInfo.type, glview.renderer.mLastDayMode);

                Animation fade = new AlphaAnimation(0, 1);
                fade.setStartOffset(0);
                fade.setDuration(800);

                AnimationSet animation = new AnimationSet(true);
                animation.addAnimation(fade);

                labels[i].mTextView.setAnimation(fade);
            }

            // Updated only after the transfer above, which needs the old count to know how many
            // labels to move.
            OpenGLView.numOfLabels = glview.newNumOfLabels;
        }

        // The old labels keep receiving updates so they can finish fading.
        labelsToDelete.updateInScreen(UserSettings.getLabelsDisplayMode().ToInt(), OpenGLView.tiltFraction);

        int i;
        for (i = 0; i < OpenGLView.numOfLabels; i++) {
            labels[i].update(UserSettings.getLabelsDisplayMode().ToInt(), OpenGLView.tiltFraction);
        }

        // Update POI
        for (i = 0; i < OpenGLView.numOfIcons; i++) {
            icons[i].update(curRotation);
        }

        // Update pins
        pins.update(curRotation);

        // Way Point
        sbNaviApplication.wayPoints.update(curRotation);

        // Update group
        frameLabels.invalidate();
    }

    /**
     * Adds t to sumTime and writes one line with its share of the total frame time. For example, t
     * = 2.5 ms against a total of 10 ms prints 25.00%.
     */
    private void addPerfTime(StringBuilder sb, double t, String text) {
        sumTime += t;
        sb.append(String.format("\u2022\u00A0%s: %.3fms [%.2f%%]\n", text, t, 100.0 * t / glview.perfResult.timeTotal));
    }
    /**
     * A positive flag shows a dialog with the time of each map build stage. Otherwise only the
     * short zoom and time text is updated.
     */
    private void inThreadMapPerformanceRunner() {
        if (glview.perfResult.flag > 0) {
            StringBuilder sb = new StringBuilder();

            sumTime = 0;

            sb.append(String.format("Zoom: %d\n", OpenGLView.modelLoadedZoom));
            addPerfTime(sb, glview.perfResult.timeFetchObj, "FetchOjb");
            addPerfTime(sb, glview.perfResult.timeSortObj, "SortObj");
            addPerfTime(sb, glview.perfResult.timeFetchPoints, "FetchPoints");
            addPerfTime(sb, glview.perfResult.timePolyClipping, "Polyg. Clipping");
            addPerfTime(sb, glview.perfResult.timePolyGeneralization, "Polyg. Reduction");
            addPerfTime(sb, glview.perfResult.timeProjection, "Projection");
            addPerfTime(sb, glview.perfResult.timePolygon, "Road Strips");
            addPerfTime(sb, glview.perfResult.timeTriangulization, "Polygons Triangulization");
            // Projection time is subtracted because it is also listed on its own line.
            addPerfTime(sb, glview.perfResult.timePointSelection - glview.perfResult.timeProjection, "PointSelection");
            addPerfTime(sb, glview.perfResult.timeLabels, "Labels");
            addPerfTime(sb, glview.perfResult.timeMisc, "Misc");

            // Reset so the Total line does not add the stage times to the running sum.
            sumTime = 0;

            addPerfTime(sb, glview.perfResult.timeTotal, "Total");

            sbNaviApplication.showAlertBox(this, sb.toString(), "Map Draw Times", "OK", null, null, false, null, null, 0);

        } else {
            textDebugInfo.setText( String.format("Z[%d | %d] t=%.3fms", OpenGLView.modelCurrentZoom, OpenGLView.modelLoadedZoom, glview.perfResult.timeTotal ) );
            textDebugInfo.invalidate();
        }

    }

    /**
     * Lets OnWorldTransfered post the performance report to the UI thread.
     */
    public class MapPerformanceRunner implements Runnable {
        public void run() {
            inThreadMapPerformanceRunner();
        }
    }
    /**
     * Blocks input with a non-cancellable spinner until OnWorldTransferedInUIThread dismisses it.
     * The red track background marks the reload.
     */
    public void OnAutoMapSwitchStarted() {
        this.mapSwitchHUD = null;
        this.mapSwitchHUD = new ProgressDialog(this);

        mapSwitchHUD.setTitle(String.format("Switching to map of %s", sbNaviApplication.mapConfigs.activeConfig.country));
        mapSwitchHUD.setIndeterminate(true);
        mapSwitchHUD.setCancelable(false);
        mapSwitchHUD.setCanceledOnTouchOutside(false);
        mapSwitchHUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mapSwitchHUD.show();

        // Flag a redraw to the map
        buttonTrack.setBackgroundDrawable(trackRedrawButtonBackground);
    }

    /**
     * The red background marks that a world load started; OnWorldTransferedInUIThread restores the
     * normal one.
     */
    public void OnWorldStartedLoading() {
        // Flag a redraw
        buttonTrack.setBackgroundDrawable(trackRedrawButtonBackground);
        buttonTrack.invalidate();
    }

    public void OnWorldTransferedInUIThread() {
        if (mapSwitchHUD != null) {
            mapSwitchHUD.dismiss();
            mapSwitchHUD = null;
        }

        // Flag that is done redrawing map
        buttonTrack.setBackgroundDrawable(trackButtonBackground);
    }

    /**
     * Stores the centre for the next start. It is not saved to disk here; onPause and
     * OnWorldTransfered call saveSettings.
     */
    public void mapCenterChanged(double centerLon, double centerLat) {
        MapSettings.setLastMapPosition(centerLon, centerLat);
    }

    public void mapCenterChanged(stMapPoint pt) {
        MapSettings.setLastMapPosition(pt.x, pt.y);
    }

    /**
     * The zoom is truncated: 15.8 is stored as 15.
     */
    public void mapZoomChanged(float newZoom) {
        MapSettings.setLastMapZoom((int)newZoom);
    }

    /**
     * Persists centre, zoom, rotation and tilt after each world load. It then re-anchors labels,
     * pins and way-points to the new world coordinates. The report is posted with runOnUiThread
     * because it shows a dialog.
     */
    public void OnWorldTransfered() {
        MapSettings.setLastMapPosition(OpenGLView.mapCenterX, OpenGLView.mapCenterY);
        MapSettings.setLastMapZoom(OpenGLView.modelLoadedZoom);
        MapSettings.setLastMapRotation(OpenGLView.modelRotation);
        MapSettings.setLastMapTilt(OpenGLView.modelTilt);
        MapSettings.saveSettings();

        if (UserSettings.DEBUGGING_MODE && UserSettings.getShowMapStatistics()) {
            runOnUiThread(new MapPerformanceRunner());
        }

        labelsToDelete.recalculateWorldPosition();
        mapLabels.recalculateWorldPosition();
        pins.recalculateWorldPosition();

        sbNaviApplication.wayPoints.recalculateWorldPosition();
    }


    /**
     * Saves the map settings and unhooks the feed and statistics callbacks while the activity is
     * hidden. Clearing FLAG_KEEP_SCREEN_ON lets the screen sleep even when tracking or recording
     * had kept it on.
     */
    @Override
    protected void onPause() {
        overridePendingTransition(R.anim.hold,R.anim.push_out_to_bottom);
        super.onPause();
        glview.onPause();

        inBackground = true;

        MapSettings.saveSettings();

        sbNaviApplication.activityPaused();

        // Stop tracking notifications
        Feed.getSharedFeed().delegate = null;
        sbNaviApplication.statisticsProcessor.delegates.remove(this);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Restores what onPause removed. updateAlwaysOn puts back the keep-screen-on state that
     * onPause cleared.
     */
    @Override
    protected void onResume() {
        super.onResume();
        glview.onResume();

        inBackground = false;

        sbNaviApplication.activityResumed();

        // Track incoming messages
        Feed.getSharedFeed().delegate = this;
        sbNaviApplication.statisticsProcessor.delegates.add(this);

        updateAlwaysOn();
    }

    /**
     * Removing both runnables stops the periodic polls, which otherwise keep posting themselves
     * after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        mCheckSocialUpdateHandler.removeCallbacks(mCheckSocialUpdateRunnable);
        mCheckUpdateHander.removeCallbacks(mCheckUpdateRunnable);
        super.onDestroy();
    }

    /**
     * Central handler for every position, live or replayed; it must run on the UI thread. It
     * stores the fix, resets the signal timer for new fixes, and may snap the position to a road.
     * It then feeds statistics, moves the pointer, pans while tracking, records the raw fix and
     * refreshes the drive buttons.
     */
    public void inThreadLocationUpdate(Location location, Date fixDate, double timeFrame, boolean isLocationNew) {
        // Keep data we will need
        Location mLocation = null;

        if (location != null) {
            // Stored as copies. gpsLocation is later overwritten with snapped values, and the
            // copies keep the caller's Location and the application's raw fix unchanged.
            gpsLocation = new Location(location);

            // Store last known
            sbNaviApplication.currentGPSLoation = new Location(location);
        }
        else {
            gpsLocation = null;

            // No Location
            sbNaviApplication.currentGPSLoation = null;
        }

        gpsFixDate = fixDate;
        gpsUpdateDate = new Date();
        // Only fresh fixes reset the timer; repeated updates of an old fix let the no-signal image
        // appear.
        if (isLocationNew) {
            gpsSignalTimeout.reset();
        }

        if (gpsLocation != null) {
            // Copied before snapping, so the recorder later stores the raw GPS position rather
            // than the road-matched one.
            mLocation = new Location(gpsLocation);
        }

        if (gpsLocation != null) {
            // Use as temp param
            float fx = (float)gpsLocation.getLatitude();
            float fy = (float)gpsLocation.getLongitude();

            float bearing = gpsLocation.getBearing();
            float speed  = gpsLocation.getSpeed();
            // Fix time in tenths of a second: 1,234,567 ms becomes 12345.
            long pTime = (long)(gpsFixDate.getTime()/100.0);
            float accuracy = gpsLocation.getAccuracy();

            // Only route-segment replays count here. Those positions already lie on the route,
            // while trace replays still go through road matching.
            boolean replaying = sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle && sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment;

            if (UserSettings.getEnableSb4R()) {
                // Update traffic subscription
                sbNaviApplication.trafficAlertsSubscriber.setCurrentPosition(fx, fy);
            }

            // Update my position
            if ((UserSettings.getSnapToRoad() || sbNaviApplication.navAssistant.hasActiveRoute()) && ! replaying ) {

                // Lat, Lon, Heading, Speed, pTime, isUpdate, Output
                RoadMatchResult res = new RoadMatchResult();
                JNIBridge.RoadMatchProcess(fx, fy, bearing, speed, pTime, true, res);

                // Every match result goes to the detector, snapped or not.
                sbNaviApplication.reverseOneWaysDetector.feed(res);

                // A positive flagFixed marks a successful match. The round trip through float
                // narrows the snapped coordinates to float precision.
                if (res.flagFixed > 0) {
                    res.fixedPointLon = (float)res.fixedPointLon;
                    res.fixedPointLat = (float)res.fixedPointLat;

                    sbNaviApplication.navAssistant.feedPosition(res);
                    if (res.label != null) {
                        fixedRoadLabel = new String(res.label);
                    } else {
                        fixedRoadLabel = "";
                    }

                    // From here on the snapped coordinates and heading replace the raw fix, for
                    // the map as well as for gpsLocation.
                    fx = (float)res.fixedPointLat;
                    fy = (float)res.fixedPointLon;
                    bearing = (float)res.fixedHeading;

                    gpsLocation.setLatitude(fx);
                    gpsLocation.setLongitude(fy);
                    gpsLocation.setBearing(bearing);
                }
                else {
                    fixedRoadLabel = "";
                }
            } else {
                fixedRoadLabel = "";
            }

            // In demo mode the statistics processor gets no live data.
            if (UserSettings.getDemoMode()) {
                // NO UPDATING STATISTICS
            } else {
                Date updateTime = new Date();

                double overallTraveledTime = -1;
                double overallOverallEta = -1;

                // Travel time and remaining time come from the navigation assistant while it is
                // active, otherwise from a running replay. With neither, -1 means unknown.
                if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {
                    overallTraveledTime = sbNaviApplication.navAssistant.getTimeTraveled();
                    overallOverallEta = sbNaviApplication.navAssistant.getTimeToDestination();
                } else if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {

                    overallTraveledTime = sbNaviApplication.routeReplayer.timeTraveledSoFar;
                    overallOverallEta = sbNaviApplication.routeReplayer.getTimeToDestination();

                    if (sbNaviApplication.routeReplayer.sourceType != RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
                        // Checked one second ahead of the replayed time. When the limit refuses, a
                        // trace replay is stopped; route-segment replays are not limited here.
                        if (!sbNaviApplication.featureLimits.allowedSecondsOfTraceReplay(overallTraveledTime + 1, true, this)) {
                            // Stop the replaying (perhaps not really started?)
                            sbNaviApplication.routeReplayer.stop();
                        }
                    }
                }

                sbNaviApplication.statisticsProcessor.feed(gpsLocation, updateTime, overallTraveledTime, overallOverallEta, timeFrame);
            }

            // Update POINTER
            JNIBridge.selfIconToAnimated(fy, fx, bearing, (float)timeFrame, accuracy);
            icons[0].setLocationIsValid(false);

            // AutoTrack
            if (trackState() ) {
                // Tracking pans to the possibly snapped position and stores it as the last map
                // centre.
                JNIBridge.panToAnimated(fy, fx, bearing, (float) timeFrame);
                mapCenterChanged(fy, fx);
            }

        } else {
            // No Location
            sbNaviApplication.statisticsProcessor.feed(null, new Date(), -1, -1, timeFrame);

            // Update POINTER
            icons[0].setLocationIsValid(false);
        }

        // Recording uses the raw copy and is skipped during any replay, so replayed positions
        // never enter a new recording.
        boolean recordingTrace = mLocation != null && sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle;

        // Process recording
        if (recordingTrace) {

            // start recording automatically if the option is set, not if we are navigating though a (new) route
            if ( UserSettings.getStartupRouteRecording() && ( sbNaviApplication.evledexRoutesRecorder.state() != EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording ) && ( mLocation.getSpeed() >= SPEED_THRESHOLD_AUTORECORD ) && ( UserSettings.getVehicleType() != UserSettings.VehicleTypes.Pedestrian ) )
                sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);

            // Record new point
            sbNaviApplication.evledexRoutesRecorder.recordPoint(mLocation);
        }

        udpateDriveButtonLeft();
        udpateDriveButtonCentral();
        udpateDriveButtonRight();
    }

    /**
     * Platform updates are dropped while a USB port is open, because the USB parser then supplies
     * positions. They are also dropped during replays, so replayed and live positions never mix.
     */
    @Override
    public void locationUpdate(Location location, Date fixDate, boolean isLocationNew, double timeFrame) {

        // If using usbport, disable gmap updates
        boolean isBusy = (sbNaviApplication.mUsbPort != null);
        if(isBusy)
        {
            // do nothing...
            return;
        }

        // Process on MAIN THREAD
        boolean isReplaying = (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle);
        if (!isReplaying) {
            // The animation step is capped at 1.5 s: a reported 4.0 s becomes 1.5.
            MyRunnable myRunnable = new MyRunnable(location, fixDate, isLocationNew, Math.min(timeFrame, 1.5));
            runOnUiThread(myRunnable);
        }
    }

    @Override
    public void GPSEnableChanged(Boolean gpsIsEnabled) {
        this.gpsIsEnabled = gpsIsEnabled;
        Log.i("GPSenabled", gpsIsEnabled.toString());
    }

    //region LDA tests

    void ldaTests() {
        LDAsource.LDASourcePalette palette = LDAsource.LDASourcePalette.LDASourcePaletteHot;

        LDAsource demo = new LDAsource("TM", "GR",
                "ATH",
                "lda-data.example",
                "atmospheric/temperature",
                "lda_user",
                "LDA_PASSWORD",
                "Temperature" ,
                "3 days temperature prediction" ,
                72,6,1,
                null,
                palette,
                0.0, 40.0, -1.0
        );
        demo.valueOffset = -273.15;
        demo.unitSymbol = "oC";
        demo.unitName = "Degrees Celcius";

        // Refresh to download the data
        demo.refresh();

        demo.setActiveChannel(10);

        // Find min max
        if (demo.geotiff() != null) {
            int width = demo.geotiff().Width;
            int height = demo.geotiff().Height;

            // The extreme starting values ensure the first cell read replaces both.
            double vAtLocation = -9999.0;
            double vMin = 1E99;
            double vMax = -1E99;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    demo.getCellBoundsForRow(y, x);
                    vAtLocation = demo.readValue(y, x);

                    if (vAtLocation < vMin) {
                        vMin = vAtLocation;
                    }

                    if (vAtLocation > vMax) {
                        vMax = vAtLocation;
                    }
                }
            }

            android.util.Log.i("vMin", String.format("%f", vMin));
            android.util.Log.i("vMax", String.format("%f", vMax));
        }
    }
    //endregion

    
    
    private class statResult {
        public double ReadSpeed;
        public long ReadBytes;
        public double WriteSpeed;
        public long WriteBytes;
        
        public statResult(double rs, long rb, double ws, long wb) {
            ReadSpeed = rs;
            ReadBytes = rb;
            WriteSpeed = ws;
            WriteBytes = wb;
        }
    }
    
    


    /**
     * Benchmarks each writable storage root, primary and secondary. It writes random data into
     * DiskTest/test.dat, reads it back, deletes it and shows the speeds in a dialog. Errors on one
     * root are printed and that root is left out of the report.
     */
    void debugTests() {
        System.getenv("EXTERNAL_STORAGE");

        String rawSecondaryStorage = System.getenv("SECONDARY_STORAGE");

        System.getenv("EMULATED_STORAGE_TARGET");


        String ExternalStorageDir = Environment.getExternalStorageDirectory().getAbsolutePath();
        File externalStorage = null;
        if (ExternalStorageDir != null) {
            externalStorage = new File(ExternalStorageDir);
        }
        
        
        File secondaryStorage = null;
        if(rawSecondaryStorage != null) {
            secondaryStorage = new File(rawSecondaryStorage);
        }
        
        ArrayList<File> externalSorageCandidates = new ArrayList<File>();
        
        HashMap<String, statResult> statResults = new HashMap<String, statResult>();
        
        if(externalStorage != null) {
            if(externalStorage.canWrite()) {
                externalSorageCandidates.add(externalStorage);
            }
        }
        if(secondaryStorage != null) {
            if(secondaryStorage.canWrite()) {
                externalSorageCandidates.add(secondaryStorage);
            }            
        }
        
        
        for(File extstorage : externalSorageCandidates) {
            File testDir = new File(extstorage, "DiskTest");
            if(!testDir.exists()) {
                testDir.mkdirs();
                Log.d("sbNavi/disktest", "Created dir: " + testDir.getAbsolutePath());
            }
            
            File testFile = new File(testDir, "test.dat");
            
            StatFs stat = new StatFs(extstorage.getAbsolutePath());
            long blockSize = stat.getBlockSize();            
            long freeBlocks = stat.getAvailableBlocks();
            // Free bytes are free blocks times block size. The test writes half of that, capped at
            // 128 MB: 100 MB free means 50 MB written, 1 GB free means 128 MB.
            long freeSpace = freeBlocks * blockSize;
            long kPrivacySpace = 128*1024*1024;     // 128 MB
            long maxSzToUse = freeSpace / 2;
            if(maxSzToUse > kPrivacySpace)
                maxSzToUse = kPrivacySpace;
            
            // WRITE TEST
            if(testFile.exists()) {
                testFile.delete();
            }
            
            try {
                long bytesWritten = 0;
                int kBufferSz = 2048;
                // One random 2 KB buffer is reused for every write and as the read buffer.
                byte [] buf = AESCryptography.randomDataOfLength(kBufferSz);

                long startTs = System.currentTimeMillis();

                FileOutputStream out = new FileOutputStream(testFile);

                try {
                    // The last write is shortened to the remainder. For a 5000-byte target the
                    // writes are 2048, 2048 and 904 bytes.
                    while(bytesWritten < maxSzToUse) {
                        long bytesToWrite = maxSzToUse - bytesWritten;
                        int bufSz = kBufferSz;
                        if(bytesToWrite < kBufferSz)
                            bufSz = (int) bytesToWrite;
                        out.write(buf, 0, bufSz);
                        bytesWritten += bufSz;
                    }
                } finally {
                    out.close();
                }
                long endTs = System.currentTimeMillis();
                long writeElapsedMillis = endTs - startTs;
                
                // READ TEST

                startTs = System.currentTimeMillis();

                long bytesRead = 0;
                FileInputStream in = new FileInputStream(testFile);
                
                int r = -1;
                try {
                    // Stops when read returns -1 at end of file, or 0.
                    while((r = in.read(buf)) > 0) {
                        bytesRead += r;
                    }
                } finally {
                    in.close();
                }

                endTs = System.currentTimeMillis();
                long readElapsedMillis = endTs - startTs;

                if(testFile.exists()) {
                    testFile.delete();
                }
                
                
                // Get statistics
                double megaByte = 1024 * 1024;

                // MB/s is bytes times 1000 divided by milliseconds times 1 MiB: 128 MiB written in
                // 4000 ms gives 32.00 MB/s.
                double writeSpeed = ((double)bytesWritten*1000.0) / (((double)writeElapsedMillis) * megaByte);
                double readSpeed = ((double)bytesRead*1000.0) / (((double)readElapsedMillis) * megaByte);
                
                statResult sr = new statResult(readSpeed, bytesRead, writeSpeed, bytesWritten);
                
                // Keyed by the storage path, so each root appears once in the report.
                statResults.put(extstorage.getAbsolutePath(), sr);
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        }
        
        
        String msg = "";
        Iterator<Map.Entry<String, statResult>> it = statResults.entrySet().iterator();
        while(it.hasNext()) {
            Map.Entry<String, statResult> pairs = it.next();

            String dir = pairs.getKey();
            statResult sr = pairs.getValue();
            double mByte = 1024 * 1024;
            msg = msg + String.format("Disk %s:\n \u2022\u00a0Read %.2f MB/s (%.1f MB)\n \u2022\u00a0Write %.2f MB/s (%.1f MB)\n\n", dir, sr.ReadSpeed, (double)sr.ReadBytes / mByte, sr.WriteSpeed, (double)sr.WriteBytes / mByte);
        }
        
        
        
        sbNaviApplication.showAlertBox(this, msg, "Disk Speed Test", "OK", null, null, false, null, null, 0);

        String cacheDir = sbNaviApplication.getAppContext().getCacheDir().getAbsolutePath();
        String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        Log.i("CacheDir", cacheDir);
        Log.i("ExtStorage", extStorage);

        Log.d("debugTests", "OK");
    }
    
    
    
    

    
    
    
    
    /**
     * Long press on the data button flips Sb4R, saves the setting and starts or stops the traffic
     * subscription to match.
     */
    private void onEvledexDataLongPressed() {
        boolean newValue = !UserSettings.getEnableSb4R();
        UserSettings.setEnableSb4R(newValue);
        UserSettings.saveSettings();
        
        if(newValue) {
                sbNaviApplication.trafficAlertsSubscriber.Start();
        }
        else {
            sbNaviApplication.trafficAlertsSubscriber.Stop();
        }

        
        updateEvledexDataButtonIcon();
    }

    /**
     * The connection may change on the MQTT client's thread, so only the icon refresh is posted to
     * the UI thread.
     */
    @Override
    public void trafficAlertsSubscriber_MqttConnectionChanged(TrafficAlertsSubscriber subscriber, final boolean connected) {
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                updateEvledexDataButtonIcon();
            }
        });
    }

    /**
     * Refreshes the data icon on the UI thread. When segments changed, it collects their distinct
     * road labels, ignoring label ids of 0 or less, and shows one alert naming them.
     */
    @Override
    public void trafficAlertTilesUpdated(TrafficAlertTilesCollection tiles,int labelsCount, HashSet<Integer> addedTileIds, HashSet<Integer> removedTileIds, HashSet<Integer> changedSegmentIds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateEvledexDataButtonIcon();
                Log.i("MainActivity", "trafficAlertTilesUpdated: JNIBridge.redrawMap");
            }
        });        
        

        if(changedSegmentIds.size() > 0) {
            HashMap<Integer, String> labels = new HashMap<Integer, String>();
            
            for (Integer segmentId : changedSegmentIds) {
                SegmentInfo segment = tiles.Segments.get(segmentId);
                
                // Segments sharing a label id are reported once. For example, two segments with id
                // 5 "A" and one with id 9 "B" give "A, B".
                if(!labels.containsKey(segment.LabelID) && segment.LabelID > 0) {
                    labels.put(segment.LabelID, segment.Label);
                }                

            }
            
            StringBuilder sb = new StringBuilder();
            int numOfLabels = 0;
            for (String s : labels.values()) {
                if(numOfLabels > 0) {
                    sb.append(", ");
                }
                sb.append(s);
                numOfLabels++;
            }
            final String joinedLabels = sb.toString();
            final int nl = numOfLabels;
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Plural only for more than one label, which yields "roads".
                    String msg = String.format("Traffic alert for road%s %s", (nl > 1? "s" : ""), joinedLabels);
                    sbNaviApplication.showAlertBox(MainActivity.this, msg, "Traffic Alert", "OK");
                }
            });
        }
    }

    
    
    
    /**
     * Active means the assistant is not idle and a route object exists.
     */
    private boolean hasActiveRoute() {
        boolean ret = false;
        
        //---& check if there is an active route
        if(sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle &&
                sbNaviApplication.navAssistant.route != null) {
            ret = true;
        }

        return ret;
    }
    //---- START OF ROUTING RELATED ----------------------------
    
    
    private void routeWayPointsList(int fromNodeID, int toNodeID) {
        
        // we need at least 2 points
        if(sbNaviApplication.wayPoints.size() < 2) {
            sbNaviApplication.showAlertBox(this, "You need at least 2 waypoints for routing", "Warning", "OK");
            return;
        }
        
        // show the user that routing is in progress
        HUD = null;
        HUD = new ProgressDialog(this);
        HUD.setTitle("routing ...");
        HUD.setIndeterminate(true);
        HUD.setCancelable(false);
        HUD.setCanceledOnTouchOutside(false);
        HUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        HUD.show();

        
        // prepare routing parameters
        routeJob = null;
        routeJob = new RouteRequestJob(MainActivity.this);
        
        routeJobParams = null;
        routeJobParams = new RouteRequestParams();

        // 99999 marks each value as unknown when there is no fix; isGPSvalid stays false in that
        // case.
        double curLon = 99999.0;
        double curLat = 99999.0;
        double curCourse = 99999.0;
        double curSpeed = 99999.0;
        long curDSecDate = 99999;
        
        if(gpsLocation != null) {
            routeJobParams.isGPSvalid = true;
            
            curLon = gpsLocation.getLongitude();
            curLat = gpsLocation.getLatitude();
            curCourse = gpsLocation.getBearing();
            curSpeed = gpsLocation.getSpeed();    // m/s
            // Tenths of a second, the same unit inThreadLocationUpdate gives the road matcher.
            curDSecDate = (long) (gpsFixDate.getTime() / 100.0);
        }
        

        
        routeJobParams.curLon = curLon;
        routeJobParams.curLat = curLat;
        routeJobParams.curCourse = curCourse;
        routeJobParams.curSpeed = curSpeed;
        routeJobParams.curDSecDate = curDSecDate;
        routeJobParams.fromNodeID = fromNodeID;
        routeJobParams.toNodeID = toNodeID;
        
        // A pending restart set by the reroute button survives; any other state goes to idle
        // before the new route.
        if(sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateRestartPending)
            sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateIdle);
        
        Boolean hasCurrentLocationPin = false;
        
        for (int i = 0; i < sbNaviApplication.wayPoints.size(); i++) {
            
            MapIcon pin = sbNaviApplication.wayPoints.get(i);

            // A way-point standing for the current location is moved to the fix, but only when a
            // valid fix exists.
            if(pin.isCurrentLocation) {
                hasCurrentLocationPin = true;
                if(routeJobParams.isGPSvalid) {
                    pin.mapPos.X = (float) routeJobParams.curLon;
                    pin.mapPos.Y = (float) routeJobParams.curLat;
                }
            }
            
            //---- FIRST ----
            if(i==0) {
                pin.setImageResource(R.drawable.pin_departure);
            }
            else if(i < sbNaviApplication.wayPoints.size()-1) {
                // current location has no icon of its own
                if(pin.isCurrentLocation) {
                    pin.setImageResource(0);
                }
                else {
                    pin.setImageResource(R.drawable.pin_green);
                }
            }
            else {
                pin.setImageResource(R.drawable.pin_finish_flag);
            }
            
        } // end loop
        
        sbNaviApplication.routingSegmentInfos.clear();
        
        
        //---$4 If Sb4R is enabled and we are online, query evledex backend
        if(UserSettings.getEnableSb4R() && SbUtils.isOnline() != SbUtils.ConnectivityStatus.Offline) {
            
            readEvledexCredentials();
            
            // Skip Sb4R routing if routing starts at the current location with an invalid GPS location
            if(!hasCurrentLocationPin || routeJobParams.isGPSvalid) {

                // check whether we have valid credentials
                if(hasValidEvledexCredentials) {

                    evledexProtocol.clearParameters();
                    
                    evledexProtocol.UserData = null;
                    
                    evledexProtocol.clearParameters();
                    
                    evledexProtocol.addParameter("email", evledexUserEmailAddress);
                    evledexProtocol.addParameter("password", evledexUserPassword);
                    
                    
                    String mapID = UserSettings.getSelectedMapID();
                    MapConfig selectedMap = sbNaviApplication.mapConfigs.itemWithID(mapID);
        
                    
                    
                    // calculate everything needed for a selective download of traffic alert tiles
                    TrafficAlertTile tilesMin = new TrafficAlertTile();
                    TrafficAlertTile tilesMax = new TrafficAlertTile();
                    
                    
                    
                    
                   TrafficAlertTile tileForLocation = new TrafficAlertTile();
                    for (int i = 0; i < sbNaviApplication.wayPoints.size(); i++) {
                        MapIcon iconItem = sbNaviApplication.wayPoints.get(i);
                        
                        tileForLocation.setLocation(iconItem.mapPos.Y, iconItem.mapPos.X);
                        
                        if(i == 0 || (tilesMin.TileX > tileForLocation.TileX)) {
                            tilesMin.TileX = tileForLocation.TileX;
                        }
                        
                        if(i == 0 || (tilesMin.TileY > tileForLocation.TileY)) {
                            tilesMin.TileY = tileForLocation.TileY;
                        }
                        
                        if(i == 0 || (tilesMax.TileX < tileForLocation.TileX)) {
                            tilesMax.TileX = tileForLocation.TileX;
                        }
                        
                        if(i == 0 || (tilesMax.TileY < tileForLocation.TileY)) {
                            tilesMax.TileY = tileForLocation.TileY;
                        }
                
                    }
                    
                    
                    // padding in number of tiles
                    int tilePadding = 2;
                    int tilePadding2 = 4;
                    
                    
                    int diffX = tilesMax.TileX - tilesMin.TileX;
                    int diffY = tilesMax.TileY - tilesMin.TileY;

                    int biggestDiff = Math.max(diffX, diffY); 
                    if(diffX < biggestDiff) tilePadding += (biggestDiff - diffX) / 2;
                    if(diffY < biggestDiff) tilePadding2 += (biggestDiff - diffY);
                    
                    
                    
                    
                    
                    
                    tilesMin.TileX -= tilePadding;
                    tilesMax.TileX += tilePadding;

                    tilesMin.TileY -= tilePadding2;
                    tilesMax.TileY += tilePadding2;
                    
                    
                    tilesMin.pointBL();
                    tilesMax.pointTR();
                    
                    
                    evledexProtocol.addParameter("map_id", selectedMap.configID);
                    evledexProtocol.addParameter("map_version", String.format("%d", selectedMap.version));
                    
                    
                    evledexProtocol.addParameter("tile_x_from", tilesMin.TileX);
                    evledexProtocol.addParameter("tile_x_to", tilesMax.TileX);
                    evledexProtocol.addParameter("tile_y_from", tilesMin.TileY);
                    evledexProtocol.addParameter("tile_y_to", tilesMax.TileY);
                    
                    
                    
                    Calendar calendar = Calendar.getInstance();
                    
                    // Calendar numbers Sunday as 1, so subtracting one gives 0 for Sunday through
                    // 6 for Saturday. The hour of the day, 0 to 23, is sent as the slot.
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    dayOfWeek -= 1;
                    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

                    
                    
                    evledexProtocol.addParameter("day_of_week", dayOfWeek);
                    evledexProtocol.addParameter("slot_number", hourOfDay);
        
                    Log.i("MainActivity", String.format("Sb4R: dow: %d, hod: %d", dayOfWeek, hourOfDay));
                    
        
                    // The call is asynchronous. Routing resumes in evledexHttpProtocolFinished,
                    // which runs routeJob with the parameters kept in routeJobParams.
                    evledexProtocol.sendCallWithVerb(EvledexHttpProtocol.EvledexHttpProtocolVerb.Sb4rGetTraffic, sbNaviApplication.getDeviceID(), false);
        
                    // Change the message on the HUD dialog
                    HUD.setTitle("routing ...");
                    // routing continues in evledexHttpProtocolFinished
                    return;
                }
            }
            
        
            

        }
        
        //---$4 Execute routing request
        routeJob.execute(routeJobParams);

    }
    
    
    
    /**
     * Parses the traffic reply, stores its segment records in the application and hands them to
     * the native router. The job is marked as having Sb4R data when any record arrived. A null
     * reply clears all traffic data, and a JSON error is ignored, so routing goes on either way.
     */
    private void processSb4RRoutingTrafficData(String jsonData) {
        JSONObject jsonObj = null;
        
        try {
            if(jsonData != null) {
                jsonObj = new JSONObject(jsonData);
                
                sbNaviApplication.routingSegmentInfos.loadFromJson(jsonObj);
                
                ArrayList<RoutingSegmentInfo> arr = new ArrayList<RoutingSegmentInfo>(sbNaviApplication.routingSegmentInfos.values());
                JNIBridge.setRoutingTrafficData(arr);
                
                if(arr.size() > 0) {
                    routeJob.hasSb4RData = true;
                }
            }
            else {
                routeJob.hasSb4RData = false;
                sbNaviApplication.routingSegmentInfos.clear();
                JNIBridge.setRoutingTrafficData(null);
            }
        }
        catch(JSONException e) { }
    }
    
    
    
    // --- PROTOCOL OUTPUTS en masse
    @Override
    public void evledexHttpProtocolFinished(EvledexHttpProtocol sender, EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus finishStatus) {
        
        switch(verb) {
        
        case SocialSendMessage:
        {
            switch(finishStatus) {
                    
                case Failure:
                    String textMessage = sender.errorMessage;
                    sbNaviApplication.showAlertBox(MainActivity.this, textMessage, "Error", "OK");
                    break;
                case Success:
                    switch(sender.responseStatus) {
                        
                        case Success:
                        {
                            //---$4 tell the user the location was shared
                            String msg = null;
                            // UserData still holds the ';'-joined recipient ids: "7;12" splits
                            // into two entries, so the text gets a plural "s".
                            String[] userData = TextUtils.split((String)sender.UserData, ";");
                            msg = String.format("Your location was shared with your UltiMate%s", (userData.length > 1? "s" : ""));
                            sbNaviApplication.showInfoBox(MainActivity.this, msg, "Information", "OK");
                        }
                        break;
                        
                        default:
                        {
                            String sErrMsg = sender.protocolErrorMessage;
                            sbNaviApplication.showAlertBox(MainActivity.this, sErrMsg, "Error", "OK");
                        }
                        break;
                    }
                    break;
                
                default:
                    break;
            
            
            }

            break;
        }
        

    
        // Whatever the outcome, the stored routing job runs. A failed traffic request never blocks
        // routing; it just runs without traffic data.
        case Sb4rGetTraffic:
        {
            switch(finishStatus) {
                    
                case Success:
                    switch(sender.responseStatus) {
                        
                        case Success:
                        {
                            String jsonData = (String) sender.payload.get("result");
                            processSb4RRoutingTrafficData(jsonData);
                            
                            // Change the message on the HUD dialog
                            HUD.setTitle("routing ...");
                            routeJob.execute(routeJobParams);
                        }
                        break;
                        
                        default:
                        {
                            // Change the message on the HUD dialog
                            HUD.setTitle("routing ...");
                            routeJob.execute(routeJobParams);
                        }
                        break;
                    }
                    break;
                
                default:
                    // Change the message on the HUD dialog
                    HUD.setTitle("routing ...");
                    routeJob.execute(routeJobParams);
                    break;
            
            
            }
            break;
        }

        default:
            break;
    
        }
        
        
        
        
    }
    
    
    /**
     * Runs when the job ends. It clears the traffic data from the native side, starts navigation
     * when a destination node exists (toNodeID of 0 or more), and pushes the routes for drawing.
     * It then dismisses the spinner and shows at most one warning: no location, then no nearby
     * road, then unreachable way-points.
     */
    @Override
    public void onRouteRequestFinished(RouteRequestResult result) {
        sbNaviApplication.routingSegmentInfos.clear();
        JNIBridge.setRoutingTrafficData(null);
        
        if(result.toNodeID >= 0) {
            sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
        }
        
        JNIBridge.setRoutes(sbNaviApplication.wayPoints);
        glview.forceMapReload();
        
        HUD.dismiss();
        
        if (result.currentLocationNotAvailable)
            sbNaviApplication.showAlertBox(this, "No GPS location found", "Warning", "OK");
        else if (result.noRoadNearCurrentLocation)
            sbNaviApplication.showAlertBox(this, "There is no road near your current location", "Warning", "OK");
        else if (result.numOfUnreachableDestinations > 0)
            sbNaviApplication.showAlertBox(this, String.format("%d Way-Point(s) cannot be reached by road", result.numOfUnreachableDestinations), "Warning", "OK");
        
        // Clearing these marks that no routing request is in flight any more.
        routeJob = null;
        routeJobParams = null;
        
        updateRouteButtonIcon();
    }
    
    
    
    
    // --- MapIconsCollectionListener methods ---
    @Override
    public boolean OnMapIconsCollectionRouteToHere(final MapIconsCollection collection, final MapIcon MapIcon) {
        if(collection.equals(pins)) {

            boolean allowedNumOfWayPoints = sbNaviApplication.featureLimits.allowedNumOfWayPoints((sbNaviApplication.wayPoints.size()) + 1, true, this);
            
            if(allowedNumOfWayPoints) {
                if(MapIcon.closestNode_edgeID != 0) {
                    
                    sbNaviApplication.wayPoints.addPin(MapIcon.mapPos.X, MapIcon.mapPos.Y, MapIcon.name, MapIcon.closestNode_nodeID, MapIcon.closestNode_edgeID);
                    if(sbNaviApplication.wayPoints.size() > 1) {
                        routeWayPointsList(-1, -1);
                    }
                    else {
                        String msg = String.format("At least 2 Way-Points are needed for routing.");
                        Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    return true;
                }                
                else {
                    String msg = String.format("This pin is not on a road.");
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();

                }
            }
        }

        return false;
    }

    /**
     * Inserts the pin as the first way-point. Unlike route-to-here, this does not start routing.
     */
    @Override
    public boolean OnMapIconsCollectionRouteFromHere(MapIconsCollection collection, MapIcon MapIcon) {
        if(collection.equals(pins)) {
            
            boolean allowedNumOfWayPoints = sbNaviApplication.featureLimits.allowedNumOfWayPoints((sbNaviApplication.wayPoints.size()) + 1, true, this);

            if(allowedNumOfWayPoints) {
                if(MapIcon.closestNode_edgeID != 0) {
                    sbNaviApplication.wayPoints.addStartPin(MapIcon.mapPos.X, MapIcon.mapPos.Y, MapIcon.name, MapIcon.closestNode_nodeID, MapIcon.closestNode_edgeID);        // add as FIRST point
                    return true;
                }
                else {
                    String msg = String.format("This pin is not on a road.");
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
        
        return false;
    }

    /**
     * Appends the pin as a way-point without routing. The same limit and road checks apply.
     */
    @Override
    public boolean OnMapIconsCollectionAddPinToWayPointsList(MapIconsCollection collection, MapIcon MapIcon) {
        if(collection.equals(pins)) {
            
            boolean allowedNumOfWayPoints = sbNaviApplication.featureLimits.allowedNumOfWayPoints((sbNaviApplication.wayPoints.size()) + 1, true, this);
            
            if(allowedNumOfWayPoints) {
                if(MapIcon.closestNode_edgeID != 0) {
                    sbNaviApplication.wayPoints.addPin(MapIcon.mapPos.X, MapIcon.mapPos.Y, MapIcon.name, MapIcon.closestNode_nodeID, MapIcon.closestNode_edgeID);
                    return true;
                }
                else {
                    String msg = String.format("This pin is not on a road.");
                    Toast toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG);
                    toast.show();
                }   
            }
        }
        
        return false;
    }

    /**
     * The favourites limit is checked, and may warn, before the sender is checked. The draft
     * favourite goes to the edit screen through the global ParametersPasser, and onActivityResult
     * stores the saved item when the screen returns in new mode.
     */
    @Override
    public void OnMapIconsCollectionAddPinToFavourites(MapIconsCollection collection, MapIcon MapIcon) {
        int projectedNumOfFavourites = sbNaviApplication.favourites.size() + 1;  // add the one we want to add
        boolean allowed = sbNaviApplication.featureLimits.allowedNumOfFavourites(projectedNumOfFavourites, true, this);
        
        if(collection.equals(pins) && allowed) {
            
            Intent favouritsEdit = new Intent(this, FavouriteEditActivity.class);
            favouritsEdit.putExtra("newmode", true);
            
            FavouriteItem fi = new FavouriteItem(MapIcon.title, MapIcon.region, MapIcon.mapPos.Y, MapIcon.mapPos.X);
            ParametersPasser.globalInstance().put("FavouriteEditActivity.favItem", fi);
            
            int requestCode = Math.abs(FavouriteEditActivity.class.hashCode());
            startActivityForResult(favouritsEdit, requestCode);
        }

    }

    /**
     * Opens the data screen in point mode for this pin's coordinates; map Y is latitude and X
     * longitude.
     */
    @Override
    public void OnMapIconsCollectionAddPinToEvledexData(
            MapIconsCollection collection, MapIcon ptr) {
        if(collection.equals(pins)) {
        
            Intent evledexDataActivity = new Intent(this, EvledexDataActivity.class);
            evledexDataActivity.putExtra("sboingdatamode", true);
            evledexDataActivity.putExtra("evledexDataModeLatitude", (double)ptr.mapPos.Y);
            evledexDataActivity.putExtra("evledexDataModeLongitude", (double)ptr.mapPos.X);
            
            int requestCode = Math.abs(EvledexDataActivity.class.hashCode());
            startActivityForResult(evledexDataActivity, requestCode);
        }
    }
	
    @Override
    public void OnMapIconsCollectionSharePinSocial(MapIconsCollection pinsList, MapIcon pin) {
        if (pinsList.equals(pins)) {
        	selectFromUltiMatesToShareLocation(pin.mapPos);
        }
    }

    /**
     * Only way-point removals change the route overlay, so only those push the list to the native
     * side and redraw.
     */
    @Override
    public void OnMapIconsCollectionPinRemoved(MapIconsCollection pinsList, MapIcon pin) {
        if (pinsList.equals(sbNaviApplication.wayPoints)) {
            JNIBridge.setRoutes(sbNaviApplication.wayPoints);
            //Update map
            glview.forceMapReload();
        }
    }

    @Override
    public void OnMapIconsCollectionListCleared(MapIconsCollection pinsList) {
        if (pinsList.equals(sbNaviApplication.wayPoints)) {
            JNIBridge.setRoutes(sbNaviApplication.wayPoints);
            //Update map
            glview.forceMapReload();
        }
    }

    /**
     * Way-points cannot be removed while the assistant has an active route. Any other pin can
     * always be removed.
     */
    @Override
	public boolean OnMapIconsCollectionPinCanBeRemoved(
			MapIconsCollection pinsList, MapIcon pin) {
			if (pinsList.equals(sbNaviApplication.wayPoints)) {
				if (sbNaviApplication.navAssistant.hasActiveRoute()) {
					return false;
				}
			}
			return true;
	}

    /**
     * Stops navigation and empties every way-point's route segment. Pin images go back to green,
     * or to none for the current-location pin, and the cleared routes are sent to the native side
     * and redrawn.
     */
    private void trashRoute() {
		sbNaviApplication.navAssistant.setState(NavAssistantState.NavAssistantStateIdle);
    	//Empty routes and reset icons
    	for(MapIcon iter : sbNaviApplication.wayPoints) {
			iter.routeSegment.empty();
			if (iter.isCurrentLocation) {
				iter.setImageResource(0);
			} else {
				iter.setImageResource(R.drawable.pin_green);
			}
    	}

        //set wayPoints to OpenGL
        JNIBridge.setRoutes(sbNaviApplication.wayPoints);
		//Update map
		glview.forceMapReload();
    }
    
	/**
	 * Keeps the overlay in step with the assistant. Idle clears routes and restores default drive
	 * modes. Running from idle zooms to 17 and tilts; a resume from pause keeps the view. Paused
	 * swaps icons. Finished also clears every way-point.
	 */
	@Override
	public void navAssistantChangedState(NavAssistant navAssistant, NavAssistantState newState, NavAssistantState oldState) {
		updateRouteButtonIcon();
		switch (newState) {
		case NavAssistantStateIdle:
			navAssistSign.setVisibility(View.INVISIBLE);
			textNavAssistSign.setVisibility(View.INVISIBLE);
			setNavAssistantVisible(false);
			//Empty the route segments of the waypoints
    		for (int i=0;i<sbNaviApplication.wayPoints.size();i++) {
    			MapIcon iter = sbNaviApplication.wayPoints.get(i);
    			iter.routeSegment.empty();
    			// The current-location way-point also forgets its road so the next route matches
    			// it again.
    			if (iter.isCurrentLocation) iter.resetRoad();
    		}
			trashRoute();
			driveButtonLeftMode = DriveButtonLeftMode.Speed;
			udpateDriveButtonLeft();
			driveButtonRightMode = DriveButtonRightMode.CurrentTime;
			udpateDriveButtonRight();
			break;
		case NavAssistantStateRunning:
			if (oldState == NavAssistantState.NavAssistantStateIdle) {
				setTrackState(true);
				JNIBridge.setZoom((float) 17);
				JNIBridge.setTilt(-60.0f);
			}
			buttonNavAssistant.setImageResource(R.drawable.button_navassistant);
			buttonNavAssistantPause.setImageResource(R.drawable.button_pause_icon);
			setNavAssistantVisible(true);
			driveButtonLeftMode = DriveButtonLeftMode.DistanceToDestination;
			udpateDriveButtonLeft();
			driveButtonRightMode = DriveButtonRightMode.TimeToDestination;
			udpateDriveButtonRight();
			break;
		case NavAssistantStatePaused:
			buttonNavAssistant.setImageResource(R.drawable.button_navassistant_paused);
			buttonNavAssistantPause.setImageResource(R.drawable.button_play_icon);
			setNavAssistantVisible(true);
			break;
		case NavAssistantStateFinished:
			trashRoute();
			sbNaviApplication.wayPoints.clear();
			break;
		}
	}
	
	/**
	 * Rounded to whole metres: 123.6 becomes "124m".
	 */
	@Override
	public void navAssistantDistanceToNextAnnouncement(NavAssistant navAssistant, final double distance) {
		String distance_str = String.format("%.0fm", distance);
		textNavAssistSign.setText(distance_str);
	}
	
	/**
	 * Turn announcements show a sign whose drawable name is built from direction and intensity.
	 * Left plus hard gives mandatory_road_sign_turn_left_hard; straight plus normal gives
	 * mandatory_road_sign_go_straight. An unknown direction hides the sign.
	 */
	@Override
	public void navAssistantAnnouncement(NavAssistant navAssistant, final NavAssistantAnnouncementType announcement, final double distance,
			final JMapPoint.RoadTurnDirection turnDirection,
			final JMapPoint.RoadTurnIntensity turnIntensity){
		switch (announcement) {
		case NavAssistantAnnouncementNone:
			navAssistSign.setVisibility(View.INVISIBLE);
			textNavAssistSign.setVisibility(View.INVISIBLE);
			break;
		case NavAssistantAnnouncementTurn: {
			String announcePhrase;
			String turnDirectionPhrase;
			String turnIntensityPhrase = "";
			switch(turnDirection) {
			case RoadTurnDirectionLeft:
				turnDirectionPhrase = "turn_left";
				break;
			case RoadTurnDirectionStraight:
				turnDirectionPhrase = "go_straight";
				break;
			case RoadTurnDirectionRight:
				turnDirectionPhrase = "turn_right";
				break;
			default:
				turnDirectionPhrase = null;
			}
			switch (turnIntensity) {
			case RoadTurnIntensitySoft:
				turnIntensityPhrase = "_soft";
				break;
			case RoadTurnIntensityNormal:
				turnIntensityPhrase = "";
				break;
			case RoadTurnIntensityHard:
				turnIntensityPhrase = "_hard";
				break;
			default:
				turnIntensityPhrase = "";
				break;	
			}
			if (turnDirectionPhrase != null) {
				//Drawable name built from turn direction and intensity
				announcePhrase = String.format("mandatory_road_sign_%s%s", turnDirectionPhrase, turnIntensityPhrase);
			
				navAssistSign.setImageResource(sbNaviApplication.getResourceId(announcePhrase, "drawable"));
				navAssistSign.setVisibility(View.VISIBLE);
				String distance_str = String.format("%.0fm", distance);
				textNavAssistSign.setText(distance_str);
				textNavAssistSign.setVisibility(View.VISIBLE);
			} else {
				navAssistSign.setVisibility(View.INVISIBLE);
				textNavAssistSign.setVisibility(View.INVISIBLE);
			}
			} break;
		case NavAssistantAnnouncementDestination:
			navAssistSign.setImageResource(sbNaviApplication.getResourceId("announce_destination", "drawable"));
			navAssistSign.setVisibility(View.VISIBLE);
			String distance_str = String.format("%.0fm", distance);
			textNavAssistSign.setText(distance_str);
			textNavAssistSign.setVisibility(View.VISIBLE);
			break;
		}
	}
	
	/**
	 * Reroutes from the node reached by the last fixed position to the route's end. When the last
	 * fix has a negative fixType, it falls back to the route's own start.
	 */
	@Override
	public void navAssistantForceReroute(NavAssistant navAssistant) {
		//Do the reroute
		int fromNode = navAssistant.lastFixedPos.toNode;
		int toNode   = navAssistant.route.getToNodeID();
		if (navAssistant.lastFixedPos.fixType < 0) {
			fromNode = navAssistant.route.getFromNodeID();
			toNode   = navAssistant.route.getToNodeID();
		}
		routeWayPointsList(fromNode,toNode);
	}
	
	/**
	 * Reapplies replay controls from the replayer state after views are rebuilt. The slider
	 * appears only for trace replays and shows progress in percent: point 50 of 200 gives 25.
	 */
	private void restoreButtonsReplayVisible() {
		switch (sbNaviApplication.routeReplayer.state) {
		case RouteReplayerStateIdle:
			buttonReplay.setVisibility(View.INVISIBLE);
			buttonReplayStop.setVisibility(View.INVISIBLE);
			buttonReplay.setTag(1);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			navAssistSign.setVisibility(View.INVISIBLE);
			sliderReplay.setVisibility(View.INVISIBLE);
			sliderReplay.setProgress(0);
			break;
		case RouteReplayerStatePaused:
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag(2);
			buttonReplay.setImageResource(R.drawable.button_play_icon);
			if (sbNaviApplication.routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
				sliderReplay.setVisibility(View.VISIBLE);
				int index = sbNaviApplication.routeReplayer.getCurrentPointInEdgeIndex();
				TracePointsCollection traces = sbNaviApplication.routeReplayer.getTracePoints();
				if (traces != null) {
					int count = traces.count();
					sliderReplay.setProgress((int) (((double)index*100.0/count)));
				}
			} else {
				sliderReplay.setVisibility(View.INVISIBLE);
				sliderReplay.setProgress(0);
			}
			break;
		case RouteReplayerStateRunning:
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag(3);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			if (sbNaviApplication.routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
				sliderReplay.setVisibility(View.VISIBLE);
				int index = sbNaviApplication.routeReplayer.getCurrentPointInEdgeIndex();
				TracePointsCollection traces = sbNaviApplication.routeReplayer.getTracePoints();
				if (traces != null) {
					int count = traces.count();
					sliderReplay.setProgress((int) (((double)index*100.0/count)));
				}
			} else {
				sliderReplay.setVisibility(View.INVISIBLE);
				sliderReplay.setProgress(0);
			}
			break;
		}
	}
	
	
	/**
	 * Trace replays additionally handle the slider and hand the trace to the native side for
	 * drawing. The common part then updates buttons and tags. While a route-segment replay runs or
	 * is paused, forced rerouting is disabled, and it is enabled again at idle.
	 */
	@Override
	public void routeReplayerChangedState(RouteReplayer routeReplayer,
			RouteReplayerStateTypes newState) {
		
		switch (routeReplayer.sourceType) {
		case RouteReplayerSourceTraceRecording:
			switch (newState) {
			case RouteReplayerStateIdle:
				sliderReplay.setVisibility(View.INVISIBLE);
				sliderReplay.setProgress(0);
				traceReplaySliderDragging = false;
				JNIBridge.setTrace(null);
				glview.forceMapReload();
				break;
			case RouteReplayerStateRunning:
				sliderReplay.setVisibility(View.VISIBLE);
				JNIBridge.setTrace(routeReplayer.getTracePoints());
				glview.forceMapReload();
				break;
			case RouteReplayerStatePaused:
			default:
				break;
			}
			break;
		case RouteReplayerSourceRouteSegment:
			break;
		}

		switch (newState) {
		case RouteReplayerStateIdle:
			if (routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
				sbNaviApplication.navAssistant.disableForceReroute = false;
			}
			glview.inSmoothScrolling = false;
			buttonReplay.setVisibility(View.INVISIBLE);
			buttonReplayStop.setVisibility(View.INVISIBLE);
			buttonReplay.setTag(1);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			setTrackState(false);
			navAssistSign.setVisibility(View.INVISIBLE);
			break;
		case RouteReplayerStatePaused:
			if (routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
				sbNaviApplication.navAssistant.disableForceReroute = true;
			}
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag(2);
			buttonReplay.setImageResource(R.drawable.button_play_icon);
			break;
		case RouteReplayerStateRunning:
			if (routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
				sbNaviApplication.navAssistant.disableForceReroute = true;
			}
			if (sbNaviApplication.navAssistant.getState() != NavAssistantState.NavAssistantStateIdle) {
				// A navigation already running restarts its clock so timings count from the
				// replay's start.
				sbNaviApplication.navAssistant.resetStartTimeToNow();
			}
			buttonReplay.setVisibility(View.VISIBLE);
			buttonReplayStop.setVisibility(View.VISIBLE);
			buttonReplay.setTag(3);
			buttonReplay.setImageResource(R.drawable.button_pause_icon);
			setTrackState(true);
			JNIBridge.setZoom((float) 17);
			JNIBridge.setTilt(-60.0f);
			break;
		}
	}

	/**
	 * Replayed positions take the same path as live fixes. While the slider is dragged, the
	 * animation step drops to 0.1 s so the map jumps to the chosen point.
	 */
	@Override
	public void routeReplayerLocationUpate(RouteReplayer routeReplayer, Location loc, double replaySpeed) {
		inThreadLocationUpdate(loc, new Date(), (traceReplaySliderDragging ? 0.1 : replaySpeed), true);
		switch (routeReplayer.sourceType) {
		case RouteReplayerSourceTraceRecording:
			// Programmatic updates are skipped during a drag so the slider does not fight the
			// finger.
			if (!traceReplaySliderDragging) {
				int index = routeReplayer.getCurrentPointInEdgeIndex();
				TracePointsCollection traces = routeReplayer.getTracePoints();
				if (traces != null) {
					int count = traces.count();
					sliderReplay.setProgress((int) (((double)index*100.0/count)));
				}
			}
			break;
		case RouteReplayerSourceRouteSegment:
			break;
		}
	}
	
	/**
	 * Only user changes move the replay, so the replayer's own setProgress calls cause no feedback
	 * loop. Percent maps to a point index: 30 % of 200 points gives index 60.
	 */
	private void sliderReplayProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		if (fromUser) {
			if (sbNaviApplication.routeReplayer.state != RouteReplayerStateTypes.RouteReplayerStateIdle) {
				if (sbNaviApplication.routeReplayer.sourceType == RouteReplayerSourceType.RouteReplayerSourceTraceRecording) {
					TracePointsCollection traces = sbNaviApplication.routeReplayer.getTracePoints();
					if (traces != null) {
						int index = (int) ((progress*traces.count()/100.0));
						sbNaviApplication.routeReplayer.setCurrentPointInEdgeIndex(index);
					}
				}
			}
		}
	}
	
	/**
	 * Only the GPS timer has an effect: its expiry shows the no-signal image.
	 */
	@Override
	public void timeoutControllerHasTimedOut(TimeoutController controller) {
		if (controller.equals(inactivityTimeout)) {
		} else if (controller.equals(gpsSignalTimeout)) {
			//We lost signal
			setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusInvalid);
		}
	}

	/**
	 * A fresh fix after a loss hides the image again and sets lastTimeOnRoute ten seconds ahead.
	 */
	@Override
	public void timeoutControllerHasBeenReset(TimeoutController controller) {
		if (controller.equals(inactivityTimeout)) {
		} else if (controller.equals(gpsSignalTimeout)) {
			//Ok we have signal again
			setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusValid);
			sbNaviApplication.navAssistant.lastTimeOnRoute = SbUtils.dateAddSeconds(new Date(), 10);
		}
	}

	/**
	 * Both recorder callbacks refresh weather buttons, badge and screen-on state.
	 */
	@Override
	public void evledexRoutesRecorderChangedState(EvledexRoutesRecorder routesRecorder, EvledexRecorderBase.EvledexRecorderState newState) {
		updateWeatherButton();
	}

	@Override
	public void evledexRoutesRecorderStateUpdate(EvledexRoutesRecorder routesRecorder, EvledexRecorderBase.EvledexRecorderState oldState) {
		updateWeatherButton();
	}

	/**
	 * New statistics refresh all three drive buttons.
	 */
	@Override
	public void statisticsProcessorUpdated(StatisticsProcessor statisticsProcessor) {
		udpateDriveButtonLeft();
		udpateDriveButtonCentral();
		udpateDriveButtonRight();
	}

	@Override
	public void statisticsProcessorChangedSpeedLimit(StatisticsProcessor statisticsProcessor, float speedLimit) {
		udpateDriveButtonLeft();
		udpateDriveButtonCentral();
		udpateDriveButtonRight();
	}

	/**
	 * Values come from the assistant while navigating, from live statistics when neither
	 * navigating nor replaying (distances then read 0), and from the replayer otherwise. Distances
	 * above 999 m switch to km: 1234 m shows "DT: 1.2 km" and 999 m "DT: 999 m". Speed is clamped
	 * at zero.
	 */
	private void udpateDriveButtonLeft() {
		if (sbNaviApplication.navAssistant.getState() != NavAssistantState.NavAssistantStateIdle) {
			switch (driveButtonLeftMode) {
			case Speed: driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.statisticsProcessor.speedProcessor().currentValue(),0.0f))); break;
			case Altimeter: driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.statisticsProcessor.altitudeProcessor().currentValue())); break;
			case DistanceTraveled: {
				double distanceTraveled = sbNaviApplication.navAssistant.distanceTravelled;
				if (distanceTraveled > 999.0) {
					driveButtonLeft.setText(String.format("DT: %.1f km", distanceTraveled/1000.0)); 
				} else {
					driveButtonLeft.setText(String.format("DT: %.0f m", distanceTraveled));
				}
				} break;
			case DistanceToDestination: {
				double distanceToDestination = sbNaviApplication.navAssistant.getDistanceToDestination();
				if (distanceToDestination > 999.0) {
					driveButtonLeft.setText(String.format("DD: %.1f km", distanceToDestination/1000.0));
				} else {
					driveButtonLeft.setText(String.format("DD: %.0f m", distanceToDestination));
				}
				}
				break;
			}
		} else	if (sbNaviApplication.routeReplayer.state == RouteReplayerStateTypes.RouteReplayerStateIdle) {
			switch (driveButtonLeftMode) {
			case Speed: driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.statisticsProcessor.speedProcessor().currentValue(),0.0f))); break;
			case Altimeter: driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.statisticsProcessor.altitudeProcessor().currentValue())); break;
			case DistanceTraveled: driveButtonLeft.setText(String.format("DT: %.0f m", 0.0)); break;
			case DistanceToDestination: driveButtonLeft.setText(String.format("DD: %.0f m", 0.0)); break;
			}
		} else {
			switch (driveButtonLeftMode) {
			case Speed: driveButtonLeft.setText(String.format("%.0f km/h", Math.max(sbNaviApplication.routeReplayer.simulationSpeed,0.0))); break;
			case Altimeter: driveButtonLeft.setText(String.format("Alt: %.0f m", sbNaviApplication.routeReplayer.simulationAltitude)); break;
			case DistanceTraveled: {
				double distanceTraveled = sbNaviApplication.routeReplayer.distanceTraveledSoFar;
				if (distanceTraveled > 999.0) {
					driveButtonLeft.setText(String.format("DT: %.1f km", distanceTraveled/1000.0)); 
				} else {
					driveButtonLeft.setText(String.format("DT: %.0f m", distanceTraveled));
				}
				} break;
			case DistanceToDestination: {
				double distanceToDestination = sbNaviApplication.routeReplayer.getDistanceToDestination();
				if (distanceToDestination > 999.0) {
					driveButtonLeft.setText(String.format("DD: %.1f km", distanceToDestination/1000.0));
				} else {
					driveButtonLeft.setText(String.format("DD: %.0f m", distanceToDestination));
				}
				}
				break;
			}
		}
			
		driveButtonLeft.invalidate();
	}


    /**
     * The background colour marks current-road versus next-road mode. A route-segment replay shows
     * the replayer's edges; otherwise the snapped road name is shown, or the next edge while
     * navigating.
     */
    private void udpateDriveButtonCentral()
    {
        // Update background depending on drive mode

        switch (driveButtonCentralMode) {
            case CurrentRoad:
                driveButtonCentral.setBackgroundResource(R.drawable.button_drive_large_bg_selector);
                break;
            case NextRoad:
                driveButtonCentral.setBackgroundResource(R.drawable.button_drive_large_bg_red_selector);
                break;
        }


        // Update label depending on drive mode

        RouteEdge edge;

        if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {

            switch (sbNaviApplication.routeReplayer.sourceType) {
                case RouteReplayerSourceRouteSegment:
                    edge = null;

                    switch (driveButtonCentralMode) {
                        case CurrentRoad:
                            edge = sbNaviApplication.routeReplayer.getCurrentEdge();
                            break;
                        case NextRoad:
                            edge = sbNaviApplication.routeReplayer.getUpcomingEdge();
                            break;
                    }
                    if (edge != null) {
                        driveButtonCentral.setText(edge.label);
                    } else {
                        driveButtonCentral.setText("");
                    }
                    break;

                case RouteReplayerSourceTraceRecording:
                    // Do not change label on trace recording, unless navigation is running meanwhile
                    if (sbNaviApplication.navAssistant.getState() == NavAssistant.NavAssistantState.NavAssistantStateIdle) {
                        driveButtonCentral.setText(fixedRoadLabel);
                        return;
                    }

                    switch (driveButtonCentralMode) {
                        case CurrentRoad:
                            driveButtonCentral.setText(fixedRoadLabel);
                            break;

                        case NextRoad:
                            if (sbNaviApplication.navAssistant.nextEdge != null) {
                                // When the next edge is the current one, no further road remains,
                                // so "(Destination)" is shown.
                                if (sbNaviApplication.navAssistant.nextEdge == sbNaviApplication.navAssistant.curEdge) {
                                    driveButtonCentral.setText("(Destination)");
                                } else {
                                    driveButtonCentral.setText(sbNaviApplication.navAssistant.nextEdge.label);
                                }
                            } else {
                                driveButtonCentral.setText("");
                            }
                            break;
                    }

                    break;
            }

        } else {

            if (sbNaviApplication.navAssistant.getState() == NavAssistant.NavAssistantState.NavAssistantStateIdle) {
                driveButtonCentral.setText(fixedRoadLabel);
                return;
            }

            switch (driveButtonCentralMode) {
                case CurrentRoad:
                    driveButtonCentral.setText(fixedRoadLabel);
                    break;

                case NextRoad:
                    if (sbNaviApplication.navAssistant.nextEdge != null) {
                        if (sbNaviApplication.navAssistant.nextEdge == sbNaviApplication.navAssistant.curEdge) {
                            driveButtonCentral.setText("(Destination)");
                        } else {
                            driveButtonCentral.setText(sbNaviApplication.navAssistant.nextEdge.label);
                        }
                    } else {
                        driveButtonCentral.setText("");
                    }
                    break;
            }
        }
    }


    /**
     * Shows the clock, remaining time, travelled time or arrival time. Values come from the
     * assistant while navigating, otherwise from a running replay, and otherwise placeholders
     * appear. Arrival is now plus remaining time in HH:mm, or a dash while the remaining time is
     * negative.
     */
    private void udpateDriveButtonRight()
    {
        // Update label depending on drive mode

        if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {

            switch (driveButtonRightMode) {
                case TimeToDestination:
                    double timeToDestination = sbNaviApplication.navAssistant.getTimeToDestination();
                    if (timeToDestination >= 0.0) {
                        driveButtonRight.setText(String.format("TD %s", SbUtils.timeIntervalString(timeToDestination)));
                    } else {
                        driveButtonRight.setText(String.format("TD -"));
                    }
                    break;

                case TimeTraveled:
                    double timeTraveled = sbNaviApplication.navAssistant.getTimeTraveled();
                    driveButtonRight.setText(String.format("TT %s", SbUtils.timeIntervalString(timeTraveled)));
                    break;

                case ArrivalTime:
                    double timeToDestination_ = sbNaviApplication.navAssistant.getTimeToDestination();
                    if (timeToDestination_ >= 0.0) {
                        Date arrivalTime = SbUtils.dateAddSeconds(new Date(), timeToDestination_);
                        driveButtonRight.setText(String.format("AT %s", SbUtils.dateString(arrivalTime, "HH:mm")));
                    } else {
                        driveButtonRight.setText(String.format("AT --"));
                    }
                    break;

                case CurrentTime:
                    driveButtonRight.setText(String.format("CT %s", SbUtils.dateString(new Date(), "HH:mm")));
                    break;
            }

        } else {

            if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {

                switch (sbNaviApplication.routeReplayer.sourceType) {

                    case RouteReplayerSourceRouteSegment:
                        switch (driveButtonRightMode) {
                            case TimeToDestination:
                                driveButtonRight.setText(String.format("TD %s", SbUtils.timeIntervalString(sbNaviApplication.routeReplayer.getTimeToDestination())));
                                break;

                            case TimeTraveled:
                                driveButtonRight.setText(String.format("TT %s", SbUtils.timeIntervalString(sbNaviApplication.routeReplayer.timeTraveledSoFar)));
                                break;

                            case ArrivalTime:
                                double timeToDestination_ = sbNaviApplication.routeReplayer.getTimeToDestination();
                                Date arrivalTime = SbUtils.dateAddSeconds(new Date(), timeToDestination_);
                                driveButtonRight.setText(String.format("AT %s", SbUtils.dateString(arrivalTime, "HH:mm")));
                                break;

                            case CurrentTime:
                                driveButtonRight.setText(String.format("CT %s", SbUtils.dateString(new Date(), "HH:mm")));
                                break;
                        }
                        break;

                    case RouteReplayerSourceTraceRecording:
                        // During trace replays the clock mode shows the recorded point's own time,
                        // or "-" when there is no current point.
                        Location loc = sbNaviApplication.routeReplayer.getCurrentTracePoint();

                        switch (driveButtonRightMode) {
                            case TimeToDestination:
                                driveButtonRight.setText(String.format("TD %s", SbUtils.timeIntervalString(sbNaviApplication.routeReplayer.getTimeToDestination())));
                                break;

                            case TimeTraveled:
                                driveButtonRight.setText(String.format("TT %s", SbUtils.timeIntervalString(sbNaviApplication.routeReplayer.timeTraveledSoFar)));
                                break;

                            case ArrivalTime:
                                Date arrivalTime = sbNaviApplication.routeReplayer.arrivalTime;
                                driveButtonRight.setText(String.format("AT %s", SbUtils.dateString(arrivalTime, "HH:mm")));
                                break;

                            case CurrentTime:
                                driveButtonRight.setText(String.format("CT %s", loc != null? SbUtils.dateString(new Date(loc.getTime()), "HH:mm") : "-"));
                                break;
                        }
                        break;

                }

            } else {
                // no navigation and replayer idle

                switch (driveButtonRightMode) {
                    case TimeToDestination:
                        driveButtonRight.setText(String.format("TD ..."));
                        break;

                    case TimeTraveled:
                        driveButtonRight.setText(String.format("TT ..."));
                        break;

                    case ArrivalTime:
                        driveButtonRight.setText(String.format("AT ..."));
                        break;

                    case CurrentTime:
                        driveButtonRight.setText(String.format("CT %s", SbUtils.dateString(new Date(), "HH:mm")));
                        break;
                }
            }
        }

        driveButtonRight.invalidate();
    }


    /**
     * Base-2 logarithm through the change-of-base rule: log2(8) = 3.
     */
    private double log2(double x)
    {
        return (Math.log(x) / Math.log(2));
    }


    /**
     * Callers pass latitudes as left/right and longitudes as bottom/top, so midx is a latitude and
     * midy a longitude, matching panToAnimated's longitude-first order. Zoom is floor(log2(180 /
     * largest span) - 0.2), clamped to 6..19. A 1-degree span gives floor(7.29) = 7. Spans of
     * 0.001 or less, such as a single point, use 18.
     */
    private void moveMapToRegion(double left, double right, double bottom, double top)
    {
        double midx = (left + right) / 2;
        double midy = (top + bottom) / 2;

        double newZoom;
        double k;

        double zoomfix = 0.2;

        double sizey = top - bottom;
        double sizex = right - left;
        double fsize = Math.max(sizey, sizex);


        if (fsize > 0.001) {

            double minzoom = 6;
            double maxzoom = 19;
            double minmapwidth = 360 / 2;

            k = minmapwidth / fsize;
            newZoom = log2(k) - zoomfix;
            newZoom = Math.floor(newZoom);
            newZoom = Math.max(newZoom, minzoom);
            newZoom = Math.min(newZoom, maxzoom);

        } else {
            newZoom = 18;
        }


        // Tracking is turned off so the next fix does not pan away from the region.
        setTrackState(false);

        JNIBridge.setTilt(0);
        JNIBridge.setZoom((int) newZoom);
        JNIBridge.panToAnimated(midy, midx,0, 1);
    }


    /**
     * Applies only the parts of the macro whose flag is set. Rotation travels with the pan when
     * the macro moves the map. Otherwise it is applied separately at the end with rotateTo. Each
     * applied value is also stored as the last map setting and saved.
     */
    private void applyUserMacro(UserMacro macroItem)
    {
        Location loc;

        if (macroItem == null) {
            return;
        }

        if (macroItem.trackFlag) {
            setTrackState(macroItem.trackValue);
        }

        float newRotate;
        boolean rotationDone;

        newRotate = OpenGLView.modelRotation;

        if (macroItem.rotationFlag) {
            // Truncated to whole degrees: 45.7 becomes 45.
            newRotate = (int) macroItem.rotationValue;

            MapSettings.setLastMapRotation(newRotate);
        }


        switch(macroItem.locationMode) {
            case UserDefined:
                MapSettings.setLastMapPosition(macroItem.locationLon, macroItem.locationLat);
                JNIBridge.panToAnimated(macroItem.locationLon, macroItem.locationLat, newRotate, 1);
                rotationDone = true;
                break;

            case Current:
                rotationDone = false;

                // With no fix, a Current-mode macro leaves the position unchanged; only its
                // rotation is applied afterwards.
                loc = gpsLocation;
                if (loc != null) {
                    MapSettings.setLastMapPosition(loc.getLongitude(), loc.getLatitude());
                    JNIBridge.panToAnimated(loc.getLongitude(), loc.getLatitude(), newRotate, 1);
                    rotationDone = true;
                }
                break;

            default:
                rotationDone = false;
                break;
        }

        if (macroItem.tiltFlag) {
            // Tilt is clamped to 0..60 and negated for the native side: 75 becomes -60, 30 becomes
            // -30.
            float value = (float) -(Math.min(Math.max(macroItem.tiltValue, 0), 60));
            MapSettings.setLastMapTilt(value);

            JNIBridge.setTilt(value);
        }

        if (macroItem.zoomFlag) {
            MapSettings.setLastMapZoom((int) macroItem.zoomValue);

            JNIBridge.setZoom((int) macroItem.zoomValue);
        }

        if (macroItem.rotationFlag && !rotationDone) {
            JNIBridge.rotateTo((int) macroItem.rotationValue);
        }

        MapSettings.saveSettings();
    }


    /**
     * A negative index creates a macro from the current view, within the macro limit, and opens
     * the editor. Other indexes apply the stored macro, or toast when none exists.
     */
    private void userMacroSelected(int index)
    {
        if (index < 0) {
            if (sbNaviApplication.featureLimits.allowedNumOfMacros(sbNaviApplication.userMacros.size() + 1, true, this)) {
                Intent intent = new Intent(this, MacroEditActivity.class);
                intent.putExtra("newmode", true);

                UserMacro currentMacro = new UserMacro();
                currentMacro.name = "New Macro";
                currentMacro.locationMode = UserMacro.MacroItemLocationMode.UserDefined;
                currentMacro.locationLat = OpenGLView.mapCenterY;
                currentMacro.locationLon = OpenGLView.mapCenterX;
                currentMacro.trackFlag = true;
                currentMacro.trackValue = false;
                currentMacro.tiltFlag = true;
                // Stored tilt is the positive form of the view tilt, clamped to 0..60.
                currentMacro.tiltValue = Math.min(Math.max(-OpenGLView.modelTilt, 0.0F), 60.0F);
                currentMacro.zoomFlag = true;
                currentMacro.zoomValue = OpenGLView.modelCurrentZoom;
                currentMacro.rotationFlag = true;
                double rot = OpenGLView.modelRotation;
                // Rotation is normalised into 0..359 whole degrees: -30 becomes 330, and 725.4
                // becomes 5.4 and then 5.
                while (rot >= 360) { rot = rot - 360; }
                while (rot < 0) { rot = rot + 360; }
                currentMacro.rotationValue = Math.min(Math.max(Math.floor(rot), 0.0), 359.0);

                ParametersPasser.globalInstance().put("MacroEditActivity.macroItem", currentMacro);
                startActivityForResult(intent, Math.abs(MacroEditActivity.class.hashCode()));
            }
            return;
        }

        UserMacro macroItem = sbNaviApplication.userMacros.itemAt(index);

        if (macroItem != null) {
            applyUserMacro(macroItem);
            return;
        }

        Toast.makeText(getApplicationContext(), String.format("invalid macro index (%d)", index), Toast.LENGTH_LONG).show();
    }


    /**
     * Reloads the macros from file and lists them after an "add current view" entry. The dialog
     * index is shifted by one, so that entry becomes -1.
     */
    private void userMacros()
    {
        glview.forceMapReload();

        UserMacrosCollection macros = sbNaviApplication.userMacros;
        macros.loadFromDefaultFile();

        UserMacro macroItem;

        selectedMacroIndex = -1;
        int numofitems = macros.count();

        ArrayList<SelectionListItem> listItems = new ArrayList<>();

        listItems.add(new SelectionListItem("add current view"
                , Integer.valueOf(R.drawable.add_new_icon)
        ));

        for (int i = 0; i < numofitems; i++) {
            macroItem = macros.itemAt(i);

            listItems.add(new SelectionListItem(macroItem.name
                    ,Integer.valueOf(0)
            ));
        }

        ListAdapter adapter = SelectionListItem.getListAdapterWithoutRadios(this, listItems);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("User Macros");
        builder.setCancelable(true);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // first entry is "add current view"
                userMacroSelected(id - 1);
            }
        });

        AlertDialog alert = builder.create();
        alert.setCanceledOnTouchOutside(true);
        alert.show();
    }


    /**
     * Signed turn of at most 180 degrees either way: 350 to 10 gives 20, and 10 to 350 gives -20.
     */
    private float getShortestAngleChange(float anglestart, float angleend)
    {
        float result;
        result = angleend - anglestart;

        while (result < -180) {
            result += 360;
        }
        while (result > 180) {
            result -= 360;
        }

        return result;
    }


    private void refreshButtonLDA()
    {
    }



    public void BeforeWorldTransfered()
    {
    }


    @Override
    public void conversationSendMessageFailed(Conversation conversation, ConversationMessage.MessageTypes messageType,
            String message)
    {
    }


    @Override
    public void conversationUpdatedFromCloud(Conversation conversation)
    {
    }


    public void onMapDoubleTap(final float x, final float y)
    {
    }


    @Override
    public void onRouteRequestProgress(RouteRequestProgress progress)
    {
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }


    /**
     * Shows a notice and hides the shortcuts button, then after 250 ms runs debugTests on the
     * Handler's thread. The button comes back when the test returns.
     */
    public class TestsRunnable implements Runnable
    {
        @Override
        public void run()
        {
            Context context = getApplicationContext();
            Toast.makeText(context, "running disk speed test now, please wait ...", Toast.LENGTH_LONG).show();

            buttonShortcuts.setVisibility(View.INVISIBLE);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    debugTests();
                    buttonShortcuts.setVisibility(View.VISIBLE);
                }
            }, 250);
        }
    }
}
