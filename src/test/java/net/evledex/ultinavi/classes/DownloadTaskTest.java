/*
 * Runs DownloadTask against the WebService test rule and checks both ends of a download. A
 * completed one writes the served bytes to the target file, reports progress up to the full length
 * and returns a successful result. One cancelled right after execute returns a result marked
 * cancelled and not successful. The listener collects finished results in order and keeps only the
 * latest progress figures, and ws.settle() is called before those are read.
 */
package net.evledex.ultinavi.classes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.evledex.testing.WebService;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    /**
     * Serves the download URL used below; the test expects it to return the bytes of the voice
     * asset under src/main/assets.
     */
    @Rule public WebService ws = new WebService();
    /**
     * Every finished result, in callback order; the cancelled download's result is expected at
     * index 1.
     */
    final List<DownloadTaskResult> results = new ArrayList<>();
    /**
     * Latest progress figures only: each progress callback overwrites them, so after a full
     * download both equal the file length.
     */
    long sofar, total;

    /**
     * Starts a download of the voice URL into target with tag 102 and returns the running task so
     * a caller can cancel it; results arrive through the listener, not the return value.
     */
    DownloadTask download(File target) {
        DownloadTask task = new DownloadTask();
        task.delegate = new DownloadTaskResultListener() {
            @Override public void downloadFinished(DownloadTask t, DownloadTaskResult result) { results.add(result); }
            @Override public void downloadProgress(DownloadTask t, DownloadTaskProgress p) { sofar = p.sofar; total = p.total; }
        };
        DownloadTaskParams params = new DownloadTaskParams();
        params.url = "https://www.mapservice.example/webservice/voices/kate_us.snd";
        params.targetFile = target;
        params.tag = 102;
        task.execute(params);
        return task;
    }

    @Test
    public void downloadWritesTheFileAndACancelledOneReportsCancelled() throws Exception {
        File target = new File(sbNaviApplication.getCacheDirFile(), "voice.zip");
        download(target);
        // Called before any result is read; the assertions below rely on the download having
        // finished by then.
        ws.settle();
        byte[] voice = Files.readAllBytes(new File("src/main/assets/voices/kate_us.snd").toPath());
        assertArrayEquals(voice, Files.readAllBytes(target.toPath()));
        assertEquals(voice.length, sofar);
        assertEquals(voice.length, total);
        DownloadTaskResult done = results.get(0);
        assertTrue(done.success);
        assertEquals(102, done.tag);
        assertEquals(target, done.targetFile);

        // Same target and tag. Cancelling at once must still deliver a finished callback, flagged
        // cancelled and carrying the tag.
        download(target).cancel(true);
        ws.settle();
        assertEquals(2, results.size());
        assertTrue(results.get(1).cancelled);
        assertFalse(results.get(1).success);
        assertEquals(102, results.get(1).tag);
    }
}
