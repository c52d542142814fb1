package net.evledex.ultinavi.datamodels;

import java.util.HashMap;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Default text plus per-language overrides. A lookup uses the default whenever the language has no
 * entry.
 */
public class MultiLingualStrings {
	
	private HashMap<String, String> items = new HashMap<String, String>();
	public String text;
	
	
	public MultiLingualStrings(String aText) {
		this.text = aText;
	}
	

	public void setTextForLanguage(String aText, String aLanguage) {
		items.put(aLanguage, aText);
	}
	
	/**
	 * Returns null when the language has no entry and no default text was set.
	 */
	public String getTextForLanguage (String aLanguage) {
		String result = text;
		String s = items.get(aLanguage);
		
		if (s != null) result=s;
		
		return result;
	}

	/**
	 * For elemName "title", a child <title> sets the default text and <title_en> is stored under
	 * key "en". All other children are ignored, and a repeated tag overwrites the earlier one.
	 */
	public void fromXmlElement(Element element, String elemName) {
		
		// First, reset internal data
		text = null;
		items.clear();
		
		String elemPrefix = String.format ("%s_", elemName);
		int elemPrefixLen = elemPrefix.length();
		
		// Get all childnodes from that Element
		NodeList nodeList = element.getChildNodes();
		int childCount = nodeList.getLength();
		
		// Read all of them
		for (int i=0; i<childCount; i++) {
			Node n = nodeList.item(i);
			
			// Skips text and comment nodes so that only elements reach the cast.
			if (n.getNodeType() != Node.ELEMENT_NODE) continue;
			
			Element e = (Element)nodeList.item(i);
			String itemName = e.getTagName();
			int itemNameLen = itemName.length();
			
			// Store the text, and continue
			if (itemName.equals(elemName)) {
				text = new String(XmlUtils.getElementValue(e));
				continue;
			}
			
			// Read only the elements that begin with the spceified prefix
			if (itemNameLen>elemPrefixLen && itemName.startsWith(elemPrefix)) {
				String postfix = itemName.substring(elemPrefixLen);
				
				// Save a new item with Key equal to the postfix
				items.put(postfix, new String(XmlUtils.getElementValue(e)));
			}
			
		}
		
	}
	
	
}
