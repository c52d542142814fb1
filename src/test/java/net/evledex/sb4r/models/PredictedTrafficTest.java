/*
 * Registers a user with the test web service, asks it for predicted traffic over a tile range on
 * day 1, slot 8, and loads the JSON result into sbNaviApplication.routingSegmentInfos and the
 * native routing data. The call helper builds one protocol call from flat key/value pairs, sends
 * it, and pumps the main looper until the call's delegate fires. Both requests go through it. The
 * crypto pair must be filled by getCryptoAlgorithms before the first call, because each call reads
 * its two algorithms when the protocol object is built.
 */
package net.evledex.sb4r.models;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolResponseStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.util.JNIBridge;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webservice.WebServiceStandIn;

// SB4R:GETTRAFFIC as MainActivity.routeWayPointsList sends it, answered by the web service stand-in
// from stubs/webservice/traffic.json, into routingSegmentInfos as processSb4RRoutingTrafficData loads it.
@RunWith(RobolectricTestRunner.class)
public class PredictedTrafficTest {
    /**
     * A fresh folder for each test, used as the data root of the web service started at 53, so
     * registrations from one run are not seen by the next.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();
    private final CryptoAlgorithmsPair crypto = new CryptoAlgorithmsPair();

    /**
     * kv alternates key and value. An Integer value uses the int overload of addParameter, and any
     * other value is cast to String, so another type throws ClassCastException. An odd count of
     * items fails on kv[i + 1].
     */
    private EvledexHttpProtocol call(EvledexHttpProtocolVerb verb, String did, boolean key, Object... kv) throws Exception {
        EvledexHttpProtocol p = new EvledexHttpProtocol("https://www.service.example/webservice/", crypto.encryptionAlgorithm, crypto.signingAlgorithm);
        for (int i = 0; i < kv.length; i += 2) {
            if (kv[i + 1] instanceof Integer) p.addParameter((String) kv[i], (Integer) kv[i + 1]);
            else p.addParameter((String) kv[i], (String) kv[i + 1]);
        }
        // A one-element array, so the lambda can set it while the captured variable stays
        // effectively final.
        boolean[] done = {false};
        // The delegate only marks completion. The outcome is read afterwards from p.responseStatus
        // and p.payload.
        p.delegate = (o, v, s) -> done[0] = true;
        p.sendCallWithVerb(verb, did, key);
        // Waits at most 30 s, idling the main looper every 10 ms so that callbacks posted to it
        // can run. On timeout p is still returned, and the caller's status assertion then fails.
        for (long end = System.currentTimeMillis() + 30000; !done[0] && System.currentTimeMillis() < end; Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        return p;
    }

    @Test
    public void theWeekdayRushHourTrafficOfTheSampleMapReachesRoutingSegmentInfos() throws Exception {
        // Stopped in the finally block, so a failed assertion does not leave the server running
        // for later tests.
        WebServiceStandIn server = WebServiceStandIn.start(data.getRoot());
        try {
            sbNaviApplication.getCryptoAlgorithms(crypto);
            // The traffic request carries the same email and password, so the account must exist
            // first. The registration's own status is not checked.
            call(EvledexHttpProtocolVerb.Registration, null, false, "email", "ann@mail.example", "password", "secret1", "nickname", "Ann");
            // The lower corner gives the from indices and the upper corner the to indices of the
            // tile range sent below.
            TrafficAlertTile min = new TrafficAlertTile(43.9990, 10.9990), max = new TrafficAlertTile(44.0040, 11.0080);
            // Index 3 holds the password value (0 "email", 1 its value, 2 "password", 3 its
            // value), which 72 overwrites.
            Object[] request = {"email", "ann@mail.example", "password", "secret1", "map_id", "ITSMP", "map_version", "1",
                    "tile_x_from", min.TileX, "tile_x_to", max.TileX, "tile_y_from", min.TileY, "tile_y_to", max.TileY,
                    "day_of_week", 1, "slot_number", 8};
            EvledexHttpProtocol p = call(EvledexHttpProtocolVerb.Sb4rGetTraffic, sbNaviApplication.getDeviceID(), true, request);
            assertEquals(EvledexHttpProtocolResponseStatus.Success, p.responseStatus);

            // The result comes back as a JSON string inside the payload and is parsed before
            // loading.
            sbNaviApplication.routingSegmentInfos.loadFromJson(new JSONObject((String) p.payload.get("result")));
            JNIBridge.setRoutingTrafficData(new ArrayList<RoutingSegmentInfo>(sbNaviApplication.routingSegmentInfos.values()));
            // Monday 8:00: the all-day segments and Main Street's morning peak, not Saturday's
            assertEquals(new HashSet<>(Arrays.asList(23, 24, 25, 6, 7)), sbNaviApplication.routingSegmentInfos.keySet());
            RoutingSegmentInfo main = sbNaviApplication.routingSegmentInfos.get(6);
            assertEquals(3, main.TrafficLoadIndex);
            // A delta of 0 requires the exact value.
            assertEquals(20.0, main.ReverseAverageSpeed, 0);

            // Reuses the array, so only the password differs from the successful request.
            request[3] = "wrong!";
            assertEquals(EvledexHttpProtocolResponseStatus.Failure, call(EvledexHttpProtocolVerb.Sb4rGetTraffic, sbNaviApplication.getDeviceID(), false, request).responseStatus);
        } finally {
            server.stop();
        }
    }
}
