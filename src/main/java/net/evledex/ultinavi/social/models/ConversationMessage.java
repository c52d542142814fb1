/*
 * Holds one chat message and converts it to and from a message XML element. parseFromXmlElement
 * resets the fields, reads them, and turns any uncaught exception into a reset and a false result.
 * fromXmlElement wraps it and returns null, so callers can skip bad messages. toXmlString writes
 * the same layout back, and MessageTypes maps each type to its stored code, a display name and an
 * image resource.
 */
package net.evledex.ultinavi.social.models;

import java.util.ArrayList;
import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.Point2D;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConversationMessage {

	public enum MessageTypes {
		Unknown,
		SimpleText,
		SharedLocation,
		SharedRoute;

		public static int count() { return values().length; }
		/**
		 * Both follow declaration order, so SharedLocation is 2. FromInt throws
		 * ArrayIndexOutOfBoundsException outside 0 to count() minus one, and reordering the
		 * constants changes every stored int.
		 */
		public int 		ToInt()						{	return ordinal();		};
		public static MessageTypes FromInt(int value)	{
			return(MessageTypes.values()[value]);
		};

		public String toCode() 	{ 	return(getMessageTypeCode(this));	}
		public String toName() 	{ 	return(getMessageTypeName(this));	}
		public int toImageResId()	{ 	return(getMessageTypeImageId(this));	}

		/**
		 * Unrecognised codes fall back to Unknown; a null pattern throws NullPointerException from
		 * the String switch.
		 */
		public static MessageTypes FromCode(String pattern)	{
			MessageTypes result = MessageTypes.Unknown;

			switch(pattern) {
			case "unknown":			result = MessageTypes.Unknown;							break;
			case "text":			result = MessageTypes.SimpleText;						break;
			case "location":		result = MessageTypes.SharedLocation;					break;
			case "route":			result = MessageTypes.SharedRoute;						break;
			}

			return(result);
		};

		/**
		 * Each of the four constants has its own case, so "???" is not returned for any of them;
		 * these codes are exactly the ones FromCode accepts.
		 */
		public static String getMessageTypeCode(MessageTypes mt) {
			String result;
			switch(mt) {
			case SharedLocation: result = "location"; 	break;	
			case SharedRoute: 	result = "route"; 		break;			
			case Unknown: 		result = "unknown"; 	break;			
			case SimpleText: 	result = "text"; 		break;
			default: 			result = "???"; 		break;
			}
			return(result);
		}

		public static String getMessageTypeName(MessageTypes mt) {
			String result;
			switch(mt) {
			case SharedLocation: result = "Shared Location";	break;	
			case SharedRoute: 	result = "Shared Route";		break;			
			case Unknown: 		result = "Unknown";				break;			
			case SimpleText: 	result = "Simple Text";			break;
			default: 			result = "???";					break;
			}
			return(result);
		}

		public static int getMessageTypeImageId(MessageTypes mt) {
			int result = 0;
			switch(mt) {
			case SharedLocation: result  = R.drawable.pin_departure;	break;	
			case SharedRoute:	result    = R.drawable.icon_route;			break;
			case Unknown: 		result    = R.drawable.icon_delete;			break;			
			case SimpleText: 	result    = R.drawable.icon_document;		break;
			}
			return(result);
		}
	}

	public Integer 		ID;
	public MessageTypes MessageType;
	/**
	 * An integer flag rather than a boolean; reset makes it 0 and the own element stores it as is.
	 */
	public Integer 		IsOwn;
	public Date 		SentOn;
	public String  		Body;
	/**
	 * X holds longitude and Y latitude, matching the lon and lat elements.
	 */
	public Point2D		Location;
	/**
	 * Null when the XML has no route element or when that element has no waypoint children.
	 */
	public ArrayList<MessageWayPoint> Route;

	public ConversationMessage() {
		reset();
	}	
	private void reset() {
		ID 			= -1;
		MessageType = MessageTypes.Unknown;
		IsOwn 		= 0;
		SentOn 		= null;		
		Body 		= null;
		Location 	= null;
		Route       = null;
	}

	/**
	 * tabDepth is the indent of the message element itself, and its children sit one level deeper.
	 * The location and route blocks are written only when they are non-null.
	 */
	public String toXmlString(int tabDepth) {
		SBXmlBuilder sbxb = new SBXmlBuilder();
		sbxb.depth = tabDepth;

		sbxb.addLine("<message>");
		sbxb.depth++; 
		{
			sbxb.addInteger		(ID, 				"id");
			sbxb.addString		(MessageType.toCode(),	"type");
			sbxb.addInteger		(IsOwn, 			"own");
			sbxb.addDate		(SentOn, 			"date");
			sbxb.addText		(Body, 				"body");
			if(Location != null) {
				sbxb.addLine("<location>");
				sbxb.depth++; 
				{
					sbxb.addDouble		(Location.Y,		"lat");
					sbxb.addDouble		(Location.X,		"lon");
				}
				sbxb.depth--; 
				sbxb.addLine("</location>");
			}

			if(Route != null) {
				sbxb.addLine("<route>");
				sbxb.depth++; 
				{
					for (MessageWayPoint mwp : Route) {
						sbxb.addXmlString(mwp.toXmlString(sbxb.depth));
					}					
				}
				sbxb.depth--; 
				sbxb.addLine("</route>");
			}
		}
		sbxb.depth--; 
		sbxb.addLine("</message>");
		sbxb.addLine("");

		return(sbxb.toString());
	}


	/**
	 * A non-numeric id or own throws NumberFormatException here, and the outer catch then resets
	 * the message and returns false. The date is read in the 14-digit yyyyMMddHHmmss pattern.
	 */
	public Boolean parseFromXmlElement(Element messageRoot) {
		Boolean result = false;		
		reset();

		try {

			ID 			= Integer.parseInt	(XmlUtils.getValue(messageRoot, "id"));	
			MessageType = MessageTypes.FromCode(XmlUtils.getValue(messageRoot, "type"));	
			IsOwn 		= Integer.parseInt	(XmlUtils.getValue(messageRoot, "own"));		
			SentOn		= SbUtils.parseDate	(XmlUtils.getValue(messageRoot, "date"), "yyyyMMddHHmmss");

			Body = XmlUtils.desanitizeFromXML(XmlUtils.getValue(messageRoot, "body"));
			
			
			
			Element locationRoot = XmlUtils.getFirstElement(messageRoot, "location");
			if(locationRoot != null) {
				Location = new Point2D();
				// A bad coordinate number drops only the location and keeps the rest of the
				// message. A null coordinate text would instead make parseFloat throw
				// NullPointerException and fail the whole message.
				try {
					Location.Y = Float.parseFloat(XmlUtils.getValue(locationRoot, "lat"));
					Location.X = Float.parseFloat(XmlUtils.getValue(locationRoot, "lon"));
				}
				catch(NumberFormatException ignored) {
					Location = null;
				}
			}

			Element routeRoot = XmlUtils.getFirstElement(messageRoot, "route");
			if(routeRoot != null) {
				NodeList wayoints = routeRoot.getElementsByTagName("waypoint");
				// Waypoints that fail to parse are skipped, so a route whose waypoints all fail
				// becomes an empty list rather than null.
				if(wayoints.getLength() > 0) {
					Route = new ArrayList<MessageWayPoint>();
					for (int i = 0; i < wayoints.getLength(); i++) {
						MessageWayPoint mwp = MessageWayPoint.fromXmlElement((Element)wayoints.item(i));
						
						if(mwp != null) {
							Route.add(mwp);
						}
					}
				}
			}

			
			result = true;
		}
		catch(Exception ignored) {
			reset();
		}

		return(result);
	}

	/**
	 * Returns null when parsing fails, never a half-filled message.
	 */
	public static ConversationMessage fromXmlElement(Element messageRoot) {
		ConversationMessage result = new ConversationMessage();
		if(result.parseFromXmlElement(messageRoot) == false) {
			result = null;
		}
		return(result);		
	}
}
