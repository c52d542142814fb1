/*
 * Parses a TIFF file's header and the first image file directory that yields a width, recording
 * image size, strip layout, sample formats, model pixel scale and tiepoints, then derives the
 * raster's bounds in model coordinates. The constructor does all parsing and leaves fp open, so
 * readValue can later seek straight to one sample without loading the image. A failure while
 * parsing closes the file and sets fp to null, which fileIsOpen reports. Every multi-byte read
 * goes through helpers that byte-swap the big-endian results of RandomAccessFile when the file is
 * little-endian. computeWGSBounds reads BoundsMTP, so it is meaningful only after construction.
 */
package net.evledex.ultinavi.datamodels;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import net.evledex.ultinavi.util.JNIBridge;

public class GeoTiff {
	
	public static  enum GeoTiffEndiannes {
		GeoTiffUnknownEndian,
		GeoTiffLittleEndian,
		GeoTiffBifEndian
	};
	
	public static  enum GeoTiffCompression {
		GeoTiffCompressionUnknown,
		GeoTiffCompressionUncompressed,
		GeoTiffCompressionCCITT1D,
		GeoTiffCompressionGroup3Fax,
		GeoTiffCompressionGroup4Fax,
		GeoTiffCompressionLZW,
		GeoTiffCompressionJPEG,
		GeoTiffCompressionPackBits
	};
	
	public static  enum GeoTiffPhotometricInterpretation {
		GeoTiffPhotometricInterpretationUnknown,
		GeoTiffPhotometricInterpretationWhiteIsZero,
		GeoTiffPhotometricInterpretationBlackIsZero,
		GeoTiffPhotometricInterpretationRGB,
		GeoTiffPhotometricInterpretationRGBPalette,
		GeoTiffPhotometricInterpretationTransparencyMask,
		GeoTiffPhotometricInterpretationCMYK,
		GeoTiffPhotometricInterpretationYCbCr,
		GeoTiffPhotometricInterpretationCIELab
	};
	
	public static  enum GeoTiffPlanarConfiguration {
		GeoTiffPlanarConfigurationUnknown, 
		GeoTiffPlanarConfigurationChunky, 
		GeoTiffPlanarConfigurationPlanar
	};
	
	public static  enum GeoTiffSampleFormat {
		GeoTiffSampleFormatUnknown,
		GeoTiffSampleFormatUInt32,
		GeoTiffSampleFormatInt32,
		GeoTiffSampleFormatFloat
	};
	
	/**
	 * Standard TIFF byte-order marks; the constructor compares the first four bytes with these to
	 * choose how the read helpers swap bytes.
	 */
	private final static byte[] GeoTiffSignatureLE = { 0x49, 0x49, 0x2a, 0x00 };
	private final static byte[] GeoTiffSignatureBE = { 0x4d, 0x4d, 0x00, 0x2a };
	
	/**
	 * Shared by the constructor, all read helpers and readValue; each read moves its position, so
	 * callers seek before reading.
	 */
	RandomAccessFile fp = null;
	
	public byte[] 		header = { 0, 0, 0, 0 };
	public Rect2Ddouble BoundsMTP = new Rect2Ddouble();
	public Rect2Ddouble BoundsWGS = new Rect2Ddouble();
	public Rect2Dint    iBoundsWGS= new Rect2Dint();
	
	public String 								filepath;
	public GeoTiffEndiannes 					endianess;
	public int               					Width;
	public int               					Height;
	/**
	 * Sum of all BitsPerSample entries, i.e. bits per interleaved pixel; readValue divides it by 8
	 * to get the pixel stride in bytes.
	 */
	public int               					BitDepth;
	public int               					numOfBitsPerSample;
	public int[]             					BitsPerSample = null;
	/**
	 * Byte offset of each channel inside one pixel, accumulated from the preceding channels'
	 * BitsPerSample / 8.
	 */
	public int[]             					ChannelOffset = null;
	public GeoTiffCompression 					Compression;
	public GeoTiffPhotometricInterpretation 	PhotometricInterpretation;
	public int               					numOfStripOffsets;
	public int[]               					StripOffsets;
	public int               					numOfChannels;
	public int               					RowsPerStrip;
	public int               					numOfStripByteCounts;
	public int[]               					StripByteCounts;
	public GeoTiffPlanarConfiguration  			PlanarConfiguration;
	public int               					numOfExtraSamples;
	public int[]               					ExtraSamples;
	public int               					numOfSampleFormats;
	public GeoTiffSampleFormat[]       			SampleFormat;
	public int               					numOfModelPixelScale;
	public double[]               				ModelPixelScale = new double[3];
	public int               					numOfModelTiepoint;
	public double[]			 					ModelTiepoint;
	public int               					numOfGeoAsciiParams;
	public String 			 					GeoAsciiParams;
	/**
	 * Channel index that readValue returns; callers set it before sampling, and readValue returns
	 * 0.0 when it is out of range.
	 */
	public int									activeChannel = 0;

