// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (the
// play-services-location AAR, which needs the Play services app): the entry points the app calls.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }
}
