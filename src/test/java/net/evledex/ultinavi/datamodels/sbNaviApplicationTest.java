/*
 * Checks what sbNaviApplication loads at start-up from files written beforehand. Maps, favourites
 * and macros are read and trimmed to the active edition's limits, and an activated licence, the
 * device key pair and the device ID survive a restart. restart() reruns onCreate, so each test
 * writes its files or sets its licence first and then restarts to see the effect. A last test
 * checks that the alert-box helper reports the tag, the button flags and the input to its
 * delegate.
 */
package net.evledex.ultinavi.datamodels;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

@RunWith(RobolectricTestRunner.class)
public class sbNaviApplicationTest {

	/**
	 * Reruns onCreate on the current application instance; these tests treat that as a restart.
	 */
	private static void restart() {
		((sbNaviApplication) RuntimeEnvironment.getApplication()).onCreate();
	}

	/** A regional map (zoom 5-18) as MapConfig reads it: the .map text and its SBM3 layer header. */
	private static void writeMap(String id) throws Exception {
		// One directory per map id under the maps storage directory, holding the text description
		// and the layer file it names.
		File dir = new File(sbNaviApplication.getStorageMapsDirFile(), id);
		dir.mkdirs();
		SbUtils.writeToFile(new File(dir, id + ".map"), "#ID=" + id + "\n#COUNTRY=Testland\n#NAME=" + id + " map\n#VERSION=3\n#LAYER=" + id + ".sbm,1,5,18\n");
		// Four magic bytes, one byte and four little-endian doubles: 4 + 1 + 32 = 37 bytes, the
		// buffer's full size.
		ByteBuffer b = ByteBuffer.allocate(37).order(ByteOrder.LITTLE_ENDIAN);
		b.put("SBM3".getBytes()).put((byte) 2).putDouble(20).putDouble(41).putDouble(21).putDouble(40);
		try (FileOutputStream out = new FileOutputStream(new File(dir, id + ".sbm"))) { out.write(b.array()); }
	}

	/**
	 * Writes n favourites at the same position, named Fav0 to Fav(n-1), into favourites.xml in the
	 * storage directory.
	 */
	private static void writeFavourites(int n) {
		StringBuilder xml = new StringBuilder("<favourites>");
		for (int i = 0; i < n; i++)
			xml.append("<item><name>Fav").append(i).append("</name><region>R</region><lat>40.5</lat><lon>20.5</lon></item>");
		SbUtils.writeToFile(new File(sbNaviApplication.getStorageDirFile(), "favourites.xml"), xml + "</favourites>");
	}

