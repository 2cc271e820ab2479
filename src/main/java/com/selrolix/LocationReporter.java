package com.selrolix;

import android.location.Location;

/**
 * Hands every indoor fix to the location service as the last known location, which the server
 * handshake and the nearest-buildings request read.
 */
final class LocationReporter {
    private static LocationReporter instance;

    static synchronized LocationReporter getInstance() {
        if (instance == null) {
            instance = new LocationReporter();
        }
        return instance;
    }

    final void report(double latitude, double longitude) {
        Location location = new Location("selrolix");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        SelrolixSdk.storage.lastLocation = location;
    }
}
