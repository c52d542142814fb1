package net.evledex.ultinavi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Date;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.auxforms.MacroEditActivity;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.MapSettings;
import net.evledex.ultinavi.datamodels.RouteEdge;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.Conversation;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.ConversationMessage;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

public class MainActivity extends Activity
        implements EvledexLocationListenerDelegate
        , MapIconsCollectionListener
        , RouteRequestListener
        , NavAssistantListener
        , RouteReplayerDelegate
        , TimeoutControllerListener
        , EvledexRoutesRecorderListener
        , StatisticsProcessorListener
        , NmeaParserListener
        , SurfaceHolder.Callback
        , ConversationListener
        , EvledexHttpProtocolDelegate
        , TrafficAlertTilesListener
        , TrafficAlertsSubscriberListener
        , FeedListener
{
    OpenGLView glview = null;
    private ImageButton buttonShortcuts;

    private Button driveButtonCentral;
    private Button driveButtonRight;

    private int selectedMacroIndex;

    private String fixedRoadLabel;

    Location gpsLocation;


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

        // While the replayer runs, it decides the label source. Route segments take their labels
        // from the replayer's own edges whether or not navigation is active.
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

                // Trace replay has no route of its own, so the next road can only come from the
                // navigation assistant. When that is idle, the fixed label stays.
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
                                // When the next edge is the current edge, the vehicle is on the
                                // final edge, so the label shows the destination instead of a road
                                // name.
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


    private void udpateDriveButtonRight()
    {
        // Update label depending on drive mode

        if (sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateIdle) {

            switch (driveButtonRightMode) {
                case TimeToDestination:
                    double timeToDestination = sbNaviApplication.navAssistant.getTimeToDestination();
                    // A negative time to destination means it is not known, so the button shows a
                    // dash instead of a time.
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
                        Location loc = sbNaviApplication.routeReplayer.getCurrentTracePoint();

                        switch (driveButtonRightMode) {
                            case TimeToDestination:
                                driveButtonRight.setText(String.format("TD %s", SbUtils.timeIntervalString(sbNaviApplication.routeReplayer.getTimeToDestination())));
                                break;

                            case TimeTraveled:
                                driveButtonRight.setText(String.format("TT %s", SbUtils.timeIntervalString(sbNaviApplication.routeReplayer.timeTraveledSoFar)));
                                break;

                            case ArrivalTime:
                                // Trace replay uses the replayer's stored arrival time instead of
                                // adding the remaining time to the wall clock.
                                Date arrivalTime = sbNaviApplication.routeReplayer.arrivalTime;
                                driveButtonRight.setText(String.format("AT %s", SbUtils.dateString(arrivalTime, "HH:mm")));
                                break;

                            case CurrentTime:
                                // During trace replay the clock shows the timestamp of the
                                // replayed point, or "-" when there is none, not the device time.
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

        // This forces a redraw so the new label appears even if the text length did not change.
        driveButtonRight.invalidate();
    }


    private double log2(double x)
    {
        // This returns NaN for negative input and -Infinity for zero. moveMapToRegion only calls
        // it with k greater than 0.
        return (Math.log(x) / Math.log(2));
    }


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


        // Spans of 0.001 or less, including a single point or inverted bounds that give a negative
        // size, skip the log formula and use a fixed close zoom of 18.
        if (fsize > 0.001) {

            double minzoom = 6;
            double maxzoom = 19;
            double minmapwidth = 360 / 2;

            // Zoom is floor(log2(180 / span) - 0.2), clamped to 6..19. For a span of 0.01, k =
            // 18000, log2 is about 14.14, minus 0.2 gives 13.94, so the zoom is 13. The 0.2 offset
            // pushes borderline spans down one level so the region fits.
            k = minmapwidth / fsize;
            newZoom = log2(k) - zoomfix;
            newZoom = Math.floor(newZoom);
            newZoom = Math.max(newZoom, minzoom);
            newZoom = Math.min(newZoom, maxzoom);

        } else {
            newZoom = 18;
        }


        setTrackState(false);

        JNIBridge.setTilt(0);
        JNIBridge.setZoom((int) newZoom);
        JNIBridge.panToAnimated(midy, midx,0, 1);
    }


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

        // Without a rotation flag, the pan keeps the map's present rotation instead of resetting
        // it.
        newRotate = OpenGLView.modelRotation;

        if (macroItem.rotationFlag) {
            // The int cast truncates the stored rotation, so 12.9 becomes 12.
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
            // Macros store tilt as a positive 0..60, but the map takes it negated. A stored 45
            // becomes -45, and 90 is clamped to -60.
            float value = (float) -(Math.min(Math.max(macroItem.tiltValue, 0), 60));
            MapSettings.setLastMapTilt(value);

            JNIBridge.setTilt(value);
        }

        if (macroItem.zoomFlag) {
            MapSettings.setLastMapZoom((int) macroItem.zoomValue);

            JNIBridge.setZoom((int) macroItem.zoomValue);
        }

        // Rotation is applied here only if the pan did not already carry it. This covers the
        // Current mode with no GPS fix and any other location mode.
        if (macroItem.rotationFlag && !rotationDone) {
            JNIBridge.rotateTo((int) macroItem.rotationValue);
        }

        // All settings setters above run before this single save, so one call persists the whole
        // macro.
        MapSettings.saveSettings();
    }


    private void userMacroSelected(int index)
    {
        // A negative index is the "add current view" row and opens the editor for a new macro. It
        // never indexes the collection.
        if (index < 0) {
            // The limit is checked against the count the list would have after adding one more
            // macro.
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
                // This snapshots the current view in the macro's own conventions. The map tilt is
                // negated back to positive and clamped to 0..60.
                currentMacro.tiltValue = Math.min(Math.max(-OpenGLView.modelTilt, 0.0F), 60.0F);
                currentMacro.zoomFlag = true;
                currentMacro.zoomValue = OpenGLView.modelCurrentZoom;
                currentMacro.rotationFlag = true;
                double rot = OpenGLView.modelRotation;
                // Rotation is normalised into [0, 360) and then floored, so -30.5 becomes 329.5
                // and then 329. The clamp keeps the value within 0..359.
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

        // A null item at a non-negative index only shows a toast; nothing is applied.
        Toast.makeText(getApplicationContext(), String.format("invalid macro index (%d)", index), Toast.LENGTH_LONG).show();
    }


    private void userMacros()
    {
        // Macros are reloaded from the default file each time, so the list shows the saved state
        // rather than an in-memory copy.
        glview.forceMapReload();

        UserMacrosCollection macros = sbNaviApplication.userMacros;
        macros.loadFromDefaultFile();

        UserMacro macroItem;

        selectedMacroIndex = -1;
        int numofitems = macros.count();

        ArrayList<SelectionListItem> listItems = new ArrayList<>();

        // This row must stay first, because the click handler subtracts one from every row to get
        // the macro index, and row 0 maps to -1.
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
        // The dialog reports list positions, and position 0 is the add row.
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
     * The result is always within [-180, 180]. For example, 350 to 10 gives -340 at first, which
     * becomes +20.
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


    public enum DriveButtonLeftMode {
        Speed,
        Altimeter,
        DistanceTraveled,
        DistanceToDestination;

        /**
         * This cycles through the constants in declaration order and wraps around, so
         * DistanceToDestination is followed by Speed.
         */
        public DriveButtonLeftMode Next()
        {
            int i = ordinal();
            i++;
            i = i % values().length;
            return values()[i];
        }

        /**
         * The value is the ordinal, so any value stored with ToInt changes meaning if the
         * constants are reordered.
         */
        public int ToInt()
        {
            return ordinal();
        }

        public static DriveButtonLeftMode FromInt(int i)
        {
            // An int outside 0..3 throws ArrayIndexOutOfBoundsException.
            return values()[i];
        }
    }


    public enum DriveButtonCentralMode {
        CurrentRoad,
        NextRoad;

        public DriveButtonCentralMode Next()
        {
            int i = ordinal();
            i++;
            i = i % values().length;
            return values()[i];
        }

        public int ToInt()
        {
            return ordinal();
        }

        public static DriveButtonCentralMode FromInt(int i)
        {
            // This is valid only for 0..1; anything else throws.
            return values()[i];
        }
    }


    public enum DriveButtonRightMode {
        CurrentTime,
        TimeToDestination,
        TimeTraveled,
        ArrivalTime;

        public DriveButtonRightMode Next()
        {
            int i = ordinal();
            i++;
            i = i % values().length;
            return values()[i];
        }

        public int ToInt()
        {
            return ordinal();
        }

        public static DriveButtonRightMode FromInt(int i)
        {
            // This is valid only for 0..3; anything else throws.
            return values()[i];
        }
    }


    public enum GGPSignalStatusType {
        GGPSignalStatusInvalid,
        GGPSignalStatusValid
    }

    DriveButtonCentralMode driveButtonCentralMode;
    DriveButtonRightMode driveButtonRightMode;


    private class statResult
    {
        public double ReadSpeed;
        public long ReadBytes;
        public double WriteSpeed;
        public long WriteBytes;


        public statResult(double readspeed, long readbytes, double writespeed, long writebytes)
        {
            ReadSpeed = readspeed;
            ReadBytes = readbytes;
            WriteSpeed = writespeed;
            WriteBytes = writebytes;
        }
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

    class LabelsRenderThread extends Thread
    {
        private boolean _inloop = true;


        @Override
        public void run()
        {
            // The flag is checked only between frames, so after finish() the frame in progress
            // completes before the loop ends.
            while (_inloop) {
                labelsFrameRender();
            }
        }

        public void finish()
        {
            _inloop = false;
        }
    }


    /**
     * This copies one fix so that inThreadLocationUpdate can run later with those exact values.
     */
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
            inThreadLocationUpdate(location, fixDate, timeFrame, isLocationNew);
        }
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
    }


    public class MapPerformanceRunner implements Runnable
    {
        @Override
        public void run()
        {
            inThreadMapPerformanceRunner();
        }
    }


    public class TestsRunnable implements Runnable
    {
        @Override
        public void run()
        {
            Context context = getApplicationContext();
            Toast.makeText(context, "running disk speed test now, please wait ...", Toast.LENGTH_LONG).show();

            buttonShortcuts.setVisibility(View.INVISIBLE);

            // The tests are delayed 250 ms on the current thread's looper so the toast and the
            // hidden button can be drawn before debugTests blocks that thread.
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    debugTests();
                    // The button comes back only after debugTests returns.
                    buttonShortcuts.setVisibility(View.VISIBLE);
                }
            }, 250);
        }
    }
}
