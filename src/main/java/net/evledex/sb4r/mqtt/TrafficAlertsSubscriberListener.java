package net.evledex.sb4r.mqtt;

/**
 * Told when the subscriber's broker connection comes up or goes down; may be called from any thread.
 */
public interface TrafficAlertsSubscriberListener {
	public void trafficAlertsSubscriber_MqttConnectionChanged(TrafficAlertsSubscriber subscriber, boolean connected);
}
