/*
 * Describes one installed map: its identity and version come from a text .map file, and its zoom
 * range and bounding rectangle come from the binary layer file that the .map file names.
 * loadFromMapFile first calls reset. It then looks for a UTF-16 byte order mark and scans lines of
 * the form #KEY=VALUE. For each active #LAYER line it opens the layer file beside the .map file
 * and reads a header and four little-endian doubles. isValid and isWorldMap then classify the
 * result, and computeCenterDistanceFromPoint stores a distance that
 * MapConfigsCollection.getNonWorldMapAt sorts on.
 */
package net.evledex.ultinavi.datamodels;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.evledex.ultinavi.classes.SbUtils;

public class MapConfig {
	
	public String configID = null;
	public String countryCode = null;
	public boolean isSubregion = false;
	public String country = null;
	public String description = null;

	/**
	 * These are boxed Integers, and reset sets version to null, so any read of version must test
	 * for null before unboxing, as isValid does.
	 */
	public Integer version = 0;
	public Integer zoomMin = 0;
	public Integer zoomMax = 0;
	
	public stMapPoint mapCenter = new stMapPoint();
	public Rect2Ddouble mapBounds = new Rect2Ddouble();
	
	public String directory = null;
	public String configFileName = null;
	/**
	 * Scratch value written by computeCenterDistanceFromPoint and read by the sort in
	 * MapConfigsCollection.getNonWorldMapAt; it only reflects the most recent call.
	 */
	public double CenterDistanceFromPoint;
	
	public MapConfig () {
	}
	
	/**
	 * The first two characters of the ID become countryCode and any longer ID marks a subregion,
	 * e.g. "AB" gives countryCode "AB" and isSubregion false, while "ABCD" gives "AB" and true; an
	 * ID shorter than two characters makes substring throw.
	 */
	public MapConfig(String StrConfigID, String StrCountry, String StrDescription, Integer iVersion, Integer iZoomMin, Integer iZoomMax) {
		configID = StrConfigID;
		countryCode = configID.substring(0, 2);
		isSubregion = (configID.length() > 2);
		country = StrCountry;
		description = StrDescription;
		version = iVersion;
		zoomMin = iZoomMin;
		zoomMax = iZoomMax;
	}
	
	/**
	 * Puts every field that loadFromMapFile can set back to its empty state so a reload starts
	 * from nothing; directory, configFileName and CenterDistanceFromPoint keep their values.
	 */
	public void reset () {
		configID = null;
		countryCode = null;
		isSubregion = false;
		country = null;
		description = null;
		version = null;
		zoomMin = 0;
		zoomMax = 0;
		mapBounds = new Rect2Ddouble();
		mapCenter = new stMapPoint();
	}
	
	/**
	 * Only the text header decides validity: zoom range and bounds are not checked, so a file with
	 * no active layer still passes if it has #ID, #COUNTRY, #NAME and a nonzero #VERSION.
	 */
	public Boolean isValid () {
		if (configID == null) {
			return false;
		}
		if (country == null) {
			return false;
		}
		if (description == null) {
			return false;
		}
		// The null test must come first, because comparing a null Integer with 0 would unbox it
		// and throw.
		if (version == null || version == 0) {
			return false;
		}
		return true;
	}
	
	/**
	 * After reset zoomMin is 0, so a config whose file has no #LAYER line with flag 1 counts as a
	 * world map.
	 */
	public Boolean isWorldMap () {
		return (zoomMin <= 2);
	}
	
	private float big2littleFloat(float f) {
	    byte buf[] = new byte[4];
	    ByteBuffer bbuf = ByteBuffer.wrap(buf);
	    bbuf.putFloat(f);
	    bbuf = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
	    f = bbuf.getFloat();
	    return f;
	  }
	  
