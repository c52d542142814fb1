/*
 * Per-segment routing traffic state, with forward and reverse load index and average speed, read
 * from short JSON keys, plus a static table that turns a load index into a speed multiplier.
 */
package net.evledex.sb4r.models;

import org.json.JSONException;
import org.json.JSONObject;

public class RoutingSegmentInfo {
	public int ID;
	
	public int TrafficLoadIndex;
	public int ReverseTrafficLoadIndex;
	
	public double AverageSpeed;
	public double ReverseAverageSpeed;
	
	private void reset() {
		ID = 0;
		TrafficLoadIndex = -1;
		ReverseTrafficLoadIndex = -1;
		AverageSpeed = 0.1;
		ReverseAverageSpeed = 0.1;
	}
	
	public RoutingSegmentInfo() { 
		reset();
	}
	
	public RoutingSegmentInfo(JSONObject json) {
		reset();
		
		try {
			ID = json.getInt("ID");
			TrafficLoadIndex = json.optInt("tli", -1);
			ReverseTrafficLoadIndex = json.optInt("rtli", -1);
			AverageSpeed = json.optDouble("as", 0.1);
			ReverseAverageSpeed = json.optDouble("ras", 0.1);
		} catch (JSONException e) {
			// A missing or non-integer "ID" makes getInt throw, and reset() then drops any fields
			// already read.
			reset();
		}
	}
	
	/**
	 * Indexes 1 to 4 slow speed from 0.65 down to 0.1; any other value, including the -1 default,
	 * gives 1.0.
	 */
	public static double speedFactor(int tli) {
		switch (tli) {
		case 1: return 0.65;
		case 2: return 0.45;
		case 3: return 0.25;
		case 4: return 0.1;
		default: return 1.0;
		}
	}
}