	public GeoTiff (String filepath)
	{
		fp=null;
		this.filepath = filepath;
		endianess = GeoTiffEndiannes.GeoTiffUnknownEndian;
		BoundsMTP.bottom = 0;
		BoundsMTP.top = 0;
		BoundsMTP.left = 0;
		BoundsMTP.right = 0;
		Width = 0;
		Height = 0;
		numOfBitsPerSample = 0;
		BitsPerSample = null;
		ChannelOffset = null;
		BitDepth= 0;
		Compression = GeoTiffCompression.GeoTiffCompressionUnknown;
		PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationUnknown; 
		numOfStripOffsets = 0;
		StripOffsets = null;
		numOfChannels = 0;
		RowsPerStrip = 0;
		numOfStripByteCounts = 0;
		StripByteCounts = null;
		PlanarConfiguration = GeoTiffPlanarConfiguration.GeoTiffPlanarConfigurationUnknown;
		numOfExtraSamples = 0;
		ExtraSamples = null;
		numOfSampleFormats = 0;
		SampleFormat = null;
		numOfModelPixelScale = 0;
		ModelPixelScale[0] = ModelPixelScale[1] = ModelPixelScale[2] = 0; 
		numOfModelTiepoint = 0;
		ModelTiepoint = null;
		numOfGeoAsciiParams = 0;
		GeoAsciiParams = null;
		activeChannel = 0;
		try {
			fp = new RandomAccessFile(filepath, "r");
			// If fewer than four bytes are read the header keeps trailing zeros, matches neither
			// signature, and parsing is skipped while fp stays open.
			fp.read(header);
			if (Arrays.equals(header, GeoTiffSignatureLE)) {
				endianess = GeoTiffEndiannes.GeoTiffLittleEndian;				
			} else {
				if(Arrays.equals(header, GeoTiffSignatureBE)) {
					endianess = GeoTiffEndiannes.GeoTiffBifEndian;				
				}
			}
			if (endianess != GeoTiffEndiannes.GeoTiffUnknownEndian) {
				long offset = readUInt32();
				// Follows the chain of directories until one sets Width or the next-directory
				// offset is 0; the readers return 0 on I/O failure, which also ends the loop.
				while(offset != 0 && Width == 0) {
					fp.seek(offset);
					int n_entries = readUInt16();
					// Start of the first 12-byte entry (tag 2 bytes, type 2, count 4, value or
					// offset 4); kept separately because tag handlers seek elsewhere.
					long pos = fp.getFilePointer();
					for(int entry=0; entry<n_entries; entry++) {
						// Restores the entry start, since the previous handler may have left the
						// pointer at an out-of-line value array.
						fp.seek(pos);
						int TAG = readUInt16();
						int typ = readUInt16();
						long count = readUInt32();
						switch(TAG) {
							case 0x0100:  // Image width 
								long width = 0;
								switch (typ) {
									// Type 3 is a 16-bit value stored inline; any other type is
									// read as 32 bits.
									case 3:
										width = readUInt16();
										Width = (int) width;
										break;
									default:
										width = readUInt32();
										Width = (int) width;
										break;
								}
								break;
							case 0x0101:  // Image lenght (height)
								long height = 0;									
								switch (typ) {
									case 3:
										height = readUInt16();
										Height = (int) height;
										break;
									default:
										height = readUInt32();
										Height = (int) height;
										break;
								}
								break;
							case 0X0102: // Bits per sample
								// The count comes from the file, so it is checked against the file
								// length before sizing arrays; a bad count throws and aborts
								// parsing.
								checkCount(count, 2);
								numOfBitsPerSample = (int) count;
								BitsPerSample = new int[numOfBitsPerSample];
								ChannelOffset = new int[numOfBitsPerSample];
	
								// Up to two 16-bit values fit in the 4-byte value field; more than
								// that means the field holds a file offset to the array.
								if (count > 2) {
									long offs = readUInt32();
									fp.seek(offs);
								}
								// Example: counts 8, 8, 8 give ChannelOffset 0, 1, 2 and BitDepth
								// 24.
								int co=0;
								for (int i =0; i< count; i++) {
									BitsPerSample[i] = readUInt16();
									ChannelOffset[i] = co;
									co += BitsPerSample[i] / 8;
									BitDepth += BitsPerSample[i];
								}
								break;
							case 0X0103:  // Compression
								switch (readUInt16())
								{
									case 1:
										Compression = GeoTiffCompression.GeoTiffCompressionUncompressed;
										break;
									case 2:
										Compression = GeoTiffCompression.GeoTiffCompressionCCITT1D;
										break;
									case 3:
										Compression = GeoTiffCompression.GeoTiffCompressionGroup3Fax;
										break;
									case 4:
										Compression = GeoTiffCompression.GeoTiffCompressionGroup4Fax;
										break;
									case 5:
										Compression = GeoTiffCompression.GeoTiffCompressionLZW;
										break;
									case 6:
										Compression = GeoTiffCompression.GeoTiffCompressionJPEG;
										break;
									case 32773:
										Compression = GeoTiffCompression.GeoTiffCompressionPackBits;
										break;
									default:
										Compression = GeoTiffCompression.GeoTiffCompressionUnknown;											
								}																		
								break;
							case 0X0106:  // Photometric interpretation
								switch (readUInt16())
								{
									case 0:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationWhiteIsZero;
										break;
									case 1:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationBlackIsZero;
										break;
									case 2:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationRGB;
										break;
									case 3:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationRGBPalette;
										break;
									case 4:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationTransparencyMask;
										break;
									case 5:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationCMYK;
										break;
									case 6:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationYCbCr;
										break;
									case 8:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationCIELab;
										break;
									default:
										PhotometricInterpretation = GeoTiffPhotometricInterpretation.GeoTiffPhotometricInterpretationUnknown;										
								}										
								break;
							case 0X0111: //Strip offsets 
								checkCount(count, 2);
								numOfStripOffsets = (int) count;
								StripOffsets = new int[numOfStripOffsets];
	
								// Short offsets inline up to two values; with 32-bit values only
								// one fits, hence the count > 1 test in the other branch.
								if (typ == 3) {
									if (count > 2) {
										offset = readUInt32();
										fp.seek(offset);
									}										
									for (int i = 0; i< count; i++) {
										StripOffsets[i] = readUInt16();
									}
								}
								else {
									if (count > 1) {
										offset = readUInt32();
										fp.seek(offset);
									}
									for (int i = 0; i< count; i++) {
										StripOffsets[i] = (int) readUInt32();
									}
								}
								break;
							case 0X0115: // Samples per pixel
								numOfChannels = readUInt16();									
								break;
							// Stored as type 3 or as a 32-bit value; readValue uses it to split a
							// row index into strip and row within the strip.
							case 0X0116: // row per strip
								switch(typ) {
									case 3:
										RowsPerStrip = readUInt16();
										break;
									default:
										RowsPerStrip = (int) readUInt32();
										break;
								}
								break;
							case 0X0117: // Strip byte count
								checkCount(count, 2);
								numOfStripByteCounts = (int) count;
								StripByteCounts = new int[numOfStripByteCounts];
	
								if (typ == 3) {
									if (count > 2) {
										offset = readUInt32();
										fp.seek(offset);
									}
									for (int i = 0; i< count; i++) {
										StripByteCounts[i] = readUInt16();
									}
								}
								else {
									if (count > 1) {
										offset = readUInt32();
										fp.seek(offset);
									}
									for (int i = 0; i< count; i++) {
										StripByteCounts[i] = (int) readUInt32();
									}
								}
								break;
							// Only 1 maps to Chunky; any other value is recorded as Planar.
							case 0X011C: // Planar Configuration
								int v = readUInt16(); 
								if (v == 1) {
									PlanarConfiguration =GeoTiffPlanarConfiguration.GeoTiffPlanarConfigurationChunky;
								} else {
									PlanarConfiguration =GeoTiffPlanarConfiguration.GeoTiffPlanarConfigurationPlanar;
								}						
								break;
							case 0X0152: // Extra Samples
								checkCount(count, 2);
								numOfExtraSamples = (int) count;
								ExtraSamples = new int[numOfExtraSamples];
	
								if (count > 2) {
									offset = readUInt32();
									fp.seek(offset);
								}
								for (int i = 0; i< count; i++) {
									ExtraSamples[i] = readUInt16();;
								}
								break;
							case 0X0153: //  Sample Format
								checkCount(count, 2);
								numOfSampleFormats = (int) count;
								SampleFormat = new GeoTiffSampleFormat[numOfSampleFormats];
	
								if (count > 2) {
									offset = readUInt32();
									fp.seek(offset);
								}
								for (int i = 0; i< count; i++) {
									
									int sampleFormat = readUInt16();
									switch(sampleFormat) { 
										case 1: SampleFormat[i] = GeoTiffSampleFormat.GeoTiffSampleFormatUInt32;
											break;
										case 2: SampleFormat[i] = GeoTiffSampleFormat.GeoTiffSampleFormatInt32;
											break;
										case 3: SampleFormat[i] = GeoTiffSampleFormat.GeoTiffSampleFormatFloat;
											break;
										default: SampleFormat[i] = GeoTiffSampleFormat.GeoTiffSampleFormatUnknown;
											break;
									}
								}
								break;
							case 0X830E: // ModelPixelScaleTag
								// Only a three-value scale is accepted; otherwise ModelPixelScale
								// stays zero and the derived bounds collapse to the tiepoint.
								if (count==3) {
									if (typ == 3) {
										if (count > 2){
											offset = readUInt32();
											fp.seek(offset);
										}
									} else {
										if (count > 1) {
											offset = readUInt32();
											fp.seek(offset);
										}
									}
									// Values are read as 8-byte doubles wherever the type branch
									// left the pointer.
									for (int i = 0; i< count; i++) {
										ModelPixelScale[i] = readDouble();
									}
									numOfModelPixelScale = (int) count;
								}
								break;
							case 0X8482: // ModelTieepointTag
								// Size 8 matches the 8-byte doubles read below.
								checkCount(count, 8);
								numOfModelTiepoint = (int) count;
								ModelTiepoint = new double[numOfModelTiepoint];
	
								if (typ == 3) {
									if (count > 2) {
										offset = readUInt32();
										fp.seek(offset);
									}
								} else {
									if (count > 1) {
										offset = readUInt32();
										fp.seek(offset);
									}
								}
								for (int i = 0; i< count; i++) {
									ModelTiepoint[i] = readDouble();
								}
								break;
							// The values are read and discarded, nothing is stored; the next entry
							// seeks back to pos anyway.
							case 0X87AF: // GeoKeyDirectoryTag, values are skipped
								checkCount(count, 2);
								if (typ == 3) {
									if (count > 2) {
										offset = readUInt32();
										fp.seek(offset);
									}
								} else {
									if (count > 1) {
										offset = readUInt32();
										fp.seek(offset);
									}
								}
								for (int i = 0; i< count; i++) {
									readUInt16();
								}
								break;
							case 0X87B1: // GeoAsciiParamsTag
								checkCount(count, 1);
								if (typ == 3) {
									if (count > 2) {
										offset = readUInt32();
										fp.seek(offset);
									}
								} else {
									if (count > 1) {
										offset = readUInt32();
										fp.seek(offset);
									}
								}
								// Each byte becomes a char in the range 0 to 255, so the string
								// keeps every byte of the tag, including any terminator.
								GeoAsciiParams="";
								for (int i = 0; i< count; i++) {
									GeoAsciiParams = GeoAsciiParams + (char) (fp.readByte() & 0xff);
								}
								numOfGeoAsciiParams = (int) count;
								break;
							default:
								break;														
						}
						// Advances to the next 12-byte entry regardless of how far the handler
						// read.
						pos += 12;
					}
					// After the last entry comes the 4-byte offset of the next directory, 0 when
					// there is none.
					fp.seek(pos);
					offset = readUInt32();
				}
			}
			// Indices 3 and 4 hold the model X and Y of the first tiepoint, treated as the
			// upper-left corner. Example: X 500000, Y 6000000, Width 1000, Height 2000, scale 10
			// give right 510000 and bottom 5980000.
			if (numOfModelTiepoint > 4) {
				BoundsMTP.left = ModelTiepoint[3];
				BoundsMTP.top  = ModelTiepoint[4];
				BoundsMTP.right = BoundsMTP.left + (Width * ModelPixelScale[0]);
				BoundsMTP.bottom= BoundsMTP.top  - (Height * ModelPixelScale[1]);
			}
			} catch (FileNotFoundException e) {
				// The file never opened, so there is nothing to close; fp null makes fileIsOpen
				// false.
				fp=null;
				e.printStackTrace();
			} catch (IOException e) {
				// Covers errors from read, seek, getFilePointer and checkCount; the read helpers
				// themselves swallow their exceptions and return 0.
				try {
					if (fp != null) fp.close();
				} catch (IOException ce) {
				}
				fp=null;
				e.printStackTrace();
			}
	}

