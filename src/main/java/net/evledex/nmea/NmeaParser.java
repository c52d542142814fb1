package net.evledex.nmea;

import java.util.ArrayList;

/**
 * Parses the NMEA stream of a USB GNSS receiver and tells its listeners about each update.
 */
public class NmeaParser {

	private final ArrayList<NmeaParserListener> listeners = new ArrayList<NmeaParserListener>();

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
}
