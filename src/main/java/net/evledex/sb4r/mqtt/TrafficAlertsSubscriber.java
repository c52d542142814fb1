package net.evledex.sb4r.mqtt;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONArray;
import org.json.JSONException;

import net.evledex.sb4r.models.SegmentInfo;
import net.evledex.sb4r.models.TrafficAlertTile;
import net.evledex.sb4r.models.TrafficAlertTilesCollection;
import net.evledex.sb4r.models.TrafficAlertTilesListener;

/**
 * Subscribes to the Sb4R live traffic alerts of the tiles around the current position.
 * Broker: system property sb4r.mqtt.broker, by default tcp://mqtt.service.example:1883.
 * Topics: one per zoom-17 tile (TrafficAlertTile), "sb4r/tiles/17/<x>/<y>", for the position's
 * tile and the tiles up to TILE_RADIUS around it. Message (retained): the tile's current segments,
 * a JSON array of SegmentInfo objects; each message replaces the tile's previous segments.
 */
public class TrafficAlertsSubscriber implements MqttCallbackExtended {
	private static final String TAG = "Sb4R.Subscriber";
	public static final String BROKER = "tcp://mqtt.service.example:1883";
	public static final int TILE_RADIUS = 1;
	public static final int QOS = 1;

	public TrafficAlertTilesListener trafficAlertTilesDelegate;
	public TrafficAlertsSubscriberListener trafficAlertsSubscriberDelegate;

	private final TrafficAlertTilesCollection tiles = new TrafficAlertTilesCollection();
	private MqttAsyncClient client;
	private String centerKey;

	public static String topic(int tileX, int tileY) {
		return String.format(Locale.US, "sb4r/tiles/%d/%d/%d", TrafficAlertTile.Z, tileX, tileY);
	}

	/** Connects; the tiles are subscribed once connected, and again after each reconnection. */
	public synchronized void Start() {
		if (client != null)
			return;
		try {
			client = new MqttAsyncClient(System.getProperty("sb4r.mqtt.broker", BROKER), MqttAsyncClient.generateClientId(), new MemoryPersistence());
			client.setCallback(this);
			MqttConnectOptions options = new MqttConnectOptions();
			options.setAutomaticReconnect(true);
			final MqttAsyncClient c = client;
			client.connect(options, null, new IMqttActionListener() {
				public void onSuccess(IMqttToken token) { }
				// A failed first connection is not retried: the next Start tries again.
				public void onFailure(IMqttToken token, Throwable e) {
					Log.w(TAG, "connect failed: " + e);
					synchronized (TrafficAlertsSubscriber.this) {
						if (client == c) {
							client = null;
							try {
								c.close();
							} catch (MqttException ce) {
								Log.w(TAG, "close: " + ce);
							}
						}
					}
				}
			});
		} catch (MqttException e) {
			Log.w(TAG, "connect failed: " + e);
			client = null;
		}
	}

	/** Disconnects and drops the tiles, so the map's live traffic clears. */
	public synchronized void Stop() {
		if (client != null) {
			try {
				if (client.isConnected())
					client.disconnect().waitForCompletion(1000);
				client.close(true);
			} catch (MqttException e) {
				Log.w(TAG, "disconnect: " + e);
			}
			client = null;
		}
		tiles.clear();
		centerKey = null;
		consolidate();
		if (trafficAlertsSubscriberDelegate != null)
			trafficAlertsSubscriberDelegate.trafficAlertsSubscriber_MqttConnectionChanged(this, false);
	}

	public synchronized boolean isMqttConnected() {
		return client != null && client.isConnected();
	}

	public synchronized int getSubscribedSegmentsSize() {
		return tiles.Segments.size();
	}

	/** Keeps the subscriptions on the tiles around lat/lon: new ones subscribed, far ones dropped. */
	public synchronized void setCurrentPosition(float lat, float lon) {
		TrafficAlertTile center = new TrafficAlertTile(lat, lon);
		if (center.toKey().equals(centerKey))
			return;
		centerKey = center.toKey();

		boolean dropped = false;
		for (Iterator<TrafficAlertTile> i = tiles.values().iterator(); i.hasNext(); ) {
			TrafficAlertTile tile = i.next();
			if (Math.abs(tile.TileX - center.TileX) > TILE_RADIUS || Math.abs(tile.TileY - center.TileY) > TILE_RADIUS) {
				i.remove();
				dropped = true;
				if (isMqttConnected()) {
					try {
						client.unsubscribe(topic(tile.TileX, tile.TileY));
					} catch (MqttException e) {
						Log.w(TAG, "unsubscribe: " + e);
					}
				}
			}
		}
		for (int x = center.TileX - TILE_RADIUS; x <= center.TileX + TILE_RADIUS; x++) {
			for (int y = center.TileY - TILE_RADIUS; y <= center.TileY + TILE_RADIUS; y++) {
				if (tiles.addTileIfNotAlready(x, y) != null && isMqttConnected())
					subscribe(topic(x, y));
			}
		}
		if (dropped)
			consolidate();
	}

	private void subscribe(String topic) {
		try {
			client.subscribe(topic, QOS);
		} catch (MqttException e) {
			Log.w(TAG, "subscribe: " + e);
		}
	}

	private void consolidate() {
		tiles.delegate = trafficAlertTilesDelegate;
		tiles.consolidateTrafficData();
	}

	@Override
	public void connectComplete(boolean reconnect, String serverURI) {
		synchronized (this) {
			for (TrafficAlertTile tile : tiles.values())
				subscribe(topic(tile.TileX, tile.TileY));
		}
		if (trafficAlertsSubscriberDelegate != null)
			trafficAlertsSubscriberDelegate.trafficAlertsSubscriber_MqttConnectionChanged(this, true);
	}

	@Override
	public void connectionLost(Throwable cause) {
		if (trafficAlertsSubscriberDelegate != null)
			trafficAlertsSubscriberDelegate.trafficAlertsSubscriber_MqttConnectionChanged(this, false);
	}

	/** A tile's segments; a message that is not such a JSON array is ignored. */
	@Override
	public void messageArrived(String topic, MqttMessage message) {
		String[] parts = topic.split("/");
		try {
			JSONArray items = new JSONArray(new String(message.getPayload(), StandardCharsets.UTF_8));
			HashMap<Integer, SegmentInfo> segs = new HashMap<Integer, SegmentInfo>();
			for (int i = 0; i < items.length(); i++) {
				SegmentInfo s = new SegmentInfo(items.getJSONObject(i));
				if (s.ID != 0)
					segs.put(s.ID, s);
			}
			synchronized (this) {
				tiles.updateSegments(Integer.parseInt(parts[3]), Integer.parseInt(parts[4]), segs);
				consolidate();
			}
		} catch (JSONException e) {
			Log.w(TAG, "bad message on " + topic + ": " + e);
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) { }
}
