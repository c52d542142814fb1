/*
 * Gathers speed and altitude statistics from GPS fixes. feed() keeps a copy of the fix, converts
 * its speed from m/s to km/h, passes speed and altitude to the two value processors held by gsp,
 * adds the time frame to four running-time counters and then notifies every listener twice: first
 * as updated, then with a speed limit of 0. In demo mode a handler-driven tick chain feeds a
 * random fix about once a second. Each reset method clears one statistic and, for mean and
 * maximum, restarts its counter and start time.
 */
package net.evledex.ultinavi.dashboard;

import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Random;

import net.evledex.ultinavi.statistics.GpsStatisticsProcessor;
import net.evledex.ultinavi.statistics.ValueStatisticsProcessor;

public class StatisticsProcessor 
{
	/**
	 * Notified in list order on the caller's thread of feed(); demo ticks call feed() on the
	 * handler's thread.
	 */
	public ArrayList<StatisticsProcessorListener> delegates;
	
	public Date currentTime;
	/**
	 * Stored as passed to feed(); demo ticks pass -1 for both.
	 */
	public double travelTime, timeToDestination;
	
	/**
	 * Lets the anonymous tick Runnable call onTick().
	 */
	private final StatisticsProcessor self;
	
	private boolean mDemoMode;
	
	/**
	 * One m/s is 3.6 km/h.
	 */
	private final double   METERSPERSECOND_TO_KMPH = 3.6;
	
	public GpsStatisticsProcessor gsp = null;
	
	/**
	 * Copy of the last fed location, or null when null was fed.
	 */
	public Location        lastGPSlocation = null;
	
	/**
	 * Wall-clock time of the matching reset; feed() never changes these, unlike the running-time
	 * counters.
	 */
	public Date            startedTimeMeanSpeed, startedTimeMaxSpeed;
	public Date            startedTimeMeanAltitude, startedTimeMaxAltitude;

	
	// Running time counters, advanced by each feed's time frame.
	private double          acceleratedSecondsMeanSpeed, acceleratedSecondsMaxSpeed;
	private double          acceleratedSecondsMeanAltitude, acceleratedSecondsMaxAltitude;

	
	/**
	 * Flipped only by demo ticks.
	 */
	private boolean speedLimitActive;
	
	/**
	 * Bound to the constructing thread's looper; setDemoMode() removes everything posted to it.
	 */
	private final Handler tickHandler = new Handler();
	
	/**
	 * Exclusive upper bounds for random demo values: speed in km/h, altitude, and heading in
	 * degrees.
	 */
	public double maxSimulSpeed;
	public double maxSimulAltitude;
	public double maxSimulHeading;
	
	private Random randomGenerator;

	
	//***********************************************************************************************************
	public StatisticsProcessor(int speedCapacity, int altitudeCapacity)
	{
		super();
		
		self = this;
		gsp = new GpsStatisticsProcessor(speedCapacity, altitudeCapacity);
		gsp.speedProcessor.fifo.allowOverwrite = true;
		gsp.altitudeProcessor.fifo.allowOverwrite = true;
		
		lastGPSlocation = null;
		delegates = new ArrayList<StatisticsProcessorListener>();
		
		randomGenerator = new Random();
		
		maxSimulSpeed = 160.0;
		maxSimulAltitude = 1000.0;
		maxSimulHeading = 360;
		
		// reset() calls into gsp, so it must stay after gsp is created.
		reset();		
	}

	//****************************************************************************************
	private  void performOnTickAfter(double seconds)
    {
         Handler aHandler = tickHandler;
         Runnable aNewRunnable = new Runnable() {
              public void run(){
            	  self.onTick();
              }

         };
         // Delay converted to truncated milliseconds.
         aHandler.postDelayed(aNewRunnable, (long)(seconds * 1000.0));
    }
    //****************************************************************************************
    private void onTick()
    {
    	// It's a tick for the simulator, generate values
    	if (demoMode() == false) return;
    	
		
		// Drawn in km/h and divided by 3.6 because feed() multiplies by 3.6 again: 0.5 gives 80
		// km/h, about 22.2 m/s, which is fed back as 80 km/h.
		double speed = randomGenerator.nextDouble() * maxSimulSpeed / METERSPERSECOND_TO_KMPH;
		double altitude = randomGenerator.nextDouble() * maxSimulAltitude;
		double heading = randomGenerator.nextDouble() * maxSimulHeading;
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setSpeed((float)speed);
		location.setAltitude((float)altitude);
		location.setBearing((float)heading);
		Date now = new Date();
		location.setTime(now.getTime());
		
		
		// A time frame of 1 second matches the one-second tick interval.
		feed(location, now, -1, -1, 1);
	
		
		// Simulate speed limits switching on and off
		if (randomGenerator.nextDouble() > 0.75) 
		{
			boolean fOldSpeedLimitActive = speedLimitActive;
			speedLimitActive = !speedLimitActive;
			if (fOldSpeedLimitActive == false)
			{
				int index = randomGenerator.nextInt(12);
			}

			Iterator<StatisticsProcessorListener> it = delegates.iterator();
			while (it.hasNext()) 
       		{
       			StatisticsProcessorListener delegate = it.next();
       			// Listeners receive 0 whether the simulated limit went on or off.
       			delegate.statisticsProcessorChangedSpeedLimit(this, 0f);
       		}
		}
		performOnTickAfter(1.0);

	}
	public boolean demoMode()
	{
		return mDemoMode;
	}

