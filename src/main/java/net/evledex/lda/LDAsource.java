/*
 * Loads one gridded data layer as GeoTIFF files over FTP into its own local folder and reads
 * values from it cell by cell. The constructor creates the folder and loads the newest cached
 * .tif. refresh() then starts an LDAFtpRequest on a background thread that lists the remote folder
 * and downloads the last file after sorting, unless it matches the current one or is obsolete;
 * onPostExecute hands the result back on the UI thread. Loading a file derives a start time from
 * the digits at the front of its name, builds one time per channel, and notifies the owning
 * collection.
 */
package net.evledex.lda;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import net.evledex.ftp.ftp.FTPConnectMode;
import net.evledex.ftp.ftp.FTPException;
import net.evledex.ftp.ftp.FTPFile;
import net.evledex.ftp.ftp.FileTransferClient;
import net.evledex.ftp.ftp.WriteMode;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GeoTiff;
import net.evledex.ultinavi.datamodels.Rect2Ddouble;


public class LDAsource {
    public static final String ftpHost 		= "ftp.lda.example";
    public static final String ftpUsername  = "LDA_FTP_USERNAME";
    public static final String ftpPassword  = "LDA_FTP_PASSWORD";

    /**
     * Lets the inner task reach this source's private state, and its private onPostExecute, which
     * has the same name as the task's own method.
     */
    private LDAsource self = this;

    /**
     * Empty progress type, because the task never publishes progress.
     */
    public class LDAFtpRequestProgress {
    }
    /**
     * Filled by refresh() on the calling thread, so the background task works from values captured
     * at call time.
     */
    public class LDAFtpRequestParams {
        public String ftpHost;
        public String ftpFolder;
        public String ftpUsername;
        public String ftpPassword;
        public String currentFileName;
    }
    /**
     * Passed from doInBackground to onPostExecute; success true with fileDownloaded null means the
     * listing worked but nothing new was fetched.
     */
    public class LDAFtpRequestResult {
        int statusCode = 0;
        public Boolean success = false;
        public String errorMessage = null;
        public String fileDownloaded = null;
    }
    public class LDAFtpRequest extends AsyncTask<LDAFtpRequestParams, LDAFtpRequestProgress, LDAFtpRequestResult> {
        /**
         * An FTPException, IOException or ParseException ends the task with success false and the
         * message in errorMessage. A skipped download still reports success: no files, same name,
         * obsolete file, or a path outside the folder.
         */
        protected LDAFtpRequestResult doInBackground(LDAFtpRequestParams... params) {
            FileTransferClient client = new FileTransferClient();

            LDAFtpRequestResult result = new LDAFtpRequestResult();
            result.success = false;
            result.errorMessage = null;
            result.statusCode = 0;

            //obtain the ftp params from the calling thread
            LDAFtpRequestParams param = params[0];

            //Now do the actual job
            try {
                //Connect
                client.setRemoteHost(param.ftpHost);
                client.setUserName(param.ftpUsername);
                client.setPassword(param.ftpPassword);

                // Passive mode makes the client open the data connection itself.
                client.getAdvancedFTPSettings().setConnectMode(FTPConnectMode.PASV);
                client.connect();

                //Read into th Array
                client.getRemoteDirectory();
                client.changeDirectory(param.ftpFolder);

                FTPFile[] fileNames = client.directoryList();

                ArrayList<LDAftpFile> myFiles = new ArrayList<LDAftpFile>();
                // Only plain files are kept, so a folder with no plain files goes straight to
                // disconnect with success.
                for (FTPFile file : fileNames) {
                    if (file.isFile()) {
                        LDAftpFile mFile = new LDAftpFile();
                        mFile.name = file.getName();
                        mFile.modificationTime = file.lastModified();
                        myFiles.add(mFile);
                    }
                }

                //download last file if not the same as the current one
                if (myFiles.size() > 0) {
                    LDAftpFile ldaFile = new LDAftpFile();
                    // The comparator is an inner class of LDAftpFile, so an LDAftpFile instance is
                    // needed just to create it; ldaFile serves only that purpose.
                    Collections.sort(myFiles, ldaFile.new ModificationTimeComparer());

                    // The entry at the end of the sorted list is taken as the newest.
                    String lastFileName = myFiles.get(myFiles.size() - 1).name;

                    // A null currentFileName, meaning nothing is loaded yet, never equals a name,
                    // so the first refresh always goes on to the age check.
                    if (!lastFileName.equals(param.currentFileName) )
                    {
                        //skip this one if it is obsolete according to LDASource settings
                        Date sourceDate = null;
                        // Uses the same start-time rule as loadTiffFile. With mHourStart 6, the
                        // first eight characters give midnight of that day and 6 * 3600 = 21600
                        // seconds are added. A negative mHourStart reads the full timestamp from
                        // the first fourteen characters.
                        if (self.mHourStart >= 0) {
                            sourceDate = SbUtils.dateAddSeconds(SbUtils.parseDate(lastFileName.substring(0, 8), "yyyyMMdd"), self.mHourStart * 3600);
                        } else {
                            sourceDate = SbUtils.parseDate(lastFileName.substring(0, 14), "yyyyMMddHHmmss");
                        }
                        // Milliseconds to days, for example 36 hours gives 129600000 / 1000 /
                        // 86400 = 1.5.
                        double sourceAgeInDays = (new Date().getTime() - sourceDate.getTime()) / 1000.0 / 86400.0;
                        // A daysToObsolete of zero or less turns the check off; with 30 and an age
                        // of 31.2 days the file is not fetched.
                        if (!(self.daysToObsolete > 0.0 && sourceAgeInDays > self.daysToObsolete)) {

                            File localFile = new File(self.mSourceDir, lastFileName);

                            // The canonical-path check keeps a remote name that contains
                            // separators or ".." from being written outside mSourceDir.
                            if (self.isInsideSourceDir(localFile)) {
                                String localFilePath = localFile.getAbsolutePath();

                                // Clearing first leaves the new file as the only one in the
                                // folder, so readFromCache later finds just it. If the download
                                // then throws, the previous file is already deleted.
                                self.deleteAllFilesInSourceDirectory();
                                client.downloadFile(localFilePath, lastFileName, WriteMode.OVERWRITE);

                                result.fileDownloaded = lastFileName;
                            }
                        }
                    }
                }

                client.disconnect();
                result.success = true;
            } catch (FTPException e) {
                result.success = false;
                result.errorMessage = e.getMessage();
                result.fileDownloaded = null;
            } catch (IOException e) {
                result.success = false;
                result.errorMessage = e.getMessage();
                result.fileDownloaded = null;
            } catch (ParseException e) {
                result.success = false;
                result.errorMessage = e.getMessage();
                result.fileDownloaded = null;
            } finally {
                // Runs on every path, so a connection still open after an exception is also
                // closed.
                try {
                    client.disconnect();
                } catch (FTPException e) {
                    // already disconnected or not connected
                } catch (IOException e) {
                    // already disconnected or not connected
                }
            }

            return result;
        }

