// Stand-in for Google Play services' com.google.android.gms.location.SettingsClient: the location
// settings check, which always succeeds here (the host has no settings dialog to resolve).
package com.google.android.gms.location;

import com.google.android.gms.tasks.Task;

public class SettingsClient {
    SettingsClient() {
    }

    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        return new Task<>(new LocationSettingsResponse(), null);
    }
}
