// Stand-in for Google Play services' com.google.android.gms.location.LocationCallback: the two
// callbacks FusedLocationProviderClient calls.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }

    public void onLocationAvailability(LocationAvailability availability) {
    }
}