        /**
         * Runs on the UI thread after doInBackground returns.
         */
        protected void onPostExecute(LDAFtpRequestResult result) {
            super.onPostExecute(result);
            self.onPostExecute(result);
        }
    }

    public enum LDASourcePalette {LDASourcePaletteIntensity, LDASourcePaletteRainbow, LDASourcePaletteHot};

    public String ID;
    public String countryID;
    public String cityID;

    public String name;
    public String summary;
    public String password;
    public String username;

    public LDASourcePalette palette;
    /**
     * Drawable resource id chosen from palette in the constructor, or 0 when none matches.
     */
    public int paletteImage;

    public double minValue;
    public double maxValue;

    /**
     * Age in days beyond which a file is ignored; zero or negative turns the check off.
     */
    public double daysToObsolete;

    /**
     * readValue returns raw * valueFactor + valueOffset, so a raw 300 with offset -273.15 becomes
     * 26.85.
     */
    public double valueFactor;
    public double valueOffset;

    public String urlBase;
    public String urlFolder;
    public String currentFileName;

    /**
     * A scaled value must lie strictly between these bounds to count toward valueRangeMin and
     * valueRangeMax.
     */
    public double valueThresholdMin;
    public double valueThresholdMax;

    /**
     * Running range of accepted values, set empty by resetValueRange and widened by readValue.
     */
    public double valueRangeMin;
    public double valueRangeMax;

    public String unitSymbol;
    public String unitName;

