/*
 * SAX handler that walks the SaxXmlPath tree in step with the document. A start tag naming a child
 * of the current level, or the root tag before any level is open, creates that level's object and
 * descends. That level's end tag hands the object to its parent and climbs back. Other elements
 * inside a level are reported to its object with their collected text.
 */
package net.evledex.xmlparser;

import android.util.Log;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SaxXmlHandler extends DefaultHandler
{
    String elementName = null;
    String elementValue = null;
    Boolean elementOn = false;
    /**
     * True only from a start tag that opened a level until the next start tag, so only text right
     * after a level's own start tag reaches handleXmlRootElement.
     */
    Boolean changedLevel = false;

    public SaxXmlPath root = null;
    public SaxXmlPath curLevel = null;

    public SaxXmlHandler(SaxXmlPath root)
    {
    	this.root = root;
    }

    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        elementOn = true;
        elementName = qName;
        elementValue = null;
        if(qName.equals("key")) Log.i("TTT", String.format("%d", 123));
        changedLevel = false;
        
        // Elements before the root tag are ignored. A tag not in the tree leaves curLevel
        // unchanged, so its end is reported as an element of the current level.
        if(curLevel == null)
        {
        	if(qName.equals(root.tagName))
        	{
        		curLevel = root;
        		changedLevel = true;
        	}
        }
        else
        {
        	SaxXmlPath child = curLevel.getChild(qName);
        	if(child!=null)
        	{
        		curLevel = child;
        		changedLevel = true;
        	}
        }
        
		if(changedLevel)
		{
			try {
				// A root object set beforehand is reused. Every other level gets a fresh instance
				// per element, so each collection item is a separate object. newInstance needs an
				// accessible no-argument constructor. Each level reads its element's attributes.
				if(curLevel != root || curLevel.object == null)
				{
					curLevel.object = curLevel.objectClass.newInstance();
				}
				curLevel.object.handleXmlRootAttributes(attributes);
			}
			catch(InstantiationException e) { }
			catch(IllegalAccessException e) { }
		}
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        elementOn = false;
        if(curLevel != null)
        {
        	// An end tag equal to the level's own tag closes it; the parent receives the object
        	// before handleXmlReadComplete runs on it.
        	if(qName.equals(curLevel.tagName))
        	{
        		if(curLevel.parent != null) curLevel.parent.object.handleNewChild(qName, curLevel.object);
        		
            	// El elemento acabo, es posible ya cargar sus datos
            	if(curLevel.object != null)
            	{
            		curLevel.object.handleXmlReadComplete();
            	}

            	curLevel = curLevel.parent;
        	}
        	else
        	{
        		if(curLevel.object!=null) curLevel.object.handleXmlElement(qName, elementValue);
        	}
        }
        elementName = null;
        elementValue = null;
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        if (elementOn)
        {
            // SAX may split one text node over several calls, so chunks are appended and
            // handleXmlRootElement sees each growing partial value.
            if(elementValue!=null) elementValue += new String(ch, start, length);
            else elementValue = new String(ch, start, length);
            
            if(changedLevel && curLevel.object != null)
            {
            	curLevel.object.handleXmlRootElement(elementName, elementValue);
            }
        }
    }
    
    public static void d(String tag, Object... args) {
    }
}
