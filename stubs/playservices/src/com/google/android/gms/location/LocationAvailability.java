// Stand-in for Google Play services' com.google.android.gms.location.LocationAvailability: whether
// the GPS provider behind FusedLocationProviderClient is enabled.
package com.google.android.gms.location;

public final class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    public boolean isLocationAvailable() {
        return available;
    }
}
