/*
 * Receives a StatisticsProcessor's update notifications and its reported speed-limit changes.
 */
package net.evledex.ultinavi.dashboard;

public interface StatisticsProcessorListener {
	public void statisticsProcessorUpdated(StatisticsProcessor sender);
	public void statisticsProcessorChangedSpeedLimit(StatisticsProcessor sender, float newSpeedLimit);
}
