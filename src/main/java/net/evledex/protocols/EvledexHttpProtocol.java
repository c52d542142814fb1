/*
 * Builds encrypted, signed POST calls to one service URL and turns the signed replies into a typed
 * payload. A caller fills parameters with addParameter and then calls sendCallWithVerb. That
 * method adds a timestamp and the app version, encrypts the parameter string under a fresh AES key
 * wrapped with encryptionAlgorithm, and starts an HttpPostRequest on a background thread. The task
 * posts verb, param and an optional did, then hands its result to processHttpPostRequestResult.
 * That method checks the reply signature and that the reply echoes the sent timestamp before
 * filling payload and telling the delegate Success or Failure. Each sendCallWithVerb resets
 * per-call state such as timestamp, payload and errorMessage, so a second call started before the
 * first reply arrives overwrites that state.
 */
package net.evledex.protocols;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import net.evledex.crypto.AESCryptography;
import net.evledex.crypto.RSACryptography;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Acts as its own HttpPostRequest listener, so every network result comes back through
 * processHttpPostRequestResult before the delegate hears of it.
 */
public class EvledexHttpProtocol implements HttpPostRequestResultListener {

	/**
	 * Names of the standard parameters that sendCallWithVerb adds to every call; they share the
	 * parameters map with the caller's own entries, so a caller key with the same name is
	 * overwritten.
	 */
	static final String paramNameAppVersion = "appver";
	static final String paramNameDevicePublicKey = "devicePublicKey";
	static final String paramNameTimestamp = "timestamp";
	/**
	 * URL each request is posted to; sendCallWithVerb reads it at send time, so setServicePoint
	 * affects calls sent afterwards.
	 */
	private String servicePoint = null;
	/**
	 * Verb of the latest sendCallWithVerb call, handed back to the delegate together with the
	 * finish status.
	 */
	private EvledexHttpProtocolVerb verb = EvledexHttpProtocolVerb.Echo;
	/**
	 * Encrypts the outgoing AES key and device ID, and verifies the reply signature.
	 */
	private RSACryptography encryptionAlgorithm = null;
	/**
	 * Signs outgoing parameters, supplies the device public key certificate and decrypts the AES
	 * key of the reply.
	 */
	private RSACryptography signingAlgorithm = null;
    private ByteArrayOutputStream httpData = null;
    public String httpBody;
    private EvledexHttpProtocol.HttpPostRequest httpRequest = null;

    public EvledexHttpProtocolDelegate delegate = null;
    /**
     * Records whether the last call asked for the device public key to be included.
     */
    public Boolean devicePublicKeyWasSent = false;


    /**
     * errorMessage holds the transport or protocol error of the last call; protocolErrorMessage
     * may also carry a server-sent errmsg when parsing succeeded.
     */
    public String errorMessage = null;
    public String protocolErrorMessage = null;

    /**
     * Timestamp sent with the last call; a reply is accepted only if its own timestamp value
     * equals it.
     */
    public String timestamp = null;
    /**
     * Derived from the HTTP status code of the last reply, or NetworkError when the request
     * failed.
     */
    public EvledexHttpProtocolResponseStatus responseStatus = EvledexHttpProtocolResponseStatus.Unknown;

    public HashMap<String, String> parameters = null;

    /**
     * Decoded reply values as String, Integer, Double or byte[] depending on each value's prefix;
     * replaced by a fresh map at each call.
     */
    public HashMap<String, Object>  payload = null;
    public Object UserData = null;

	/**
	 * Outcome passed to the delegate, with 0 and 1 as its numeric forms.
	 */
	public enum EvledexHttpProtocolFinishStatus {
		Failure(0),
		Success(1);

		private int type;

		EvledexHttpProtocolFinishStatus(int type) {
			this.type = type;
		}
		public int toInt() {
			return type;
		}
		public void fromInt(int type){
			this.type = type;
		}
		/**
		 * Any number other than 0 or 1 maps to Failure.
		 */
		public static EvledexHttpProtocolFinishStatus fromNumericType(int t){
			EvledexHttpProtocolFinishStatus  res = EvledexHttpProtocolFinishStatus.Failure;
            switch (t)
			{
				case 0: res = EvledexHttpProtocolFinishStatus.Failure; break;
				case 1: res = EvledexHttpProtocolFinishStatus.Success; break;
			}
			return res;
		}
	}

