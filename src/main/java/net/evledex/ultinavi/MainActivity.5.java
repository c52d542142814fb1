package net.evledex.ultinavi;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.widget.Toast;
import java.util.Date;
import net.evledex.lda.LDAsourcesCollection;
import net.evledex.nmea.NmeaParserListener;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.sb4r.models.TrafficAlertTilesListener;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriberListener;
import net.evledex.ultinavi.auxforms.FavouriteEditActivity;
import net.evledex.ultinavi.auxforms.MacroEditActivity;
import net.evledex.ultinavi.auxforms.EvledexDataActivity;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.auxforms.SettingsActivity;
import net.evledex.ultinavi.auxforms.WayPointsListActivity;
import net.evledex.ultinavi.classes.NavAssistantListener;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.RouteReplayerDelegate;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.EvledexLocationListener;
import net.evledex.ultinavi.classes.EvledexLocationListenerDelegate;
import net.evledex.ultinavi.classes.EvledexRoutesRecorderListener;
import net.evledex.ultinavi.classes.TimeoutControllerListener;
import net.evledex.ultinavi.dashboard.StatisticsProcessorListener;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.MapIcon;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.MapIconsCollectionListener;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.RouteSegment;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.social.activities.SocialFeedActivity;
import net.evledex.ultinavi.social.models.ConversationListener;
import net.evledex.ultinavi.social.models.Feed;
import net.evledex.ultinavi.social.models.FeedContact;
import net.evledex.ultinavi.social.models.FeedListener;
import net.evledex.ultinavi.util.JNIBridge;