	/**
	 * Cancels any pending tick; turning demo mode on starts a single new tick chain.
	 */
	public void setDemoMode(boolean fDemoMode)
	{
		mDemoMode = fDemoMode;
		// Clears all pending ticks so that repeated calls never leave two chains running.
		tickHandler.removeCallbacksAndMessages(null);
		if (mDemoMode == true)
    		performOnTickAfter(0.1);     
	}

	private Location locationDeepCopy(Location srcLocation)
	{
		
		Location ret = null;
		if (srcLocation != null)
		{
			// The copy constructor duplicates the fields, so later changes to the caller's
			// Location don't reach lastGPSlocation; null stays null.
			ret = new Location(srcLocation);
					
		}
		return ret;
	}

	public void feed(Location loc, Date curDate, double tTime, double tTimeToDestination, double tTimeFrame) 
	{
		lastGPSlocation = null;
		lastGPSlocation = locationDeepCopy(loc);
		
		currentTime = curDate;
		travelTime = tTime;
		timeToDestination = tTimeToDestination;

		// With a null location no values are fed, but the counters still advance and listeners are
		// still notified.
		if (loc != null)
		{
			gsp.speedProcessor.feed(
					(float)(loc.getSpeed() * METERSPERSECOND_TO_KMPH));
			
			gsp.altitudeProcessor.feed(
					(float)loc.getAltitude());

		}
		
		// The time frame is the seconds since the previous feed (replay-accelerated in replays).
       	acceleratedSecondsMaxSpeed += tTimeFrame;
		acceleratedSecondsMeanSpeed += tTimeFrame;
		acceleratedSecondsMaxAltitude += tTimeFrame;
		acceleratedSecondsMeanAltitude += tTimeFrame;

		
		// ArrayList iterators are fail-fast, so adding or removing a listener from inside a
		// callback throws ConcurrentModificationException.
		Iterator<StatisticsProcessorListener> it = delegates.iterator();
		while (it.hasNext()) 
		{
			StatisticsProcessorListener delegate = it.next();
			delegate.statisticsProcessorUpdated(this);
		}

		// Runs only after every listener has had its update call.
		it = delegates.iterator();
		while (it.hasNext()) 
		{
			StatisticsProcessorListener delegate = it.next();
			delegate.statisticsProcessorChangedSpeedLimit(this, 0f);
		}

	}


	public void reset()
	{
		resetAverageSpeed();
		resetMaximumSpeed();
		// History resets touch neither running-time counters nor start times.
		resetHistorySpeed();
		resetAverageAltitude();
		resetMaximumAltitude();
		resetHistoryAltitude();
	}
	public void resetAverageSpeed() {
		gsp.speedProcessor.resetAverage();
		// The average, its counter and its start time are reset together so that the running time
		// matches the span the mean covers.
		acceleratedSecondsMeanSpeed = 0;
		startedTimeMeanSpeed = new Date();
	}
	public void resetMaximumSpeed() {
		gsp.speedProcessor.resetMax();
		acceleratedSecondsMaxSpeed = 0;
		startedTimeMaxSpeed = new Date();
	}
	public void resetHistorySpeed() {
		gsp.speedProcessor.resetHistory();
	}
	public void resetAverageAltitude() {
		gsp.altitudeProcessor.resetAverage();
		acceleratedSecondsMeanAltitude = 0;
		startedTimeMeanAltitude		    = new Date();
	}
	public void resetMaximumAltitude() {
		gsp.altitudeProcessor.resetMax();
		acceleratedSecondsMaxAltitude = 0;
		startedTimeMaxAltitude = new Date();
	}
	public void resetHistoryAltitude() {
		gsp.altitudeProcessor.resetHistory();
	}


	/**
	 * Sums of the fed time frames since each reset, in seconds.
	 */
	public double runningTimeMeanSpeed()  {return acceleratedSecondsMeanSpeed;}
	public double runningTimeMaxSpeed()   {return acceleratedSecondsMaxSpeed;}

	public double runningTimeMeanAltitude(){return acceleratedSecondsMeanAltitude;}
	public double runningTimeMaxAltitude() {return acceleratedSecondsMaxAltitude;}	
	
	
	/**
	 * Return the processor instances held by gsp, so callers see live values.
	 */
	public ValueStatisticsProcessor speedProcessor() {return gsp.speedProcessor;}
	public ValueStatisticsProcessor altitudeProcessor() {return gsp.altitudeProcessor;}

	
}