    private int mNumOfChannels;
    private int mActiveChannel;
    /**
     * Hours added to the date in a file name to get the first channel's time; a negative value
     * means the name holds a full yyyyMMddHHmmss timestamp.
     */
    private int mHourStart;
    /**
     * Hours between channels, used only when customHourSteps is null or empty.
     */
    private int mHourStep;
    /**
     * Per-channel hour gaps, cycled when the list is shorter than the channel count.
     */
    public ArrayList<Double> customHourSteps = null;

    private File mSourceDir;
    private File mCountryDir;
    private File mCityDir;

    private LDAftpFile.LDAFtpMode ftpMode;

    /**
     * Replaced by each refresh(), since an AsyncTask runs at most once.
     */
    LDAFtpRequest ftpRequest = null;

    /**
     * Set by LDAsourcesCollection.add after construction; while it is null, file and channel
     * changes notify nobody.
     */
    public LDAsourcesCollection collection = null;

    /**
     * True from refresh() until onPostExecute handles the result.
     */
    private Boolean mIsReceiving = false;
    private Date mStartTime = null;
    private GeoTiff mGeotiff;
    /**
     * One time per channel, in channel order; empty when no file is loaded or the loaded file is
     * obsolete.
     */
    private ArrayList<Date> mAvailableTimes = new ArrayList<Date>();

    public int numOfChannels() {
        return mNumOfChannels;
    }
    public int hourStart() {
        return mHourStart;
    }
    public int hourStep() {
        return mHourStep;
    }
    public File sourceDir() {
        return mSourceDir;
    }
    public Date startTime() {
        return mStartTime;
    }
    public ArrayList<Date> availableTimes() {
        return mAvailableTimes;
    }
    public GeoTiff geotiff() { return mGeotiff; }

    public LDAsource(String ID, String countryID, String cityID, String urlBase, String urlFolder, String username, String password, String name, String summary, int numOfChannels, int hourStart, int hourStep, ArrayList<Double> customHourSteps, LDASourcePalette palette, double minValue, double maxValue, double daysToObsolete) {
        this.ID				= ID;
        this.countryID      = countryID;
        this.cityID			= cityID;

        this.daysToObsolete = daysToObsolete;

        this.urlBase 	= urlBase;
        this.urlFolder	= urlFolder;

        this.username	= username;
        this.password	= password;

        this.name		= name;
        this.summary	= summary;

        mNumOfChannels		= numOfChannels;
        mHourStart			= hourStart;
        mHourStep			= hourStep;
        this.customHourSteps = customHourSteps;

        this.valueOffset = 0.0;
        this.valueFactor = 1.0;

        this.palette	= palette;

        this.minValue	= minValue;
        this.maxValue	= maxValue;

        this.valueRangeMin = 0.0;
        this.valueRangeMax = 0.0;

        // Double.MIN_VALUE is the smallest positive double, so by default zero and negative values
        // do not count toward the value range.
        this.valueThresholdMin = Double.MIN_VALUE;
        this.valueThresholdMax = Double.MAX_VALUE;

        mStartTime = null;

        // mGeotiff and collection are still null here, so this only stores 0 when numOfChannels is
        // at least 1.
        this.setActiveChannel(0);

        // Must come before readFromCache, which lists mSourceDir.
        this.createSourceDirectory();

        //set image
        paletteImage = 0;
        switch (this.palette) {
            case LDASourcePaletteHot:
                paletteImage = R.drawable.palette_hot;
                break;

            case LDASourcePaletteIntensity:
                paletteImage = R.drawable.palette_intensity;
                break;

            case LDASourcePaletteRainbow:
                paletteImage = R.drawable.palette_rainbow;
                break;

            default:
                paletteImage = 0;
                break;
        }

        //Initialize FTP stuff
        ftpRequest = null;
        currentFileName = null;
        ftpMode = LDAftpFile.LDAFtpMode.LDAFtpModeUndefined;

        // Runs before collection is assigned, so loading a cached file here sends no change
        // notification.
        this.readFromCache();
    }

    /**
     * Builds ldaDir()/countryID/cityID/ID, creating each missing level.
     */
    private void createSourceDirectory() {

        mCountryDir = new File(LDAsourcesCollection.ldaDir(), this.countryID);
        if (!mCountryDir.exists()) {
            mCountryDir.mkdirs();
        }

        mCityDir = new File(mCountryDir, this.cityID);
        if (!mCityDir.exists()) {
            mCityDir.mkdirs();
        }

        mSourceDir = new File(mCityDir, this.ID);
        if (!mSourceDir.exists()) {
            mSourceDir.mkdirs();
        }
    }