	/**
	 * Writes the value into eight bytes in Java's default big-endian order and reads the same
	 * bytes back as little-endian, reversing the byte order; DataInputStream reads big-endian, so
	 * this turns its result into the little-endian value stored in the file.
	 */
	private double big2littleDouble(double d) {
		byte buf[] = new byte[8];
	    ByteBuffer bbuf = ByteBuffer.wrap(buf);
	    bbuf.putDouble(d);
	    bbuf = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN);
	    d = bbuf.getDouble();
	    return d;
	}

	
	/**
	 * A missing file leaves the object in its reset state, so isValid returns false; an exception
	 * during parsing is caught below and leaves whatever fields were set before it.
	 */
	public void loadFromMapFile (String mapFileName) {
		reset (); 

		InputStreamReader inputReader = null;
		FileInputStream fstream;
			
		File file = new File(mapFileName);
		if (file.exists() == false) {
			return;
		}
		try {
			
			String encoding = null;
			
			// get the correct encoding for the file
			fstream = new FileInputStream(file);
			int b1 = fstream.read();
			int b2 = fstream.read();
			fstream.close();
			// Without one of these two byte order marks the platform default charset is used and
			// nothing is skipped.
			if (b1 == 0xFF && b2 == 0xFE) {
				encoding = "UTF-16LE"; /* Little Endian */
			} else if (b1 == 0xFE && b2 == 0xFF) {
				encoding = "UTF-16BE"; /* Big Endian */
			}

			if (encoding != null) {
				inputReader = new InputStreamReader(new FileInputStream(file), encoding);
				// skip the byte order mark
				inputReader.read();
			} else {
				inputReader = new InputStreamReader(new FileInputStream(file));
			}
			BufferedReader bufferedReader = new BufferedReader(inputReader, 8192);
			
			String StrLine;

			while (true) {
				StrLine = bufferedReader.readLine();
				if (StrLine == null) break;
				// Lines not starting with # are ignored, and so are unknown keys.
				if (StrLine.startsWith("#")) {
					String [] ConfigLineSplit = StrLine.split("=");
					// A value that contains '=' splits into more than two parts and is skipped; so
					// is an empty value, since split drops trailing empty strings and "#ID="
					// yields one part.
					if (ConfigLineSplit.length != 2) {
						continue;
					}
					String ConfigParamName = ConfigLineSplit[0];
					String ConfigParamVal = ConfigLineSplit[1];
					
					if (ConfigParamName.equals("#ID")) {
						configID = ConfigParamVal;
						// An #ID shorter than two characters throws here, and the catch then ends
						// the whole parse.
						countryCode = configID.substring(0, 2);
						isSubregion = (configID.length() > 2 ? true : false);
						continue;
					} else if (ConfigParamName.equals("#COUNTRY")) {
						country = ConfigParamVal;
						continue;
					} else if (ConfigParamName.equals("#NAME")) {
						description = ConfigParamVal;
						continue;
					} else if (ConfigParamName.equals("#VERSION")) {
						version = Integer.parseInt(ConfigParamVal);
						continue;
					} else if (ConfigParamName.equals("#DEFAULTVIEW")) {
						String [] ValSplit = ConfigParamVal.split(",");
						
						// The first of the three comma-separated values is not used; the second
						// and third become the map centre x and y.
						if (ValSplit.length != 3) {
							continue;
						}
						String strMapCenterX = ValSplit[1];
						String strMapCenterY = ValSplit[2];

						mapCenter.x = SbUtils.parseDouble(strMapCenterX, 0.0);
						mapCenter.y = SbUtils.parseDouble(strMapCenterY, 0.0);

						continue;
					} else if (ConfigParamName.equals("#LAYER")) {
						String [] ValSplit = ConfigParamVal.split(",");
						// Layer entries are file,flag,minZoom,maxZoom; only flag 1 is read, and
						// each such layer overwrites the zoom range and bounds, so the last active
						// layer in the file wins.
						if (ValSplit.length != 4) {
							continue;
						}
						
						String strLayerFile = ValSplit[0];
						int layerOn = SbUtils.parseInteger(ValSplit[1], 0);
						
						if (layerOn == 1) {
							String strMinZoom = ValSplit[2];
							String strMaxZoom = ValSplit[3];
							
							zoomMin = SbUtils.parseInteger(strMinZoom, 0);
							zoomMax = SbUtils.parseInteger(strMaxZoom, 0);
							
							String pathDirectory = file.getParent();
							
							// The layer file name is resolved against the directory that holds the
							// .map file.
							File layerFile = new File(pathDirectory, strLayerFile);
							
							FileInputStream layer_fstream = new FileInputStream(layerFile);
							try {
							BufferedInputStream bufferedLayerStream = new BufferedInputStream(layer_fstream);
							DataInputStream data_in = new DataInputStream(bufferedLayerStream);
							
							// The mark lets the stream rewind to the start when the first four
							// bytes do not match the magic sequence below.
							data_in.mark(1000);
							
							byte [] shapeHeader = new byte[4];						
							byte [] sbmMagic = new byte[]{83, 66, 77, 51};
							
							data_in.read(shapeHeader);
							
							int check = 2;
							
							// With the magic prefix the format version is the single byte that
							// follows; otherwise the first four bytes are a little-endian int,
							// e.g. bytes 03 00 00 00 read as 0x03000000 and swap to 3.
							if (Arrays.equals(shapeHeader, sbmMagic)) {
								check = data_in.readByte();
							} else {
								data_in.reset();
								check = data_in.readInt();
								check = (int) big2littleInt(check);
							}
							
							// Four little-endian doubles follow the header and are stored in the
							// order left, top, right, bottom.
							mapBounds.left = big2littleDouble(data_in.readDouble());
							mapBounds.top = big2littleDouble(data_in.readDouble());
							mapBounds.right = big2littleDouble(data_in.readDouble());
							mapBounds.bottom = big2littleDouble(data_in.readDouble());
							
							// Depending on the data version, top and bottom need to be swapped
							if (check == 3) {
								double tmp = mapBounds.top;
								mapBounds.top = mapBounds.bottom;
								mapBounds.bottom = tmp;
							}
							
							data_in.close();
							bufferedLayerStream.close();
							} finally {
								layer_fstream.close();
							}
						}
					}
				}
			}
			inputReader.close();
			bufferedReader.close();
			
		} catch (Exception e) {
            e.printStackTrace();
			if (inputReader != null) {
				try {
					inputReader.close();
				} catch (Exception closeException) {
				}
			}
		}
	}
	
	public void computeCenterDistanceFromPoint (stMapPoint fromPoint) {
		// Stores the result instead of returning it, overwriting any earlier value.
		CenterDistanceFromPoint = fromPoint.euclidean(mapCenter);
	}
	
	/**
	 * Reverses the four low bytes and ignores bits above 32, e.g. 0x11223344 becomes 0x44332211;
	 * the caller's cast back to int restores a negative value when the top byte is 0x80 or more.
	 */
	private long big2littleInt(long i) {
	    return ((i&0xffL)<<24)+((i&0xff00L)<<8)+((i&0xff0000L)>>8)+((i>>24)&0xffL);
	}
	
	private int big2littleShort(int i) {
	    return((i&0xff)<<8) + ((i&0xff00)>>8);
	}
}
