/*
 * Runs the screen that activates or deactivates the app's license over a signed, encrypted HTTP
 * service, and switches the screen's layout to match the current license state. onCreate finds the
 * views, builds the protocol client and calls refreshView. refreshView reads the app version and
 * the saved license details and picks a view mode. A button press sends a request through
 * prepareHttpSubmission, which shows a blocking progress dialog. The reply comes back through
 * evledexHttpProtocolFinished, which passes it to a per-verb result handler that saves the new
 * license state, refreshes the view and shows an alert.
 */
package net.evledex.ultinavi.auxforms;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LicenseDetails;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.VoiceConfig;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.inapp.InAppProduct;

public class CarActivationActivity extends TableViewActivity implements AlertDialogDelegate, EvledexHttpProtocolDelegate {

	static private String paramNameProductCode	= "productcode";
	static private String paramNameDeviceID		= "deviceid";
	static private String paramNameEditionID 	= "editionid";
	static private String paramNameLicenseCode 	= "licensecode";
	static private String paramValueProductCode = "ulticarnavi";
	
	//-------------------------------------------------------------------------------------------------------------------
	TextView mTextInfo;
	TextView mTextLicensecode;
	EditText mEditLicenseCode;
	Button mButActivate;
	Button mButDeactivate;
	
	//-------------------------------------------------------------------------------------------------------------------
	public enum ViewMode { 
		UNDEFINED, 
		DEACTIVATED,
		ACTIVATED
	};

	/**
	 * Starts as UNDEFINED so the first setViewMode call always differs from it and lays out every
	 * view.
	 */
	private ViewMode viewMode = ViewMode.UNDEFINED;
	private InAppProduct.AppVersionType appVersion;
	
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	
	private EvledexHttpProtocol evledexProtocol = null;

	
	/**
	 * Alias of this, used as the Context for the progress dialog and for the error alert on
	 * failure.
	 */
	CarActivationActivity self = this;
	
	
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private ProgressDialog HUD = null;

	/**
	 * Filled by loadLicenseDetails in refreshView; its licenseCode is shown in ACTIVATED mode and
	 * sent as the license code when deactivating.
	 */
	private LicenseDetails	licenseDetails = new LicenseDetails();
	
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	private void initCrypto() {
		
		// cryptoAlgos is passed in and then its two fields are read, so the call must set them
		// before the protocol is built on the next line.
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);
		evledexProtocol = new EvledexHttpProtocol("https://www.licensing.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
		// Without this delegate, evledexHttpProtocolFinished is never called and the progress
		// dialog stays up.
		evledexProtocol.delegate = this;
	}