	    /**
	     * Writes the value big-endian and rereads the same four bytes little-endian, reversing the
	     * byte order of the raw bits.
	     */
	    private float big2littleFloat(float f32)
	    {
	        byte b[] = new byte[4];
	        ByteBuffer bb = ByteBuffer.wrap(b);
	        bb.putFloat(f32);

	        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getFloat();        
	    }
	    
	    private double big2littleDouble(double f64)
	    {
	        byte b[] = new byte[8];
	        ByteBuffer bb = ByteBuffer.wrap(b);
	        bb.putDouble(f64);

	        return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getDouble();        
	    }
	    
	    /**
	     * readUnsignedShort reads big-endian, so little-endian files need a swap: 0x1234 becomes
	     * 0x3412. Returns 0 on any I/O error.
	     */
	    private int readUInt16() {
	    	try {
				int val = fp.readUnsignedShort();
				return (endianess == GeoTiff.GeoTiffEndiannes.GeoTiffLittleEndian ? big2littleShort(val) : val);
			} catch (IOException e) {
			}
	    	return 0;
	    }
	    
	    /**
	     * readInt yields a signed int sign-extended to long; the swap masks to the low 32 bits, so
	     * little-endian results are in 0 to 4294967295.
	     */
	    private long readUInt32() {
	    	try {
	    		long val = fp.readInt();
				return (endianess == GeoTiff.GeoTiffEndiannes.GeoTiffLittleEndian ? big2littleInt(val) : val);
			} catch (IOException e) {
			}
	    	return 0;
	    }
	    
