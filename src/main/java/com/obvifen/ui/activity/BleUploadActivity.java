/*
 * Drives a screen that pulls recorded ECG data off a Bluetooth patch, shows transfer progress and
 * pushes the results to cloud storage and the server. Button taps send queries through BleManager2
 * or an EventBus DeviceRequestEvent. Replies arrive as DeviceEventMessage codes handled on the
 * main thread, which update the status text, open a confirm dialog or start work. A background
 * watcher thread samples the shared UploadState counters every two seconds to redraw the bar and
 * to re-request or finish the transfer, and reports back through mHandler. When a transfer ends,
 * the record file is uploaded, the server is told the measurement is closed and the counters are
 * reset. Event data takes a separate upload that ends by clearing the patch's stored data.
 */
package com.obvifen.ui.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obvifen.R;
import com.obvifen.common.UploadState;
import com.obvifen.ble.BleManager2;
import com.obvifen.ecg.measure.TestManager;
import com.obvifen.event.DeviceEventMessage;
import com.obvifen.event.DeviceRequestEvent;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.BleUploadDialog;
import com.obvifen.ui.dialog.BottomDialog;
import com.obvifen.oss.EcgDataUploader;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.TimeUtils;
import com.obvifen.utils.ToastHelper;

import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BleUploadActivity extends BaseActivity {

    /**
     * Log tag used by the upload callbacks; the watcher and event handler log under their own
     * literal tag instead.
     */
    final String TAG = BleUploadActivity.class.getSimpleName();

    private ImageView iv_back;
    Context mContext;
    TextView tv_status;
    ProgressBar pb_content;

    private TextView tv_checked;
    private TextView tv_checked_event;

    TextView tv_progress;
    TextView tv_title;
    /**
     * Keeps the watcher loop in startThread alive; it is cleared when the watcher sees a finished
     * transfer, on event codes 60 and 70, and in onDestroy.
     */
    boolean isupload = false;

    /**
     * Asks TestManager to delete the patch's offline data and shows a success or failure toast.
     * The toast is posted through runOnUiThread, so it works whichever thread the callback runs
     * on.
     */
    void cleanDeviceData(){
        TestManager.getInstance().deleteOfflineData(new TestManager.DeleteOfflineCallback() {
            @Override
            public void onResult(boolean result) {
                if (result){
                    BleUploadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(mContext,"数据清除成功");
                        }
                    });
                }else {
                    BleUploadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(mContext,"数据清除失败");
                        }
                    });
                }
            }
        });
    }


    /**
     * Binds the views and wires the back, offline-data and event-data buttons; all later work
     * starts from the device replies handled in onMessageEventMain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ble_ipload);

        mContext = this;

        iv_back = (ImageView) findViewById(R.id.iv_back);
        tv_checked = (TextView) findViewById(R.id.tv_checked);
        tv_status = (TextView) findViewById(R.id.tv_status);
        tv_checked_event = (TextView) findViewById(R.id.tv_checked_event);
        tv_progress = (TextView) findViewById(R.id.tv_progress);
        tv_title = (TextView) findViewById(R.id.tv_title);
        pb_content = (ProgressBar) findViewById(R.id.pb_content);

        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Resets the status heading and posts request code 10 on the default EventBus; whatever
        // handles that request is expected to answer with DeviceEventMessage codes.
        tv_checked.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_status.setText("蓝牙离线数据信息：");
                EventBus.getDefault().post(new DeviceRequestEvent(10));
            }
        });

        // The event-data button talks to BleManager2 directly, so it checks the link first and
        // only writes a not-connected note and a toast when there is none.
        tv_checked_event.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tv_status.setText("事件数据信息：");
                if (BleManager2.getInstance().isConnected()) {
                    BleManager2.getInstance().queryRecordState();
                } else {
                    tv_status.setText(tv_status.getText() + "\n 未连接心贴设备信息");
                    Toast.makeText(BleUploadActivity.this, "未连接心贴设备信息", Toast.LENGTH_LONG).show();
                }
            }
        });

    }

    /**
     * Shows a count-mismatch toast, then runs the same wrap-up as a finished transfer: reset the
     * bar, upload the record file and query the patch state again.
     */
    void showMessage(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastHelper.showToast(mContext,"心贴给的总数据与接收到的总数据不符");
            }
        });

        setProgressNull();
        uploadEcgDataService();
        BleManager2.getInstance().queryRecordState();
   }

    /**
     * Zeroes the bar and its percent label on the UI thread; the label is read back from the bar
     * so the two always match.
     */
    private void setProgressNull(){
        BleUploadActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_content.setProgress(0);
                tv_progress.setText(String.valueOf(pb_content.getProgress()) + "%");
            }
        });
    }

    /**
     * Starts the stall watcher. Each pass reads ECG_PACKAGE_INDEX, sleeps two seconds, redraws the
     * bar and compares. If the count has not moved, either the transfer is done or the patch is
     * asked to send again.
     */
    void startThread(){
        isupload = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // isupload is re-read on each pass, so clearing it elsewhere stops the loop after
                // at most one more two-second sleep.
                while (isupload) {

                    int oldCnt = UploadState.ECG_PACKAGE_INDEX.intValue();

                    try {
                        // An interrupt is only printed; the pass goes on to the comparison as if
                        // the full sleep had run.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    Log.e("ooooooooooooo"," startThread = " + oldCnt + " , " + UploadState.ECG_PACKAGE_INDEX.intValue() );
                    // the bar follows the transfer (updateValue had no caller)
                    updateValue();
                    // 两秒内进度没有变化：已收全则结束，否则重新请求数据
                    if (oldCnt == UploadState.ECG_PACKAGE_INDEX.intValue() && isupload == true ){

                        // Finish test with a worked case: total 500 and a stalled index of 500
                        // sends 100003 and stops the loop, while a stalled index of 480 falls
                        // through to sendRecordedData and the next pass checks again.
                        if (UploadState.ECG_TOTAL.intValue() <= UploadState.ECG_PACKAGE_INDEX.intValue()){

                            mHandler.sendEmptyMessage(100003);
                            isupload = false;
                        }else {
                            BleManager2.getInstance().sendRecordedData();
                        }

                    }

                }
            }
        }).start();
    }

    /**
     * Carries the watcher's results to the UI. 100001 starts the watcher, 100002 reports an empty
     * file and 100003 reports a completed transfer.
     */
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Sent by updateDialog, so every upload banner also starts a new watcher thread.
                case 100001:
                    startThread();
                    break;
                // Sent for device code 41: the status shows that the file had no data and the bar
                // is reset.
                case 100002:

                    BleUploadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            tv_status.setText("上传文件没有数据");

                        }
                    });

                    setProgressNull();
                    break;
                // Sent by the watcher once the index has reached the total. It runs the same
                // wrap-up as device code 70, but without changing isupload, which the watcher has
                // already cleared.
                case 100003:

                    BleUploadActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            tv_status.setText("上传文件完成");
                            ToastHelper.showToast(mContext,"文件上传完成!!!");
                        }
                    });

                    setProgressNull();
                    // uploadEcgDataService returns at once if a file upload is still in flight, so
                    // this and the 70 and 80 paths cannot start a second one.
                    uploadEcgDataService();

                    BleManager2.getInstance().queryRecordState();

                    break;
            }

    }};

    /**
     * Guards uploadEcgDataService: set before the upload thread starts and cleared in both the
     * success and failure callbacks.
     */
    boolean misUpload = false;

    /**
     * Turns the shared counters into a percent for the bar. Both counters are Long values, so the
     * product and quotient are long arithmetic before the cast.
     */
    void updateValue(){

        int curValue = 0;
        // A zero total leaves the bar at 0 and avoids dividing by zero, which is the state after
        // updateServiceInterface resets the counters.
        if (UploadState.ECG_TOTAL != 0) {
            // Example: index 37 of total 120 gives 3700 / 120 = 30 by integer division. An index
            // of 130 gives 108, which the next check caps at 100.
            curValue = (int) ( (UploadState.ECG_PACKAGE_INDEX * 100) / (UploadState.ECG_TOTAL) );
            if (curValue > 100){
                curValue = 100;
            }
        }

        // The runnable needs an effectively final copy of the computed percent.
        final int value = curValue;


        BleUploadActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pb_content.setProgress(value);
                tv_progress.setText(String.valueOf(value) + "%");
            }
        });
    }

    /**
     * Replaces the whole status text on the UI thread; earlier lines such as the headings set by
     * the buttons are overwritten.
     */
    void updateStatusContent(final String status ){


        BleUploadActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_status.setText(status);
            }
        });
    }
    /**
     * Shows an upload banner and then starts the stall watcher via message 100001; device codes 40
     * and 50 both come through here.
     */
    private void updateDialog(final String title, final String msg){


        BleUploadActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tv_status.setText(msg);
                tv_title.setText(title);
            }
        });
        mHandler.sendEmptyMessage(100001);
    }

    /**
     * Tells the server the measurement for ecgId is closed. On success it marks the local record
     * closed and zeroes the shared session id and counters.
     */
    void updateServiceInterface(final int ecgId){

        EcgDataModel data = new EcgDataModel();
        data.id = ecgId;
        data.closeType = 1;
        // closeType 1 and status 3 are the values sent for a close after upload. The end,
        // upload-begin and upload-end times are all formatted from the current clock.
        data.status = 3;
        data.timeend = TimeUtils.formatTime(System.currentTimeMillis());
        data.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
        data.timeuploadbegin = TimeUtils.formatTime(System.currentTimeMillis());

        Log.e("oooooooooo","data = " + data.toString() );

        // Uses the application context so the request does not hold this screen.
        EcgDataService ecgDataService = new EcgDataService(LienBaseApplication.getApplicationContext());
        ecgDataService.closeEcgMeasure(data, new ResponseCallback<AsynClient.HttpResponse>() {
            @Override
            public void onFailure(String content, Throwable error) {
                updateStatusContent("数据上传服务器更改记录失败");
                LogUtil.saveLog(getClass(), String.valueOf(ecgId),"ECG Record End","CloseEcgMeasure fail");
            }

            @Override
            public void onSuccess(AsynClient.HttpResponse response) {

                updateStatusContent("数据上传服务器更改记录成功");

                // The local record is only updated if one exists. A fresh EcgRecord carries just
                // the id, the existing position and the closed flag into updateEcgRecord.
                EcgRecord record = EcgRecordOp.queryEcgRecord(ecgId);
                if (record != null){
                    EcgRecord updateRet = new EcgRecord();
                    updateRet.ecgId = String.valueOf(ecgId);
                    updateRet.position = record.position;
                    updateRet.isClose = true ;
                    EcgRecordOp.updateEcgRecord(updateRet);
                }


                // Resetting here means a failed close leaves the counters as they were, and a
                // later updateValue draws 0% once the total is zero.
                UploadState.ECG_ID = 0L;
                UploadState.ECG_TOTAL = 0L ;
                UploadState.ECG_PACKAGE_INDEX = 0L ;
            }
        });
    }


    /**
     * Uploads the locally stored record file for the current session on a new thread. On success
     * it goes on to updateServiceInterface, and misUpload blocks overlapping calls until a
     * callback clears it.
     */
    private void uploadEcgDataService(){

        if (misUpload == true){

            return;
        }else {

            misUpload = true;
            final long ecgId = UploadState.ECG_ID.longValue();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    EcgDataUploader ecgDataUploader = new EcgDataUploader(mContext);
                    // The session id is read once, before the thread starts, and is used for both
                    // the upload and the close.
                    ecgDataUploader.uploadLocalFile(ecgId, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                        @Override
                        public void onFailure(PutObjectRequest request, ClientException error, ServiceException exception) {

                            LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID),"ECG Record End","Post data fail");
                            Log.e(TAG, "Upload quickly  onFailure ! " + (exception != null ? exception.getRawMessage() : String.valueOf(error)));

                            BleUploadActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    ToastHelper.showToast(mContext,"Ecg数据上传服务器失败------");


                                }
                            });


                            // Clearing the guard after a failure lets the next finish event retry
                            // the upload; the session id and counters are left as they were.
                            misUpload = false;
                        }

                        @Override
                        public void onSuccess(PutObjectRequest request, PutObjectResult response) {

                            LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID),"ECG Record End","Post data success");
                            Log.d(TAG, "Upload quickly data  Success ! ");

                            // The server close uses the id captured before the thread started, not
                            // the current UploadState.ECG_ID.
                            updateServiceInterface((int) ecgId);

                            BleUploadActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastHelper.showToast(mContext,"Ecg数据上传服务器成功");

                                }
                            });

                            misUpload = false;
                        }
                    });
                }
            }).start();


        }
    }

    /**
     * Uploads the event bytes delivered with device code 60. On success it clears the session id
     * and then wipes the patch's stored data.
     */
    private void uploadEcgEventDataService(final byte[] data){


        // A null payload is dropped with no message and no upload.
        if (data == null ){
            return;
        }
        // Captured before the thread starts, so the upload keeps this id even though the success
        // path zeroes UploadState.ECG_ID.
        final long ecgId = UploadState.ECG_ID.longValue();

        new Thread(new Runnable() {
            @Override
            public void run() {

                EcgDataUploader ecgDataUploader = new EcgDataUploader(mContext);
                ecgDataUploader.uploadEventInput(ecgId, data, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
                    @Override
                    public void onFailure(PutObjectRequest request, ClientException error, ServiceException exception) {

                        LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID),"ECG Record End","Post Event data fail");
                        Log.e(TAG, "Upload quickly Event Data onFailure ! " + (exception != null ? exception.getRawMessage() : String.valueOf(error)));

                        BleUploadActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast(mContext,"Ecg事件数据上传服务器失败------");

                            }
                        });
                    }

                    @Override
                    public void onSuccess(PutObjectRequest request, PutObjectResult response) {

                        LogUtil.saveLog(BleUploadDialog.class, String.valueOf(UploadState.ECG_ID),"ECG Record End","Post Event data success");
                        Log.d(TAG, "Upload quickly Event data  Success ! ");


                        // Only the id is reset here; the total and index counters are left for
                        // updateServiceInterface to clear.
                        UploadState.ECG_ID = 0L;


                        BleUploadActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast(mContext,"Ecg事件数据上传服务器成功");

                            }
                        });

                        // The device data is deleted only after the event upload succeeds; a
                        // failed upload leaves it on the patch.
                        cleanDeviceData();

                    }
                });
            }
        }).start();


    }

    /**
     * Asks whether to fetch the patch's offline data. Confirm sends sendRecordedData to start the
     * transfer; cancel closes the screen only while TestManager reports a test in progress.
     */
    private void haveOfflineDataHint() {
        new BottomDialog.Builder(this)
                .setTitle(R.string.remind)
                .setTipMessage(R.string.holter_offline_data_upload_dialog_hint)
                .setConfirmClickListener(R.string.holter_offline_data_upload_dialog_sure,new BottomDialog.OnConfirmClickListener() {
                    @Override
                    public void onClick(BottomDialog dialog)
                    {
                        dialog.dismiss();
                        BleManager2.getInstance().sendRecordedData();
                    }
                })
                .setCancelClickListener(R.string.holter_offline_data_upload_dialog_cancel, new BottomDialog.OnCancleClickListener()
                {
                    @Override
                    public void onClick(BottomDialog dialog)
                    {
                        dialog.dismiss();
                        if( TestManager.getInstance().isTesting())
                        {
                            finish();
                        }
                    }
                })
                .create().show();
    }

    /**
     * Handles device replies on the main thread. The codes come in pairs: x0 is the positive
     * answer and x1 the negative one. Codes 60 and 70 end an event or record transfer, and 80
     * reports more points received than expected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEventMain(DeviceEventMessage event) {

        Log.e("ooooooooooooo"," envent = " + event.type + " , " + event.detail);

        switch (event.type){
            case 10:
                updateStatusContent("当前心贴版本是新版");
                break;
            case 11:
                updateStatusContent("当前心贴是旧版");
                break;
            case 20:
                updateStatusContent("当前心贴有离线数据");
                break;
            case 21:
                updateStatusContent("当前心贴没有离线数据");
                break;
            case 30:
                updateStatusContent("当前心贴正在测量中");
                break;
            case 31:
                updateStatusContent("当前心贴未在测量中");
                // A patch that is not measuring is the case where offline data can be pulled, so
                // the confirm dialog is shown here.
                haveOfflineDataHint();
                break;
            case 40:
                updateDialog("心贴数据上传","正在进行心贴数据上传中…… 请稍等");
                break;
            case 41:
                // Handled through mHandler so the empty-file message and the bar reset follow the
                // same path as the watcher's messages.
                mHandler.sendEmptyMessage(100002);
                break;
            case 50:
                updateStatusContent("当前心贴有事件更新数据");
                // updateDialog overwrites the status text set on the line before, so the upload
                // banner is what stays on screen.
                updateDialog("心贴事件数据上传","正在进行心贴事件数据上传中…… 请稍等");
                break;
            case 51:
                updateStatusContent("当前心贴没有事件更新");
                // With no event update left, the patch's stored data is deleted straight away.
                cleanDeviceData();
                break;
            case 60:

                // Stops the watcher before resetting the bar, so a later pass does not redraw it
                // from the old counters.
                isupload = false;

                setProgressNull();
                uploadEcgEventDataService(event.data);

                updateStatusContent("获取心贴事件信息结束");
                break;

            case 70:

                // Record transfer finished: stop the watcher, reset the bar, upload the file and
                // ask for the patch state again.
                isupload = false;
                updateStatusContent("获取心贴数据信息结束");
                setProgressNull();
                uploadEcgDataService();

                // The same query the event button uses, so the record upload is followed by the
                // event-data check.
                BleManager2.getInstance().queryRecordState();

                break;
            // Too many points is treated like a finished transfer, but isupload is left as it is,
            // so a running watcher keeps sampling.
            case 80:
                updateStatusContent("接收到的点数比总点数多…………");
                setProgressNull();
                uploadEcgDataService();

                BleManager2.getInstance().queryRecordState();
                break;
                // Any other code shows a toast and overwrites the status text.
                default:
                    ToastHelper.showToast(mContext,"其他未知情况");
                    updateStatusContent("其他未知情况");
                    break;
        }
    }

    /**
     * Only defers to the base class; it adds no behaviour of its own.
     */
    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Only defers to the base class; it adds no behaviour of its own.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Runs the base teardown first; the watcher's loop flag is cleared after it.
        super.onDestroy();
        // The screen no longer gets 60 or 70, so the stall watcher ends with it.
        isupload = false;
    }
}
