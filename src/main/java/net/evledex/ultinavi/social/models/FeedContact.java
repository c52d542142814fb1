/*
 * Holds one contact of the social feed and converts it to and from a user XML element.
 * fromXmlElement builds a contact through parseFromXmlElement and returns null when any field
 * fails to parse. toXmlString writes the same seven tags back, and toSelectionListItem picks a
 * list icon from the contact's mood code.
 */
package net.evledex.ultinavi.social.models;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class FeedContact {
	public Integer ID 			= -1;
	public String Username 	= null;
	public String Fullname 	= null;
	public String MoodCode	= null;
	public String Status 	= null;
	public Integer Unread 	= 0;
	public Integer Messages = 0;
		
	public FeedContact(){
		this.reset();
	}
	
	private FeedContact(int id, String username, String fullname, String moodCode, String status, int unread, int messages){
		this.ID 			= id;
		this.Username = username;
		this.Fullname = fullname;
		this.MoodCode = moodCode;
		this.Status 	= status;
		this.Unread 	= unread;
		this.Messages = messages;
	}
	
	private void reset(){
		// -1 marks an ID that has not been read; the two counts go back to zero.
		this.ID 			= -1;
		this.Username = null;
		this.Fullname = null;			
		this.MoodCode = null;
		this.Status 	= null;
		this.Messages = this.Unread = 0;
	}
		
	public String toXmlString(int depth){
		SBXmlBuilder xmlSB = new SBXmlBuilder();
		// Starts at the caller's depth so that the block lines up inside the caller's own XML.
		xmlSB.depth = depth;
		xmlSB.addLine("<user>");
		xmlSB.depth++;
			
			xmlSB.addInteger(this.ID, "id");
			xmlSB.addString(this.Username, "username");
			xmlSB.addString(this.Fullname, "fullname");
			xmlSB.addString(this.MoodCode, "moodcode");
			xmlSB.addString(this.Status, "status");
			xmlSB.addInteger(this.Unread, "unread");
			xmlSB.addInteger(this.Messages, "messages");

		xmlSB.depth--;
		xmlSB.addLine("</user>"); 
		xmlSB.addLine("");
		return xmlSB.toString(); 
	}	
	
	public Boolean parseFromXmlElement(Element elem){
		Boolean result = false;
		this.reset();

		try{
			// id, unread and messages must be text that Integer.parseInt accepts; anything else
			// throws, the contact is reset, and fromXmlElement returns null.
			this.ID = Integer.parseInt(XmlUtils.getValue(elem, "id"));
			this.Username =XmlUtils.getValue(elem, "username");	
			this.Fullname = XmlUtils.getValue(elem, "fullname");
			this.MoodCode = XmlUtils.getValue(elem, "moodcode");
			this.Status = XmlUtils.getValue(elem, "status");
			this.Unread = Integer.parseInt(XmlUtils.getValue(elem, "unread"));
			this.Messages = Integer.parseInt(XmlUtils.getValue(elem, "messages"));
			result = true;
		}
		catch (Exception e){
			this.reset();
			result = false;
		}		
		return result;
	}

	public static FeedContact fromXmlElement(Element elem){
		FeedContact result = new FeedContact();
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
	
	public SelectionListItem toSelectionListItem(){
		
		// The generic user icon is the fallback when MoodCode matches no standard mood; matching
		// ignores case, so "SAD" finds the Sad icon, and a null code matches nothing.
		int currentIcon = R.drawable.icon_user;
		Mood detectedMood = MoodsCollection.getStandardMoods().getByCode(this.MoodCode);
		if(detectedMood != null){
			currentIcon = detectedMood.Icon;
		}
			
		
		SelectionListItem currentListItem = new SelectionListItem(
				this.Fullname, 
				currentIcon);
		// The contact is attached as userData so that a chosen list item can be mapped back to it.
		currentListItem.userData = this;
		return currentListItem;
	}	
		
}
