/*
 * Parses an XML file into objects. The constructor builds the SaxXmlPath tree from the root
 * class's SaxXmlObject tag, and parseFile runs a SAX reader with SaxXmlHandler over it, leaving
 * the result in root.object. parseFile returns true only when parsing finishes; on any exception
 * it returns false and keeps the message in errorMessage.
 */
package net.evledex.xmlparser;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SaxXmlParser
{
	private Class<? extends SaxXmlParsable> rootClass = null;
		
	public String errorMessage = null;
	public SaxXmlPath root = null;
	
	public SaxXmlParser(Class<? extends SaxXmlParsable> rootClass)
	{
		this.rootClass = rootClass;
		buildXmlPath();
	}
	
	private void buildXmlPath()
	{
        if(rootClass != null)
        {
        	SaxXmlObject xmlObj = rootClass.getAnnotation(SaxXmlObject.class);
        	if(xmlObj != null)
        	{
        		// If rootClass lacks SaxXmlObject, root stays null and the handler has no root tag
        		// to match.
        		root = new SaxXmlPath(xmlObj.value(), rootClass);
        		root.buildChildren();
        	}
	    }
	}
	
	public Boolean parseFile(File file)
	{
		Boolean rv = false;
        try{
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
	        XMLReader xr = sp.getXMLReader();
	        // Sin entidades externas; si el parser no soporta las opciones se sigue igual
	        try {
	        	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        }
	        catch(Exception ex) {
	        }
	        FileInputStream fis = new FileInputStream(file);
	        
	        // The handler reuses a non-null root.object, so an object set beforehand, or a second
	        // parse on this parser, is filled in place.
	        SaxXmlHandler handler = new SaxXmlHandler(root);
	        xr.setContentHandler(handler);
            try {
            	xr.parse(new InputSource(fis));
            }
            finally {
            	// Closed in finally, so the file is released even when parsing throws.
            	fis.close();
            }
        	rv = true;
	    }
        catch(Exception ex) {
        	errorMessage = ex.getMessage();
        }
        return rv;
	}
}
