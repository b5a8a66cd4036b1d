/*
 * Reads the last known device location into single-element arrays, preferring GPS over network,
 * then registers a LocationUpdateListener given this helper. getLatitude and getLongitude return
 * whatever the arrays hold, which is 0 before any fix is stored.
 */
package com.obvifen.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.util.List;

public class LocationHelper {
    private Context context;
    /**
     * One-element final arrays whose contents stay writable from same-package code, since these
     * fields aren't private.
     */
    final double[] latitudes = new double[1];
    final double[] longitudes = new double[1];

    public LocationHelper(Context context) {
        this.context = context;
    }

    public double getLatitude() {
        return latitudes[0];
    }

    public double getLongitude() {
        return longitudes[0];
    }

    public void updateLocation() {
        //1.获取位置管理器
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        //2.获取位置提供器，GPS或是NetWork
        List<String> providers = locationManager.getProviders(true);
        String locationProvider;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            //如果是GPS
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            //如果是Network
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            // With no enabled provider, the previous coordinates are left unchanged and no updates
            // are requested.
            Toast.makeText(context, "没有位置提供器可供使用", Toast.LENGTH_LONG).show();
            return;
        }

        // Either fine or coarse permission is enough; with neither, the method returns silently.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager
                .PERMISSION_GRANTED) {
            return;
        }


        // Reads the cached fix; afterwards, updates are requested at most every 5000 ms or 1 m of
        // movement, and each call registers another listener.
        Location location = locationManager.getLastKnownLocation(locationProvider);
        // A missing or mock fix resets both coordinates to 0.
        if (location != null && !location.isFromMockProvider()) {
            //不为空且不为模拟位置时,记录经纬度
            latitudes[0] = location.getLatitude();
            longitudes[0] = location.getLongitude();


        } else {
            latitudes[0] = 0;
            longitudes[0] = 0;
        }
        //监视地理位置变化
        locationManager.requestLocationUpdates(locationProvider, 5000L, 1, new LocationUpdateListener(this));
    }


}
