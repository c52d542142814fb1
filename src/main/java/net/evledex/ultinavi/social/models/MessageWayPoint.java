/*
 * A named map point that writes itself as a waypoint XML block and reads one back, with latitude
 * in Location.Y and longitude in Location.X. fromXmlElement returns null only when parsing fails
 * for a reason other than a bad number.
 */
package net.evledex.ultinavi.social.models;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.Point2D;

import org.w3c.dom.Element;

public class MessageWayPoint {
	public String 				 Name;
	public Point2D 	 Location;
	
	public MessageWayPoint(){
		this.reset();
	}

	public MessageWayPoint(String name, float lat, float lon){
		this.Name = name;
		this.Location = new Point2D();
		// Latitude goes to Y and longitude to X, matching the lat and lon tags.
		this.Location.Y = lat;
		this.Location.X = lon;
	}
	
	
	private void reset(){
		this.Name = null;
		this.Location = null;
	}
		
	public String toXmlString(int depth){
		SBXmlBuilder xmlSB = new SBXmlBuilder();
		xmlSB.depth = depth;
		xmlSB.addLine("<waypoint>");
		xmlSB.depth++;
			
			xmlSB.addString(this.Name, "name");
			// A waypoint without a location is written with only its name.
			if(this.Location != null){
				xmlSB.addDouble(this.Location.Y, "lat");
				xmlSB.addDouble(this.Location.X, "lon");
			}

		xmlSB.depth--;
		xmlSB.addLine("</waypoint>"); 
		xmlSB.addLine("");
		return xmlSB.toString(); 
	}	
	
	public Boolean parseFromXmlElement(Element elem){
		Boolean result = false;
		this.reset();

		try{
			this.Name =XmlUtils.getValue(elem, "name");	
			this.Location = new Point2D();
			// The inner catch keeps a waypoint whose lat or lon is not a number, without a
			// location; if lat parses but lon fails, Location is still cleared.
			try{
				this.Location.Y = Float.parseFloat(XmlUtils.getValue(elem, "lat"));
				this.Location.X = Float.parseFloat(XmlUtils.getValue(elem, "lon"));
			}
			catch(NumberFormatException e){
				this.Location = null;
			}
			// Reached even when the coordinates were rejected, so a name-only waypoint counts as a
			// successful parse.
			result = true;
		}
		catch (Exception e){
			this.reset();
		}		
		return result;
	}

	public static MessageWayPoint fromXmlElement(Element elem){
		MessageWayPoint result = new MessageWayPoint();
		if(result.parseFromXmlElement(elem)){
			// good result
		}
		else
		{
			// bad result
			result = null;
		}
		return result;
	}	
		
}
