/*
 * Models a category with a multilingual name, an icon resource ID and its own list of main types,
 * whose parentCategory points back here in both constructor paths. fromXmlElement builds one from
 * a DOM element: it reads the title, turns the icon name into a drawable resource ID, then parses
 * each items/item element with EvledexDataMainType.fromXmlElement and appends it with its parent
 * link set.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvledexDataCategory {
	
	public EvledexDataCategoriesCollection parentCategories = null;
	
	public 	int							cateogryID;
	public 	MultiLingualStrings			name;
	public 	int							imageResourceID;
	public 	EvledexDataMainTypesCollection	mainTypes;
		
	public EvledexDataCategory() {
		reset();
	}
	
	public EvledexDataCategory(int aCateogryID, String theName, int anImageResourceID) {
		cateogryID 		= aCateogryID;
		name			= new MultiLingualStrings(theName);
		imageResourceID	= anImageResourceID;
		mainTypes		= new EvledexDataMainTypesCollection();
		mainTypes.parentCategory = this;
	}
	
	/**
	 * Assigns a new main-type list rather than clearing the old one, so anyone still holding the
	 * old list keeps its items. The parent link has to be set again on the new list.
	 */
	public void reset() {
		cateogryID 		= 0;
		name			= new MultiLingualStrings("");
		imageResourceID	= 0;
		mainTypes = new EvledexDataMainTypesCollection();		
		mainTypes.parentCategory = this;
	}
	
	// / Static Factory
	
	public static EvledexDataCategory fromXmlElement(Element categoryRootEl) {
		// The no-argument constructor runs reset, so ret.name and ret.mainTypes exist before the
		// XML values are filled in. cateogryID is not read from the XML here and stays 0.
		EvledexDataCategory ret = new EvledexDataCategory();

		// Title
		ret.name.fromXmlElement(categoryRootEl, "title");
		
		// IMAGE Icon ID : Reference by NAME
		String resName = XmlUtils.getValue(categoryRootEl, "icon");
		ret.imageResourceID = sbNaviApplication.getResourceId(resName, "drawable");
		
		// Retrieve the SUB ITEMS
		NodeList nodeList = XmlUtils.getElementsInPath(categoryRootEl, "items", "item");

		int nodeCount = nodeList.getLength();
		Element mainTypeEl;
		EvledexDataMainType mainType;

		// For all Nodes
		for (int i = 0; i < nodeCount; i++) {
			// Next Current item DOM Element
			mainTypeEl = (Element)nodeList.item(i);

			// Node -> Item
			mainType = EvledexDataMainType.fromXmlElement(mainTypeEl);
			if (mainType != null) {
				mainType.parentMainTypes = ret.mainTypes;
				// Save
				ret.mainTypes.add(mainType);
			} // End if ok
		} // End for all items Nodes
		// Ok
		return ret;
	}
	
	
	
	
} // End class
