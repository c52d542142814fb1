/*
 * Keeps the user's favourite places in memory and stores them as XML in favourites.xml under the
 * app's storage directory. The constructor loads that file immediately, so creating the collection
 * reads storage. A successful load replaces the current items. Saving writes a favourites root
 * with one item element per entry, holding name, region, lat and lon. While loading, items beyond
 * what the feature limits allow are dropped.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FavouritesCollection extends ArrayList<FavouriteItem> {

	private static final long serialVersionUID = 7556401428603771457L;
	
	private File defaultFile = null;
	
	public FavouritesCollection() {
		super();
		
		defaultFile = new File(sbNaviApplication.getStorageDirFile(), "favourites.xml");
		
		loadFromDefaultFile();
	}
	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	public FavouriteItem itemAt(int index) {
		if ((index<0)||(index>=this.size())) {
			return null;
		}
		
		return this.get(index);
	}
	
	public FavouriteItem add(String name, String region, double latitude, double longitude) {
		FavouriteItem fav = new FavouriteItem(name, region, latitude, longitude);
		this.add(fav);
		return fav;
	}
	
	/**
	 * Returns false for null text, unparseable XML or a missing favourites element, and leaves the
	 * current items untouched in those cases. Otherwise it replaces them.
	 */
	public Boolean loadFromXmlString(String xmlFavs) {
		if (xmlFavs == null) { return false; }
		
		Document doc = XmlUtils.getDomElement(xmlFavs);
		
		if (doc==null) { return false; }
		
		Element favouritesElem = XmlUtils.getFirstElement(doc, "favourites");
		
		if (favouritesElem == null) { return false; }
		
		return loadFromXmlElement(favouritesElem);
	}
	
	public Boolean loadFromXmlElement(Element favouritesElement) {
		
		// Clears first, so a favourites element with no item children leaves the collection empty.
		empty();
		
		NodeList items = favouritesElement.getElementsByTagName("item");
		
		int numItems = items.getLength();
		
		for (int j = 0; j < numItems; j++) {
			Element item = (Element) items.item(j);

			FavouriteItem fav = FavouriteItem.fromXmlElement(item);
			// Asks whether one more item is allowed. An item that is null or refused is skipped,
			// and the loop carries on.
			boolean limitOK = sbNaviApplication.featureLimits.allowedNumOfFavourites(this.size()+1, false, sbNaviApplication.getAppContext());
			if ((fav!=null)&&(limitOK)) {
				this.add(fav);
			}
		}// j
		
		return true;
	}
	
	public void loadFromFile(String fileName) {
		String xmlString = SbUtils.readFileToString(fileName);
		
		// The boolean result is discarded, so a failed read or parse is silent.
		loadFromXmlString(xmlString);
	}

	public void loadFromDefaultFile() {
		loadFromFile(defaultFile.getAbsolutePath());
	}
	
	public void saveToFile(String aFileName) {
		SBXmlBuilder xml = new SBXmlBuilder();
		
		xml.addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xml.addLine("<favourites>");
		// depth is raised inside each element and lowered before its closing tag, which keeps the
		// nesting balanced.
		xml.depth++;
		
		for (FavouriteItem item : this) {
			xml.addLine("<item>");
			xml.depth++;
			
			xml.addText(item.name, "name");
			xml.addText(item.region, "region");
			xml.addDouble(item.latitude, "lat");
			xml.addDouble(item.longitude, "lon");
			xml.depth--;
			xml.addLine("</item>");
		}
		
		xml.depth--;
		xml.addLine("</favourites>");

		SbUtils.writeToFile(aFileName, xml.toString());
	}

	public void saveToDefaultFile() {
		saveToFile(defaultFile.getAbsolutePath());
	}

}
