/*
 * Builds a table screen of grouped sections: app version and update status, optional debug scaling
 * values, device build properties, memory, GNSS constellation switches (only when a USB receiver
 * is attached), live location status and OpenGL program compilation errors. onCreate fills
 * tableData once and then starts a tick loop on tickHandler. Each tick re-reads the newest
 * location, rewrites the GPS rows, calls notifyDataSetChanged and schedules the next tick one
 * second later; onDestroy drops pending ticks. Row clicks either send a constellation command over
 * the serial manager, start a download when the stored cloud version is newer, run an asynchronous
 * update check that saves its result and refreshes the version row, or show a stored OpenGL error
 * message.
 */
package net.evledex.ultinavi.auxforms;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import net.evledex.nmea.GnssSatellite;
import net.evledex.nmea.GnssStatus;
import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.CloudVersionChecker;
import net.evledex.ultinavi.classes.CloudVersionCheckerListener;
import net.evledex.ultinavi.classes.CloudVersionCheckerResult;
import net.evledex.ultinavi.classes.CloudVersionInfo;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GLProgramCompilationResult;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Sections and rows are added to the inherited tableData; row clicks come back through
 * OnGroupedTableDataSectionItemClick, which tells rows apart by comparing references with the
 * fields below.
 */
public class SystemInfoActivity extends net.evledex.ultinavi.auxforms.TableViewActivity {


    /**
     * Reused as the section currently being filled while onCreate builds the table; the other
     * section fields are kept because they are read again later.
     */
    GroupedTableDataSection sec;
    GroupedTableDataSection secMemory;
    GroupedTableDataSection secOpenGL;

    GroupedTableDataItem item;

    GroupedTableDataSection secGPS;

    GroupedTableDataSection secGnssControl;
    /**
     * These rows exist only when a USB receiver was present in onCreate and stay null otherwise;
     * in that case itemGnssControlUpdate matches no clicked row.
     */
    GroupedTableDataItem itemGnssControlGPS;
    GroupedTableDataItem itemGnssControlGLONASS;
    GroupedTableDataItem itemGnssControlGALILEO;
    GroupedTableDataItem itemGnssControlQZSS;
    GroupedTableDataItem itemGnssControlSBAS;
    GroupedTableDataItem itemGnssControlUpdate;

    /**
     * Created with "..." placeholders and overwritten by onTick once a location that carries an
     * extras bundle is available.
     */
    GroupedTableDataItem itemGpsProvider;
    GroupedTableDataItem itemGpsLastFix;
    GroupedTableDataItem itemGpsAccuracy;
    GroupedTableDataItem itemGpsLatitude;
    GroupedTableDataItem itemGpsLongitude;
    GroupedTableDataItem itemGpsSpeed;
    GroupedTableDataItem itemGpsAltitude;
    GroupedTableDataItem itemGpsBearing;
    GroupedTableDataItem itemGpsExtra;

    private CloudVersionChecker cloudVersionChecker = new CloudVersionChecker();
    /**
     * Set before a check starts and cleared in the result listener, so a second click while a
     * check is pending does nothing.
     */
    boolean cloudVersionCheckerRunning = false;

