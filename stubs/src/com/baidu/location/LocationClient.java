// Stand-in for the Baidu location SDK's LocationClient (com.baidu.location; no build of the SDK
// runs on the JVM). It reports the fixes Android's LocationManager gives: after start() the last
// known fix at once, then updates every scanSpan ms from the GPS provider (when setOpenGps) and
// the network provider. Without location permission or any provider, listeners get one
// BDLocation of TypeCriteriaException.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final LocationListener androidListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            report(new BDLocation(location));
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
    };

    public LocationClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (manager != null) {
            // Fixes come only from Android's GPS and network providers, unlike Baidu's SDK, which
            // also locates through its own servers. GPS is asked for only when setOpenGps(true)
            // was given and the provider is on.
            if (option.openGps && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                providers.add(LocationManager.GPS_PROVIDER);
            }
            if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                    && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                providers.add(LocationManager.NETWORK_PROVIDER);
            }
        }
        if (providers.isEmpty()) {
            reportLater(new BDLocation(BDLocation.TypeCriteriaException));
            return;
        }
        try {
            Location last = null;
            for (String provider : providers) {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                if (option.scanSpan >= 1000) {
                    manager.requestLocationUpdates(provider, option.scanSpan, 0, androidListener, Looper.getMainLooper());
                } else {
                    manager.requestSingleUpdate(provider, androidListener, Looper.getMainLooper());
                }
            }
            if (last != null) {
                reportLater(new BDLocation(last));
            }
        } catch (SecurityException e) {
            manager.removeUpdates(androidListener);
            reportLater(new BDLocation(BDLocation.TypeCriteriaException));
        }
    }

    public void stop() {
        if (!started) {
            return;
        }
        started = false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) {
            manager.removeUpdates(androidListener);
        }
    }

    /** The stand-in runs no foreground notification, so there is nothing to turn off. */
    public void disableLocInForeground(boolean removeNotification) {
    }

    private void reportLater(final BDLocation location) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (started) {
                    report(location);
                }
            }
        });
    }

    private void report(BDLocation location) {
        for (BDAbstractLocationListener listener : new ArrayList<>(listeners)) {
            listener.onReceiveLocation(location);
        }
    }
}
