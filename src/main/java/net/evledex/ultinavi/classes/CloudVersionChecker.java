/*
 * Runs one asynchronous version query against the web service and turns the reply into a
 * CloudVersionCheckerResult for the listener. check stores the listener and builds the protocol
 * with the server's encryption key and the device's signing key from sbNaviApplication. It then
 * sends the call with this object as delegate, and evledexHttpProtocolFinished reads the payload.
 * A cloud version counts as newer only when its number exceeds the installed versionCode.
 */
package net.evledex.ultinavi.classes;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolResponseStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Asks the web service for the latest app version (GETLATESTVERSION) and compares it with the
 * app's version code. The listener is called on the UI thread; callers avoid concurrent checks.
 */
public class CloudVersionChecker implements EvledexHttpProtocolDelegate {
	/**
	 * Held from check until the callback; a second check before the first reply replaces it, so
	 * only the latest listener is told.
	 */
	private CloudVersionCheckerListener listener = null;

	public void check(CloudVersionCheckerListener listener) {
		this.listener = listener;
		CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		EvledexHttpProtocol protocol = new EvledexHttpProtocol("https://www.service.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
		protocol.delegate = this;
		protocol.sendCallWithVerb(EvledexHttpProtocolVerb.GetLatestVersion, null, false);
	}

	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol obj, EvledexHttpProtocolVerb verb, EvledexHttpProtocolFinishStatus status) {
		CloudVersionCheckerResult result = new CloudVersionCheckerResult();
		// Success needs both the transport and the service status to succeed and an Integer
		// version; the other payload fields are taken as they are and may be null.
		if (status == EvledexHttpProtocolFinishStatus.Success && obj.responseStatus == EvledexHttpProtocolResponseStatus.Success
				&& obj.payload.get("version") instanceof Integer) {
			CloudVersionInfo info = new CloudVersionInfo();
			info.version = (Integer) obj.payload.get("version");
			info.versionName = (String) obj.payload.get("versionName");
			info.downloadurl = (String) obj.payload.get("downloadurl");
			info.filename = (String) obj.payload.get("filename");
			result.success = true;
			result.cloudVersionInfo = info;
			// Example: cloud version 42 against installed versionCode 41 reports that versionName
			// is available; 41 or lower reports up to date.
			result.message = info.version > sbNaviApplication.packageInfo.versionCode
					? "version " + info.versionName + " is available" : "the application is up to date";
		} else {
			// The protocol's error text is preferred over the general one, with a fixed fallback
			// when neither is set; success stays false and cloudVersionInfo null.
			result.message = obj.protocolErrorMessage != null ? obj.protocolErrorMessage
					: obj.errorMessage != null ? obj.errorMessage : "the version check failed";
		}
		if (listener != null)
			listener.CloudVersionCheckerResult(this, result);
	}
}
