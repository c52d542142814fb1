// Stand-in for Google Play services' com.google.android.gms.location.LocationAvailability: handed to
// LocationCallback.onLocationAvailability when the GPS provider behind FusedLocationProviderClient is
// enabled or disabled (the app reads none of its members).
package com.google.android.gms.location;

public final class LocationAvailability {
}
