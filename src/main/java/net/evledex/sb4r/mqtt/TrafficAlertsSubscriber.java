package net.evledex.sb4r.mqtt;

import net.evledex.sb4r.models.TrafficAlertTilesListener;

/**
 * Subscribes to the Sb4R live traffic alerts of the tiles around the current position.
 */
public class TrafficAlertsSubscriber {

	public TrafficAlertTilesListener trafficAlertTilesDelegate;
	public TrafficAlertsSubscriberListener trafficAlertsSubscriberDelegate;

	private boolean mStarted = false;
	private boolean mConnected = false;
	private float mLat, mLon;

	public void Start() {
		mStarted = true;
	}

	public void Stop() {
		mStarted = false;
		mConnected = false;
	}

	public boolean isMqttConnected() {
		return mConnected;
	}

	public int getSubscribedSegmentsSize() {
		return 0;
	}

	public void setCurrentPosition(float lat, float lon) {
		mLat = lat;
		mLon = lon;
	}
}
