/*
 * Wraps WifiManager and ConnectivityManager behind a lazily created single instance that keeps the
 * application context of the first caller. Saved networks are matched by SSID after removing the
 * double quotes Android stores around them. connectToScanResult ties the other methods together.
 * It guesses the security type from the scan's capabilities, then reuses a saved configuration or
 * builds one with createWifiConfiguration and registers it with addNetwork. Finally it hands the
 * SSID to connectToNetwork to enable and reconnect.
 */
package com.obvifen.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Iterator;
import java.util.List;

/**
 * Wifi utils
 */
public class WiFiHelper {
    public static final String TAG = "WiFiHelper";

    /**
     * Security type codes. connectToScanResult produces 0 to 3, and createWifiConfiguration has
     * setup branches for 0, 1 and 2 (open, WPA and WEP).
     */
    private static final int TYPE_OPEN = 0;
    private static final int TYPE_WPA = 1;
    private static final int TYPE_WEP = 2;
    private static final int TYPE_WPA2 = 3;

    private Context context;

    private WifiManager wifiManager;
    /**
     * Created once by getInstance; later calls return it even when a different Context is passed.
     */
    private static WiFiHelper instance;
    private WifiInfo connectionInfo;

    public static WiFiHelper getInstance(Context context) {
        if (instance == null) {
            instance = new WiFiHelper(context);
        }
        return instance;
    }

    private WiFiHelper(Context context) {
        // Only the application context is kept, so the instance does not hold on to an Activity.
        this.context = context.getApplicationContext();
        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * 判断Wifi是否连接
     *
     * @return
     */
    public boolean isWifiConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Looks only at the Wi-Fi network type, regardless of which network is currently active.
        NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return networkInfo.isConnected();
    }

