/*
 * Keeps the app's sources in one lazily built shared list and passes their state changes on as
 * polling flags. The static initializer creates the storage folder. sharedInstance() builds six
 * fixed sources, each loading its cached file as it is constructed, then restores the active
 * source saved in UserSettings. Sources report file and channel changes back, which set flags only
 * for the active source; a consumer reads the shouldNotify flags and clears them. Refresh start
 * and finish events reach the delegate directly from each source.
 */
package net.evledex.lda;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;

import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class LDAsourcesCollection extends ArrayList<LDAsource> {

	private static final long serialVersionUID = 5734174394183453946L;
	private static LDAsourcesCollection mSharedInstance = null;
	/**
	 * Plain flags with no callback; set by changes and cleared by whoever reads them.
	 */
	private Boolean mShouldNotifyLayerChanged = false;
	private Boolean mShouldNotifyLayerChannelChanged = false;
	private Boolean mShouldNotifyLayerTransparencyChanged = false;
	private LDAsource mActiveSource = null;
	private static File mLdaDir = null;

	public LDAsourcesCollectionListener delegate = null;

	static {
		// Runs at class load, so ldaDir() is set before any LDAsource constructor calls it.
		LDAsourcesCollection.createLdaDirsIfNotExist();
	}

	private static void createLdaDirsIfNotExist() {

		if (LDAsourcesCollection.mLdaDir == null)
			LDAsourcesCollection.mLdaDir = new File(
					sbNaviApplication.getStorageDirFile(), "LDA");
		// The mkdirs result is only logged; a failure does not stop anything.
		if (!LDAsourcesCollection.mLdaDir.exists()) {
			Log.d("sbNavi/LDA", "OK: "
					+ Boolean.valueOf(LDAsourcesCollection.mLdaDir.mkdirs())
							.toString());
		}
	}

	public static File ldaDir() {
		return LDAsourcesCollection.mLdaDir;
	}

	/**
	 * Built on the first call only; later calls return the same list.
	 */
	public static LDAsourcesCollection sharedInstance() {
		if (LDAsourcesCollection.mSharedInstance == null) {

			LDAsourcesCollection.mSharedInstance = new LDAsourcesCollection();
			LDAsource temperatureSource = LDAsourcesCollection.mSharedInstance
					.add("TM", "GR", "ATH",
							"ftp.lda.example",
							"atmospheric/temperature", 
							"LDA_FTP_USERNAME",
							"LDA_FTP_PASSWORD", 
							"Temperature", 
							"3 days temperature prediction", 72, // 72 hours
							6, // start hour
							1, // hour step
							null, 
							LDAsource.LDASourcePalette.LDASourcePaletteHot, 
							0, // min value
							40, // max value
							-1); // no 'days to obsolete'
			// Converts kelvin readings to Celsius. 72 hourly channels from 06:00 put the last
			// channel at 06:00 plus 71 hours.
			temperatureSource.valueOffset = -273.15;
			temperatureSource.unitSymbol = "oC";
			temperatureSource.unitName = "Degrees Celcius";

			LDAsource ozoneSource = LDAsourcesCollection.mSharedInstance.add(
					"OZ", "GR", "ATH", "ftp.lda.example",
					"atmospheric/cnc_O3", "LDA_FTP_USERNAME", "LDA_FTP_PASSWORD", "Ozone",
					"3 days Ozone (O3) prediction", 72, // 72 hours
					6, // start hour
					1, // hour step
					null, LDAsource.LDASourcePalette.LDASourcePaletteIntensity, 0, // min
																			// value
					240, // max value
					-1); // no 'days to obsolete'
			ozoneSource.unitSymbol = "μg/m3";
			ozoneSource.unitName = "μg/m3";

			LDAsource pm10Source = LDAsourcesCollection.mSharedInstance.add(
					"PM10", "GR", "ATH", "ftp.lda.example",
					"atmospheric/cnc_PM10", "LDA_FTP_USERNAME", "LDA_FTP_PASSWORD", "PM10",
					"3 days PM10 prediction", 72, // 72 hours
					6, // start hour
					1, // hour step
					null, LDAsource.LDASourcePalette.LDASourcePaletteIntensity, 0, // min
																			// value
					100, // max value
					-1);
			pm10Source.unitSymbol = "μg/m3";
			pm10Source.unitName = "μg/m3";

			LDAsource pm25Source = LDAsourcesCollection.mSharedInstance.add(
					"PM2_5", "GR", "ATH", "ftp.lda.example",
					"atmospheric/cnc_PM2_5", "LDA_FTP_USERNAME", "LDA_FTP_PASSWORD", "PM2.5",
					"3 days PM2.5 prediction", 72, // 72 hours
					6, // start hour
					1, // hour step
					null, LDAsource.LDASourcePalette.LDASourcePaletteIntensity, 0, // min
																			// value
					50, // max value
					-1);
			pm25Source.unitSymbol = "μg/m3";
			pm25Source.unitName = "μg/m3";

			LDAsource fireSource = LDAsourcesCollection.mSharedInstance.add(
					"FIRE", "GR", "ATH", "ftp.lda.example",
					"fire", "LDA_FTP_USERNAME", "LDA_FTP_PASSWORD", "Fires",
					"Fires active spots", 1, // numOfChannels
					-1, // hourStart
					1, // hourStep
					null, LDAsource.LDASourcePalette.LDASourcePaletteHot, 0, 100, 30); // 30
																				// days
																				// to
																				// obsolete
			fireSource.unitSymbol = "%";
			fireSource.unitName = "Probability of Fire";
			// Factor 10 makes raw 7 read as 70, and thresholdMin 0 keeps zero cells out of the
			// range. hourStart -1 means fire file names carry a full timestamp.
			fireSource.valueFactor = 10;
			fireSource.valueThresholdMin = 0;

			// The steps repeat every three channels: 08:00, 10:30, 13:00, then 19 hours to 08:00
			// the next day. The hourStep of 0 is unused because this list is not empty.
			ArrayList<Double> uvCustomSteps = new ArrayList<Double>();
			uvCustomSteps.add(2.5);
			uvCustomSteps.add(2.5);
			uvCustomSteps.add(19.0);
			
			LDAsource uvSource = LDAsourcesCollection.mSharedInstance.add(
					"UV", "GR", "ATH", "ftp.lda.example",
					"meteorological/UV", "LDA_FTP_USERNAME", "LDA_FTP_PASSWORD", "UV Index",
					"3 days UV Index prediction", 
					12, // numOfChannels
					8, // hourStart 
					0, // hourStep, 
					uvCustomSteps, 
					LDAsource.LDASourcePalette.LDASourcePaletteIntensity, 0, 12, -1);
			uvSource.unitSymbol = "";
			uvSource.unitName = "UV Index";

			// An unknown ID makes itemWithID return null, which leaves no active source.
			LDAsourcesCollection.mSharedInstance
					.setActiveSourceWithID(UserSettings.activeLdaSourceID());
		}
		return LDAsourcesCollection.mSharedInstance;
	}

	public LDAsourcesCollection() {
		mShouldNotifyLayerChanged = false;
		mShouldNotifyLayerChannelChanged = false;
		mShouldNotifyLayerTransparencyChanged = false;
		mActiveSource = null;
	}

	public Boolean shouldNotifyLayerChanged() {
		return mShouldNotifyLayerChanged;
	}

	/**
	 * Clears the channel and transparency flags too, so one full layer redraw consumes all three.
	 */
	public void clearShouldNotifyLayerChanged() {
		mShouldNotifyLayerChanged = false;
		this.clearShouldNotifyLayerChannelChanged();
		this.clearShouldNotifyLayerTransparencyChanged();
	}

	public void setShouldNotifyLayerChanged() {
		mShouldNotifyLayerChanged = true;
	}

	public Boolean shouldNotifyLayerChannelChanged() {
		return mShouldNotifyLayerChannelChanged;
	}

	public void clearShouldNotifyLayerChannelChanged() {
		mShouldNotifyLayerChannelChanged = false;
	}

	public void setShouldNotifyLayerChannelChanged() {
		mShouldNotifyLayerChannelChanged = true;
	}

	public Boolean shouldNotifyLayerTransparencyChanged() {
		return mShouldNotifyLayerTransparencyChanged;
	}

	public void clearShouldNotifyLayerTransparencyChanged() {
		mShouldNotifyLayerTransparencyChanged = false;
	}

	public void setShouldNotifyLayerTransparencyChanged() {
		mShouldNotifyLayerTransparencyChanged = true;
	}

	public LDAsource activeSource() {
		return mActiveSource;
	}

	/**
	 * Compares references; setting the same source again raises no flag, while switching to null
	 * does.
	 */
	public void setActiveSource(LDAsource activeSource) {
		if (mActiveSource != activeSource) {
			mActiveSource = activeSource;
			this.setShouldNotifyLayerChanged(); // send notify message
		}
	}

	public void empty() {
		this.clear();
	}

	public int count() {
		return this.size();
	}

	/**
	 * Out of range returns null instead of throwing.
	 */
	public LDAsource itemAt(int index) {
		if (index >= 0 && index < this.size()) {
			return this.get(index);
		}

		return null;
	}

	/**
	 * Returns the first source whose ID equals id, or null; with duplicate IDs, later entries are
	 * never returned.
	 */
	public LDAsource itemWithID(String id) {

		for (LDAsource source : this) {

			if (source.ID.equals(id))
				return source;
		}

		return null;
	}

	/**
	 * Builds a source, links it back to this collection and appends it. The link is set only after
	 * the constructor's cache load, so that load raises no flag.
	 */
	public LDAsource add(String ID, // ID = "TM"
			String countryID, // GR
			String cityID, // ATH
			String urlBase, // ftp host
			String urlFolder, // atmospheric/temperature, etc.
			String username, String password,
			String name,
			String summary, // 3 days prediction"
			int numOfChannels, // 72 = 3 days x 24 hours
			int hourStart, // 6
			int hourStep, // 1
			ArrayList<Double> customHourSteps,
			LDAsource.LDASourcePalette palette, double minValue,
			double maxValue,
			double daysToObsolete // illustrate how many days need to pass to
									// consider the source "obsolete"
									// "(ageindays > daysToObsolete)"
									// 0 = never
									// negative = never
									// positive = consider
	) {

		LDAsource source = new LDAsource(ID, countryID, cityID, urlBase,
				urlFolder, username, password,
				name, summary, 
				numOfChannels, hourStart, hourStep, 
				customHourSteps, palette, 
				minValue, maxValue, daysToObsolete);

		source.collection = this;
		// This overload resolves to ArrayList.add(E).
		this.add(source);
		return source;
	}

	public LDAsource setActiveSourceWithID(String ldaSourceID) {

		this.setActiveSource(this.itemWithID(ldaSourceID));
		return mActiveSource;
	}

	/**
	 * Starts one background download per source; each reports its start to the delegate at once.
	 */
	public void refresh() {
		for (LDAsource source : this) {
			source.refresh();
		}
	}

	/**
	 * True while any source's task result has not yet been handled.
	 */
	public Boolean isReceivingAny() {

		for (LDAsource source : this) {

			if (source.isReceiving())
				return true;
		}

		return false;
	}

	/**
	 * Only a file change in the active source marks the layer for redraw.
	 */
	public void onSourceFileChanged(LDAsource source, String filename) {

		if (source.equals(mActiveSource)) {
			this.setShouldNotifyLayerChanged();
		}

	}

	/**
	 * Only a channel change in the active source sets the channel flag.
	 */
	public void onSourceActiveChannelChanged(LDAsource source, int channel) {

		if (source.equals(mActiveSource)) {
			this.setShouldNotifyLayerChannelChanged();
		}

	}

}
