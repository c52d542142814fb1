/*
 * A list of available voices loaded from XML. loadFromXmlString() empties the list and adds one
 * AvailableVoiceInfo per voice element, taking each field from that element's child values; count,
 * itemAt and empty wrap the ArrayList methods.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AvailableVoicesInfoCollection extends ArrayList<AvailableVoiceInfo> {

	private static final long serialVersionUID = 6255059036743640696L;
	
	public void empty()
	{
		this.clear();
	}
	
	public int count()
	{
		return this.size();
	}
	public AvailableVoiceInfo itemAt(int index)
	{
		// Throws IndexOutOfBoundsException for an out-of-range index.
		return this.get(index);
	}
	
	public AvailableVoiceInfo add(
		String ID,
		String name,
		String language,
		String country,
		int version,
		String URL)
	{
		AvailableVoiceInfo ret = new AvailableVoiceInfo(ID, name, language, country, version, URL);
		this.add(ret);
		return ret;
	}

	public void loadFromXmlString(String s)
	{
		empty();
		// parse xml data, create voice objects and add them to collection
		Document doc = XmlUtils.getDomElement(s);

		// When the string doesn't parse, the list stays empty.
		if (doc != null)
		{
			NodeList nl = doc.getElementsByTagName("voice");
			Element e;
			for (int i = 0; i < nl.getLength(); i++) {
				e = (Element) nl.item(i);
				String ID = XmlUtils.getValue(e, "id");
				String name = XmlUtils.getValue(e, "name");
		        String version = XmlUtils.getValue(e, "version");
		        String lang = XmlUtils.getValue(e, "language");
		        String country = XmlUtils.getValue(e, "country");
		        String URL = XmlUtils.getValue(e, "url");
				// Integer.parseInt throws NumberFormatException for a missing or non-numeric
				// version, leaving the voices added so far in the list.
				add(ID, name, lang, country, Integer.parseInt(version), URL);
			}
		}
	}
	
	public  AvailableVoiceInfo itemWithID(String ID)
	{
		return null;
	}

}
