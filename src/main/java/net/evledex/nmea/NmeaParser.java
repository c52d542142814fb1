package net.evledex.nmea;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TimeZone;

import net.evledex.nmea.GnssSatellite.SatelliteSystem;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Parses the NMEA stream of a USB GNSS receiver and tells its listeners about each update.
 * The serial reader's bytes go through an NMEAProcessor, which splits them into sentences on its
 * own thread. GGA, RMC, GSA and GSV sentences of the GP, GL, GA and GN talkers with a correct
 * checksum are merged; once per fix time, when its GGA and RMC have both come (or at the next time if
 * one never does), sbNaviApplication.mLastGnssLocation and mLastGnssStatus are replaced and then the
 * listeners are called, on the processor's thread.
 */
public class NmeaParser implements NMEAProcessorListener, SerialInputOutputManager.Listener {

	private final ArrayList<NmeaParserListener> listeners = new ArrayList<NmeaParserListener>();

	private final NMEAProcessor mProcessor = new NMEAProcessor();
	private boolean mStarted = false;

	// The fix merged from GGA and RMC; RMC brings the date.
	private final NMEALocation mFix = new NMEALocation();
	private long mDateMillis = -1;
	private String mLastFixTime = "";
	// RMC (1) and GGA (2) of mLastFixTime come so far; 3 once its update is out.
	private int mSeen = 3;
	// From GSA.
	private String mFixModeName = "NO FIX";
	private double mPdop, mHdop, mVdop;
	// Ids used in the fix per system (GSA), and satellites in view per talker and signal (GSV).
	private final EnumMap<SatelliteSystem, ArrayList<Integer>> mTracked = new EnumMap<SatelliteSystem, ArrayList<Integer>>(SatelliteSystem.class);
	private final HashMap<String, ArrayList<GnssSatellite>> mInView = new HashMap<String, ArrayList<GnssSatellite>>();

	public NmeaParser() {
		mProcessor.addListener(this);
	}

	public void addListener(NmeaParserListener listener) {
		synchronized (listeners) {
			if (!listeners.contains(listener))
				listeners.add(listener);
		}
	}

	public void removeListener(NmeaParserListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	protected void notifyListeners() {
		ArrayList<NmeaParserListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<NmeaParserListener>(listeners);
		}
		for (NmeaParserListener l : copy)
			l.nmeaParserStatusUpdate(this);
	}

	/** Text from the receiver, in pieces of any size; lines end with CR LF. */
	public synchronized void feed(String data) {
		if (!mStarted) {
			mStarted = true;
			mProcessor.Start();
		}
		mProcessor.feed(data);
	}

	@Override
	public void onNewData(byte[] data) {
		feed(new String(data, StandardCharsets.US_ASCII));
	}

	@Override
	public void onRunError(Exception e) {
		Log.e("NmeaParser", "USB GNSS reader stopped", e);
	}

	@Override
	public void NMEAProcessorSentenceReceived(NMEAProcessor nmeaProcessor, String sentence) {
		sentence = sentence.trim();
		int star = sentence.lastIndexOf('*');
		if (!sentence.startsWith("$") || star < 0 || star + 3 != sentence.length())
			return;
		String body = sentence.substring(1, star);
		int checksum = 0;
		for (char c : body.toCharArray())
			checksum ^= c;
		String[] f = body.split(",", -1);
		if (f[0].length() != 5 || !sentence.substring(star + 1).equalsIgnoreCase(String.format("%02X", checksum)))
			return;
		String talker = f[0].substring(0, 2);
		if (!talker.equals("GN") && talkerSystem(talker) == null)
			return;
		try {
			switch (f[0].substring(2)) {
				case "GGA": parseGga(f); break;
				case "RMC": parseRmc(f); break;
				case "GSA": parseGsa(talker, f); break;
				case "GSV": parseGsv(talker, f); break;
			}
		} catch (RuntimeException e) {
			// A malformed field: the sentence is dropped, the stream goes on.
		}
	}