	/**
	 * Calls the server understands; getStringForVerb gives each one its wire name.
	 */
	public enum EvledexHttpProtocolVerb {
		Echo,
		Registration,
		Login,
		GetMapsListVeryOld,
		GetMapsListOld,
		GetMapsListV2,
		GetMapsList,
		UploadRoute,
		UploadSbData,
		RedeemPromoCode,
		Upgrade,
		FirstRun,
		MetpexSubmitJourneys,
		ActivateLicense,
		DeactivateLicense,
		GetLatestVersion,
        SocialGetState,
        SocialGetFeed,
        SocialSetStatus,
        SocialSetMood,
        SocialGetConversation,
        SocialSendMessage,
		Sb4rGetTraffic
	};


	/**
	 * Codes are the HTTP status minus 200, as doInBackground maps them; Unknown and NetworkError
	 * are set directly, since that mapping yields no negative number.
	 */
	public enum EvledexHttpProtocolResponseStatus{
		Success(0),
		Failure(11),
		UserPendingEmailConfirmation(12),
		AskIfWantsToAssociateDevice(13),
        MaxNumOfAssociatedDevicesReached(14),
		MissingDevicePublicKey(15),
		MissingDeviceID(16),
		Unknown(-1),
		NetworkError(-2);

		private int type;

		EvledexHttpProtocolResponseStatus(int type) {
			this.type = type;
		}
		public int toInt() {
			return type;
		}
		public void fromInt(int type){
			this.type = type;
		}
		/**
		 * Unlisted numbers fall back to Failure: a 204 reply gives 4, which has no case, so the
		 * result is Failure.
		 */
		public static EvledexHttpProtocolResponseStatus fromNumericType(int t){
			EvledexHttpProtocolResponseStatus  res = EvledexHttpProtocolResponseStatus.Failure;
			switch (t)
			{
				case 0: res = EvledexHttpProtocolResponseStatus.Success; break;
				case 11: res = Failure; break;
				case 12: res = UserPendingEmailConfirmation; break;
				case 13: res = AskIfWantsToAssociateDevice; break;
                case 14: res = MaxNumOfAssociatedDevicesReached; break;
				case 15: res = MissingDevicePublicKey; break;
				case 16: res = MissingDeviceID; break;
				case -1: res = Unknown; break;
				case -2: res = NetworkError; break;
			}
			return res;
		}
	}

	public EvledexHttpProtocol(String servicePoint, RSACryptography encryptionAlgorithm, RSACryptography signingAlgorithm){
		this.servicePoint = servicePoint;
        this.parameters = new HashMap<String, String>();
		this.encryptionAlgorithm = encryptionAlgorithm;
		this.signingAlgorithm = signingAlgorithm;
	}
	public void setServicePoint(String servicePoint){
		this.servicePoint = servicePoint;
	}
	public void clearParameters(){
        this.parameters.clear();
	}
    /**
     * Values are stored with a type prefix so the receiver can tell the types apart; bytes become
     * base64 without line breaks.
     */
    public void addParameter(String aName, byte[] d){
        String base64str = Base64.encodeToString(d, Base64.NO_WRAP);
        String value = String.format(Locale.US, "base64://%s", base64str);
        this.parameters.put(aName, value);
    }
    public void addParameter(String aName, int d){
        String value = String.format(Locale.US, "int://%d", d);
        this.parameters.put(aName, value);
    }
    public void addParameter(String aName, double d){
        String value = String.format(Locale.US, "double://%f", d);
        this.parameters.put(aName, value);
    }
    public void addParameter(String aName, String s){
        String value = String.format(Locale.US, "string://%s", s);
        this.parameters.put(aName, value);
    }
    /**
     * Returns null when the parameter is absent or was stored with another type prefix.
     */
    public String getStringParameter(String paramName){
        String s = null;
        if (this.parameters.containsKey(paramName)) {
            String encoded = this.parameters.get(paramName);
            String prefix = "string://";
            if (encoded.startsWith(prefix)) {
                encoded = encoded.substring(prefix.length());
                s = encoded;
            }
        }
        return s;
    }
    public byte[] getDataParameter(String paramName){
        byte[] ba = null;
        if (this.parameters.containsKey(paramName)) {
            String encoded = this.parameters.get(paramName);
            String prefix = "base64://";
            if (encoded.startsWith(prefix)) {
                encoded = encoded.substring(prefix.length());
                ba = Base64.decode(encoded, Base64.DEFAULT);
            }
        }
        return ba;
    }
    public int getIntParameter(String paramName){
        int intValue = 0;
        if (this.parameters.containsKey(paramName)) {
            String encoded = this.parameters.get(paramName);
            String prefix = "int://";
            if (encoded.startsWith(prefix)) {
                intValue = Integer.parseInt(encoded.substring(prefix.length()));
            }
        }
        return intValue;
    }

