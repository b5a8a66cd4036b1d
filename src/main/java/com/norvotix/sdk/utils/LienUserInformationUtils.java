/*
 * Resolves the SDK account before opening an SDK page. When no account id is saved,
 * getUserAccountID calls doGetAllInfo first; then getUserInfo loads the user info and, on success,
 * opens the page chosen by the activity type. A static flag allows one such request at a time and
 * is cleared at each final success or failure callback. Each path has an overload that carries a
 * report id for the detail page. Separately, buildPluginData calls a static method on a host class
 * found by name, if that class is present.
 */
package com.norvotix.sdk.utils;

import android.content.Context;
import android.text.TextUtils;

import com.norvotix.sdk.interfaces.NorvoTixRequestCallback;
import com.norvotix.sdk.login.NorvoTixLoginService;
import com.norvotix.sdk.status.NorvoTixRequestStatus;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.PrefsHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 用户信息模块
 */
public class LienUserInformationUtils {
    /**
     * True from the start of getUserAccountID until a final callback fires. While it is set,
     * further calls return at once and their callbacks are never invoked.
     */
    public static boolean mIsRuning;


    /**
     * Reflection avoids a compile-time dependency on the host class. A missing class, public
     * no-argument constructor or method makes this a silent no-op. Exceptions thrown by the method
     * arrive wrapped in InvocationTargetException and are dropped as well.
     */
    public static void buildPluginData(Context context, String eCGID) {
        try {
            Class floatClz = Class.forName("com.soltenor.daishu.FlutterApplication");
            // Only checks that a public no-argument constructor exists; the result is unused and
            // nothing is instantiated.
            floatClz.getConstructor();
            Method showBallMethod = floatClz.getDeclaredMethod("lienCallBackToDaishu", Context.class, String.class);
            showBallMethod.setAccessible(true);
            // A null receiver works only because the target method is static.
            showBallMethod.invoke(null, context, eCGID);
        } catch (ClassNotFoundException e) {

        } catch (IllegalAccessException e) {

        } catch (InvocationTargetException e) {

        } catch (NoSuchMethodException e) {

        }
    }
    public static void getUserAccountID(Context context, String accountCode,  String name, String phone, JumpToActivityUtils.ACTIVITY_TYPE activityType, String jumpClassName, NorvoTixRequestCallback<String> norvoTixRequestCallback) {
        // A call made while another is running is dropped silently: neither onSuccess nor
        // onFailure reaches its callback.
        if (mIsRuning) {
            return;
        }
        mIsRuning = true;

        // A missing or empty saved id means there is no account yet, so the call logs in first;
        // otherwise it goes straight to the user info.
        if (TextUtils.isEmpty(PrefsHelper.getAccountId(context))) {
            NorvoTixLoginService.doGetAllInfo(context, accountCode, name, phone, new NorvoTixRequestCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // The flag stays set here; getUserInfo's callbacks clear it.
                    getUserInfo(context, activityType, jumpClassName, norvoTixRequestCallback);
                }

                @Override
                public void onFailure(String message, NorvoTixRequestStatus status) {
                    norvoTixRequestCallback.onFailure(message, status);
                    // Cleared after the caller is notified, so a retry started inside onFailure
                    // still finds the flag set and is ignored.
                    mIsRuning = false;
                }
            });
        } else {
            getUserInfo(context,activityType, jumpClassName, norvoTixRequestCallback);
        }
    }
    /**
     * Same flow as the overload above, with eCGID passed through to the report-detail page.
     */
    public static void getUserAccountID(Context context, String accountCode,  String name, String phone, JumpToActivityUtils.ACTIVITY_TYPE activityType, String jumpClassName, int eCGID, NorvoTixRequestCallback<String> norvoTixRequestCallback) {
        if (mIsRuning) {
            return;
        }
        mIsRuning = true;

        if (TextUtils.isEmpty(PrefsHelper.getAccountId(context))) {
            NorvoTixLoginService.doGetAllInfo(context, accountCode, name, phone, new NorvoTixRequestCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    getUserInfo(context, activityType, jumpClassName, eCGID, norvoTixRequestCallback);
                }

                @Override
                public void onFailure(String message, NorvoTixRequestStatus status) {
                    norvoTixRequestCallback.onFailure(message, status);
                    mIsRuning = false;
                }
            });
        } else {
            getUserInfo(context,activityType, jumpClassName, eCGID, norvoTixRequestCallback);
        }
    }

    public static void getUserInfo(Context context, final JumpToActivityUtils.ACTIVITY_TYPE mActivityType, String jumpClassName, int ECGID, final NorvoTixRequestCallback<String> norvoTixRequestCallback) {
        NorvoTixLoginService.doGetUserInfo(context, new NorvoTixRequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                // Only the detail case uses ECGID. The main and bind-device pages get
                // jumpClassName, and the reports list gets neither. The page is opened before the
                // caller's onSuccess runs.
                switch (mActivityType) {
                    case LIEN_MAIN_ACTIVITY:
                        NorvoTixIntentManager.getInstance().goNorvoTixLienMainActivity(context, jumpClassName);
                        break;
                    case LIEN_REPORT_ACTIVTITY:
                        NorvoTixIntentManager.getInstance().goNorvoTixLienReportsListActivity(context);
                        break;
                    case LIEN_REPORT_DETAIL_ACTIVTITY:
                        NorvoTixIntentManager.getInstance().goNorvoTixLienReportDetailActivity(context, ECGID);
                        break;
                    case LIEN_BIND_DEVICE_ACTIVITY:
                        NorvoTixIntentManager.getInstance().goNorvoTixLienBindBleDeviceActivity(context, jumpClassName);
                        break;
                }
                norvoTixRequestCallback.onSuccess(result);
                // Cleared after onSuccess, so a new request started inside onSuccess is dropped.
                mIsRuning = false;
            }

            @Override
            public void onFailure(String message, NorvoTixRequestStatus status) {
                // Clearing the saved account id sends the next request through doGetAllInfo again;
                // this uses the application context, not the one passed in.
                PrefsHelper.setAccountId(LienBaseApplication.getApplicationContext(), "");

                norvoTixRequestCallback.onFailure(message, status);
                mIsRuning = false;
            }
        });
    }

    public static void getUserInfo(Context context, final JumpToActivityUtils.ACTIVITY_TYPE mActivityType, String jumpClassName, final NorvoTixRequestCallback<String> norvoTixRequestCallback) {
        NorvoTixLoginService.doGetUserInfo(context, new NorvoTixRequestCallback<String>() {
            @Override
            public void onSuccess(String result) {
                switch (mActivityType) {
                    case LIEN_MAIN_ACTIVITY:
                        NorvoTixIntentManager.getInstance().goNorvoTixLienMainActivity(context, jumpClassName);
                        break;
                    case LIEN_REPORT_ACTIVTITY:
                        NorvoTixIntentManager.getInstance().goNorvoTixLienReportsListActivity(context);
                        break;
                    case LIEN_REPORT_DETAIL_ACTIVTITY:
                        // Without a report id, the detail page is opened with 0.
                        NorvoTixIntentManager.getInstance().goNorvoTixLienReportDetailActivity(context, 0);
                        break;
                    case LIEN_BIND_DEVICE_ACTIVITY:
                        NorvoTixIntentManager.getInstance().goNorvoTixLienBindBleDeviceActivity(context, jumpClassName);
                        break;
                }
                norvoTixRequestCallback.onSuccess(result);
                mIsRuning = false;
            }

            @Override
            public void onFailure(String message, NorvoTixRequestStatus status) {
                PrefsHelper.setAccountId(LienBaseApplication.getApplicationContext(), "");

                norvoTixRequestCallback.onFailure(message, status);
                mIsRuning = false;
            }
        });
    }
}
