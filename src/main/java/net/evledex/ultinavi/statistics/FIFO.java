/*
 * Fixed-size circular queue of floats. push writes at writePos, pop reads at readPos, and both
 * wrap modulo size. Equal positions can mean either empty or full, so lastOperationWasRead decides
 * which; push and pop set it each time they return. push rejects values outside
 * allowValuesMin..allowValuesMax before touching the buffer.
 */
package net.evledex.ultinavi.statistics;

public class FIFO {
	public FIFO(int maxNumber)
	{
		size = maxNumber;
		data = new float[size];
		empty(); 
	}
	@Override
	protected void finalize() throws Throwable {
	     super.finalize();
	     data = null;
	}
	public void empty()
	{
		readPos = writePos = 0;
		lastOperationWasRead = true;
	}
	public boolean isempty()
	{
		return (readPos == writePos) && (lastOperationWasRead);
	}
	public boolean isfull()
	{
		return (readPos == writePos) && (!lastOperationWasRead);
	}
	
	// Returns false if the value is outside the allowed range
	public boolean push(float v)
	{
		if (v < allowValuesMin) return false;
		if (v > allowValuesMax) return false;
		
		if (!isfull())
		{
			// Push value
			data[writePos] = v;
			writePos = (writePos + 1) % size;
		} else
		if (allowOverwrite)
		{
			// Push value
			data[writePos] = v;
			// Moving readPos as well drops the oldest element, so the count stays at size.
			writePos = (writePos + 1) % size;
			// Advance read pos
			readPos = (readPos + 1) % size;
		}
		
		lastOperationWasRead = false;
		return true;
	}

	// Returns popped value (or zero if empty)
	public float pop()
	{
		float result = 0;
		
		if (!isempty())
		{
			result = data[readPos];
			readPos = (readPos + 1) % this.size;
		}
		
		lastOperationWasRead = true;
		return result;
	}
	
	public int numOfElements()
	{
		if (!isempty())
		{
			int m = writePos - readPos;
			// Empty was ruled out above, so a difference of zero means full. For example, size 4,
			// readPos 3 and writePos 1 give -2 + 4 = 2 elements.
			if (m <= 0) m += size;
			return m;
		}
		else return 0;
	}
	
	public float getElement(int num)
	{
		if (!isempty())
		{
			// num counts from the oldest element and wraps modulo size, so num equal to size gives
			// the oldest element again.
			int thisPos = (readPos + num) % this.size;
			return data[thisPos];
		}
		else return 0;
	}
	
	public int getSize()
	{
		return size;
	}
	
	
	private float data[];
	private int readPos;
	private int writePos;
	private int size;
	
	private boolean lastOperationWasRead;
	
	public float allowValuesMin = -(Float.MAX_VALUE);
	public float allowValuesMax = Float.MAX_VALUE;
	
	public boolean allowOverwrite = false;
}