	/**
	 * All current constants have a case; a constant added without one returns null, and
	 * sendCallWithVerb then sends nothing.
	 */
	public String getStringForVerb(EvledexHttpProtocolVerb aVerb){
		String verbString = null;
		switch (aVerb){
			case Echo: verbString = "ECHO"; break;
			case Login: verbString = "LOGIN"; break;
			case Registration: verbString = "REGISTER"; break;
			case GetMapsListVeryOld: verbString = "GETMAPSLIST"; break;
			case GetMapsListOld: verbString = "GETMAPS"; break;
			case GetMapsListV2: verbString = "GETMAPSV2"; break;
			case GetMapsList: verbString = "GETMAPSV3"; break;
			case UploadRoute: verbString = "SBROUTE"; break;
			case UploadSbData: verbString = "SBDATA"; break;
			case RedeemPromoCode: verbString = "PROMO"; break;
			case Upgrade: verbString = "UPGRADE"; break;
			case FirstRun: verbString = "FIRSTRUN"; break;
            case MetpexSubmitJourneys: verbString = "METPEXSUBMITJOURNEYS"; break;
			case ActivateLicense: verbString = "ACTIVATELICENCE"; break;
			case DeactivateLicense: verbString = "DEACTIVATELICENCE"; break;
			case GetLatestVersion: verbString = "GETLATESTVERSION"; break;

            case SocialGetState: verbString = "SOCIAL:GETSTATE"; break;
            case SocialGetFeed: verbString = "SOCIAL:GETFEED"; break;
            case SocialSetStatus: verbString = "SOCIAL:SETSTATUS"; break;
            case SocialSetMood: verbString = "SOCIAL:SETMOOD"; break;
            case SocialGetConversation: verbString = "SOCIAL:GETCONVERSATION"; break;
            case SocialSendMessage: verbString = "SOCIAL:SENDMESSAGE"; break;

			case Sb4rGetTraffic: verbString = "SB4R:GETTRAFFIC"; break;
			default: verbString = null; break;
		}
		return verbString;
	}

    /**
     * Returns null instead of throwing, including for null input, since URLEncoder throws on null
     * and the catch turns that into null.
     */
    public String urlEncodeString(String aString){
        String utf8String;
        try {
            utf8String = URLEncoder.encode(aString, "utf-8");
        }catch (Exception e){
            utf8String = null;
        }
        return utf8String;
    }

    /**
     * Returns null on malformed escapes or null input; processHttpPostRequestResult relies on this
     * to notice a missing p or s field.
     */
    public String urlDecodeString(String aString){
        String utf8String;
        try {
            utf8String = URLDecoder.decode(aString, "utf-8");
        }catch (Exception e){
            utf8String = null;
        }
        return utf8String;
    }

