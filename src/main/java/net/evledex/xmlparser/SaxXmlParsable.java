/*
 * Callbacks the SAX handler makes on each object it builds: start-tag attributes and text, each
 * inner element, each finished child, and completion.
 */
package net.evledex.xmlparser;

import org.xml.sax.Attributes;

public interface SaxXmlParsable
{
	public void handleNewChild(String childName, Object childValue);
	public void handleXmlElement(String element, String value);
	public void handleXmlRootAttributes(Attributes attributes);
	public void handleXmlRootElement(String tagName, String value);
	public void handleXmlReadComplete();
}
