/*
 * Describes one subtype entry: an ID, a multilingual name, a drawable resource ID and two flags,
 * built either directly or from an XML element. fromXmlElement starts from the reset() defaults,
 * so missing or unparsable fields fall back to 0, an empty name or false.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class EvledexDataSubType
{
	public EvledexDataSubTypesCollection parentSubTypes = null;

	public int itemID;
	public MultiLingualStrings name;
	
	public int imageResourceID;
	
	public boolean hasSide;
	public boolean hasText;
	
	public EvledexDataSubType()
	{
		reset();
	};
	
	/**
	 * This constructor does not call reset(); parentSubTypes stays null until a collection sets
	 * it.
	 */
	public EvledexDataSubType(int itemID, String name, int imageResourceID, boolean hasSide, boolean hasText)
	{			
		this.itemID = itemID;
		this.name = new MultiLingualStrings(name);
		this.imageResourceID = imageResourceID;
		this.hasSide = hasSide;
		this.hasText = hasText;
	}
	
	public void reset()
	{
		itemID = 0;
		name = new MultiLingualStrings("");
		imageResourceID = 0;
		hasSide = false;
		hasText = false;
	}
	
	public static EvledexDataSubType fromXmlElement(Element e)
	{
		EvledexDataSubType subType = new EvledexDataSubType();
		String s;
		
		//Get the sub type's ID
		s = XmlUtils.getValue(e, "id");
		// A missing or non-numeric "id" gives 0.
		subType.itemID = SbUtils.parseInteger(s, 0);
		
		
		//Read the title from its <title> node, so that titles in different languages are kept apart
		subType.name.fromXmlElement(e, "title");
		
		// The icon name is turned into a drawable resource ID at parse time, so only the ID is
		// kept.
		subType.imageResourceID = sbNaviApplication.getResourceId(XmlUtils.getValue(e, "icon"), "drawable");
		
		// Both flags are stored as integers in the XML and default to false when absent or
		// unreadable.
		subType.hasSide = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(e, "hasSide"), false);
		subType.hasText = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(e, "hasText"), false);
		return subType;
	}

}