    public String getParamString(){
        StringBuilder sb = new StringBuilder();
        for(Map.Entry<String, String> entry : parameters.entrySet()) {
            String aParam = String.format(Locale.US, "%s=%s", entry.getKey(), urlEncodeString(entry.getValue()));
            if (sb.length() > 0) {
                sb.append("&");
            }
            sb.append(aParam);
        }
        String output = sb.toString();
        try {
            byte[] bytes = output.getBytes("UTF-8");
            String base64EncodedOutput = Base64.encodeToString(bytes, Base64.NO_WRAP);
            return base64EncodedOutput;
        }catch (UnsupportedEncodingException uee){
            return null;
        }
    }

    /**
     * Builds a 17-digit value: the local time as yyyyMMddHHmmss plus three random digits.
     * nextDouble()*998+1 lies from 1 up to below 999, and %03.0f rounds it, so the suffix runs
     * from 001 to 999; e.g. 41.7 becomes 042.
     */
    public String getNewTimeStamp(){
        Date d = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        String dateString = format.format(d);
        Random rand = new Random();
        double randN = rand.nextDouble() * 998.0 + 1.0;
        String randDigits = String.format(Locale.US, "%s%03.0f", dateString, randN);
        return randDigits;
    }

    /**
     * Masking with 0xff keeps negative bytes as two hex digits: -1 gives ff.
     */
    public String byteArrayToHex(byte[] a) {
        StringBuilder sb = new StringBuilder();
        for(byte b: a)
            sb.append(String.format("%02x", b&0xff));
        return sb.toString();
    }


    /**
     * Resets the per-call state, adds the standard parameters to whatever the caller put in
     * parameters, then encrypts them and starts the background request.
     */
    public void sendCallWithVerb(EvledexHttpProtocolVerb theVerb, String deviceID, Boolean sendDevicePublicKey){

        // Populate std params
        devicePublicKeyWasSent = sendDevicePublicKey;
        verb = theVerb;
        responseStatus = EvledexHttpProtocolResponseStatus.Unknown;
        httpData = null;
        httpData = new ByteArrayOutputStream();
        httpBody = null;
        payload = null;
        payload = new HashMap<String, Object>();
        errorMessage = null;

        timestamp = getNewTimeStamp();
        // Sent as the ordinal of the application version value, so the number depends on the
        // declaration order of that enum.
        int appVersion = sbNaviApplication.appVersion().ordinal();
        this.addParameter(EvledexHttpProtocol.paramNameTimestamp, timestamp);
        this.addParameter(EvledexHttpProtocol.paramNameAppVersion, appVersion);
        // The certificate travels inside the encrypted parameter string, not as a separate form
        // field.
        if (sendDevicePublicKey) {
            byte[] publicKeyData = this.signingAlgorithm.generatePublicKeyCertificateBytes();
            this.addParameter(EvledexHttpProtocol.paramNameDevicePublicKey, publicKeyData);
        }
        httpRequest = null;

        String verbString = getStringForVerb(theVerb);
        if (verbString != null) {
            // Get output string
            String output = getParamString();
            try {
                // Perform crypto
                byte[] outputBytes = output.getBytes("UTF-8");

                // Bytes to encrypt: the UTF-8 parameter string, followed by its signature when a
                // device ID is given.
                ByteArrayOutputStream streamToEncrypt = new ByteArrayOutputStream();
                streamToEncrypt.write(outputBytes);
                if (deviceID != null) {
                    // With a device ID the data is signed as well
                    byte[] signatureData = this.signingAlgorithm.sign(outputBytes);
                    streamToEncrypt.write(signatureData);
                }

                // A fresh 16-byte AES key per call; only its RSA-encrypted form is sent, placed in
                // front of the AES ciphertext so the receiver can split the two.
                byte[] randomAesKey = AESCryptography.randomDataOfLength(16);
                byte[] encryptedRandomAesKey = this.encryptionAlgorithm.encrypt(randomAesKey);
                byte[] encryptedData = AESCryptography.encryptedDataForData(streamToEncrypt.toByteArray(), randomAesKey);
                ByteArrayOutputStream protectedPayloadStream = new ByteArrayOutputStream();
                protectedPayloadStream.write(encryptedRandomAesKey);
                protectedPayloadStream.write(encryptedData);
                String base64EncodedOutput = Base64.encodeToString(protectedPayloadStream.toByteArray(), Base64.NO_WRAP);


                // Form fields: verb carries the wire name, param the base64 of the wrapped key
                // plus ciphertext, and did the RSA-encrypted device ID when one is given.
                EvledexHttpProtocol.HttpPostRequestParams p = new EvledexHttpProtocol.HttpPostRequestParams();
                p.url = this.servicePoint;
                p.addParam("verb", verbString);
                p.addParam("param", base64EncodedOutput);
                if (deviceID != null) {
                    byte[] encryptedDeviceID = this.encryptionAlgorithm.encrypt(deviceID);
                    String base64deviceID = Base64.encodeToString(encryptedDeviceID, Base64.NO_WRAP);
                    p.addParam("did", base64deviceID);
                }
                // The task calls back into this object, so processHttpPostRequestResult runs on
                // the thread where AsyncTask delivers onPostExecute.
                httpRequest = new EvledexHttpProtocol.HttpPostRequest();
                httpRequest.delegate = this;
                httpRequest.execute(p);
            } catch (Exception e) {
                return;
            }
        }
    }

