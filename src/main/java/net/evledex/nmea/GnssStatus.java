package net.evledex.nmea;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The satellites a USB GNSS receiver sees, and the ids of those used in the fix.
 */
public class GnssStatus {

	private final ArrayList<Integer> mTracked;
	private final ArrayList<GnssSatellite> mSatellites;

	public GnssStatus(ArrayList<Integer> tracked, ArrayList<GnssSatellite> satellites) {
		mTracked = tracked;
		mSatellites = satellites;
	}

	public ArrayList<Integer> getTrackedSatellites() {
		return new ArrayList<Integer>(mTracked);
	}

	/**
	 * Sorted by system, then by id, so each system forms one run.
	 */
	public ArrayList<GnssSatellite> getSatellitesListSorted() {
		ArrayList<GnssSatellite> sorted = new ArrayList<GnssSatellite>(mSatellites);
		Collections.sort(sorted, new Comparator<GnssSatellite>() {
			@Override
			public int compare(GnssSatellite a, GnssSatellite b) {
				int c = a.getSystem().compareTo(b.getSystem());
				return c != 0 ? c : Integer.compare(a.getRpn(), b.getRpn());
			}
		});
		return sorted;
	}
}