	    /**
	     * Casting the swapped value back to int restores the sign: bytes FE FF FF FF in a
	     * little-endian file swap to 4294967294, which the cast turns into -2.
	     */
	    private long readInt32() {
	    	try {
	    		long val = fp.readInt();
				return (endianess == GeoTiff.GeoTiffEndiannes.GeoTiffLittleEndian ? (int) big2littleInt(val) : val);
			} catch (IOException e) {
			}
	    	return 0;
	    }

	    /**
	     * Reads 4 bytes, so it is the only width used for float samples.
	     */
	    private float readFloat() {
	    	try {
	    		float val = fp.readFloat();
				return (endianess == GeoTiff.GeoTiffEndiannes.GeoTiffLittleEndian ? big2littleFloat(val) : val);
			} catch (IOException e) {
			}
	    	return 0;	    	
	    }
	    
	    private double readDouble() {
	    	try {
	    		double val = fp.readDouble();
				return (endianess == GeoTiff.GeoTiffEndiannes.GeoTiffLittleEndian ? big2littleDouble(val) : val);
			} catch (IOException e) {
			}
	    	return 0;	    	
	    }
	    
	    /**
	     * Converts only the upper-left and lower-right corners of BoundsMTP through
	     * JNIBridge.mt2wgs, reading each converted point back from p_wgs.
	     */
	    public void computeWGSBounds () {
	    	stMapPoint p_wgs = new stMapPoint();
	    	stMapPoint p_mtp = new stMapPoint();

	    	p_mtp.x = BoundsMTP.left;
	    	p_mtp.y = BoundsMTP.top;
	    	JNIBridge.mt2wgs(p_mtp,p_wgs);
	    	BoundsWGS.left = p_wgs.x;
	    	BoundsWGS.top  = p_wgs.y;

	    	p_mtp.x = BoundsMTP.right;
	    	p_mtp.y = BoundsMTP.bottom;
	    	JNIBridge.mt2wgs(p_mtp,p_wgs);
	    	BoundsWGS.right = p_wgs.x;
	    	BoundsWGS.bottom= p_wgs.y;
	    }
	    
