package net.evledex.lda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ldaftp.LdaFtpServer;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.UserSettings;

@RunWith(RobolectricTestRunner.class)
public class LDAScreensTest {
    /**
     * Static so that the class-level start and stop hooks share one server across every test.
     */
    static FtpServer server;

    @BeforeClass
    public static void startFtp() throws Exception {
        server = LdaFtpServer.start(new File("stubs/lda-ftp/tree"), "127.0.0.1", 21);
    }

    @AfterClass
    public static void stopFtp() {
        server.stop();
    }

    /** Runs the main looper until the FTP tasks have posted their results. */
    static void waitWhile(BooleanSupplier receiving) throws InterruptedException {
        // Polls at most 800 times with 25 ms sleeps, about 20 seconds in all. Each pass idles the
        // main looper so that results posted back by background tasks run. The assert then fails
        // the test if the condition still holds after the cap.
        for (int i = 0; i < 800 && receiving.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(receiving.getAsBoolean());
    }

    static void waitForRefresh() throws InterruptedException {
        // Waits on the whole shared collection, so it covers every source that a refresh started,
        // not just one.
        waitWhile(() -> LDAsourcesCollection.sharedInstance().isReceivingAny());
    }

    static LDAMainActivity openMain() {
        // setup() takes the activity through create, start and resume, so its sections and rows
        // exist before the test touches them.
        return Robolectric.buildActivity(LDAMainActivity.class, new Intent(RuntimeEnvironment.getApplication(), LDAMainActivity.class)).setup().get();
    }

    @Test
    public void refreshDownloadsEachSourceThenSourceAndTransparencyAreSaved() throws Exception {
        LDAMainActivity main = openMain();
        // The click changes the row title to the busy text at once; it returns to Refresh only
        // after all receiving has ended.
        main.secRefresh.OnItemClick(main.itemRefresh);
        assertEquals("Refreshing LDA data ...", main.itemRefresh.mTitle.toString());
        waitForRefresh();
        assertEquals("Refresh", main.itemRefresh.mTitle.toString());
        for (LDAsource s : LDAsourcesCollection.sharedInstance()) {
            if (s.daysToObsolete > 0) continue; // the fire file ages out 30 days after its date
            assertNotNull(s.ID, s.currentFileName);
            assertTrue(s.isFileOpen());
            // Each open file must list one available time per channel.
            assertEquals(s.numOfChannels(), s.availableTimes().size());
        }
        // Row 1 of the sources section holds the ozone source; its subtitle is the source
        // description followed by its active channel's time.
        GroupedTableDataItem ozone = main.secSources.itemAt(1);
        assertTrue(ozone.mSubtitle.toString().startsWith("3 days Ozone (O3) prediction: 16/12/26 06:00"));
        ozone.setChecked(true);
        // The handler is called by hand after setChecked so the section records the checked row,
        // as a user tap would.
        main.secSources.OnCheckedChanged(ozone);
        main.itemTransparency.setIntValue(30);
        // The right button finishes with RESULT_OK. Reloading UserSettings afterwards shows that
        // the source ID and transparency were persisted, not just held in memory.
        main.rightButtonPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(main).getResultCode());
        UserSettings.loadSettings();
        assertEquals("OZ", UserSettings.activeLdaSourceID());
        assertEquals(30, UserSettings.ldaLayerTransparency());
    }

    @Test
    public void refreshFinishedWhilePausedShowsRefreshOnResume() throws Exception {
        ActivityController<LDAMainActivity> controller = Robolectric.buildActivity(LDAMainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LDAMainActivity.class)).setup();
        LDAMainActivity main = controller.get();
        main.secRefresh.OnItemClick(main.itemRefresh);
        controller.pause(); // e.g. a source's detail screen is open
        // The refresh finishes while the activity is paused; the assert after resume checks that
        // the title reflects the finished refresh.
        waitForRefresh();
        controller.resume();
        assertEquals("Refresh", main.itemRefresh.mTitle.toString());
    }

    @Test
    public void newestFileByItsDateIsDownloaded() throws Exception {
        // Creates the shared collection before ldaDir() is used below.
        LDAsourcesCollection.sharedInstance();
        File dir = new File(LDAsourcesCollection.ldaDir(), "GR/ATH/TMX");
        dir.mkdirs();
        Files.copy(new File("stubs/lda-ftp/tree/atmospheric/temperature/20261215.tif").toPath(), new File(dir, "20261215.tif").toPath());
        LDAsource tm = new LDAsource("TMX", "GR", "ATH", "ftp.lda.example", "atmospheric/temperature", "LDA_FTP_USERNAME", "LDA_FTP_PASSWORD",
                "T", "t", 72, 6, 1, null, LDAsource.LDASourcePalette.LDASourcePaletteHot, 0, 40, -1);
        // The constructor takes the file already in the source's folder as current, before any
        // download.
        assertEquals("20261215.tif", tm.currentFileName);
        tm.refresh();
        waitWhile(tm::isReceiving);
        // The newer date from the server becomes current, and the folder is left holding only that
        // one file.
        assertEquals("20261216.tif", tm.currentFileName);
        assertArrayEquals(new String[] {"20261216.tif"}, tm.sourceDir().list());
        assertEquals(268.0, tm.readValue(0, 0), 1e-4);
    }

    @Test
    public void sourceScreenChoosesTheTimeChannel() throws Exception {
        LDAMainActivity main = openMain();
        main.secRefresh.OnItemClick(main.itemRefresh);
        waitForRefresh();
        // Row 5 holds the UV source; clicking it starts LDASourceActivity, and that intent is
        // caught to build the screen here.
        GroupedTableDataItem uvRow = main.secSources.itemAt(5);
        main.secSources.OnItemClick(uvRow);
        Intent next = shadowOf(main).getNextStartedActivity();
        LDASourceActivity screen = Robolectric.buildActivity(LDASourceActivity.class, next).setup().get();
        assertEquals(12, screen.sectionChannels.count());
        // Choosing the radio row at index 2 and pressing the right button makes channel 2 active
        // on the same LDAsource object held in the row's userData.
        screen.sectionChannels.OnRadioChanged(screen.sectionChannels.itemAt(2));
        screen.rightButtonPressed();
        LDAsource uv = (LDAsource) uvRow.userData;
        assertEquals(2, uv.activeChannel());
        assertEquals("16/12/26 13:00", uv.getActiveChannelSummary());
        // Delivering the screen's result to the main activity makes it rebuild row 5's subtitle
        // from the new active channel.
        shadowOf(main).receiveResult(next, Activity.RESULT_OK, screen.resultData);
        assertEquals("3 days UV Index prediction: 16/12/26 13:00", main.secSources.itemAt(5).mSubtitle.toString());
    }
}
