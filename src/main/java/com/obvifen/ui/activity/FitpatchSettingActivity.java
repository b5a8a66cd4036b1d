/*
 * Shows the saved details of the currently paired patch and lets the user power it off or check
 * for newer firmware. onCreate binds the views and click handlers once through init. onResume
 * calls bindData each time the screen returns, which looks up the local record by the saved BLE
 * address and fills the text views. The power-off button opens a confirm dialog whose confirm path
 * runs closeDevice; on success it disconnects, opens MainActivity and finishes this screen. The
 * version row checks the network first, then uses the application-wide update flag to choose
 * between the firmware update dialog and a "latest version" dialog.
 */
package com.obvifen.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvifen.R;
import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.BleManager2;
import com.obvifen.ble.Packet;
import com.obvifen.ble.core.command.SysPowerManager;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.EcgTextUtils;
import com.obvifen.utils.FirmwareUpdateUtil;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.TitleBarUtils;
import com.obvifen.utils.ToastHelper;

public class FitpatchSettingActivity extends BaseActivity implements View.OnClickListener {
    private final String TAG = FitpatchSettingActivity.class.getSimpleName();
    private TextView light_switch;
    private TextView powerfrequencyfilter;
    private TextView highpassfiltervalue;
    private TextView serialnumber;
    private TextView hardware_number;
    private TextView firmwareversion;
    /**
     * Read from preferences in bindData and used as the key for the local patch record.
     */
    private String deviceMac;
    /**
     * Replaced on every onResume, so edits saved elsewhere show when the user comes back to this
     * screen.
     */
    DBFitPatch dbFitPatch;
    TextView fireware_up_info;
    String firmwareVersionNum;
    String firmwareNewVersion;
    private TextView tv_add_name;
    private FrameLayout ll_set_bo;
    private FrameLayout ll_set_g_bo;
    private FrameLayout ll_set_light;
    private FrameLayout ll_set_name;
    private Button powerOffDeviceBtn;
    private FrameLayout check_version_layout;
    //标题栏控件定义
    private ImageView iv_left;
    private TextView tv_title_name;
    private ImageView iv_right;
    private TextView tv_right;
    private static final int SEX_NAME = 11;  //修改名字
    private static final int SEX_LIGHT = 12;
    private static final int SEX_BANBEN = 17; //软件版本
    private static final int SEX_WIFI = 13;
    private static final int SEX_HEIGHT = 14; //身高
    private static final int SEX_G_BO = 15; //高通滤波
    private static final int SEX_JIAOZ=16;
    /**
     * Kept in a field so the OK button's listener can dismiss it; lastVersionDialog builds a new
     * one on each call.
     */
    PaceMakerDialog laststVersionDialog;
    //设备关机
    final void closeDevice() {
        // The request goes to whatever device BleManager2 currently holds, and the result comes
        // back through the callback below rather than as a return value.
        BleManager2.getInstance().currentDevice.sendCommand(new SysPowerManager.PowerOffRequest(), new AsyncCallback<Packet>() {
            @Override
            public void onSuccess(Packet data) {
                // Disconnects before leaving for MainActivity, so the next screen starts with no
                // live link; finish() removes this screen from the back stack.
                BleManager2.getInstance().disconnectBle();
                Intent intent = new Intent(FitpatchSettingActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
                // the power-off answer carries no data, so its payload is null
                Log.e("设备关机  SysPowerManager", "onSuccess "+ (data.getPayload() == null ? "" : EcgTextUtils.bytesToHex(data.getPayload())));
                // the answer arrives on the link's callback thread, a toast needs the main thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastHelper.showToast(FitpatchSettingActivity.this,getString(R.string.shutdown_device_success));
                    }
                });
            }
            @Override
            public void onFailure(Throwable t) {
                // A failure is only logged; the screen stays open and the link is left as it was.
                String msg = t.getMessage();
                LogUtil.saveLog(FitpatchSettingActivity.class, null, "closeDevice", "fail because of:" + msg);
                Log.e("设备关机  SysPowerManager", "onFailure"+t.toString());
            }
        });
    }

    /**
     * Must run after setContentView, since every findViewById here looks in that layout. Only the
     * version row and the power-off button get listeners here; the back arrow is wired in
     * initTitleBar.
     */
    private void init() {
        initTitleBar();
        ll_set_light=(FrameLayout) findViewById(R.id.ll_set_light);
        ll_set_bo=(FrameLayout) findViewById(R.id.ll_set_bo);
        ll_set_g_bo=(FrameLayout) findViewById(R.id.ll_set_g_bo);
        ll_set_name=(FrameLayout) findViewById(R.id.ll_set_name);
        check_version_layout =(FrameLayout)findViewById(R.id.check_version_layout);
        tv_add_name=(TextView)findViewById(R.id.tv_add_name);
        light_switch=(TextView)findViewById(R.id.light_switch);
        fireware_up_info=(TextView)findViewById(R.id.version_name);
        powerfrequencyfilter=(TextView)findViewById(R.id.powerfrequencyfilter);
        highpassfiltervalue=(TextView)findViewById(R.id.highpassfiltervalue);
        serialnumber=(TextView)findViewById(R.id.serialnumber);
        hardware_number=(TextView)findViewById(R.id.hardware_number);
        powerOffDeviceBtn = (Button) findViewById(R.id.power_off_device_btn);
        // firmwareversion and fireware_up_info resolve to the same version_name view, so the last
        // write to either one in bindData decides what is shown.
        firmwareversion=(TextView)findViewById(R.id.version_name);
        //获取固件版本信息
        check_version_layout.setOnClickListener(this);
        powerOffDeviceBtn.setOnClickListener(this);
    }
    //标题栏
    private void initTitleBar() {
        iv_left = (ImageView) findViewById(R.id.iv_left);
        tv_title_name = (TextView) findViewById(R.id.tv_title_name);
        iv_right = (ImageView) findViewById(R.id.iv_right);
        tv_right = (TextView) findViewById(R.id.tv_right);
        tv_title_name.setText(R.string.about_ble);
        iv_left.setOnClickListener(this);
        iv_right.setVisibility(View.GONE);
        TitleBarUtils.setupTitleBar(findViewById(R.id.fg_title_layout), iv_left, tv_title_name);
    }
    /**
     * Inflates its own layout and wraps it in a PaceMakerDialog; the only action is OK, which just
     * dismisses it.
     */
    private void lastVersionDialog(){
        final View view = LayoutInflater.from(this).inflate(R.layout.latest_version_layout, null);
        TextView button_ok = (TextView) view.findViewById(R.id.dialog_ok_btn);
        TextView remind_content_msg=(TextView)view.findViewById(R.id.remind_content_msg);
        remind_content_msg.setText("心贴固件已经是最新版本了");
        laststVersionDialog = new PaceMakerDialog(this, view);
        button_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                laststVersionDialog.dismiss();
            }
        });
        laststVersionDialog.show();
    }
    //绑定设备信息
    public void bindData(){
        // Runs on every resume, reading the current BLE address each time so a device change made
        // elsewhere is picked up.
        deviceMac = PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext());
        dbFitPatch = FitpatchDaoOpe.queryByMac(deviceMac);
        firmwareVersionNum = dbFitPatch.getFirmwareVersion();
        //固件名称
        firmwareNewVersion = PrefsHelper.getFirmwareVersion();
        tv_add_name.setText(dbFitPatch.deviceName);
        //序列号
        serialnumber.setText(dbFitPatch.serialNumber);
        //硬件版本
        hardware_number.setText(dbFitPatch.model);
        //若高通滤波的值为1强，为0弱，默认就是弱
        Byte ecgFilterStrength = dbFitPatch.ecgFilterStrength;
        // Only a stored value of 0x01 shows strong; null, 0x00 or any other byte falls through to
        // weak.
        if(ecgFilterStrength!=null && ecgFilterStrength.byteValue() == 0x01){
            highpassfiltervalue.setText(R.string.strong);
        }else{
            highpassfiltervalue.setText(R.string.weak);
        }
        //显示50HZ
        powerfrequencyfilter.setText(R.string.hz50);
        // A ledSwitch of 0 shows the trun_on label; any non-zero value shows trun_off.
        if(dbFitPatch.ledSwitch==0){
            light_switch.setText(R.string.trun_on);
        }
        else{
            light_switch.setText(R.string.trun_off);
        }
        firmwareversion.setText(dbFitPatch.firmwareVersion);
        // When the application flags an update, the shared version view shows "NEW" in
        // version_color; otherwise it shows the stored firmware version, overwriting the same text
        // set just above.
        if(LienBaseApplication.getInstance().isNeedUpdateFirmWave()){
            fireware_up_info.setText("NEW");
            fireware_up_info.setTextColor(getResources().getColor(R.color.version_color));
        }else {
            fireware_up_info.setText(firmwareVersionNum);
        }
    }
    //创建关机对话框
    public void creatShutdownDialog(){
        // Shows a confirm/cancel dialog; both buttons dismiss it, and only confirm goes on to send
        // the power-off command.
        final CommonDialog dialog = new CommonDialog(this, getString(R.string.remind),getString(R.string.sure_shutdown_device),getString(R.string.fitpatch_shutdown),getString(R.string.cancel));
        dialog.show();
        dialog.setClicklistener(new CommonDialog.ClickListenerInterface() {
            @Override
            public void doCancel() {
                dialog.dismiss();
            }
            @Override
            public void doConfirm() {
                dialog.dismiss();
                //关机
                closeDevice();
            }
        });
    }


    @Override
    public void onClick(View v) {
        // Dispatches on view id; only ids that had this activity registered as their listener
        // reach here.
        switch (v.getId()) {
            //返回键事件
            case R.id.iv_left:
                finish();
                break;
            // The four settings rows share an empty branch, so clicks on them do nothing here.
            case R.id.ll_set_name:
            case R.id.ll_set_light:
            case R.id.ll_set_bo:
            case R.id.ll_set_g_bo:
                break;
            case R.id.power_off_device_btn:
                //创建关机对话框
                creatShutdownDialog();
                break;
            //获取固件版本
            case R.id.check_version_layout:
                // Offline, only a toast is shown and neither dialog opens.
                if(!NetworkUtils.isNetworkAvailable()){
                    ToastHelper.showToast(this, "网络异常，无法检测新的固件版本");
                }else {
                    // The application-wide flag, set outside this screen, chooses the path: update
                    // dialog when true, "already latest" dialog when false.
                    if(LienBaseApplication.getInstance().isNeedUpdateFirmWave()){
                        FirmwareUpdateUtil.getInstance().showDialog(FitpatchSettingActivity.this, new FirmwareUpdateUtil.UpdateCallback() {
                            @Override
                            public void onSuccess() {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                });
                            }

                            @Override
                            public void onFail() {

                            }
                        });
                    }else {
                        lastVersionDialog();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init, or its findViewById calls find nothing.
        setContentView(R.layout.acitivty_fitpatch_setting);
        //初始化控件
        init();
    }
    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing here rather than in onCreate re-reads the record each time the user returns
        // to this screen.
        bindData();
    }
}
