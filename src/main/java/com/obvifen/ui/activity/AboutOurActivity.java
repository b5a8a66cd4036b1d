/*
 * About screen that shows the app version, checks for app updates, offers to dial the customer
 * line, and opens device settings while Bluetooth is connected. Five taps on the icon reveal the
 * server address. On every resume it looks up the saved device record by the stored Bluetooth
 * address. If that record holds a firmware version, it asks the server for the latest firmware and
 * sets the label and the application-wide update flag from the comparison. When a
 * BluetoothConnectedEvent arrives, it asks the device for its firmware version and writes it into
 * that record, which the next resume then compares. App-update state comes from comparing the
 * version saved in PrefsHelper with the built-in code 11.
 */
package com.obvifen.ui.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obvifen.R;
import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.BleManager2;
import com.obvifen.ble.Packet;
import com.obvifen.ecg.ble.request.DeleteOfflineDataOp;
import com.obvifen.model2.BluetoothConnectedEvent;
import com.obvifen.localdb.action.DbManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.model.FirmwareVersion;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.AppVersionService;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.ApkUtils;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import utils.BytesReader;

@SuppressWarnings("MissingPermission")
public class AboutOurActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = "AboutOurActivity";
    private TextView tv_title_name;
    private ImageView iv_left;
    private ImageView iv_right;
    private RelativeLayout companyIntroLayout;
    private RelativeLayout customerPhoneLayout;
    private RelativeLayout checkVersionLayout;
    private TextView checkNew;
    private TextView versionName;
    /**
     * Replaced by the company_number string in doConfirm before any dial, so this initial value is
     * never dialled.
     */
    String phone = "4000000000";
    AlertDialog callDialog;
    private static final int DOWN_ERROR = 1;
    /**
     * Matched in onActivityResult; a non-OK result under this code shows the cancelled-install
     * toast.
     */
    private static final int REQUEST_CODE = 2;
    private ImageView iv_icon;

    TextView firmwareVersionMsg;
    boolean isLatestVersion = true;
    /**
     * This app's own version code. A saved version that parses to a larger integer means a newer
     * app exists.
     */
    int code;
    /**
     * Counts taps on the icon; onClick resets it after the fifth tap.
     */
    private int count = 0;
    PaceMakerDialog laststVersionDialog;
    FirmwareVersion firmwareVersion;
    DBFitPatch dbFitPatch;
    StringBuilder stringBuilder;
    String firmwareVersionNum;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_about_me);
        getAppInfo();
        init();
        // Reassigns the same value init already set, so code is 11 whether or not init ran first.
        code = 11;
    }

    /**
     * let icon click 5 times , show service url and version name
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.company_intro_layout:
                // Device settings open only while a Bluetooth device is connected; otherwise a
                // toast asks the user to connect.
                if (BleManager2.getInstance().isConnected()) {
                    Intent intent = new Intent(this, FitpatchSettingActivity.class);
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.please_connect_ble, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.customer_phone_layout:
                createDialog();
                break;
            case R.id.check_version_layout:
                // The saved version must be a decimal integer string, since Integer.valueOf throws
                // NumberFormatException otherwise. For example, "12" is greater than 11 and leads
                // to checkAppForUpdate, while "11" shows the latest-version dialog. An empty value
                // does nothing.
                String saveVersion = PrefsHelper.getVersion(this);
                if (!TextUtils.isEmpty(saveVersion)) {
                    if (Integer.valueOf(saveVersion) > this.code) {
                        checkAppForUpdate();
                    } else {
                        PrefsHelper.setVersion(this, PrefsHelper.getVersion(this));
                        laststVersionDialog();
                    }
                }
                break;
            case R.id.iv_right:
                break;
            case R.id.iv_left:
                finish();
                break;
            case R.id.iv_icon:
                // Taps one to four do nothing. The fifth shows the server address toast and resets
                // count, so every further five taps show it again.
                count ++;
				if(count >=5){
					Toast.makeText(this,"Server address:"+BasicService.URL+"\nVersion:2.7.3\nVersionCode:11",Toast.LENGTH_LONG).show();
					count = 0;
				}
                break;
        }
    }

    private void getFirmwareNumber() {
        Log.i(TAG,"+++getFirmwareNumber+++");
        if (BleManager2.getInstance().isConnected()) {
            // The reply arrives asynchronously in one of the two callbacks below. Only onSuccess
            // touches the saved record.
            BleManager2.getInstance().currentDevice.sendCommand(new DeleteOfflineDataOp.FirmwareVersionRequest(), new AsyncCallback<Packet>() {
                @Override
                public void onFailure(Throwable e) {
                    // A failure is only logged. The stored firmware version and the label stay as
                    // they were.
                    String msg = e.getMessage();
                    LogUtil.saveLog(AboutOurActivity.class,null,"getFirmwareNumber","fail because of:"+msg);
                    String error= e.toString();
                    Log.e(TAG, "GetFirmwareNumber   onFailure");

                }

                @Override
                public void onSuccess(Packet packet) {
                    // The whole payload is read, zero bytes are dropped and every other byte is
                    // appended as one character. For example, the bytes 'V','1',0,0 become "V1",
                    // so zero padding never reaches the stored version.
                    BytesReader reader = new BytesReader(packet.getPayload());
                    byte[] bytes = reader.readBytes(0, reader.getBytesLenght());
                    stringBuilder = new StringBuilder();
                    for (byte b : bytes) {
                        if (b != 0) {
                            stringBuilder.append(String.format("%c", b));
                        }
                    }
                    Log.i(TAG, "GetFirewareNumber   onSuccess V=" + stringBuilder.toString());
                    // The firmware version goes into the saved device's record; without one there is
                    // no record to keep it in. The write is queued on greenDAO's async session, so it
                    // may finish after onSuccess returns.
                    final DBFitPatch dbFitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
                    if (dbFitPatch == null) {
                        return;
                    }
                    dbFitPatch.setFirmwareVersion(stringBuilder.toString());
                    DbManager.getDaoSession().startAsyncSession().runInTx(new Runnable() {
                        @Override
                        public void run() {
                            DbManager.getDaoSession().insertOrReplace(dbFitPatch);
                        }
                    });
                    Log.e(TAG, "GetFirmwareNumber   onSuccess    " + stringBuilder.toString());
                }
            });
        } else {
            // When no device is connected the request is skipped and only a log line is written;
            // nothing retries later.
            Log.e(TAG, "fitPatchService is not connect");

        }
    }


    /**
     * 初始化控件
     */
    private void init() {
        initTitleBar();
        companyIntroLayout = (RelativeLayout) findViewById(R.id.company_intro_layout);
        customerPhoneLayout = (RelativeLayout) findViewById(R.id.customer_phone_layout);
        checkVersionLayout = (RelativeLayout) findViewById(R.id.check_version_layout);
        checkNew = (TextView) findViewById(R.id.check_new);
        versionName = (TextView) findViewById(R.id.lifeon_app_version);
        firmwareVersionMsg = (TextView) findViewById(R.id.firmware_version_msg);
        iv_icon = (ImageView) findViewById(R.id.iv_icon);

        iv_icon.setOnClickListener(this);
        companyIntroLayout.setOnClickListener(this);
        customerPhoneLayout.setOnClickListener(this);
        checkVersionLayout.setOnClickListener(this);
        // Set here as well because the comparison below needs it before onCreate assigns code.
        code = 11;  // version_code 2.7.3
        String saveVersion = PrefsHelper.getVersion(this);
        String versionCode = PrefsHelper.getVersion(this);
        if (!TextUtils.isEmpty(saveVersion)) {
            // The label shows "NEW" in the version color only when the saved code exceeds 11. A
            // smaller, equal or empty saved value shows the current version text.
            if (Integer.valueOf(saveVersion) > code) {
                checkNew.setText("NEW");
                checkNew.setTextColor(getResources().getColor(R.color.version_color));
            } else {
                checkNew.setText("V" + "2.7.3");
            }
        } else {
            checkNew.setText("V" + "2.7.3");
        }
        versionName.setText(getString(R.string.lien_app_name) + "V2.7.3");

    }

    /**
     * 显示自定义标题栏
     */
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);

        // Both title icons route to this activity's onClick, where the iv_right case has no
        // action.
        tv_title_name.setText(R.string.about_app);
        iv_left.setOnClickListener(this);
        iv_right.setOnClickListener(this);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);

    }

    /**
     * 是否最新版本
     */
    private void laststVersionDialog() {
        // A new dialog is built on each call, and its OK button only dismisses it.
        View view = LayoutInflater.from(this).inflate(R.layout.latest_version_layout, null);
        TextView btnOk = (TextView) view.findViewById(R.id.dialog_ok_btn);
        laststVersionDialog = new PaceMakerDialog(this, view);
        btnOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                laststVersionDialog.dismiss();

            }
        });
        laststVersionDialog.show();
    }

    public void createDialog() {

        // The dial happens only from doConfirm; doCancel just dismisses the dialog.
        final CommonDialog dialog = new CommonDialog(this, getString(R.string.remind), getString(R.string.remind_content), getString(R.string.confirm), getString(R.string.cancel));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {

            @Override
            public void doConfirm() {
                // The number is stored in the field, so onRequestPermissionsResult can dial the
                // same number after the user grants permission.
                phone = getString(R.string.company_number);
                Log.i(TAG, "拨打电话：" + phone);
                // On API 23 and later, a missing CALL_PHONE permission is requested with code 1
                // and dialling waits for onRequestPermissionsResult. With the permission already
                // granted, or on older versions, the dialer opens at once with the number filled
                // in.
                if (android.os.Build.VERSION.SDK_INT >= 23) {
                    if (ContextCompat.checkSelfPermission(AboutOurActivity.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(AboutOurActivity.this, new String[]{Manifest.permission.CALL_PHONE}, 1);
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_DIAL);
                        intent.setData(Uri.parse("tel:" + phone));
                        startActivity(intent);
                        if (callDialog != null) {
                            callDialog.dismiss();
                        }
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                    if (callDialog != null) {
                        callDialog.dismiss();
                    }
                }
            }

            @Override
            public void doCancel() {
                dialog.dismiss();
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the label picks up a firmware version written by
        // getFirmwareNumber while the screen was away.
        getFirmwareVersionInfo();
    }

    private void getFirmwareVersionInfo() {
        // Without a saved record for the stored address, the method returns and the label is left
        // as the layout set it.
        dbFitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
        if (dbFitPatch==null){
            return;
        }
        final String dbFirmwareVersion = dbFitPatch.getFirmwareVersion();
        // An empty stored firmware version clears the global update flag, and no server request is
        // made.
        if (TextUtils.isEmpty(dbFirmwareVersion)){
            LienBaseApplication.getInstance().setNeedUpdateFirmWave(false);
        }else {
            AppVersionService appVersionService = new AppVersionService(this);
            appVersionService.getFirmwareVersion(new ResponseCallback<AsynClient.HttpResponse>() {
                @Override
                public void onFailure(String errorMessage, Throwable error) {
                    // On a failed request, the stored version is shown in the normal value color
                    // and the update flag is left unchanged.
                    LogUtil.saveLog(FitpatchSettingActivity.class, null, "getFirmwareVersionInfo", "fail because of:" + errorMessage);
                    firmwareVersionMsg.setText(dbFirmwareVersion);
                    firmwareVersionMsg.setTextColor(getResources().getColor(R.color.value_color));

                }

                @Override
                public void onSuccess(AsynClient.HttpResponse response) {
                    // A null response or an empty body counts as no update. Otherwise the body is
                    // parsed and its versionDisplay is saved to preferences before the comparison.
                    if (response!=null &&!TextUtils.isEmpty(response.body.toString())){
                        firmwareVersion = (FirmwareVersion) response.getBodyAsObject(FirmwareVersion.class);
                        String finalVersion= firmwareVersion.versionDisplay;
                        PrefsHelper.setFirmwareVersion(finalVersion);
                  // When ApkUtils.compareVersion returns 1 for the server value against the stored
                  // one, the flag is set and the label shows "NEW". Any other result clears the
                  // flag and shows the stored version.
                  if (ApkUtils.compareVersion(finalVersion,dbFirmwareVersion)==1){
                      LienBaseApplication.getInstance().setNeedUpdateFirmWave(true);
                      firmwareVersionMsg.setText("NEW");
                      firmwareVersionMsg.setTextColor(getResources().getColor(R.color.version_color));
                      Log.i(TAG, "固件有更新");
                  }else{
                      LienBaseApplication.getInstance().setNeedUpdateFirmWave(false);
                      firmwareVersionMsg.setText(dbFirmwareVersion);
                      firmwareVersionMsg.setTextColor(getResources().getColor(R.color.value_color));
                      Log.i(TAG, "固件没有更新");
                  }
                    }else {
                        LienBaseApplication.getInstance().setNeedUpdateFirmWave(false);
                        firmwareVersionMsg.setText(dbFirmwareVersion);
                        firmwareVersionMsg.setTextColor(getResources().getColor(R.color.value_color));
                        Log.i(TAG, "固件没有更新");
                    }
                }
            });

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 2 is handled; results for other codes are ignored.
        if (requestCode == REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK)
                ToastHelper.showToast(getApplicationContext(), getString(R.string.cancle_install));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Code 1 matches the request made in doConfirm. The dial runs only when the first
            // result is granted, so a denial or an empty result array does nothing.
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + phone));
                    startActivity(intent);
                    if (callDialog != null) {
                        callDialog.dismiss();
                    }
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Delivered on the main thread. Each event sends a fresh firmware request to the device, even
     * if one was already made.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(BluetoothConnectedEvent event) {
        Log.i(TAG, "蓝牙可通信，获取固件版本信息");
        getFirmwareNumber();
    }
}
