/*
 * Runs EvledexHttpProtocol calls against a local web service started for each test over a
 * temporary folder, using the app's own encryption and signing algorithm pair. Each call clears
 * and reloads the parameters, installs a delegate that records the finish status, and sends. It
 * then idles the main looper until that status arrives or 30 seconds pass. The finish status says
 * whether the exchange completed, while responseStatus, protocolErrorMessage and payload carry the
 * service's answer, so a Failure answer can still finish with Success. The tests cover
 * registration with a key request, login with device association, a tampered reply, refused
 * licence verbs and the latest-version query.
 */
package net.evledex.protocols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolResponseStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.WebServiceStandIn;

// The app's EvledexHttpProtocol against the web service stand-in (stubs/webservice), reached by the
// host names the code writes (the pom's argLine maps them to this machine and trusts its certificate).
@RunWith(RobolectricTestRunner.class)
public class EvledexHttpProtocolTest {
    static final String SERVICE = "https://service.example/webservice/";
    /**
     * A new folder for each test, so service data never carries over between tests.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private WebServiceStandIn server;
    /**
     * Filled in by getCryptoAlgorithms in start(), before any protocol is built from its fields.
     */
    private final CryptoAlgorithmsPair crypto = new CryptoAlgorithmsPair();
    private EvledexHttpProtocolFinishStatus finished;

    @Before
    public void start() throws Exception {
        server = WebServiceStandIn.start(data.getRoot());
        sbNaviApplication.getCryptoAlgorithms(crypto);
    }

    @After
    public void stop() {
        server.stop();
    }

