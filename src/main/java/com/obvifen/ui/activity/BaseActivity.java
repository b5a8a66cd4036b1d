/*
 * Provides shared behaviour that the app's screens call into. requestPermission gathers the
 * permissions still missing and ends in the permissionSuccess hook, either at once or from
 * onRequestPermissionsResult. requestAppVersion stores the server's version reply in PrefsHelper
 * and may lead through the update dialog to downloadApk and then installApk. A single static
 * dialog field is shared by every screen, so showing any progress or message dialog first
 * dismisses the previous one. EventBus registration is tied to onCreate and onDestroy.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.obvifen.BuildConfig;
import com.obvifen.R;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.LoadingDialog;
import com.obvifen.utils.FileDownloader;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.ToastHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen: permission requests that end in permissionSuccess, the GPS check, the app
 * version check with APK download and install, the static progress/fail/success dialogs, and
 * EventBus registration for screens that subscribe.
 */
public class BaseActivity extends AppCompatActivity {
    /** Request code of the location settings screen opened by checkGPSState. */
    public static final int REQUEST_CODE_GPS = 4;
    /** Request code of the APK install started by checkAppForUpdate. */
    public static final int REQUEST_CODE_INSTALL = 2;
    /**
     * requestLocationPermission uses this code, so a subclass sees permissionSuccess(5) once both
     * location permissions are granted.
     */
    static final int REQUEST_CODE_LOCATION_PERMISSION = 5;
    /** Folder on external storage that the new APK is downloaded to. */
    static final String APK_DIR = "ObviFen";

    /**
     * The field is static, so it outlives the screen that showed it and keeps that screen's
     * context until dissMissDialog or the next show replaces it.
     */
    private static Dialog dialog;

    /**
     * A handler on the main looper that subclasses can post UI work to.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus throws when asked to register a class without @Subscribe methods or one that is
        // already registered, and both checks avoid that.
        if (hasSubscriberMethods() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Screens skipped in onCreate were never registered, so this check is false for them.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    /** EventBus refuses a subscriber with no @Subscribe method, so only such screens register. */
    private boolean hasSubscriberMethods() {
        // Walks from the runtime class up to, but not including, BaseActivity. getDeclaredMethods
        // is used on each class, so private @Subscribe methods in intermediate superclasses are
        // found too.
        for (Class<?> c = getClass(); c != null && c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Asks for the permissions not granted yet; when all are granted (now or after asking),
     * permissionSuccess(requestCode) is called.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        // Only permissions not yet granted are requested; e.g. if coarse location is already
        // granted, asking for both location permissions sends only fine.
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // When nothing is missing, the hook runs synchronously, before this method returns.
            permissionSuccess(requestCode);
        } else {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, so neither permissionSuccess nor the
        // denied log runs.
        if (grantResults.length == 0) {
            return;
        }
        for (int result : grantResults) {
            // A single denial among several is enough to skip permissionSuccess, and there is no
            // hook for the denied case.
            if (result != PackageManager.PERMISSION_GRANTED) {
                Log.i(getClass().getSimpleName(), "permission denied, request " + requestCode);
                return;
            }
        }
        permissionSuccess(requestCode);
    }

    /** Called when every permission of a request is granted. */
    public void permissionSuccess(int requestCode) {
    }

    public void requestLocationPermission() {
        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE_LOCATION_PERMISSION);
    }

