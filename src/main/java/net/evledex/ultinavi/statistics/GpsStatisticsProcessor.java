/*
 * Pairs two ValueStatisticsProcessor instances built with the same averaging window and history
 * length, one for speed and one for altitude.
 */
package net.evledex.ultinavi.statistics;

public class GpsStatisticsProcessor{

	public GpsStatisticsProcessor(int avgFactor, int histLen)
	{
		speedProcessor = new ValueStatisticsProcessor(avgFactor, histLen);
		// Values are clamped only for speed; altitude keeps the default limits, which allow
		// negatives.
		speedProcessor.fifo.allowValuesMin = 0;
		speedProcessor.allowValuesMin = 0;
		altitudeProcessor = new ValueStatisticsProcessor(avgFactor, histLen);
	}
	
	@Override
	protected void finalize() throws Throwable {
	     super.finalize();
	     speedProcessor = null;
	     altitudeProcessor = null;
	}

	
	public ValueStatisticsProcessor speedProcessor;
	public ValueStatisticsProcessor altitudeProcessor;

}
