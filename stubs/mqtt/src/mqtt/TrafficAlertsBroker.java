/*
 * Stand-in for the Sb4R live traffic alerts broker that net.evledex.sb4r.mqtt.TrafficAlertsSubscriber
 * connects to: an embedded Moquette MQTT broker on 127.0.0.1 (anonymous, in memory, no telemetry).
 * Topics "sb4r/tiles/17/<x>/<y>" carry a tile's segments as a retained JSON array of SegmentInfo
 * objects: {"id":int,"al":bool,"tli":int,"rev":{"tli":int},"lid":int,"lbl":string}.
 *
 * Start: java -cp <test class path> mqtt.TrafficAlertsBroker [port, default 1883]
 * then each line "<lat> <lon> <JSON array>" on standard input is published to that point's tile.
 */
package mqtt;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttQoS;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Properties;

public class TrafficAlertsBroker {
    private final Server server = new Server();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 1883;
        TrafficAlertsBroker b = start(port);
        System.out.println("traffic alerts broker on tcp://127.0.0.1:" + port);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String[] p = line.trim().split("\\s+", 3);
            if (p.length == 3) System.out.println(b.publish(Double.parseDouble(p[0]), Double.parseDouble(p[1]), p[2]));
        }
    }

    public static TrafficAlertsBroker start(int port) throws Exception {
        Properties p = new Properties();
        p.setProperty("host", "127.0.0.1");
        p.setProperty("port", String.valueOf(port));
        p.setProperty("allow_anonymous", "true");
        p.setProperty("persistence_enabled", "false");
        p.setProperty("telemetry_enabled", "false");
        TrafficAlertsBroker b = new TrafficAlertsBroker();
        b.server.startServer(new MemoryConfig(p));
        return b;
    }

    public void stop() {
        server.stopServer();
    }

    /** Publishes the segments (retained) to the zoom-17 tile of lat/lon; returns the topic. */
    public String publish(double lat, double lon, String segments) {
        // the linear zoom-17 grid of the app's TrafficAlertTile
        String topic = String.format(Locale.US, "sb4r/tiles/17/%d/%d",
                (int) Math.floor((lon + 180.0) * (1 << 17) / 360.0), (int) Math.floor((lat + 90.0) * (1 << 17) / 180.0));
        server.internalPublish(MqttMessageBuilders.publish().topicName(topic).retained(true).qos(MqttQoS.AT_LEAST_ONCE)
                .payload(Unpooled.copiedBuffer(segments, StandardCharsets.UTF_8)).build(), "stand-in");
        return topic;
    }
}
