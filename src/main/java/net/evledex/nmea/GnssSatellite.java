package net.evledex.nmea;

/**
 * One satellite in view, as reported by GSV sentences. The id is the NMEA one: GPS 1-32, SBAS
 * 33-64 and 120-158, GLONASS 65-96; Galileo's 1-36 become 301-336 so that the ids of all systems
 * differ.
 */
public class GnssSatellite {

	public enum SatelliteSystem { UNKNOWN, GPS, GLONASS, GALILEO, SBAS }

	private final int mRpn;
	private final SatelliteSystem mSystem;
	private final float mSnr;
	private final float mAzimuth;
	private final float mElevation;

	public GnssSatellite(int rpn, SatelliteSystem system, float snr, float azimuth, float elevation) {
		mRpn = rpn;
		mSystem = system;
		mSnr = snr;
		mAzimuth = azimuth;
		mElevation = elevation;
	}

	/** The id of an NMEA satellite number reported for the given system (null when not known). */
	public static int uniqueId(SatelliteSystem system, int number) {
		return system == SatelliteSystem.GALILEO && number < 100 ? number + 300 : number;
	}

	public static SatelliteSystem systemOf(int id) {
		if (id >= 1 && id <= 32) return SatelliteSystem.GPS;
		if (id >= 33 && id <= 64 || id >= 120 && id <= 158) return SatelliteSystem.SBAS;
		if (id >= 65 && id <= 96) return SatelliteSystem.GLONASS;
		if (id >= 301 && id <= 336) return SatelliteSystem.GALILEO;
		return SatelliteSystem.UNKNOWN;
	}

	public int getRpn() { return mRpn; }
	public SatelliteSystem getSystem() { return mSystem; }
	/** G05, S33, R06 (GLONASS slot 6), E03... */
	public String getName() {
		switch (mSystem) {
			case GPS: return String.format("G%02d", mRpn);
			case SBAS: return String.format("S%d", mRpn);
			case GLONASS: return String.format("R%02d", mRpn - 64);
			case GALILEO: return String.format("E%02d", mRpn - 300);
			default: return String.format("%d", mRpn);
		}
	}
	public float getSnr() { return mSnr; }
	public float getAzimuth() { return mAzimuth; }
	public float getElevation() { return mElevation; }
}
