/*
 * Declares the native entry points behind map drawing, coordinate conversion, road search,
 * routing, trace logging and road matching. All of them are static, so the Java side keeps no
 * state and any state lives in the loaded library. Many calls take a caller-allocated object or
 * array as a parameter, and the result-holder classes have plain public fields for that. Logger
 * calls pass an opaque Object handle from one call to the next.
 */
package net.evledex.ultinavi.util;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.HashMap;

import net.evledex.sb4r.models.RoutingSegmentInfo;
import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.ultinavi.classes.RoadMatchResult;
import net.evledex.ultinavi.datamodels.GLProgramCompilationResultsCollection;
import net.evledex.ultinavi.datamodels.LogEntryEvledexSuper;
import net.evledex.ultinavi.datamodels.MapIconPosition;
import net.evledex.ultinavi.datamodels.MapIconsCollection;
import net.evledex.ultinavi.datamodels.Point2D;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.TracePointsCollection;
import net.evledex.ultinavi.datamodels.TracePos;
import net.evledex.ultinavi.datamodels.stMapPoint;

public class JNIBridge {
	static {
        // This runs once, when the class is first initialised, so the library loads before any
        // native method can be called. If the library cannot be found, loadLibrary throws
        // UnsatisfiedLinkError and every method here becomes unusable.
        System.loadLibrary( "ultinavilib" );
    }

	// MAP METHODS
	public native static void surfaceCreate(AssetManager _assetManager, double displayDensity, int width, int height, String dataDir, String cacheDir, String mapFileName, stMapPoint mapCenter, float zoomLevel);
	/**
	 * Only the new dimensions are passed; everything else given to surfaceCreate is not resent.
	 */
	public native static void surfaceChange(int width, int height);
	public native static boolean drawFrame(boolean force);
	public native static void panBy(double x, double y, stMapPoint mapPoint);
	public native static void panTo(double x, double y);
	/**
	 * Routing traffic is passed as an ordered list, while local traffic is passed as a map keyed
	 * by an Integer.
	 */
	public native static void setRoutingTrafficData(ArrayList<RoutingSegmentInfo> segments);
	public native static void updateLocalTrafficData(HashMap<Integer, SegmentInfo> segments);
	public native static void panToAnimated(double lat, double lon, float durationSeconds, float lineDistanceInPixels);
	public native static void selfIconToAnimated(double lat, double lon, float angle, float durationSeconds, float lineDistanceInPixels);
	public native static void stopPanAnimation();
	/**
	 * zoomBy, zoomIn and zoomOut return a float, but setZoom returns nothing. After setZoom, read
	 * the zoom through getCurrentValues.
	 */
	public native static float zoomBy(float value);
	public native static void rotateBy(float value);
	public native static void rotateTo(float value);
	public native static void tiltBy(float value);
	public native static void setTilt(float value);
	public native static void wgs2mt(stMapPoint wgs, stMapPoint merc);
	public native static void mt2wgs(stMapPoint merc, stMapPoint wgs);
	/**
	 * Both Point2D arguments are supplied by the caller, and the result goes into outputPoint
	 * rather than being returned. The two methods after this one share that pattern.
	 */
	public native static void computeGlobalProjection(Point2D inputPoint, Point2D outputPoint);
	public native static void computeGlobalWorldPosition(Point2D inputPoint, Point2D outputPoint);
	public native static void computeMapPositionFromScreen(Point2D inputPoint, Point2D outputPoint);
	/**
	 * The caller allocates ar; the native side fills as many of these as it holds: centre lon,
	 * centre lat, zoom, loaded zoom, rotation, tilt, tilt fraction, day mode, width, height.
	 */
	public native static void getCurrentValues(float[] ar);
	/**
	 * The caller creates the collection and passes it in.
	 */
	public native static void getGLProgramsCompilationResults(GLProgramCompilationResultsCollection col);
	public native static void setTrace(TracePointsCollection trace);
	public native static void setRoutes(MapIconsCollection routes);
	public native static void updateFrame(MapIconPosition pos);
	public native static void switchMap(String newMapFileName, String newMapDataFileName, String newMapRoutingFileName);
	public native static void redrawMap();
	public native static void setZoom(float val);
	public native static float zoomOut();
	public native static float zoomIn();
	public native static void surfacePaused();
	
