/*
 * Tests the maps list screen against the server of the WebService rule: downloading, updating and
 * cancelling maps and voices, installing archives, edition limits and device registration. The
 * open helper copies the world map from stubs/maps into app storage with its version lowered from
 * 2 to 1, so the screen offers an update. It then builds the activity into the field a. The
 * helpers subtitle, said and showVoices read that screen's rows, read the newest dialog, and
 * switch the screen to its voices list. The first test reaches the screen from the splash and,
 * before enoughDiskSpace registers disk stats, gets the not-enough-space message.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.click;
import static net.evledex.testing.Screens.dialog;
import static net.evledex.testing.Screens.idle;
import static net.evledex.testing.Screens.longClick;
import static net.evledex.testing.Screens.next;
import static net.evledex.testing.Screens.press;
import static net.evledex.testing.Screens.subtitles;
import static net.evledex.testing.Screens.texts;
import static net.evledex.testing.Screens.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import net.evledex.testing.Start;
import net.evledex.testing.WebService;
import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

// The maps list against the web-service stand-in, which offers the maps of stubs/maps (World;
// Europe: Italy with its subregion Sampleton) and the two voice packages of the app's assets.
@RunWith(RobolectricTestRunner.class)
public class MapsListActivityTest {
    /**
     * Tests reach the rule's server settings and its task holding through this field.
     */
    @Rule public WebService ws = new WebService();
    /**
     * The screen under test, set by open or by the first test's navigation; the helpers all read
     * it.
     */
    MapsListActivity a;

    /** Opens the screen with the world map on the device, one version older than the stand-in's. */
    void open() throws Exception {
        File dir = new File(sbNaviApplication.getStorageMapsDirFile(), "world");
        dir.mkdirs();
        // Each file is copied byte for byte; only the map header is changed afterwards.
        for (File f : new File("stubs/maps/world").listFiles())
            Files.write(new File(dir, f.getName()).toPath(), Files.readAllBytes(f.toPath()));
        File map = new File(dir, "world.map");
        // Changing #VERSION=2 to #VERSION=1 leaves the installed world map one version behind the
        // server's, so the World row offers version 2.
        Files.writeString(map.toPath(), Files.readString(map.toPath()).replace("#VERSION=2", "#VERSION=1"));
        a = Robolectric.buildActivity(MapsListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MapsListActivity.class)).setup().get();
    }

    static void enoughDiskSpace() {
        // Registers 100000 total, free and available blocks for the maps directory, which is
        // enough for the downloads in these tests.
        ShadowStatFs.registerStats(sbNaviApplication.getStorageMapsDirFile(), 100000, 100000, 100000);
    }

    String subtitle(String title) {
        // Titles and subtitles are parallel lists, so the index of a title also gives the position
        // of its subtitle.
        return subtitles(a).get(texts(a).indexOf(title));
    }

    static String said() {
        return shadowOf(dialog()).getMessage().toString();
    }

    void showVoices() {
        ((RadioButton) a.findViewById(R.id.radiogroup_mode_voices)).performClick();
    }

    @Test
    public void fromTheSplashWithNoMapsFirstRunThenFreeEditionDownloadsASubregionWithinItsLimitsRefusesVoicesAndDoneOpensTheMainScreenOnIt() throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Start.run(700);
        StartupActivity firstRun = Start.next(splash);
        idle();
        // With only the world map installed, getFirstNonWorldMap returns the world map itself.
        assertTrue(sbNaviApplication.mapConfigs.getFirstNonWorldMap().isWorldMap());
        a = next(firstRun, MapsListActivity.class);
        assertEquals("You can now download a map of your choice. Once downloaded, press Done.", said());
        // Letting the list load first means the World row shows its update status.
        idle();
        assertEquals("no update available", subtitle("World"));
        click(a, "Europe");
        click(a, "Italy - 1 subregions");
        // The Italy row opens a dialog that lists its subregions; item 0 is Sampleton.
        AlertDialog subregions = dialog();
        shadowOf(subregions).clickOnItem(0);
        // The first pick fails on disk space. After enoughDiskSpace, the same pick reaches the
        // download confirmation.
        assertTrue(said().startsWith("There is not enough free space on the device"));
        enoughDiskSpace();
        shadowOf(subregions).clickOnItem(0);
        assertEquals("Are you sure you want to download the map of Sampleton (sample map), version 1, Sampleton (sample map)?", said());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Download finished successfully!", said());
        assertEquals("no update available", subtitle("Sampleton (sample map)"));
        assertTrue(new File(sbNaviApplication.getStorageMapsDirFile(), "sampleton/sampleton.roads").isFile());

        click(a, "Europe");
        click(a, "Italy - 1 subregions");
        // Once Sampleton is installed, the Free edition's one-map limit refuses the Italy row.
        assertEquals("You are only allowed 1 Maps in the Free edition. Please upgrade to a higher edition for more.", said());

        showVoices();
        click(a, "Kate (English, US)");
        assertEquals("You are only allowed 0 Voices in the Free edition. Please upgrade to a higher edition for more.", said());
        click(a, "Download Voices");
        // Download Voices with nothing ticked only asks for a selection.
        assertEquals("Please select a few voices first", said());

        // Done stores the new map as the selected map ID ITSMP and opens the main screen with that
        // map active.
        a.findViewById(R.id.button_right).performClick();
        assertEquals("ITSMP", UserSettings.getSelectedMapID());
        assertTrue(Start.next(a) instanceof MainActivity);
        assertEquals("ITSMP", sbNaviApplication.mapConfigs.activeConfig.configID);
    }

    @Test
    public void paidEditionUpdatesAMapDownloadsTheTickedVoicesAndDeletesOne() throws Exception {
        // The Gold license lifts the map and voice limits that the free test runs into.
        sbNaviApplication.licenseWasActivated(AppVersionType.Gold);
        enoughDiskSpace();
        open();
        // Version 2 is offered because open lowered the local version to 1.
        assertTrue(subtitle("World").startsWith("press to update to version 2 ("));
        click(a, "World");
        assertEquals("Are you sure you want to update the map of World to version 2, World (sample map)?", said());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("no update available", subtitle("World"));
        assertEquals(2, (int) sbNaviApplication.mapConfigs.itemWithID("WW").version);

        showVoices();
        // Ticking marks rows for the batch download without starting one; the count of two
        // reappears in the confirmation.
        tick(a, "Kate (English, US)");
        tick(a, "Katerina (Greek)");
        click(a, "Download Voices");
        assertEquals("Are you sure you want to download the 2 selected voice(s)?", said());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Download finished successfully!", said());
        assertEquals(2, sbNaviApplication.voiceConfigs.count());
        assertEquals("no update available", subtitle("Katerina (Greek)"));

        longClick(a, "Katerina (Greek)");
        // Confirming the long-click deletes the installed voice. Its row stays, showing the
        // server's entry "el - gr (ver.1)".
        press(AlertDialog.BUTTON_POSITIVE);
        assertNull(sbNaviApplication.voiceConfigs.itemWithID("katerina_gr"));
        assertEquals("el - gr (ver.1)", subtitle("Katerina (Greek)"));

        File kate = new File(sbNaviApplication.getStorageVoicesDirFile(), "kate_us/config.xml"); // a stored config without its version
        Files.writeString(kate.toPath(), Files.readString(kate.toPath()).replace("<version>1</version>", ""));
        // Reopening the screen rereads the stored configs, so the edited Kate config is picked up.
        open();
        showVoices();
        assertEquals("en - us. Press to update to version 1", subtitle("Kate (English, US)"));
    }

    @Test
    public void aRunningDownloadCanBeCancelled() throws Exception {
        enoughDiskSpace();
        open();
        // Holding the server's tasks keeps the download waiting so that it can be cancelled
        // midway; settle lets the held work end later.
        ws.holdTasks();
        click(a, "World");
        press(AlertDialog.BUTTON_POSITIVE);
        dialog().cancel(); // the progress dialog, while the download waits
        // Running the queue brings up the cancel confirmation.
        idle();
        assertEquals("Are you sure you want to cancel this download?", said());
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Download was cancelled by user", said());
        ws.settle();
        // After the cancel, the installed world map is still version 1.
        assertEquals(1, (int) sbNaviApplication.mapConfigs.itemWithID("WW").version);
    }

    @Test
    public void aDownloadedMapArchiveWithNoMapInItOrCutShortIsReportedAsNotInstalled() throws Exception {
        open();
        // The test writes its own archive to the download file and passes it to onMainThreadTagged
        // with tag 101, so the install step runs without any download.
        File zip = sbNaviApplication.getDownloadMapFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("readme.txt"));
            out.write("no map here\n".getBytes());
        }
        a.onMainThreadTagged(101, zip);
        idle();
        assertEquals("The downloaded file could not be installed.", said());

        // The second case uses a world map archive that is cut short.
        StartupActivityTest.writeCutShortWorldMapZip(zip);
        a.onMainThreadTagged(101, zip);
        idle();
        assertEquals("The downloaded file could not be installed.", said());
    }

    @Test
    public void anUnregisteredDeviceIsAskedForANickNameAndThenGetsTheList() throws Exception {
        // Setting maps.registerDevices to "true" makes the server ask for device registration as
        // soon as the list is requested.
        ws.server.put("maps.registerDevices", "true");
        open();
        assertTrue(said().startsWith("You have 0 registered devices at the moment."));
        // While the prompt is up, the list shows only a Retry row; answering yes loads the
        // regions.
        assertTrue(texts(a).contains("Retry ..."));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts(a).contains("Europe"));
    }
}
