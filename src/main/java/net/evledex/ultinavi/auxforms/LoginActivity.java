/*
 * Runs the user account screen in one of three modes: login, sign-up, or logged in, where the
 * button logs out. Email and password are checked locally first. The request is then sent through
 * EvledexHttpProtocol while a progress dialog is shown. The protocol calls back
 * evledexHttpProtocolFinished, which dispatches on verb and on the response status ordinal.
 * Credentials and the device key pair are stored through sbNaviApplication. When the server asks
 * for a device nickname, an input alert with tag 100 collects it and alertDialogFinished reissues
 * the login with it.
 */
package net.evledex.ultinavi.auxforms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;

import java.util.Locale;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolFinishStatus;
import net.evledex.protocols.EvledexHttpProtocol.EvledexHttpProtocolVerb;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class LoginActivity extends TableViewActivity implements EvledexHttpProtocolDelegate, AlertDialogDelegate {
	RadioGroup mModeRadioGroup;
	TextView mTextInfo;
	EditText mEditEmail;
	EditText mEditPassword;
	EditText mEditNickname;
	Button mButLogin;
	
	/**
	 * Request parameter names; email and password are also read back from the login and
	 * registration responses.
	 */
	static final String paramNameNickname = "nickname";
	static final String paramNameEmail = "email";
	static final String paramNamePassword = "password";
	static final String paramNameAppVersion = "appver";
	static final String paramNameAssociateDeviceFlag = "associateDeviceFlag";
	static final String paramNameDeviceNickName = "deviceNickName";
	static final String paramNameDevicePublicKey = "devicePublicKey";

	/**
	 * Filled by initCrypto. The hasBeenSubmittedToServer flag of its signing algorithm decides
	 * whether a login sends the device public key.
	 */
	private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
	private EvledexHttpProtocol evledexProtocol;
	private LoginActivity self;
	
	/**
	 * Non-null means stored credentials exist, and the screen then starts in logged-in mode.
	 */
	private String evledexUserEmailAddress = null;
	
	/**
	 * Must run before the first send, and before the initial setMode, because it creates the
	 * protocol object and loads the stored email.
	 */
	private void initCrypto() {
		sbNaviApplication.getCryptoAlgorithms(cryptoAlgos);

		evledexProtocol = new EvledexHttpProtocol("https://service.example/webservice/", cryptoAlgos.encryptionAlgorithm, cryptoAlgos.signingAlgorithm);
		// Points the protocol's completion callbacks at this activity.
		evledexProtocol.delegate = this;//just to get the delegate message forwarded

		LoginCredentials cred = new LoginCredentials();		
		sbNaviApplication.loadEvledexCredentials(cred);
		evledexUserEmailAddress = cred.email;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		self = this;
		
		// set animations
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation = R.anim.push_out_to_right;
		
		// set background color
		setBackgroundColor(0xFFFFFFFF);
		
		setMainContent(R.layout.activity_login);
		
		setButtonLeftText("<Settings");
		setButtonRightVisible(false);
		
		setMainTitle("User Account");
		
		mModeRadioGroup = (RadioGroup)findViewById(R.id.radio_mode);
		mTextInfo = (TextView)findViewById(R.id.text_info);
		mEditEmail = (EditText)findViewById(R.id.edit_email);
		mEditPassword = (EditText)findViewById(R.id.edit_password);
		mEditNickname = (EditText)findViewById(R.id.edit_nickname);
		mButLogin = (Button)findViewById(R.id.button_login);
		
		// Maps the two radio buttons to modes 0 and 1; any other id leaves the mode unchanged.
		mModeRadioGroup.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId) {
				case R.id.radio_login:
					setMode(0);
					break;
				case R.id.radio_signup:
					setMode(1);
					break;
				}
			}});
		
		// The single button acts on the current mode: validate and log in, validate and sign up,
		// or log out.
		mButLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(mEditEmail.getWindowToken(), 0);
				switch(mMode) {
				case 0://login
					if(checkUserEntry())
						login(false, null);
					break;
				case 1://sign-up
					if(checkUserEntry())
						signup();
					break;
				case 2://logout
					// Logging out stores null credentials and returns to login mode without
					// contacting the server.
					sbNaviApplication.saveEvledexCredentials(null, null);
					evledexUserEmailAddress = null;
					setMode(0);
					sbNaviApplication.showAlertBox(LoginActivity.this, "You have logged out successfully", "Information", "OK", null, null, false, null, null, 0);
					break;
				}
			}});

		//initialize crypto algorithms
		initCrypto();
		
		// Relies on initCrypto having loaded the stored email just above.
		if(evledexUserEmailAddress != null)
			setMode(2);
		else
			setMode(0);
	}

	/**
	 * Starts at -1 so the first setMode call is never skipped by the equality check.
	 */
	private int mMode = -1;
	
	public int getMode() {
		return mMode;
	}
	
	public void setMode(int newMode) {
		// A repeated call with the current mode returns early, leaving texts and visibilities as
		// they are.
		if(newMode == mMode)
			return;
		
		// The modulo keeps non-negative input in 0..2, so 4 becomes 1. In Java -1 % 3 is -1, which
		// matches no case, so the views are left unchanged.
		mMode = newMode % 3;
		switch(mMode) {
		case 0://login mode
			mModeRadioGroup.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
			mEditPassword.setVisibility(View.VISIBLE);
			mTextInfo.setText("If you have already signed-up with service.example use your credentials to login");
			mEditNickname.setVisibility(View.GONE);
			mButLogin.setText("Login");
			break;
		case 1://signup mode
			mModeRadioGroup.setVisibility(View.VISIBLE);
			mEditEmail.setVisibility(View.VISIBLE);
			mEditPassword.setVisibility(View.VISIBLE);
			mTextInfo.setText("Sign-up with service.example for a new user account");
			mEditNickname.setVisibility(View.VISIBLE);
			mButLogin.setText("Sign-up");
			break;
		case 2://logout mode
			mTextInfo.setText(String.format(Locale.US, "You are logged in as %s", (evledexUserEmailAddress == null) ? "(undefined)" : evledexUserEmailAddress));
			// INVISIBLE rather than GONE keeps the radio group's space in the layout.
			mModeRadioGroup.setVisibility(View.INVISIBLE);
			mEditEmail.setVisibility(View.GONE);
			mEditPassword.setVisibility(View.GONE);
			mEditNickname.setVisibility(View.GONE);
			mButLogin.setText("Logout");
			break;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Shows at most one warning per press, checking the email before the password. A
	 * five-character password such as "abc12" is rejected.
	 */
	private Boolean checkUserEntry() {
		if(!SbUtils.isValidEmail(mEditEmail.getText().toString())) {
			sbNaviApplication.showAlertBox(this, "This does not seem like a valid email address.", "Warning!", "OK", null, null, false, null, null, 0);
			return false;
		}
		
		if(mEditPassword.getText().toString().length() < 6) {
			sbNaviApplication.showAlertBox(this, "The password must be at least 6 characters long", "Warning!", "OK", null, null, false, null, null, 0);
			return false;
		}
		
		return true;
	}
	
	private void signup() {
		// Clearing first keeps parameters from an earlier call out of this request.
		evledexProtocol.clearParameters();
    	evledexProtocol.addParameter(paramNameEmail, mEditEmail.getText().toString());
    	evledexProtocol.addParameter(paramNamePassword, mEditPassword.getText().toString());
    	evledexProtocol.addParameter(paramNameNickname, mEditNickname.getText().toString());
    	
    	// Registration never asks for the app version or public key to be included.
    	prepareHttpSubmission(EvledexHttpProtocolVerb.Registration, sbNaviApplication.getDeviceID(), false);		
	}
	
	/**
	 * lastLoginFlag marks a reissued login. It sends directly, with no new progress dialog, and
	 * always includes the public key. Otherwise the key goes only if it has not yet been
	 * submitted.
	 */
	private void login(Boolean lastLoginFlag, String associateDeviceName) {
		evledexProtocol.clearParameters();
    	evledexProtocol.addParameter(paramNameEmail, mEditEmail.getText().toString());
    	evledexProtocol.addParameter(paramNamePassword, mEditPassword.getText().toString());
    	if(associateDeviceName != null) {
    		// The device association flag and nickname are added only when a name came from the
    		// device nickname prompt.
    		evledexProtocol.addParameter(paramNameAssociateDeviceFlag, 1);
    		evledexProtocol.addParameter(paramNameDeviceNickName, associateDeviceName);
    	}
    	boolean sendPublicKey = lastLoginFlag || (cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer == false);

    	if(lastLoginFlag)
    		evledexProtocol.sendCallWithVerb(EvledexHttpProtocolVerb.Login, sbNaviApplication.getDeviceID(), sendPublicKey);
    	else
    		prepareHttpSubmission(EvledexHttpProtocolVerb.Login, sbNaviApplication.getDeviceID(), sendPublicKey);
	}

	/**
	 * Created only in prepareHttpSubmission; a reissued login keeps using the dialog already
	 * showing.
	 */
	private ProgressDialog HUD;
	
	private void prepareHttpSubmission(EvledexHttpProtocolVerb verb, String deviceID, Boolean includeAppVersionAndPublicKey) {
		//Hide Soft Keyboard
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(mEditEmail.getWindowToken(), 0);
		
		// Indeterminate and not cancelable; it is dismissed in evledexHttpProtocolFinished unless
		// the login is reissued.
		HUD = ProgressDialog.show(this, verb.name(), "connecting ...", true, false);
	
		evledexProtocol.sendCallWithVerb(verb, deviceID, includeAppVersionAndPublicKey);
	}
	
	@Override
	public void evledexHttpProtocolFinished(EvledexHttpProtocol protoInstance, EvledexHttpProtocolVerb verb, EvledexHttpProtocolFinishStatus status) {
		// Starts true; only processLoginResult can keep the dialog open.
		Boolean dismissHud = true;
		
		switch(status) {
		case Success:
			switch(verb) {
			case Login:
				dismissHud = processLoginResult(protoInstance);
				break;
			case Registration:
				processRegistrationResult(protoInstance);
				break;
			default:
				break;
			}
		    break;
		case Failure:
			sbNaviApplication.showAlertBox(LoginActivity.this, protoInstance.errorMessage, "Error", "OK", null, null, false, null, null, 0);
			break;
		default:
			break;
		}
		
		if(dismissHud)
			HUD.dismiss();
	}

	/**
	 * Switches on the ordinal of responseStatus, so the numbered cases follow the enum's
	 * declaration order. It returns false only for case 5, where the login is reissued.
	 */
	private Boolean processLoginResult(EvledexHttpProtocol protoInstance) {
		Boolean dismissHud = true;
		
		switch(protoInstance.responseStatus.ordinal()) {
		case 0://success
			String email = protoInstance.getStringParameter(paramNameEmail);
			String pwd = protoInstance.getStringParameter(paramNamePassword);
			
			//check whether we need to save the new public key
			if(protoInstance.devicePublicKeyWasSent && !cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer) {
				cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer = true;
				sbNaviApplication.saveDevicePrivatePublicKeyPair(cryptoAlgos.signingAlgorithm);
			}
			
			//save email address for later use
			sbNaviApplication.saveEvledexCredentials(email, pwd);
			// Set before setMode(2) so the logged-in text shows this address.
			evledexUserEmailAddress = email;
			
			//set mode to logout an let user known abut the successful login
			setMode(2);
			//clear signup fields
			mEditPassword.setText("");
			
			sbNaviApplication.showAlertBox(LoginActivity.this, String.format(Locale.US, "you have been successfully logged-in as '%s' with service.example.", email),
					"Login successful",
					"OK", null, null, false, null, null, 0);
			break;
		case 2://account not activated yet
			sbNaviApplication.showAlertBox(LoginActivity.this, "Your account has not been activated yet. You should check your email inbox for an email from service.example with activation instructions.",
					"Activation Pending",
					"OK", null, null, false, null, null, 0);
			break;
		case 1://login rejected
			mEditPassword.setText("");
			sbNaviApplication.showAlertBox(LoginActivity.this, String.format(Locale.US, "%s", protoInstance.protocolErrorMessage),
					"Login Failed",
					"OK", null, null, false, null, null, 0);
			break;
		case 3://this device is not registered yet: ask for a device nick-name
			// Prompt with a text field prefilled with the build manufacturer and model. Tag 100
			// routes the entered name to alertDialogFinished.
			sbNaviApplication.showAlertBox(LoginActivity.this, 
					String.format(Locale.US, "You have %d registered devices at the moment. If you want to register this device, please enter a device nick-name:", (int)protoInstance.payload.get("numOfAssociatedDevices")), "Register your device", 
					"OK", null, "Cancel", true, String.format(Locale.US, "%s-%s", Build.MANUFACTURER, Build.MODEL), LoginActivity.this, 100);
			break;
		case 4://maximum number of registered devices reached
			sbNaviApplication.showAlertBox(LoginActivity.this, 
					String.format(Locale.US, "You cannot login with this device becuase you have reached the maximum number (%d) of registered devices. Please upgrade to a higher edition in order to get more space for registered devices.", (int)protoInstance.payload.get("numOfAssociatedDevices")), "Error", 
					"OK", null, null, false, null, null, 0);
			break;
		case 5://login again sending the public key, keeping the progress dialog open
			// Goes straight to sendCallWithVerb, so the progress dialog stays up until this second
			// call finishes.
			login(true, null);
			dismissHud = false;
			break;
		case 8://network error
			sbNaviApplication.showAlertBox(LoginActivity.this, 
					String.format(Locale.US, "error message:\n%s", protoInstance.protocolErrorMessage), "NETWORK ERROR", 
					"OK", null, null, false, null, null, 0);	
			break;
		default:
			sbNaviApplication.showAlertBox(LoginActivity.this, 
					String.format(Locale.US, "error message:\n%s", protoInstance.protocolErrorMessage), "UNSPECIFIED ERROR", 
					"OK", null, null, false, null, null, 0);	
			break;
		}
		
		return dismissHud;
	}

	/**
	 * Always returns true, and evledexHttpProtocolFinished ignores the result.
	 */
	private Boolean processRegistrationResult(EvledexHttpProtocol protoInstance) {
		switch(protoInstance.responseStatus.ordinal()) {
		case 0://success
			// Back to login mode with password and nickname cleared but the email kept, ready for
			// a login after activation.
			setMode(0);
			mEditPassword.setText("");
			mEditNickname.setText("");
			
			sbNaviApplication.showAlertBox(LoginActivity.this, String.format(Locale.US, "you have been successfully registered as '%s' with service.example. Please check your email inbox for account activation information.", protoInstance.getStringParameter(paramNameEmail)),
					"Sign-up successful",
					"OK", null, null, false, null, null, 0);
			break;
		default:
			sbNaviApplication.showAlertBox(LoginActivity.this, String.format(Locale.US, "%s", protoInstance.protocolErrorMessage),
					"Registration Failed",
					"OK", null, null, false, null, null, 0);
			break;
		}
		
		return true;
	}

	@Override
	public void alertDialogFinished(DialogInterface alertDialog, int alertTag, Boolean positiveButtonClicked, Boolean checkMarkValue, String returnedString) {
		if(alertTag == 100 && positiveButtonClicked) {
			// The name must exceed four characters: "Pixel" (5) is accepted, "Tab1" (4) is
			// refused. The reissued login opens no progress dialog of its own.
			if(returnedString.length() > 4)
				login(true, returnedString);
			else
				sbNaviApplication.showAlertBox(LoginActivity.this, "Device name is too short!", "Error", "OK", null, null, false, null, null, 0);
		}
		
	}

	@Override
	public void rightButtonPressed() {
		// this is never fired since the right button is not visible
	}

	@Override
	public int OnGetValueForRadioSelection(GroupedTableDataSection section) {
		// Returns -1 for every section.
		return -1;
	}
}