	    /**
	     * True whenever the handle survived construction, including when the header matched no
	     * signature.
	     */
	    public Boolean fileIsOpen()
	    {
	    	return (fp != null);
	    }
	    
	    /**
	     * Returns 0.0 for out-of-range coordinates, missing layout data, an unknown sample format
	     * or an I/O error, so 0.0 can also mean no value.
	     */
	    public double readValue(int y, int x)
	    {
	    	if ((y >= 0) && (x >= 0) && (y<Height) && (x<Width) && (RowsPerStrip > 0)
	    			&& (StripOffsets != null) && (ChannelOffset != null) && (SampleFormat != null)
	    			&& (activeChannel >= 0) && (activeChannel < ChannelOffset.length)
	    			&& (activeChannel < SampleFormat.length)
	    			&& (y / RowsPerStrip < StripOffsets.length)) {
	    		// Example: RowsPerStrip 4 and y 5 give strip 1 and row 1 within it.
	    		int strip = y / RowsPerStrip;
	    		y = y % RowsPerStrip;
	    		
	    		// Assumes uncompressed interleaved pixels: with Width 1000, row 1, x 3 and
	    		// BitDepth 16 the sample is (1000 * 1 + 3) * 2 = 2006 bytes past the strip start,
	    		// plus the channel offset.
	    		long offs = StripOffsets[strip] + (((long) Width * y + x) * BitDepth / 8) + ChannelOffset[activeChannel];
	    		try {
					fp.seek(offs);
					switch(SampleFormat[activeChannel]) {     					
			    		case GeoTiffSampleFormatUInt32: return (BitsPerSample[activeChannel] == 16) ? readUInt16() : readUInt32();
			    		// The cast to short sign-extends a 16-bit signed sample; other widths read
			    		// 32 bits.
			    		case GeoTiffSampleFormatInt32:  return (BitsPerSample[activeChannel] == 16) ? (short) readUInt16() : readInt32();
			    		case GeoTiffSampleFormatFloat:  return readFloat();
			    		default: break;
					}					
				} catch (IOException e) {
				}
	    	}
	    	return 0.0;
	    }
	   
