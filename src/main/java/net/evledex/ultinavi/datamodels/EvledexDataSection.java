package net.evledex.ultinavi.datamodels;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Top of the data tree: section, then categories, then main types, then sub-types. Each level
 * keeps a link back to its parent collection.
 */
public class EvledexDataSection {
	
	public EvledexDataSectionsCollection	parentSections = null;
	
	public MultiLingualStrings			name;
	public EvledexDataCategoriesCollection	categories;
	
	// Constructor
	public EvledexDataSection() {
		reset();
	}
	
	public EvledexDataSection(String theName) {
		name		= new MultiLingualStrings(theName);
		categories	= new EvledexDataCategoriesCollection();
		categories.parentSection = this;
	}
	
	/**
	 * Replaces categories with a new empty collection that points back to this section.
	 */
	public void reset() {
		name		= new MultiLingualStrings("");
		categories 	= new EvledexDataCategoriesCollection();		
		categories.parentSection = this;
	}
	
	// / Static Factory
	public static EvledexDataSection fromXmlElement(Element sectionRootEl) {
		EvledexDataSection ret = new EvledexDataSection();
		// A null element gives a null section.
		if (sectionRootEl == null)
			return null;
		
		// Section Name			
        // Title
		ret.name.fromXmlElement(sectionRootEl, "title");

		// Retrieve the CATEGORIES
		NodeList nodeList = XmlUtils.getElementsInPath(sectionRootEl, "groups", "group");

		int nodeCount = nodeList.getLength();
		Element categoryEl;
		EvledexDataCategory category;

		// For all categories
		for (int i = 0; i < nodeCount; i++) {
			// Next Current item DOM Element
			categoryEl = (Element)nodeList.item(i);

			// Node -> Item
			category = EvledexDataCategory.fromXmlElement(categoryEl);
			// Null categories are dropped; each kept one is linked back to this section's
			// collection.
			if (category != null) {
				category.parentCategories = ret.categories;
				// Save
				ret.categories.add(category);
			} // End if ok
		} // End for all items Nodes
		// Ok
		return ret;
	}
} // End class
