package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.security.ProviderInstaller;

import java.util.Timer;
import java.util.TimerTask;

import net.evledex.ultinavi.MainActivity;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

/**
 * Splash screen that starts an asynchronous security-provider update, then after 600 ms opens
 * MainActivity or StartupActivity.
 */
public class SplashActivity extends Activity
        implements ProviderInstaller.ProviderInstallListener {
    private static final int ERROR_DIALOG_REQUEST_CODE = 1;

    private boolean retryProviderInstall;

    private Timer splashDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Update the security provider when the activity is created.
        ProviderInstaller.installIfNeededAsync(this, this);

        sbNaviApplication.applyDpiMagnification();

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        splashDelay = new Timer();
        // The task runs on the Timer's own thread, not the UI thread. Navigation happens after 600
        // ms whether or not the provider update has finished.
        splashDelay.schedule(new TimerTask() {
            @Override
            public void run() {
                startMainActivity();
            }
        }, 600);

    }

    @Override
    protected void onDestroy() {
        splashDelay.cancel();
        super.onDestroy();
    }

    protected void startMainActivity()
    {

        Class targetClazz;
        // With no map configurations stored, the user is sent to StartupActivity first.
        if (sbNaviApplication.mapConfigs.size() > 0) {
            targetClazz = MainActivity.class;
        } else {
            targetClazz = StartupActivity.class;
        }

        startActivity(new Intent(this, targetClazz));

        // Finishing removes the splash from the back stack, so Back does not return to it.
        finish();

    }


    /**
     * This method is only called if the provider is successfully updated.
     */
    @Override
    public void onProviderInstalled() {
        // Provider is up-to-date.
        Log.d("Provide", "OK");
    }

    /**
     * This method is called if updating fails. The error code tells which
     * error was encountered.
     */
    @Override
    public void onProviderInstallFailed(int errorCode, Intent recoveryIntent) {
        Log.d("Provide", "Failed");
        GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
        // The dialog uses ERROR_DIALOG_REQUEST_CODE, so its outcome arrives in onActivityResult.
        if (availability.isUserResolvableError(errorCode)) {
            // Recoverable error. Show a dialog prompting the user to
            // install/update/enable Google Play services.
            availability.showErrorDialogFragment(
                    this,
                    errorCode,
                    ERROR_DIALOG_REQUEST_CODE,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onProviderInstallerNotAvailable();
                        }
                    });
        } else {
            // Google Play services is not available.
            onProviderInstallerNotAvailable();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The retry is only flagged here and is carried out once the activity has fully resumed.
        if (requestCode == ERROR_DIALOG_REQUEST_CODE) {
            // Retry the provider install in onPostResume.
            retryProviderInstall = true;
        }
    }

    /**
     * On resume, check to see if we flagged that we need to reinstall the
     * provider.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (retryProviderInstall) {
            ProviderInstaller.installIfNeededAsync(this, this);
        }
        // The flag is cleared on every resume, so each dialog result triggers at most one retry.
        retryProviderInstall = false;
    }

    /**
     * Reached on cancel or when the error cannot be resolved. Startup continues through the timer
     * regardless.
     */
    private void onProviderInstallerNotAvailable() {
        // Reached if the provider cannot be updated; nothing is done here.
    }

}
