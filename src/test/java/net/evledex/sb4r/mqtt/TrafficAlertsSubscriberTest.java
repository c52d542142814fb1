/*
 * Runs the traffic alert subscriber against a local MQTT broker on a free port, which is passed to
 * the subscriber through a system property. The first test starts the subscriber at a position and
 * checks two things: a segment published to that position's tile reaches the tiles delegate with
 * its label, and one published two tiles away is not the first to arrive. Stop empties the
 * subscribed segments. The second test goes through the main screen and a GPS fix instead, and
 * expects the alert dialog. Each test stops the subscriber and then the broker in finally.
 */
package net.evledex.sb4r.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import mqtt.TrafficAlertsBroker;
import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.sb4r.models.TrafficAlertTilesCollection;
import net.evledex.testing.Screens;
import net.evledex.testing.Start;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// TrafficAlertsSubscriber -> TrafficAlertTilesCollection -> delegate, against the broker stand-in
// (stubs/mqtt) reached by the host name the subscriber uses (stubs/webservice/hosts).
@RunWith(RobolectricTestRunner.class)
public class TrafficAlertsSubscriberTest {
    /** The broker stand-in on a free port, which the subscriber is pointed at. */
    private static TrafficAlertsBroker startBroker() throws Exception {
        // Binding port 0 picks a free port. try-with-resources closes the socket before the broker
        // binds the same port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        // Set before the broker starts and before either test creates or starts a subscriber.
        System.setProperty("sb4r.mqtt.broker", "tcp://mqtt.service.example:" + port);
        return TrafficAlertsBroker.start(port);
    }

    @Test
    public void aSegmentPublishedToThePositionsTileReachesTheDelegateWithItsLabel() throws Exception {
        TrafficAlertsBroker broker = startBroker();
        TrafficAlertsSubscriber subscriber = new TrafficAlertsSubscriber();
        try {
            LinkedBlockingQueue<String> updates = new LinkedBlockingQueue<>();
            // Only the added set is used. Each added id becomes one queue entry of the form "id
            // label".
            subscriber.trafficAlertTilesDelegate = (TrafficAlertTilesCollection tiles, int count, HashSet<Integer> prev, HashSet<Integer> cur, HashSet<Integer> added) -> {
                for (Integer id : added) updates.add(id + " " + tiles.Segments.get(id).Label);
            };
            LinkedBlockingQueue<Boolean> connection = new LinkedBlockingQueue<>();
            subscriber.trafficAlertsSubscriberDelegate = (sub, connected) -> connection.add(connected);
            // a far tile (two tiles east) is not subscribed; the position's own tile is
            broker.publish(44.0010, 11.0015 + 2 * 360.0 / (1 << TrafficAlertTile.Z), "[{\"id\":8,\"al\":true,\"tli\":4,\"lid\":2,\"lbl\":\"Far Road\"}]");
            subscriber.setCurrentPosition(44.0010f, 11.0015f);
            subscriber.Start();
            // poll returns null after 10 s without a connection event, and assertEquals(true,
            // null) then fails.
            assertEquals(true, connection.poll(10, TimeUnit.SECONDS));
            assertTrue(subscriber.isMqttConnected());
            broker.publish(44.0010, 11.0015, "[{\"id\":6,\"al\":true,\"tli\":3,\"rev\":{\"tli\":2},\"lid\":1,\"lbl\":\"Main Street\"},{\"id\":7,\"tli\":1}]");
            // The first entry must be segment 6, so segment 8 from the far tile must not have been
            // delivered before it.
            assertEquals("6 Main Street", updates.poll(10, TimeUnit.SECONDS));
            // Counts both segments of the message, 6 and 7, although the delegate's first entry
            // named only 6.
            assertEquals(2, subscriber.getSubscribedSegmentsSize());
        } finally {
            subscriber.Stop();
            broker.stop();
        }
        // Checked after Stop in finally, so Stop must clear the subscribed segments.
        assertEquals(0, subscriber.getSubscribedSegmentsSize());
    }

    @Test
    public void withTheSettingOnFromTheStartAnAlertForTheFixTileShowsOnTheMainScreen() throws Exception {
        TrafficAlertsBroker broker = startBroker();
        try {
            Start.mainScreen();
            // The fix comes before the publish, so the tile for this position is already known
            // when the message arrives.
            Start.gpsFix(44.0010, 11.0015, 0, 0);
            broker.publish(44.0010, 11.0015, "[{\"id\":6,\"al\":true,\"tli\":3,\"lid\":1,\"lbl\":\"Main Street\"}]");
            Screens.waitFor(() -> Screens.dialog() != null && Screens.message().equals("Traffic alert for road Main Street"));
        } finally {
            // The main screen's subscriber lives in a static field, so it is stopped here and does
            // not outlive the test.
            sbNaviApplication.trafficAlertsSubscriber.Stop();
            broker.stop();
        }
    }
}
