/*
 * Holds one campaign's key and name, read from a campaign XML element; tag is a free slot for
 * callers and is cleared by reset.
 */
package net.evledex.surveys;

import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Element;

public class MetpexCampaign {

    public String Key;
    public String Name;
    public Object tag;

    public MetpexCampaign() {
        super();
        reset();
    }

    public void reset() {
        Key = null;
        Name = null;
        tag = null;
    }

    /**
     * Key and Name come from the element's "key" and "name" values.
     */
    public static MetpexCampaign campaignFromXmlElement(Element elem) {
        MetpexCampaign campaign = new MetpexCampaign();
        campaign.Key = XmlUtils.getValue(elem, "key");
        campaign.Name = XmlUtils.getValue(elem, "name");

        return campaign;
    }
}