    @Override
    public void processHttpPostRequestResult(HttpPostRequestResult r) {
        responseStatus = r.responseStatus;
        // Error messages are copied only when a delegate is set.
        if (r.success == false){
            if (this.delegate != null){
                EvledexHttpProtocolFinishStatus finishStatus = EvledexHttpProtocolFinishStatus.Failure;
                protocolErrorMessage = r.errorMessage;
                errorMessage = r.errorMessage;
                this.delegate.evledexHttpProtocolFinished(this, this.verb, finishStatus);
            }
            return;
        }

        Boolean parseSuccess = false;

        HashMap<String, String> httpBodyParams = new HashMap<String, String>();

        // The body is form-encoded; a piece is kept only when splitting on = gives exactly two
        // parts, so pieces with empty values are dropped.
        String [] components = r.httpBody.split("&");
        for(String component : components){
            String [] keyValue = component.split("=");
            if (keyValue.length == 2){
                httpBodyParams.put(keyValue[0], keyValue[1]);
            }
        }
        // A missing field gives null here, because urlDecodeString turns the null input into null.
        String pParam = this.urlDecodeString(httpBodyParams.get("p"));
        String sParam = this.urlDecodeString(httpBodyParams.get("s"));

        if ((pParam != null) & (sParam != null)){
            byte[] pData = null;

            try {
                pData = Base64.decode(pParam, Base64.NO_WRAP);
            }catch(Exception e){

            }

            byte[] sData = Base64.decode(sParam, Base64.NO_WRAP);
            // verify
            try {
                String plainParams = null;
                // E.g. a 300-byte p splits into a 256-byte wrapped key and a 44-byte AES
                // ciphertext; 256 bytes or fewer skips decryption.
                if (pData != null && pData.length > 256) {
                    // First 256 bytes hold the encrypted AES key, the rest the AES-encrypted data
                    byte[] encryptedKeyData = new byte[256];
                    System.arraycopy(pData, 0, encryptedKeyData, 0, 256);
                    byte[] encryptedDataData = new byte[pData.length - 256];
                    System.arraycopy(pData, 256, encryptedDataData, 0, pData.length - 256);
                    // The AES key is unwrapped with the signing key pair, the same one whose
                    // certificate the device sends.
                    byte[] symmetricKeyBytes = this.signingAlgorithm.decrypt(encryptedKeyData);
                    byte[] originalData = AESCryptography.decryptedDataForData(encryptedDataData, symmetricKeyBytes);
                    plainParams = new String(originalData, "UTF-8");
                }
                // When nothing could be decrypted, the p text itself is parsed as the parameter
                // string.
                if ((plainParams == null) || (plainParams.length() == 0)){
                    plainParams = pParam;
                }

                // The signature covers the base64 text of p as received, not the decrypted
                // parameters; a failed check leaves parseSuccess false without setting an error
                // message.
                if (this.encryptionAlgorithm.verify(pParam, sData)){

                    // Parse things out and make them visible to the user
                    // Expecting params to be like key=value separated by "&"
                    components = plainParams.split("&");

                    for(String component : components){
                        String [] keyValue = component.split("=");
                        if (keyValue.length == 2){
                            String key = keyValue[0];
                            String value = keyValue[1];
                            if (value.startsWith("string://")){
                                value = this.urlDecodeString(value.substring(9));
                                payload.put(key, value);
                            }else if (value.startsWith("int://")){
                                int intValue = Integer.parseInt(value.substring(6));
                                payload.put(key, Integer.valueOf(intValue));
                            }else if (value.startsWith("double://")){
                                double doubleValue = Double.parseDouble(value.substring(9));
                                payload.put(key, Double.valueOf(doubleValue));
                            }else if (value.startsWith("base64://")){
                                value = this.urlDecodeString(value.substring(9));
                                payload.put(key, Base64.decode(value, Base64.NO_WRAP));
                            }
                        }
                    }

                    // Matching the echoed timestamp ties the reply to this call; a reply without
                    // one throws here, and the catch below logs that and the call ends as Failure.
                    String remoteTS = (String) payload.get("timestamp");
                    if (remoteTS.equals(this.timestamp)) {
                        parseSuccess = true;
                        for (Map.Entry<String, Object> entry : payload.entrySet()) {
                            String result = String.format(Locale.US, "%s=%s", entry.getKey(), entry.getValue().toString());
                        }
                        this.protocolErrorMessage = null;
                        // A server errmsg is kept even when parsing succeeded.
                        if (this.payload.containsKey("errmsg")) {
                            this.protocolErrorMessage = (String) this.payload.get("errmsg");
                        }
                    }else{
                        this.protocolErrorMessage = "Protocol Error";
                        this.errorMessage = this.protocolErrorMessage;
                    }
                }
            }catch (Exception e){
                // Any parse, decryption or verification exception is only logged, so the call ends
                // as Failure.
                Log.e("procHttpPostReqResult", e.toString());
            }
        }else{
            protocolErrorMessage = "Service Error";
            this.errorMessage = this.protocolErrorMessage;
        }
        if (parseSuccess){
            if (this.delegate != null){
                EvledexHttpProtocolFinishStatus finishStatus = EvledexHttpProtocolFinishStatus.Success;
                this.delegate.evledexHttpProtocolFinished(this, this.verb, finishStatus);
            }
        }else{
            if (this.delegate != null){
                EvledexHttpProtocolFinishStatus finishStatus = EvledexHttpProtocolFinishStatus.Failure;
                this.delegate.evledexHttpProtocolFinished(this, this.verb, finishStatus);
            }
        }
    }


