package net.evledex.ultinavi;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.util.Locale;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.AudioPlayer;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.FeedListener;

public class MainActivity extends Activity
    implements
    EvledexLocationListenerDelegate,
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
    FeedListener
{
    
    
    /**
     * Alias of this, so the anonymous listeners can reach the activity's fields and methods.
     */
    MainActivity self = this;
    
    OpenGLView glview = null;
    
    private ImageButton buttonNavAssistant;
    private TextView textNavAssistSign;
    private ImageView navAssistSign;
    private ImageView imageNoSignal;
    private ImageView imageStayAlwaysOn;
    
    private ImageButton buttonSearchRoads;
    private ImageButton buttonSettings;
    private ImageButton buttonWeather;
    private ImageButton buttonWeatherSun;
    private ImageButton buttonWeatherRain;
    private ImageButton buttonWeatherSnow;
    private ImageButton buttonWeatherDanger;
    private ImageButton buttonEvledexData;
    private ImageButton buttonTrack;
    private ImageButton buttonWayPointsList;
    private ImageButton buttonVolume;
    private ImageButton buttonDashboard;
    private ImageButton buttonShortcuts;
    private ImageButton buttonMetpex;
    private ImageButton buttonSocial;
    private TextView textDebugInfo;
    private String versionString;
    
    private ImageButton buttonNavAssistantStop;
    private ImageButton buttonNavAssistantPause;
    private ImageButton buttonNavAssistantReroute;
    
    private ImageButton buttonCompass;
    private ImageButton buttonReplay;
    private ImageButton buttonReplayStop;
    private SeekBar sliderReplay;
    private Button driveButtonLeft;
    private Button driveButtonCentral;
    private Button driveButtonRight;
    
    StateListDrawable compassButtonBackground;
    StateListDrawable trackButtonBackground;
    StateListDrawable trackRedrawButtonBackground;
    
    
    private FrameLayout openglFrame;
    private FrameLayout frameIcons;
    
    /**
     * The map rotation the compass icon mirrors; 0 means unrotated.
     */
    private float curRotation = 0.0f;
    /**
     * Boxed flags; both are null until the first slider drag.
     */
    private Boolean traceReplaySliderDragging;
    private Boolean traceReplaySliderRunningWhenStarted;
    
    private float dmDensity;
    private float dmScaledDensity;
    private float dpiScale;
    private float dpiScaleRadius;
    
    float px48;
    
    private MapIcon[] icons;
    private MapIconsCollection pins;
    
    DriveButtonLeftMode driveButtonLeftMode;
    DriveButtonCentralMode driveButtonCentralMode;
    DriveButtonRightMode driveButtonRightMode;
    
    
    /**
     * Builds a radial gradient from a to b, with b repeated so the outer part stays b. With a
     * factor of 2 the radius is 120 px and the corners 10 px. One drawable serves every state, and
     * a StateListDrawable uses the first entry that matches, so state_enabled only leads when
     * enabledState is true.
     */
    private StateListDrawable createNacButtonBackground(int a, int b, Boolean enabledState)
    {
        StateListDrawable gradient = new StateListDrawable();
        Boolean gradientIsStateful = gradient.isStateful();
        
        GradientDrawable g = new GradientDrawable(
                                                  GradientDrawable.Orientation.TL_BR,
                                                  new int[] { a, b, b });
        
        g.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        g.setGradientRadius(dpiScaleRadius*60);
        g.setCornerRadius( dpiScaleRadius*5.0f );
        
        if (enabledState) {
            gradient.addState(new int[] {android.R.attr.state_enabled},        g);
        }
        gradient.addState(new int[] {android.R.attr.stateNotNeeded},    g);
        gradient.addState(new int[] {android.R.attr.state_pressed},        g);
        gradient.addState(new int[] {android.R.attr.state_selected},    g);
        
        return gradient;
    }
    
    /**
     * The click sound plays only in the Car flavor; other flavors stay silent on button presses.
     */
    private void clickSound()
    {
        if (sbNaviApplication.appFlavor == sbNaviApplication.AppFlavor.Car) {
            AudioPlayer.playSound(R.raw.click);
        }
    }
    
    private void bindControls()
    {
        try {
            // The version text reads "v.<versionName> " with a trailing space. If the package
            // lookup fails, the field and label are left as they were.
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
        
        // The weather picker starts hidden; setWeatherButtonsVisible shows it from the main
        // weather button.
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
        
        // Runs after the listeners are attached so the saved weather is shown on the rebuilt
        // buttons.
        setCurrentWeather(UserSettings.getWeatherConditions());
        
        updateVolumeButtonImage();
        
        buttonVolume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // The next volume index is chosen and saved before the sound plays. This button
                // skips clickSound and plays its own sound in every app flavor.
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
                // Each press moves the button to its next mode and relabels it.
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
        
        // 48dp in pixels, e.g. 96 at density 2.0.
        px48 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48.0f, dm);
        
        
        int b1 =  buttonCompass.getWidth();
        int b2 =  buttonCompass.getHeight();
        int b3 =  buttonCompass.getMeasuredWidth();
        int b4 =  buttonCompass.getMeasuredHeight();
        
        dmDensity = dm.density;
        dmScaledDensity = dm.scaledDensity;
        
        dpiScale = 1.0f;
        // Always 1 or 2. scaledDensity includes the user's font scale, so a large font setting
        // alone can select 2.
        if (dm.scaledDensity > 1.0f) {
            dpiScale = 2.0f;
        }
        // Integer division happens before the float store, so the factor steps by whole numbers.
        // 120 and 160 dpi give 1, 240 and 320 give 2, 480 gives 4, and anything under 120 gives 0,
        // which makes the button gradient radius and corners zero.
        dpiScaleRadius = dm.densityDpi / 120;
        
        
        Matrix matrix = new Matrix();
        
        // ImageView applies setImageMatrix only in MATRIX scale type; with any other type the
        // scale and rotation below are ignored.
        buttonCompass.setScaleType(ImageView.ScaleType.MATRIX);   //required
        
        matrix.postScale(0.6f, 0.6f);
        // The pivot is the centre of a 48dp square in pixels, so density 2.0 gives (48, 48).
        // Scaling comes first, so the rotation turns the already shrunk image. The angle is
        // negated against curRotation so the icon turns against the map.
        matrix.postRotate(-curRotation, (dmDensity * 48.0f / 2), (dmDensity * 48.0f / 2) );
        
        buttonCompass.setImageMatrix(matrix);
        
        
        // Opaque white fading to transparent white.
        compassButtonBackground = createNacButtonBackground(Color.argb(255, 255, 255, 255), Color.argb(0, 255, 255, 255), false);
        trackButtonBackground = createNacButtonBackground(Color.argb(255, 255, 255, 255), Color.argb(0, 255, 255, 255), false);
        // The redraw variant fades from red and is the only background with a leading enabled
        // state.
        trackRedrawButtonBackground = createNacButtonBackground(Color.argb(255, 255, 0, 0), Color.argb(0, 255, 255, 255), true);
        
        buttonCompass.setBackgroundDrawable(compassButtonBackground);
        buttonTrack.setBackgroundDrawable(trackButtonBackground);
        
        buttonCompass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                clickSound();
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
                // Only Paused and Running toggle. Any other state is left as it is, but the button
                // row is hidden either way.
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
                
                // The state is switched before the new route is requested.
                sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRestartPending);
                
                //Start a new navigation from the last fixed position
                
                int fromID = sbNaviApplication.navAssistant.lastFixedPos.toNode;
                // A negative fixType means there is no usable fixed position, so the reroute
                // starts from the original route's first node. The destination always stays the
                // route's last node.
                if (sbNaviApplication.navAssistant.lastFixedPos.fixType < 0) {
                    fromID =  sbNaviApplication.navAssistant.route.getFromNodeID();
                }
                int toID = sbNaviApplication.navAssistant.route.getToNodeID();
                
                self.routeWayPointsList(fromID, toID);
                
                setNavAssistantButtonsVisible(false);
            }
        });
        
        buttonReplayStop.setVisibility(View.INVISIBLE);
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
                
                // The tag encodes the replay state: 1 does nothing, 2 is paused and resumes, 3 is
                // running and pauses. The buttons start with tag 1.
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
                self.sliderReplayProgressChanged(seekbar, sliderPos, action);
                Log.i("SeekBar", String.format("Progress: %d [%d]", sliderPos, action ? 1 : 0));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                traceReplaySliderDragging = true;
                
                // Playback is paused while the thumb is dragged, and whether it was running is
                // remembered for the release.
                traceReplaySliderRunningWhenStarted = (sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateRunning);
                if (traceReplaySliderRunningWhenStarted) {
                    sbNaviApplication.routeReplayer.pause();
                }
                Log.i("SeekBar", "START");
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                traceReplaySliderDragging = false;
                
                // The replayer resumes only if it was running when the drag began, so a paused
                // replay stays paused after seeking. This relies on onStartTrackingTouch having
                // set the flag; if it is still null, unboxing throws.
                if (traceReplaySliderRunningWhenStarted) {
                    sbNaviApplication.routeReplayer.resume();
                }
                
                Log.i("SeekBar", "STOP");
            }
        });
        
        
        // setContentView recreates every view in its default state and the code above hides most
        // of them. These calls reapply the current track, weather, volume, nav-assistant and
        // replay state, so they must stay after the listener setup.
        setTrackState(trackState());
        updateWeatherButton();
        updateVolumeButtonImage();
        restoreNavAssistantVisible();
        restoreNavAssistantButtonsVisible();
        restoreButtonsReplayVisible();
    }
    
    /**
     * Views are rebuilt in place here rather than by recreating the activity. The locale and dpi
     * magnification are applied before setContentView so the new layout inflates with them. The
     * view references are then looked up again, because the old ones point at the discarded
     * layout.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        updateLocale();
        
        sbNaviApplication.applyDpiMagnification();
        setContentView(R.layout.activity_main);
        
        findAllViewsById();
        
        if (glview != null) {
            // A View can have only one parent and addView throws if it still has one, so the GL
            // view is detached from the old frame first. Reusing it keeps its state instead of
            // building a new one.
            if (glview.getParent() != null) {
                ((FrameLayout) glview.getParent()).removeView(glview);
            }
            
            ViewGroup.LayoutParams lp =
            new ViewGroup.LayoutParams(
                                       ViewGroup.LayoutParams.MATCH_PARENT,
                                       ViewGroup.LayoutParams.MATCH_PARENT);
            openglFrame.addView(glview, lp);
            
            // Marks the labels for redraw, since their frame and sizes may differ in the new
            // layout.
            glview.labelsHaveChanged = true;
        }
        
        // Runs only after findAllViewsById, since it dereferences every button field without null
        // checks.
        bindControls();
        
        if (!UserSettings.DEBUGGING_MODE) {
            // The debug line is hidden only outside debugging mode and when the user setting is
            // off; otherwise it keeps its layout visibility.
            if (UserSettings.getShowDebugInformation() == false) {
                self.textDebugInfo.setVisibility(View.INVISIBLE);
            }
        }
        
        /*
         * ICONS FRAME
         */
        {
            // Icons, pins and waypoints must be pointed at the newly inflated frame. icons must
            // not be null here, or the loop throws.
            for (MapIcon icon : icons) {
                icon.setFrameLabels(frameIcons);
            }
            pins.setFrameIcons(frameIcons);
            
            sbNaviApplication.wayPoints.setFrameIcons(frameIcons);
        }
        
        int orientation = newConfig.orientation;
        
        updateRouteButtonIcon();
        updateEvledexDataButtonIcon();
        refreshOnCloudUpdateChecked();
    }
    
    void updateLocale()
    {
        // The resource configuration is mutated in place with a locale built from the language
        // code alone, so no country variant is set.
        Configuration conf = getBaseContext().getResources().getConfiguration();
        conf.locale = new Locale( UserSettings.langageCodeString() );
        getBaseContext().getResources().updateConfiguration(conf, getBaseContext().getResources().getDisplayMetrics());
    }
    
}