    /**
     * Shared by refreshSystemInfo, which reloads it from storage, and the click handler, which
     * uses it to decide whether a download is offered.
     */
    CloudVersionInfo cloudVersionInfo = new CloudVersionInfo();
    GroupedTableDataItem itemSysInfo;
    GroupedTableDataItem itemUpdateCheck;
    /**
     * Requires itemSysInfo to exist. A download icon and prompt appear only when the stored info
     * is valid and its version is strictly greater than the installed versionCode. For example,
     * stored 42 against installed 41 offers version versionName, while 41 against 41 shows the
     * latest-version text.
     */
    private void refreshSystemInfo()
    {
        String sTextInfo;
        int icon = 0;

        sbNaviApplication.loadCloudVersionInfo(cloudVersionInfo);
        if(cloudVersionInfo.isValid() && cloudVersionInfo.version > sbNaviApplication.packageInfo.versionCode)
        {
            icon = R.drawable.icon_download;
            sTextInfo = String.format("a new version %s of the application is available, press to download",cloudVersionInfo.versionName);
        }
        else
        {
            // Also reached when no valid cloud info was stored, and icon stays 0 so no feature
            // image is shown.
            sTextInfo =String.format("this is the latest version of the application");
        }

        itemSysInfo.setSubtitle(sTextInfo);
        itemSysInfo.setFeatureImageId(icon);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The slide-in animation runs now; outAnimation is kept for the exit transition.
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        outAnimation = R.anim.push_out_to_right;

        setButtonLeftText("<Settings");
        setButtonRightText("Done");

        setMainTitle("System Info");

        sec = tableData.addSection("APPLICATION INFORMATION",null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        // This row must be added before refreshSystemInfo runs, because that method writes its
        // subtitle and image.
        itemSysInfo = sec.addSimpeItem(getVersionInfo(),"the current version of the application",0,false);
        itemUpdateCheck = null;
        refreshSystemInfo();
        itemUpdateCheck = sec.addSimpeItem("Check for update ...",null,0,false);

        // The debug section is added only in debugging mode; each value is formatted with one
        // decimal, e.g. 1.5.
        if(UserSettings.DEBUGGING_MODE)
        {
            sec = tableData.addSection("DEBUG INFORMATION",null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
            item = sec.addSimpeItem(String.format("%.1f", sbNaviApplication.getDpiMagnification()),"DPI Magnification",0,false);
            item = sec.addSimpeItem(String.format("%.1f", sbNaviApplication.getSystemFontMagnification()),"System Font Magnification",0,false);
            item = sec.addSimpeItem(String.format("%.1f", sbNaviApplication.getAppFontMagnification()),"App Font Magnification",0,false);
            item = sec.addSimpeItem(String.format("%.1f", sbNaviApplication.getCombinedFontMagnification()),"Combined Font Magnification",0,false);
        }

        sec = tableData.addSection("DEVICE INFORMATION",null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        item = sec.addSimpeItem(Build.MANUFACTURER,"Manufacturer",0,false);
        item = sec.addSimpeItem(Build.MODEL,"Model",0,false);
        item = sec.addSimpeItem(Build.DEVICE,"Device",0,false);
        item = sec.addSimpeItem(Build.BRAND,"Brand",0,false);
        item = sec.addSimpeItem(Build.BOARD,"Board",0,false);
        item = sec.addSimpeItem(Build.CPU_ABI,"CPU",0,false);
        item = sec.addSimpeItem(Build.PRODUCT,"Product",0,false);
        item = sec.addSimpeItem(Build.DISPLAY,"Display",0,false);
        item = sec.addSimpeItem(Build.VERSION.CODENAME,"OS codename",0,false);
        item = sec.addSimpeItem(Build.VERSION.RELEASE,"OS release",0,false);
        // Kernel version taken from the JVM system property rather than from Build.
        item = sec.addSimpeItem(System.getProperty("os.version"), "OS version", 0,false);
        item = sec.addSimpeItem(Build.ID,"ID",0,false);
        item = sec.addSimpeItem(Build.USER,"User",0,false);
        item = sec.addSimpeItem(Build.HOST,"Host",0,false);
        item = sec.addSimpeItem(sbNaviApplication.getStorageMapsDirPath(),"Map Folder",0,false);

        SbUtils.getTotalRAMSize();
        secMemory = tableData.addSection("MEMORY STATUS",null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        // Byte counts are turned into readable sizes by humanReadableBytes.
        item = secMemory.addSimpeItem(SbUtils.humanReadableBytes(SbUtils.getTotalRAMSize()),"Total RAM Size",0,false);
        item = secMemory.addSimpeItem(SbUtils.humanReadableBytes(SbUtils.getFreeRAMSize()),"Free RAM Size",0,false);
        item = secMemory.addSimpeItem(SbUtils.humanReadableBytes(SbUtils.getUsedRAMSize()),"Used RAM Size",0,false);

        // All five systems start checked, so pressing Update GNSS without changes enables every
        // system.
        if(sbNaviApplication.mUsbPort != null)
        {
            secGnssControl = tableData.addSection("GNSS CONTROL","select the desired combination of systems, and the press 'Update GNSS'", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

            itemGnssControlGPS      = secGnssControl.addOnOffItem("Use GPS",null,        0); itemGnssControlGPS.setChecked(true);
            itemGnssControlGLONASS  = secGnssControl.addOnOffItem("Use GLONASS",null,    0); itemGnssControlGLONASS.setChecked(true);
            itemGnssControlGALILEO  = secGnssControl.addOnOffItem("Use GALILEO",null,    0); itemGnssControlGALILEO.setChecked(true);
            itemGnssControlQZSS     = secGnssControl.addOnOffItem("Use QZSS",null,       0);itemGnssControlQZSS.setChecked(true);
            itemGnssControlSBAS     = secGnssControl.addOnOffItem("Use SBAS",null,       0);itemGnssControlSBAS.setChecked(true);
            itemGnssControlUpdate   = secGnssControl.addSimpeItem("Update GNSS",null,0,false);

        }

        // This subtitle is replaced on every tick with a timestamped version.
        secGPS = tableData.addSection("GPS STATUS","this GPS information is updated in real-time", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        itemGpsProvider   = secGPS.addSimpeItem("...","GPS Provider",0,false);
        itemGpsLastFix    = secGPS.addSimpeItem("...","Last GPS Fix",0,false);
        itemGpsAccuracy   = secGPS.addSimpeItem("...","Accuracy",0,false);
        itemGpsLatitude   = secGPS.addSimpeItem("...","Latitude",0,false);
        itemGpsLongitude  = secGPS.addSimpeItem("...","Longitude",0,false);
        itemGpsSpeed      = secGPS.addSimpeItem("...","Speed",0,false);
        itemGpsAltitude   = secGPS.addSimpeItem("...","Altitude",0,false);
        itemGpsBearing    = secGPS.addSimpeItem("...","Bearing",0,false);
        // Starts empty; for GNSS fixes it later holds a multi-line DOP and satellite listing.
        itemGpsExtra      = secGPS.addSimpeItem("","extra info",0,false);

        // Counts the stored compilation results, e.g. 2 results gives "2 OpenGL error(s) were
        // reported".
        String subTitle = sbNaviApplication.glProgramCompilationResults.size() > 0 ? String.format("%d OpenGL error(s) were reported", sbNaviApplication.glProgramCompilationResults.size()) : "no OpenGL errors reported";
        secOpenGL = tableData.addSection("OpenGL Status",subTitle, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        for(int i = 0 ; i < sbNaviApplication.glProgramCompilationResults.size() ; i++)
        {
            GLProgramCompilationResult glProgramCompilationResult = sbNaviApplication.glProgramCompilationResults.itemAt(i);
            GroupedTableDataItem item = secOpenGL.addSimpeItem(String.format("%s : %s",glProgramCompilationResult.Source,glProgramCompilationResult.Name),glProgramCompilationResult.Message,0,false);
            // The result is attached to the row so a click can show its full message.
            item.userData = glProgramCompilationResult;
        }


        // The first tick runs after 100 ms; each tick then schedules the next one a second later.
        performOnTickAfter(0.1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        // A null token removes every pending tick runnable, so the self-rescheduling loop stops
        // once the activity is gone.
        tickHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Joins the app name from resources with " version " and the installed versionName; if the
     * package cannot be found, a fixed error text is returned instead.
     */
    private String getVersionInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            String s = sbNaviApplication.getAppContext().getString(net.evledex.ultinavi.R.string.app_name) + " version " + packageInfo.versionName ;
            return s;
        } catch (PackageManager.NameNotFoundException e) {
            return "error retrieving version info";
        }
    }

    /**
     * Created on the activity's thread with no explicit looper, so posted ticks run on that same
     * thread and may update the rows directly.
     */
    final private Handler tickHandler = new Handler();


    /**
     * dt is in seconds and is converted to milliseconds with truncation, e.g. 0.1 becomes 100 ms.
     */
    private void performOnTickAfter(double dt)
    {
        tickHandler.postDelayed(new Runnable() {
            public void run() {
                onTick();
            }
        }, (long) (1000.0 * dt));
    }

    private void onTick()
    {

        Location loc = null;
        // With a USB receiver the location comes from the GNSS feed, otherwise from the location
        // listener, which is not started when location was refused.
        if(sbNaviApplication.mUsbPort == null)
        {
            loc = sbNaviApplication.locationListener == null ? null : sbNaviApplication.locationListener.getCurrentBestLocation();
        }
        else
        {
            loc = sbNaviApplication.mLastGnssLocation;
        }

        // Rows are rewritten only when the location has an extras bundle; a location without
        // extras, or no location at all, leaves the previous values on screen.
        Bundle  bx = null;
        if(loc != null)
            bx = loc.getExtras();

        if(bx!= null)
        {
            // This flag decides whether the detailed DOP and satellite listing is built; it
            // defaults to false when absent.
            boolean isFromGNSS = bx.getBoolean("isGNSS",false);
            String provider = loc.getProvider();
            if(provider.equals("gps"))
            {
                // For the "gps" provider the satellite count is read from the "satellites" extra,
                // when there is one.
                Object satellites = bx.get("satellites");
                provider = satellites instanceof Integer ? String.format("GPS (%d satellites)", (Integer) satellites) : "GPS";
            }
            else if (provider.equals("network"))
            {
                // The network label shows the networkLocationType extra inside parentheses.
                provider = String.format("Network (%s)",(String) bx.get("networkLocationType") );
            }
            itemGpsProvider.setTitle(provider);
            // loc.getTime() is in milliseconds since the epoch, which is what Date expects.
            Date date = new Date(loc.getTime());
            itemGpsLastFix.setTitle(SbUtils.dateString(date, "dd/MM/yyyy HH:mm:ss"));
            itemGpsAccuracy.setTitle(String.format("%.0f meters", loc.getAccuracy()));
            itemGpsLatitude.setTitle(SbUtils.decimalCoor2Degrees(loc.getLatitude()));
            itemGpsLongitude.setTitle(SbUtils.decimalCoor2Degrees(loc.getLongitude()));
            // Speed is in metres per second and is multiplied by 3.6, e.g. 10 m/s shows as "36.0
            // km/h".
            itemGpsSpeed.setTitle(String.format("%.1f km/h", loc.getSpeed() * 3.6));
            itemGpsAltitude.setTitle(String.format("%.0f meters", loc.getAltitude()));
            itemGpsBearing.setTitle(String.format("%.0f degrees", loc.getBearing()));

            StringBuilder sbAux = new StringBuilder();
            if(isFromGNSS)
            {
                // Extras read here default to 0 for numbers when a key is missing, so absent DOP
                // values show as 0.0.
                sbAux.append("Fix: " + bx.getString("fixModename") + "\n");
                sbAux.append(String.format("PDOP: %.1f m\n", bx.getDouble("PDOP")));
                sbAux.append(String.format("HDOP: %.1f m\n", bx.getDouble("HDOP")));
                sbAux.append(String.format("VDOP: %.1f m\n", bx.getDouble("VDOP")));

                // Each line has the form {used in fix : visible} for one constellation.
                sbAux.append(String.format("GPS Sats: {%d : %d}\n",bx.getInt("countFixGPS"),bx.getInt("countVisibleGPS")));
                sbAux.append(String.format("GLONASS Sats: {%d : %d}\n",bx.getInt("countFixGLONASS"),bx.getInt("countVisibleGLONASS")));
                sbAux.append(String.format("GALILEO Sats: {%d : %d}\n",bx.getInt("countFixGALILEO"),bx.getInt("countVisibleGALILEO")));
                sbAux.append(String.format("SBS Sats: {%d : %d}\n",bx.getInt("countFixSBS"),bx.getInt("countVisibleSBS")));




                int satellitesFix = 0;

                // Reads the shared last status to get both the tracked satellite ids and the
                // satellite list sorted by system.
                GnssStatus gnssStatus = sbNaviApplication.mLastGnssStatus;

                ArrayList<Integer> trackedSatellites = gnssStatus.getTrackedSatellites();
                ArrayList<GnssSatellite> sattsInfo = gnssStatus.getSatellitesListSorted();

                GnssSatellite.SatelliteSystem lastConstelation= GnssSatellite.SatelliteSystem.UNKNOWN;
                GnssSatellite.SatelliteSystem satelliteConstelation= GnssSatellite.SatelliteSystem.UNKNOWN;
                int satellitesVisible = 0;
                for ( GnssSatellite sattInfo : sattsInfo)
                {
                    // A satellite counts as used when its getRpn value is in the tracked list, and
                    // it is marked with "+".
                    boolean  used = trackedSatellites.contains(sattInfo.getRpn());
                    satelliteConstelation = sattInfo.getSystem();
                    // print a header line whenever the constellation changes in the sorted list
                    if(satelliteConstelation != lastConstelation)
                    {
                        lastConstelation = satelliteConstelation;
                        sbAux.append(String.format("  %s\n",sattInfo.getSystem().toString()));
                    }

                    // A NaN SNR is printed as -1; azimuth and elevation are rounded to whole
                    // degrees.
                    sbAux.append(String.format("  • %s %s %.0f (Az,El)=[%.0f°, %.0f°]\n",
                            sattInfo.getName(),
                            used ? "+" : " ",
                            Float.isNaN(sattInfo.getSnr()) ? -1 : sattInfo.getSnr(),
                            sattInfo.getAzimuth(),sattInfo.getElevation()));

                    satellitesVisible++;
                    if(used) satellitesFix++;
                }

                // Replaces the provider label set above with counts taken from the loop, e.g. 12
                // listed and 8 tracked gives "GNSS (12 satellites, 8 in fix)".
                itemGpsProvider.setTitle(String.format("GNSS (%d satellites, %d in fix)", satellitesVisible ,satellitesFix ));
            }


            itemGpsExtra.setTitle(sbAux.toString());
        }

        // The timestamp is written on every tick, even without a location, so the subtitle shows
        // that the loop is alive; notifyDataSetChanged then redraws all rows.
        secGPS.mSubtitle = String.format("this GPS information is updated in real-time [%s]",SbUtils.dateString(new Date(), "dd/MM/yyyy HH:mm:ss"));
        notifyDataSetChanged();


        // Reschedules itself; only the callback removal in onDestroy ends this loop.
        performOnTickAfter(1.0);
    }



    /**
     * Rows are matched by reference against the stored fields; any other row falls through to the
     * OpenGL error case.
     */
    @Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
        super.OnGroupedTableDataSectionItemClick(section, item);

        if (item == itemGnssControlUpdate) {
            // one field per system: "2" when checked, "0" otherwise
            String sCmd = "PERDAPI,GNSS,GN,";
            // Fields follow the order GPS, GLONASS, GALILEO, QZSS, SBAS, so everything checked
            // except GLONASS gives "PERDAPI,GNSS,GN,2,0,2,2,2".
            sCmd = sCmd.concat(itemGnssControlGPS.getChecked() ? "2" : "0")    + ",";
            sCmd = sCmd.concat(itemGnssControlGLONASS.getChecked() ? "2" : "0")    + ",";
            sCmd = sCmd.concat(itemGnssControlGALILEO.getChecked() ? "2" : "0")    + ",";
            sCmd = sCmd.concat(itemGnssControlQZSS.getChecked() ? "2" : "0")    + ",";
            sCmd = sCmd.concat(itemGnssControlSBAS.getChecked() ? "2" : "0") ;

            // The command goes through the shared serial manager, and the toast only confirms that
            // it was handed over.
            sbNaviApplication.mSerialIoManager.sendNMEACommand(sCmd);
            Toast.makeText(getApplicationContext(), "GNSS update command sent", Toast.LENGTH_SHORT).show();
        }
        else if (item ==  itemSysInfo)
        {
            // Uses the same condition as refreshSystemInfo, so the click acts only while the row
            // is showing the download prompt.
            if(cloudVersionInfo.isValid() && cloudVersionInfo.version > sbNaviApplication.packageInfo.versionCode)
            {
                // Standard opens the store page, Car downloads the file named in the cloud info in
                // the background and tells the user, and any other flavor does nothing.
                switch (sbNaviApplication.appFlavor)
                {
                    case Standard:
                        SbUtils.visitMeInGooglePlay(this);
                        break;
                    case Car:
                        SbUtils.startDownloadFile(cloudVersionInfo.downloadurl,cloudVersionInfo.filename);
                        sbNaviApplication.showAlertBox(this, "The new version is being downloaded in the background, please check your Downloads", "Download", "OK");
                        break;
                    default:
                        break;
                }
            }
        }
        else if (item == itemUpdateCheck) {
            // Clicks that arrive while a check is already pending are ignored.
            if(!cloudVersionCheckerRunning)
            {
                cloudVersionCheckerRunning = true;
                itemUpdateCheck.setTitle("Checking ...");
                cloudVersionChecker.check(new CloudVersionCheckerListener() {
                    @Override
                    public void CloudVersionCheckerResult(CloudVersionChecker cloudVersionChecker, CloudVersionCheckerResult cloudVersionCheckerResult) {
                        // The flag and title are reset for both outcomes. On success the result is
                        // saved first, so refreshSystemInfo reloads the new data into
                        // cloudVersionInfo; on failure the checker's message is shown.
                        cloudVersionCheckerRunning = false;
                        itemUpdateCheck.setTitle("Check for update ...");
                        if(cloudVersionCheckerResult.success)
                        {
                            sbNaviApplication.saveCloudVersionInfo(cloudVersionCheckerResult.cloudVersionInfo);
                            refreshSystemInfo();
                        }
                        else
                        {
                            sbNaviApplication.showAlertBox(SystemInfoActivity.this, cloudVersionCheckerResult.message,"Error", "OK");
                        }
                    }
                });
            }

        }
        else
        {
            // Only OpenGL error rows carry a GLProgramCompilationResult, so clicks on other plain
            // rows do nothing here.
            if(item.userData != null && (item.userData instanceof GLProgramCompilationResult) )
            {
                GLProgramCompilationResult glProgramCompilationResult = (GLProgramCompilationResult) item.userData;
                sbNaviApplication.showAlertBox(this,glProgramCompilationResult.Message,String.format("%s : %s",glProgramCompilationResult.Source,glProgramCompilationResult.Name),"OK");
            }
        }

    }
}
