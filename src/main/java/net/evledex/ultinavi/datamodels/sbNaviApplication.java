/*
 * Holds the app-wide state as static fields, built once in onCreate and then reached by every
 * screen through static getters. onCreate first publishes the context, then loads the stored
 * edition and its limits, scans maps and voices, creates the shared recorders, helpers and
 * collections, and opens an attached USB GNSS receiver. The remaining methods are helpers over
 * that state: alert dialogs with a single delegate callback, storage folders created on demand,
 * device identity and key pairs, edition and licence persistence, cached cloud version info, and
 * locale, density and font scaling.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.CheckBox;
import android.widget.EditText;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.crypto.RSACryptography;
import net.evledex.nmea.GnssStatus;
import net.evledex.nmea.NmeaParser;
import net.evledex.sb4r.models.RoutingSegmentInfosCollection;
import net.evledex.sb4r.mqtt.TrafficAlertsSubscriber;
import net.evledex.ultinavi.BuildConfig;
import net.evledex.ultinavi.auxforms.SearchRoadsActivity;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.EvledexDataRecorder;
import net.evledex.ultinavi.classes.EvledexLocationListener;
import net.evledex.ultinavi.classes.EvledexRoutesRecorder;
import net.evledex.ultinavi.classes.FeaturesLimits;
import net.evledex.ultinavi.classes.LicenseDetails;
import net.evledex.ultinavi.classes.LoginCredentials;
import net.evledex.ultinavi.classes.NavAssistant;
import net.evledex.ultinavi.classes.ReverseOneWaysDetector;
import net.evledex.ultinavi.classes.RouteReplayer;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.dashboard.StatisticsProcessor;
import net.evledex.ultinavi.inapp.InAppProduct;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;
import net.evledex.ultinavi.inapp.InAppProductsCollection;

/**
 * The application: keeps the context, the edition and its limits, the storage folders and the
 * objects every screen shares. Everything is static. onCreate builds them in dependency order.
 */
public class sbNaviApplication extends Application {

	private static final String TAG = "sbNaviApplication";
	public static final String UTF8 = "UTF-8";

	/** Certificate of the web service, shipped as an asset. */
	private static final String SERVER_CERTIFICATE_ASSET = "webservice_cert.der";
	private static final String EVLEDEX_DATA_SECTIONS_ASSET = "evledex_data_sections.xml";
	/**
	 * Every key below lives in this one private preferences file.
	 */
	private static final String PREFS_NAME = "sbNaviApplication";
	/**
	 * Holds the edition's ordinal, so reordering AppVersionType would change what already stored
	 * values mean.
	 */
	private static final String keyAppVersion = "appVersion";
	private static final String keyLicenseCode = "licenseCode";
	private static final String keyDeviceID = "deviceID";
	private static final String keyDeviceKeyPair = "deviceKeyPair";
	private static final String keyEmail = "evledexEmail";
	private static final String keyPassword = "evledexPassword";
	/**
	 * These four keys mirror the fields of CloudVersionInfo one to one.
	 */
	private static final String keyCloudVersion = "cloudVersion";
	private static final String keyCloudVersionName = "cloudVersionName";
	private static final String keyCloudDownloadUrl = "cloudDownloadUrl";
	private static final String keyCloudFilename = "cloudFilename";

	public enum AppFlavor { Standard, Car }

	private static sbNaviApplication sInstance = null;

	public static AppFlavor appFlavor = AppFlavor.Standard;
	/**
	 * Stays null when the lookup in onCreate fails; CloudVersionChecker compares against its
	 * versionCode.
	 */
	public static PackageInfo packageInfo = null;
	public static boolean hasCheckedForUpdate = false;
	public static boolean hasShownUpdateMessage = false;
	public static boolean shouldAlwaysBeOn = false;

	/**
	 * Only loadAppVersionInfo writes it, and it sets featureLimits from the same value in the same
	 * call.
	 */
	private static AppVersionType sAppVersion = AppVersionType.Free;
	/**
	 * Starts with Free limits; loadAppVersionInfo calls setLimitsForAppVersion on this same object
	 * instead of replacing it.
	 */
	public static FeaturesLimits featureLimits = new FeaturesLimits(AppVersionType.Free);
	public static InAppProductsCollection inAppProducts;

