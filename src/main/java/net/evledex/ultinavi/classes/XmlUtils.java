/*
 * Parses an XML string into a DOM Document and reads text out of it. The parse helper returns null
 * on any failure, and the lookup helpers then find elements by tag name, either among direct
 * children or among all descendants, and extract their first text or CDATA content. Two string
 * helpers escape and unescape the five predefined XML entities. Lookups differ in what they return
 * when nothing matches, null or an empty string, so callers must check the matching case.
 */
package net.evledex.ultinavi.classes;

import android.util.Log;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class XmlUtils {


    /** * Returns the XML document as a Document **/
    public static Document getDomElement(String xml)
    {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();

        // Keep external entities out of parsed documents where the parser supports it
        try {
            // These SAX feature URIs turn off resolving external general and parameter entities;
            // if the parser rejects the first, the second is not tried, and parsing still goes
            // ahead.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            Log.w("XmlUtils", "External entity features not supported by parser");
        }

        try{

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        } catch (ParserConfigurationException e) {
            Log.e("Error: ", e.getMessage());
            // Each failure is logged and reported as null, so callers must check for null before
            // use.
            return null;
        } catch (SAXException e) {
            Log.e("Error: ", e.getMessage());
                return null;
        } catch (IOException e) {
            Log.e("Error: ", e.getMessage());
            return null;
        }
            return doc;
    }


    /**
     * Returns the value of the first direct child that is a text or CDATA node, skipping element
     * children and ignoring later text; a null node or one with neither kind of child yields "".
     * Example: for <a><b/>x</a> it returns "x"; for <a> x <![CDATA[y]]></a> it returns " x ".
     */
    public static String getElementValue( Node elem ) {
        Node child;
        if( elem != null){
            if (elem.hasChildNodes()){
                for( child = elem.getFirstChild(); child != null; child = child.getNextSibling() ){
                    if( child.getNodeType() == Node.TEXT_NODE  ){
                        return child.getNodeValue();
                    }
                    else if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                        return ((CDATASection)child).getData();}
                    }
            }
        }
        return "";
    }

    /**
     * Searches only direct children, matching the tag name case-insensitively, and returns the
     * first match's value; null means no such child, while "" means the child exists but holds no
     * text.
     */
    public static String getChildValue(Element parent, String name)
    {
        NodeList nl = parent.getChildNodes();
        int size = nl.getLength();
        Node node;
        Element e;
        for (int i = 0; i < size; i++) {
            node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                e = (Element) node;
                if (e.getTagName().equalsIgnoreCase(name)) {
                    return getElementValue(e);
                }
            }
        }
        return null;
    }

    /**
     * Unlike getChildValue, this searches all descendants with an exact name match, and a missing
     * element gives "" rather than null because item(0) is then null.
     */
    public static String getValue(Element item, String str)
    {
        NodeList n = item.getElementsByTagName(str);
        return XmlUtils.getElementValue(n.item(0));
    }

    /**
     * Returns the first element with this tag anywhere in the document, in document order, or null
     * when there is none.
     */
    public static Element getFirstElement(Document doc, String tag)
    {
        NodeList nodeList;
        Element firstElement;
        nodeList = doc.getElementsByTagName(tag);
        if (nodeList.getLength() >= 1)
        {
            firstElement = (Element)nodeList.item(0);
            return firstElement;
        }
        return null;
    }

    /**
     * Same as the Document overload, but searching only the descendants of parent.
     */
    public static Element getFirstElement(Element parent, String tag)
    {
        NodeList nodeList;
        Element firstElement;
        nodeList = parent.getElementsByTagName(tag);
        if (nodeList.getLength() >= 1)
        {
            firstElement = (Element)nodeList.item(0);
            return firstElement;
        }
        return null;
    }

    /**
     * Takes the first descendant named parentxPath and returns all of its descendants named
     * childxPath, both used as plain tag names; null when the parent is missing, an empty list
     * when only the children are.
     */
    public static NodeList getElementsInPath(Element root, String parentxPath, String childxPath)
    {
        NodeList nodes = root.getElementsByTagName(parentxPath);
        if (nodes.getLength() >= 1)
        {
            Element parent = (Element) nodes.item(0);
            return parent.getElementsByTagName(childxPath);
        }
        return null;
    }

    public static String sanitizeForXML(String input)
    {
        // Null input gives "" here and in desanitizeFromXML.
        if (input == null)
            return "";

        // The ampersand is replaced first; otherwise the ampersands of entities added later would
        // be escaped again, turning < into &amp;lt; instead of &lt;.
        final String[] textArray = {"&", "\"", "'", "<", ">" };
        final String[] replArray = {"&amp;", "&quot;", "&apos;", "&lt;", "&gt;" };

        String result = input;
        for (int i=0; i<textArray.length; i++)
            result = result.replace(textArray[i], replArray[i]);
        return result;
    }

    public static String desanitizeFromXML(String input)
    {
        if (input == null)
            return "";

        // Here &amp; is undone last, so escaped text round-trips: sanitizing "&lt;" gives
        // "&amp;lt;", and this restores "&lt;" rather than "<".
        final String[] textArray = {"\"", "'", "<", ">", "&" };
        final String[] replArray = {"&quot;", "&apos;", "&lt;", "&gt;", "&amp;" };

        String result = input;
        for (int i=0; i<textArray.length; i++)
            result = result.replace(replArray[i], textArray[i]);
        return result;
    }

}
