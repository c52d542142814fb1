/*
 * Requests high-accuracy fused location fixes and forwards each one to the hosting Activity when
 * it implements EvledexLocationListenerDelegate. init first asks the settings client whether the
 * request can be met. On success it calls startLocationUpdates; on a resolvable failure it shows
 * the system dialog, and gpsEnablePromptCancelled can then schedule init again after 30 seconds.
 * Updates are registered at most once, guarded by mHasStartedLocationUpdates, and the callback
 * keeps the latest and previous fix so it can report the seconds between them.
 */
package net.evledex.ultinavi.classes;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.Date;

/**
 * Wraps the fused location provider. Each fix goes to the Activity when it implements
 * EvledexLocationListenerDelegate.
 */
public class EvledexLocationListener
{
	private final Context mContext;
	private final Activity mActivity;
	
    private final FusedLocationProviderClient fusedLocationClient;
    private final com.google.android.gms.location.LocationRequest mLocationRequest;
    private com.google.android.gms.location.LocationCallback mLocationCallback;    

    private Location mLastLocation = null;
    /**
     * Previous fix, kept only to compute mLastTimeDiff.
     */
    private Location mPrevLocation = null;
    /**
     * Seconds between the last two fixes; stays 1.0 until a second fix arrives.
     */
    private double mLastTimeDiff = 1.0;
    
    private EvledexLocationListenerDelegate mDelegate = null;

    private boolean mHasStartedLocationUpdates = false;

	/**
	 * Created with no looper argument, so it posts to the looper of the thread that built this
	 * listener.
	 */
	private final Handler mHandler = new Handler();

    
	public EvledexLocationListener(Context c, Activity a)
	{
	   this.mContext = c;
	   this.mActivity = a;
	   
	   // Without the interface, fixes are still stored but nobody is notified.
	   if(mActivity instanceof EvledexLocationListenerDelegate)
	   {
		   mDelegate = (EvledexLocationListenerDelegate)mActivity;
	   }

       // Obtain a FusedLocationProviderClient on an Activity, Context, or Service.
       // The returned client can be used to request location updates and/or receive
       // the last known location.
       fusedLocationClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(mContext);
       
       // Set up a LocationRequest object
       mLocationRequest = com.google.android.gms.location.LocationRequest.create();
       // Asks for a fix every 500 ms and accepts fixes as often as every 250 ms.
       mLocationRequest.setInterval(500);
       mLocationRequest.setFastestInterval(250);
       mLocationRequest.setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY);
	   
       // Create the LocationCallback for this connection
       mLocationCallback = new LocationCallback()
       {
    	   @Override
    	   public void onLocationResult(LocationResult lr) 
    	   {
    		   if(lr == null)
    		   {
    			   // A null result clears the stored fix, so getCurrentBestLocation returns null
    			   // until the next fix arrives.
    			   mLastLocation = null;
    		   }
    		   else
    		   {
        		   mPrevLocation = mLastLocation;
        		   // Only the newest location of a batch is kept; older ones in the same result
        		   // are dropped.
        		   mLastLocation = lr.getLastLocation();
        		   
        		   Date d = new Date(mLastLocation.getTime());
        				
            	   if(mPrevLocation != null)
            	   {
            		   // Example: fixes stamped 10000 ms and 10750 ms give 0.75 seconds.
            		   mLastTimeDiff = (mLastLocation.getTime() - mPrevLocation.getTime()) / 1000.0;
            	   }
            	   
        		   // hasGPSFix is always reported as true.
        		   if(mDelegate != null)
        			   mDelegate.locationUpdate(mLastLocation, d, true, mLastTimeDiff);
    		   }    		   
           }
    	   
    	   @Override
    	   public void onLocationAvailability(LocationAvailability locationAvailability) {
    	       super.onLocationAvailability(locationAvailability);
    	   }
        };
	}
	
    /**
     * Request code for the settings resolution dialog; the Activity's result for that dialog comes
     * back with this value.
     */
    public static final int REQUEST_CHECK_SETTINGS = Math.abs(EvledexLocationListener.class.hashCode());


    public void init()
    {
        // Check GPS is enabled
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        Task<LocationSettingsResponse> task = LocationServices.getSettingsClient(mContext).checkLocationSettings(builder.build());

        task.addOnSuccessListener(mActivity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {
                // GPS is enabled, start location updates
            	startLocationUpdates();
            }
        });


        task.addOnFailureListener(mActivity, new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failures that cannot be resolved are ignored, so updates never start from this
                // path.
                if (e instanceof ResolvableApiException) {

                    // Location settings are not satisfied, but this can be fixed by showing the user a dialog.
                    try {
                        // Show the dialog by calling startResolutionForResult().
                        ResolvableApiException resolvable = (ResolvableApiException) e;
                        resolvable.startResolutionForResult(mActivity, REQUEST_CHECK_SETTINGS);
                    } catch (IntentSender.SendIntentException sendEx) {
                        // Ignore the error.
                    }
                }
            }
        });
    }    
    
    public void gpsEnablePromptCancelled()
    {
    	// Try again in 30 seconds
    	mHandler.postDelayed(new Runnable() {
			@Override
			public void run()
			{
				// Skips the retry if updates were started in the meantime.
				if(!mHasStartedLocationUpdates)
				{
					init();
				}
			}
		}, 30 * 1000);
    }
    
	@SuppressLint("MissingPermission")
	public void startLocationUpdates()
    {
		// Keeps the callback from being registered twice.
		if(mHasStartedLocationUpdates)
			return;
		
        // Either fine or coarse permission is enough. If neither is granted the flag stays false,
        // so a later call can try again.
        if(mActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        	|| mActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
        {
            // Fixes are delivered on the main thread.
            fusedLocationClient.requestLocationUpdates(mLocationRequest, mLocationCallback, Looper.getMainLooper());
        
            mHasStartedLocationUpdates = true;
        }
    }
	
	public void stopLocationUpdates()
	{
		if(mHasStartedLocationUpdates)
		{
            fusedLocationClient.removeLocationUpdates(mLocationCallback);			
		}
	}
	
	public Location getCurrentBestLocation()
	{
		return mLastLocation;
	}
	
	public double getLastTimeDiff()
	{
		return mLastTimeDiff;
	}
}
