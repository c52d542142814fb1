package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;

import net.evledex.crypto.CryptoAlgorithmsPair;
import net.evledex.protocols.EvledexHttpProtocol;
import net.evledex.protocols.EvledexHttpProtocolDelegate;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.DownloadTask;
import net.evledex.ultinavi.classes.DownloadTaskParams;
import net.evledex.ultinavi.classes.DownloadTaskProgress;
import net.evledex.ultinavi.classes.DownloadTaskResult;
import net.evledex.ultinavi.classes.DownloadTaskResultListener;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AvailableMapContinent;
import net.evledex.ultinavi.datamodels.AvailableMapInfo;
import net.evledex.ultinavi.datamodels.AvailableMapsInfoCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * This {@link Activity} subclass is responsible for initializing the app, which includes
 * checking internet connectivity, setting up the encryption algorithms and downloading and
 * extracting the world map.
 */

public class StartupActivity extends Activity implements EvledexHttpProtocolDelegate, DownloadTaskResultListener {

    // private members

    private CryptoAlgorithmsPair cryptoAlgos = new CryptoAlgorithmsPair();
    private EvledexHttpProtocol evledexProtocol = null;
    private AvailableMapsInfoCollection availableMaps = new AvailableMapsInfoCollection();
    private AvailableMapInfo worldMapInfo = null;

    DownloadTask downloadTask = null;
    Boolean mapDownloading = false;

    // Views used in this layout

    private ProgressBar mProgressBar;
    private ProgressBar mProgressBarIndeterminate;
    private TextView mTextViewProgress;
    private TextView mTextViewMessage;
    private Button mButtonCancel;
    private Button mButtonOK;
    private Button mButtonRetry;

    // Methods - Lifecycle

    private void initCrypto() {
        // Client-Server crypto for all API calls
        sbNaviApplication.getCryptoAlgorithms(this.cryptoAlgos);
        this.evledexProtocol = new EvledexHttpProtocol("https://www.mapservice.example/webservice/", this.cryptoAlgos.encryptionAlgorithm, this.cryptoAlgos.signingAlgorithm);
        // Protocol callbacks arrive in evledexHttpProtocolFinished on this activity.
        this.evledexProtocol.delegate = this;
    }

    private void findViewsById() {
        this.mProgressBar = (ProgressBar) findViewById(R.id.progressBar_progress);
        this.mProgressBarIndeterminate = (ProgressBar) findViewById(R.id.progressBar_progress_indeterminate);
        this.mTextViewProgress = (TextView) findViewById(R.id.textView_progress);
        this.mTextViewMessage = (TextView) findViewById(R.id.textView_message);
        this.mButtonCancel = (Button) findViewById(R.id.button_cancel);
        this.mButtonOK = (Button) findViewById(R.id.button_ok);
        this.mButtonRetry = (Button) findViewById(R.id.button_retry);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);

        initCrypto();
        findViewsById();

