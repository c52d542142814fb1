package net.evledex.sb4r.models;

import org.json.JSONException;
import org.json.JSONObject;

public class SegmentInfo {
	public int ID;
	public int TrafficLoadIndex;
	public int ReverseTrafficLoadIndex;
	public boolean RaiseAlertFlag;
	public int LabelID;
	public String Label;
	
	private void reset() {
		ID = 0;
		TrafficLoadIndex = -1;
		ReverseTrafficLoadIndex = -1;
		RaiseAlertFlag = false;
		LabelID = 0;
		Label = null;
	}
	
	public SegmentInfo() { 
		reset();
	}
	
	/**
	 * Keys differ from RoutingSegmentInfo: lowercase "id", and the reverse index sits inside a
	 * nested "rev" object. "lid"/"lbl" carry the road label the traffic alert text shows. Without
	 * "id", every field stays at its default.
	 */
	public SegmentInfo(JSONObject json) { 
		reset();
		
		try {
			ID = json.getInt("id");
			RaiseAlertFlag = json.optBoolean("al", false);
			TrafficLoadIndex = json.optInt("tli", -1);
			LabelID = json.optInt("lid", 0);
			Label = json.optString("lbl", null);
			
			JSONObject rev = json.optJSONObject("rev");
			if (rev != null)
				ReverseTrafficLoadIndex = rev.optInt("tli", -1);
			
		} catch (JSONException e) {
			reset();
		}
	}
}
