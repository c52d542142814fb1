/*
 * Callback fired after each consolidation with the merged segment count and the previous, current
 * and newly added alert ID sets.
 */
package net.evledex.sb4r.models;

import java.util.HashSet;

public interface TrafficAlertTilesListener {
	public void trafficAlertTilesUpdated(TrafficAlertTilesCollection tiles, int segmentsCount, HashSet<Integer> previousAlerts, HashSet<Integer> currentAlerts, HashSet<Integer> alertsAdded);
}
