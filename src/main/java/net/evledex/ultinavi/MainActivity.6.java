package net.evledex.ultinavi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import java.util.Date;
import net.evledex.lda.LDAsource;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRecorderBase;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutController;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.DrawLabel;
import net.evledex.ultinavi.datamodels.DrawLabelInfo;
import net.evledex.ultinavi.datamodels.DrawLabelsCollection;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapLabelsCollection;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.Rect2Ddouble;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

public class MainActivity extends Activity implements EvledexLocationListenerDelegate, MapIconsCollectionListener,
    RouteRequestListener, NavAssistantListener, RouteReplayerDelegate, TimeoutControllerListener, EvledexRoutesRecorderListener,
        StatisticsProcessorListener, NmeaParserListener, SurfaceHolder.Callback, ConversationListener, EvledexHttpProtocolDelegate,
        TrafficAlertTilesListener, TrafficAlertsSubscriberListener, FeedListener {


    OpenGLView glview = null;
    private TextView textDebugInfo;
    private ImageButton buttonTrack;
    private ImageButton buttonCompass;
    private ImageButton buttonSocial;
    private float curRotation = 0;
    StateListDrawable trackButtonBackground, trackRedrawButtonBackground;

    private String versionString;

    private FrameLayout frameLabels;
    private float dmDensity;
    private MapLabelsCollection mapLabels;

    private DrawLabel labels[];
    private DrawLabelsCollection labelsToDelete;
    private MapIcon icons[];
    private MapIconsCollection pins;

    private double sumTime;

    /**
     * Carries one location update's values to the UI thread.
     */
    public class MyRunnable implements Runnable {

        private double timeFrame;
        private boolean isLocationNew;
        private Date fixDate;
        private Location location;

        public MyRunnable(Location location, Date fixDate, boolean isLocationNew, double timeFrame) {
            this.location = location;
            this.fixDate = fixDate;
            this.isLocationNew = isLocationNew;
            this.timeFrame = timeFrame;
        }

        public void run() {
            inThreadLocationUpdate(this.location, this.fixDate, this.timeFrame, this.isLocationNew);
        }
    }

    private void updateSocialButton() {
        int unread = Feed.getSharedFeed().getTotalNumberOfUnreadMessages();
        // Any unread message switches to the notification icon.
        if (unread > 0) {
            buttonSocial.setImageResource(R.drawable.button_social_notification);
        }
        else {
            buttonSocial.setImageResource(R.drawable.button_social);
        }

    }

    public void OnLdaSourceChanged(int index) {

        refreshLDAPalette();

        LDAsource src = LDAsourcesCollection.sharedInstance().activeSource();

        // Focus on this LDA, only if the user has enabled it.
        if (UserSettings.isLdaReallyEnabled() && src != null) {

            // Tracking is turned off so location updates stop panning the map away from the source
            // area.
            setTrackState(false);

            Rect2Ddouble bounds = src.BoundsWGS();
            if (bounds != null) {
                JNIBridge.setTilt(0.0f);

                // Centre of the source bounds, e.g. left 20 and right 24 give 22.
                double ctrLon = (bounds.left + bounds.right) / 2.0;
                double ctrLat = (bounds.top + bounds.bottom) / 2.0;

                JNIBridge.panToAnimated(ctrLon, ctrLat, 0.0f, 1.0f);

                JNIBridge.setZoom(9.0f);
            }
        }
    }

    public RoadResultItem getClosestRoad(float posX, float posY) {
        float X = posX;
        float Y = posY;


        // 99999 lies outside any valid longitude or latitude and is passed when there is no GPS
        // fix.
        double myLon = 99999, myLat = 99999;

        if (gpsLocation != null) {
            myLon = gpsLocation.getLongitude();
            myLat = gpsLocation.getLatitude();
        }

        // The native search takes the screen Y before X.
        RoadResultItem nearestDataItems[] = JNIBridge.searchClosestRoad(Y, X, myLon, myLat);
        RoadResultItem dataItem = null;
        if (nearestDataItems != null) {
            // Only the first result is returned. The result is null when the search returns null.
            dataItem = nearestDataItems[0];
        }

        return dataItem;
    }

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

            // One pin is added per returned road item.
            for(RoadResultItem dataItem : nearestDataItems) {
                Log.v("MainActivity", String.format("closestNode: %d, edgeID: %d", dataItem.closestNode_nodeID, dataItem.closestNode_edgeID));

                MapIcon pin = pins.addPin((float)dataItem.midPointLon, (float)dataItem.midPointLat, dataItem.getTitleForPin(), dataItem.closestNode_nodeID, dataItem.closestNode_edgeID);
                pin.title = dataItem.title;
                pin.region = dataItem.getNearestRegion();
            }
        }
    }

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

        // The compass matrix is rebuilt only when the map rotation has changed.
        if (OpenGLView.modelRotation != curRotation) {
            curRotation = OpenGLView.modelRotation;

            Matrix matrix = new Matrix();
            // The image matrix is applied only with ScaleType.MATRIX.
            buttonCompass.setScaleType(ImageView.ScaleType.MATRIX);   //required
            matrix.postScale(0.6f, 0.6f);
            // Scale first, then rotate opposite to the map around the centre of a 48dp button. For
            // example, at density 2 the button is 96 px and the pivot is (48, 48).
            matrix.postRotate(-curRotation, (float)(48*dmDensity)/2, (float)(48*dmDensity)/2);
            buttonCompass.setImageMatrix(matrix);
        }


        // Clear the flag first, so the rebuild runs once per change.
        if (glview.labelsHaveChanged) {
            glview.labelsHaveChanged = false;

            // Keep old labels in case we need to fade them
            labelsToDelete.transferFromArray(labels, OpenGLView.numOfLabels);

            int i = 0;
            frameLabels.removeAllViews(); // Remove the previous children before creating the labels again
            for (i = 0; i < glview.newNumOfLabels; i++) {
                DrawLabelInfo labelInfo = glview.labelsInfo[i];

                labels[i] = new DrawLabel(this, frameLabels, labelInfo.text, (float)labelInfo.centerX, (float)labelInfo.centerY, (float)labelInfo.locationX, (float)labelInfo.locationY,
                        (float)labelInfo.angle, labelInfo.ruleIdx, labelInfo.minZoom, labelInfo.maxZoom, labelInfo.type, glview.renderer.mLastDayMode);

                Animation fade = new AlphaAnimation(0, 1);
                fade.setStartOffset(0);
                fade.setDuration(800);

                AnimationSet animation = new AnimationSet(true);
                animation.addAnimation(fade);

                labels[i].mTextView.setAnimation(fade);
            }

            // The count is updated only after the loop, so the per-frame update below walks
            // exactly the new labels.
            OpenGLView.numOfLabels = glview.newNumOfLabels;
        }

        // Old labels keep being updated every frame so they can fade out.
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

    private void addPerfTime(StringBuilder sb, double t, String text) {
        sumTime += t;
        // Share of total time, e.g. 2 ms of an 8 ms total is 25.00%.
        sb.append(String.format("\u2022\u00A0%s: %.3fms [%.2f%%]\n", text, t, 100.0 * t / glview.perfResult.timeTotal));
    }
    private void inThreadMapPerformanceRunner() {
        // A positive flag shows the full breakdown dialog. Otherwise only the one-line summary is
        // refreshed.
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
            // Point selection time includes projection, which is already listed. It is subtracted
            // so projection is not counted twice, e.g. 5 ms minus 2 ms gives 3 ms.
            addPerfTime(sb, glview.perfResult.timePointSelection - glview.perfResult.timeProjection, "PointSelection");
            addPerfTime(sb, glview.perfResult.timeLabels, "Labels");
            addPerfTime(sb, glview.perfResult.timeMisc, "Misc");

            // Reset so the Total line is not added onto the sum of the stages.
            sumTime = 0;

            addPerfTime(sb, glview.perfResult.timeTotal, "Total");

            sbNaviApplication.showAlertBox(this, sb.toString(), "Map Draw Times", "OK", null, null, false, null, null, 0);

        } else {
            textDebugInfo.setText( String.format("Z[%d | %d] t=%.3fms", OpenGLView.modelCurrentZoom, OpenGLView.modelLoadedZoom, glview.perfResult.timeTotal ) );
            textDebugInfo.invalidate();
        }

    }

    /**
     * Shows the map performance statistics on the UI thread.
     */
    public class MapPerformanceRunner implements Runnable {
        public void run() {
            inThreadMapPerformanceRunner();
        }
    }

    private ProgressDialog mapSwitchHUD;
    /**
     * Non-cancelable spinner shown while the map switches. It is dismissed in
     * OnWorldTransferedInUIThread.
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

    public void OnWorldStartedLoading() {
        // Flag a redraw
        buttonTrack.setBackgroundDrawable(trackRedrawButtonBackground);
        buttonTrack.invalidate();
    }

    public void OnWorldTransferedInUIThread() {
        // A world transfer can finish without an auto map switch, so the HUD may be null.
        if (mapSwitchHUD != null) {
            mapSwitchHUD.dismiss();
            mapSwitchHUD = null;
        }

        // Flag that is done redrawing map
        buttonTrack.setBackgroundDrawable(trackButtonBackground);
    }

    public void mapCenterChanged(double centerLon, double centerLat) {
        MapSettings.setLastMapPosition(centerLon, centerLat);
    }

    public void mapCenterChanged(stMapPoint pt) {
        MapSettings.setLastMapPosition(pt.x, pt.y);
    }

    public void mapZoomChanged(float newZoom) {
        // Zoom is stored as an int and truncated, e.g. 12.7 becomes 12.
        MapSettings.setLastMapZoom((int)newZoom);
    }

    /**
     * Persists the new map position, zoom, rotation and tilt, then moves labels, pins and way
     * points to the new world coordinates.
     */
    public void OnWorldTransfered() {
        MapSettings.setLastMapPosition(OpenGLView.mapCenterX, OpenGLView.mapCenterY);
        MapSettings.setLastMapZoom(OpenGLView.modelLoadedZoom);
        MapSettings.setLastMapRotation(OpenGLView.modelRotation);
        MapSettings.setLastMapTilt(OpenGLView.modelTilt);
        MapSettings.saveSettings();

        if (UserSettings.DEBUGGING_MODE && UserSettings.getShowMapStatistics()) {
            // Posted with runOnUiThread so the statistics dialog is shown from the UI thread.
            runOnUiThread(new MapPerformanceRunner());
        }

        labelsToDelete.recalculateWorldPosition();
        mapLabels.recalculateWorldPosition();
        pins.recalculateWorldPosition();

        sbNaviApplication.wayPoints.recalculateWorldPosition();
    }


    @Override
    protected void onPause() {
        // The exit transition is set before super.onPause.
        overridePendingTransition(R.anim.hold,R.anim.push_out_to_bottom);
        super.onPause();
        glview.onPause();

        // inBackground is a Boolean and stays null until the first onPause or onResume.
        inBackground = true;

        MapSettings.saveSettings();

        sbNaviApplication.activityPaused();

        // Stop tracking notifications
        Feed.getSharedFeed().delegate = null;

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onResume() {
        super.onResume();
        glview.onResume();

        inBackground = false;

        sbNaviApplication.activityResumed();

        // Track incoming messages
        Feed.getSharedFeed().delegate = this;

        updateAlwaysOn();
    }

    Location gpsLocation;
    Date gpsFixDate;
    Date gpsUpdateDate;
    Boolean gpsIsEnabled;
    private String fixedRoadLabel;
    private TimeoutController gpsSignalTimeout;
    Boolean inBackground;

    /**
     * Stores the latest fix, optionally snaps it to a road, then feeds statistics, moves the
     * pointer and map, and records the trace.
     */
    public void inThreadLocationUpdate(Location location, Date fixDate, double timeFrame, boolean isLocationNew) {
        // Keep data we will need
        Location mLocation = null;

        if (location != null) {
            // Copies keep the later setLatitude/setLongitude/setBearing from changing the caller's
            // Location or the stored last-known location.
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
        if (isLocationNew) {
            gpsSignalTimeout.reset();
        }

        if (gpsLocation != null) {
            // Copy the raw fix before road matching overwrites gpsLocation below, so the route
            // recorder gets the unsnapped GPS point and not the road-matched one.
            mLocation = new Location(gpsLocation);
        }

        if (gpsLocation != null) {
            // Use as temp param
            float fx = (float)gpsLocation.getLatitude();
            float fy = (float)gpsLocation.getLongitude();

            float bearing = gpsLocation.getBearing();
            float speed  = gpsLocation.getSpeed();
            // Fix time in tenths of a second, e.g. 1,234,567 ms becomes 12345. The double division
            // is truncated by the cast.
            long pTime = (long)(gpsFixDate.getTime()/100.0);
            float accuracy = gpsLocation.getAccuracy();

            boolean replaying = sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle && sbNaviApplication.routeReplayer.sourceType == RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment;

            if (UserSettings.getEnableSb4R()) {
                // Update traffic subscription
                sbNaviApplication.trafficAlertsSubscriber.setCurrentPosition((float) fx, (float) fy);
            }

            // Update my position
            if ((UserSettings.getSnapToRoad() || sbNaviApplication.navAssistant.hasActiveRoute()) && ! replaying ) {

                // Lat, Lon, Heading, Speed, pTime, isUpdate, Output
                RoadMatchResult res = new RoadMatchResult();
                JNIBridge.RoadMatchProcess(fx, fy, bearing, speed, pTime, true, res);

                // The detector is fed every match result, including ones where no road was fixed.
                sbNaviApplication.reverseOneWaysDetector.feed(res);

                // Only a fixed match replaces the position and bearing in gpsLocation. The
                // navigation assistant is fed only fixed results.
                if (res.flagFixed > 0) {
                    res.fixedPointLon = (float)res.fixedPointLon;
                    res.fixedPointLat = (float)res.fixedPointLat;

                    sbNaviApplication.navAssistant.feedPosition(res);
                    if (res.label != null) {
                        fixedRoadLabel = new String(res.label);
                    } else {
                        fixedRoadLabel = "";
                    }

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

            if (UserSettings.getDemoMode()) {
                // NO UPDATING STATISTICS
            } else {
                Date updateTime = new Date();

                // -1 means neither navigation nor replay is active.
                double overallTraveledTime = -1;
                double overallOverallEta = -1;

                if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {
                    overallTraveledTime = sbNaviApplication.navAssistant.getTimeTraveled();
                    overallOverallEta = sbNaviApplication.navAssistant.getTimeToDestination();
                } else if (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {

                    overallTraveledTime = sbNaviApplication.routeReplayer.timeTraveledSoFar;
                    overallOverallEta = sbNaviApplication.routeReplayer.getTimeToDestination();

                    if (sbNaviApplication.routeReplayer.sourceType != RouteReplayer.RouteReplayerSourceType.RouteReplayerSourceRouteSegment) {
                        // Non-route-segment replays are checked against the feature limit one
                        // second ahead. Replay stops once that second is not allowed.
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
                JNIBridge.panToAnimated(fy, fx, bearing, (float) timeFrame);
                mapCenterChanged(fy, fx);
            }

        } else {
            // No Location
            sbNaviApplication.statisticsProcessor.feed(null, new Date(), -1, -1, timeFrame);

            // Update POINTER
            icons[0].setLocationIsValid(false);
        }

        // Recording happens only with a valid fix and an idle replayer.
        boolean recordingTrace = mLocation != null && sbNaviApplication.routeReplayer.state == RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle;

        // Process recording
        if (recordingTrace) {

            // start recording automatically if the option is set, not if we are navigating though a (new) route
            if ( UserSettings.getStartupRouteRecording() && ( sbNaviApplication.evledexRoutesRecorder.state() != EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording ) && ( mLocation.getSpeed() >= 10.0/3.6 ) && ( UserSettings.getVehicleType() != UserSettings.VehicleTypes.Pedestrian ) )
                sbNaviApplication.evledexRoutesRecorder.setState(EvledexRecorderBase.EvledexRecorderState.EvledexRecorderStateRecording);

            // Record new point
            sbNaviApplication.evledexRoutesRecorder.recordPoint(mLocation);
        }

        // Drive buttons are refreshed after every update, including updates with no location.
        udpateDriveButtonLeft();
        udpateDriveButtonCentral();
        udpateDriveButtonRight();
    }

    @Override
    public void locationUpdate(Location location, Date fixDate, boolean isLocationNew, double timeFrame) {

        // If using usbport, disable gmap updates
        boolean isBusy = (sbNaviApplication.mUsbPort != null);
        // While a USB port is open, every location update is ignored.
        if(isBusy)
        {
            // do nothing...
            return;
        }

        // Process on MAIN THREAD
        boolean isReplaying = (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle);
        if (!isReplaying) {
            // Updates are dropped while the replayer is not idle. timeFrame is capped at 1.5 so a
            // long gap between fixes does not stretch the pointer and pan animations, e.g. 4.0
            // becomes 1.5. The work runs on the UI thread because it touches views and the label
            // state.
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
        // Converts Kelvin to Celsius, e.g. 300 K is 26.85 °C.
        demo.valueOffset = -273.15;
        demo.unitSymbol = "oC";
        demo.unitName = "Degrees Celcius";

        // Refresh to download the data
        demo.refresh();

        demo.setActiveChannel(10);

        // Find min max
        if (demo.geotiff() != null) {
            int width = (int)( demo.geotiff().Width );
            int height = (int)( demo.geotiff().Height );

            double vAtLocation = -9999.0;
            // Start values any real reading will replace.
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

}
