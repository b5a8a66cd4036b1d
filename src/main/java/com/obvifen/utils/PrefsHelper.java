/*
 * Stores and reads small app settings and session values in Android SharedPreferences, with one
 * static getter or setter per value. Each method opens a named preferences file through
 * LienBaseApplication's application context, so no method uses its Context argument. Setters write
 * with commit(), which blocks until the value is saved and returns a result that is dropped here.
 * Several values share one file, such as the login flag, token and deadline in sp_login. A getter
 * returns its default until the matching setter has run.
 */
package com.obvifen.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.obvifen.ui.component.LienBaseApplication;

public class PrefsHelper {
    /**
     * Reads report_show from the report file; it is false until setReportShown stores true.
     */
    public static boolean isReportShown(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("report", Context.MODE_PRIVATE);
        return sp.getBoolean("report_show", false);
    }
    /**
     * Reads the VIP flag in vip_state that setVip writes; it is false when never set.
     */
    public static boolean isVip(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("vip_state", Context.MODE_PRIVATE);
        return sp.getBoolean("VIP", false);
    }
    /**
     * Reads key user in the user_state file, which setUserState writes.
     */
    public static boolean isUserState(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("user_state", Context.MODE_PRIVATE);
        return sp.getBoolean("user", false);
    }
    /**
     * Uses the same key user as isUserState but in the forceUpdate file, so the two flags are
     * independent.
     */
    public static boolean isForceUpdate(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("forceUpdate", Context.MODE_PRIVATE);
        return sp.getBoolean("user", false);
    }
    /**
     * Writes Number to UserInfo, which getUserNumber reads back; unlike most setters it takes no
     * Context.
     */
    public static void setUserNumber(String number) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        sp.edit().putString("Number",number).commit();
    }

    /**
     * Stores is_frist_register in sp_login, the same file as the login flag, token and token
     * deadline.
     */
    public static void setFirstRegisterFlag(boolean frist, Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        sp.edit().putBoolean("is_frist_register", frist).commit();
    }

    /**
     * Stores AccountId in the account_id file; getAccountId returns an empty string until this
     * runs.
     */
    public static void setAccountId(Context context,String accountId) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("account_id", Context.MODE_PRIVATE);
        sp.edit().putString("AccountId", accountId).commit();
    }

    public static void setCode(Context context,String code) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("code", Context.MODE_PRIVATE);
        sp.edit().putString("code", code).commit();
    }

    /**
     * The hasLogin flag in sp_login is false until setLoggedIn(true). It is stored apart from the
     * token, so one can change without the other.
     */
    public static boolean isLoggedIn(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        return sp.getBoolean("hasLogin", false);
    }

    /**
     * Reads the flag that setFirstRegisterFlag writes; it is false on a fresh install.
     */
    public static boolean isFirstRegister(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        return sp.getBoolean("is_frist_register", false);
    }

    /**
     * Returns an empty string, not null, when no token is saved, so callers must test for
     * emptiness.
     */
    public static String getToken(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        return sp.getString("token", "");
    }

    /**
     * userId shares the add_user file with AgentCode and is an empty string when unset.
     */
    public static String getUserId(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("add_user", Context.MODE_PRIVATE);
        return sp.getString("userId", "");
    }
    public static String getAccountId(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("account_id", Context.MODE_PRIVATE);
        return sp.getString("AccountId", "");
    }

    /**
     * Returns 100001 whenever setCode has not stored a value.
     */
    public static String getCode(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("code", Context.MODE_PRIVATE);
        return sp.getString("code", "100001");
    }

    /**
     * Returns -1 when no limit is stored, which keeps an unset limit apart from a stored zero.
     */
    public static int getLimitUserNum(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("limitUserNum", Context.MODE_PRIVATE);
        return sp.getInt("limitUserNum", -1);
    }

    /**
     * Defaults to the string 0, not an empty string as userId in the same file does.
     */
    public static String getAgentCode(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("add_user", Context.MODE_PRIVATE);
        return sp.getString("AgentCode", "0");
    }

    /**
     * Defaults to true, so a fresh install counts as a first launch until setFirstLaunch(false) is
     * called.
     */
    public static boolean isFirstLaunch(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("is_first", Context.MODE_PRIVATE);
        return sp.getBoolean("isFirst", true);
    }

    /**
     * Returns 0 when unset; the unit is whatever setTokenDeadline was given.
     */
    public static long getTokenDeadline(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        return sp.getLong("tokenDeadline", 0);
    }

    /**
     * Returns 0.5 for fHPFc in fitpatchSetting until setFitpatchFactor stores another float.
     */
    public static float getFitpatchFactor(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE);
        return sp.getFloat("fHPFc", 0.5f);
    }

    /**
     * acF0 shares the fitpatchSetting file with fHPFc and defaults to 50.
     */
    public static int getFitpatchThreshold(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE);
        return sp.getInt("acF0", 50);
    }

    /**
     * Unlike most string getters here, returns null rather than an empty string when no sign is
     * saved.
     */
    public static String getEcgSign(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("EcgSign", Context.MODE_PRIVATE);
        return sp.getString("sign", null);
    }

    /**
     * version, versionDisplay and releaseNote share the version file, and each defaults to an
     * empty string.
     */
    public static String getVersion(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("version",Context.MODE_PRIVATE);
        return sp.getString("version","");
    }
    /**
     * apkPath has its own apk_path file and is an empty string when unset.
     */
    public static String getApkPath(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("apk_path",Context.MODE_PRIVATE);
        return sp.getString("apkPath","");
    }

    public static String getVersionDisplay(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("version",Context.MODE_PRIVATE);
        return sp.getString("versionDisplay","");
    }

    public static String getReleaseNote(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("version",Context.MODE_PRIVATE);
        return sp.getString("releaseNote","");
    }

    /**
     * isShow defaults to true until setLoginShown stores a value.
     */
    public static boolean isLoginShown(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        return sp.getBoolean("isShow", true);
    }


    /**
     * The appPath file holds both firmwarePath and the isFirstInHomepage flag.
     */
    public static String getFirmwarePath(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("appPath", Context.MODE_PRIVATE);
        return sp.getString("firmwarePath", "");
    }

    /**
     * Returns false until setFirstInHomepage writes true.
     */
    public static boolean isFirstInHomepage(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("appPath", Context.MODE_PRIVATE);
        return sp.getBoolean("isFirstInHomepage", false);
    }


    /**
     * The file and the key are both spelled ble_adress exactly as stored; changing either spelling
     * would stop reading values saved earlier.
     */
    public static String getBleAddress(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("ble_adress", Context.MODE_PRIVATE);
        return sp.getString("ble_adress", "");
    }

    /**
     * ble_name has its own file and is an empty string when unset.
     */
    public static String getBleName(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("ble_name", Context.MODE_PRIVATE);
        return sp.getString("ble_name", "");
    }

    /**
     * Reads what setUserNumber writes and, like it, takes no Context.
     */
    public static String getUserNumber() {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
        return sp.getString("Number","");
    }

    /**
     * Pairs with getUserId in the add_user file.
     */
    public static void setUserId(Context context,String userId) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("add_user", Context.MODE_PRIVATE);
        sp.edit().putString("userId", userId).commit();
    }

    /**
     * Writes the isShow key that isLoginShown reads with a default of true.
     */
    public static void setLoginShown(boolean showed,Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        sp.edit().putBoolean("isShow", showed).commit();
    }

    /**
     * Stores the flag that isVip reads.
     */
    public static void setVip(Context context,boolean isVip) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("vip_state", Context.MODE_PRIVATE);
        sp.edit().putBoolean("VIP", isVip).commit();
    }

    /**
     * Stores AgentCode in add_user, replacing the 0 default of getAgentCode.
     */
    public static void setAgentCode(Context context,String agentCode) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("add_user", Context.MODE_PRIVATE);
        sp.edit().putString("AgentCode", agentCode).commit();
    }

    /**
     * Saving a sign makes getEcgSign return it instead of null.
     */
    public static void setEcgSign(Context context,String sign) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("EcgSign", Context.MODE_PRIVATE);
        sp.edit().putString("sign", sign).commit();
    }

    public static void setVersion(Context context, String version) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("version",Context.MODE_PRIVATE);
        sp.edit().putString("version",version).commit();
    }

    public static void setApkPath(Context context, String path) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("apk_path",Context.MODE_PRIVATE);
        sp.edit().putString("apkPath",path).commit();
    }

    public static void setVersionDisplay(Context context, String versionDisplay) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("version",Context.MODE_PRIVATE);
        sp.edit().putString("versionDisplay",versionDisplay).commit();
    }

    public static void setReleaseNote(Context context, String releaseNote) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("version",Context.MODE_PRIVATE);
        sp.edit().putString("releaseNote",releaseNote).commit();
    }

    /**
     * Writes into the appPath file that also holds isFirstInHomepage, leaving that flag unchanged.
     */
    public static void setFirmwarePath(Context context, String firmwarePath) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("appPath", Context.MODE_PRIVATE);
        sp.edit().putString("firmwarePath", firmwarePath).commit();
    }

    /**
     * Writes the same ble_adress file and key that getBleAddress reads.
     */
    public static void setBleAddress(Context context, String ble_adress) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("ble_adress", Context.MODE_PRIVATE);
        sp.edit().putString("ble_adress", ble_adress).commit();
    }
    public static void setBleName(Context context, String ble_name) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("ble_name", Context.MODE_PRIVATE);
        sp.edit().putString("ble_name", ble_name).commit();
    }


    /**
     * Overrides the fixed class-name string that getBleConfig returns while nothing is saved.
     */
    public static void setBleConfig(Context context, String bleConfig) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("BleConfig", Context.MODE_PRIVATE);
        sp.edit().putString("BleConfig", bleConfig).commit();
    }

    /**
     * Writes hasLogin only; the token and deadline stored in sp_login stay as they are.
     */
    public static void setLoggedIn(boolean loginState,Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        sp.edit().putBoolean("hasLogin",loginState).commit();
    }

    /**
     * Stores acF0, which getFitpatchThreshold reads with a default of 50.
     */
    public static void setFitpatchThreshold(Context context, int threshold) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE);
        sp.edit().putInt("acF0", threshold).commit();
    }

    /**
     * Writes the report_show flag that isReportShown reads.
     */
    public static void setReportShown(Context context, boolean showed) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("report",Context.MODE_PRIVATE);
        sp.edit().putBoolean("report_show",showed).commit();
    }

    /**
     * Returns -1 when no send time has been saved.
     */
    public static long getSendPackTime() {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("SendPackTime",Context.MODE_PRIVATE);
        return sp.getLong("time", -1);
    }

    /**
     * Writes key user in user_state, which is separate from the same key in the forceUpdate file.
     */
    public static void setUserState(Context context, boolean showed) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("user_state",Context.MODE_PRIVATE);
        sp.edit().putBoolean("user",showed).commit();
    }

    /**
     * Writes key user in the forceUpdate file, which is separate from the same key in user_state.
     */
    public static void setForceUpdate(Context context, boolean showed) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("forceUpdate",Context.MODE_PRIVATE);
        sp.edit().putBoolean("user",showed).commit();
    }

    /**
     * Stores the pace flag, which isPace reads with a default of false.
     */
    public static void setPace(Context context, boolean pace) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("pace",Context.MODE_PRIVATE);
        sp.edit().putBoolean("pace",pace).commit();
    }

    public static boolean isPace(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("pace",Context.MODE_PRIVATE);
        return sp.getBoolean("pace",false);
    }

    /**
     * Url in ShopUrl is an empty string until setShopUrl runs.
     */
    public static String getShopUrl() {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("ShopUrl",Context.MODE_PRIVATE);
        return sp.getString("Url", "");
    }

    public static void setBleNewVersion(Context context, boolean state) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE);
        sp.edit().putBoolean("BleNewVersion", state).commit();
    }

    /**
     * Replaces the token in sp_login without touching hasLogin or tokenDeadline.
     */
    public static void setToken(Context context, String token) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        sp.edit().putString("token", token).commit();
    }

    public static void setFirstInHomepage(Context context, boolean firstIn) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("appPath", Context.MODE_PRIVATE);
        sp.edit().putBoolean("isFirstInHomepage", firstIn).commit();
    }

    /**
     * model shares MeasureState with the state flag read by isMeasuring, and returns 0 when unset.
     */
    public static int getMeasureModel() {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("MeasureState",Context.MODE_PRIVATE);
        return sp.getInt("model",0);
    }

    public static void setShopUrl(String url) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("ShopUrl",Context.MODE_PRIVATE);
        sp.edit().putString("Url",url).commit();
    }

    /**
     * Version in FirmwareVersion is an empty string when unset.
     */
    public static String getFirmwareVersion() {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("FirmwareVersion",Context.MODE_PRIVATE);
        return sp.getString("Version", "");
    }

    /**
     * The time is kept as a string and is empty until setNotifyTime runs.
     */
    public static String getNotifyTime() {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("NotifyTime",Context.MODE_PRIVATE);
        return sp.getString("Time", "");
    }

    /**
     * Returns -1 when no user id is stored.
     */
    public static long getNotifyUserId() {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("NotifyUser",Context.MODE_PRIVATE);
        return sp.getLong("UserId", -1);
    }

    /**
     * Stores the flag that isTutorialsShown reads.
     */
    public static void setTutorialsShown(Context context, boolean isShown) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("Tutorials",Context.MODE_PRIVATE);
        sp.edit().putBoolean("Tutorials", isShown).commit();
    }

    /**
     * The stored value replaces the -1 default of getLimitUserNum.
     */
    public static void setLimitUserNum(Context context, int limitUserNum) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("limitUserNum", Context.MODE_PRIVATE);
        sp.edit().putInt("limitUserNum", limitUserNum).commit();
    }

    /**
     * The state flag in MeasureState defaults to false and is independent of the model value in
     * the same file.
     */
    public static boolean isMeasuring() {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("MeasureState",Context.MODE_PRIVATE);
        return sp.getBoolean("state",false);
    }

    public static void setNotifyTime(String time) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("NotifyTime",Context.MODE_PRIVATE);
        sp.edit().putString("Time",time).commit();
    }

    /**
     * When nothing is saved, returns a fixed fully qualified class name as the default.
     */
    public static String getBleConfig(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("BleConfig", Context.MODE_PRIVATE);
        return sp.getString("BleConfig", "com.norvotix.sdk.ui.activity.NorvoTixLienReportsListActivity");
    }

    /**
     * Storing false ends the first-launch state that isFirstLaunch reports by default.
     */
    public static void setFirstLaunch(Context context, boolean isFirst) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("is_first", Context.MODE_PRIVATE);
        sp.edit().putBoolean("isFirst", isFirst).commit();
    }

    /**
     * Stores Version in FirmwareVersion, which getFirmwareVersion reads.
     */
    public static void setFirmwareVersion(String version) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("FirmwareVersion",Context.MODE_PRIVATE);
        sp.edit().putString("Version",version).commit();
    }

    /**
     * Returns false until setBleNewVersion stores true.
     */
    public static boolean isBleNewVersion(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("BleNewVersion", Context.MODE_PRIVATE);
        return sp.getBoolean("BleNewVersion", false);
    }

    /**
     * Stored next to the token in sp_login; getTokenDeadline returns 0 before this runs.
     */
    public static void setTokenDeadline(Context context, long tokenDeadline) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("sp_login", Context.MODE_PRIVATE);
        sp.edit().putLong("tokenDeadline", tokenDeadline).commit();
    }

    /**
     * Stored as a long; getNotifyUserId gives -1 when unset.
     */
    public static void setNotifyUserId(long userId) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("NotifyUser",Context.MODE_PRIVATE);
        sp.edit().putLong("UserId",userId).commit();
    }

    /**
     * Replaces the 0.5 default that getFitpatchFactor returns.
     */
    public static void setFitpatchFactor(Context context, float factor) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("fitpatchSetting", Context.MODE_PRIVATE);
        sp.edit().putFloat("fHPFc", factor).commit();
    }

    /**
     * Returns false until setTutorialsShown stores true.
     */
    public static boolean isTutorialsShown(Context context) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("Tutorials",Context.MODE_PRIVATE);
        return sp.getBoolean("Tutorials", false);
    }

    /**
     * Writes state only; the model value in MeasureState is kept.
     */
    public static void setMeasuring(boolean isMeasure) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("MeasureState",Context.MODE_PRIVATE);
        sp.edit().putBoolean("state",isMeasure).commit();
    }

    /**
     * Writes model only; the state flag in the same file is kept.
     */
    public static void setMeasureModel(int isMeasureModel) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("MeasureState",Context.MODE_PRIVATE);
        sp.edit().putInt("model",isMeasureModel).commit();
    }

    /**
     * Replaces the -1 default of getSendPackTime.
     */
    public static void setSendPackTime(long time) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("SendPackTime",Context.MODE_PRIVATE);
        sp.edit().putLong("time",time).commit();
    }

    /**
     * Stores the connection flag in its own BleConnected file.
     */
    public static void setConnected(Context context, boolean connected) {
        SharedPreferences sp = LienBaseApplication.getApplicationContext().getSharedPreferences("BleConnected", Context.MODE_PRIVATE);
        sp.edit().putBoolean("connected", connected).commit();
    }
}
