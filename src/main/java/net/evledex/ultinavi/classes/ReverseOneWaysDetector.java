/*
 * Collects road-match results that show travel against an edge's direction at speed, and
 * accumulates them per start edge in edgeStatistics. Each call to feed first runs housekeeping: an
 * edge unvisited for more than 30 seconds is dropped, and before that it records one info point at
 * the average of its positions, if it has at least five samples and its ID is not yet in
 * submittedEdgeIds. That list is rebuilt at construction by scanning the current recording and
 * every recording file for info points with the same main type and sub-info 1. An edge found there
 * is not recorded again.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import net.evledex.ultinavi.datamodels.EvledexPoint;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class ReverseOneWaysDetector {
	/**
	 * Main type written by submit and matched in addSubmittedEdgesFromDataFile; the two uses must
	 * agree for earlier records to be recognised.
	 */
	private static final int SBDATA_MAINTYPE = 402;
	
	/**
	 * Compared with currentSpeed in feed, in that field's unit; slower results are ignored.
	 */
	private static final double SPEED_THRESHOLD = 10.0;
	/**
	 * An item whose last visit is more than this many seconds old is submitted and removed by
	 * houseKeeping.
	 */
	private static final long KEEP_ENTRIES_SECONDS = 30;
	private static final int REQUIRE_MIN_POINTS = 5;
	
	/**
	 * Shared by every EdgeStatisticsItem through the enclosing instance; submit both reads and
	 * appends to it.
	 */
	private final ArrayList<Integer> submittedEdgeIds = new ArrayList<Integer>();
	
	public class EdgeStatisticsItem {
		private int edgeID = 0;
		private Date lastVisited = null;
		private int counter = 0;
		private double accLat = 0.0;
		private double accLon = 0.0;

		public EdgeStatisticsItem(int edgeID) 
		{
			this.edgeID = edgeID;
		}

		public int getEdgeID() { return this.edgeID; }
		public Date getLastVisited() { return this.lastVisited; }
		public int getCounter() { return this.counter; }
		
		private boolean meets_requirements() {
			return (this.counter >= REQUIRE_MIN_POINTS);
		}

		/**
		 * Each call adds one sample: counter and both coordinate sums grow together so that submit
		 * can average them, and lastVisited takes the current time.
		 */
		public void updateLastVisited(double fixedPointLat, double fixedPointLon) 
		{
			lastVisited = new Date();
			counter++;
			accLat += fixedPointLat;
			accLon += fixedPointLon;
		}
		
		/**
		 * Returns Long.MAX_VALUE when either date is null, so such an item counts as stale; e.g. a
		 * 31000 ms gap gives 31 seconds, which exceeds the 30-second limit.
		 */
		public long getSecondsSinceLastVisit(Date today) 
		{
			long seconds = Long.MAX_VALUE;
			
			if ((lastVisited != null) && (today != null))
			{
				long diff = today.getTime() - lastVisited.getTime();
				seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
			}
			return seconds;
		}
		
		public void submit() 
		{
			// The zero check also keeps the averaging division below from dividing by zero.
			if (counter == 0) return;
			if (!meets_requirements()) return;
			if (submittedEdgeIds.contains(this.edgeID)) return;
			
			// record the averaged position of all visits on this edge
			Location loc = new Location(LocationManager.GPS_PROVIDER);
			
			loc.setTime( (new Date()).getTime());
			loc.setLatitude(accLat / counter);
			loc.setLongitude(accLon / counter);
			
			// Stored as decimal text with sub-info 1; addSubmittedEdgesFromDataFile parses it back
			// and skips a parsed value of 0.
			String str = String.format("%d", this.edgeID);
			sbNaviApplication.evledexDataRecorder.recordInfoPoint(loc, SBDATA_MAINTYPE, 1, 0, str);
			submittedEdgeIds.add(this.edgeID);
		}

	}
	
	
	public class EdgeStatisticsCollection extends HashMap<Integer, EdgeStatisticsItem> 
	{
		
		public void houseKeeping() 
		{
			ArrayList<Integer> deleteKeys = new ArrayList<Integer>();
			Date today = new Date();
			
			// Keys are collected and removed in a second loop, because removing from a HashMap
			// while iterating its entrySet throws ConcurrentModificationException.
			for (Entry<Integer, EdgeStatisticsItem> entry : this.entrySet()) 
			{
				Integer k = entry.getKey();
				EdgeStatisticsItem v = entry.getValue();
				
				// The comparison is strict, so an entry exactly 30 seconds old is kept until a
				// later call.
				if (v.getSecondsSinceLastVisit(today) > KEEP_ENTRIES_SECONDS)
				{
					// submit
					v.submit();
					// mark for deletion
					deleteKeys.add(k);
				}
			}
			
			// delete stale entries
			for (Integer k: deleteKeys) 
			{
				this.remove(k);
			}
		}

		/**
		 * Gets the item for the result's start edge, creating and storing it on the first visit,
		 * then adds this position to it.
		 */
		public void submit(RoadMatchResult result) 
		{
			EdgeStatisticsItem item;
			
			if (this.containsKey(result.startEdge)) 
			{ 
				// retrieve
				item = this.get(result.startEdge);
			}
			else 
			{
				// create
				item = new EdgeStatisticsItem(result.startEdge);
				this.put(result.startEdge, item);
			}
			
			// submit
			item.updateLastVisited(result.fixedPointLat, result.fixedPointLon);
		}
	
	}
	
	
	private final EdgeStatisticsCollection edgeStatistics = new EdgeStatisticsCollection();
	
	
	public ReverseOneWaysDetector()
	{
		this.cacheSubmittedEdges();
	}
	
	private void addSubmittedEdgesFromDataFile(EvledexRecorderData dataFile) 
	{
		for (EvledexPoint pt: dataFile.getDataPoints()) 
		{
			if ( (pt.entryType == EvledexPoint.EvledexLogEntryType.Info) 
					&& (pt.mainInfo == SBDATA_MAINTYPE) && (pt.subInfo == 1))
			{
				// A text that fails to parse yields 0 and is skipped.
				int edgeID = SbUtils.parseInteger(pt.text, 0);
				if (edgeID != 0) 
				{
					this.submittedEdgeIds.add(edgeID);
				}
			}
		}
	}
	
	public void cacheSubmittedEdges()
	{
		// Clearing first keeps repeated calls from adding the same IDs again.
		this.submittedEdgeIds.clear();
		
		// scan all recording files
		sbNaviApplication.evledexDataRecorder.forceRereadCurrentFile();
		addSubmittedEdgesFromDataFile(sbNaviApplication.evledexDataRecorder.getCurrentFile());
		
		for (EvledexRecorderData d: sbNaviApplication.evledexDataRecorder.getRecordingFiles()) 
		{
			addSubmittedEdgesFromDataFile(d);
		}
	}

	public void feed(RoadMatchResult result) 
	{
		// submit and drop stale entries
		this.edgeStatistics.houseKeeping();
		
		// Housekeeping above still runs for a rejected result, so stale edges are flushed even
		// while nothing qualifies.
		if ( (result.flagFixed == 0) // not fixed 
				|| (result.isReverse == 0) // heading forward 
				|| (result.currentSpeed < SPEED_THRESHOLD) // too slow to tell
			) return;

		// we're good to go
		this.edgeStatistics.submit(result);
		
	}
	
}
