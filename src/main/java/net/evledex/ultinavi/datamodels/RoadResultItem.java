/*
 * Holds one road search result and formats it for display. Distances become metre or kilometre
 * strings, and the angle becomes one of eight compass abbreviations or arrow icons. getTitleForPin
 * combines the title, the nearest regions and the midpoint coordinates into styled text. The full
 * constructor also maps the integer search type to a MapSearchTypes value.
 */
package net.evledex.ultinavi.datamodels;

import android.text.Html;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;

public class RoadResultItem {
	public String title;
	/**
	 * Package-private; outside the package, distance is reachable only through getDistanceString.
	 */
	double distance;
	/**
	 * Treated as radians: the formatters wrap it into the range 0 to 2π before picking a
	 * direction.
	 */
	double angle;
	public String nearestRegion1;
	public double nearestDistance1;
	public String nearestRegion2;
	public double nearestDistance2;
	public double midPointLon;
	public double midPointLat;
	public Boolean checked;
	public Object userControl;
	public int displayIndex;
	
	public int searchType;
	public UserSettings.MapSearchTypes mapSearchType = UserSettings.MapSearchTypes.None;
	public int poiSubtype = 0;
	
	// If we have performed a AddressPOI search, these values
	// will be filled too
	public int closestNode_nodeID = -1;
	public int closestNode_edgeID = -1;
	
	private final static String[] orientationAbbreviations = {"N","NE","E","SE","S","SW","W","NW"};
	private static final int[] orientationImages = { R.drawable.icon_arrow_blue_0, R.drawable.icon_arrow_blue_1, R.drawable.icon_arrow_blue_2, R.drawable.icon_arrow_blue_3,
		R.drawable.icon_arrow_blue_4, R.drawable.icon_arrow_blue_5, R.drawable.icon_arrow_blue_6, R.drawable.icon_arrow_blue_7};
	
	public RoadResultItem () {
		title = null;
		distance = 0.0f;
		angle = 0.0f;
		nearestRegion1 = null;
		nearestDistance1 = 0.0f;
		nearestRegion2 = null;
		nearestDistance2 = 0.0f;
		midPointLon = 0.0f;
		midPointLat = 0.0f;
		checked = false;
		userControl = null;
		displayIndex=-1;
		closestNode_nodeID = -1;
		closestNode_edgeID = -1;
		mapSearchType = UserSettings.MapSearchTypes.None;
	}
	
	public RoadResultItem (String aTitle, double aDistance, double anAngle, 
			String aNearestRegion1, double aNearestDistance1, 
			String aNearestRegion2, double aNearestDistance2,
			double aMidPointLon, double aMidPointLat,
			int _closestNode_nodeID, int _closestNode_edgeID,
			int _searchType, int _poiSubtype) {
		title = aTitle;
		distance = aDistance;
		angle = anAngle;
		nearestRegion1 = aNearestRegion1;
		nearestDistance1 = aNearestDistance1;
		nearestRegion2 = aNearestRegion2;
		nearestDistance2 = aNearestDistance2;
		midPointLon = aMidPointLon;
		midPointLat = aMidPointLat;
		checked = false;
		userControl = null;
		displayIndex=-1;
		closestNode_nodeID = _closestNode_nodeID;
		closestNode_edgeID = _closestNode_edgeID;
		searchType = _searchType;
		poiSubtype = _poiSubtype;
		mapSearchType = UserSettings.MapSearchTypes.FromInt(searchType);
	}
	
	/**
	 * Values above 900 switch to whole kilometres. For example, 1600 gives "2km" and 950 gives
	 * "1km", while 900 itself stays "900m".
	 */
	public String getDistanceString() {
		if (distance>900)
			return String.format("%.0fkm", (double)Math.round(distance/1000)); else
			return String.format("%.0fm", distance);
	}
	
	public String getNearestDistance1String() {
		if (nearestDistance1>900)
			return String.format("%.0fkm", (double)Math.round(nearestDistance1/1000)); else
			return String.format("%.0fm", nearestDistance1);
	}

	public String getNearestDistance2String() {
		if (nearestDistance2>900)
			return String.format("%.0fkm", (double)Math.round(nearestDistance2/1000)); else
			return String.format("%.0fm", nearestDistance2);
	}
	
	public String getAngleString () {
		double x = angle;
		
		while (x > (2*Math.PI)) x -= 2*Math.PI;
		while (x < 0) x += 2*Math.PI;
		
		// The angle is counted in sixteenths of a circle, and adjacent pairs are merged so each
		// sector is centred on its direction. For 0.5 rad: 0.5/0.3927 = 1.27, floor 1, (1+1)/2 =
		// 1, giving "NE". For 6.2 rad: floor 15, (15+1)/2 = 8, and 8 % 8 = 0, giving "N".
		int aIndex = (int)Math.floor((Math.floor(x/(Math.PI/8.0f))+1.0f)/2.0f) % 8;
		
		return orientationAbbreviations[aIndex];
	}

	public int getAngleImageRes () {
		double x = angle;
		
		while (x > (2*Math.PI)) x -= 2*Math.PI;
		while (x < 0) x += 2*Math.PI;
		
		// Uses the same index formula as getAngleString, so the arrow image always matches the
		// abbreviation.
		int aIndex = (int)Math.floor((Math.floor(x/(Math.PI/8.0f))+1.0f)/2.0f) % 8;
		
		return orientationImages[aIndex];
	}	
	
	/**
	 * Returns an empty string when both regions are null; if only the second is set, the result
	 * starts with ", ".
	 */
	public String getNearestRegion () {
		String result = "";
		
		if (nearestRegion1!=null) {
			result += String.format("%s (%s)", nearestRegion1, getNearestDistance1String());
		}
		if (nearestRegion2!=null) {
			result += String.format(", %s (%s)", nearestRegion2, getNearestDistance2String());
		}
		return result;
	}
	
	public CharSequence getTitleForPin () {
		String tempTitle = title;
		// A null title is shown as a fixed placeholder rather than the text "null".
		if (tempTitle==null) tempTitle = "(anonymous road)";
		
		// Latitude comes before longitude in the bracketed coordinates.
		return Html.fromHtml (String.format("<b>%s</b><br>\n<i>%s</i><br>\n[%s, %s]", tempTitle, getNearestRegion(),
				SbUtils.decimalCoor2Degrees(midPointLat), SbUtils.decimalCoor2Degrees(midPointLon)));
	}
}
