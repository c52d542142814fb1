// Stand-in for Google Play services' com.google.android.gms.location.LocationSettingsResponse: the
// result of a settings check that succeeded (the app reads nothing from it).
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
