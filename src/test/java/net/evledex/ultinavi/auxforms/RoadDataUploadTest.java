/*
 * Records two GPS traces and one point of interest on the data screen, ticks every row and uploads
 * them twice. The first attempt has no saved credentials, and the upload ends in a login request.
 * The second attempt comes after an account is registered with the test web service and its
 * credentials are saved. The bytes of each file are read on the device before the upload, so they
 * can be matched one to one against what the service stored.
 */
package net.evledex.ultinavi.auxforms;

import static net.evledex.testing.Screens.*;
import static net.evledex.ultinavi.auxforms.RoadDataTest.*;
import static org.junit.Assert.*;

import android.location.LocationManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.evledex.testing.WebService;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.EvledexRecorderRoute;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

// Uploads from the data screen to the web-service stand-in (SBROUTE, SBDATA).
@RunWith(RobolectricTestRunner.class)
public class RoadDataUploadTest {
    @Rule public WebService ws = new WebService();

    @Test
    public void tickedTracesAndDataFileAreUploadedWhenLoggedInAndShowAsUploaded() throws Exception {
        LocationManager lm = gps();
        EvledexDataActivity data = open(EvledexDataActivity.class, null);
        trace(data, lm, 41.1, 2.1);
        trace(data, lm, 41.2, 2.2, 41.3, 2.3);
        sbNaviApplication.evledexDataRecorder.recordPointOfInterest(at(41.2, 2.2), 202, 0, 1);
        button(data, R.id.button_check);
        button(data, R.id.button_upload);
        // The two traces and the data file give the count of three in the confirmation; the next
        // dialog shows the refusal because no account is saved yet.
        assertTrue(dialog(true).startsWith("Are you sure you want to upload the 3 selected files via "));
        assertTrue(dialog(true).startsWith("You must login with your evledex account"));

        WebService.register("ann@mail.example", "secret1", "Ann");
        sbNaviApplication.saveEvledexCredentials("ann@mail.example", "secret1");
        // A new data screen is opened after the credentials are saved, and the same recordings are
        // ticked and uploaded again.
        data = open(EvledexDataActivity.class, null);
        EvledexRecorderRoute[] traces = sbNaviApplication.evledexRoutesRecorder.getRecordingFiles();
        // The bytes are captured before the upload, so the later comparison is against exactly
        // what the device held when it sent them.
        byte[][] sent = {traces[0].getFileData(), traces[1].getFileData(), sbNaviApplication.evledexDataRecorder.getCurrentFile().getFileData()};
        button(data, R.id.button_check);
        button(data, R.id.button_upload);
        // This first dialog is the confirmation; the one after it carries the count of files that
        // went through.
        dialog(true);
        assertEquals("Sucessfully uploaded 3 of 3 EVLEDEX files.", dialog(true));
        // Each of the three rows must now carry an upload note in its subtitle.
        assertEquals(3, subtitles(data).stream().filter(r -> r.contains("points - uploaded on ")).count());
        File at = new File(ws.data.getRoot(), "uploads/ann@mail.example");
        String[] names = at.list();
        // File.list promises no order, so the names are sorted. The two traces then sort before
        // the data file, which matches the order of sent.
        Arrays.sort(names);
        assertArrayEquals(new String[] {"1.slg", "2.slg", "3.sbd"}, names);
        for (int i = 0; i < 3; i++) assertArrayEquals(sent[i], Files.readAllBytes(new File(at, names[i]).toPath()));
    }
}
