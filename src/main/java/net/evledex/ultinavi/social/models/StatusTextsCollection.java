/*
 * Keeps a list of saved status texts, shared through one instance that loads StatusTexts.xml from
 * the social data directory the first time it is requested. loadFromXmlString replaces the list
 * with the item elements found under list, and toXmlString writes the same shape back for save.
 * toSelectionListItems puts an entry for setting a new status ahead of the stored texts.
 */
package net.evledex.ultinavi.social.models;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StatusTextsCollection extends ArrayList<StatusText> {

	static StatusTextsCollection standardStatusTextsCollection;
	public static StatusTextsCollection 
	getStandardStatusTextsCollection(){
		if(standardStatusTextsCollection == null){
			standardStatusTextsCollection = new StatusTextsCollection(); 
			// The file is read only when the instance is created; later changes stay in memory
			// until save is called.
			standardStatusTextsCollection.load();
		}
		return standardStatusTextsCollection;
	}
	
	/**
	 * Set when the instance is constructed, so the data directory must be available by then.
	 */
	private File mDefaultStatusTextsFile = new File(sbNaviApplication.getSocialDataDirFile(), "StatusTexts.xml");
	
	public StatusTextsCollection(){
	}

	public StatusText add(String itemText){
		StatusText item = new StatusText(itemText);
		this.add(item);
		return item;
	}
	


	public void loadFromXmlString(String xml){
		// Cleared first, so null or unparsable input leaves an empty list.
		this.clear();
		
		if(xml == null) return;

		Document doc = XmlUtils.getDomElement(xml);
		if(doc == null) return;
		
		// No exception is caught here, so a failure while walking the tree reaches the caller, and
		// the list keeps any items added before it.
		Element list = XmlUtils.getFirstElement(doc, "list");
		NodeList items = list.getElementsByTagName("item");

		for (int i = 0; i < items.getLength(); i++) {
			Element itemElem = (Element) items.item(i);
			// Each item element becomes an entry; none are filtered out.
			this.add(StatusText.fromXmlElement(itemElem));
        }	
	}	
	
	public void loadFromXmlFile(String filename){
		String xml = SbUtils.readFileToString(filename);
		loadFromXmlString(xml);
	}
	
	public void load(){
		loadFromXmlFile(this.mDefaultStatusTextsFile.getAbsolutePath());
	}

	private String toXmlString(){
		SBXmlBuilder xmlSB = new SBXmlBuilder();

		xmlSB.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");		
		xmlSB.addLine("<list>");
		xmlSB.depth++;
			
			for(StatusText statusText : this) {
				// Each text sits in its own item block one level below list, the shape that
				// loadFromXmlString reads.
				xmlSB.addLine("<item>");
				xmlSB.depth++;
				xmlSB.addString(statusText.Text, "text");
				xmlSB.depth--;
				xmlSB.addLine("</item>");
	        } 
			

		xmlSB.depth--;
		xmlSB.addLine("</list>"); 
		
		xmlSB.addLine("");		
		return xmlSB.toString(); 
	}
	
	public String saveToXml(File file){
		String result = "destination file was (null)";
		if(file != null){
			result = SbUtils.writeToFile(file, this.toXmlString());
		}
		return result;
	}
	
	public String save(){
		return saveToXml(mDefaultStatusTextsFile);
	}
	
	public ArrayList<SelectionListItem> toSelectionListItems(){
		ArrayList<SelectionListItem> result = new ArrayList<SelectionListItem>();
		
		// special one first
		SelectionListItem specialListItem = new SelectionListItem(
				"(set new status)", 
				R.drawable.add_new_icon);
		// The special entry is always at index 0, so result index i+1 holds the stored text at
		// index i.
		result.add(specialListItem);
		
		for(StatusText statusText : this) {
			SelectionListItem currentListItem = new SelectionListItem(
					statusText.Text, 
					0);
			// Stored texts are added with icon 0, unlike the special entry, which has its own
			// resource.
			result.add(currentListItem);
        } 		
		
		return result;
	}


	
}
