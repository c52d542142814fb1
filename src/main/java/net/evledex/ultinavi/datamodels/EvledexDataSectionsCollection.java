/*
 * Holds an ordered list of sections and searches their section, category and main-type nesting by
 * ID. XML loading runs from a string to a DOM document, then to the first "sections" element, then
 * to each "section" element inside it. Every section added, whether parsed or created by
 * add(name), gets its parentSections pointed back at this collection. The static factories return
 * null rather than an empty collection when the string is null, XmlUtils yields no document or the
 * root element is absent.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;
import java.util.Iterator;

import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class EvledexDataSectionsCollection extends ArrayList<EvledexDataSection>
{
		
	private static final long serialVersionUID = -952573593512976815L;

	public EvledexDataSectionsCollection()
	{}
	
	public void empty()
	{
		clear();
	};
	
	public int count()
	{
		return size();
	}
	
	public EvledexDataSection itemAt(int i)
	{
		// Out-of-range indexes, negatives included, give null instead of an exception.
		if ((i<0) || (i>=count()))
			return null;
		
		return get(i);
	}
	
	/**
	 * Scans every category of every section in list order and returns the first with a matching
	 * ID, so a duplicate ID resolves to the earliest match; null when nothing matches or the list
	 * is empty.
	 */
	public EvledexDataCategory itemWithCategoryID(int categoryID)
	{
		Iterator<EvledexDataSection> itSec = iterator();
		Iterator<EvledexDataCategory> itCat;
		
		while (itSec.hasNext())
		{
			itCat = itSec.next().categories.iterator();
			
			while (itCat.hasNext())
			{
				EvledexDataCategory c = itCat.next();
				if (c.cateogryID == categoryID)
					return c;
			}
		}
		
		return null;
	}
	
	
	/**
	 * Same first-match rule as the category lookup, one level deeper: section, then category, then
	 * main type.
	 */
	public EvledexDataMainType mainTypeWithID(int itemID)
	{
		for (EvledexDataSection s: this) 
		{
			for (EvledexDataCategory c: s.categories)
			{
				for (EvledexDataMainType t: c.mainTypes)
				{
					if (t.itemID == itemID)
						return t;
				}
			}
		}
		
		return null;
	}
	
	public EvledexDataSection add(String name)
	{
		EvledexDataSection s = new EvledexDataSection(name);
				
		// The back-reference is set before insertion so the section already knows its owner once
		// it is in the list.
		s.parentSections = this;
		//Add the section to the collection
		add(s);
		
		return s;
	}
	
	public Boolean loadFromXmlString(String xml)
	{
		
		if (xml == null)
			return false;
		
		Document doc = XmlUtils.getDomElement(xml);
		if (doc == null)
			return false;
		
		Element rootNode = XmlUtils.getFirstElement(doc, "sections");
		if (rootNode == null)
			return false;
				
		return loadFromXmlElement(rootNode);
	}
	
	public Boolean loadFromXmlElement(Element rootNode)
	{
		NodeList nodes;
        int i;
        
	    // looping through all section nodes <section>
	    nodes = rootNode.getElementsByTagName("section");
	    // getElementsByTagName matches "section" elements at any depth below the root, in document
	    // order, so nested ones are included too.
	    for (i = 0; i < nodes.getLength(); i++)
	    {
	    	Element e = (Element) nodes.item(i);
	    	
	    	EvledexDataSection s = EvledexDataSection.fromXmlElement(e);
	    	// Sections the parser turns down come back as null and are skipped silently; the
	    	// method still returns true, so a root with no usable sections gives an empty but
	    	// valid collection.
	    	if (s != null)
	    	{
	    		//Add the section to the collection
	    		s.parentSections = this;
	    		add(s);
	    	}
	    }
		
		return true;
	}
	
    public static EvledexDataSectionsCollection surveyFromAssetFile(String fileName)
    {
    	// Whatever text readFromAssets returns goes straight to the string parser, so a null
    	// result makes this method return null.
    	String xml = SbUtils.readFromAssets(fileName);
    	return evledexDataSectionsFromXmlString(xml);
    }
    
	public static EvledexDataSectionsCollection evledexDataSectionsFromXmlString(String xml)
	{
		EvledexDataSectionsCollection ret = new EvledexDataSectionsCollection();
		
		if (ret.loadFromXmlString(xml))
			return ret;
		
		return null;
	}
	
}