	@Test
	public void startFindsWhatIsOnDiskWithinTheFreeEditionLimits() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof sbNaviApplication);
		assertEquals(AppVersionType.Free, sbNaviApplication.appVersion());
		// Two maps, six favourites and one macro are on disk before the restart.
		writeMap("xa");
		writeMap("xb");
		writeFavourites(6);
		sbNaviApplication.userMacros.add(new UserMacro());
		sbNaviApplication.userMacros.saveToDefaultFile();
		restart();

		// Free keeps one map config, leaves one map directory on disk, and loads five of the six
		// favourites.
		assertEquals(1, sbNaviApplication.mapConfigs.size());
		assertEquals("Testland", sbNaviApplication.mapConfigs.get(0).country);
		assertEquals(1, sbNaviApplication.getStorageMapsDirFile().list().length);
		assertEquals(5, sbNaviApplication.favourites.size());
		assertEquals("Fav0", sbNaviApplication.favourites.get(0).name);
		assertEquals(1, sbNaviApplication.userMacros.size());
		// Free edition limits: a first voice and a fourth waypoint are both refused.
		assertFalse(sbNaviApplication.featureLimits.allowedNumOfVoices(1, false, sbNaviApplication.getAppContext()));
		assertFalse(sbNaviApplication.featureLimits.allowedNumOfWayPoints(4, false, sbNaviApplication.getAppContext()));
		assertNotNull(sbNaviApplication.evledexDataSections);
		assertTrue(sbNaviApplication.getRecordingsDirFile().isDirectory());
	}

	@Test
	public void activatedLicenceLiftsTheLimitsAcrossARestartUntilDeactivated() throws Exception {
		// Activated before the restart, so start-up already runs as Platinum and loads both maps.
		sbNaviApplication.licenseWasActivated(AppVersionType.Platinum);
		writeMap("xa");
		writeMap("xb");
		restart();
		assertEquals(AppVersionType.Platinum, sbNaviApplication.appVersion());
		assertEquals(2, sbNaviApplication.mapConfigs.size());
		assertTrue(sbNaviApplication.featureLimits.allowedNumOfWayPoints(100, false, sbNaviApplication.getAppContext()));

		// After deactivation and another restart the Free limit applies again, and only one map
		// config loads.
		sbNaviApplication.licenseWasDeactivated();
		restart();
		assertEquals(AppVersionType.Free, sbNaviApplication.appVersion());
		assertEquals(1, sbNaviApplication.mapConfigs.size());
	}

	@Test
	public void deviceKeyPairPersistsAcrossARestart() {
		CryptoAlgorithmsPair first = new CryptoAlgorithmsPair();
		sbNaviApplication.getCryptoAlgorithms(first);
		assertNotNull(first.encryptionAlgorithm.publicKey);
		// The signing key is a 2048-bit RSA key, going by its modulus.
		assertEquals(2048, first.signingAlgorithm.publicKey.getModulus().bitLength());
		// Marked as submitted before saving, to check that the flag is stored with the keys.
		first.signingAlgorithm.hasBeenSubmittedToServer = true;
		sbNaviApplication.saveDevicePrivatePublicKeyPair(first.signingAlgorithm);
		String deviceID = sbNaviApplication.getDeviceID();

		restart();
		CryptoAlgorithmsPair second = new CryptoAlgorithmsPair();
		sbNaviApplication.getCryptoAlgorithms(second);
		// The encoded public key is the same after the restart, so the pair was loaded rather than
		// made anew.
		assertArrayEquals(first.signingAlgorithm.publicKey.getEncoded(), second.signingAlgorithm.publicKey.getEncoded());
		assertTrue(second.signingAlgorithm.hasBeenSubmittedToServer);
		assertEquals(deviceID, sbNaviApplication.getDeviceID());
	}

	@Test
	public void dialogHelpersHandTheTagAndButtonBackToTheDelegate() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final ArrayList<String> answers = new ArrayList<String>();
		AlertDialogDelegate delegate = new AlertDialogDelegate() {
			@Override
			public void alertDialogFinished(DialogInterface dialog, int which, Boolean positive, Boolean negative, String input) {
				answers.add(which + " " + positive + " " + negative + " " + input);
			}
		};

		// Tag 300 with no input. Pressing the negative button must report the tag as which,
		// positive false, negative true and an empty input.
		sbNaviApplication.showAlertBox(activity, "Delete?", "Confirm", "Yes", "No", null, false, null, delegate, 300);
		click(AlertDialog.BUTTON_NEGATIVE);
		// Tag 900 with an input field prefilled with "pixel". The test types "car" over it, and
		// the positive button returns the typed text.
		sbNaviApplication.showAlertBox(activity, "Name?", "Device", "OK", null, "Cancel", true, "pixel", delegate, 900);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("car");
		click(AlertDialog.BUTTON_POSITIVE);
		sbNaviApplication.showAlertBox(activity, "Update", "App", "Download", "Later", null, true, "checkbox://Don't show again", delegate, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("300 false true ", answers.get(0));
		assertEquals("900 true false car", answers.get(1));
		assertEquals("0 false false false", answers.get(2));
		// Exactly three callbacks: one per dialog, with none doubled by the cancel.
		assertEquals(3, answers.size());
	}

	/**
	 * Clicks a button of the most recent dialog and idles the main looper so the delegate has run.
	 */
	private static void click(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
