// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest: the
// parameters the app sets; FusedLocationProviderClient reads the interval.
package com.google.android.gms.location;

/**
 * Setters take any value, unlike the library's, which throw IllegalArgumentException on a negative
 * interval or unknown priority.
 */
public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = 600000;
    private int priority = 102;

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