    /**
     * 判断当前网络是否可用
     *
     * @return
     */
    public boolean isNetworkConnected() {

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // True only when some network is active and connected, whatever its type.
        if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * 扫描可用网络
     */
    public List<ScanResult> scanWifiNetworks() {
        // startScan only requests a scan. getScanResults returns the latest results the system
        // holds, which may come from an earlier scan.
        wifiManager.startScan();
        List<ScanResult> results = wifiManager.getScanResults();
        Iterator<ScanResult> iterator = results.iterator();
        while (iterator.hasNext()) {
            ScanResult result = iterator.next();
            Log.d(TAG, "扫描wifi结果: " + result.SSID + "  RSSI:" + result.level);

            // Results with an empty SSID are dropped through the iterator, which can remove during
            // the loop without a ConcurrentModificationException.
            if (TextUtils.isEmpty(result.SSID)) {
                iterator.remove();
            }
        }
        return results;
    }

    public boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    public boolean setWifiEnabled(boolean enabled) {
        return wifiManager.setWifiEnabled(enabled);
    }

    /**
     * 扫描指定ssid
     *
     * @param ssid
     * @return
     */
    public ScanResult getScanResultBySsid(String ssid) {
        boolean scan = wifiManager.startScan();
        Log.i(TAG, "Scan " + scan);

        try {
            // Waits 2000 ms for the requested scan to fill results. This blocks the calling
            // thread, so the method belongs off the main thread.
            Thread.sleep(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        ScanResult s = null;
        List<ScanResult> results = wifiManager.getScanResults();
        for (ScanResult result : results) {
            // Quotes are removed before comparing, so ssid should be passed without them. The
            // first match is returned, otherwise null.
            String sid = result.SSID.replace("\"", "");
            if (sid.equals(ssid)) {
                Log.e(TAG, "扫描wifi结果: " + result.SSID + "  RSSI:" + result.level);
                s = result;
                break;
            }
        }
        return s;
    }

    public boolean isConnectedTo(String ssid) {
        // Placeholder kept when the current networkId matches no saved configuration, so the
        // result is then false for any other ssid.
        String preConnectedSSID = "UnKnow";

        // getNetworkId returns -1 when no network is connected; then the loop finds no entry and
        // the result is false.
        int networkId = wifiManager.getConnectionInfo().getNetworkId();


        // getConfiguredNetworks can return null, e.g. while Wi-Fi is off; that counts as not
        // connected.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return false;
        }
        for (WifiConfiguration configuredWifi : configuredNetworks) {
            if (configuredWifi.networkId == networkId) {
                preConnectedSSID = configuredWifi.SSID.replace("\"", "");
                Log.i(TAG, "connected ssid=" + preConnectedSSID);
                break;
            }
        }

        return !TextUtils.isEmpty(preConnectedSSID) && preConnectedSSID.equals(ssid);
    }

    public WifiConfiguration getWifiConfigurationBySsid(String ssid) {
        // Returns the first saved configuration whose unquoted SSID equals ssid, or null when none
        // matches or the list is null.
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        WifiConfiguration cfg = null;
        if (configuredNetworks != null) {
            if (configuredNetworks.size() > 0) {
                String s;
                for (WifiConfiguration wifiConPara : configuredNetworks) {
                    s = wifiConPara.SSID.replace("\"", "");
                    if (s.equals(ssid)) {
                        Log.i(TAG, wifiConPara.SSID + "  " + "isWifiConfigurationExists " + s);
                        cfg = wifiConPara;
                        break;
                    }
                }
            }
        }
        return cfg;
    }

    public boolean connectToNetwork(String ssid) {
        WifiConfiguration wcfg;
        boolean result = false;
        List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
        if (configuredNetworks == null) {
            return false;
        }
        for (WifiConfiguration wifiConPara : configuredNetworks) {
            String s = wifiConPara.SSID.replace("\"", "");
            Log.i(TAG, wifiConPara.SSID + "  " + "connect " + s);
            if (!TextUtils.isEmpty(s)) {
                if (s.equals(ssid)) {
                    wcfg = wifiConPara;
                    // Only the first saved entry with this SSID is used. enableNetwork with true
                    // disables the other saved networks so the system picks this one, and
                    // reconnect then starts the join. Success means both of those calls returned
                    // true; the disconnect result is only logged.
                    boolean d = wifiManager.disconnect();
                    boolean e = wifiManager.enableNetwork(wcfg.networkId, true);
                    boolean r = wifiManager.reconnect();
                    Log.d(TAG, s + " ," + "networkId=" + wcfg.networkId + ",d = " + d + ",e = " + e + ",r = " + r);
                    result = e && r;
                    return result;
                }
            }
        }
        return false;
    }


    public WifiConfiguration createWifiConfiguration(String ssid, String password, int type) {
        //初始化 wifiConFig 为 WifiConfiguration() 类型
        WifiConfiguration wifiConfiguration = new WifiConfiguration();
        // All algorithm sets are cleared first, so only the bits set by the chosen branch apply.
        // The SSID is then wrapped in double quotes, the form Android expects for a text SSID.
        wifiConfiguration.allowedAuthAlgorithms.clear();
        wifiConfiguration.allowedGroupCiphers.clear();
        wifiConfiguration.allowedKeyManagement.clear();
        wifiConfiguration.allowedPairwiseCiphers.clear();
        wifiConfiguration.allowedProtocols.clear();
        //指定对应的SSID
        wifiConfiguration.SSID = "\"" + ssid + "\"";

        // Each branch sets hiddenSSID, so the device also probes for a network that does not
        // broadcast its name. In the WPA branch, the quoted preSharedKey is read as a text
        // passphrase. For type 3, no branch runs and only the SSID is set.
        if (type == TYPE_OPEN) {
            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.wepKeys[0] = "";
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        //如果有密码的话，并且是WPA加密的话
        if (type == TYPE_WPA) {
            //preSharedKey ——连接密码
            wifiConfiguration.preSharedKey = "\"" + password + "\"";

            wifiConfiguration.hiddenSSID = true;
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
            wifiConfiguration.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
            wifiConfiguration.allowedProtocols.set(WifiConfiguration.Protocol.RSN);

            wifiConfiguration.status = WifiConfiguration.Status.ENABLED;
        }
        if (type == TYPE_WEP) {

            wifiConfiguration.hiddenSSID = true;

            // Key slot 0 gets the quoted text key, and wepTxKeyIndex 0 selects that slot for
            // sending.
            wifiConfiguration.wepKeys[0] = "\"" + password + "\"";
            wifiConfiguration.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);

            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            wifiConfiguration.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);

            wifiConfiguration.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            wifiConfiguration.wepTxKeyIndex = 0;
        }
        return wifiConfiguration;
    }

    /**
     * 添加网络配置并启用
     */
    public int addNetwork(WifiConfiguration wfc) {
        // addNetwork returns -1 when the system rejects the configuration, and the id is returned
        // as is. enableNetwork(id, true) disables the other saved networks before reassociate
        // reconnects.
        int id = wifiManager.addNetwork(wfc);
        boolean n = wifiManager.enableNetwork(id, true);
        wifiManager.reassociate();
        Log.i(TAG, "添加成功？ " + n + " " + id);
        return id;
    }


    /**
     * scanResult 连接
     *
     * @param scanResult
     * @param pwd
     * @return
     */
    public boolean connectToScanResult(ScanResult scanResult, String pwd) {
        int mPasswordType = 0;
        if (scanResult != null) {
            // Checked in this order, a capabilities string containing WPA2 also contains WPA and
            // takes the first branch, giving type 1. No match leaves 0, which is set up as open.
            if (scanResult.capabilities.contains("WPA")
                    || scanResult.capabilities.contains("wpa")) {
                mPasswordType = 1;
            } else if (scanResult.capabilities.contains("WEP")
                    || scanResult.capabilities.contains("wep")) {
                mPasswordType = 2;
            } else if (scanResult.capabilities.contains("WPA2")
                    || scanResult.capabilities.contains("wpa2")) {
                mPasswordType = 3;
            }

        }
        // A null scanResult cannot be connected to.
        if (scanResult == null) {
            return false;
        }
        String mSSID = scanResult.SSID;
        Log.d(TAG, "连接底座WiFi " + mSSID + ",password_type " + mPasswordType);

        //判断Wifi设备列表中是否已经存在 WFC
        WifiConfiguration existWfc = getWifiConfigurationBySsid(mSSID);
        // mSSID comes from the scan without quotes, matching the unquoted form
        // getWifiConfigurationBySsid compares against.
        int addResultNetworkId = -1;
        // A saved configuration is reused as is, so pwd is ignored for it and addResultNetworkId
        // stays -1 in the log.
        if (existWfc == null) {
            //创建Wifi配置
            WifiConfiguration wfc = createWifiConfiguration(scanResult.SSID, pwd, mPasswordType);
            //Wifi设备列表中添加该WFC
            addResultNetworkId = addNetwork(wfc);
        }
        // connectToNetwork then connects by SSID through the saved list, which now holds either
        // the old entry or the one just added.
        Log.i(TAG, "添加的WiFi " + addResultNetworkId);

        //选取Wifi列表中该热点并连接
        boolean connected = connectToNetwork(mSSID);
        Log.i(TAG, "连接成功 " + connected);
        return connected;
    }

}