	// $--GGA,time,lat,N,lon,E,quality,satellites,HDOP,altitude,M,geoid,M,age,station
	private void parseGga(String[] f) {
		if (f[6].isEmpty() || f[6].equals("0"))
			return;
		epochAt(f[1]);
		mFix.setLatitude(degrees(f[2], f[3]));
		mFix.setLongitude(degrees(f[4], f[5]));
		if (!f[7].isEmpty()) mFix.setNBSat(Integer.parseInt(f[7]));
		// Accuracy: HDOP times a 5 m range error.
		if (!f[8].isEmpty()) mFix.setAccuracy(5.0f * Float.parseFloat(f[8]));
		if (!f[9].isEmpty()) mFix.setAltitude(Double.parseDouble(f[9]));
		fixAt(f[1], 2);
	}

	// $--RMC,time,status,lat,N,lon,E,knots,course,ddmmyy,...
	private void parseRmc(String[] f) {
		if (!f[2].equals("A"))
			return;
		epochAt(f[1]);
		if (f[9].length() == 6) {
			Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			c.clear();
			c.set(2000 + Integer.parseInt(f[9].substring(4, 6)), Integer.parseInt(f[9].substring(2, 4)) - 1, Integer.parseInt(f[9].substring(0, 2)));
			mDateMillis = c.getTimeInMillis();
		}
		mFix.setLatitude(degrees(f[3], f[4]));
		mFix.setLongitude(degrees(f[5], f[6]));
		if (!f[7].isEmpty()) mFix.setSpeed(Float.parseFloat(f[7]) * 1852.0f / 3600.0f);
		if (!f[8].isEmpty()) mFix.setBearing(Float.parseFloat(f[8]));
		fixAt(f[1], 1);
	}

