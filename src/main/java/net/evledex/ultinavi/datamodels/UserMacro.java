/*
 * A saved set of map-camera settings: a location mode with coordinates, and tracking, tilt, zoom
 * and rotation values, each paired with a boolean flag. It supports field-by-field comparison,
 * writing to XML after the base-class fields, and copying into another instance.
 */
package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.SBXmlBuilder;

public class UserMacro extends SbCollectionItem
{
	public enum MacroItemLocationMode
	{
	    None,
	    Current,
	    UserDefined;
	    /**
	     * Unknown codes fall back to None, e.g. 3 gives None.
	     */
	    public static MacroItemLocationMode fromInt(int v)
		{
			switch(v)
			{
			case 0: return None;
			case 1: return Current;
			case 2: return UserDefined;	
			default: return None;
			}
		}
	}
	
	public String name;
	
	public MacroItemLocationMode locationMode;
	public double locationLat;
	public double locationLon;
	
	public boolean trackFlag;
	public boolean trackValue;
	
	public boolean tiltFlag;
	public double tiltValue;
	
	public boolean zoomFlag;
	public double	zoomValue;
	
	public boolean rotationFlag;
	public double rotationValue;

	public UserMacro()
	{
		reset();
	}
	
	public void reset()
	{
		// After reset the name is null, and equalsUserMacro calls name.equals, so a name must be
		// set before comparing.
		name = null;

		locationMode = MacroItemLocationMode.None;
		locationLat = 0.0;
		locationLon = 0.0;
		
		trackFlag = false;
		trackValue = false;
		
		tiltFlag = false;
		tiltValue = 0.0;
		
		zoomFlag = false;
		zoomValue = 0.0;
		
		rotationFlag = false;
		rotationValue = 0.0;
	}
	
	public String locationToString()
	{
		// Three decimals in the default locale, e.g. 38.344250 and 22.980601 give "[38.344,
		// 22.981]".
		return String.format("[%.3f, %.3f]", locationLat, locationLon);
	}
	
	public boolean equalsUserMacro(UserMacro macro)
	{
		if (!name.equals(macro.name))
			return false;
		
		if (locationMode != macro.locationMode)
			return false;
		
		// Doubles are compared exactly, so values that differ only by rounding count as different.
		if (locationLat != macro.locationLat)
			return false;
		
		if (locationLon != macro.locationLon)
			return false;
		
		if (trackFlag != macro.trackFlag)
			return false;

		if (trackValue != macro.trackValue)
			return false;
		
		if (tiltFlag != macro.tiltFlag)
			return false;

		if (tiltValue != macro.tiltValue)
			return false;
		
		
		if (zoomFlag != macro.zoomFlag)
			return false;

		if (zoomValue != macro.zoomValue)
			return false;
		
		
		if (rotationFlag != macro.rotationFlag)
			return false;
		
		if (rotationValue != macro.rotationValue)
			return false;
		
		return true;
	}
	

	/**
	 * Write the fields of this macro to the XML builder.
	 */
	@Override
	public void toXmlBuilder(SBXmlBuilder xmlBuilder)
	{
		// Base-class fields are written first; the element names below must match those read back
		// in UserMacrosCollection.newItemFromXmlElement.
		super.toXmlBuilder(xmlBuilder);
		
		xmlBuilder.addText(this.name, "name");

		// The mode is saved as its ordinal and read back through fromInt, so reordering the enum
		// constants would change what saved files mean.
		xmlBuilder.addInteger(this.locationMode.ordinal(), "locationMode");
		xmlBuilder.addDouble(this.locationLat, "locationLat");
		xmlBuilder.addDouble(this.locationLon, "locationLon");
		
		xmlBuilder.addBoolean(this.trackFlag, "trackFlag");
		xmlBuilder.addBoolean(this.trackValue, "trackValue");
		
		xmlBuilder.addBoolean(this.tiltFlag, "tiltFlag");
		xmlBuilder.addDouble(this.tiltValue, "tiltValue");
		
		xmlBuilder.addBoolean(this.zoomFlag, "zoomFlag");
		xmlBuilder.addDouble(this.zoomValue, "zoomValue");
		
		xmlBuilder.addBoolean(this.rotationFlag, "rotationFlag");
		xmlBuilder.addDouble(this.rotationValue, "rotationValue");
	}
	
	/*
	 * Copy data from another macro object into this instance 
	 */
	public void copyFrom(UserMacro from)
	{
		// A null source leaves this macro unchanged.
		if (from==null)
			return;
		
		copyFrom(from, this);
	}

	/*
	 * Copy data from one macro object to another instance 
	 */
	public static void copyFrom(UserMacro from, UserMacro to)
	{
		if ((from==null) || (to==null))
			return;
		
		// Only the fields declared here are copied; inherited SbCollectionItem fields are not
		// touched.
		to.name = from.name;

		to.locationMode = from.locationMode;
		to.locationLat = from.locationLat;
		to.locationLon = from.locationLon;
		
		to.trackFlag = from.trackFlag;
		to.trackValue = from.trackValue;
		
		to.tiltFlag = from.tiltFlag;
		to.tiltValue = from.tiltValue;
		
		to.zoomFlag = from.zoomFlag;
		to.zoomValue = from.zoomValue;
		
		to.rotationFlag = from.rotationFlag;
		to.rotationValue = from.rotationValue;
	}

}