        //
        // Click Handlers
        //
        this.mButtonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonCancelClicked();
            }
        });
        this.mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonOKClicked();
            }
        });
        this.mButtonRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonRetryClicked();
            }
        });

        //
        // Check for network connectivity and proceed to download world map if needed
        //
        if ( SbUtils.isOnline() == SbUtils.ConnectivityStatus.Offline) {

            // Connectivity is checked only here. Retry goes straight to startDownloadingWorldMap.
            setViewState( ViewState.FailedPromptToRetry,
                    null,
                    "There is no network connectivity to download your first map. Please connect to the Internet and press Retry." );

        } else {

            // Set View, asking the user to wait while the world map is downloaded for the first time
            setViewState( ViewState.RetrievingMapsList,
                    "downloading world map ...",
                    "We are currently downloading the map of the world, please wait." );

            startDownloadingWorldMap();

        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (newConfig.orientation==Configuration.ORIENTATION_LANDSCAPE) {
            // TODO: Set the view for landscape orientation and force activity to Portrait Only
            return;
        }

        if (newConfig.orientation==Configuration.ORIENTATION_PORTRAIT) {
            // TODO: Set the view for portrait orientation and force activity to Portrait Only
            return;
        }
    }

    @Override
    public void onBackPressed() {
        // TODO: Figure out a smooth way to handle back button pressed
        switch (this.mViewState) {

            // Back leaves the activity only from the retry prompt. In every other state it is
            // ignored, so an active request or download is not abandoned this way.
            case FailedPromptToRetry:
                super.onBackPressed();
                break;
            case RetrievingMapsList:
                break;
            case Downloading:
                break;
            case Extracting:
                break;
            default:
                break;
        }
    }

    // Methods (private)

    /**
     * User clicked the Cancel button, this cancels the map download
     */

    private void buttonCancelClicked() {

        // TODO: Enhance Cancel button functionality
        if (this.mapDownloading) {

            // Cancel the task
            this.downloadTask.cancel( true );

            // Set the view to Download cancelled mode
            setViewState(ViewState.FailedPromptToRetry, null, "You canceled the map download." );
        }

    }

    /**
     * User clicked the Retry button, this begins the download process again
     */

    private void buttonRetryClicked() {

        // Prevents a second DownloadTask while one is running. During the maps list request the
        // flag is false, but Retry is hidden then.
        if (this.mapDownloading) {
            return;
        }

        startDownloadingWorldMap();
    }

    /**
     * User clicked the OK button; currently does nothing
     */

    private void buttonOKClicked() {

    }

    enum ViewState {
        RetrievingMapsList,
        Downloading,
        Extracting,
        FailedPromptToRetry
    }
    /**
     * Starting in FailedPromptToRetry means Back exits until setViewState records another state.
     */
    private ViewState mViewState = ViewState.FailedPromptToRetry;

    private void setViewState( ViewState state, String progressMessage, String mainMessage) {

        //
        // Progress and Main Message TextViews
        //

        this.mTextViewProgress.setText(progressMessage != null ? progressMessage : "" );
        // A null message clears the text instead of keeping the old one.
        this.mTextViewMessage.setText(mainMessage != null ? mainMessage : "" );

        switch (state) {

            case FailedPromptToRetry:

                this.mProgressBar.setProgress(0);
                // Each state sets every view explicitly, so no visibility carries over from the
                // previous state.
                this.mProgressBar.setVisibility( View.GONE );
                this.mProgressBarIndeterminate.setVisibility( View.GONE );
                this.mButtonCancel.setVisibility( View.GONE );
                this.mButtonOK.setVisibility( View.GONE );
                this.mButtonRetry.setVisibility( View.VISIBLE );
                break;

            case RetrievingMapsList:

                this.mProgressBar.setProgress(0);
                this.mProgressBar.setVisibility( View.GONE );
                this.mProgressBarIndeterminate.setVisibility( View.VISIBLE );
                this.mButtonCancel.setVisibility( View.GONE );
                this.mButtonOK.setVisibility( View.GONE );
                this.mButtonRetry.setVisibility( View.GONE );
                break;

            case Downloading:

                this.mProgressBar.setProgress(0);
                this.mProgressBar.setVisibility( View.VISIBLE );
                this.mProgressBarIndeterminate.setVisibility( View.GONE );
                this.mButtonCancel.setVisibility( View.VISIBLE );
                this.mButtonOK.setVisibility( View.GONE );
                this.mButtonRetry.setVisibility( View.GONE );
                break;

            case Extracting:

                this.mProgressBar.setProgress(0);
                this.mProgressBar.setVisibility( View.GONE );
                this.mProgressBarIndeterminate.setVisibility( View.VISIBLE );
                this.mButtonCancel.setVisibility( View.GONE );
                this.mButtonOK.setVisibility( View.GONE );
                this.mButtonRetry.setVisibility( View.GONE );
                break;

        }

        // Stored after the views are updated. onBackPressed decides from this value.
        this.mViewState = state;

    }

    /**
     * Start downloading the map of the world
     */

    private void startDownloadingWorldMap() {

        // Check if already have the world map info,
        // if not, then get the available maps list from the server
        // The worldMapInfo is needed to be able to download the world map
        // The server provides a mapsList with all the details which is loaded into
        // an AvailableMapsInfoCollection

        if ( this.worldMapInfo != null ) {
            // Once the world map entry is known, a retry skips the maps list request and downloads
            // directly.
            downloadWorldMap();
        } else {
            getAvailableMaps();
        }

    }

    /**
     * Client keys are sent with the request only until the signing algorithm reports that they
     * have been submitted.
     */
    void getAvailableMaps() {

        setViewState( ViewState.RetrievingMapsList,
                "retrieving maps list from server ...",
                "We are currently downloading the map of the world, please wait." );
        // INVISIBLE hides Retry during the request while keeping its space in the layout.
        this.mButtonRetry.setVisibility( View.INVISIBLE);

        // Client-Server crypto algorithms were already initialized

        if ( !this.cryptoAlgos.signingAlgorithm.hasBeenSubmittedToServer) {

            // Client algos haven't been submitted to server yet,
            // so the client submits its own keys

            getAvailableMaps( true ); // replaceTransportKey
        } else {

            // Client algos have already been submitted to server at least once.
            // TODO: We need to determine whether to not client keys are still valid and in sync

            getAvailableMaps( false ); // replaceTransportKey
        }

    }

    /**
     * When replaceTransportKey is true, the client submits its own keys along with the GetMapsList
     * call.
     */
    void getAvailableMaps( Boolean replaceTransportKey) {

        this.evledexProtocol.clearParameters();
        this.evledexProtocol.sendCallWithVerb( EvledexHttpProtocol.EvledexHttpProtocolVerb.GetMapsList,
                                                sbNaviApplication.getDeviceID(),
                                                replaceTransportKey);
        return;

    }

    /**
     * EvledexHttpProtocolDelegate function called if protocol has errors or finishes by receiving a response
     *
     * @param protocol the protocol that is finishing
     * @param verb the verb of the protocol that is finishing (a protocol may be reused for different verbs)
     * @param result the success or failure result status of the comms operations (regardless of server side results)
     */

    @Override
    public void evledexHttpProtocolFinished(EvledexHttpProtocol protocol, EvledexHttpProtocol.EvledexHttpProtocolVerb verb, EvledexHttpProtocol.EvledexHttpProtocolFinishStatus result) {

        // result describes the transport only. The server's own answer is in
        // protocol.responseStatus, checked in processMapListResult.
        switch (result) {
            case Failure:
                setViewState(ViewState.FailedPromptToRetry,
                                null,
                                String.format( "%s. Please press Retry.", protocol.errorMessage) );
                return;

            case Success:
                // fall through to code below
                break;

            // Statuses other than Success and Failure leave the view unchanged.
            default:
                return;

        }

        //
        // Client-Server Comms Succeeded.
        //

        switch (verb) {
            case GetMapsList:
                processMapListResult(protocol);
                break;

            default:
                break;

        }
    }

    private void processMapListResult(EvledexHttpProtocol protocol) {

        // Server-side status of a call whose transport already succeeded.
        switch (protocol.responseStatus) {

            case Success:

                // The maps list arrives as an XML string under the "mapsList" key.
                String xmlMapsList = (String) protocol.payload.get( "mapsList" );

                this.availableMaps.loadFromXmlString( xmlMapsList );
                for( AvailableMapContinent continent : this.availableMaps ) {

                    for( AvailableMapInfo mapInfo : continent ) {

                        if ( mapInfo.isWorldMap ) {
                            this.worldMapInfo = mapInfo;
                            break;
                        }

                    }

                }

                // Make sure the worldMapInfo was found
                if ( this.worldMapInfo == null ) {

                    setViewState(ViewState.FailedPromptToRetry,
                                    null,
                                    String.format("No world map was found. Please press Retry.", protocol.errorMessage) );
                    break;
                }

                downloadWorldMap();
                break;

            case Failure:
                setViewState( ViewState.FailedPromptToRetry,
                                null,
                                String.format( "%s. Please press Retry.", protocol.protocolErrorMessage) );
                break;

            // The server lacks this device's key, so the request is repeated with the client keys
            // attached.
            case MissingDevicePublicKey:
                getAvailableMaps( true );
                break;

            // Any other status, also a request to register this device, leaves the Retry prompt.
            default:
                setViewState( ViewState.FailedPromptToRetry,
                                null,
                                String.format( "%s. Please press Retry.", protocol.protocolErrorMessage) );
                break;
        }

    }

    /**
     * Use an AsyncTask to download the maps without locking the UI Thread.
     * The download task will notify the pogressBar which will be hte main item reflecting download status.
     */

    private void downloadWorldMap() {

        DownloadTaskParams params = new DownloadTaskParams();
        this.downloadTask = new DownloadTask();
        this.downloadTask.delegate = this;

        setViewState( ViewState.Downloading,
                        "downloading world map ...",
                        "We are currently downloading the map of the world, please wait." );
        // Set only while a DownloadTask exists. Cancel and Retry both read this flag.
        this.mapDownloading = true;
        params.url = this.worldMapInfo.url;
        params.targetFile = sbNaviApplication.getDownloadMapFile();
        // Removes any leftover file so that the download starts from an empty target.
        if ( params.targetFile.exists() ) {
            params.targetFile.delete();
        }
        // tag identifying the world map download
        params.tag = 101;
        this.downloadTask.execute( params );

    }

    /**
     * Called on DownoadTask's UI Thread when the download finishes successfully or with failure
     *
     * @param result the result object describing success/failure status
     */

    @Override
    public void downloadFinished(DownloadTask task, DownloadTaskResult result) {

        // Cleared before the result is examined, so Retry works after success, failure or cancel
        // alike.
        this.mapDownloading = false;

        if (result.success) {

            switch (result.tag) {

                case 101: // world map download
                    // Calls this class's tagged overload, not Activity's Runnable version, so
                    // extraction starts through onMainThreadTagged.
                    runOnUiThread(result.tag, result.targetFile);
                    break;
            }

            return;
        }

        // Download wasn't sucessful

        if (result.cancelled) {

            // User cancelled the download
            setViewState( ViewState.FailedPromptToRetry,
                            null,
                            "Download was cancelled by user. Please Retry." );

        } else {

            // Some other error
            setViewState( ViewState.FailedPromptToRetry,
                            null,
                            "Download error. Please Retry." );

        }

    }

    /**
     * Called on DownoadTask's UI Thread when updating progress
     *
     * @param progress the progress object, which contains count + total + tag
     */

    @Override
    public void downloadProgress(DownloadTask task, DownloadTaskProgress progress) {

        int percentage;

        //
        // Progress -> set the percentage
        //

        if ( progress.total > 0 ) {
            // Example: 2500 of 10000 bytes gives 25. The floor means 100 appears only when sofar
            // reaches total.
            percentage = (int) Math.floor( progress.sofar * 100.0 / progress.total );
        } else {
            // Total size unknown
            percentage = 1;
        }

        this.mProgressBar.setProgress( percentage );

    }

    /**
     * run a task on main thread with the specified tag and optional params
     *
     * @param tag to identify the main routine to run
     * @param params used in the main thread job
     */

    public void runOnUiThread(int tag, Object... params) {
        // Activity.runOnUiThread runs the runnable at once when called on the UI thread and posts
        // it otherwise.
        this.runOnUiThread( new MainThreadTaggedRunnable(tag, params) );
    }

    /**
     * the main thread independent jobs will execute on the main thread in this tagged runnable callback
     *
     * @param tag indicating the routine to be run
     * @param params optional parameters input by background task jobs
     */

    public void onMainThreadTagged(int tag, Object... params) {

        switch (tag) {

            case 101: // world map download finished
                // params[0] is the File passed from downloadFinished, and the tag is handed on so
                // that the unzip job runs its world map branch.
                new MapUnzipJob( tag ).execute( new UnzipParams( (File)params[0] ) );
                break;

            case ResultsJobTags.UnzipResult:

                // The single parameter is the Boolean from UnzipResult.success.
                if ((Boolean)params[0]) {
                    startMainActivity();
                } else {
                    setViewState( ViewState.FailedPromptToRetry,
                                    null,
                                    "Download error. Please Retry.");
                }

                break;
        }
    }

    public class MainThreadTaggedRunnable implements Runnable {

        int mTag;
        Object[] mParams;

        public MainThreadTaggedRunnable(int tag, Object... params) {
            this.mTag = tag;
            this.mParams = params;
        }

        @Override
        public void run(){
            onMainThreadTagged(mTag, mParams );
        }
    }

    /**
     * Constants for tagging the background job results
     */

    class ResultsJobTags {

        /**
         * Must differ from the download tag 101 because both tags are dispatched through the same
         * switch in onMainThreadTagged.
         */
        public static final int UnzipResult = 501;

    }

    class UnzipParams {

        File targetFile;

        public UnzipParams(File targetFile) {
            this.targetFile = targetFile;
        }
    }

    class UnzipProgress {

    }

    class UnzipResult {

        Boolean success = false;

    }

    /**
     * The tag chooses the work to do. Any tag other than 101 does nothing except delete the source
     * file and report failure.
     */
    class MapUnzipJob extends AsyncTask<UnzipParams, UnzipProgress, UnzipResult> {

        private int mTag;

        public MapUnzipJob(int tag) {
            super();
            this.mTag = tag;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // onPreExecute runs on the UI thread, so views can be changed here.
            setViewState( ViewState.Extracting, "extracting world map ...", "The world map is now being extracted, please wait." );
        }

        @Override
        protected UnzipResult doInBackground(UnzipParams... params) {

            UnzipResult result = new UnzipResult();

            File srcFile = params[0].targetFile;
            File mapDirFile = null;
            String [] filesList;

            switch (this.mTag) {

                case 101: // world map download

                    // Find the .MAP filename
                    filesList = SbUtils.listFilesInZip( srcFile );
                    for (String filename : filesList) {
                        if ( filename.endsWith( ".map" ) ) {
                            // Strips only the last extension to get the map folder name, e.g.
                            // "world.map" gives "world" and "maps/world.map" gives "maps/world".
                            // The loop does not stop at a match, so the last accepted ".map" entry
                            // decides the folder.
                            String candidateName = filename.replaceFirst( "[.][^.]+$", "" );
                            File mapsDirFile = net.evledex.ultinavi.datamodels.sbNaviApplication.getStorageMapsDirFile();
                            File candidateDirFile = new File( mapsDirFile, candidateName );
                            // Entry names come from the downloaded zip. A name that resolves
                            // outside the maps directory, such as one containing "..", is skipped,
                            // so nothing is cleared or extracted outside that directory.
                            if ( isInsideDirectory( mapsDirFile, candidateDirFile ) ) {
                                mapDirFile = candidateDirFile;
                            }
                        }
                    }

                    // Make sure map dir exists, otherwise create it
                    if ( mapDirFile != null ) {

                        // An existing folder is emptied first so that files from an earlier map do
                        // not mix with the new extraction.
                        if ( !mapDirFile.exists() ) {
                            mapDirFile.mkdirs();
                        } else {
                            SbUtils.deleteAllFilesInDirectory( mapDirFile.getAbsolutePath() );
                        }

                        //download succeeded -> unzip
                        boolean unzipped = SbUtils.unzipFileToDirectory( srcFile, mapDirFile );

                        // add the map-configs
                        sbNaviApplication.mapConfigs.readAvailableConfigs();

                        // Positive outcome only when the whole archive was extracted
                        result.success = unzipped;

                    }
                    break;


            }

            // always make sure downloaded file gets deleted after it's unzipped or if unzipping fails
            if ( srcFile.exists() ) {
                srcFile.delete();
            }

            return result;
        }

        @Override
        protected void onPostExecute(UnzipResult result) {
            super.onPostExecute( result );
            // onPostExecute runs on the UI thread. The result goes through the same tagged
            // dispatch as the download, and params[0] becomes the Boolean read in
            // onMainThreadTagged.
            runOnUiThread( ResultsJobTags.UnzipResult, result.success );
        }
    }

    private static boolean isInsideDirectory(File baseDir, File child) {
        try {
            String basePath = baseDir.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            // A separator is appended before the prefix test so that a sibling like
            // "/data/mapsOld" does not count as inside "/data/maps". Both paths are canonical, so
            // "." and ".." are already resolved.
            return childPath.startsWith( basePath.endsWith( File.separator ) ? basePath : basePath + File.separator );
        } catch (IOException e) {
            // If a path cannot be resolved, it is treated as outside, and that entry is not used.
            return false;
        }
    }

    private void startMainActivity() {

        // If successful, start main activity, no need to use startActivityForResult
        Intent mapsActivityIntent = new Intent( this, MapsListActivity.class );
        // The reason is sent as an ordinal, so the receiver must map it back using the same
        // StartReason order.
        mapsActivityIntent.putExtra("start_reason", MapsListActivity.StartReason.Startup.ordinal());
        startActivity(mapsActivityIntent);
        // Finishing here keeps Back from MapsListActivity from returning to this startup screen.
        this.finish();

    }


}
