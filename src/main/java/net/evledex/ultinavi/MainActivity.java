package net.evledex.ultinavi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import java.util.Date;
import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.CloudVersionChecker;
import net.evledex.ultinavi.classes.CloudVersionCheckerListener;
import net.evledex.ultinavi.classes.CloudVersionCheckerResult;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.statistics.AlphaFilter;
import net.evledex.ultinavi.util.SystemUiHider;

/**
 * The main map screen. It hosts the OpenGL map, a transparent surface for road labels drawn on its
 * own thread, and the on-screen controls, and it receives callbacks from location, routing,
 * replay, recording, social and traffic components.
 */
public class MainActivity extends Activity implements EvledexLocationListenerDelegate, MapIconsCollectionListener, RouteRequestListener, NavAssistantListener, RouteReplayerDelegate, TimeoutControllerListener , EvledexRoutesRecorderListener, StatisticsProcessorListener, NmeaParserListener, SurfaceHolder.Callback, ConversationListener, EvledexHttpProtocolDelegate, TrafficAlertTilesListener, TrafficAlertsSubscriberListener, FeedListener {

    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final String TAG = "MainActivity";
    private static final boolean TOGGLE_ON_CLICK = true;
    /**
     * 10 km/h divided by 3.6 gives about 2.78 m/s.
     */
    private static final double SPEED_THRESHOLD_AUTORECORD = 10d/3.6d;  // km/h to m/s
    private static final String paramNameLocLat = "loclat";
    private static final String paramNameLocLon = "loclon";
    private static final String paramNameMsgType = "msgtype";
    private static final String paramNameBody = "body";
    private static final String paramNameUserIdsList = "useridslist";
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
     * An alias of the activity for use inside anonymous inner classes, where this refers to the
     * inner object.
     */
    MainActivity self = this;
    OpenGLView glview = null;

    private LabelsRenderThread _labelsRenderThread;

    private ProgressDialog HUD = null;

    private RouteRequestJob routeJob = null;
    private RouteRequestParams routeJobParams = null;
    private float curRotation = 0.0f;

    private boolean surfaceLabelsIsCreated = false;

    // User interface
    // -------------------------------------------------------------
    //
    private String fixedRoadLabel = null;

    private Boolean traceReplaySliderDragging = false;
    private Boolean traceReplaySliderRunningWhenStarted = false;

    // Display metrics
    // -------------------------------------------------------------
    //
    private float dmDensity = 1.0f;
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
    private SurfaceView surfaceLabelsView;
    private Paint labelsPaint;

    private MapLabelsCollection mapLabels = new MapLabelsCollection();
    /**
     * This has a fixed capacity of 80 labels.
     */
    private DrawLabel[] labels = new DrawLabel[80];
    private DrawLabelsCollection labelsToDelete = new DrawLabelsCollection();

    // Pins
    // -------------------------------------------------------------
    //
    private MapIcon[] icons = new MapIcon[1];
    private MapIconsCollection pins = null;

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
        
        public DriveButtonLeftMode Next()
        {
            // Next wraps around at the end, for example DistanceToDestination (3) gives (3 + 1) %
            // 4 = 0, which is Speed.
            int ml = DriveButtonLeftMode.values().length;
            int next = (this.ordinal() + 1) % ml;
            return DriveButtonLeftMode.values()[next];
        }
        
        /**
         * ToInt and FromInt depend on declaration order, so reordering or inserting constants
         * changes what stored values mean.
         */
        public int ToInt()
        {
            return this.ordinal();
        }
        
