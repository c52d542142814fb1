/*
 * Holds the list of survey servers, plus an optional multilingual consent text, stored as a <cds>
 * XML document. The static initializer loads localServers from metpex.cds in the app storage
 * directory when the class is first used. loadFromCDS fetches the remote document over HTTP.
 * processHttpRequestResult parses the response body into this same list and tells the delegate
 * whether it succeeded. checkNewServers compares a fetched list with this one, and
 * saveToFileLoadedFrom writes the list back to the file it was last loaded from.
 */
package net.evledex.surveys;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import net.evledex.protocols.HttpRequest;
import net.evledex.protocols.HttpRequestParams;
import net.evledex.protocols.HttpRequestResult;
import net.evledex.protocols.HttpRequestResultListener;
import net.evledex.ultinavi.classes.MultilingualString;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MetpexServersCDS extends ArrayList<MetpexServer> implements HttpRequestResultListener {
    private static final long serialVersionUID = 6396581369843562113L;
    static public final String servicePoint = "https://cds.example/surveys/cds";
    static public File localServersFile = new File(sbNaviApplication.getStorageDirFile(), "metpex.cds");
    /**
     * Shared instance read by the server selector; filled from localServersFile at class load.
     */
    static public MetpexServersCDS localServers;

    /**
     * Receives the finish status of loadFromCDS; when it is null, results are applied silently.
     */
    public MetpexServersCDSListener delegate = null;

    private File mFileLoadedFrom = null;
    private ByteArrayOutputStream httpData = null;
    public String httpBody;
    private HttpRequest httpRequest = null;

    public MultilingualString ConsentText = null;

    static {
        // Loads local servers static objects
        localServers = new MetpexServersCDS();
        // A missing or unreadable file results in an empty list, because loadFromXmlString returns
        // early on null or unparsable content.
        localServers.loadFromFile(localServersFile);
    }

    public void empty() {
        this.clear();
    }

    public int count() {
        return this.size();
    }

    public MetpexServer itemAt(int location) {
        return this.get(location);
    }

    /**
     * Linear search; a null serverID matches nothing, while a stored server with a null ID makes
     * equals throw NullPointerException.
     */
    public MetpexServer itemWithID(String serverID) {
        for (MetpexServer item : this) {
            if (item.ID.equals(serverID)) {
                return item;
            }
        }

        return null;
    }

    public String toXmlString() {
        SBXmlBuilder xml = new SBXmlBuilder();

        xml.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
        xml.addLine("<cds>");
        xml.depth++;

        if (this.ConsentText != null) {
            SBXmlBuilder xml_consent_translated = new SBXmlBuilder();
            // The translation block is indented to the current depth (4 spaces per level) plus one
            // level.
            xml_consent_translated.prefixSpaces = xml.depth * 4;
            xml_consent_translated.depth++;

            // One element is written per translation entry, named by its key and holding its text.
            for (Map.Entry<String, String> entry : ConsentText.translations.entrySet()) {
                xml_consent_translated.addText(entry.getValue(), entry.getKey());
            }

            xml_consent_translated.depth--;

            // The main consent text is wrapped in CDATA as it is; its translations follow in
            // <translate>.
            String line = String.format("<consent><![CDATA[%s]]><translate>\n%s</translate></consent>", ConsentText.getText(), xml_consent_translated.toString());
            xml.addLine(line);
        }

        xml.addLine("<servers>");
        xml.depth++;
        for (MetpexServer item : this) {
            // Each server is indented to the servers level; at depth 2 this is 8 spaces.
            xml.addXmlString(item.toXmlString(xml.depth * 4));
        }
        xml.depth--;
        xml.addLine("</servers>");
        xml.depth--;
        xml.addLine("</cds>");

        return xml.toString();
    }

    /**
     * Does nothing if the list was never loaded from a file.
     */
    public void saveToFileLoadedFrom() {
        if (mFileLoadedFrom != null) {
            saveToFile(mFileLoadedFrom);
        }
    }

    public void saveToFile(File file) {
        SbUtils.writeToFile(file, toXmlString());
    }

    public void loadFromFile(File file) {
        // Remembers the source file for saveToFileLoadedFrom.
        mFileLoadedFrom = new File(file.getAbsolutePath());
        String xmlContent = SbUtils.readFromFile(mFileLoadedFrom);
        loadFromXmlString(xmlContent);
    }

    public void loadFromXmlString(String xmlString) {
        // Clearing first means a failed parse leaves an empty list; ConsentText is replaced only
        // once the document parses.
        this.clear();

        if (xmlString == null) {
            return;
        }

        Document dom = XmlUtils.getDomElement(xmlString);
        if (dom == null) {
            return;
        }

        Element element_consent = XmlUtils.getFirstElement(dom, "consent");
        if (element_consent != null) {
            ConsentText = MultilingualString.fromXmlElement(element_consent);
        } else {
            ConsentText = null;
        }

        Element element_servers = XmlUtils.getFirstElement(dom, "servers");
        // A document without a <servers> element leaves an empty list.
        if (element_servers == null) {
            return;
        }
        // getElementsByTagName collects every <server> descendant, however deeply it is nested.
        NodeList serverList = element_servers.getElementsByTagName("server");

        for (int i = 0; i < serverList.getLength(); i++) {
            Element element_server = (Element) serverList.item(i);
            MetpexServer server = MetpexServer.serverFromElement(element_server);

            this.add(server);
        }
    }

    /**
     * Each call starts a new request with this as its listener; the result arrives later in
     * processHttpRequestResult.
     */
    public void loadFromCDS() {
        httpData = null;
        httpData = new ByteArrayOutputStream();

        httpBody = null;

        httpRequest = null;
        httpRequest = new HttpRequest();
        httpRequest.delegate = this;

        HttpRequestParams httpRequestParams = new HttpRequestParams();
        httpRequestParams.url = servicePoint;

        httpRequest.execute(httpRequestParams);
    }

    /**
     * Local servers {A, B} against fetched servers {B, C}, with B newer on the remote side, give 1
     * new (C), 1 deleted (A) and 1 updated (B).
     */
    public MetpexServerUpdateResult checkNewServers(MetpexServersCDS fetchedServers) {
        MetpexServerUpdateResult result = new MetpexServerUpdateResult();

        // Fetched servers contains all servers in remote CDS
        for (MetpexServer fetchedServerItem : fetchedServers) {
            MetpexServer localServerItem = this.itemWithID(fetchedServerItem.ID);
            if (localServerItem == null) {
                // Server new on CDS
                result.numOfNew++;
            }
        }

        // Local servers contains all servers in local CDS
        for (MetpexServer localServerItem : this) {
            MetpexServer fetchedServerItem = fetchedServers.itemWithID(localServerItem.ID);
            if (fetchedServerItem == null) {
                // Server deleted on CDS
                result.numOfDeleted++;
            } else {
                // Only a strictly later remote LastUpdate counts as an update; equal dates do not,
                // and a missing date on either side throws.
                if (fetchedServerItem.LastUpdate.after(localServerItem.LastUpdate)) {
                    // Server updated on CDS
                    result.numOfUpdated++;
                }
            }
        }

        return result;
    }

    @Override
    public void processHttpRequestResult(HttpRequestResult result) {
        if (result.success) {
            // On success the downloaded document replaces this list's contents before the delegate
            // is told.
            loadFromXmlString(result.httpBody);
            if (delegate != null) {
                delegate.metpexServersCDSfinished(this, MetpexServersCDSListener.MetpexServersCDSDelegateFinishStatus.MetpexServersCDSDelegateFinishStatusSuccess);
            }
        } else {
            if (delegate != null) {
                delegate.metpexServersCDSfinished(this, MetpexServersCDSListener.MetpexServersCDSDelegateFinishStatus.MetpexServersCDSDelegateFinishStatusFailure);
            }
        }
    }

}
