package net.evledex.sb4r.models;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Predicted traffic per segment ID, as answered by SB4R:GETTRAFFIC.
 */
public class RoutingSegmentInfosCollection extends HashMap<Integer, RoutingSegmentInfo> {

	private static final long serialVersionUID = 4012518437205914112L;

	/**
	 * Replaces the contents with the items of the "segments" array, each a RoutingSegmentInfo
	 * object (keys ID, tli, rtli, as, ras). Items without an ID are skipped.
	 */
	public void loadFromJson(JSONObject json) {
		clear();
		JSONArray segments = json.optJSONArray("segments");
		if (segments == null)
			return;
		for (int i = 0; i < segments.length(); i++) {
			JSONObject item = segments.optJSONObject(i);
			if (item != null && item.has("ID")) {
				RoutingSegmentInfo info = new RoutingSegmentInfo(item);
				put(info.ID, info);
			}
		}
	}
}
