/*
 * Models a main type with an ID, a multilingual name, an icon resource ID, two flags and a list of
 * sub types whose parentMainType points back to it. fromXmlElement fills these from child values
 * of a DOM element, then appends each subitems/subitem element parsed by
 * EvledexDataSubType.fromXmlElement and sets its parentSubTypes link. subTypeWithID searches that
 * list.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvledexDataMainType {
	
	public EvledexDataMainTypesCollection	parentMainTypes;
	
	public	int						itemID;
	public 	MultiLingualStrings				name;
	public 	int						imageResourceID;
	public 	boolean					hasSide;
	public 	boolean					hasText;
	public 	EvledexDataSubTypesCollection	subTypes;

	public EvledexDataMainType() {
		reset();
	}
	
	/**
	 * The first argument, despite its name, is stored as itemID.
	 */
	public EvledexDataMainType(int aCateogryID, String theName, int anImageResourceID, boolean aHasSide, boolean aHasText) {
		itemID 			= aCateogryID;
		name			= new MultiLingualStrings(theName);
		imageResourceID	= anImageResourceID;
		hasSide			= aHasSide;
		hasText			= aHasText;
		subTypes		= new EvledexDataSubTypesCollection();
		subTypes.parentMainType = this;
	}
	
	/**
	 * Assigns a new sub-type list instead of clearing the old one, and resets its parentMainType
	 * so the back-reference always points at this instance.
	 */
	public void reset() {
		itemID			= 0;
		name			= new MultiLingualStrings("");
		imageResourceID	= 0;
		hasSide			= false;
		hasText			= false;
		subTypes = new EvledexDataSubTypesCollection();		
		subTypes.parentMainType = this;
	}
	
	// Utilities
	public EvledexDataSubType subTypeWithID(int theSubTypeID) {
		// A linear scan over subTypes that returns the first sub type whose itemID matches, so an
		// earlier duplicate wins. Returns null when nothing matches or the list is empty.
		for (EvledexDataSubType subType : subTypes) {
			if (subType.itemID == theSubTypeID) {
				return subType;
			}
		}
		return null;
	}
	
	
	// / Static Factory
	
	public static EvledexDataMainType fromXmlElement(Element mainTypeRootEl) {
		// ret comes from the no-argument constructor, so name and subTypes already exist. The ID
		// is parsed with 0 passed as the fallback, and hasSide and hasText are parsed from integer
		// text with false as their fallback.
		EvledexDataMainType ret = new EvledexDataMainType();

		// ID
		ret.itemID = SbUtils.parseInteger(XmlUtils.getValue(mainTypeRootEl, "id"), 0);
		
		// Title
		ret.name.fromXmlElement(mainTypeRootEl, "title");

		// IMAGE Icon ID : Reference by NAME
		String resName = XmlUtils.getValue(mainTypeRootEl, "icon");
		ret.imageResourceID = sbNaviApplication.getResourceId(resName, "drawable");
		
		// hasSide
		ret.hasSide = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(mainTypeRootEl, "hasSide"),false);

		// hasText
		ret.hasText = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(mainTypeRootEl, "hasText"),false);
		
		// Retrieve the SUB ITEMS
		NodeList nodeList = XmlUtils.getElementsInPath(mainTypeRootEl, "subitems", "subitem");

		int nodeCount = nodeList.getLength();
		Element subTypeEl;
		EvledexDataSubType subType;

		// For all Nodes
		for (int i = 0; i < nodeCount; i++) {
			// Next Current item DOM Element
			subTypeEl = (Element)nodeList.item(i);

			// Node -> Item
			subType = EvledexDataSubType.fromXmlElement(subTypeEl);
			if (subType != null) {
				subType.parentSubTypes = ret.subTypes;
				// Save
				ret.subTypes.add(subType);
			} // End if ok
		} // End for all items Nodes
		// Ok
		return ret;
	}
	
	
	
} // End class
