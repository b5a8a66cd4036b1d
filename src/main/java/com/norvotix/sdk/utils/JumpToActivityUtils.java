/*
 * Static entry points the host app calls into the SDK: unbinding the Bluetooth device, storing the
 * page class to open after a successful Bluetooth setup, logging the account out, and opening an
 * SDK page for a user. The page-opening methods first give the SDK's application holder the
 * caller's context. They then hand off to LienUserInformationUtils, which resolves the account and
 * navigates asynchronously.
 */
package com.norvotix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.norvotix.sdk.interfaces.NorvoTixRequestCallback;
import com.obvifen.ble.BleManager2;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;

public class JumpToActivityUtils {
    public static final String TAG = "JumpToActivityUtils";

    public static void cancelBindDevice() {
        // Order: disconnect, stop polling, then blank the saved address and name, so afterwards no
        // device is stored.
        BleManager2.getInstance().disconnectBle();
        //不在重连服务
        BleManager2.getInstance().stopPolling();
        PrefsHelper.setBleAddress(LienBaseApplication.getApplicationContext(), "");
        PrefsHelper.setBleName(LienBaseApplication.getApplicationContext(), "");
    }

    //设置蓝牙配置成功需要跳转的activity
    public static void setBleConfigSuccessJumpClassName(String bleConfigSuccessJumpClassName) {

        // Null or empty names are ignored, and any value stored earlier stays in place.
        if(TextUtils.isEmpty(bleConfigSuccessJumpClassName)) {
            return;
        }
        PrefsHelper.setBleConfig(LienBaseApplication.getApplicationContext(), bleConfigSuccessJumpClassName);
    }

    public static void goLienExitLoginUser() {
        // Blanking the account id makes the next getUserAccountID call go through doGetAllInfo
        // again before it opens a page.
        PrefsHelper.setAccountId(LienBaseApplication.getApplicationContext(), "");
    }

    /**
     * 按activityType跳转到对应的Lien页面
     */
    public static void goLienActivity(Context context, String accountCode, String childCode, String name
    , ACTIVITY_TYPE activityType, String cls, NorvoTixRequestCallback<String> norvoTixRequestCallback) {
        // In a host app the application class is the host's: the SDK's holder gets its context here.
        LienBaseApplication.init(context);
        LienUserInformationUtils.getUserAccountID(context, accountCode, childCode, name, activityType, cls, norvoTixRequestCallback);
    }

    /**
     * 跳转到LienReportDetailActivity
     */
    public static void goLienReportDetailActivity(Context context, String accountCode, String childCode, String name ,int eCGID,NorvoTixRequestCallback<String> norvoTixRequestCallback) {
        LienBaseApplication.init(context);
        // The report id travels through the account steps to the detail page; the jump class name
        // is empty because that page takes none.
        LienUserInformationUtils.getUserAccountID(context, accountCode, childCode, name, ACTIVITY_TYPE.LIEN_REPORT_DETAIL_ACTIVTITY, "", eCGID, norvoTixRequestCallback);
    }

    public enum ACTIVITY_TYPE {
        LIEN_MAIN_ACTIVITY,
        LIEN_REPORT_ACTIVTITY,
        LIEN_REPORT_DETAIL_ACTIVTITY,
        LIEN_BIND_DEVICE_ACTIVITY,
    }
}