    /**
     * Appending the separator before the prefix test stops a sibling such as ".../TM2" from
     * passing as inside ".../TM".
     */
    private boolean isInsideSourceDir(File file) throws IOException {
        String base = mSourceDir.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    /**
     * Only plain files are deleted; subfolders stay.
     */
    private void deleteAllFilesInSourceDirectory() {

        if (mSourceDir.exists()) {
            File[] files = mSourceDir.listFiles();
            for (File file : files) {
                if (file.isFile()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * File names start with the timestamp that loadTiffFile parses, so name order is time order
     * and the last .tif or .tiff is the newest.
     */
    private void readFromCache() {
        if (mSourceDir.exists()) {
            File[] files = mSourceDir.listFiles();
            ArrayList<File> myTiffFiles = new ArrayList<File>();

            for (File file : files) {
                if ( file.isFile() ) {
                    if (file.getName().endsWith(".tif") || file.getName().endsWith(".tiff"))
                        myTiffFiles.add(file);
                }
            }

            if (myTiffFiles.size() > 0) {
                Collections.sort(myTiffFiles, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        return f1.getName().compareTo(f2.getName());
                    }
                });

                loadTiffFile(myTiffFiles.get(myTiffFiles.size() - 1).getName());
            }
        }
    }

    /**
     * Null until a file is loaded, and reset to null when the loaded file turns out obsolete.
     */
    public String currentFilePath() {
        if (this.currentFileName != null) {
            File file = new File(mSourceDir, this.currentFileName);
            return file.getAbsolutePath();
        }
        return null;
    }

    /**
     * Sets currentFileName and opens the GeoTiff before the age check, so an obsolete file stays
     * open in mGeotiff while currentFileName goes null.
     */
    private void loadTiffFile(String filename) {

        File file = new File(mSourceDir, filename);
        this.currentFileName = filename;
        mGeotiff = new GeoTiff(file.getAbsolutePath());

        if (mHourStart >= 0) {
            mStartTime = SbUtils.dateAddSeconds(SbUtils.parseDate(this.currentFileName.substring(0, 8), "yyyyMMdd"), mHourStart * 3600);
        } else {
            mStartTime = SbUtils.parseDate(this.currentFileName.substring(0, 14), "yyyyMMddHHmmss");
        }

        //skip this one if it is obsolete according to LDASource settings
        mAvailableTimes.clear();
        Date currentTime = new Date();
		double sourceAgeInDays = (currentTime.getTime() - mStartTime.getTime()) / 1000.0 / 86400.0;
        if (this.daysToObsolete > 0.0 && sourceAgeInDays > this.daysToObsolete) {
            this.currentFileName = null;
        } else {
            // Offset in seconds: channel c gets the start time plus the sum of the first c steps.
            // With the UV settings (start 8, steps 2.5, 2.5, 19) the times are 08:00, 10:30,
            // 13:00, then 08:00 the next day, and so on.
            int offset = 0;
            for (int c = 0; c < this.mNumOfChannels; c++) {

                Date time = SbUtils.dateAddSeconds(mStartTime, offset);
                mAvailableTimes.add(time);

                if (this.customHourSteps != null && this.customHourSteps.size() > 0) {
                    //Do this the modulo operator, so if the custom steps are less, they will be repeated
                    offset += this.customHourSteps.get( c % this.customHourSteps.size() ) * 3600;
                } else {
                    offset += this.hourStep() * 3600;
                }
            }
        }

        // The collection raises a flag only if this is its active source.
        if (this.collection != null) {
            this.collection.onSourceFileChanged(this, this.currentFileName);
        }
    }

    public void startDownload(String filename)
    {

    }

    /**
     * The delegate hears of the start at once; the finish arrives later through onPostExecute.
     */
    public void refresh() {

        this.ftpRequest = new LDAFtpRequest();

        LDAFtpRequestParams ftpParams = new LDAFtpRequestParams();
        // urlBase is used as the FTP host name.
        ftpParams.ftpHost = this.urlBase;
        ftpParams.ftpFolder = this.urlFolder;
        ftpParams.ftpUsername = this.username;
        ftpParams.ftpPassword = this.password;
        ftpParams.currentFileName = this.currentFileName;
        this.ftpRequest.execute(ftpParams);
        this.mIsReceiving = true;
        if (this.collection != null && this.collection.delegate != null) {
            this.collection.delegate.ldaSourcesCollectionDidStartRefresh(this.collection, this);
        }

    }

    public Boolean isReceiving() { return this.mIsReceiving; }
    public Boolean isFileOpen() {
        return (mGeotiff != null && mGeotiff.fileIsOpen());
    }

    public void makeActiveSource() {
        if (this.collection != null) this.collection.setActiveSource(this);
    }

    /**
     * mActiveChannel indexes mAvailableTimes; when a file loads, the list has mNumOfChannels
     * entries.
     */
    public String getActiveChannelSummary() {

        if (this.mAvailableTimes != null && this.mAvailableTimes.size() > 0) {
            return SbUtils.dateString(this.mAvailableTimes.get(this.mActiveChannel), "dd/MM/yy HH:mm");
        }

        return "(no data)";
    }

    public int activeChannel() {
        return this.mActiveChannel;
    }

    /**
     * Values outside 0 to mNumOfChannels - 1 are ignored with no notification.
     */
    public void setActiveChannel(int activeChannel) {

        if (activeChannel >= 0 && activeChannel < mNumOfChannels) {
            this.mActiveChannel = activeChannel;

            if (mGeotiff != null) {
                mGeotiff.activeChannel = activeChannel;
            }

            if (this.collection != null)
                this.collection.onSourceActiveChannelChanged(this, this.mActiveChannel);
        }
    }

    /**
     * Returns null when no file is open; row and column are passed through unchanged.
     */
    public Rect2Ddouble getCellBoundsForRow(int row, int column) {

        if (this.isFileOpen()) {
            return mGeotiff.getCellBounds(row, column);
        }

        return null;
    }

    /**
     * Inverted bounds form an empty range, so the first accepted value becomes both min and max.
     */
    public void resetValueRange() {
        this.valueRangeMin = Double.MAX_VALUE;
        this.valueRangeMax = -Double.MAX_VALUE;
    }

    public void computeWGSBounds() {

        if (this.isFileOpen()) {
            mGeotiff.computeWGSBounds();
        }
    }

    /**
     * Bounds are recomputed on every call before being returned.
     */
    public Rect2Ddouble BoundsWGS() {

        if (this.isFileOpen()) {
            mGeotiff.computeWGSBounds();
            return mGeotiff.BoundsWGS;
        }

        return null;
    }

    /**
     * Reads every cell for the effect readValue has on the range. If no value passes the
     * thresholds, min stays Double.MAX_VALUE and max stays -Double.MAX_VALUE.
     */
    public void computeValueRanges() {

        this.resetValueRange();

        if (this.isFileOpen()) {
            for (int y = 0; y < mGeotiff.Height; y++) {
                for (int x = 0; x < mGeotiff.Width; x++) {
                    readValue(y, x);
                }
            }
        }
    }

    /**
     * Needs a loaded file, because mGeotiff is used without a check. Fire example: factor 10 and
     * thresholdMin 0 turn raw 5 into 50, which counts toward the range; raw 0 returns 0 but is not
     * counted.
     */
    public double readValue(int row, int column) {
        double value = mGeotiff.readValue(row, column);
        value = value * this.valueFactor + this.valueOffset;

        if (value > this.valueThresholdMin && value < this.valueThresholdMax) {
            if (this.valueRangeMin > value) this.valueRangeMin = value;
            if (this.valueRangeMax < value) this.valueRangeMax = value;
        }

        return value;
    }

    private void onPostExecute(LDAFtpRequestResult result) {

        // Cleared first, so isReceivingAny already reports completion when the delegate is called.
        this.mIsReceiving = false;

        if (result.success) {
            if (result.fileDownloaded != null) {
                this.currentFileName = result.fileDownloaded;

                this.loadTiffFile(result.fileDownloaded);
            }

            if (this.collection != null && this.collection.delegate != null) {
                this.collection.delegate.ldaSourcesCollectionDidFinishRefresh(this.collection, this, true);
            }

        } else {

            if (this.collection != null && this.collection.delegate != null) {
                // mIsReceiving was just set to false, so the delegate receives false here.
                this.collection.delegate.ldaSourcesCollectionDidFinishRefresh(this.collection, this, mIsReceiving);
            }
        }
    }

}