public class MainActivity extends Activity
        implements  EvledexLocationListenerDelegate,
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
    OpenGLView glview = null;
    private MapIconsCollection pins;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes here are Math.abs of the launched activity class's hashCode, so the code
        // that starts each activity must compute exactly the same expression or its result lands
        // in no branch.
        if (requestCode == Math.abs(SettingsActivity.class.hashCode())) {

            // These refreshes run for every result code, including a cancelled settings screen.
            // Only demo mode waits for RESULT_OK.
            OpenGLView.enableInertialGestures = UserSettings.getEnableInertialGestures();

            refreshButtonLDA();
            refreshLDAPalette();
            updateAlwaysOn();

            if (resultCode == Activity.RESULT_OK) {

                sbNaviApplication.statisticsProcessor.setDemoMode(UserSettings.getDemoMode());

            }

            //se è stata modificata la mappa o la dimensione del font,
            //ricarico GLVIEW
            if (intent != null) {
                // mapWasChanged takes precedence. When both flags are set, only the full map
                // reload runs and the font-only reload is skipped.
                Boolean mapChanged = intent.getBooleanExtra("mapWasChanged", false);
                Boolean fontChanged = intent.getBooleanExtra("fontMagnificationWasChanged", false);

                if (mapChanged) {
                    // The layer-change notice is raised before reloadMap is called.
                    LDAsourcesCollection.sharedInstance().setShouldNotifyLayerChanged();
                    glview.reloadMap();
                } else if (fontChanged) {
                    glview.forceMapReload();
                }

                Boolean enableSb4RChanged = intent.getBooleanExtra("EnableSb4RWasChanged", false);
                if (enableSb4RChanged) {
                    updateEvledexDataButtonIcon();
                    // The action defaults to 0 when the extra is missing, so nothing is started or
                    // stopped. Only the button icon is refreshed.
                    final int enableSb4RAction = intent.getIntExtra("EnableSb4RAction", 0);
                    //0 - No action
                    //1 - Start subscription
                    //2 - Stop subscription

                    //Attendo un secondo, poi avvio o fermo la sottoscrizione
                    new Handler().postDelayed(new Runnable() {
                        // The Handler is created in onActivityResult, which runs on the main
                        // thread, so this runs on the main thread one second later. runOnUiThread
                        // then runs the inner block at once.
                        public void run() {
                            //Esegui nel UI Thread
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Any value other than 1 or 2 leaves the subscription as it
                                    // is.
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
                    String result = intent.getStringExtra("result");
                    // index -2 means all checked items and a value of 0 or more picks one entry.
                    // The default -1, and any other negative value, only shows a toast.
                    int index = intent.getIntExtra("index", -1);

                    if (result.equals("ClearPins")) {
                        pins.clear();
                    }
                    else if (result.equals("AddPins")) {
                        if (sbNaviApplication.LastSearchState.searchResults != null) {
                            if (index == -2) {
                                /*
                                aggiungo tutte le checked items dal results
                                calcolo il MapPoint di ogni item checked
                                 */
                                int i=0;
                                // topLeft collects the smallest X and Y of the added pins and
                                // bottomRight the largest. For pins at (10,40) and (30,20) they
                                // end as (10,20) and (30,40).
                                stMapPoint topLeft = new stMapPoint();
                                stMapPoint bottomRight = new stMapPoint();
                                for (RoadResultItem item : sbNaviApplication.LastSearchState.searchResults) {
                                    if (item.checked) {
                                        i++;
                                        MapIcon icon = pins.addPin((float)item.midPointLon, (float)item.midPointLat, item.getTitleForPin(), item.closestNode_nodeID, item.closestNode_edgeID);
                                        icon.title = item.title;
                                        icon.region = item.getNearestRegion();
                                        // The counter i counts only items that were actually
                                        // added, so the corners are seeded by the first added pin
                                        // rather than by the first entry in the results.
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
                                // moveMapToRegion takes the Y bounds first and the X bounds
                                // second: (minY, maxY, minX, maxX).
                                moveMapToRegion(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
                            }
                            else if (index >= 0){
                                RoadResultItem item = sbNaviApplication.LastSearchState.searchResults[index];
                                MapIcon icon = pins.addPin((float)item.midPointLon, (float)item.midPointLat, item.getTitleForPin(), item.closestNode_nodeID, item.closestNode_edgeID);
                                icon.title = item.title;
                                icon.region = item.getNearestRegion();
                                // With a single pin both bounds are equal, so the region is a
                                // zero-size box on that pin.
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
                                        // The limit is asked about the size the list would have
                                        // after this addition. After the first refusal the loop
                                        // stops, and waypoints already added stay in the list.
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
                                // The box covers only the waypoints added before the limit stopped
                                // the loop.
                                moveMapToRegion(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
                            }
                            else if (index >= 0) {
                                RoadResultItem item = sbNaviApplication.LastSearchState.searchResults[index];
                                // If the limit refuses this item, no waypoint is added and the map
                                // does not move.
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
                                            // The pin sits at the favourite's own coordinates.
                                            // Only the node and edge ids are taken from the
                                            // closest road.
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
                                        // The limit is asked only after a closest road is found,
                                        // so favourites without a road neither count nor stop the
                                        // loop.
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
                            // routeIndex addresses the waypoint list, and the route segment stored
                            // on that waypoint is what gets replayed.
                            MapIcon waypoint = (MapIcon) sbNaviApplication.wayPoints.get(routeIndex);
                            RouteSegment rs = waypoint.routeSegment;

                            //Se sto eseguendo già un routeReplayer, lo interrompo prima di riavviare
                            if  (sbNaviApplication.routeReplayer.state != RouteReplayer.RouteReplayerStateTypes.RouteReplayerStateIdle) {
                                sbNaviApplication.routeReplayer.stop();
                            }

                            // The source type and route must be set before start() for the replay
                            // to use this segment.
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
                // Weather is re-read on every OK result, whether or not an action is present.
                setCurrentWeather(UserSettings.getWeatherConditions());

                if (intent != null) {
                    String action = intent.getStringExtra("action");
                    if (action != null) {
                        if (action.equals("showEvledexPointOnMap")) {
                            // 9999.0 is used as the "missing" value. Both extras must be present
                            // for the map to move, since a real latitude or longitude never
                            // reaches it.
                            double selectedLat = intent.getDoubleExtra("selectedPointLat", 9999.0);
                            double selectedLon = intent.getDoubleExtra("selectedPointLon", 9999.0);
                            if (selectedLat < 9999.0 && selectedLon < 9999.0) {
                                float minAltitude = 0.0f;
                                float passivePanZoom = 1.0f;
                                // The view is flattened before panning, and the zoom is set to 18
                                // right after the animated pan has been requested.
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
                    // Only newly created favourites are added and saved here. A result without
                    // newmode changes nothing in this activity.
                    Boolean newMode = intent.getBooleanExtra("newmode", false);
                    if (newMode) {
                        String editedItemName = intent.getStringExtra("editedItem.name");
                        String editedItemRegion = intent.getStringExtra("editedItem.region");
                        double latitude = intent.getDoubleExtra("editedItem.latitude", 0.0);
                        double longitude = intent.getDoubleExtra("editedItem.longitude", 0.0);
                        sbNaviApplication.favourites.add(editedItemName, editedItemRegion, latitude, longitude);
                        // The whole favourites list is written out after each addition.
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
                        // A missing location mode arrives as 0 and is converted through fromInt.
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

                        // The macro is appended and the full macro list is saved at once.
                        sbNaviApplication.userMacros.add(macro);
                        sbNaviApplication.userMacros.saveToDefaultFile();
                    }
                }
            }
        }
        else if (requestCode == Math.abs(SocialFeedActivity.class.hashCode())) {

            //Aggiorno il pulsante social
            updateSocialButton();

            // The social button above is refreshed for any result code. When both flags are set,
            // ShowPinLocation wins over SetRouteFromMessage.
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
                    // senton is parsed with yyyyMMddHHmmss and later shown as dd/MM/yyyy HH:mm:ss
                    // in the pin title and region.
                    Date sentOnDate = SbUtils.parseDate(strSentOn, "yyyyMMddHHmmss");

                    FeedContact feedContact = Feed.getSharedFeed().getContactById(contactId);
                    // If the contact id is not found in the shared feed, no pin is added and the
                    // map stays where it is.
                    if  (feedContact != null) {

                        //Recupero il roadresultitem più vicino alla posizione
                        RoadResultItem closestRoad = getClosestRoad(geolatitude, geolongitude);

                        // The title starts with a newline, so the name and date sit on the second
                        // and third lines.
                        String titleForPin = String.format("\n%s\n%s", feedContact.Fullname, SbUtils.dateString(sentOnDate, "dd/MM/yyyy HH:mm:ss"));
                        MapIcon icon;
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
                    Float[] waypointLats = (Float[]) intent.getExtras().get("waypointLats");
                    Float[] waypointLons = (Float[]) intent.getExtras().get("waypointLons");

                    FeedContact feedContact = Feed.getSharedFeed().getContactById(contactId);

                    // The latitude and longitude arrays are read in step with the names, so each
                    // must be at least as long as waypointNames.
                    if  (waypointNames.length > 0) {
                        int index = 0;
                        int i=0;
                        stMapPoint topLeft = new stMapPoint();
                        stMapPoint bottomRight = new stMapPoint();

                        //Pulisco i DestinationsWaypoints
                        sbNaviApplication.wayPoints.clear();

                        for (String waypointName : waypointNames) {
                            float lat = waypointLats[index];
                            float lon = waypointLons[index];
                            if  (sbNaviApplication.featureLimits.allowedNumOfWayPoints(sbNaviApplication.wayPoints.size()+1, true, this)) {
                                // i counts waypoints accepted by the limit, including those for
                                // which no closest road is found.
                                i++;

                                //Recupero il roadresultitem più vicino alla posizione
                                RoadResultItem closestRoad = getClosestRoad(lat, lon);
                                if (closestRoad != null) {
                                    // Each waypoint title carries the waypoint name, the sender's
                                    // full name and the send time on separate lines.
                                    String title = String.format("%s\n%s\n%s", waypointName, feedContact.Fullname, SbUtils.dateString(sentOnDate, "dd/MM/yyyy HH:mm:ss"));
                                    MapIcon icon = sbNaviApplication.wayPoints.addPin((float) closestRoad.midPointLon, (float) closestRoad.midPointLat, title, closestRoad.closestNode_nodeID, closestRoad.closestNode_edgeID);

                                    if (i == 1) {
                                        //Prima rilevazione degli angoli
                                        topLeft.x = icon.mapPos.X;
                                        topLeft.y = icon.mapPos.Y;
                                        bottomRight.x = icon.mapPos.X;
                                        bottomRight.y = icon.mapPos.Y;
                                    }

                                }
                            }
                            else {
                                //number of waypoints reached
                                break;
                            }
                            // index advances only past accepted waypoints. A refusal leaves the
                            // loop through break first.
                            index++;
                        }
                        // The map is moved only if at least one waypoint was accepted.
                        if (i > 0) {
                            moveMapToRegion(topLeft.y, bottomRight.y, topLeft.x, bottomRight.x);
                        }
                    }
                }
            }
        }
        else if (requestCode == EvledexLocationListener.REQUEST_CHECK_SETTINGS) {
            // OK starts the location listener, and a cancel reports the declined GPS prompt. Other
            // result codes are ignored.
            switch (resultCode) {
                case Activity.RESULT_OK:{
                    // The activity is passed in as the listener's context when location updates
                    // start.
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
}
