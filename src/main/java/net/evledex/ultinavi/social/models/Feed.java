/*
 * Keeps one shared list of feed contacts in memory, stored in a feed.xml file in the social data
 * directory and refreshed from a web service. getSharedFeed builds the single instance and loads
 * it from the file. updateFromCloud sends the stored login email and password as a SocialGetFeed
 * call, and the protocol reports the outcome through evledexHttpProtocolFinished. On a successful
 * response the returned XML replaces the list, is written back to the file, and the listener is
 * told. The crypto algorithms are obtained before the protocol object is built, because it
 * receives them when it is constructed.
 */
package net.evledex.ultinavi.social.models;

import java.io.File;
import java.util.ArrayList;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Feed extends ArrayList<FeedContact> implements EvledexHttpProtocolDelegate {
	
	/**
	 * Created on the first call to getSharedFeed and reused after that.
	 */
	private static Feed sharedFeed;
	public static Feed getSharedFeed(){
		if(sharedFeed == null){
			sharedFeed = new Feed();
			// The file is read only here, at creation; later calls return the same list without
			// reading the file again.
			sharedFeed.load();
		}
		return sharedFeed;
	}
	
	/** 
	 *  CRYPTO STUFF 
	 **/
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();;

	
	/** 
	 *  HTTP PROTOCOL 
	 **/
	private EvledexHttpProtocol evledexProtocol = null;
	private static final String paramNameEmail = "email";
	private static final String paramNamePassword = "password";
	private String evledexUserEmailAddress = null;
	private String evledexUserPassword = null;

	/**
	 * DELEGATES
	 */
	public FeedListener delegate = null;

	/**
	 * FILES
	 */
	private File mDefaultFeedFile;

	/** 
	 *  CONSTRUCTOR TO BUILD IT ALL 
	 **/
	public Feed(){
		// Fixed for each instance; load and save both read and write this path.
		this.mDefaultFeedFile = new File(sbNaviApplication.getSocialDataDirFile(), "feed.xml");
		initCrypto();
	}
	
	/**
	 * cryptoAlgos goes to getCryptoAlgorithms before its two algorithm fields are read for the
	 * protocol, so this order has to stay.
	 */
	private void initCrypto(){
		//THE CRYPTO STUFF;
		sbNaviApplication.getCryptoAlgorithms(this.cryptoAlgos);
		// THE EVLEDEX HTTP PROTOCOL
		this.evledexProtocol = new EvledexHttpProtocol(
				"https://www.navi-service.example/webservice/", 
				this.cryptoAlgos.encryptionAlgorithm, 
				this.cryptoAlgos.signingAlgorithm);

		// Completion callbacks for calls sent by this protocol come back to
		// evledexHttpProtocolFinished below.
		this.evledexProtocol.delegate = this;
	}
	
	private void Initialize(){
		this.clear();
	}	
	
	/**
	 *  PARSING XML STUFF 
	 **/
	
	public void loadFromXmlString(String xml){

		// The list is emptied first, so null, unparsable or malformed input leaves an empty feed
		// rather than the previous contacts.
		this.Initialize();
		
		if(xml == null) return;

		Document doc = XmlUtils.getDomElement(xml);
		if(doc == null) return;
		
		try{
			
			Element root = XmlUtils.getFirstElement(doc, "feed");
			Element contactsElem = XmlUtils.getFirstElement(root, "contacts");
			// getElementsByTagName matches user elements at any depth under contacts, not only
			// direct children.
			NodeList items = contactsElem.getElementsByTagName("user");

			for (int i = 0; i < items.getLength(); i++) {
				Element itemElem = (Element) items.item(i);
				// A contact whose fields fail to parse comes back null and is skipped, so the
				// other entries are still loaded.
				FeedContact contact = FeedContact.fromXmlElement(itemElem);
				if(contact != null){
					this.add(contact);
				}
			}
		}
		catch (Exception e){
			// Any exception while walking the tree empties the list again, so partial results are
			// not kept.
			this.Initialize();
			return;
		}		
	}	
	
	public void loadFromXmlFile(String filename){
		// Whatever readFileToString returns goes straight to loadFromXmlString, where null gives
		// an empty list.
		String xml = SbUtils.readFileToString(filename);
		loadFromXmlString(xml);
	}
	
	public void load(){
		loadFromXmlFile(this.mDefaultFeedFile.getAbsolutePath());
	}

	private String toXmlString(){
		SBXmlBuilder xmlSB = new SBXmlBuilder();
		final String crLf = "";

		xmlSB.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");		
		xmlSB.addLine("<feed>");
		// depth sets the indentation of the lines that follow; each increment is matched by a
		// decrement before the closing tag.
		xmlSB.depth++;
			
			xmlSB.addLine("<contacts>");
			xmlSB.depth++;

			for(FeedContact contact : this) {
				// Each contact renders itself at the current depth, so its user block nests inside
				// contacts.
				xmlSB.addXmlString(contact.toXmlString(xmlSB.depth));
	        } 
			
			xmlSB.depth--;
			xmlSB.addLine("</contacts>");

		xmlSB.depth--;
		xmlSB.addLine("</feed>"); 
		
		xmlSB.addLine(crLf);		
		return xmlSB.toString(); 
	}
	
	public String saveToXml(File file){
		// Reports by returning a message instead of throwing; for a non-null file the message is
		// whatever writeToFile returns.
		String result = "destination file was (null)";
		if(file != null){
			result = SbUtils.writeToFile(file, this.toXmlString());
		}
		return result;
	}
	
	public String save(){
		return saveToXml(mDefaultFeedFile);
	}
	
	/**
	 * 
	 * FETCHING FROM CLOUD 
	 * 
	 */
		
	
	public void updateFromCloud(){
		//LOAD THE CREDENTIALS
		// Read at each call, so a sign-in made after this feed was created is sent.
		LoginCredentials credentials = new LoginCredentials();
		sbNaviApplication.loadEvledexCredentials(credentials);
		evledexUserEmailAddress = credentials.email;
		evledexUserPassword = credentials.password;
		// Parameters left from an earlier call are removed, so the request carries only this email
		// and password.
		this.evledexProtocol.clearParameters();
		this.evledexProtocol.clearParameters();
		this.evledexProtocol.addParameter(paramNameEmail, this.evledexUserEmailAddress);
		this.evledexProtocol.addParameter(paramNamePassword, this.evledexUserPassword);
		this.evledexProtocol.sendCallWithVerb(
				EvledexHttpProtocol.EvledexHttpProtocolVerb.SocialGetFeed,
				sbNaviApplication.getDeviceID(), false);
	}
	
	private void onSocialGetFeedSuccess(EvledexHttpProtocol protocol){
		
		// If the result is null, the list is emptied, and that empty feed is then saved over the
		// file.
		String feedXML = (String) protocol.payload.get("result");
		this.loadFromXmlString(feedXML);
		// Saving right after parsing keeps the file the same as what the server last sent.
		this.save();
		// The listener is optional; with none set, the update still loads and saves.
		if(this.delegate != null)
			this.delegate.feedUpdatedFromCloud(this);
		

	}
	
	private void onSocialGetFeedFailure(EvledexHttpProtocol protocol){
	}
	
	private void onSocialGetFeedNetworkFailure(EvledexHttpProtocol protocol){
	}	

	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol,
			EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus status) {
		
		// Only SocialGetFeed is handled. A transport Failure goes to the network-failure handler.
		// A transport Success is split by the server's responseStatus into the success or failure
		// handler, and any other status is ignored.
		switch(verb){
		case SocialGetFeed:
			switch (status) {
			case Failure:
				this.onSocialGetFeedNetworkFailure(protocol);
				break;
			case Success:
				switch (protocol.responseStatus) {
				case Success:
					this.onSocialGetFeedSuccess(protocol);
					break;
				default:
					this.onSocialGetFeedFailure(protocol);
					break;
				}
			default:
				break;
			}
		default:
			break;
		}
	}

	/**
	 * Linear scan that returns the first contact with this ID, or null; the Integer field is
	 * unboxed for the comparison.
	 */
	public FeedContact getContactById(int id){
		for(FeedContact contact : this) {
			if(contact.ID == id)
				return contact;
        } 
		return null;
	}
	
	public ArrayList<SelectionListItem> toSelectionListItems(){
		ArrayList<SelectionListItem> result = new ArrayList<SelectionListItem>();
		
		for(FeedContact contact : this) {
			SelectionListItem currentListItem = contact.toSelectionListItem();
			result.add(currentListItem);
        } 		
		
		return result;
	}
	
	public int getTotalNumberOfUnreadMessages(){
		int result = 0;
		for(FeedContact contact : this) {
			// Adds up Unread over all contacts; for example, contacts with 2, 0 and 5 unread give
			// 7.
			result += contact.Unread;
        }		
		return result;
	}
}
