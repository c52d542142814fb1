/*
 * Keeps the messages exchanged with one other user, stores them in a per-user XML file and syncs
 * them with the web service. setUserId must run before load, save or any send, because it fixes
 * both the file and the id sent in each request. updateFromCloud and the three submit methods fill
 * the one shared protocol object with parameters and send a call. The reply comes back through
 * evledexHttpProtocolFinished, which routes by verb and status to handlers that rebuild the list
 * from the reply's result XML and notify the listener. Since every call shares that protocol
 * object, its parameters and recorded message type belong to whichever call was sent last.
 */
package net.evledex.ultinavi.social.models;

import java.io.File;
import java.util.ArrayList;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SBXmlBuilder;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.XmlUtils;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.social.models.ConversationMessage.MessageTypes;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A conversation with one other user is itself the list of its messages. It is also the delegate
 * of its own protocol object, so every reply to a call it sends comes back through
 * evledexHttpProtocolFinished.
 */
public class Conversation extends ArrayList<ConversationMessage> implements EvledexHttpProtocolDelegate {
	
	/**
	 * Request parameter names: the conversation fetch sends email, password and userid, and each
	 * send adds the ids list, type code and body, plus either the two coordinates or the route
	 * XML.
	 */
	private static final String paramNameEmail				= "email";
	private static final String paramNamePassword 			= "password";
	private static final String paramNameUserId 			= "userid";

	private static final String paramNameUserIdsList 		= "useridslist";
	private static final String paramNameMsgType 			= "msgtype";
	private static final String paramNameBody 				= "body";
	private static final String paramNameLocLat 			= "loclat";
	private static final String paramNameLocLon 			= "loclon";
	private static final String paramNameRoute 				= "route";

	/**
	 * Filled in initCrypto by sbNaviApplication.getCryptoAlgorithms; its encryption and signing
	 * algorithms configure the protocol object.
	 */
	private CryptoAlgorithmsPair cryptoAlgos				= new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol 				= null;
	private String evledexUserEmailAddress					= null;
	/**
	 * Read once, when the conversation is built, so a later change of stored credentials reaches
	 * only conversations built after it.
	 */
	private String evledexUserPassword						= null;
	
	/**
	 * Stays -1 until setUserId; the send methods put it in the ids list as a single decimal
	 * string.
	 */
	private int mUserId 									= -1;

	/**
	 * Null until setUserId, so load and save return an error string before then.
	 */
	private File mLoadedXmlFile 							= null;

	/**
	 * Optional; each notification is skipped while this is null.
	 */
	public ConversationListener delegate 					= null;

	public Conversation() {
		super();
		initCrypto();
	}

	/**
	 * Sets the id and its file together; for example, userId 42 gives conversation_42.xml in the
	 * social data directory.
	 */
	public void setUserId(int userId) {
		mUserId 		= userId;
		mLoadedXmlFile 	= new File(sbNaviApplication.getSocialDataDirFile(), 
								   String.format("conversation_%d.xml", mUserId));
	}	
	
	/**
	 * Makes this object the protocol's delegate, so every reply is routed back to
	 * evledexHttpProtocolFinished here.
	 */
	private void initCrypto() {
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol 				= new EvledexHttpProtocol("https://www.navservice.example/webservice/", 
											     			 cryptoAlgos.encryptionAlgorithm, 
											     			 cryptoAlgos.signingAlgorithm);
		evledexProtocol.delegate 	= this;
		
		LoginCredentials loginCredentials = new LoginCredentials();
    	sbNaviApplication.loadEvledexCredentials(loginCredentials);
        evledexUserEmailAddress 	= loginCredentials.email;
        evledexUserPassword 		= loginCredentials.password;
	}
	
	private void Initialize() {
		this.clear();
	}

	/**
	 * Clears the list first, so null or unparsable input leaves it empty. A message that fails to
	 * parse comes back null and is skipped, but an exception anywhere in the walk clears the list
	 * again, so no partial result is kept.
	 */
	public void loadFromXmlString(String xmlString) {
		Initialize();
		if(xmlString != null) {
			Document doc = XmlUtils.getDomElement(xmlString);		

			if(doc != null) {
				try {					

			        Element conversationRoot 	= XmlUtils.getFirstElement(doc, "conversation");
			        Element messagesRoot  		= XmlUtils.getFirstElement(conversationRoot, 	"messages");

					// getElementsByTagName matches message elements at any depth below messages,
					// in document order.
					NodeList messages = messagesRoot.getElementsByTagName("message");
					for (int i = 0; i < messages.getLength(); i++) {
						Element messageRoot = (Element)messages.item(i);
						ConversationMessage cm = ConversationMessage.fromXmlElement(messageRoot);

						if(cm != null) {
							this.add(cm);
						}
					}	

				} catch (Exception e) {
					Initialize();
					return;
				} 
			}
		}		
	}

