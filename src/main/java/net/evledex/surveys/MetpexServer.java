/*
 * Describes one survey server: identity, service URIs, country and language, launch and update
 * dates, and the active campaign count. toXmlString writes these as a <server> element through
 * SBXmlBuilder, and serverFromXmlString or serverFromElement read the same element names back
 * through XmlUtils. Dates are parsed with the yyyyMMddHHmmss pattern. The tag field is never
 * written to XML.
 */
package net.evledex.surveys;

import java.util.Date;

import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MetpexServer {
    public String ID;
    public String Name;

    public String campaignsURI;
    public String pistatementURI;
    public String questionnaireURI;
    public String serviceURI;

    public String Country;
    public String Language;

    public Date DateLaunched;
    public Date LastUpdate;
    public int numOfActiveCampaigns;

    /**
     * Free slot for callers; toXmlString and serverFromElement ignore it.
     */
    public Object tag;

    /**
     * Starts from reset(), so every reference is null and the campaign count is 0.
     */
    public MetpexServer() {
        reset();
    }

    public void reset() {
        ID = null;
        Name = null;

        campaignsURI = null;
        pistatementURI = null;
        questionnaireURI = null;
        serviceURI = null;

        Country = null;
        Language = null;

        DateLaunched = null;
        LastUpdate = null;
        numOfActiveCampaigns = 0;

        tag = null;
    }

    /**
     * prefixSpaces lets the element sit inside a larger document; MetpexServersCDS passes its
     * depth times 4, so two levels give 8 spaces.
     */
    public String toXmlString(int prefixSpaces) {
        SBXmlBuilder xml = new SBXmlBuilder();
        xml.prefixSpaces = prefixSpaces;

        xml.addLine("<server>");
        // Child elements are indented one level deeper than <server>, and depth is lowered again
        // before the closing tag.
        xml.depth++;

        xml.addString(ID, "id");
        xml.addString(Name, "name");

        xml.addString(campaignsURI, "campaignsURI");
        xml.addString(pistatementURI, "pistatementURI");
        xml.addString(questionnaireURI, "questionnaireURI");
        xml.addString(serviceURI, "serviceURI");

        xml.addString(Country, "country");
        xml.addString(Language, "language");

        xml.addDate(DateLaunched, "dateLaunched");
        xml.addDate(LastUpdate, "lastUpdate");
        // The element name activeCampaigns differs from the field name; serverFromElement reads it
        // under the same name.
        xml.addInteger(numOfActiveCampaigns, "activeCampaigns");

        xml.depth--;
        xml.addLine("</server>");

        return xml.toString();
    }

    /**
     * Returns null when the string cannot be parsed or holds no <server> element; otherwise the
     * first <server> found is used.
     */
    static public MetpexServer serverFromXmlString(String xmlString) {
        Document dom = XmlUtils.getDomElement(xmlString);
        if (dom == null) {
            return null;
        }
        Element element_server = XmlUtils.getFirstElement(dom, "server");
        if (element_server == null) {
            return null;
        }

        return serverFromElement(element_server);
    }

    static public MetpexServer serverFromElement(Element element) {
        MetpexServer result = new MetpexServer();

        result.ID = XmlUtils.getValue(element, "id");
        result.Name = XmlUtils.getValue(element, "name");

        result.campaignsURI = XmlUtils.getValue(element, "campaignsURI");
        result.pistatementURI = XmlUtils.getValue(element, "pistatementURI");
        result.questionnaireURI = XmlUtils.getValue(element, "questionnaireURI");
        result.serviceURI = XmlUtils.getValue(element, "serviceURI");

        result.Country = XmlUtils.getValue(element, "country");
        result.Language = XmlUtils.getValue(element, "language");

        // Both dates use a 14-digit year-to-second pattern.
        result.DateLaunched = SbUtils.parseDate(XmlUtils.getValue(element, "dateLaunched"), "yyyyMMddHHmmss");
        result.LastUpdate = SbUtils.parseDate(XmlUtils.getValue(element, "lastUpdate"), "yyyyMMddHHmmss");
        // Unlike the string fields, this value must be numeric; anything else makes
        // Integer.parseInt throw NumberFormatException.
        result.numOfActiveCampaigns = Integer.parseInt(XmlUtils.getValue(element, "activeCampaigns"));

        return result;
    }
}