	public static MapConfigsCollection mapConfigs;
	public static VoiceConfigsCollection voiceConfigs;
	public static FavouritesCollection favourites;
	public static UserMacrosCollection userMacros;
	public static EvledexRoutesRecorder evledexRoutesRecorder;
	public static EvledexDataRecorder evledexDataRecorder;
	public static ReverseOneWaysDetector reverseOneWaysDetector;
	public static NavAssistant navAssistant;
	public static RouteReplayer routeReplayer;
	public static StatisticsProcessor statisticsProcessor;
	public static RoutingSegmentInfosCollection routingSegmentInfos;
	public static GLProgramCompilationResultsCollection glProgramCompilationResults;
	public static EvledexDataSectionsCollection evledexDataSections;
	public static SearchRoadsActivity.SearchState LastSearchState;
	public static TrafficAlertsSubscriber trafficAlertsSubscriber;
	/** Created by MainActivity, which has the views the icons need. */
	public static MapIconsCollection wayPoints = null;

	public static final String[] RequiredPermissions = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
	public static Location currentGPSLoation = null;

	// USB GNSS receiver: the parser always exists; the device fields stay null without a receiver.
	// mUsbPort and mSerialIoManager get their types from the USB serial stand-in.
	public static NmeaParser mNmeaParser;
	public static UsbDevice mUsbDevice = null;
	public static UsbSerialPort mUsbPort = null;
	public static SerialInputOutputManager mSerialIoManager = null;
	public static Location mLastGnssLocation = null;
	public static GnssStatus mLastGnssStatus = null;
	/** The fused location client, bound to the activity that receives the fixes. */
	public static EvledexLocationListener locationListener = null;

	/**
	 * Captured once at start before any magnification, so setDpiMagnification always scales from
	 * the system value and never from an already scaled one.
	 */
	private static int sOriginalDensityDpi;
	/**
	 * The system font scale at start; getCombinedFontMagnification multiplies it by the user's
	 * label factor.
	 */
	private static float sSystemFontScale = 1.0f;
	private static float sDpiMagnification = 1.0f;
	private static boolean sActivityVisible = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// The context first: static initialisers of UserSettings, MapSettings and others need it.
		sInstance = this;
		sOriginalDensityDpi = getResources().getDisplayMetrics().densityDpi;
		sSystemFontScale = getResources().getConfiguration().fontScale;
		sDpiMagnification = 1.0f;

		// Example: a build whose flavor is "car" gets AppFlavor.Car; any other flavor gets
		// Standard.
		appFlavor = "car".equals(BuildConfig.FLAVOR) ? AppFlavor.Car : AppFlavor.Standard;
		try {
			// On failure the exception is only logged, packageInfo stays null and startup goes on.
			packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		} catch (Exception e) {
			logException(e);
		}

		// The edition's limits must be in force before maps and voices are scanned: the scans
		// delete folders beyond them.
		loadAppVersionInfo();
		inAppProducts = InAppProductsCollection.standardCollection();

		// Maps are read from the Maps folder and voices from the Voices folder, both created under
		// the storage root when missing.
		mapConfigs = new MapConfigsCollection(getStorageMapsDirPath());
		mapConfigs.readAvailableConfigs();
		voiceConfigs = new VoiceConfigsCollection(getStorageVoicesDirFile().getAbsolutePath());
		voiceConfigs.readAvailableConfigs();

		favourites = new FavouritesCollection();
		userMacros = new UserMacrosCollection();

		evledexRoutesRecorder = new EvledexRoutesRecorder();
		evledexDataRecorder = new EvledexDataRecorder();
		reverseOneWaysDetector = new ReverseOneWaysDetector();

		navAssistant = new NavAssistant();
		routeReplayer = new RouteReplayer();
		statisticsProcessor = new StatisticsProcessor(10, 300);
		statisticsProcessor.setDemoMode(UserSettings.getDemoMode());

		routingSegmentInfos = new RoutingSegmentInfosCollection();
		glProgramCompilationResults = new GLProgramCompilationResultsCollection();
		// A sections asset that cannot be surveyed yields null, which is replaced by an empty
		// collection so the field is set after start.
		evledexDataSections = EvledexDataSectionsCollection.surveyFromAssetFile(EVLEDEX_DATA_SECTIONS_ASSET);
		if (evledexDataSections == null)
			evledexDataSections = new EvledexDataSectionsCollection();
		LastSearchState = new SearchRoadsActivity.SearchState();

