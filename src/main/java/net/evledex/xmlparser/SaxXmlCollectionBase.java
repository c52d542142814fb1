/*
 * List of parsed child objects. The handler passes each finished child element through
 * handleNewChild, which appends it whatever its tag. The collection's own start-tag attributes go
 * into xmlAttributes, and the other callbacks do nothing.
 */
package net.evledex.xmlparser;

import java.util.ArrayList;
import java.util.HashMap;

import org.xml.sax.Attributes;

// Base de los arrays de objetos SaxXmlBase
// Cada hijo leido del XML se añade automaticamente al array
public class SaxXmlCollectionBase<T extends SaxXmlBase> extends ArrayList<T> implements SaxXmlParsable
{
	private static final long serialVersionUID = -2662798022830298831L;
	
	public final HashMap<String, String> xmlAttributes = new HashMap<String, String>();

	@Override
	@SuppressWarnings({ "unchecked" })
	public void handleNewChild(String childName, Object childValue)
	{
		add((T)childValue);		
	}
	
	@Override
	public void handleXmlElement(String element, String value)
	{
	}
	
	@Override
	public void handleXmlReadComplete()
	{
	}
	
	@Override
	public void handleXmlRootAttributes(Attributes attributes)
	{
		xmlAttributes.clear();
		// An exception stops the copy silently, keeping entries already stored.
		try {
	        int len = attributes.getLength();
	        for (int i = 0; i < len; i++)
	        {
	            String name = attributes.getQName(i);
	            String value = attributes.getValue(i);
	            xmlAttributes.put(name, value);
	        }
		}
		catch(Exception e) {
			
		}
    }

	@Override
	public void handleXmlRootElement(String tagName, String value)
	{
	}	
}
