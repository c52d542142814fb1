package net.evledex.ultinavi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.view.SurfaceHolder;
import android.widget.Toast;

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
import java.util.Map;

import net.evledex.crypto.AESCryptography;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.sb4r.models.TrafficAlertTilesCollection;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriber;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.auxforms.FavouriteEditActivity;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.MapConfig;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements EvledexLocationListenerDelegate, MapIconsCollectionListener, RouteRequestListener, NavAssistantListener, RouteReplayerDelegate, TimeoutControllerListener, EvledexRoutesRecorderListener, StatisticsProcessorListener, NmeaParserListener, SurfaceHolder.Callback, ConversationListener, EvledexHttpProtocolDelegate, TrafficAlertTilesListener, TrafficAlertsSubscriberListener, FeedListener {

    
    //UI controls
    OpenGLView glview = null;
    

    private MapIconsCollection pins;
    private EvledexHttpProtocol evledexProtocol;
    private String evledexUserEmailAddress;
    private String evledexUserPassword;
    private Boolean hasValidEvledexCredentials;

    Location gpsLocation;
    Date gpsFixDate;
    
    
    /**
     * Results for one storage root: speeds in MB/s (1 MB = 1024*1024 bytes) and the byte counts
     * that were moved.
     */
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
     * Disk speed test on each writable external storage root. It writes random data to
     * DiskTest/test.dat, reads it back, deletes it and shows read and write speed per root in an
     * alert.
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
        
        // Only writable roots are tested. The secondary root is skipped when SECONDARY_STORAGE is
        // unset.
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
                Boolean dirCreated = testDir.mkdirs();
                Log.d("sbNavi/disktest", "Created dir: " + testDir.getAbsolutePath());
            }
            
            File testFile = new File(testDir, "test.dat");
            
            StatFs stat = new StatFs(extstorage.getAbsolutePath());
            long blockSize = stat.getBlockSize();            
            long freeBlocks = stat.getAvailableBlocks();
            // Free bytes are available blocks times block size, e.g. 1,000,000 blocks * 4096 =
            // about 3.8 GB.
            long freeSpace = freeBlocks * blockSize;
            long kPrivacySpace = 128*1024*1024;     // 128 MB
            // The test uses half the free space, capped at 128 MB. With 100 MB free it writes 50
            // MB; with 3.8 GB free it writes 128 MB.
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
                // One random 2 KB buffer is written over and over, then reused as the read buffer.
                byte [] buf = AESCryptography.randomDataOfLength(kBufferSz);

                long startTs = System.currentTimeMillis();

                FileOutputStream out = new FileOutputStream(testFile);

                while(bytesWritten < maxSzToUse) {
                    long bytesToWrite = maxSzToUse - bytesWritten;
                    int bufSz = kBufferSz;
                    // The last chunk is cut short so exactly maxSzToUse bytes are written. For
                    // example, 50 MB + 100 bytes ends with a 100-byte write.
                    if(bytesToWrite < kBufferSz)
                        bufSz = (int) bytesToWrite;
                    out.write(buf, 0, bufSz);
                    bytesWritten += bufSz;
                }
                out.close();
                long endTs = System.currentTimeMillis();
                long writeElapsedMillis = endTs - startTs;
                
                // READ TEST

                startTs = System.currentTimeMillis();

                long bytesRead = 0;
                FileInputStream in = new FileInputStream(testFile);
                
                int r = -1;
                // read returns -1 at end of file, which ends the loop.
                while((r = in.read(buf)) > 0) {
                    bytesRead += r;
                }
                in.close();

                endTs = System.currentTimeMillis();
                long readElapsedMillis = endTs - startTs;

                if(testFile.exists()) {
                    testFile.delete();
                }
                
                
                // Get statistics
                double megaByte = 1024 * 1024;

                // MB/s = bytes * 1000 / (ms * 1 MiB). For example, 128 MiB in 2000 ms gives 64
                // MB/s. A 0 ms interval gives Infinity, because this is double division.
                double writeSpeed = ((double)bytesWritten*1000.0) / (((double)writeElapsedMillis) * megaByte);
                double readSpeed = ((double)bytesRead*1000.0) / (((double)readElapsedMillis) * megaByte);
                
                statResult sr = new statResult(readSpeed, bytesRead, writeSpeed, bytesWritten);
                
                // Keyed by root path. HashMap order is not stable, so roots may appear in any
                // order in the report.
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
        
        
        
        // Shown even when no root could be tested, in which case msg is empty.
        sbNaviApplication.showAlertBox(this, msg, "Disk Speed Test", "OK", null, null, false, null, null, 0);

        String cacheDir = sbNaviApplication.getAppContext().getCacheDir().getAbsolutePath();
        String extStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        Log.i("CacheDir", cacheDir);
        Log.i("ExtStorage", extStorage);

        Log.d("debugTests", "OK");
    }
    
    
    
    

    
    
    
    
    /**
     * Long press toggles Sb4R, saves the setting at once and starts or stops the traffic alert
     * subscriber to match.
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

    @Override
    public void trafficAlertsSubscriber_MqttConnectionChanged(TrafficAlertsSubscriber subscriber, final boolean connected) {
        // Button icon updates are posted to the UI thread because this callback can come from the
        // subscriber.
        runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                updateEvledexDataButtonIcon();
            }
        });
    }

    @Override
    public void trafficAlertTilesUpdated(TrafficAlertTilesCollection tiles,int labelsCount, HashSet<Integer> addedTileIds, HashSet<Integer> removedTileIds, HashSet<Integer> changedSegmentIds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateEvledexDataButtonIcon();
                Log.i("MainActivity", "trafficAlertTilesUpdated: JNIBridge.redrawMap");
            }
        });        
        

        // Changed segments are reduced to distinct labels by LabelID. Labels with LabelID <= 0 are
        // ignored.
        if(changedSegmentIds.size() > 0) {
            HashMap<Integer, String> labels = new HashMap<Integer, String>();
            
            for (Integer segmentId : changedSegmentIds) {
                SegmentInfo segment = tiles.Segments.get(segmentId);
                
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
            // Final copies so the UI-thread runnable can capture them.
            final int nl = numOfLabels;
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // "roads" when more than one label was collected, e.g. two labels give
                    // "Traffic alert for roads A, B".
                    String msg = String.format("Traffic alert for road%s %s", (nl > 1? "s" : ""), joinedLabels);
                    sbNaviApplication.showAlertBox(MainActivity.this, msg, "Traffic Alert", "OK");
                }
            });
        }
    }

    
    
    
    /**
     * A route counts as active only if the assistant is not idle and also holds a route.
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
    
    
    
    
    private ProgressDialog HUD = null;
    
    //---- START OF ROUTING RELATED ----------------------------
    private RouteRequestJob routeJob = null;
    private RouteRequestParams routeJobParams = null;
    
    
    private void routeWayPointsList(int fromNodeID, int toNodeID) {
        
        // we need at least 2 points
        if(sbNaviApplication.wayPoints.size() < 2) {
            sbNaviApplication.showAlertBox(this, "You need at least 2 waypoints for routing", "Warning", "OK");
            return;
        }
        
        // show the user that routing is in progress
        HUD = null;
        // The spinner cannot be cancelled. It stays up until onRouteRequestFinished dismisses it,
        // so every path below must end in routeJob.execute.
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

        // Placeholder values passed when there is no GPS location.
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
            // Fix time in tenths of a second, e.g. 1,700,000,000,123 ms gives 17,000,000,001. This
            // expects gpsFixDate to be set whenever gpsLocation is.
            curDSecDate = (long) (gpsFixDate.getTime() / 100.0);
        }
        

        
        routeJobParams.curLon = curLon;
        routeJobParams.curLat = curLat;
        routeJobParams.curCourse = curCourse;
        routeJobParams.curSpeed = curSpeed;
        routeJobParams.curDSecDate = curDSecDate;
        routeJobParams.fromNodeID = fromNodeID;
        routeJobParams.toNodeID = toNodeID;
        
        // A pending restart keeps its state. Any other state is reset to idle before routing.
        if(sbNaviApplication.navAssistant.getState() != NavAssistant.NavAssistantState.NavAssistantStateRestartPending)
            sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateIdle);
        
        Boolean hasCurrentLocationPin = false;
        
        for (int i = 0; i < sbNaviApplication.wayPoints.size(); i++) {
            
            MapIcon pin = sbNaviApplication.wayPoints.get(i);

            // The current-location pin is moved to the GPS fix so the route starts from where the
            // device actually is. X is longitude and Y is latitude.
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
        
        // Traffic data from a previous request is dropped before a new one starts.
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
                    // Bounding box of all waypoints in tile coordinates. The first waypoint (i ==
                    // 0) seeds both corners.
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
                    
                    
                    
                    // Traffic is requested for the current local weekday and hour.
                    Calendar calendar = Calendar.getInstance();
                    
                    int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
                    // Calendar gives 1=Sunday through 7=Saturday, so this sends 0=Sunday through
                    // 6=Saturday.
                    dayOfWeek -= 1;
                    int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);

                    
                    
                    evledexProtocol.addParameter("day_of_week", dayOfWeek);
                    // Hour of day, 0 to 23, sent as the slot number.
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
     * Loads Sb4R segment traffic into the app and the native side. A null payload clears both. A
     * JSON error is swallowed and routing continues without the data. hasSb4RData is set to true
     * only when at least one segment was loaded.
     */
    private void processSb4RRoutingTrafficData(String jsonData) {
        JSONObject jsonObj = null;
        
        try {
            if(jsonData != null) {
                jsonObj = new JSONObject(jsonData);
                
                sbNaviApplication.routingSegmentInfos.loadFromJson(jsonObj);
                
                ArrayList<SegmentInfo> arr = new ArrayList<SegmentInfo>(sbNaviApplication.routingSegmentInfos.values());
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
        
        // Result of sharing a location. UserData holds ';'-separated recipients, and more than one
        // makes the message plural, e.g. "a;b" gives "UltiMates".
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
        

    
        // Traffic data is optional. Every outcome, including failure, still runs the route job so
        // the HUD gets dismissed.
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
    
    
    @Override
    public void onRouteRequestFinished(RouteRequestResult result) {
        // Traffic data is used only for the request that just finished. Clearing it keeps a later
        // route from using stale data.
        sbNaviApplication.routingSegmentInfos.clear();
        JNIBridge.setRoutingTrafficData(null);
        
        // Navigation starts only when there is a destination node. A negative toNodeID leaves the
        // state as routeWayPointsList set it.
        if(result.toNodeID >= 0) {
            sbNaviApplication.navAssistant.setState(NavAssistant.NavAssistantState.NavAssistantStateRunning);
        }
        
        JNIBridge.setRoutes(sbNaviApplication.wayPoints);
        glview.forceMapReload();
        
        HUD.dismiss();
        
        // Both are cleared so the next request builds fresh ones.
        routeJob = null;
        routeJobParams = null;
        
        updateRouteButtonIcon();
    }
    
    
    
    
    // --- MapIconsCollectionListener methods ---
    @Override
    public boolean OnMapIconsCollectionRouteToHere(final MapIconsCollection collection, final MapIcon MapIcon) {
        // Only pins from this activity's collection are handled. Anything else returns false.
        if(collection.equals(pins)) {

            // The limit is checked against the count after adding this pin.
            boolean allowedNumOfWayPoints = sbNaviApplication.featureLimits.allowedNumOfWayPoints((sbNaviApplication.wayPoints.size()) + 1, true, this);
            
            if(allowedNumOfWayPoints) {
                // An edge ID of 0 means the pin has no road to route on.
                if(MapIcon.closestNode_edgeID != 0) {
                    
                    sbNaviApplication.wayPoints.addPin(MapIcon.mapPos.X, MapIcon.mapPos.Y, MapIcon.name, MapIcon.closestNode_nodeID, MapIcon.closestNode_edgeID);
                    // Routing starts automatically only once there are at least two waypoints. The
                    // -1 node IDs are passed through to the request.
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

    @Override
    public boolean OnMapIconsCollectionRouteFromHere(MapIconsCollection collection, MapIcon MapIcon) {
        if(collection.equals(pins)) {
            
            boolean allowedNumOfWayPoints = sbNaviApplication.featureLimits.allowedNumOfWayPoints((sbNaviApplication.wayPoints.size()) + 1, true, this);

            if(allowedNumOfWayPoints) {
                if(MapIcon.closestNode_edgeID != 0) {
                    // The pin is put first as the start point. No routing is triggered here.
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

    @Override
    public void OnMapIconsCollectionAddPinToFavourites(MapIconsCollection collection, MapIcon MapIcon) {
        // The limit is checked against the count after adding this favourite.
        int projectedNumOfFavourites = sbNaviApplication.favourites.size() + 1;  // add the one we want to add
        boolean allowed = sbNaviApplication.featureLimits.allowedNumOfFavourites(projectedNumOfFavourites, true, this);
        
        if(collection.equals(pins) && allowed) {
            
            Intent favouritsEdit = new Intent(this, FavouriteEditActivity.class);
            favouritsEdit.putExtra("newmode", true);
            
            FavouriteItem fi = new FavouriteItem(MapIcon.title, MapIcon.region, MapIcon.mapPos.Y, MapIcon.mapPos.X);
            // The item is handed to FavouriteEditActivity through ParametersPasser under this key,
            // not through the intent.
            ParametersPasser.globalInstance().put("FavouriteEditActivity.favItem", fi);
            
            // Request codes must be non-negative for a result to be delivered, hence Math.abs of
            // the class hash.
            int requestCode = Math.abs(FavouriteEditActivity.class.hashCode());
            startActivityForResult(favouritsEdit, requestCode);
        }

    }

    @Override
    public void OnMapIconsCollectionAddPinToEvledexData(
            MapIconsCollection collection, MapIcon ptr) {
        if(collection.equals(pins)) {
        
            Intent evledexDataActivity = new Intent(this, EvledexDataActivity.class);
            evledexDataActivity.putExtra("sboingdatamode", true);
            // Y is latitude and X is longitude, as in the waypoint pins.
            evledexDataActivity.putExtra("evledexDataModeLatitude", (double)ptr.mapPos.Y);
            evledexDataActivity.putExtra("evledexDataModeLongitude", (double)ptr.mapPos.X);
            
            int requestCode = Math.abs(EvledexDataActivity.class.hashCode());
            startActivityForResult(evledexDataActivity, requestCode);
        }
    }


}
