package net.evledex.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import webservice.WebServiceStandIn;

/**
 * JUnit rule for tests against the web-service stand-in (stubs/webservice): it runs in a fresh
 * data folder during each test. AsyncTasks run within execute(), so the app's calls are answered
 * at the next idle of the main looper; after holdTasks() they wait until settle().
 */
public class WebService extends ExternalResource {
	public final TemporaryFolder data = new TemporaryFolder();
	public WebServiceStandIn server;
	private final PausedExecutorService held = new PausedExecutorService();

	@Override
	protected void before() throws Throwable {
		data.create();
		server = WebServiceStandIn.start(data.getRoot());
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Override
	protected void after() {
		server.stop();
		held.shutdown();
		data.delete();
	}

	/** From now on AsyncTasks wait until settle(), so a test can act while one waits (cancel it). */
	public void holdTasks() {
		ShadowPausedAsyncTask.overrideExecutor(held);
	}

	/** Runs the tasks waiting now, then on the main looper what they post; tasks this starts wait. */
	public void step() {
		held.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Steps until no task is left waiting. */
	public void settle() {
		do step(); while (held.hasQueuedTasks());
	}

	/** Sends verb from this device with name/value pairs (String, Integer or Double); returns the protocol holding the reply. */
	public static EvledexHttpProtocol call(EvledexHttpProtocolVerb verb, boolean sendDeviceKey, Object... kv) {
		CryptoAlgorithmsPair crypto = new CryptoAlgorithmsPair();
		sbNaviApplication.getCryptoAlgorithms(crypto);
		EvledexHttpProtocol p = new EvledexHttpProtocol("https://www.service.example/webservice/", crypto.encryptionAlgorithm, crypto.signingAlgorithm);
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof Integer) p.addParameter((String) kv[i], (Integer) kv[i + 1]);
			else if (kv[i + 1] instanceof Double) p.addParameter((String) kv[i], (Double) kv[i + 1]);
			else p.addParameter((String) kv[i], (String) kv[i + 1]);
		}
		p.delegate = (o, v, s) -> { };
		p.sendCallWithVerb(verb, sbNaviApplication.getDeviceID(), sendDeviceKey);
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	/** A new account with this device associated to it (its key sent), as the login screen makes them. */
	public static void register(String email, String password, String nickname) {
		call(EvledexHttpProtocolVerb.Registration, true, "email", email, "password", password, "nickname", nickname);
		call(EvledexHttpProtocolVerb.Login, true, "email", email, "password", password, "associateDeviceFlag", 1, "deviceNickName", "test device");
	}
}
