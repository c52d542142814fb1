package net.evledex.testing;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import webservice.WebServiceStandIn;

/**
 * For screens that talk to the web service: starts its stand-in (stubs/webservice) in a fresh
 * data folder, and holds the app's AsyncTasks (web-service calls, downloads, unzips) until
 * settle() runs them, so a test decides when background work happens.
 */
public class WebService extends ExternalResource {
    public final TemporaryFolder data = new TemporaryFolder();
    public final PausedExecutorService tasks = new PausedExecutorService();
    public WebServiceStandIn server;

    @Override
    protected void before() throws Throwable {
        data.create();
        server = WebServiceStandIn.start(data.getRoot());
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @Override
    protected void after() {
        server.stop();
        tasks.shutdown();
        data.delete();
    }

    /** Runs the held tasks, and on the main looper what they post, until no task is left. */
    public void settle() {
        do {
            tasks.runAll();
            shadowOf(getMainLooper()).idle();
        } while (tasks.hasQueuedTasks());
    }
}