	private void findViews() {

		mTextInfo 		= (TextView) findViewById(R.id.text_info);
		mTextLicensecode= (TextView) findViewById(R.id.text_licensecode);
		mEditLicenseCode= (EditText)  findViewById(R.id.edit_licensecode);
		mButActivate	= (Button) findViewById(R.id.button_activate);
		mButDeactivate	= (Button) findViewById(R.id.button_deactivate);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		this.overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		// outAnimation is an inherited field; it pairs the exit animation with the pull-in
		// animation set on the line above.
		outAnimation = R.anim.push_out_to_right;
		
		setBackgroundColor(Color.WHITE);
		setMainContent(R.layout.activity_caractivation);
		setButtonLeftText("<Settings");
		setButtonRightVisible(false);
		setMainTitle("Activation");
		
		// Must run before initCrypto, the listeners and refreshView, because setViewMode and the
		// click handlers use these view fields.
		findViews();
		
		initCrypto();

		mButActivate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				buttonActivateClicked();			
			}
		});

		mButDeactivate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {

				buttonDeactivateClicked();			
			}
		});
		
		// Runs last because it sets view visibility and texts, which needs the views found above.
		refreshView();
	}

	//=============================================================================================================================================================================
	private void refreshView() {

		// Read again on each call instead of being kept from onCreate, so a refresh after
		// activation or deactivation reflects the current version.
		appVersion = sbNaviApplication.appVersion();
		
		sbNaviApplication.loadLicenseDetails(licenseDetails);
		
		// Only the Free version counts as deactivated; every other version type shows the
		// activated layout.
		if (appVersion == InAppProduct.AppVersionType.Free) {
			
			setViewMode(ViewMode.DEACTIVATED);
			
		} else {

			setViewMode(ViewMode.ACTIVATED);
		}
	}

	//=============================================================================================================================================================================
	private ViewMode getViewMode() {
		
		return viewMode;
	}
	
	//=============================================================================================================================================================================
	private void setViewMode(ViewMode newMode) {
		
		// The views are rewritten only when the mode changes, so a call with the current mode
		// leaves the texts as they are.
		if (viewMode != newMode) {

			viewMode = newMode;
			
			switch (viewMode) {
			
			case ACTIVATED:

				// Uses appVersion and licenseDetails, so refreshView loads both before it calls
				// setViewMode.
				mTextInfo.setText(String.format("This app is activated in the %s edition.\nLicense code:", appVersion.getVersionString()));
				mTextLicensecode.setVisibility(View.VISIBLE);
				mTextLicensecode.setText(licenseDetails.licenseCode);
				mEditLicenseCode.setVisibility(View.GONE);
				mButActivate.setVisibility(View.GONE);
				mButDeactivate.setVisibility(View.VISIBLE);
				break;
				
			case DEACTIVATED:

				mTextInfo.setText(String.format("This app is not activated yet.\nEnter a valid license code below and press [Activate]", appVersion.getVersionString()));
				mTextLicensecode.setVisibility(View.GONE);
				mEditLicenseCode.setVisibility(View.VISIBLE);
				mButActivate.setVisibility(View.VISIBLE);
				mButDeactivate.setVisibility(View.GONE);
				
				// SHOW_IMPLICIT asks for the soft keyboard on the license code field without
				// forcing it.
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				imm.showSoftInput(mEditLicenseCode, InputMethodManager.SHOW_IMPLICIT);
			    
				break;

			default:
				break;
			}
		}
		
	}

	//=============================================================================================================================================================================
	private void startMapsActivity() {
		
		Intent intent = new Intent(this, MapsListActivity.class);
		// The start reason is sent as the enum's ordinal, so the receiving activity must map the
		// int back to StartReason.
		intent.putExtra("start_reason",MapsListActivity.StartReason.LicenseActivation.ordinal());
		startActivity(intent);

		// finish removes this screen, so going back from the maps list does not return here.
		finish();
	}
	
	//=============================================================================================================================================================================
    private Boolean checkUserEntry() {
    	
    	// Only an empty field is rejected. A single space has length 1 and is still sent to the
    	// server.
    	if (mEditLicenseCode.getText().toString().length() < 1) {
    		
    		sbNaviApplication.showAlertBox(this, "Please type-in a valid license code", "Warning!", "OK", null, null, false, null, null, 0);
    		return false;
    	} 
    	
    	return true;
    }

    private void buttonActivateClicked() {
    	
    	if (checkUserEntry()) {

    		submitActivate(mEditLicenseCode.getText().toString());
    	}
	}
    
    private void buttonDeactivateClicked() {
    	
    	// The final 100 is the value alertDialogFinished compares buttonPressed against. This
    	// activity is passed as the delegate, so the answer arrives there.
    	sbNaviApplication.showAlertBox(this, "Are you sure you want to deactivate the license for this device?","Confirmation", "Deactivate", "Cancel", null, false, null, this, 100);
	}
    
    // ==========================================================================================================================================================================
    // Delegate for alert dialog.
	@Override
	public void alertDialogFinished(DialogInterface dialog, int buttonPressed,
			Boolean quitCurrentActivity, Boolean tag, String enteredText) {

		// Deactivation is sent only when the callback carries the 100 set in
		// buttonDeactivateClicked and quitCurrentActivity is true.
		if (buttonPressed == 100) {
			if (quitCurrentActivity) {
	    		submitDeactivate();
			}
		}
	}
	
    //=============================================================================================================================================================================
    private void onSuccessfulActivation() {

    	// ----- MACROS ------
    	if (sbNaviApplication.userMacros.size() == 0) {

    		// The standard macros are added and saved only when the collection is empty, so macros
    		// that already exist are never duplicated or overwritten.
    		for (UserMacro macro : UserMacrosCollection.getStandardStartupCollection()) {
    			
    			sbNaviApplication.userMacros.add(macro);
    		}
    		
    		sbNaviApplication.userMacros.saveToDefaultFile();
    	}
    	
    	// ----- VOICES -------
		VoiceConfig.extractVoiceFromAssets("voices/kate_us.snd", false);
		// The two bundled voice files are extracted from the assets on every successful
		// activation.
		VoiceConfig.extractVoiceFromAssets("voices/katerina_gr.snd", false);

    	if (sbNaviApplication.voiceConfigs.size() > 0) {
        	
    		// The katerina_gr voice is selected and saved only if at least one voice config is
    		// loaded.
    		UserSettings.setSelectedVoiceID(sbNaviApplication.voiceConfigs.itemWithID("katerina_gr").configID);
        	UserSettings.saveSettings();
    	}
    }
    
	//=============================================================================================================================================================================
    private void prepareHttpSubmission(EvledexHttpProtocol.EvledexHttpProtocolVerb verb, String title) {
    	
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
	    // Hides the keyboard opened for the license field, so it does not stay over the progress
	    // dialog.
	    imm.hideSoftInputFromWindow(mEditLicenseCode.getWindowToken(), 0);
		
		// Indeterminate and not cancelable. The dialog stays until evledexHttpProtocolFinished
		// dismisses it.
		HUD = ProgressDialog.show(self, title, "connecting ...", true, false);
	    // Sends whatever parameters the caller set just before. submitActivate and
	    // submitDeactivate clear and refill them before calling this method.
	    evledexProtocol.sendCallWithVerb(verb, null, false);
    }
    
	private void submitActivate(String licenseCode) {

		// Clears parameters left from an earlier request, so an activate call never carries values
		// from a previous deactivate call, or the reverse.
		evledexProtocol.clearParameters();

		evledexProtocol.addParameter(paramNameDeviceID, sbNaviApplication.getSystemDeviceHRSID());
		evledexProtocol.addParameter(paramNameProductCode, paramValueProductCode);
		// The edition sent is always Platinum's ordinal, whatever appVersion currently holds;
		// submitDeactivate sends the same value.
		evledexProtocol.addParameter(paramNameEditionID, InAppProduct.AppVersionType.Platinum.ordinal());
		evledexProtocol.addParameter(paramNameLicenseCode, licenseCode);
	
		prepareHttpSubmission(EvledexHttpProtocol.EvledexHttpProtocolVerb.ActivateLicense, "Activate License");
		
    }

	private void submitDeactivate() {

		evledexProtocol.clearParameters();
		
		evledexProtocol.addParameter(paramNameDeviceID, 		sbNaviApplication.getSystemDeviceHRSID());
		evledexProtocol.addParameter(paramNameProductCode, 	paramValueProductCode);
		evledexProtocol.addParameter(paramNameEditionID, 	InAppProduct.AppVersionType.Platinum.ordinal());
		// Sends the saved code from licenseDetails, not the text field, which is hidden in
		// ACTIVATED mode.
		evledexProtocol.addParameter(paramNameLicenseCode, 	licenseDetails.licenseCode);
	
	
		prepareHttpSubmission(EvledexHttpProtocol.EvledexHttpProtocolVerb.DeactivateLicense, "Deactivate License");
    }


	//=============================================================================================================================================================================
	// Delegate for http protocol.
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol,	EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus errorStatus) {

		// Stays true on every path, so the progress dialog opened in prepareHttpSubmission is
		// dismissed whatever the outcome.
		Boolean dismissHUD = true;

		// Success here is at the transport level only. The result handlers then read the server's
		// own responseStatus to decide whether the request was accepted.
		switch (errorStatus) {
		
		case Success:
			
			switch (verb) {
				case ActivateLicense:
					processActivateLicenseResult(protocol);
					break;
					
				case DeactivateLicense:
					processDeactivateLicenseResult(protocol);
					break;
				default:
					break;
			}
			break;

		case Failure:
            
			// On a transport failure the protocol's errorMessage is shown, while the result
			// handlers show protocolErrorMessage.
			sbNaviApplication.showAlertBox(self, protocol.errorMessage, "Error", "OK", null, null, false, null, null, 0);

			break;

		default:
			break;
		}

		if (dismissHUD) {
			HUD.dismiss();
		}
	
	}

	//=================================================================================
	private void processActivateLicenseResult(EvledexHttpProtocol proto) {
	
		// response status by ordinal: 0 = success, 1 = rejected by the server, 8 = network error
 		switch (proto.responseStatus.ordinal()) {
		
		//----------------------------------------------------------------------
		case 0:

			// save license code
			sbNaviApplication.licenseWasActivated(InAppProduct.AppVersionType.Platinum);
			// Stores the string the protocol holds under the licensecode name. This must happen
			// before refreshView, which reads the details back through loadLicenseDetails.
			sbNaviApplication.saveLicenseDetails(proto.getStringParameter(paramNameLicenseCode));
			
			onSuccessfulActivation();

			// Changes the mode from DEACTIVATED to ACTIVATED, which shows the newly saved code and
			// the Deactivate button.
			refreshView();
			
			mEditLicenseCode.setText("");

			// The delegate passed here has an empty body, so closing this alert does nothing
			// further.
			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "you have successfully activated your app."), "Activation successful", "OK", null, null, false, null, new AlertDialogDelegate() {
				@Override
				public void alertDialogFinished(DialogInterface dialog,
						int buttonPressed, Boolean quitCurrentActivity,
						Boolean tag, String enteredText) {
				}
			}, 0);
			
			break;

		case 1:
			
			// A rejected code is cleared from the field, while a network error below leaves the
			// typed code in place for a retry.
			mEditLicenseCode.setText("");
			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "%s", proto.protocolErrorMessage), "Activation Failed", "OK", null, null, false, null, null, 0);
			break;

		//----------------------------------------------------------------------
		case 8:
			
			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "error message:\n%s", proto.protocolErrorMessage), "NETWORK ERROR", "OK", null, null, false, null, null, 0);

			break;
			
		default:

			// This is the last case, so its missing break has no effect.
			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "error message:\n%s", proto.protocolErrorMessage), "UNSPECIFIED ERROR", "OK", null, null, false, null, null, 0);
			
		}
	
	
	}
	
	//=================================================================================
	private void processDeactivateLicenseResult(EvledexHttpProtocol proto) {
	
		// response status by ordinal: 0 = success, 1 = rejected by the server, 8 = network error
 		switch (proto.responseStatus.ordinal()) {
		
		//----------------------------------------------------------------------
		case 0:

			// clear saved license code
			sbNaviApplication.licenseWasDeactivated();
			// Saving null clears the stored details before refreshView runs, so the activated code
			// is no longer shown.
			sbNaviApplication.saveLicenseDetails(null);
			
			// With the version no longer reported as Free, the layout switches back to DEACTIVATED
			// with the entry field and the Activate button.
			refreshView();
			
			mEditLicenseCode.setText("");

			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "you have successfully deactivated your app."), "Deactivation successful", "OK", null, null, false, null, null, 0);
			
			break;

		case 1:
			
			// A rejected deactivation clears the entry field, which is hidden while the app is
			// activated.
			mEditLicenseCode.setText("");
			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "%s", proto.protocolErrorMessage), "Deactivation Failed", "OK", null, null, false, null, null, 0);
			break;

		//----------------------------------------------------------------------
		case 8:
			
			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "error message:\n%s", proto.protocolErrorMessage), "NETWORK ERROR", "OK", null, null, false, null, null, 0);

			break;
			
		default:

			sbNaviApplication.showAlertBox(this, String.format(Locale.US, "error message:\n%s", proto.protocolErrorMessage), "UNSPECIFIED ERROR", "OK", null, null, false, null, null, 0);
			
		}
	
	
	}

}