	// $--GSA,mode,1|2|3,12 ids,PDOP,HDOP,VDOP[,system id]
	private void parseGsa(String talker, String[] f) {
		mFixModeName = f[2].equals("3") ? "3D" : f[2].equals("2") ? "2D" : "NO FIX";
		if (!f[15].isEmpty()) mPdop = Double.parseDouble(f[15]);
		if (!f[16].isEmpty()) mHdop = Double.parseDouble(f[16]);
		if (!f[17].isEmpty()) mVdop = Double.parseDouble(f[17]);
		SatelliteSystem group = f.length > 18 && !f[18].isEmpty() ? idSystem(Integer.parseInt(f[18])) : talkerSystem(talker);
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 3; i <= 14; i++)
			if (!f[i].isEmpty()) ids.add(Integer.parseInt(f[i]));
		if (group == null && !ids.isEmpty())
			group = GnssSatellite.systemOf(ids.get(0));
		if (group == null || group == SatelliteSystem.UNKNOWN)
			return;
		for (int i = 0; i < ids.size(); i++)
			ids.set(i, GnssSatellite.uniqueId(group, ids.get(i)));
		mTracked.put(group, ids);
	}

	// $--GSV,messages,number,in view,{id,elevation,azimuth,SNR} x 1..4[,signal id]
	private void parseGsv(String talker, String[] f) {
		int n = f.length - 4;
		String key = talker + (n % 4 == 1 ? f[f.length - 1] : "");
		if (f[2].equals("1"))
			mInView.put(key, new ArrayList<GnssSatellite>());
		ArrayList<GnssSatellite> list = mInView.get(key);
		if (list == null)
			return;
		SatelliteSystem group = talkerSystem(talker);
		for (int i = 4; i + 3 < f.length; i += 4) {
			if (f[i].isEmpty()) continue;
			int id = GnssSatellite.uniqueId(group, Integer.parseInt(f[i]));
			list.add(new GnssSatellite(id, GnssSatellite.systemOf(id), number(f[i + 3]), number(f[i + 2]), number(f[i + 1])));
		}
	}

	private void fixAt(String time, int sentence) {
		long day = mDateMillis >= 0 ? mDateMillis : System.currentTimeMillis() / 86400000L * 86400000L;
		mFix.setTime(day + Integer.parseInt(time.substring(0, 2)) * 3600000L + Integer.parseInt(time.substring(2, 4)) * 60000L
				+ Math.round(Double.parseDouble(time.substring(4)) * 1000));
		// GGA and RMC of one epoch carry the same time: one update per epoch.
		if (!time.equals(mLastFixTime))
			mSeen = 0;
		mLastFixTime = time;
		if (mSeen != 3 && (mSeen |= sentence) == 3)
			publish();
	}

	// A sentence of a new time first sends the last epoch's update if its GGA or RMC never came.
	private void epochAt(String time) {
		if (!time.equals(mLastFixTime) && mSeen != 3)
			publish();
	}

	private void publish() {
		mSeen = 3;
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(mFix.getLatitude());
		loc.setLongitude(mFix.getLongitude());
		loc.setTime(mFix.getTime());
		if (mFix.hasAltitude()) loc.setAltitude(mFix.getAltitude());
		if (mFix.hasSpeed()) loc.setSpeed(mFix.getSpeed());
		if (mFix.hasBearing()) loc.setBearing(mFix.getBearing());
		if (mFix.hasAccuracy()) loc.setAccuracy(mFix.getAccuracy());

		ArrayList<Integer> tracked = new ArrayList<Integer>();
		for (ArrayList<Integer> ids : mTracked.values())
			tracked.addAll(ids);
		LinkedHashMap<Integer, GnssSatellite> inView = new LinkedHashMap<Integer, GnssSatellite>();
		for (ArrayList<GnssSatellite> list : mInView.values())
			for (GnssSatellite s : list)
				if (!inView.containsKey(s.getRpn())) inView.put(s.getRpn(), s);

		Bundle b = new Bundle();
		b.putBoolean("isGNSS", true);
		b.putInt("satellites", mFix.getNBSat());
		b.putString("fixModename", mFixModeName);
		b.putDouble("PDOP", mPdop);
		b.putDouble("HDOP", mHdop);
		b.putDouble("VDOP", mVdop);
		String[] names = { "GPS", "GLONASS", "GALILEO", "SBS" };
		SatelliteSystem[] systems = { SatelliteSystem.GPS, SatelliteSystem.GLONASS, SatelliteSystem.GALILEO, SatelliteSystem.SBAS };
		for (int i = 0; i < systems.length; i++) {
			int inFix = 0, visible = 0;
			for (int id : tracked)
				if (GnssSatellite.systemOf(id) == systems[i]) inFix++;
			for (GnssSatellite s : inView.values())
				if (s.getSystem() == systems[i]) visible++;
			b.putInt("countFix" + names[i], inFix);
			b.putInt("countVisible" + names[i], visible);
		}
		loc.setExtras(b);

		sbNaviApplication.mLastGnssStatus = new GnssStatus(tracked, new ArrayList<GnssSatellite>(inView.values()));
		sbNaviApplication.mLastGnssLocation = loc;
		notifyListeners();
	}

	private static SatelliteSystem talkerSystem(String talker) {
		switch (talker) {
			case "GP": return SatelliteSystem.GPS;
			case "GL": return SatelliteSystem.GLONASS;
			case "GA": return SatelliteSystem.GALILEO;
			default: return null;
		}
	}

	// NMEA 4.10 system id of GSA.
	private static SatelliteSystem idSystem(int id) {
		return id == 1 ? SatelliteSystem.GPS : id == 2 ? SatelliteSystem.GLONASS : id == 3 ? SatelliteSystem.GALILEO : SatelliteSystem.UNKNOWN;
	}

	// ddmm.mmmm or dddmm.mmmm with its hemisphere.
	private static double degrees(String value, String hemisphere) {
		double v = Double.parseDouble(value);
		double deg = Math.floor(v / 100) + (v % 100) / 60.0;
		return hemisphere.equals("S") || hemisphere.equals("W") ? -deg : deg;
	}

	private static float number(String value) {
		return value.isEmpty() ? Float.NaN : Float.parseFloat(value);
	}
}
