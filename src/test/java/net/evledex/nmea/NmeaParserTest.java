/*
 * Feeds NMEA text to NmeaParser, either directly in small pieces or through a USB receiver
 * attached via UsbGnss. The tests then read back the Location and GnssStatus that the parser
 * leaves in sbNaviApplication. A listener copies the last location and counts down a latch on each
 * update, so each test waits for a set number of updates. The burst test checks grouping per
 * epoch, the dropping of a sentence with a bad checksum, and DOPs and satellite counts split by
 * system. The USB test also checks that an outgoing command is framed with $, a checksum and CR
 * LF.
 */
package net.evledex.nmea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.usb.UsbDeviceConnection;
import android.location.Location;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.evledex.testing.UsbGnss;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

@RunWith(RobolectricTestRunner.class)
public class NmeaParserTest {
	// One epoch of a multi-GNSS receiver, a GGA with a bad checksum, the next epoch's lone GGA, and the GGA after it that sends that epoch out.
	static final String BURST =
			"$GNRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230326,,,A*45\r\n" +
			"$GNGGA,123519.00,4807.038,N,01131.000,E,1,07,0.9,545.4,M,46.9,M,,*78\r\n" +
			"$GNGSA,A,3,04,05,09,12,,,,,,,,,1.8,0.9,1.5,1*3E\r\n" +
			"$GNGSA,A,3,65,66,,,,,,,,,,,1.8,0.9,1.5,2*35\r\n" +
			"$GNGSA,A,3,03,,,,,,,,,,,,1.8,0.9,1.5,3*34\r\n" +
			"$GPGSV,2,1,06,04,40,083,46,05,17,308,41,09,07,344,39,12,61,070,45*7D\r\n" +
			"$GPGSV,2,2,06,24,10,100,,33,30,200,38*73\r\n" +
			"$GLGSV,1,1,03,65,30,050,40,66,45,120,42,80,10,300,*59\r\n" +
			"$GAGSV,1,1,02,03,50,150,44,07,20,250,30*69\r\n" +
			"$GNGGA,123520.00,4900.000,N,01131.000,E,1,07,0.9,545.4,M,46.9,M,,*00\r\n" +
			"$GNGGA,123521.00,4810.000,N,01131.000,E,1,07,0.9,545.4,M,46.9,M,,*7E\r\n" +
			"$GNGGA,123522.00,4810.000,N,01131.000,E,1,07,0.9,545.4,M,46.9,M,,*7D\r\n";

	@After
	public void forgetTheReceiver() {
		// Detaches the USB receiver after every test, so the next test starts without one.
		UsbGnss.forget();
	}

	private static ArrayList<Location> listen(NmeaParser parser, CountDownLatch latch) {
		ArrayList<Location> fixes = new ArrayList<Location>();
		// The listener ignores its argument and reads the application field, so each entry is the
		// location as it stood at that callback.
		parser.addListener(p -> { fixes.add(sbNaviApplication.mLastGnssLocation); latch.countDown(); });
		return fixes;
	}

