/*
 * A saved list of macros kept as macros.xml in the app storage directory. The constructor seeds
 * the file with a single default macro when it is missing, then loads from it. Loading and saving
 * go through SbCollection, which this class hooks into by naming the root and item elements and
 * building each item from an element. During loading, items past the feature limit are turned
 * away.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.classes.FeaturesLimits;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class UserMacrosCollection extends SbCollection<UserMacro>
{

	private static final long serialVersionUID = -166953722271981040L;

	private File defaultFile = null;
	
	public UserMacrosCollection()
	{
		defaultFile = new File(sbNaviApplication.getStorageDirFile(), "macros.xml"); 

		// Seeding saves the default macro first, so the load that follows always finds a file.
		if (!defaultFile.exists())
		{
			//If file does not exist, create one with default value
			add(getStandardCruiseLowMacro());
			saveToDefaultFile();
		}
		
		loadFromDefaultFile();
	}
	
	public void loadFromDefaultFile()
	{
		loadFromFile(defaultFile.getAbsolutePath());
	}

	public void saveToDefaultFile()
	{
		saveToFile(defaultFile.getAbsolutePath());
	}
	
	@Override
	protected String xmlRootElementName()
	{
		// Root element name for both reading and writing; changing it makes existing files
		// unreadable.
		return "macros";
	}

	@Override
	protected String xmlItemElementName()
	{
		return "item";
	}

	@Override
	protected UserMacro newItemFromXmlElement(Element e)
	{
		FeaturesLimits fl = sbNaviApplication.featureLimits;
		// size()+1 is the count the list would reach if this item were accepted; when the limit
		// refuses it, null is returned instead of a macro.
		if (!fl.allowedNumOfMacros(size()+1, false, sbNaviApplication.getAppContext()))
				return null;
		
		UserMacro macro = new UserMacro();

		macro.name = XmlUtils.getValue(e, "name");

		// Missing or unknown mode codes become None through fromInt's fallback.
		macro.locationMode = UserMacro.MacroItemLocationMode.fromInt(SbUtils.parseInteger(XmlUtils.getValue(e, "locationMode"), 0));
		
		// Missing or non-numeric coordinates give 0.0.
		macro.locationLat = SbUtils.parseDouble(XmlUtils.getValue(e, "locationLat"), 0.0);
		macro.locationLon = SbUtils.parseDouble(XmlUtils.getValue(e, "locationLon"), 0.0);
		
		// Flags are stored as integers; missing ones read as false.
		macro.trackFlag = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(e, "trackFlag"), false);
		macro.trackValue = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(e, "trackValue"), false);
		
		macro.tiltFlag = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(e, "tiltFlag"), false);
		macro.tiltValue = SbUtils.parseDouble(XmlUtils.getValue(e, "tiltValue"), 0.0);
		
		macro.zoomFlag = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(e, "zoomFlag"), false);
		macro.zoomValue = SbUtils.parseDouble(XmlUtils.getValue(e, "zoomValue"), 0.0);
		
		macro.rotationFlag = SbUtils.parseBooleanFromInteger(XmlUtils.getValue(e, "rotationFlag"), false);
		macro.rotationValue = SbUtils.parseDouble(XmlUtils.getValue(e, "rotationValue"), 0.0);
		
		return macro;
	}

	
	/**
	 * Default used to seed a missing macros file: follows the current location with tilt 43 and
	 * zoom 17; the startup collection's macro of the same name uses tilt 32.
	 */
	public static UserMacro getStandardCruiseLowMacro()
	{
		UserMacro macro = new UserMacro();
		macro.name = "Cruise Low";
		
		macro.locationMode = UserMacro.MacroItemLocationMode.Current;
		macro.locationLat = 0.0;
		macro.locationLon = 0.0;
		
		macro.trackFlag = true;
		macro.trackValue = true;
		
		macro.tiltFlag = true;
		macro.tiltValue = 43.0;
		
		macro.zoomFlag = true;
		macro.zoomValue = 17.0;
		
		macro.rotationFlag = false;
		macro.rotationValue = 0.0;
		
		return macro;
	}
	
	public static ArrayList<UserMacro> getStandardStartupCollection()
	{	
		// Builds a new list with two macros on each call, so callers may change it freely.
		ArrayList<UserMacro> list = new ArrayList<UserMacro>();

		
		UserMacro macroA = new UserMacro();
		macroA.name = "Cruise Low";
		
		macroA.locationMode = UserMacro.MacroItemLocationMode.Current;
		macroA.locationLat = 0.0;
		macroA.locationLon = 0.0;
		
		macroA.trackFlag = true;
		macroA.trackValue = true;
		
		macroA.tiltFlag = true;
		macroA.tiltValue = 32.0;
		
		macroA.zoomFlag = true;
		macroA.zoomValue = 17.0;
		
		macroA.rotationFlag = false;
		macroA.rotationValue = 0.0;
		
		
		UserMacro macroB = new UserMacro();
		macroB.name = "Greece View";
		
		// UserDefined mode uses the fixed coordinates below instead of the current location.
		macroB.locationMode = UserMacro.MacroItemLocationMode.UserDefined;
		macroB.locationLat = 38.344250;
		macroB.locationLon = 22.980601;
		
		macroB.trackFlag = true;
		macroB.trackValue = false;
		
		macroB.tiltFlag = true;
		macroB.tiltValue = 0.0;
		
		macroB.zoomFlag = true;
		macroB.zoomValue = 7.0;
		
		macroB.rotationFlag = true;
		macroB.rotationValue = 0.0;
		
		list.add(macroA);
		list.add(macroB);
		
		return list;
	}
	
}