    /** Checks only the GPS provider. */
    public boolean isGPSEnable() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * When GPS is off, a bottom dialog offers the location settings, opened for result with
     * request code 4.
     */
    public void checkGPSState() {
        // Nothing is shown when GPS is on. The return from the settings screen arrives through
        // onActivityResult with REQUEST_CODE_GPS.
        if (isGPSEnable()) {
            return;
        }
        new BottomDialog.Builder(this)
                .setTitle(R.string.remind)
                .setTipMessage(R.string.open_gps_dialog_msg)
                .setConfirmClickListener(R.string.set_button_text, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE_GPS);
                    }
                })
                .setCancelClickListener(R.string.cancel, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                })
                .create()
                .show();
    }

    /** Fetches the newest app version and stores it (PrefsHelper version, name, notes, APK path). */
    public void getAppInfo() {
        requestAppVersion(false);
    }

    /**
     * Fetches the newest app version; when it is newer than this build, a dialog offers to
     * download the APK and install it (started for result with request code 2). A forced update
     * closes the screen when declined.
     */
    public void checkAppForUpdate() {
        requestAppVersion(true);
    }

    private void requestAppVersion(final boolean offerUpdate) {
        AppVersionService service = new AppVersionService(LienBaseApplication.getApplicationContext());
        service.getAppVersion(new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String message, Throwable t) {
                LogUtil.saveLog(BaseActivity.class, null, "getAppVersion", "fail because of:" + message);
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {
                try {
                    // String.valueOf turns a null data into the text "null", which JSONObject
                    // rejects with a JSONException that is caught below.
                    JSONObject info = new JSONObject(String.valueOf(response.data));
                    // optString yields an empty string for a missing key and optBoolean yields
                    // false, so a reply without forceUpdate is treated as an optional update.
                    final String version = info.optString("version");
                    final String versionDisplay = info.optString("versionDisplay");
                    final String releaseNote = info.optString("releaseNote");
                    final String apkPath = info.optString("appPath");
                    final boolean force = info.optBoolean("forceUpdate");
                    // These values are stored on every parsed reply, whether or not an update is
                    // offered, which is all that getAppInfo relies on.
                    PrefsHelper.setVersion(BaseActivity.this, version);
                    PrefsHelper.setVersionDisplay(BaseActivity.this, versionDisplay);
                    PrefsHelper.setReleaseNote(BaseActivity.this, releaseNote);
                    PrefsHelper.setApkPath(BaseActivity.this, apkPath);
                    PrefsHelper.setForceUpdate(BaseActivity.this, force);
                    // Showing the dialog needs offerUpdate, which only checkAppForUpdate passes as
                    // true, plus a newer version and a non-empty APK path.
                    if (offerUpdate && isNewer(version) && !TextUtils.isEmpty(apkPath)) {
                        // runOnUiThread runs at once when already on the UI thread and posts
                        // otherwise, so the dialog is built on the UI thread either way.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showUpdateDialog(versionDisplay, releaseNote, apkPath, force);
                            }
                        });
                    }
                } catch (JSONException e) {
                    LogUtil.saveLog(BaseActivity.class, null, "getAppVersion", "bad reply:" + e.getMessage());
                }
            }
        });
    }

    private static boolean isNewer(String versionCode) {
        try {
            // Compares the server value as an integer version code: "42" against a build code of
            // 41 gives true. Values such as "1.2" or an empty string fail to parse and give false,
            // so no update is offered.
            return Integer.parseInt(versionCode.trim()) > BuildConfig.VERSION_CODE;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private void showUpdateDialog(String versionDisplay, String releaseNote, final String apkPath, final boolean force) {
        // The reply can arrive after the screen has started closing, and no dialog is shown then.
        if (isFinishing()) {
            return;
        }
        final CommonDialog updateDialog = new CommonDialog(this, getString(R.string.remind),
                getString(R.string.app_update_content, versionDisplay, releaseNote),
                getString(R.string.confirm), getString(R.string.cancel));
        // A forced update cannot be dismissed with the back key, which leaves only confirm or
        // cancel.
        updateDialog.setCancelable(!force);
        updateDialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doConfirm() {
                updateDialog.dismiss();
                downloadApk(apkPath);
            }

            @Override
            public void doCancel() {
                updateDialog.dismiss();
                // finish closes only this screen.
                if (force) {
                    finish();
                }
            }
        });
        updateDialog.show();
    }

    private void downloadApk(String apkPath) {
        // A relative path is joined to the server base, e.g. "/apk/app.apk" becomes
        // BasicService.URL + "/apk/app.apk". The file name is the text after the last slash, here
        // app.apk, placed inside APK_DIR on external storage.
        final String url = apkPath.startsWith("http") ? apkPath : BasicService.URL + apkPath;
        final File apk = new File(new File(Environment.getExternalStorageDirectory(), APK_DIR),
                url.substring(url.lastIndexOf('/') + 1));
        LoadingDialog.createLoadingDialog(this, getString(R.string.app_update_downloading));
        // installApk opens the file computed above, so the downloaded file has to end up with that
        // folder and name for the install to find it.
        FileDownloader.getInstance().download(url, APK_DIR, new FileDownloader.DownloadListener() {
            @Override
            public void onSuccess() {
                // The loading dialog is hidden before switching threads, and the install itself
                // starts from the UI thread.
                LoadingDialog.hideLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        installApk(apk);
                    }
                });
            }

            @Override
            public void onProgress(int currentLength) {
            }

            @Override
            public void onFailure() {
                LoadingDialog.hideLoadingDialog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showToast(BaseActivity.this, getString(R.string.app_update_download_fail));
                    }
                });
            }
        });
    }

    private void installApk(File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A content URI from the app's FileProvider, with a read grant, lets the installer open
        // the file, because from Android 7 on a plain file URI cannot be passed to another app.
        Uri uri = FileProvider.getUriForFile(this, LienBaseApplication.FILE_PROVIDER, apk);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Started for result, so the screen gets the installer's return with REQUEST_CODE_INSTALL.
        startActivityForResult(intent, REQUEST_CODE_INSTALL);
    }

    /** Shows the shared progress dialog with a message, replacing any shared dialog shown. */
    public static void showDialog(Context context, String message) {
        // Any shared dialog is cleared first, so the static field tracks one dialog at a time.
        dissMissDialog();
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(message);
        progress.setIndeterminate(true);
        // The dialog is not cancellable, so only dissMissDialog or the next shared dialog closes
        // it.
        progress.setCancelable(false);
        dialog = progress;
        dialog.show();
    }

    public static void showFailDialog(Context context, String message) {
        showMessageDialog(context, context.getString(R.string.remind), message);
    }

    public static void showSuccessDialog(Context context, String message) {
        // A null title leaves the dialog without title text.
        showMessageDialog(context, null, message);
    }

    private static void showMessageDialog(Context context, String title, String message) {
        dissMissDialog();
        // With a null listener, the confirm button just closes the dialog, but the static field
        // still points to it until the next dissMissDialog or show.
        dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .create();
        dialog.show();
    }

    /** Dismisses the shared dialog, if one is shown. */
    public static void dissMissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            // Setting the field to null makes a second call do nothing and lets go of the closed
            // dialog's context.
            dialog = null;
        }
    }
}