	public void loadFromXmlFile(String srcFilename) {
		String xmlString = SbUtils.readFileToString(srcFilename);
		loadFromXmlString(xmlString);
	}

	/**
	 * Returns null as soon as a file is set; it does not report whether reading or parsing worked.
	 */
	public String load() {
		if(mLoadedXmlFile == null) return("no default loaded file"); 

		loadFromXmlFile(mLoadedXmlFile.getAbsolutePath());	
		return null;
	}

	/**
	 * Writes the same conversation, messages and message layout that loadFromXmlString reads, with
	 * each message indented one level below messages.
	 */
	private String toXmlString() {
		SBXmlBuilder sbxb = new SBXmlBuilder();
		sbxb.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
		sbxb.addLine("<conversation>");
		sbxb.depth++;
		{
			sbxb.addLine("<messages>");
			sbxb.depth++;
			{
				// data rows
				for (ConversationMessage message : this) {
					sbxb.addXmlString(message.toXmlString(sbxb.depth));
				}
			}
			sbxb.depth--;
			sbxb.addLine("</messages>");
		}
		sbxb.depth--;
		sbxb.addLine("</conversation>");
		sbxb.addLine("");
		return(sbxb.toString());
	}

	/**
	 * Passes on whatever SbUtils.writeToFile returns, or a fixed message when destination is null.
	 */
	public String saveToXml(File destination) {
		if(destination != null) {
			String error = SbUtils.writeToFile(destination, toXmlString());
			return(error);
		}
		else	return("destination file was (null)");
	}

	public String save() {
		if(mLoadedXmlFile == null) return("no default loaded file"); 
		return saveToXml(mLoadedXmlFile);
	}

	public void updateFromCloud(int userId) {
		// Runs first so that the success handler saves the reply under this user's file.
		setUserId(userId);
		
		evledexProtocol.clearParameters();

		evledexProtocol.clearParameters();
	    evledexProtocol.addParameter(paramNameEmail, 		evledexUserEmailAddress);
	    evledexProtocol.addParameter(paramNamePassword,   	evledexUserPassword);
	    evledexProtocol.addParameter(paramNameUserId,      	mUserId);
		
		// The reply arrives later in evledexHttpProtocolFinished, and the list is replaced only on
		// success.
		evledexProtocol.sendCallWithVerb(EvledexHttpProtocolVerb.SocialGetConversation, sbNaviApplication.getDeviceID(), false);	
	}

	/**
	 * Replaces the list with the reply's result XML, writes it to this user's file, then notifies
	 * the listener; a result that fails to parse is saved as an empty conversation.
	 */
	private void onSocialGetConversationSuccess(EvledexHttpProtocol evledex) {
		String xmlResult = (String) evledex.payload.get("result"); 
		
		loadFromXmlString(xmlResult);
		save();

		if(delegate != null) {
			delegate.conversationUpdatedFromCloud(this);
		}
	}
	
