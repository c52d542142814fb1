/*
 * Rebuilds the list of continents from an XML string. It clears the list, then for each continent
 * element creates an AvailableMapContinent from its code and name values and fills it from the
 * child nodes of that element's first countries element.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AvailableMapsInfoCollection extends ArrayList<AvailableMapContinent>
{
	public AvailableMapContinent add(String code, String name)
	{
		AvailableMapContinent ret = new AvailableMapContinent(code, name);
		this.add(ret);
		return ret;
	}
	
	public void loadFromXmlString(String s)
	{
		this.clear();
		Document doc = XmlUtils.getDomElement(s);

		// parse xml data, create continent objects and add them to collection
		if (doc != null)
		{
			// Matches continent elements at any depth, in document order.
			NodeList nl = doc.getElementsByTagName("continent");
		
			
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String code = XmlUtils.getValue(e, "code");
				String name = XmlUtils.getValue(e, "name");
				AvailableMapContinent continent = this.add(code, name);
		
				Element countriesElement = XmlUtils.getFirstElement(e, "countries");

				
				continent.addCountries(countriesElement.getChildNodes());
			}
		}
	}
	

}
