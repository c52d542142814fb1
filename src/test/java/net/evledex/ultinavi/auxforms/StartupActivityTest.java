/*
 * Tests the start-up screen, which receives a maps list, downloads the world map zip and unpacks
 * it into the maps folder before opening the maps list. The first test holds the web service's
 * tasks, so the download can be cancelled while it waits and then retried to completion. The
 * second test starts with no network. It then hands zip files straight to the screen through
 * onMainThreadTagged, with the same tag each time. An entry path that leaves the maps folder and a
 * truncated zip both end in a download error. A zip with a subfolder is unpacked in full.
 */
package net.evledex.ultinavi.auxforms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import net.evledex.testing.WebService;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    @Rule public WebService ws = new WebService();

    static StartupActivity open() {
        // Builds the activity and runs it through setup, so its start-up work begins at once.
        return Robolectric.buildActivity(StartupActivity.class, new Intent(RuntimeEnvironment.getApplication(), StartupActivity.class)).setup().get();
    }

    static String message(StartupActivity a) {
        return ((TextView) a.findViewById(R.id.textView_message)).getText().toString();
    }

    /** Writes the world map's files and a readme into zip, cut short inside the readme. */
    static void writeCutShortWorldMapZip(File zip) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (File f : new File("stubs/maps/world").listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
            out.putNextEntry(new ZipEntry("readme.txt"));
            // Fifty copies of one 14-byte line make a readme of 700 bytes before compression.
            out.write("about the map\n".repeat(50).getBytes());
            out.closeEntry();
            // This runs inside the try, before the stream is closed, so the bytes lack what close
            // appends at the end; the last 20 of the bytes already written are dropped as well.
            Files.write(zip.toPath(), Arrays.copyOf(bytes.toByteArray(), bytes.size() - 20));
        }
    }

    @Test
    public void firstRunDownloadsAndUnzipsTheWorldMapWithCancelAndRetryThenOpensTheMapsList() {
        // Holding the tasks lets step run them one at a time, so the download can be caught while
        // it waits.
        ws.holdTasks();
        StartupActivity a = open();
        ws.step(); // the maps list arrives; the world map download waits
        assertTrue(a.mapDownloading);
        a.findViewById(R.id.button_cancel).performClick();
        // settle runs the pending work to its end, so the cancel message is in place before the
        // check.
        ws.settle();
        assertEquals("Download was cancelled by user. Please Retry.", message(a));

        a.findViewById(R.id.button_retry).performClick();
        ws.settle();
        assertTrue(new File(sbNaviApplication.getStorageMapsDirFile(), "world/world.sbm").isFile());
        // With only the world map installed, getFirstNonWorldMap still returns a map, and it is
        // the world map.
        assertTrue(sbNaviApplication.mapConfigs.getFirstNonWorldMap().isWorldMap());
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(MapsListActivity.class.getName(), next.getComponent().getClassName());
        // The maps list is told that it was started from start-up.
        assertEquals(MapsListActivity.StartReason.Startup.ordinal(), next.getIntExtra(MapsListActivity.START_REASON_KEY, -1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineAsksToRetryAndAZipWhoseMapNameEscapesTheMapsFolderOrThatIsCutShortFailsButOneWithASubfolderIsExtractedWhole() throws Exception {
        ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Both wifi and mobile are cleared, so the connectivity check finds no network when the
        // screen opens.
        network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        StartupActivity a = open();
        assertTrue(message(a).startsWith("There is no network connectivity"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.button_retry).getVisibility());

        File zip = sbNaviApplication.getDownloadMapFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The entry name climbs out of the maps folder with "..".
            out.putNextEntry(new ZipEntry("../escape.map"));
            out.write("#ID=XX\n".getBytes());
        }
        // The zip is handed to the screen directly, as the finished download would be.
        a.onMainThreadTagged(101, zip);
        ws.settle();
        assertEquals("Download error. Please Retry.", message(a));
        // Nothing lands beside the maps folder, and the failed zip is removed.
        assertFalse(new File(sbNaviApplication.getStorageDirFile(), "escape").exists());
        assertFalse(zip.exists());

        writeCutShortWorldMapZip(zip);
        a.onMainThreadTagged(101, zip);
        ws.settle();
        assertEquals("Download error. Please Retry.", message(a));
        // No screen is started after the failed unpack.
        assertNull(shadowOf(a).getNextStartedActivity());

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The subfolder entry comes first, so the unpack must create the folder before writing
            // into it.
            out.putNextEntry(new ZipEntry("docs/readme.txt"));
            out.write("about the map\n".getBytes());
            for (File f : new File("stubs/maps/world").listFiles()) {
                out.putNextEntry(new ZipEntry(f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
            }
        }
        a.onMainThreadTagged(101, zip);
        ws.settle();
        File world = new File(sbNaviApplication.getStorageMapsDirFile(), "world");
        // The readme keeps its subfolder path under the world folder.
        assertTrue(new File(world, "docs/readme.txt").isFile());
        assertTrue(new File(world, "world.sbm").isFile());
        assertTrue(sbNaviApplication.mapConfigs.getFirstNonWorldMap().isWorldMap());
    }
}
