/*
 * Writes each location the provider reports into the helper's first latitude and longitude slots.
 * Status changes and providers being switched on or off are ignored.
 */
package com.obvifen.utils;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Keeps the helper's coordinates up to date with each location the provider reports.
 */
class LocationUpdateListener implements LocationListener {

    final LocationHelper helper;

    LocationUpdateListener(LocationHelper helper) {
        this.helper = helper;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null location leaves the coordinates stored earlier in place.
        if (location != null) {
            helper.latitudes[0] = location.getLatitude();
            helper.longitudes[0] = location.getLongitude();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

}
