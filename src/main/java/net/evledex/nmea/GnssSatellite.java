package net.evledex.nmea;

/**
 * One satellite in view, as reported by GSV sentences.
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

	public int getRpn() { return mRpn; }
	public SatelliteSystem getSystem() { return mSystem; }
	public String getName() { return String.format("%s %d", mSystem, mRpn); }
	public float getSnr() { return mSnr; }
	public float getAzimuth() { return mAzimuth; }
	public float getElevation() { return mElevation; }
}