        public static DriveButtonLeftMode FromInt(int value)
        {
            // Values outside 0..3 throw ArrayIndexOutOfBoundsException.
            return DriveButtonLeftMode.values()[value];
        }
    }
        
    public enum DriveButtonCentralMode
    {
        CurrentRoad,
        NextRoad;
                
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
        
        public static DriveButtonCentralMode FromInt(int value)
        {
            // Only 0 and 1 are valid. Any other value throws ArrayIndexOutOfBoundsException.
            return DriveButtonCentralMode.values()[value];
        }
    }
    
    public enum DriveButtonRightMode
    {
        CurrentTime,
        TimeToDestination,
        TimeTraveled,
        ArrivalTime;
        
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
        
        public static DriveButtonRightMode FromInt(int value)
        {
            // Only 0..3 are valid. Any other value throws ArrayIndexOutOfBoundsException.
            return DriveButtonRightMode.values()[value];
        }
    }

    DriveButtonLeftMode driveButtonLeftMode = DriveButtonLeftMode.Speed;
    DriveButtonCentralMode driveButtonCentralMode = DriveButtonCentralMode.CurrentRoad;
    DriveButtonRightMode driveButtonRightMode = DriveButtonRightMode.CurrentTime;
    
    // Timers
    // -------------------------------------------------------------
    //
    private final int INACTIVITY_TIMEOUT_SEC = 5;
    private final int INACTIVITY_GPS_TIMEOUT_SEC = 3;
    private TimeoutController inactivityTimeout;
    private TimeoutController gpsSignalTimeout;
   
    // Uncategorized
    // -------------------------------------------------------------
    //
    static final int MY_PERMISSIONS_REQUEST_LOCATION = 1001;
    
    private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
    private EvledexHttpProtocol evledexProtocol = null;
    
    private String versionString;
    
	private String evledexUserEmailAddress = null;
	private String evledexUserPassword = null;

	/**
	 * null means the stored credentials have not been read yet.
	 */
	private Boolean hasValidEvledexCredentials = null;

    private boolean isSurfaceLabelsDrawing = false;
    private long lastFrameTime = 0;
    private long currentFrameTime = 0;
    
    private AlphaFilter alphaFilter = new AlphaFilter(100);
    
    /**
     * Starts far in the past, so the first back press is never treated as following a recent one.
     */
    private Date lastTimeBackWasPressed = SbUtils.getDate(1970, 1, 1);
    private int consecutiveBackPresses = 0;

    //
	// 	Check for cloud version update
	// -------------------------------------------------------------
	//
    private long cloudVersionCheckerRetryMillis = 60000;
    private CloudVersionChecker cloudVersionChecker = new CloudVersionChecker();
    private Handler mCheckUpdateHander = new Handler();
    /**
     * It retries after cloudVersionCheckerRetryMillis when offline or when the check fails. After
     * a successful check it no longer reschedules itself.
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

    private long socialCheckerRetryMillis = 60000;
    private Handler mCheckSocialUpdateHandler = new Handler();
    /**
     * This runnable always reschedules itself every socialCheckerRetryMillis, online or not. It
     * stops only when its callbacks are removed from the handler.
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
    private boolean mWeatherButtonsVisible = false;

    private Conversation socialConversation;
    
    private boolean mNavAssistantVisible = false;
    
    private TextView textDebugInfo;
    private TextView textNavAssistSign;
    
    
    // Nav assistant
    // -------------------------------------------------------------
    private ImageButton buttonNavAssistant;
    private ImageButton buttonNavAssistantStop;
    private ImageButton buttonNavAssistantPause;
    private ImageButton buttonNavAssistantReroute;
    
    private int selectedMacroIndex;
    
    // Drawables
    // -------------------------------------------------------------
    StateListDrawable trackButtonBackground;
    StateListDrawable trackRedrawButtonBackground;
    StateListDrawable compassButtonBackground;

    private ProgressDialog mapSwitchHUD = null;

    Boolean inBackground = false;

    // GPS state
    // -------------------------------------------------------------
    Location gpsLocation = null;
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

    public enum GGPSignalStatusType { GGPSignalStatusInvalid, GGPSignalStatusValid };

    private GGPSignalStatusType mGpsSignalStatus;

    /**
     * The view is touched only when the status actually changes. mGpsSignalStatus starts as null,
     * so the first call always sets the icon's visibility. imageNoSignal must already be looked up
     * by findAllViewsById.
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
     * cryptoAlgos must be filled before the protocol is constructed, because the constructor
     * receives its encryption and signing algorithms.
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

    private void findAllViewsById() {
        openglFrame =  (FrameLayout) findViewById(R.id.frame_opengl);
        frameLabels = (FrameLayout) findViewById(R.id.frame_labels);
        frameIcons = (FrameLayout) findViewById(R.id.frame_icons);

		View mainFrame = findViewById(R.id.frame_main );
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

        // Called last, after every view lookup, so the labels surface registers its callback once
        // the layout is in place.
        initSurfaceLabels();
    }

	private void applyEdgeToEdgeInsets(View view) {
		// Pads the main frame by the system bar insets so content is not drawn under the status or
		// navigation bars. The insets are returned unconsumed so child views still receive them.
		ViewCompat.setOnApplyWindowInsetsListener(view, (v, windowInsets) -> {
			Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
			v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
			return windowInsets;
		});
	}

    private void initSurfaceLabels() {
        surfaceLabelsView = (SurfaceView) findViewById(R.id.surfaceview_labels);
        // This places the labels surface above a regular SurfaceView in the same window, such as
        // the GL map. Together with the transparent format, only the labels cover the map.
        surfaceLabelsView.setZOrderMediaOverlay(true);
        surfaceLabelsHolder = surfaceLabelsView.getHolder();
        surfaceLabelsHolder.setFormat(PixelFormat.TRANSPARENT);
        surfaceLabelsHolder.addCallback(this);

        labelsPaint = new Paint();
        labelsPaint.setColor(Color.BLACK);

        Typeface typeFace = Typeface.create("sans serif", Typeface.NORMAL);
        labelsPaint.setTypeface(typeFace);

        // This is 12 sp in pixels, for example a scaledDensity of 3.0 gives 36 px.
        float labelSize = sbNaviApplication.resourcesDisplayMetrics().scaledDensity * 12;
        labelsPaint.setTextSize(labelSize);
        labelsPaint.setAntiAlias(true);
        // A small white shadow offset by 1 px keeps black label text readable over dark map areas.
        labelsPaint.setShadowLayer(1.5f,  1,  1,  Color.WHITE);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        surfaceLabelsIsCreated = true;
        startLabelsThread();
        tryDrawSurfaceLabels(surfaceHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The flag is cleared before the thread is stopped, so any loop pass still running skips
        // drawing. stopLabelsThread blocks until the render thread has exited, so nothing draws
        // into the surface after this callback returns.
        surfaceLabelsIsCreated = false;
        stopLabelsThread();
    }

    /**
     * Skips the frame if a draw is already in progress. The flag is reset only after the canvas
     * has been posted.
     */
    private void tryDrawSurfaceLabels(SurfaceHolder surfaceHolder) {
        if (isSurfaceLabelsDrawing) return;
        isSurfaceLabelsDrawing = true;

        Canvas canvas = null;
        try {
            // lockCanvas returns null while the surface is not ready, and then nothing is drawn
            // for this frame.
            canvas = surfaceHolder.lockCanvas();
            if (canvas != null) {
                synchronized (surfaceHolder) {
                    surfaceLabelsDraw(canvas);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Unlocking in finally releases the canvas even when drawing throws. A canvas left
            // locked would make every later lockCanvas call fail.
            if (canvas != null) {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
        }
        isSurfaceLabelsDrawing = false;
    }

    private double sumTime = 0;
    /**
     * Redraws the whole overlay each frame, clearing it first and then drawing every map label.
     */
    private void surfaceLabelsDraw(Canvas canvas) {
        int canvasWidth = canvas.getWidth();
        int canvasHeight = canvas.getHeight();

        // CLEAR sets every pixel, alpha included, back to transparent, so labels from the previous
        // frame disappear. Drawing a transparent colour with the default blend mode would leave
        // them in place.
        canvas.drawColor(0, PorterDuff.Mode.CLEAR);

        mapLabels.draw(canvas);
    }

    /**
     * Renders label frames in a loop until finish is called.
     */
    class LabelsRenderThread extends Thread {
        @Override
        public void run() {
            // There is no delay between passes, so each frame starts as soon as the previous draw
            // has returned.
            while( _inloop ) {
                labelsFrameRender();
            }
        }

        private boolean _inloop = true;
        /**
         * This asks the loop to stop. It ends after the frame that is currently rendering.
         */
        public void finish() {
            _inloop = false;
        }
    }

    public void startLabelsThread() {
        _labelsRenderThread = new LabelsRenderThread();
        _labelsRenderThread.start();
    }

    /**
     * join is retried until it returns, and interruptions are ignored, so this call never returns
     * while the thread is alive. The field is cleared because a Thread can be started only once,
     * and startLabelsThread builds a new one.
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

    private void labelsFrameRender()  {
        long now = SystemClock.elapsedRealtime();
        // This is the time in milliseconds since the previous call. Because lastFrameTime starts
        // at 0, the first value equals the whole elapsed realtime.
        currentFrameTime = now - lastFrameTime;
        lastFrameTime = now;

        if (surfaceLabelsIsCreated) {
            tryDrawSurfaceLabels(surfaceLabelsHolder);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Compute drawable scaled sizes

        px48 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        // measure(0, 0) measures with UNSPECIFIED in both directions, which fills the measured
        // size. getWidth and getHeight report the laid-out size, which is still 0 before the first
        // layout pass.
        buttonCompass.measure(0, 0);
        int buttonWidth = buttonCompass.getWidth();
        int buttonHeight = buttonCompass.getHeight();
        int measuredButtonWidth = buttonCompass.getMeasuredWidth();
        int measuredButtonHeight = buttonCompass.getMeasuredHeight();
    }

}
