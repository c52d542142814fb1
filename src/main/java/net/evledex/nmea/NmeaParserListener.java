package net.evledex.nmea;

/**
 * Told each time the parser has updated the last location and status of the receiver.
 */
public interface NmeaParserListener {
	public void nmeaParserStatusUpdate(NmeaParser parser);
}
