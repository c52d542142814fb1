/*
 * Holds the user's own status text and mood code, stores them in CurrentStatus.xml in the social
 * data directory and refreshes them from the web service. getStandardCurrentState builds one
 * shared instance on first use and loads it from that file. updateFromCloud sends the stored
 * credentials, and on success the reply is reparsed, saved and reported to the listener. Each load
 * starts from Initialize, so null or unparsable input gives a null status and the default mood.
 */
package net.evledex.ultinavi.social.models;

import java.io.File;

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

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CurrentState implements EvledexHttpProtocolDelegate {

	/**
	 * Public and not final, so assigning it changes the mood Initialize applies on every later
	 * load.
	 */
	public static String DefaultMoodCode = "smile";
	
	private static final String paramNameEmail				= "email";
	private static final String paramNamePassword 			= "password";

	private CryptoAlgorithmsPair cryptoAlgos				= new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol 				= null;
	private String evledexUserEmailAddress					= null;
	private String evledexUserPassword						= null;

	private File mDefaultCurrentStatusFile 					= null;	
	public CurrentStateListener delegate 					= null;
	
	/**
	 * Set from the status element of the state XML; Initialize resets it to null.
	 */
	public String MyStatus 									= null;
	public String MyMoodCode 								= null;
 	
	public CurrentState() {
		super();
		// The constructor sets defaults but does not load; getStandardCurrentState is what reads
		// the file.
		Initialize();		
		initCrypto();

		mDefaultCurrentStatusFile = 
			new File(sbNaviApplication.getSocialDataDirFile(), "CurrentStatus.xml");
	}

	private static CurrentState standardCurrentState = null;

	/**
	 * The first call builds and loads the instance; later calls return the same object without
	 * reloading it.
	 */
	public static CurrentState getStandardCurrentState() {
		if(standardCurrentState == null) {
			standardCurrentState = new CurrentState();	
			standardCurrentState.load();
		}
		
		return standardCurrentState;
	}
		
	/**
	 * Credentials are not read here but on each updateFromCloud call.
	 */
	private void initCrypto() {
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol 				= new EvledexHttpProtocol("https://www.navservice.example/webservice/", 
											     			 cryptoAlgos.encryptionAlgorithm, 
											     			 cryptoAlgos.signingAlgorithm);

		evledexProtocol.delegate 	= this;
	}

	private void Initialize() {
		MyStatus = null;
		MyMoodCode = DefaultMoodCode;
	}

	/**
	 * Resets first; an exception while reading the state element resets both fields again, so a
	 * half-read state is not kept.
	 */
	public void loadFromXmlString(String xmlString) {
		Initialize();
		if(xmlString != null) {
			Document doc = XmlUtils.getDomElement(xmlString);		

			if(doc != null) {
				try {					

			        Element stateRoot 	= XmlUtils.getFirstElement(doc, "state");
			        MyStatus 			= XmlUtils.getValue(stateRoot, "status");
			        MyMoodCode 			= XmlUtils.getValue(stateRoot, "moodcode");	

				} catch (Exception e) {
					Initialize();
					return;
				} 
			}
		}		
		return;		
	}

	public void loadFromXmlFile(String srcFilename) {
		String xmlString = SbUtils.readFileToString(srcFilename);
		loadFromXmlString(xmlString);
	}

	/**
	 * Reports nothing, so a read or parse failure shows only as the reset fields.
	 */
	public void load() {
		loadFromXmlFile(mDefaultCurrentStatusFile.getAbsolutePath());	
	}

	/**
	 * Writes the state, status and moodcode layout that loadFromXmlString reads.
	 */
	private String toXmlString() {
		SBXmlBuilder sbxb = new SBXmlBuilder();
		sbxb.addLine("<?xml version=\"1.0\"  encoding=\"UTF-8\"?>");
		sbxb.addLine("<state>");
		sbxb.depth++;
		{
			sbxb.addString(MyStatus, "status");
			sbxb.addString(MyMoodCode, "moodcode");
		}
		sbxb.depth--;
		sbxb.addLine("</state>");
		sbxb.addLine("");
		return(sbxb.toString());
	}

	public String saveToXml(File destination) {
		if(destination != null) {
			String error = SbUtils.writeToFile(destination, toXmlString());
			return(error);
		}
		else	return("destination file was (null)");
	}

	public String save() {
		return saveToXml(mDefaultCurrentStatusFile);
	}

	/**
	 * Only the credentials are sent. The reply arrives in evledexHttpProtocolFinished.
	 */
	public void updateFromCloud() {
		// Reloaded on each call, so a changed login is picked up by the next refresh.
		LoginCredentials loginCredentials = new LoginCredentials();
    	sbNaviApplication.loadEvledexCredentials(loginCredentials);
        evledexUserEmailAddress 	= loginCredentials.email;
        evledexUserPassword 		= loginCredentials.password;

		evledexProtocol.clearParameters();

		evledexProtocol.clearParameters();
	    evledexProtocol.addParameter(paramNameEmail, 		evledexUserEmailAddress);
	    evledexProtocol.addParameter(paramNamePassword,   	evledexUserPassword);
		
		evledexProtocol.sendCallWithVerb(EvledexHttpProtocolVerb.SocialGetState, sbNaviApplication.getDeviceID(), false);		
	}
		
	/**
	 * The result XML replaces both fields and is saved to CurrentStatus.xml before the listener is
	 * told; an unparsable result saves the defaults.
	 */
	private void onSocialGetStateSuccess(EvledexHttpProtocol evledex) {
		String xmlResult = (String) evledex.payload.get("result"); 		
		loadFromXmlString(xmlResult);
		save();

		if(delegate != null) {			
			delegate.currentStateUpdatedFromCloud(this);
		}
	}
	
	/**
	 * Internet Services Interface Delegate
	 */
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol evledex, 
										   EvledexHttpProtocolVerb verb, 
										   EvledexHttpProtocolFinishStatus finishStatus) {
		// Only SocialGetState is handled: completed calls split on responseStatus, transport
		// failures go to the network handler, and other statuses are ignored.
		switch(verb) {
			case SocialGetState:
				{
					switch(finishStatus) {
						case Success: 
							switch(evledex.responseStatus) {
								case Success: 
									onSocialGetStateSuccess(evledex);
								break;
								
								default:
									onSocialGetStateFailure(evledex);
								break;
							}
						break;
							
						case Failure: onSocialGetStateNetworkFailure(evledex); break;
						default: break;
					}
				}
			break;	
			
			default:
			break;
		}		
		
	}
	
	private void onSocialGetStateFailure(EvledexHttpProtocol evledex) {
		
	}

	private void onSocialGetStateNetworkFailure(EvledexHttpProtocol evledex) {
		
	}
}