    private EvledexHttpProtocolFinishStatus call(EvledexHttpProtocol p, EvledexHttpProtocolVerb verb, String did, boolean key, Object... kv) throws Exception {
        // Parameters are cleared first because a test reuses one protocol object across several
        // calls.
        p.clearParameters();
        // kv is read as name/value pairs: an Integer value goes to the int overload, and any other
        // value is cast to String.
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) p.addParameter((String) kv[i], (Integer) kv[i + 1]);
            else p.addParameter((String) kv[i], (String) kv[i + 1]);
        }
        // Reset before sending, so the loop below waits for this call's status and not a previous
        // one.
        finished = null;
        p.delegate = (o, v, s) -> finished = s;
        p.sendCallWithVerb(verb, did, key);
        // Returns null if no status arrives within 30 seconds; idling the main looper lets the
        // delegate callback run.
        for (long end = System.currentTimeMillis() + 30000; finished == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return finished;
    }

    private EvledexHttpProtocol protocol(String servicePoint) {
        // Every protocol in these tests uses the one algorithm pair loaded in start().
        return new EvledexHttpProtocol(servicePoint, crypto.encryptionAlgorithm, crypto.signingAlgorithm);
    }

    @Test
    public void loginSucceedsWithTheRightPasswordAndFailsWithTheServersMessageWithTheWrongOne() throws Exception {
        EvledexHttpProtocol p = protocol(SERVICE);
        String did = sbNaviApplication.getDeviceID();
        Object[] account = {"email", "ann@mail.example", "password", "secret1", "nickname", "Ann"};
        // A device whose key the server does not have yet is asked for it, and the app resends it.
        assertEquals(EvledexHttpProtocolFinishStatus.Success, call(p, EvledexHttpProtocolVerb.Registration, did, false, account));
        assertEquals(EvledexHttpProtocolResponseStatus.MissingDevicePublicKey, p.responseStatus);
        // Sending the same registration again with the key flag set completes it.
        call(p, EvledexHttpProtocolVerb.Registration, did, true, account);
        assertEquals(EvledexHttpProtocolResponseStatus.Success, p.responseStatus);

        // A wrong password still finishes the exchange with Success; the refusal and the server's
        // text arrive in responseStatus and protocolErrorMessage.
        assertEquals(EvledexHttpProtocolFinishStatus.Success, call(p, EvledexHttpProtocolVerb.Login, did, false, "email", "ann@mail.example", "password", "wrong!"));
        assertEquals(EvledexHttpProtocolResponseStatus.Failure, p.responseStatus);
        assertEquals("Wrong email address or password", p.protocolErrorMessage);

        call(p, EvledexHttpProtocolVerb.Login, did, false, "email", "ann@mail.example", "password", "secret1");
        // With the right password, the service asks whether to associate this device, and the
        // payload reports zero devices already associated.
        assertEquals(EvledexHttpProtocolResponseStatus.AskIfWantsToAssociateDevice, p.responseStatus);
        assertEquals(0, p.payload.get("numOfAssociatedDevices"));
        // Repeating the login with associateDeviceFlag 1 and a device nickname completes it.
        call(p, EvledexHttpProtocolVerb.Login, did, true, "email", "ann@mail.example", "password", "secret1", "associateDeviceFlag", 1, "deviceNickName", "Ann's car");
        assertEquals(EvledexHttpProtocolResponseStatus.Success, p.responseStatus);
    }

    @Test
    public void aReplyWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
        EvledexHttpProtocol genuine = protocol("https://api.navi.example/webservice/");
        assertEquals(EvledexHttpProtocolFinishStatus.Success, call(genuine, EvledexHttpProtocolVerb.RedeemPromoCode, sbNaviApplication.getDeviceID(), true, "promocode", "X1"));
        // The untouched reply carries upgradeFlag 0 and passes verification.
        assertEquals(0, genuine.payload.get("upgradeFlag"));

        // The same reply with upgradeFlag turned to 1 on the way.
        EvledexHttpProtocol p = new EvledexHttpProtocol("https://api.navi.example/webservice/", crypto.encryptionAlgorithm, crypto.signingAlgorithm) {
            @Override
            public void processHttpPostRequestResult(HttpPostRequestResult r) {
                // Edits the percent-encoded upgradeFlag value in the reply body before the parent
                // method processes it.
                r.httpBody = r.httpBody.replace("upgradeFlag%3Dint%3A%2F%2F0", "upgradeFlag%3Dint%3A%2F%2F1");
                super.processHttpPostRequestResult(r);
            }
        };
        // The edited body no longer matches its signature, so the call finishes with Failure and
        // the payload holds no upgradeFlag.
        assertEquals(EvledexHttpProtocolFinishStatus.Failure, call(p, EvledexHttpProtocolVerb.RedeemPromoCode, sbNaviApplication.getDeviceID(), true, "promocode", "X1"));
        assertNull(p.payload.get("upgradeFlag"));
    }

    @Test
    public void licenceActivationAndDeactivationAreRefused() throws Exception {
        EvledexHttpProtocol p = protocol("https://www.licensing.example/webservice/");
        for (EvledexHttpProtocolVerb verb : new EvledexHttpProtocolVerb[] {EvledexHttpProtocolVerb.ActivateLicense, EvledexHttpProtocolVerb.DeactivateLicense}) {
            // Sent with a null device ID and no key; the exchange completes, but for both verbs
            // the service answers Failure with an error message.
            assertEquals(EvledexHttpProtocolFinishStatus.Success, call(p, verb, null, false, "deviceid", "ABCD", "productcode", "ulticarnavi", "editionid", 3, "licensecode", "0000-1111"));
            assertEquals(EvledexHttpProtocolResponseStatus.Failure, p.responseStatus);
            assertNotNull(p.protocolErrorMessage);
        }
    }

    @Test
    public void latestVersionIsTheOneTheServerHolds() throws Exception {
        EvledexHttpProtocol p = protocol("https://www.service.example/webservice/");
        call(p, EvledexHttpProtocolVerb.GetLatestVersion, sbNaviApplication.getDeviceID(), true);
        assertEquals(EvledexHttpProtocolResponseStatus.Success, p.responseStatus);
        // The payload holds the version as an Integer and the download URL and file name as
        // strings; the URL is expected under the same service path.
        assertEquals(23, p.payload.get("version"));
        assertTrue(((String) p.payload.get("downloadurl")).startsWith("https://www.service.example/webservice/download/"));
        assertFalse(((String) p.payload.get("filename")).isEmpty());
    }
}
