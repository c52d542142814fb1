package net.evledex.ultinavi;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Date;
import net.evledex.lda.LDAsource;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.nmea.GnssStatus;
import net.evledex.nmea.NmeaParser;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.auxforms.ExitActivity;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedListener;


public class MainActivity extends Activity
            implements	EvledexLocationListenerDelegate,
            			MapIconsCollectionListener,
            			RouteRequestListener,
                        NavAssistantListener,
                        RouteReplayerDelegate,
                        TimeoutControllerListener,
                        EvledexRoutesRecorderListener,
                        StatisticsProcessorListener,
                        NmeaParserListener,
                        SurfaceHolder.Callback,
                        ConversationListener,
                        EvledexHttpProtocolDelegate,
                        TrafficAlertTilesListener,
                        TrafficAlertsSubscriberListener,
            			FeedListener {

    public enum GGPSignalStatusType
    {
        GGPSignalStatusInvalid,
        GGPSignalStatusValid
    }

    OpenGLView glview = null;
    
    private TextView textBottomInfo;
    private TextView textDebugInfo;
    private FrameLayout openglFrame;
    private FrameLayout frameLabels;
    private FrameLayout frameIcons;

    private ImageView ldaPalette;
    private TextView  textLdaPaletteMax;
    private TextView  textLdaPaletteMin;

    private MapLabelsCollection mapLabels;

    private DrawLabel[] labels;
    private DrawLabelsCollection labelsToDelete;

    private MapIcon[] icons;
    private MapIconsCollection pins;

    private ImageButton buttonTrack;
    private ImageButton buttonSettings;
    private ImageButton buttonWayPointsList;
    private ImageButton buttonEvledexData;
    private ImageView imageEvledexDataSb4REnabled;
    private ImageButton buttonNavAssistantPause;
    private ImageButton buttonNavAssistantStop;
	private ImageButton buttonNavAssistantReroute;
    private ImageView imageStayAlwaysOn;
    
    private TimeoutController inactivityTimeout;
    private TimeoutController gpsSignalTimeout;


	private Date lastTimeBackWasPressed;
	private int consecutiveBackPresses;

	private Handler mCheckUpdateHander;
	private Runnable mCheckUpdateRunnable;

	private Conversation socialConversation;

	private Handler mCheckSocialUpdateHandler;
	private Runnable mCheckSocialUpdateRunnable;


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
            // The argument order differs from the constructor, where timeFrame and isLocationNew
            // are swapped. Keep the two in step when editing.
            MainActivity.this.inThreadLocationUpdate(location, fixDate, timeFrame, isLocationNew);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // This runs before setContentView, so the layout is inflated afterwards.
        this.updateLocale();

        this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        setContentView(R.layout.activity_main);

        // This must stay ahead of the code below, which reads frameIcons, openglFrame,
        // textDebugInfo and the other view fields.
        this.findAllViewsById();
		this.initCrypto();

        pins = new MapIconsCollection(this, frameIcons, R.drawable.pin_red);
        pins.delegate = this;
        // The waypoint collection lives in the application, so it survives activity recreation and
        // is only built the first time. Its delegate is still re-pointed on every create so
        // callbacks reach the current activity.
        if (sbNaviApplication.wayPoints == null) sbNaviApplication.wayPoints = new MapIconsCollection(this, frameIcons, R.drawable.pin_green);
        sbNaviApplication.wayPoints.isWayPoints = true;
        sbNaviApplication.wayPoints.delegate = this;
        // These shared objects outlive the activity, so their delegates are reassigned here to the
        // newest instance.
        sbNaviApplication.navAssistant.delegate = this;
        sbNaviApplication.routeReplayer.delegate = this;
        sbNaviApplication.evledexRoutesRecorder.delegate = this;
        sbNaviApplication.trafficAlertsSubscriber.trafficAlertTilesDelegate = this;
        sbNaviApplication.trafficAlertsSubscriber.trafficAlertsSubscriberDelegate = this;

        // Slot 0 is the own-position arrow. It starts hidden and turns with the map.
        icons[0] = new MapIcon(this, frameIcons, R.drawable.icon_self_arrow, 0.0f, 0.0f, -1, -1);
        icons[0].mImageView.setVisibility(View.INVISIBLE);
        icons[0].rotateWithMap = true;

        inactivityTimeout = new TimeoutController(5);
        inactivityTimeout.delegate = this;

        // The GPS signal starts as valid before its timeout controller exists.
        this.setGpsSignalStatus(GGPSignalStatusType.GGPSignalStatusValid);
		gpsSignalTimeout = new TimeoutController(3);
		gpsSignalTimeout.delegate = this;

        //Instanciamos los controles (OpenGL) dinamicamente.
        glview = new OpenGLView(this, this.getApplication(), mapLabels, frameLabels, labels, labelsToDelete, icons, pins, sbNaviApplication.wayPoints);
        OpenGLView.enableInertialGestures = UserSettings.getEnableInertialGestures();

        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        openglFrame.addView(glview, params);

        bindControls();
		
		socialConversation = new Conversation();
		socialConversation.delegate = this;
		
        // Debug text stays visible only in debugging mode or when the user enables it.
        if (!UserSettings.DEBUGGING_MODE && !UserSettings.getShowDebugInformation())
        {
            // Sin información de depuración
            textDebugInfo.setVisibility(View.INVISIBLE);
        }


		// The listener starts only when every required permission is already granted. Otherwise
		// the request is made with code 1001, and the listener starts later in
		// onRequestPermissionsResult.
		if (checkPermissions(sbNaviApplication.RequiredPermissions))
		{
			sbNaviApplication.startLocationListener(this);
		}
		else
		{
			requestPermissions(sbNaviApplication.RequiredPermissions, 1001);
		}


		sbNaviApplication.mNmeaParser.addListener(this);
		// A device with no open port is reported as a connection error.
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


        Feed.getSharedFeed().delegate = this;
		Feed.getSharedFeed().load();

        updateSocialButton();

        mCheckSocialUpdateHandler.postDelayed(mCheckSocialUpdateRunnable, 2000);

		// The update check is scheduled only once per process. The social check is scheduled on
		// every create, 2000 ms after it.
		if (!sbNaviApplication.hasCheckedForUpdate)
		{
			mCheckUpdateHander.postDelayed(mCheckUpdateRunnable, 2000);
		}

		updateRouteButtonIcon();
		updateEvledexDataButtonIcon();
		refreshOnCloudUpdateChecked();
    }

	private boolean checkPermissions(String[] permissions)
	{
        // An empty permissions array counts as all granted.
        for (String permission : permissions)
        {
            if (checkSelfPermission( permission ) != PackageManager.PERMISSION_GRANTED)
            {
                return false;
            }
        }
        return true;
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1001:
                // Only the first result is checked. An empty array, which is delivered when the
                // request is interrupted, leaves the location listener unstarted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    sbNaviApplication.startLocationListener(this);
                }
                break;

        }
    }




	private void updateRouteButtonIcon()
	{
		// The icon shows no route, an active route, or an active route with Sb4R data.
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
	 * The button shows three states: offline, online with no subscribed segments, and online with
	 * subscribed segments. The Sb4R indicator is set separately, and resource 0 clears it.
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



	@Override
	public void onBackPressed()
	{
		Date now;
		now = new Date();
		// The window is measured from the previous press, not the first one, since
		// lastTimeBackWasPressed is overwritten on every press. A press at t=0 shows the hint, and
		// a press at t=1.5 s exits. A press at t=2.5 s shows the hint again and restarts the
		// window from that press.
		double segundos = (double)(now.getTime() - lastTimeBackWasPressed.getTime()) / 1000;
		if (segundos > 2.0)
		{
			consecutiveBackPresses = 0;
			Toast.makeText(this, String.format("Press the Back button again to exit"), Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The counter is only ever reset to 0 or incremented, so a single press inside the 2 s
			// window is enough to exit.
			consecutiveBackPresses++;
			if (consecutiveBackPresses > 0)
			{
				// The app is removed from recents before the default back handling finishes the
				// activity.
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

	private void refreshOnCloudUpdateChecked()
	{
		int imageResourceId = R.drawable.button_settings_icon;

		// This is final because the Car dialog callback reads its download fields.
		final CloudVersionInfo cloudVersionInfo = new CloudVersionInfo();
		sbNaviApplication.loadCloudVersionInfo(cloudVersionInfo);
		// The update badge depends only on the version comparison. It still shows when the dialog
		// is suppressed by the setting or by hasShownUpdateMessage.
		if(cloudVersionInfo.isValid() && cloudVersionInfo.version > sbNaviApplication.packageInfo.versionCode)
		{
			if (!sbNaviApplication.hasShownUpdateMessage && UserSettings.getNotifyForUpdates())
			{
				// The flag is set before the dialog opens, so the notice appears at most once per
				// process even if this method runs again.
				sbNaviApplication.hasShownUpdateMessage = true;
				switch (sbNaviApplication.appFlavor)
				{
					case Standard:
						sbNaviApplication.showAlertBox(this, "There is a new version of the application available", "App Update", "Download", "Later", null, true,"checkbox://Don't show again", new AlertDialogDelegate()
						{
							@Override
							public void alertDialogFinished(DialogInterface dialog, int whichButton, Boolean isButtonLeftPressed, Boolean isButtonMiddlePressed, String textForUserString)
							{
								// A value of "true" turns update notices off and persists that
								// choice. The left button is "Download".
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
									// The Car flavor downloads the package directly instead of
									// opening the store. Flavors other than Standard and Car get
									// no dialog, only the badge.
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
			imageResourceId = R.drawable.button_settings_update_icon;
		}
		buttonSettings.setImageResource( imageResourceId );
	}



	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);
	}

	private void UsbGpsLocationUpdate()
    {
        GnssStatus mLastGnssStatus = sbNaviApplication.mLastGnssStatus;
        Location mLastGnssLocation = sbNaviApplication.mLastGnssLocation;
        if (mLastGnssLocation != null)
        {
            Date newFixDate = new Date(mLastGnssLocation.getTime());
            // Live USB fixes are dropped while a route replay is not idle, so replayed and real
            // positions never mix.
            if (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle)
            {
                runOnUiThread(new MyRunnable(mLastGnssLocation, newFixDate, true, 1.0));
            }
        }
    }


    @Override
    public void nmeaParserStatusUpdate(NmeaParser parser)
	{
		// Parser callbacks are moved to the UI thread before the location is pushed. The inner
		// runOnUiThread call then runs immediately.
		runOnUiThread(new Runnable()
					  {
						  @Override
						  public void run() {
                              UsbGpsLocationUpdate();
						  }
					  });
    }


    private void updateAlwaysOn()
    {
        // The screen stays on if the setting, active tracking or route recording asks for it. The
        // flag is final before SbUtils.updateAlwaysOn reads it.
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
                // The Car flavor keeps the screen on but never shows the indicator.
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
        LDAsource source = LDAsourcesCollection.sharedInstance().activeSource();
        // The palette only shows with LDA enabled, an open active source and a loaded model zoom
        // below 18. Otherwise every LDA view is hidden.
        if (UserSettings.isLdaReallyEnabled() && source != null && source.isFileOpen() &&  OpenGLView.modelLoadedZoom < 18)
        {
            // ¿hay que mostrar algo?
            ldaPalette.setVisibility(View.VISIBLE);
            textBottomInfo.setVisibility(View.VISIBLE);
            textLdaPaletteMin.setVisibility(View.VISIBLE);
            textLdaPaletteMax.setVisibility(View.VISIBLE);

            source.computeValueRanges();

            // Double.MAX_VALUE left by computeValueRanges means no range was found, so the range
            // line is omitted.
            if (source.valueRangeMin < Double.MAX_VALUE)
            {
                textBottomInfo.setText(String.format("LDA: %s %s\n%.1f%s to %.1f%s", source.name, source.getActiveChannelSummary(), source.valueRangeMin, source.unitSymbol, source.valueRangeMax, source.unitSymbol));
            }
            else
            {
                textBottomInfo.setText(String.format("LDA: %s %s", source.name, source.getActiveChannelSummary()));
            }

            ldaPalette.setBackgroundResource(source.paletteImage);
            // The palette ends use minValue and maxValue with no decimals, while the range line
            // uses one decimal. For example, 12.34 shows as "12" here and "12.3" above.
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
        // This reports false while no map view exists.
        if (glview != null) return glview.trackState;
        return false;
    }

    public void setTrackState(Boolean newTrackState)
    {
        // Nothing changes, including the button icon, until glview exists.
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
        // This assumes glview exists, unlike setTrackState.
        setTrackState(glview.trackState == false);
    }

        ////////////////////////////////////////////////////
        // Manejo del asistente de navegación
        ////////////////////////////////////////////////////



    private boolean mNavAssistantButtonsVisible;

    /**
     * This applies the stored flag without animation.
     */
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

                Animation animFadeIn = new AlphaAnimation(0, 1);
                animFadeIn.setStartOffset(0);
                animFadeIn.setDuration(500);
                // One animation set is shared by all three buttons so they fade together.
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
                    // Buttons become invisible only after the 500 ms fade-out ends, so the fade
                    // can be seen.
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

}