	public void submitNewTextMessage(String msg) {
			
		evledexProtocol.clearParameters();
		
		evledexProtocol.clearParameters();
		// The send handlers read the message type back from the shared protocol object, so it
		// names the type of the latest submit.
		evledexProtocol.UserData = MessageTypes.SimpleText;
        evledexProtocol.addParameter(paramNameEmail, 		evledexUserEmailAddress);
        evledexProtocol.addParameter(paramNamePassword,   	evledexUserPassword);        
        evledexProtocol.addParameter(paramNameUserIdsList,  	String.valueOf(mUserId));       
        // getMessageTypeCode gives "text", "location" or "route" for the three submit kinds.
        evledexProtocol.addParameter(paramNameMsgType, 		MessageTypes.getMessageTypeCode(MessageTypes.SimpleText));
        evledexProtocol.addParameter(paramNameBody,      	msg);
        
        evledexProtocol.sendCallWithVerb(EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
	}

	public void submitNewLocationMessage(String msg, double longitude, double latitude) {
		
		evledexProtocol.clearParameters();
		
		evledexProtocol.clearParameters();
		evledexProtocol.UserData = MessageTypes.SharedLocation;
        evledexProtocol.addParameter(paramNameEmail, 		evledexUserEmailAddress);
        evledexProtocol.addParameter(paramNamePassword,   	evledexUserPassword);        
        evledexProtocol.addParameter(paramNameUserIdsList,  	String.valueOf(mUserId));       
        evledexProtocol.addParameter(paramNameMsgType, 		MessageTypes.getMessageTypeCode(MessageTypes.SharedLocation));
        evledexProtocol.addParameter(paramNameBody,      	msg);
        
        // The signature takes longitude before latitude; each value is still sent under its own
        // name.
        evledexProtocol.addParameter(paramNameLocLat,      	latitude);
        evledexProtocol.addParameter(paramNameLocLon,      	longitude);
        
        evledexProtocol.sendCallWithVerb(EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
	}
			
	/**
	 * Wraps the waypoints in the same route element layout that ConversationMessage writes. An
	 * empty list sends only the route opening and closing lines, and a null list throws
	 * NullPointerException at the loop.
	 */
	public void submitNewRouteMessage(String msg, ArrayList<MessageWayPoint> route) {
		
		evledexProtocol.clearParameters();
		
		SBXmlBuilder builder = new SBXmlBuilder();
		builder.addLine("<route>");
		builder.depth++;
		{			
			for (MessageWayPoint mwp : route) {
				builder.addXmlString(mwp.toXmlString(builder.depth));
			}
		}
		builder.depth--;
		builder.addLine("</route>");
		String xmlString = builder.toString();
		
		
		evledexProtocol.clearParameters();
		evledexProtocol.UserData = MessageTypes.SharedRoute;
        evledexProtocol.addParameter(paramNameEmail, 		evledexUserEmailAddress);
        evledexProtocol.addParameter(paramNamePassword,   	evledexUserPassword);        
        evledexProtocol.addParameter(paramNameUserIdsList,  	String.valueOf(mUserId));       
        evledexProtocol.addParameter(paramNameMsgType, 		MessageTypes.getMessageTypeCode(MessageTypes.SharedRoute));
        evledexProtocol.addParameter(paramNameBody,      	msg);
        
        evledexProtocol.addParameter(paramNameRoute,      	xmlString);
        
        evledexProtocol.sendCallWithVerb(EvledexHttpProtocolVerb.SocialSendMessage, sbNaviApplication.getDeviceID(), false);
	}

	/**
	 * The reply's result replaces the list but, unlike the fetch path, is not saved; the listener
	 * hears of the sent type first and of the updated list second.
	 */
	private void onSocialSendMessageSuccess(EvledexHttpProtocol evledex) {
		
		ConversationMessage.MessageTypes mt = (MessageTypes) evledexProtocol.UserData;
		String xmlResult = (String) evledex.payload.get("result"); 
		
		loadFromXmlString(xmlResult);
		if(delegate != null) {
			delegate.conversationSendMessageSucceeded(this, mt);			
			delegate.conversationUpdatedFromCloud(this);			
		}
	}

	/**
	 * The call completed but the server did not report success, so the server's
	 * protocolErrorMessage is passed on.
	 */
	private void onSocialSendMessageFailure(EvledexHttpProtocol evledex) {
		ConversationMessage.MessageTypes mt = (MessageTypes) evledexProtocol.UserData;
		
		if(delegate != null) {
			delegate.conversationSendMessageFailed(this, mt, evledex.protocolErrorMessage);
		}
	}
	
	/**
	 * The call itself failed, so the transport errorMessage is passed on instead.
	 */
	private void onSocialSendMessageNetworkFailure(EvledexHttpProtocol evledex) {
		ConversationMessage.MessageTypes mt = (MessageTypes) evledexProtocol.UserData;
		
		if(delegate != null) {
			delegate.conversationSendMessageFailed(this, mt, evledex.errorMessage);
		}
	}
	
	/**
	 * Internet Services Interface Delegate
	 */
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol evledex, 
										   EvledexHttpProtocolVerb verb, 
										   EvledexHttpProtocolFinishStatus finishStatus) {
		// Two levels pick the handler: finishStatus tells whether the call completed, and
		// responseStatus tells whether the server accepted it. For example, a completed
		// SocialSendMessage with a non-success response goes to onSocialSendMessageFailure. Other
		// finish statuses and other verbs are ignored.
		switch(verb) {
			case SocialGetConversation:
				{
					switch(finishStatus) {
						case Success: 
							switch(evledex.responseStatus) {
								case Success: 
									onSocialGetConversationSuccess(evledex);
								break;
								
								default:
									onSocialGetConversationFailure(evledex);
								break;
							}
						break;
							
						case Failure: onSocialGetConversationNetworkFailure(evledex); break;
						default: break;
					}
				}
			break;	
			
			case SocialSendMessage: 
				{
					switch(finishStatus) {
						case Success: 
							switch(evledex.responseStatus) {
								case Success: 
									onSocialSendMessageSuccess(evledex);
								break;
								
								default:										
									onSocialSendMessageFailure(evledex);
								break;
							}
						break;
							
						case Failure: onSocialSendMessageNetworkFailure(evledex); break;
						default: break;
					}
				}
			break;	
			
			default:
			break;
		}		
		
	}
	
	private void onSocialGetConversationFailure(EvledexHttpProtocol evledex) {
		
	}

	private void onSocialGetConversationNetworkFailure(EvledexHttpProtocol evledex) {
		
	}


}