		mNmeaParser = new NmeaParser();
		// A USB GNSS receiver attached at start: its port is opened and its reader feeds the parser.
		UsbManager usbManager = (UsbManager) getSystemService(USB_SERVICE);
		// Keeps the last device the map yields; the device map's iteration order is not defined,
		// so with several devices attached which one is kept is not fixed.
		for (UsbDevice device : usbManager.getDeviceList().values())
			mUsbDevice = device;
		if (mUsbDevice != null) {
			try {
				UsbSerialPort port = new UsbSerialPort(mUsbDevice);
				port.open(usbManager.openDevice(mUsbDevice));
				// mUsbPort is set only after open succeeds; any failure while opening or starting
				// the reader is logged and startup continues.
				mUsbPort = port;
				mSerialIoManager = new SerialInputOutputManager(port, mNmeaParser);
				mSerialIoManager.start();
			} catch (Exception e) {
				logException(e);
			}
		}
		trafficAlertsSubscriber = new TrafficAlertsSubscriber();
	}

	// ---- Context and resources

	public static Context getAppContext() {
		// Null until onCreate has run; every resource, preference and storage helper here goes
		// through it.
		return sInstance;
	}

	public static Resources resources() {
		return getAppContext().getResources();
	}

	public static DisplayMetrics resourcesDisplayMetrics() {
		return resources().getDisplayMetrics();
	}

	public static String getResString(int resId) {
		return getAppContext().getString(resId);
	}

	/** 0 when there is no such resource. */
	public static int getResourceId(String name, String defType) {
		return resources().getIdentifier(name, defType, getAppContext().getPackageName());
	}

	public static void logException(Exception e) {
		Log.e(TAG, e.toString(), e);
	}

	private static SharedPreferences prefs() {
		// MODE_PRIVATE keeps the file readable only by this app.
		return getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	// ---- Dialogs

	public static void showAlertBox(Context ctx, String message, String title, String buttonText) {
		// Plain alert: one button, no input, no delegate and no icon.
		showAlertBox(ctx, message, title, buttonText, null, null, false, null, null, 0, 0);
	}

	public static void showAlertBox(Context ctx, int messageRes, int titleRes, int buttonRes) {
		showAlertBox(ctx, ctx.getString(messageRes), ctx.getString(titleRes), ctx.getString(buttonRes));
	}

	public static void showAlertBox(Context ctx, int messageRes, int titleRes, int buttonRes, AlertDialogDelegate delegate, int tag) {
		showAlertBox(ctx, ctx.getString(messageRes), ctx.getString(titleRes), ctx.getString(buttonRes), null, null, false, null, delegate, tag, 0);
	}

	public static void showAlertBox(Context ctx, String message, String title, String positiveButton, String negativeButton, String neutralButton,
			boolean hasInput, String inputDefault, AlertDialogDelegate delegate, int tag) {
		showAlertBox(ctx, message, title, positiveButton, negativeButton, neutralButton, hasInput, inputDefault, delegate, tag, 0);
	}

	public static void showInfoBox(Context ctx, String message, String title, String buttonText) {
		// Same as the plain alert with the platform's info icon; showErrorBox below uses the alert
		// icon instead.
		showAlertBox(ctx, message, title, buttonText, null, null, false, null, null, 0, android.R.drawable.ic_dialog_info);
	}

	public static void showErrorBox(Context ctx, String message, String title, String buttonText) {
		showAlertBox(ctx, message, title, buttonText, null, null, false, null, null, 0, android.R.drawable.ic_dialog_alert);
	}

	/**
	 * A null button text means no such button. The delegate, when given, is called once with the
	 * tag, whether the positive and whether the negative button was pressed (both false when the
	 * neutral button was pressed or the dialog was cancelled), and the input text; with an
	 * inputDefault of "checkbox://label" the input is a checkbox and its state is passed as
	 * "true"/"false". The string is never null.
	 */
	public static void showAlertBox(Context ctx, String message, String title, String positiveButton, String negativeButton, String neutralButton,
			boolean hasInput, String inputDefault, final AlertDialogDelegate delegate, final int tag, int iconResId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage(message).setTitle(title);
		if (iconResId != 0)
			builder.setIcon(iconResId);

		final String checkboxPrefix = "checkbox://";
		final CheckBox checkBox;
		final EditText editText;
		if (hasInput && inputDefault != null && inputDefault.startsWith(checkboxPrefix)) {
			checkBox = new CheckBox(ctx);
			checkBox.setText(inputDefault.substring(checkboxPrefix.length()));
			editText = null;
			builder.setView(checkBox);
		} else if (hasInput) {
			editText = new EditText(ctx);
			editText.setSingleLine(true);
			// A null inputDefault shows an empty field.
			editText.setText(inputDefault != null ? inputDefault : "");
			checkBox = null;
			builder.setView(editText);
		} else {
			checkBox = null;
			editText = null;
		}

		// A one-element array so the local class can change it; it keeps the delegate to at most
		// one call even when several callbacks fire for the same dialog.
		final boolean[] answered = { false };
		// One listener serves all three buttons and the cancel, so every way of closing the dialog
		// goes through answer.
		class Answer implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The neutral button matches neither test, so it reports false for both positive
				// and negative.
				answer(dialog, which == DialogInterface.BUTTON_POSITIVE, which == DialogInterface.BUTTON_NEGATIVE);
			}

			@Override
			public void onCancel(DialogInterface dialog) {
				answer(dialog, false, false);
			}

			private void answer(DialogInterface dialog, boolean positive, boolean negative) {
				if (answered[0] || delegate == null)
					return;
				answered[0] = true;
				// The input defaults to "", so the delegate gets an empty string rather than null
				// when there is no input view.
				String input = "";
				if (checkBox != null)
					input = checkBox.isChecked() ? "true" : "false";
				else if (editText != null)
					input = editText.getText().toString();
				delegate.alertDialogFinished(dialog, tag, positive, negative, input);
			}
		}
		Answer answer = new Answer();
		if (positiveButton != null)
			builder.setPositiveButton(positiveButton, answer);
		if (negativeButton != null)
			builder.setNegativeButton(negativeButton, answer);
		if (neutralButton != null)
			builder.setNeutralButton(neutralButton, answer);
		// Cancelling the dialog still reports to the delegate, with both flags false.
		builder.setOnCancelListener(answer);
		builder.show();
	}

	// ---- Storage

	private static File dir(File parent, String name) {
		// A null name returns the parent itself; mkdirs creates any missing folders and its result
		// is ignored, so an existing folder passes through unchanged.
		File dir = (name == null) ? parent : new File(parent, name);
		dir.mkdirs();
		return dir;
	}

	public static File getStorageDirFile() {
		// App-specific external storage is preferred; when it is unavailable (null) the internal
		// files folder is used instead.
		File ext = getAppContext().getExternalFilesDir(null);
		return dir(ext != null ? ext : getAppContext().getFilesDir(), null);
	}

	/**
	 * Each getter recreates its folder if it was deleted, at the cost of a file-system call on
	 * every call.
	 */
	public static File getStorageMapsDirFile() { return dir(getStorageDirFile(), "Maps"); }
	public static String getStorageMapsDirPath() { return getStorageMapsDirFile().getAbsolutePath(); }
	public static File getStorageVoicesDirFile() { return dir(getStorageDirFile(), "Voices"); }
	public static File getRecordingsDirFile() { return dir(getStorageDirFile(), "Recordings"); }
	public static String getRecordingsDirPath() { return getRecordingsDirFile().getAbsolutePath(); }
	public static File getEvledexDataDirFile() { return dir(getStorageDirFile(), "EvledexData"); }
	public static String getEvledexDataDirPath() { return getEvledexDataDirFile().getAbsolutePath(); }
	public static File getSocialDataDirFile() { return dir(getStorageDirFile(), "Social"); }

	public static File getCacheDirFile() {
		File ext = getAppContext().getExternalCacheDir();
		return dir(ext != null ? ext : getAppContext().getCacheDir(), null);
	}

	/**
	 * Fixed names in the cache folder, so a new map download overwrites the previous archive, and
	 * likewise for voices.
	 */
	public static File getDownloadMapFile() { return new File(getCacheDirFile(), "download_map.zip"); }
	public static File getDownloadVoiceFile() { return new File(getCacheDirFile(), "download_voice.zip"); }

	public static boolean checkIfThereIsEnoughDiskSpace(long bytesNeeded, boolean showAlert, Context ctx) {
		// Free space is measured on the volume holding the Maps folder; for example 500 MB needed
		// with 200 MB free returns false and, with showAlert, shows both sizes.
		long available = SbUtils.getBytesAvailable(getStorageMapsDirFile());
		boolean enough = available >= bytesNeeded;
		if (!enough && showAlert) {
			showAlertBox(ctx, String.format("There is not enough free space on the device: %s are needed and %s are available.",
					SbUtils.humanReadableBytes(bytesNeeded), SbUtils.humanReadableBytes(available)), "Warning", "OK");
		}
		return enough;
	}

	// ---- Identity and crypto

	/** The installation's id, made once and kept. */
	public static String getDeviceID() {
		// Example: the first call finds nothing, makes 32 random bytes, stores their readable form
		// and returns it; later calls return that stored string.
		String id = prefs().getString(keyDeviceID, null);
		if (id == null) {
			id = SbUtils.humanReadableString(SbUtils.randomDataOfLength(32));
			// commit writes synchronously, so the id is on disk before it is returned.
			prefs().edit().putString(keyDeviceID, id).commit();
		}
		return id;
	}

	/** Derived from the system's device id, so it is the same on every call and install. */
	public static String getSystemDeviceHRSID() {
		String androidId = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
		// A null system id is hashed as an empty string, so a value is still returned.
		if (androidId == null)
			androidId = "";
		String hr = SbUtils.humanReadableString(SbUtils.hash(SbUtils.stringToBytes(androidId), SbUtils.HashAlgorithm.SHA256));
		return SbUtils.interleaveString(hr, 0, 3, 16);
	}

	/**
	 * encryptionAlgorithm: the server's public key from its certificate; signingAlgorithm: the
	 * device's 2048-bit key pair, made and stored on first use.
	 */
	public static void getCryptoAlgorithms(CryptoAlgorithmsPair out) {
		RSACryptography server = new RSACryptography();
		try {
			// A certificate that cannot be opened or read is only logged, and the server object is
			// still put into out.
			InputStream in = getAppContext().getAssets().open(SERVER_CERTIFICATE_ASSET);
			server.initWithDERCertificate(in);
			in.close();
		} catch (Exception e) {
			logException(e);
		}
		out.encryptionAlgorithm = server;

		RSACryptography device = null;
		// The stored pair is reused only when it decodes to a public key; otherwise a new 2048-bit
		// pair is made and stored, so later calls sign with the same key.
		String stored = prefs().getString(keyDeviceKeyPair, null);
		if (stored != null) {
			device = new RSACryptography();
			device.initWithData(Base64.decode(stored, Base64.NO_WRAP));
			if (device.publicKey == null)
				device = null;
		}
		if (device == null) {
			device = new RSACryptography(RSACryptography.RSACryptographyKeySize.RSACryptographyKeySize2048);
			saveDevicePrivatePublicKeyPair(device);
		}
		out.signingAlgorithm = device;
	}

	public static void saveDevicePrivatePublicKeyPair(RSACryptography keyPair) {
		// NO_WRAP keeps the Base64 on one line and matches the flag used to decode it in
		// getCryptoAlgorithms.
		prefs().edit().putString(keyDeviceKeyPair, Base64.encodeToString(keyPair.exportToData(), Base64.NO_WRAP)).commit();
	}

	/** email and password are null when nobody is logged in. */
	public static void loadEvledexCredentials(LoginCredentials out) {
		out.email = prefs().getString(keyEmail, null);
		out.password = prefs().getString(keyPassword, null);
	}

	/** null, null logs out. */
	public static void saveEvledexCredentials(String email, String password) {
		// putString with null removes the key, so after a logout loadEvledexCredentials returns
		// nulls again.
		prefs().edit().putString(keyEmail, email).putString(keyPassword, password).commit();
	}

	// ---- Edition and licence

	public static AppVersionType appVersion() {
		return sAppVersion;
	}

	/** Re-reads the stored edition (Free when none was granted) and applies its limits. */
	public static void loadAppVersionInfo() {
		// The stored ordinal goes through FromInt; with nothing stored the Free ordinal is used as
		// the default.
		sAppVersion = AppVersionType.FromInt(prefs().getInt(keyAppVersion, AppVersionType.Free.ordinal()));
		featureLimits.setLimitsForAppVersion(sAppVersion);
	}

	private static void setAppVersion(AppVersionType version) {
		// Saved first and then reloaded, so sAppVersion and the limits always come from what was
		// stored.
		prefs().edit().putInt(keyAppVersion, version.ordinal()).commit();
		loadAppVersionInfo();
	}

	public static void productWasPurchased(InAppProduct product, boolean fromStore) {
		// The edition returned by the product's toVersion is stored and its limits applied;
		// fromStore does not change the outcome.
		setAppVersion(product.toVersion());
	}

	public static void licenseWasActivated(AppVersionType version) {
		setAppVersion(version);
	}

	public static void licenseWasDeactivated() {
		// Deactivation stores Free, which also drops the limits back to the Free edition.
		setAppVersion(AppVersionType.Free);
	}

	public static void loadLicenseDetails(LicenseDetails out) {
		out.licenseCode = prefs().getString(keyLicenseCode, null);
	}

	/** null clears it. */
	public static void saveLicenseDetails(String licenseCode) {
		// As with the credentials, a null code removes the key.
		prefs().edit().putString(keyLicenseCode, licenseCode).commit();
	}

	// ---- Cloud version

	/** Leaves out invalid when nothing was saved. */
	public static void loadCloudVersionInfo(CloudVersionInfo out) {
		SharedPreferences p = prefs();
		// Missing keys give 0 and nulls, which CloudVersionInfo.isValid rejects.
		out.version = p.getInt(keyCloudVersion, 0);
		out.versionName = p.getString(keyCloudVersionName, null);
		out.downloadurl = p.getString(keyCloudDownloadUrl, null);
		out.filename = p.getString(keyCloudFilename, null);
	}

	public static void saveCloudVersionInfo(CloudVersionInfo info) {
		// All four keys go in one commit, so they are written together.
		prefs().edit().putInt(keyCloudVersion, info.version).putString(keyCloudVersionName, info.versionName)
			.putString(keyCloudDownloadUrl, info.downloadurl).putString(keyCloudFilename, info.filename).commit();
	}

	// ---- Locale, DPI and fonts

	public static void updateAppLocale() {
		Resources res = resources();
		// The edited copy of the configuration is written back to the app's Resources, so strings
		// loaded afterwards use the chosen language.
		Configuration config = new Configuration(res.getConfiguration());
		config.setLocale(new Locale(UserSettings.langageCodeString()));
		res.updateConfiguration(config, res.getDisplayMetrics());
	}

	/** Scales the app's metrics from the original system values; calling it again does not compound. */
	public static void applyDpiMagnification() {
		setDpiMagnification((float) UserSettings.getLayoutMagnificationFactor().toFactor());
	}

	public static void restoreDpiMagnification() {
		setDpiMagnification(1.0f);
	}

	private static void setDpiMagnification(float factor) {
		Resources res = resources();
		Configuration config = new Configuration(res.getConfiguration());
		// Example: an original 420 dpi with factor 1.25 gives round(525.0) = 525; factor 1.0
		// restores 420.
		config.densityDpi = Math.round(sOriginalDensityDpi * factor);
		res.updateConfiguration(config, res.getDisplayMetrics());
		sDpiMagnification = factor;
	}

	public static float getDpiMagnification() {
		return sDpiMagnification;
	}

	public static float getSystemFontMagnification() {
		return sSystemFontScale;
	}

	public static float getAppFontMagnification() {
		return (float) UserSettings.getLabelsMagnificationFactor().toFactor();
	}

	public static float getCombinedFontMagnification() {
		// Example: a system scale of 1.15 and a label factor of 1.2 give 1.38.
		return getSystemFontMagnification() * getAppFontMagnification();
	}

	/** Binds the location listener to activity (its delegate) and starts the updates once the settings allow. */
	public static void startLocationListener(Activity activity) {
		// The previous listener is stopped before a new one is bound, so the old activity stops
		// getting updates.
		if (locationListener != null)
			locationListener.stopLocationUpdates();
		locationListener = new EvledexLocationListener(getAppContext(), activity);
		locationListener.init();
	}

	// ---- Foreground state

	public static void activityPaused() {
		sActivityVisible = false;
	}

	public static void activityResumed() {
		sActivityVisible = true;
	}
}