	    /**
	     * No range check, so any x and y give a cell; y grows downward, so top decreases. Example:
	     * x 2 and scale 10 give left BoundsMTP.left + 20 and right left + 30.
	     */
	    public Rect2Ddouble getCellBounds(int y, int x)
	    {
	    	Rect2Ddouble res = new Rect2Ddouble();
	    	res.left  = BoundsMTP.left + x * ModelPixelScale[0]; 
	    	res.top   = BoundsMTP.top - y * ModelPixelScale[1];  
	    	res.right = res.left + ModelPixelScale[0]; 
	    	res.bottom= res.top - ModelPixelScale[1]; 
	    	return res;
	    }
	    
	    /**
	     * Reverses the low four bytes: 0x11223344 becomes 0x44332211.
	     */
	    private long big2littleInt(long val)
	    {
	        return (val & 0x00000000000000FFL) << 24 |
	           (val & 0x000000000000FF00L) << 8  |
	           (val & 0x0000000000FF0000L) >> 8  |
	           (val & 0x00000000FF000000L) >> 24;
	    }
	    
	    /**
	     * size is a per-element byte estimate, so count * size is a lower bound on the bytes the
	     * tag needs; a count that cannot fit the file or an int is rejected.
	     */
	    private void checkCount(long count, int size) throws IOException
	    {
	    	if (count < 0 || count > Integer.MAX_VALUE || count * size > fp.length()) {
	    		throw new IOException("Invalid TIFF tag count: " + count);
	    	}
	    }
	    
	    /**
	     * Swaps the two low bytes of a 16-bit value held in an int: 0xABCD becomes 0xCDAB.
	     */
	    private int big2littleShort(int val)
	    {
	        return (val & 0x00FF) << 8 |
	           (val & 0xFF00) >> 8 ;
	    }    
}
