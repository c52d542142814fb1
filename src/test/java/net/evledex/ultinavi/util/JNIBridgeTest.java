/*
 * Checks the native bridge against the sample map loaded before each test. It covers road search
 * by name, shortest paths between node ids including one-way streets and an unreachable target,
 * and edge lookup. A trip log is written to a temporary folder, reopened, and read back point by
 * point. Absent results come back as null rather than empty arrays.
 */
package net.evledex.ultinavi.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import net.evledex.ultinavi.datamodels.LogEntryEvledexSuper;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.TracePos;

// The native stand-in (stubs/ultinavilib) on the sample map stubs/maps/sampleton: road search,
// routing, and the trip logger reading back what it wrote.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class JNIBridgeTest {
    /**
     * The trip log file goes into a folder that is removed after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void loadSampleMap() {
        // Reloading the map before each test gives every test the same starting state.
        JNIBridge.switchMap(new File("stubs/maps/sampleton/sampleton.map").getAbsolutePath(), null, null);
    }

    @Test
    public void searchFindsANamedRoadAndMissesAnAbsentOne() {
        // A partial, lower-case "main" matches "Main Street", so the search is neither exact nor
        // case-sensitive.
        RoadResultItem[] found = JNIBridge.searchMapRoads("main", null, false, 99999, 99999, 99999, 99999, 99999, 1, 0);
        assertEquals(1, found.length);
        assertEquals("Main Street", found[0].title);
        // A search with no match returns null, not an empty array.
        assertNull(JNIBridge.searchMapRoads("Harbour Road", null, false, 99999, 99999, 99999, 99999, 99999, 1, 0));
    }

    @Test
    public void dijkstraTakesTheShorterPathKeepsOneWaysAndFindsNoneToADetachedRoad() {
        // The route is the list of node ids with both ends included, so 21 to 25 gives five nodes.
        assertArrayEquals(new int[] {21, 22, 23, 24, 25}, JNIBridge.routeDijkstra(21, 25, 1, 0));
        // Church Street (31..35) is one-way eastbound: westward the route goes round a block.
        assertEquals(5, JNIBridge.routeDijkstra(31, 35, 1, 0).length);
        // Seven nodes westward against five eastward: the one-way rule forces the detour.
        assertEquals(7, JNIBridge.routeDijkstra(35, 31, 1, 0).length);
        assertNull(JNIBridge.routeDijkstra(21, 91, 1, 0));
        readEdgePointsResult edge = new readEdgePointsResult();
        // Returns the two points of edge 22→21 and fills edge with that edge's label and routing
        // class.
        assertEquals(2, JNIBridge.readEdgePoints(22, 21, edge).length);
        assertEquals("Main Street", edge.label);
        assertEquals(6, edge.edgeRoutingClass);
    }

    @Test
    public void aLoggedTripReadsBackThePointsWritten() {
        evledexLoggerCreateNewFileResult created = new evledexLoggerCreateNewFileResult();
        Object h = JNIBridge.evledexLoggerCreateNewFile(tmp.getRoot().getPath(), null, created);
        // The longitude has many decimals, and the read-back compares it with delta 0, so any
        // rounding in the file would fail.
        TracePos a = new TracePos(44.0011, 11.0012345678, 45000.25, 13, 90, 120, 3.5);
        TracePos b = new TracePos(44.002, 11.002, 45000.26, 14, 180, 121, 4.0);
        JNIBridge.evledexLoggerRecordPoint(h, a);
        JNIBridge.evledexLoggerRecordPoint(h, b);
        JNIBridge.evledexLoggerLogInfoPoint(h, b, 7, 1, 0, "1234");
        JNIBridge.evledexLoggerSetLabel(h, "Home run");
        // The writer is closed before the same file is opened for reading.
        JNIBridge.evledexLoggerClose(h);

        evledexLoggerOpenResult opened = new evledexLoggerOpenResult();
        Object o = JNIBridge.evledexLoggerOpen(created.recordFile, null, opened);
        assertEquals("Home run", opened.label);
        // Two GPS points plus one info point make three entries in total.
        assertEquals(3, opened.numOfPoints);
        TracePos[] gps = JNIBridge.evledexLoggerGetGPSPoints(o, created.recordFile);
        // The GPS view leaves out the info entry: 2 of the 3 points.
        assertEquals(2, gps.length);
        assertEquals(a.lon, gps[0].lon, 0);
        assertEquals(a.date, gps[0].date, 0);
        assertEquals(b.orient, gps[1].orient);
        // Index 2 is the info point, logged after the two GPS points, with its type, main value
        // and text kept.
        LogEntryEvledexSuper info = JNIBridge.evledexLoggerGetDataPoints(o, created.recordFile)[2];
        assertEquals(2, info.entryType);
        assertEquals(7, info.mainInfo);
        assertEquals("1234", info.text);
        JNIBridge.evledexLoggerClose(o);
    }
}
