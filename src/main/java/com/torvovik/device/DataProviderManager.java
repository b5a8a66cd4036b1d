/*
 * Process-wide registry that gives each device its own DataProvider, creating it on first request
 * and clearing and dropping it on removal. Providers are keyed by the device's hashCode, so two
 * devices with equal hash codes share one provider.
 */
package com.torvovik.device;

import android.util.SparseArray;

import androidx.annotation.NonNull;

class DataProviderManager {
    private static DataProviderManager instance;
    private final SparseArray<DataProvider> mManager = new SparseArray<>();

    private DataProviderManager() {
    }

    public static DataProviderManager getInstance() {
        if (instance == null) {
            synchronized (DataProviderManager.class) {
                if (instance == null) {
                    instance = new DataProviderManager();
                }
            }
        }
        return instance;
    }

    @NonNull
    public DataProvider getDataProvider(TorvovikDevice torvovikDevice) {
        DataProvider dataProvider = mManager.get(torvovikDevice.hashCode());
        if (dataProvider == null) {
            dataProvider = new DataProvider();
            mManager.put(torvovikDevice.hashCode(), dataProvider);
        }
        return dataProvider;
    }


    /**
     * Empties the provider's listeners and collections before dropping it, so a caller still
     * holding that provider sees empty state; an unknown device changes nothing.
     */
    public void remove(@NonNull TorvovikDevice torvovikDevice) {
        DataProvider dataProvider = mManager.get(torvovikDevice.hashCode());
        if (dataProvider != null) {
            dataProvider.clearListener();
            dataProvider.clearData();
        }
        mManager.remove(torvovikDevice.hashCode());
    }

}
