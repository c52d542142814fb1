/*
 * Holds one class's three lookups: leaf value fields, collection fields and included child object
 * fields.
 */
package net.evledex.xmlparser;

public class SaxXmlFieldInfoMapContainer
{
	public SaxXmlFieldInfoMap mXmlFields = new SaxXmlFieldInfoMap();
	public SaxXmlFieldInfoMap mXmlCollections = new SaxXmlFieldInfoMap();
	public SaxXmlFieldInfoMap mXmlChildObjects = new SaxXmlFieldInfoMap();
}
