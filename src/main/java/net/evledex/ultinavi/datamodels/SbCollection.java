/*
 * Provides a generic list of SbCollectionItem values that can be loaded from and saved to XML. A
 * subclass supplies the root and item element names and newItemFromXmlElement. Loading goes from
 * file to string to DOM to the root element, then makes one item per matching element. Saving
 * writes a root element around one item element per entry, and each item writes its own contents
 * through toXmlBuilder.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SbCollection<T extends SbCollectionItem> extends ArrayList<T> {
	
	private static final long serialVersionUID = 3422293328625508969L;	

	public SbCollection() {
		super();
	}

	public void empty() {
		clear();
	}

	public int count() {
		return size();
	}

	public T itemAt(int index) {
		if (index >= 0 && index < size()) {
			return get(index);
		} else {
			return null;
		}
	}

	// / XML
	protected String xmlRootElementName() {
		return "";
	}

	protected String xmlItemElementName() {
		return "";
	}

	/**
	 * Returns false and leaves the current contents untouched when the string is null, cannot be
	 * parsed into a Document, or has no root element. Only once the root is found is the list
	 * emptied and reloaded.
	 */
	public Boolean loadFromXmlString(String xmlString) {
		Boolean res = false;
		if (xmlString == null) {
			return res;
		}
		Document doc = XmlUtils.getDomElement(xmlString);
		if (doc == null) {
			return res;
		}
		// Array Root
		Element arrayEl = XmlUtils.getFirstElement(doc, xmlRootElementName());
		if (arrayEl == null) {
			return res;
		}
		// Load from ELEMENT
		return loadFromXmlElement(arrayEl);
	}

	public Boolean loadFromXmlElement(Element arrayRootEl) {
		empty();
		// Retrieve the ITEMS
		NodeList nodeList = arrayRootEl.getElementsByTagName(xmlItemElementName());
		int nodeCount = nodeList.getLength();
		Element itemEl;
		T	 item;
		// For all Nodes
		for (int i = 0; i < nodeCount; i++) {
			// Next Current item DOM Element
			itemEl = (Element)nodeList.item(i);
			// Node -> Item
			item = newItemFromXmlElement(itemEl);
			// Items that the factory rejects with null are skipped. The base factory always
			// returns null, so a collection that does not override it loads nothing yet still
			// returns true.
			if (item != null) {
				add(item);
			} // End if ok
		} // End for all items Nodes
		// Return NO Error
		return true;
	} // End load from XML ELEMENT
	
	/**
	 * The result of loadFromXmlString is dropped, so when loading fails the list keeps its
	 * previous contents and the caller gets no signal.
	 */
	public void loadFromFile(String fileName) {
		String xml = SbUtils.readFileToString(fileName);
		loadFromXmlString(xml);
	}
	
	public void saveToFile(String fileName) {
		SBXmlBuilder xml = new SBXmlBuilder();

		// Header
		xml.addLine("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");		
		xml.addLine("<" + xmlRootElementName() + ">");
		// depth is raised before each nested level and lowered after it, so each closing tag is
		// written at the same depth as its opening tag.
		xml.depth ++;
		for (T item : this) {
			xml.addLine("<" + xmlItemElementName() + ">");
			xml.depth ++;
			item.toXmlBuilder(xml);
			xml.depth --;
			xml.addLine("</" + xmlItemElementName() + ">");
		}			
		xml.depth --;
		xml.addLine("</" + xmlRootElementName() + ">");
		
		SbUtils.writeToFile(fileName, xml.toString());
	}

	// Protected
	protected T newItemFromXmlElement(Element itemEl) {
		// Must be overwritten by subclasses
		return null;
	}

} // End Collection