	// Check which map contains point
	public native static int checkPointBelongsToMap(double lat, double lon);

	//Day-Night
	public native static void setDayMode(boolean newDayMode);	
	
	// Search in map index
	public native static RoadResultItem[] searchMapRoads(String mapFile, String partialRoadName, boolean strict, double latAside, double lonAside, double latB, double lonB, int categories, int maxElements, int sortingOrder);
	/**
	 * Takes the same filtering, limit and sorting parameters as searchMapRoads, but has a lat/lon
	 * pair where that method has a map file and a partial road name.
	 */
	public native static RoadResultItem[] searchMapRoadsInLatLon(double lat, double lon, boolean strict, double latAside, double lonAside, double latB, double lonB, int categories, int maxElements, int sortingOrder);

	// search and compute closest road
	public native static RoadResultItem[] searchClosestRoad(double lat, double lon, double heading, double distanceThreshold);
	
	// readEdgePoints
	public native static stMapPoint[] readEdgePoints(int edgeID, int gridArrayIndex, readEdgePointsResult result);
	/**
	 * Uses the same readEdgePointsResult holder as readEdgePoints, but takes a start node and an
	 * end node where that method takes an edge ID and a grid index. reversedIfExist is an added
	 * flag.
	 */
	public native static stMapPoint[] readEdgeID(int nodeStart, int nodeEnd, boolean reversedIfExist, readEdgePointsResult result);
	
	// perform routing
	public native static int[] routeDijkstra(int nodeA, int nodeB, int profile, int options);
	
	// EVLEDEX LOGGER CALLS
	
	// Create new or open existing evledexLogger
	public native static Object evledexLoggerCreateNewFile(String evledexLogFolder, String referenceTime, evledexLoggerCreateNewFileResult result);
	/**
	 * The returned Object is an opaque logger handle. Pass it unchanged to the other evledexLogger
	 * calls, and end it with evledexLoggerClose.
	 */
	public native static Object evledexLoggerOpen(String fileName, String referenceTime, evledexLoggerOpenResult result);
	/**
	 * Every call from here to evledexLoggerrewriteFileWithPoints takes, as its first argument, the
	 * handle returned by evledexLoggerCreateNewFile or evledexLoggerOpen.
	 */
	public native static void evledexLoggerWriteHeader(Object o, boolean forceWrite);
	public native static void evledexLoggerSetLabel(Object o, String label);
	public native static void evledexLoggerSetUploaded(Object o, double uploadedDate);
	public native static void evledexLoggerRecordPoint(Object o, TracePos p_pos);
	public native static void evledexLoggerLogInfoPoint(Object o, TracePos p_pos, int latencyMs, int index, int mode, String infoString);
	public native static void evledexLoggerLogPOI(Object o, TracePos p_pos, int a, int b, int type);
	// close and dispose
	public native static void evledexLoggerClose(Object o);
	/**
	 * Points and data entries come back as arrays. evledexLoggerrewriteFileWithPoints takes an
	 * array of the same TracePos type back.
	 */
	public native static TracePos[] evledexLoggerGetGPSPoints(Object o, String debugInfo);
	public native static LogEntryEvledexSuper[] evledexLoggerGetDataPoints(Object o, String debugInfo);
	public native static void evledexLoggerrewriteFileWithPoints(Object o, TracePos[] positions);

	/**
	 * lastUpdateTime is a long, the same type as the RoadMatchProcess timestamp.
	 */
	public native static String getSb4RLocationsDataFrame(long lastUpdateTime);

	// RoadMatch functions
	public native static void RoadMatchProcess(float lat, float lon, float speed, float heading, long timestamp, boolean writeOnFile, RoadMatchResult result);
	
	
	
}
