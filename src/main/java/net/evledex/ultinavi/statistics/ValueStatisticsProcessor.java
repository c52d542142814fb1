package net.evledex.ultinavi.statistics;

public class ValueStatisticsProcessor{
	
	/**
	 * histLen must be positive, because a zero-length history fails on its first push.
	 */
	public ValueStatisticsProcessor(int avgFactor, int histLen){
		
		historyLenght = histLen;
		
		averageFilter = new AlphaFilter(avgFactor);
		fifo = new FIFO(historyLenght);
		
		reset();
	}
	
	@Override
	protected void finalize() throws Throwable {
	     super.finalize();
	     averageFilter = null;
	     fifo = null;
	}
	
	public void resetAverage(){
		averageFilter.reset();
	}
	public void resetMin(){
		// This sentinel makes the first fed value the minimum.
		mMinValue = Float.MAX_VALUE;
	}
	public void resetMax(){
		// This sentinel makes the first fed value the maximum; maxValue shows 0 until then.
		mMaxValue = -(Float.MAX_VALUE);
	}
	public void resetHistory(){
		fifo.empty();
	}
	public void reset(){
		resetAverage();
		resetMin();
		resetMax();
		resetHistory();
	}
	
	// Feed method
	public void feed(float value){
		
		// First check if value is allowed and feed it as mCurrentvalue
		if (value < allowValuesMin){
			// A rejected value still counts: 0 goes into the history and the min/max, but not the
			// average.
			mCurrentValue = 0;
		}else{
			mCurrentValue = value;
		}
		// Then filter value for average
		if (value >= allowValuesMin){
			averageFilter.feed(mCurrentValue);
		}
		// then push value into fifo
		fifo.push(mCurrentValue);
		// then recalculate min & max
		
		if (mCurrentValue > mMaxValue){
			mMaxValue = mCurrentValue;
		}
		if (mCurrentValue < mMinValue){
			mMinValue = mCurrentValue;
		}
	}

	// Query statistics
	public float currentValue() {
		return mCurrentValue;
	}
	public float minValue() {
		return mMinValue;
	}
	public float maxValue() {
		return mMaxValue == -(Float.MAX_VALUE) ? 0 : mMaxValue;
	}
	
	
	private float mCurrentValue;
	private float mMaxValue;
	private float mMinValue;
	
	
	
	// Definitions
	
	// average
	public AlphaFilter averageFilter;
	// history
	private int historyLenght;
	public FIFO fifo;
	// Value filtering
	public float allowValuesMin = -(Float.MAX_VALUE);
	public float allowValuesMax;
	
	
}
