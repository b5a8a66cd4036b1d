/*
 * Classifies the phone's active data connection. All public methods go through activeNetwork, so a
 * missing ConnectivityManager or no active network counts as no connection. networkType turns the
 * active network into a code from 0 to 4, and the Context overload of getNetworkType spells that
 * code out as text. The parameterless methods use the application context.
 */
package com.obvifen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.obvifen.ui.component.LienBaseApplication;

/**
 * The phone's data connection.
 */
public class NetworkUtils {

    /**
     * Returns null when the connectivity service is unavailable or no network is active, and the
     * callers treat both cases as disconnected.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = activeNetwork(LienBaseApplication.getApplicationContext());
        return info != null && info.isConnected();
    }

    /** 0 none, 1 Wi-Fi, 2/3/4 a 2G/3G/4G mobile network. */
    public static int getNetworkType() {
        return networkType(LienBaseApplication.getApplicationContext());
    }

    private static int networkType(Context context) {
        NetworkInfo info = activeNetwork(context);
        if (info == null || !info.isConnected()) {
            return 0;
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return 1;
        }
        // Any mobile subtype not listed here falls to the default and is reported as 3G, including
        // subtypes this switch does not know.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return 2;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return 4;
            default:
                return 3;
        }
    }

    /** The same classification as text for the record sent to the server: NONE, WIFI, 2G, 3G, 4G. */
    public static String getNetworkType(Context context) {
        int type = networkType(context);
        switch (type) {
            case 0:
                return "NONE";
            case 1:
                return "WIFI";
            default:
                // Codes 2 to 4 become "2G" to "4G"; for example, an LTE network gives 4 and so
                // "4G".
                return type + "G";
        }
    }

    /** Name of the active network's kind (e.g. "WIFI", "MOBILE"); "" without a network. */
    public static String getNetworkName(Context context) {
        NetworkInfo info = activeNetwork(context);
        return info == null ? "" : info.getTypeName();
    }
}