    /**
     * Posts one form request off the main thread and reports an HttpPostRequestResult to its
     * delegate, which must be set before execute.
     */
    public class HttpPostRequest extends AsyncTask<HttpPostRequestParams, HttpPostRequestProgress, HttpPostRequestResult> {
        public HttpPostRequestResultListener delegate = null;

        /**
         * Reads until end of stream in 1000-byte chunks, turning each chunk into text on its own
         * with the platform default charset.
         */
        private String readIt(InputStream stream) throws IOException, UnsupportedEncodingException {
            byte[] buffer = new byte[1000];
            int len = -1;
            StringBuilder sb = new StringBuilder();
            while((len = stream.read(buffer)) >= 0){
                sb.append(new String(buffer, 0, len));
            }
            return sb.toString();
        }

        /**
         * Write errors are passed on, so the request ends as failed.
         */
        private void sendParams(HttpURLConnection conn, HttpPostRequestParams p){
            OutputStream os = null;
            BufferedWriter writer = null;
            try {
                os = conn.getOutputStream();
                writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                p.writeParamsQuery(writer);
                writer.flush();
                writer.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }finally{
                if (os != null){
                    try {
                        os.close();
                    }catch(IOException e){

                    }
                }
            }
        }

        @Override
        protected HttpPostRequestResult doInBackground(HttpPostRequestParams... parameters) {

            HttpPostRequestResult result = new HttpPostRequestResult();
            HttpURLConnection conn = null;
            InputStream is = null;
            result.httpBody = null;
            HttpPostRequestParams p = parameters[0];

            try {
                URL url = new URL(p.url);
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(60000 /* milliseconds */);
                conn.setConnectTimeout(30000 /* milliseconds */);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Send parameters
                sendParams(conn, p);

                // 2xx response codes map to a protocol response status,
                // anything else is a network error
                conn.connect();
                // For 4xx and 5xx codes HttpURLConnection throws from getInputStream, so those
                // reach the catch; the else branch below covers other non-2xx codes that still
                // return a stream.
                int r = conn.getResponseCode();
                is = conn.getInputStream();

                if (r >= 200 && r < 300){
                    // E.g. 212 gives 12, UserPendingEmailConfirmation, and 200 gives Success.
                    result.responseStatus = EvledexHttpProtocolResponseStatus.fromNumericType(r - 200);
                }else{
                    result.responseStatus = EvledexHttpProtocolResponseStatus.NetworkError;
                }

                // Convert the InputStream into a string
                String contentAsString = readIt(is);
                result.httpBody = contentAsString;
                result.success = true;
            }catch(Exception e){
                System.out.println(e.toString());
                result.success = false;
                result.responseStatus = EvledexHttpProtocolResponseStatus.NetworkError;
                result.httpBody = null;
                try {
                    // conn is null when the URL was invalid, so this call throws and the original
                    // exception text is used instead.
                    result.errorMessage = conn.getResponseMessage();
                }catch (Exception e2){
                    result.errorMessage = e.toString();
                }
            }finally {
                if (is != null){
                    try {
                        is.close();
                    }catch(IOException e){

                    }
                }
                if (conn != null){
                    conn.disconnect();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(HttpPostRequestResult result){
            super.onPostExecute(result);
            // Runs on the main thread after doInBackground returns.
            this.delegate.processHttpPostRequestResult(result);
        }
    }

    /**
     * Keeps form fields in insertion order and allows repeated names, unlike a map.
     */
    public static class HttpPostRequestParams {
        public ArrayList<AbstractMap.SimpleEntry<String, String>> params;
        public String url;

        public HttpPostRequestParams(){
            params = new ArrayList<AbstractMap.SimpleEntry<String, String>>();
        }

        public void addParam(String k, String v){
            params.add(new AbstractMap.SimpleEntry<String, String>(k, v));
        }

        /**
         * Builds the same text that writeParamsQuery writes; e.g. verb=ECHO and param=a+b give
         * verb=ECHO&param=a%2Bb.
         */
        public String getParamsQuery() {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (AbstractMap.SimpleEntry<String, String> pair : params) {
                if (first)
                    first = false;
                else
                    result.append("&");

                try {
                    result.append(URLEncoder.encode(pair.getKey(), "UTF-8"));
                    result.append("=");
                    result.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }catch (UnsupportedEncodingException e){

                }
            }

            return result.toString();
        }

        /**
         * Write errors are dropped: if the & cannot be written, that pair is skipped, and a failed
         * name or value write leaves the pair partly written.
         */
        public void writeParamsQuery(BufferedWriter writer) {
            boolean first = true;
            for (AbstractMap.SimpleEntry<String, String> pair : params) {
                if (first) {
                    first = false;
                }else {
                    try {
                        writer.write("&");
                    }catch (IOException e){
                        continue;
                    }
                }

                try {
                    writer.write(URLEncoder.encode(pair.getKey(), "UTF-8"));
                    writer.write("=");
                    writer.write(URLEncoder.encode(pair.getValue(), "UTF-8"));
                }catch (IOException e){

                }
            }
        }
    }

    public class HttpPostRequestProgress {

    }

    /**
     * Defaults stand for failure until doInBackground fills the result in: success false, status
     * Unknown, no message.
     */
    public class HttpPostRequestResult {
        public String httpBody;
        public Boolean success;
        public String errorMessage;
        public EvledexHttpProtocolResponseStatus responseStatus;

        public HttpPostRequestResult(){
            success = false;
            errorMessage = null;
            responseStatus = EvledexHttpProtocolResponseStatus.Unknown;
        }
    }

}
