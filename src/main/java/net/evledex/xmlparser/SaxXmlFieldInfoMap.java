/*
 * Maps an XML tag name to the reflected field info for that tag.
 */
package net.evledex.xmlparser;

import java.util.HashMap;

public class SaxXmlFieldInfoMap extends HashMap<String, SaxXmlFieldInfo>
{
	private static final long serialVersionUID = 3233177107694986745L;
}
