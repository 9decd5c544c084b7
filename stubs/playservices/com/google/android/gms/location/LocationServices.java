// Stand-in for Google Play services' location client, which needs Play services (and the Play
// Store) on the device and cannot be had here. Only the members that the app calls; see the README.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * The location service: API is what a client is built with, FusedLocationApi answers the device's
 * last known location.
 */
public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocation FusedLocationApi = new FusedLocation();

    public static class FusedLocation {
        /**
         * The newest last known location over the device's enabled providers (Android's
         * LocationManager), or null when there is none.
         */
        public Location getLastLocation(GoogleApiClient client) {
            LocationManager manager = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            Location newest = null;
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
            return newest;
        }
    }
}
