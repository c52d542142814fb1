/*
 * Holds one status text. fromXmlElement reads it from the element's text child without any check,
 * so it always returns an object.
 */
package net.evledex.ultinavi.social.models;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class StatusText {
	public String Text;
	
	public StatusText(){
		this.Text = null;
	}
	
	public StatusText(String text){
		this.Text = text;
	}
	
	public static StatusText fromXmlElement(Element elem){
		StatusText result = new StatusText();
		result.Text = XmlUtils.getValue(elem, "text");
		return result;
	}
}