	@Test
	public void burstGivesOneUpdatePerEpochWithDopsAndSatellitesPerSystem() throws Exception {
		NmeaParser parser = new NmeaParser();
		// Waits for two updates; the second is checked below to be the 123521 epoch.
		CountDownLatch latch = new CountDownLatch(2);
		ArrayList<Location> fixes = listen(parser, latch);
		// Seven-character slices split sentences and line endings across feed calls, so the parser
		// must buffer partial lines.
		for (int i = 0; i < BURST.length(); i += 7)
			parser.feed(BURST.substring(i, Math.min(i + 7, BURST.length())));
		assertTrue(latch.await(5, TimeUnit.SECONDS));

		// Latitude is ddmm.mmm, so 4807.038 gives 48 + 7.038/60 = 48.1173.
		assertEquals(48.1173, fixes.get(0).getLatitude(), 1e-6);
		// RMC speed is in knots: 22.4 × 1852 m / 3600 s ≈ 11.524 m/s.
		assertEquals(22.4 * 1852 / 3600, fixes.get(0).getSpeed(), 1e-3);
		Location loc = fixes.get(1); // the bad sentence's 49° never shows
		assertEquals(48 + 10 / 60.0, loc.getLatitude(), 1e-6);
		assertEquals(11 + 31 / 60.0, loc.getLongitude(), 1e-6);
		assertEquals(545.4, loc.getAltitude(), 1e-6);
		assertEquals(1774269321000L, loc.getTime()); // 2026-03-23 12:35:21 UTC
		Bundle b = loc.getExtras();
		assertTrue(b.getBoolean("isGNSS"));
		assertEquals("3D", b.getString("fixModename"));
		assertEquals(1.8, b.getDouble("PDOP"), 0);
		assertEquals(0.9, b.getDouble("HDOP"), 0);
		assertEquals(1.5, b.getDouble("VDOP"), 0);
		// Taken from the GGA satellites field, 07, not from the GSA or GSV lines.
		assertEquals(7, b.getInt("satellites"));
		int[] counts = { b.getInt("countFixGPS"), b.getInt("countVisibleGPS"), b.getInt("countFixGLONASS"), b.getInt("countVisibleGLONASS"),
				b.getInt("countFixGALILEO"), b.getInt("countVisibleGALILEO"), b.getInt("countFixSBS"), b.getInt("countVisibleSBS") };
		// Fix counts come from the GSA lines: GPS 04,05,09,12; GLONASS 65,66; Galileo 03. Visible
		// counts come from GSV: the GPGSV PRNs 04,05,09,12,24 count as GPS, and 33 counts under
		// SBS, giving 5 and 1.
		assertEquals("[4, 5, 2, 3, 1, 2, 0, 1]", java.util.Arrays.toString(counts));

		GnssStatus status = sbNaviApplication.mLastGnssStatus;
		StringBuilder names = new StringBuilder();
		for (GnssSatellite s : status.getSatellitesListSorted())
			names.append(s.getName()).append(status.getTrackedSatellites().contains(s.getRpn()) ? "+ " : " ");
		// Sorted by system, then number. GLONASS PRNs 65, 66 and 80 are named R01, R02 and R16,
		// and "+" marks satellites listed in a GSA line.
		assertEquals("G04+ G05+ G09+ G12+ G24 R01+ R02+ R16 E03+ E07 S33 ", names.toString());
		// Index 4 is G24, whose GSV entry has an empty SNR field, which becomes NaN.
		assertTrue(Float.isNaN(status.getSatellitesListSorted().get(4).getSnr()));
	}

	@Test
	public void receiverAttachedAtStartFeedsTheParserAndTakesCommands() throws Exception {
		// Attaching the receiver makes the application open the port and route its data into the
		// shared parser.
		UsbGnss.attach();
		assertNotNull(sbNaviApplication.mUsbPort);

		CountDownLatch latch = new CountDownLatch(1);
		ArrayList<Location> fixes = listen(sbNaviApplication.mNmeaParser, latch);
		UsbDeviceConnection connection = UsbGnss.connection();
		// The first 144 characters cover the opening RMC and GGA lines and the first few
		// characters of the next line.
		UsbGnss.feed(BURST.substring(0, 144));
		assertTrue(latch.await(5, TimeUnit.SECONDS));
		assertEquals(48.1173, fixes.get(0).getLatitude(), 1e-6);

		// The command is passed without framing; the expected bytes show the $ prefix, the
		// checksum and CR LF added, 31 bytes in all.
		sbNaviApplication.mSerialIoManager.sendNMEACommand("PERDAPI,GNSS,GN,2,2,2,2,2");
		byte[] sent = new byte[31];
		shadowOf(connection).readOutgoingData(sent);
		assertEquals("$PERDAPI,GNSS,GN,2,2,2,2,2*45\r\n", new String(sent, StandardCharsets.US_ASCII));
	}
}
