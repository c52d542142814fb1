package net.evledex.ultinavi.statistics;

public class AlphaFilter {
	
	private double lambda;
	private double weight;
	
	public double output;
	
	public AlphaFilter(double windowSize)
	{
		this.windowSize = windowSize;
		
		// Calculate lambda
		if(windowSize>0) lambda = (windowSize-1)/(windowSize+1);
		else lambda = 1;
		
		// Weight 1 makes the first fed value the whole output.
		weight = 1;
		output = 0;
	}
	
	public void reset()
	{
		// Calculate lambda
		if(windowSize>0) lambda = (windowSize-1)/(windowSize+1);
		else lambda = 1;
		
		weight = 1;
		output = 0;

	}
	
	// Adds a value to this filter and updates output
	public void feed(double input)
	{
		// AlphaFilter next iteration
		output = (input * weight) + (output * (1 - weight));
		// Weight tends to 2/(windowSize+1); windowSize 3 gives 1, 0.67, 0.57 … 0.5. For windowSize
		// <= 0 it gives 1, 1/2, 1/3: a running mean.
		weight = weight / (lambda + weight);
	}
	
	private double windowSize;

}
