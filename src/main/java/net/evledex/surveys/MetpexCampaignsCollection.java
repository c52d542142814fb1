/*
 * Holds a list of survey campaigns and fills it from XML that is either passed in or fetched from
 * a URL. loadFromServer starts an HttpRequest with this collection as its listener.
 * processHttpRequestResult then keeps the body, parses it through loadFromXmlString and reports
 * success or failure to the delegate. Parsing replaces the list with one MetpexCampaign per
 * campaign element under the first campaigns element. The delegate should be set before
 * loadFromServer so the finish call reaches it.
 */
package net.evledex.surveys;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.ultinavi.classes.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetpexCampaignsCollection
				extends ArrayList<MetpexCampaign>
				implements HttpRequestResultListener {

    private static final long serialVersionUID = 6341870623942630338L;

    public MetpexCampaignsCollectionListener delegate = null;
    public Object tag;
    public String httpBody;

    private ByteArrayOutputStream httpData = null;
    private HttpRequest httpRequest = null;

    public void empty() {
        clear();
    }

    public int count() {
        return this.size();
    }

    public MetpexCampaign itemAt(int index) {
        return get(index);
    }

    /**
     * Linear scan that returns the first campaign whose Key equals key, or null when none does.
     */
    public MetpexCampaign itemWithKey(String key) {

        for (MetpexCampaign parameter : this) {
            if(parameter.Key.equals(key))
                return parameter;
        }

        return null;
    }

    // PUBLIC ----------------------------------------------------------------------------------------------------------------
    public void loadFromXmlString(String xmlString) {
        // Cleared first, so null input or a document that fails to parse or has no campaigns
        // element leaves the collection empty.
        clear();

        if (xmlString != null) {
            Document doc = null;
            doc = XmlUtils.getDomElement (xmlString);
            if (doc != null) {
                Element campaignsNode = XmlUtils.getFirstElement(doc, "campaigns");
                if (campaignsNode == null) {
                    return;
                }
                // getElementsByTagName also finds campaign elements nested at any depth below the
                // campaigns node.
                NodeList items = campaignsNode.getElementsByTagName("campaign");

                for (int i=0; i<items.getLength(); i++) {
                    Element e = (Element)items.item(i);
                    MetpexCampaign campaign = MetpexCampaign.campaignFromXmlElement(e);
                    add (campaign);
                }
            }
        }

    }

    /**
     * Replaces any earlier request and buffer; the outcome arrives through
     * processHttpRequestResult.
     */
    public void loadFromServer(String url) {
        httpData = null;
        httpData = new ByteArrayOutputStream();
        httpBody = null;

        this.httpRequest = null;
        this.httpRequest = new HttpRequest();
        this.httpRequest.delegate = this;

        HttpRequestParams args = new HttpRequestParams();
        args.url = url;
        this.httpRequest.execute(args);
    }

    // HttpRequestResultListener
    @Override
    public void processHttpRequestResult(HttpRequestResult result) {

        // On failure the list keeps its previous contents and httpBody stays null from
        // loadFromServer.
        if (result.success == true) {
            httpBody = result.httpBody;
            loadFromXmlString(result.httpBody);
            // Success is reported even when the body parsed into an empty list.
            if (this.delegate != null)
                this.delegate.metpexCampaignsCollectionfinished(this, MetpexCampaignsCollectionListener.MetpexCampaignsCollectionDelegateFinishStatus.MetpexCampaignsCollectionDelegateFinishStatusSuccess);
        } else {
            if (this.delegate != null)
                this.delegate.metpexCampaignsCollectionfinished(this, MetpexCampaignsCollectionListener.MetpexCampaignsCollectionDelegateFinishStatus.MetpexCampaignsCollectionDelegateFinishStatusFailure);

        }

    }


}
