/*
 * Holds one saved place (name, region and coordinates) with helpers to format it, copy it and read
 * it from an XML element. Copying and XML reading touch only those four fields. displayIndex,
 * userControl and checked are left as they are.
 */
package net.evledex.ultinavi.datamodels;

import android.text.Html;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class FavouriteItem {
	public int displayIndex;
	public Object userControl;
	
	public double latitude = 0.0;
	public double longitude = 0.0;
	public String name = null;
	public String region = null;
	public Boolean checked = false;
	
	/**
	 * Sets empty strings rather than null, so an item from the no-argument constructor has a
	 * non-null name and region.
	 */
	public void reset() {
		name = "";
		region = "";
		latitude = 0;
		longitude = 0;
	}
	
	public String locationToString() {
		// String.format without a Locale uses the default locale, so the decimal separator can
		// vary.
		return String.format("[%.3f, %.3f]", latitude, longitude);
	}
	
	public CharSequence getTitleForPin() {
		// A null name is shown as "(anonymous road)". A null region is formatted as the text
		// "null".
		CharSequence str = Html.fromHtml(
				String.format("<b>%s</b><br>\n<i>%s</i><br>\n[%s, %s]",
										name==null?"(anonymous road)":name, region, 
										SbUtils.decimalCoor2Degrees(latitude),
										SbUtils.decimalCoor2Degrees(longitude)));
		return str;
	}
	
	public void copyFrom(FavouriteItem location) {
		if (location == null) return;
		
		FavouriteItem.copyFrom(location, this);
	} 
	
	/**
	 * Does nothing if either side is null.
	 */
	public static void copyFrom(FavouriteItem origin, FavouriteItem destination) {
		if ((origin == null)||(destination == null)) return;
		
		destination.name = origin.name;
		destination.region = origin.region;
		destination.latitude = origin.latitude;
		destination.longitude = origin.longitude;
	} 

	public static FavouriteItem fromXmlElement(Element item) {
		FavouriteItem fav = new FavouriteItem();
		
		if (item == null) return null;
		
		fav.name = XmlUtils.getValue(item, "name");
		fav.region = XmlUtils.getValue(item, "region");
		// 0.0 is the fallback value passed for both lat and lon.
		fav.latitude = SbUtils.parseDouble(XmlUtils.getValue(item, "lat"), 0.0);
		fav.longitude = SbUtils.parseDouble(XmlUtils.getValue(item, "lon"), 0.0);
		
		return fav;
	} 
	
	public FavouriteItem() {
		super();
		reset();
	}
	
	public FavouriteItem(String aName, String aRegion, double lat, double lon) {
		super();
		name = aName;
		region = aRegion;
		latitude = lat;
		longitude = lon;
	}
	
}
