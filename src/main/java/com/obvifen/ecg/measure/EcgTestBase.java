/*
 * Runs one ECG measurement session for a subclass that supplies the test mode and the actual
 * start. startTest fills an EcgDataModel with session and patch details and asks the server to
 * create a record. AddRecordCallback then replaces ecgModel with the server's copy, calls
 * startMeasure and, in mode 1, stores a local EcgRecord whose position tracks uploads. Device
 * bytes pass through parsePoints into the Ecg buffer, and stopping either closes the server record
 * directly or sends a BLE stop command. Most methods read ecgModel.id, so the record-creation
 * callback must have run first.
 */
package com.obvifen.ecg.measure;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.Ecg;
import com.mivatia.ecg.EcgBytesReader;
import com.mivatia.ecg.OutPointsInfo;
import com.obvifen.R;
import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.BleDevice2;
import com.obvifen.ble.BleManager2;
import com.obvifen.ble.Packet;
import com.obvifen.ecg.ble.request.DeleteOfflineDataOp;
import com.obvifen.ecg.ble.request.command.PaceRequest;
import com.obvifen.ecg.ble.request.command.PowerRequest;
import com.obvifen.ecg.measure.EcgStreamHub;
import com.obvifen.ecg.mq.MqService;
import com.obvifen.event.LeadOffEvent;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.action.FitpatchDaoOpe;
import com.obvifen.localdb.model.DBFitPatch;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.sdk.http.AsynClient;
import com.obvifen.sdk.http.HttpException;
import com.obvifen.sdk.http.ResponseCallback;
import com.obvifen.service.ws.EcgDataService;
import com.obvifen.service.ws.ErrorService;
import com.obvifen.service.ws.UserService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.ui.dialog.CommonDialog;
import com.obvifen.ui.dialog.PaceMakerDialog;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.Json;
import com.obvifen.utils.LogUtil;
import com.obvifen.utils.NetworkUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.PushDataUploader;
import com.obvifen.utils.TimeUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

/**
 * 心电测量的基类，封装了测量中常用的方法
 */
public abstract class EcgTestBase{
    /**
     * Set by startTest and read back by AddRecordCallback when it starts the measurement.
     */
    EcgCallback callback;
    public BleDevice2 bleDevice;
    /**
     * Starts as the request model built in startTest and is then replaced by the server's parsed
     * response, which carries the record id used everywhere else.
     */
    public EcgDataModel ecgModel;
    public Ecg ecg;
    public String logTag = "";
    /**
     * Filled only when the server refuses a new record because an earlier one is still open; it
     * holds that earlier record as reported by ErrorService.
     */
    EcgDataModel lastModel;
    public boolean measuring;
    public final List<DetectHandler> detectHandlers = new LinkedList<>();

    HashSet<String> seenIds = new HashSet<>();
    public EcgStreamHub listenerV;
    public long costTime;
    public Context context;
    public MqService ecgDevice;
    public boolean isPaceMaker = false;
    /**
     * Receives every raw byte array passed to parsePoints while the test mode is 2.
     */
    public ByteArrayOutputStream dataStream = new ByteArrayOutputStream();

    public EcgTestBase (Context context) {
        this.context = context;
        this.bleDevice = BleManager2.getInstance().currentDevice;
    }

    public static volatile boolean running;
    public static volatile boolean stopped;

    public DetectHandler detectHandler = new DetectEventForwarder(this);

    public abstract void startMeasure(EcgCallback callback);

    public abstract int getTestMode();

    public int getOfflineMode() {
        return -1;
    }

    Class logClass = this.getClass();

    /**
     * Built with the remind title and three more strings, then given to StopConfirmListener
     * together with this test, which handles the button the user picks.
     */
    private void showEndDialog() {
        CommonDialog endDialog = new CommonDialog(this.context, LienBaseApplication.getApplicationContext()
                .getString(R.string.remind),
                LienBaseApplication.getApplicationContext().getString(R.string.history_measurment)
                , LienBaseApplication.getApplicationContext().getString(R.string.end_measurment),
                LienBaseApplication.getApplicationContext().getString(R.string.cancel));

        endDialog.show();
        endDialog.setClicklistener(new StopConfirmListener(this,endDialog));
    }


    /**
     * Closes a record on the server by id. status must be non-null because it is unboxed for the
     * comparison, and only status 2 also stamps the upload end time. The id is narrowed to int,
     * and the log line reads ecgModel.id, so ecgModel must already be set.
     */
    final void closeServerTest(long curEcgId, Short status, int closeType) {
        EcgDataModel cm = new EcgDataModel();
        cm.id = (int) curEcgId;
        cm.closeType = closeType;
        cm.status = status;
        cm.timeend = TimeUtils.formatTime(System.currentTimeMillis());
        if (status == 2) {
            cm.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
        }
        LogUtil.saveLog(EcgTestBase.class, String.valueOf(ecgModel.id), "结束时间  上传完整 closeServerEcgTest", TimeUtils.formatTime(new Date().getTime()
                + getCostTime(1)) + "" + cm.timeend);
        Log.e(logTag, "" + cm.toString());
        closeLastRecord(cm, curEcgId);

    }

    /**
     * Reuses the remind layout as a one-button notice: the title, the two-button row and the
     * divider are hidden and only the OK button shows. The dialog cannot be cancelled, so it
     * closes only through PaceDialogDismissListener.
     */
    public void showTooShortDialog() {
        View msgView = LayoutInflater.from(context).inflate(R.layout.dialog_remind_layout, null);
        final PaceMakerDialog tooShortDialog = new PaceMakerDialog(context, msgView);
        tooShortDialog.setCancelable(false);
        TextView titleMsg = (TextView) msgView.findViewById(R.id.title_msg);
        TextView tv = (TextView) msgView.findViewById(R.id.remind_content_msg);
        TextView mOkBtn = (TextView) msgView.findViewById(R.id.dialog_ok_btn);
        LinearLayout mCancelOkBtnLayout = (LinearLayout) msgView.findViewById(R.id.confirm_cancel_button_layout);
        View line = msgView.findViewById(R.id.line);
        titleMsg.setVisibility(View.GONE);
        mCancelOkBtnLayout.setVisibility(View.GONE);
        mOkBtn.setVisibility(View.VISIBLE);
        line.setVisibility(View.GONE);
        tv.setText(R.string.testTime_too_short);
        TextView mCanCelBtn = (TextView) msgView.findViewById(R.id.dialog_confirm_btn);
        mOkBtn.setText(R.string.I_know);
        mOkBtn.setOnClickListener(new PaceDialogDismissListener(this,tooShortDialog));
        tooShortDialog.show();
    }




    /**
     * Sends arg as an offline request through writeRequest, whereas sendStopCmd and the offline
     * setup steps in OfflineEcgTest use enqueueRequest.
     */
    public void writeWorkMode(byte[] arg, AsyncCallback<Packet> callback) {
        Log.d(logTag, "writeWorkMode  --------  ");
        DeleteOfflineDataOp.OfflineRequest offlineRequest = new DeleteOfflineDataOp.OfflineRequest(arg);
        bleDevice.writeRequest(offlineRequest, callback);
    }

    public void closeTest(EcgCallback callback) {
        Log.d(logTag, "Close test ,cost time=" + costTime);
        EcgDataModel closeModel = new EcgDataModel();
        closeModel.id = ecgModel.id;
        // closeTest always sends close type 1, while closeWithId and uploadRemainingData send
        // close type 2.
        closeModel.closeType = 1;
        int testMode = getTestMode();
        if (testMode == 1) {
            // In mode 1, upload progress is kept in local EcgRecord rows. Any row still present
            // for this id selects status 11 with only an end time; no row selects status 2 and
            // adds the upload end time.
            final List<EcgRecord> ecgRecords = EcgRecordOp.queryForRecordId(ecgModel.id);
            if (ecgRecords.size() > 0) {
                closeModel.status = 11;
                closeModel.timeend = TimeUtils.formatTime(new Date().getTime());
                LogUtil.saveLog(EcgTestBase.class, String.valueOf(ecgModel.id),
                        "结束时间  有未上传数据 closeEcgRecord", TimeUtils.formatTime(new Date().getTime()
                                + getCostTime(1)) + "" + closeModel.timeend);
            } else {
                closeModel.status = 2;
                closeModel.timeend = TimeUtils.formatTime(System.currentTimeMillis());
                closeModel.timeuploadend = TimeUtils.formatTime(System.currentTimeMillis());
                LogUtil.saveLog(EcgTestBase.class, String.valueOf(ecgModel.id),
                        "结束时间  上传完整 closeEcgRecord", TimeUtils.formatTime(new Date().getTime()
                                + getCostTime(1)) + "" + closeModel.timeend);
            }
        } else if (testMode == 2) {
            closeModel.status = 2;
            closeModel.timeend = TimeUtils.formatTime(new Date().getTime());
            closeModel.timeuploadbegin = TimeUtils.formatTime(new Date().getTime());
            closeModel.timeuploadend = TimeUtils.formatTime(new Date().getTime());
        } else if (testMode == 3) {
            closeModel.timeend = TimeUtils.formatTime(new Date().getTime());
        }
        // EcgCloseCallback receives the same close model and the caller's callback to report the
        // outcome.
        new EcgDataService(LienBaseApplication.getApplicationContext()).closeEcgMeasure(closeModel, new EcgCloseCallback(EcgTestBase.this, callback, closeModel));

    }

    public void sendStopCmd() {
        // Re-reads the manager's current device instead of using the one captured in the
        // constructor. When no device is present nothing is sent and StopTestCallback never runs.
        this.bleDevice = BleManager2.getInstance().currentDevice;
        if (bleDevice != null) {
            // A single zero byte in the power request, unlike the byte 1 that
            // OfflineEcgTest.writePaceCmd sends through writePower.
            byte[] arg = new byte[]{0};
            Log.i(logTag, "sendCmdToStopTest curEcgId=" + ecgModel.id);
            PowerRequest activeRequest = new PowerRequest(arg, ecgModel.id.intValue());
            bleDevice.enqueueRequest(activeRequest, new StopTestCallback(this));
        }
    }

    public int getAverageHr() {
        // Requires ecg to be non-null; this class never assigns it.
        return this.ecg.getAverageHR();
    }

    public void fetchSleepQuality(EcgCallback callback) {
        new UserService(LienBaseApplication.getApplicationContext()).getUserSleepQuality(new SleepQualityCallback(this, callback));
    }


    public void startTest(EcgCallback callback) {
        this.callback = callback;
        // The patch row for the saved BLE address must exist, because its serial number, firmware,
        // name and model are read below without a null check.
        DBFitPatch fitPatch = FitpatchDaoOpe.queryByMac(PrefsHelper.getBleAddress(LienBaseApplication.getApplicationContext()));
        final EcgDataService service = new EcgDataService(LienBaseApplication.getApplicationContext());
        ecgModel = new EcgDataModel();
        String timeBegin = TimeUtils.formatDate(new Date());
        ecgModel.dataversion = 1;
        short mode = (short) this.getTestMode();
        Log.d(logTag, "Test mode " + mode);
        ecgModel.type = mode;
        ecgModel.timebegin = timeBegin;
        ecgModel.timeend = null;
        // Only type 1 starts its upload window at the same time as the test; other types leave
        // upload begin empty.
        if (ecgModel.type == 1) {
            ecgModel.timeuploadbegin = timeBegin;
        } else {
            ecgModel.timeuploadbegin = null;
        }
        ecgModel.timeuploadend = null;
        if (mode == 3) {
            // Mode 3 maps the subclass's offline work mode 0, 1 or 2 to offlineType 12, 24 or 32;
            // any other value leaves offlineType unset.
            final int offlineWorkMode = this.getOfflineMode();
            Log.d(logTag, "OfflineWorkMode=" + offlineWorkMode);
            if (offlineWorkMode == 0) {
                ecgModel.offlineType = 12;
            } else if (offlineWorkMode == 1) {
                ecgModel.offlineType = 24;
            } else if (offlineWorkMode == 2) {
                ecgModel.offlineType = 32;
            }
        }
        // Fixed acquisition parameters, the same for every record whatever the subclass.
        ecgModel.samplingrate = 125;
        ecgModel.resolution = 4.8828F;
        ecgModel.channelcount = 1;
        ecgModel.channelname = "";
        ecgModel.status = 1;
        ecgModel.appversion = "2.7.3";
        ecgModel.appostype = 1;
        ecgModel.apposversion = Build.VERSION.SDK_INT + "";
        ecgModel.apposnetwork = NetworkUtils.getNetworkName(LienBaseApplication.getApplicationContext());
        ecgModel.fpserialnumber = fitPatch.serialNumber;
        ecgModel.fpfirmwareversion = fitPatch.firmwareVersion;
        ecgModel.fpbluetoothname = fitPatch.deviceName;
        ecgModel.fpmodel = fitPatch.model;
        ecgModel.fphighpassfiltervalue = 2;
        ecgModel.fpnotchfilter = 50;
        ecgModel.phoneModel = Build.MODEL;
        ecgModel.network = NetworkUtils.getNetworkType(LienBaseApplication.getApplicationContext());

        Log.d(logTag, "Add ecg record=" + ecgModel.toString());
        // Nothing is measured yet; AddRecordCallback continues the session once the server returns
        // the record.
        service.addEcgData(ecgModel, new AddRecordCallback(this, callback));
    }


    /**
     * The type argument does not change the result: when ecg is set, both branches return
     * ecg.getCostTime(), and when it is not set the result is 0.
     */
    public long getCostTime(int type) {
        if (ecg != null && type == 2) {
            return ecg.getCostTime();
        } else if (ecg != null) {
            return ecg.getCostTime();
        } else {
            return 0;

        }
    }


    public void stopTest(EcgCallback callback) {
        this.measuring = false;
        int testMode = getTestMode();
        // Offline mode 3 closes the server record at once. Other modes fetch sleep quality and
        // send the device stop command, and neither request waits for the other.
        if (testMode == 3) {
            closeTest(callback);
        } else {
            fetchSleepQuality(callback);
            this.sendStopCmd();
        }
    }

    /**
     * Removes the local upload record and the local file for the current id before asking the
     * server to delete the record; DeleteEcgDataCallback handles the server's answer.
     */
    public void deleteRecord() {
        EcgRecordOp.deleteByRecordId(ecgModel.id);
        EcgFileUtils.deleteEcgFile(ecgModel.id);
        EcgDataService ecgDataService = new EcgDataService(LienBaseApplication.getApplicationContext());
        ecgDataService.deleteEcgData(ecgModel.id, new DeleteEcgDataCallback(this));
    }

    public void writePower(byte[] arg, AsyncCallback<Packet> callback2) {
        Log.d(logTag, "writePower  --------  ");
        // The request is tagged with the current record id, so ecgModel must be set.
        PowerRequest powerRequest = new PowerRequest(arg, ecgModel.id);
        bleDevice.writeRequest(powerRequest, callback2);
    }


    /**
     * Close ECG test via ecg id
     */
    public void closeWithId(int ecgId) {
        // Follows the same status rules as closeTest for modes 2 and 3, but with close type 2 and
        // sent through closeLastRecord.
        EcgDataModel closeModel = new EcgDataModel();
        closeModel.id = ecgId;
        closeModel.closeType = 2;
        int testMode = this.getTestMode();
        // Mode 1 does not close here: it starts MeasureStartThread with the id and returns.
        if (testMode == 1) {
            new MeasureStartThread(this, ecgId).start();
            return;
        }
        if (testMode == 2) {
            closeModel.status = 2;
            closeModel.timeend = TimeUtils.formatTime(new Date().getTime());
            closeModel.timeuploadbegin = TimeUtils.formatTime(new Date().getTime());
            closeModel.timeuploadend = TimeUtils.formatTime(new Date().getTime());
        } else if (testMode == 3) {
            closeModel.timeend = TimeUtils.formatTime(new Date().getTime());
        }
        closeLastRecord(closeModel, ecgId);
    }

    /**
     * Uploads the part of the local ECG file past the recorded position, or closes the record when nothing is left
     */
    final void uploadRemainingData(long ecgId) {
        byte[] fileData = EcgFileUtils.readEcgFile(ecgId);
        EcgRecord ecgRecord = EcgRecordOp.queryEcgRecord(ecgId);
        Short status = 2;
        if (fileData != null && ecgRecord != null) {
            // Example: a 1000-byte file with position 600 reads the 400 bytes from offset 600 and
            // uploads them tagged with position 600. UploadResultCallback receives the record and
            // the id to handle the outcome.
            int length = fileData.length;
            long position = ecgRecord.position;
            if (position < length) {
                byte[] remaining = EcgFileUtils.readEcgFileRange(Long.valueOf(ecgId), Long.valueOf(position), length - (int) position);
                Log.e(logTag, ecgId + "" + remaining.length);
                new PushDataUploader(context).uploadData(ecgId, remaining, position)
                        .setCallback(new UploadResultCallback(this, ecgRecord, ecgId));
            } else {
                Log.d(logTag, ecgId + "");
                closeServerTest(ecgId, status, 2);
            }
        } else {
            // A missing file or a missing record is treated like fully uploaded data and closed
            // the same way.
            Log.e(logTag, ecgId + " 本地EcgRecord为null，数据上传完整，结束测量");
            closeServerTest(ecgId, status, 2);
        }
    }

    private void closeLastRecord(EcgDataModel model, long id) {
        Log.i(logTag, "closeLastRecord " + model.toString());
        final EcgDataService ecgDataService = new EcgDataService(LienBaseApplication.getApplicationContext());
        // CloseLastRecordCallback receives the id that was closed.
        ecgDataService.closeEcgMeasure(model, new CloseLastRecordCallback(this, id));
    }

    public void writePace(byte[] arg, AsyncCallback<Packet> callback2) {
        Log.d(logTag, "writePACE  --------  ");
        // OfflineEcgTest.updatePaceMode supplies a single byte of 1 or 0 here.
        PaceRequest paceRequest = new PaceRequest(arg);
        bleDevice.writeRequest(paceRequest, callback2);
    }

    /**
     * Parse point data from device
     */
    public List<OutPointsInfo> parsePoints(byte[] data) {
        final List<OutPointsInfo> points = new ArrayList<OutPointsInfo>();
        final EcgBytesReader reader = new EcgBytesReader(data, 1);
        // Reads points until the reader reports that no complete OutPointsInfo is left.
        while (reader.readAvailable(OutPointsInfo.class)) {
            // This local named ecg is the parsed point; the field ecg is read into ecgBuf below.
            final OutPointsInfo ecg = reader.readEcgPoint();
            final Ecg ecgBuf = this.ecg;
            // Without an Ecg buffer the whole call returns null rather than an empty list. This
            // drops the points already parsed and skips the mode-2 byte capture.
            if (ecgBuf == null) {
                return null;
            }
            final OutPointsInfo info = ecgBuf.addPoint(ecg.pnSQA[0], ecg.nIsPACE, ecg.ecgPoint);
            // addPoint can return an incomplete result; such points are left out of the list and
            // trigger no lead events.
            if (info == null || info.ecgPoint == null || info.pnSQA == null) {
                continue;
            }
            // When the first quality value is 0x01, a LeadOffEvent is posted, with flag false for
            // a zero first sample and flag true for a non-zero one. This happens only while BLE
            // reports a connection.
            if (ecg.pnSQA[0] == 0x01 && ecg.ecgPoint[0] == 0) {
                if (BleManager2.getInstance().isConnected()) {
                    EventBus.getDefault().post(new LeadOffEvent(0x30, false));
                }
            }
            if (ecg.pnSQA[0] == 0x01 && ecg.ecgPoint[0] != 0) {
                if (BleManager2.getInstance().isConnected()) {
                    EventBus.getDefault().post(new LeadOffEvent(0x30, true));
                }
            }

            points.add(info);
        }
        final int testMode = this.getTestMode();
        // Mode 2 keeps the whole raw input, including bytes whose points were skipped.
        if (testMode == 2) {
            try {
                this.dataStream.write(data);
            } catch (IOException e) {
                // ByteArrayOutputStream writes to memory; this catch is needed only because the
                // inherited write(byte[]) signature declares IOException.
                e.printStackTrace();
            }
        }
        return points;
    }

    /**
     * Handles the server's answer to the record creation sent by startTest.
     */
    static class AddRecordCallback implements ResponseCallback {
        final EcgTestBase owner;
        final EcgCallback callback;

        AddRecordCallback(EcgTestBase owner, EcgCallback callback) {
            this.owner = owner;
            this.callback = callback;
        }

        @Override
        public void onSuccess(Object response) {
            onRecordCreated((AsynClient.HttpResponse) response);
        }


        public void onRecordCreated(AsynClient.HttpResponse response) {
            // Overwrites the request model with the server's parsed record, which supplies the id.
            owner.ecgModel = (EcgDataModel) response.parse(EcgDataModel.class);
            Log.d(owner.logTag, "Add ecg record success:" + owner.ecgModel.toString());
            LogUtil.saveLog(AddRecordCallback.class, String.valueOf(owner.ecgModel.id),
                    "ECG Record Begin", "Server create record success");
            // Starts the subclass's measurement before the local EcgRecord is inserted.
            owner.startMeasure(owner.callback);
            final Short type = owner.ecgModel.type;
            // Only type 1 gets a local EcgRecord at position 0 that is not closed; closeTest and
            // uploadRemainingData read it later.
            if (type == 1) {
                final EcgRecord ecgRecord = new EcgRecord();
                ecgRecord.ecgId = String.valueOf(owner.ecgModel.id);
                ecgRecord.position = 0;
                ecgRecord.isClose = false;
                EcgRecordOp.insertEcgRecord(ecgRecord);
            }
        }

        @Override
        public void onFailure(String message, Throwable exception) {
            // Failures are sorted by message: text containing Network, text starting with 401, or
            // otherwise a JSON error body.
            if (message.contains("Network")) {
                LienBaseApplication.getInstance().setLock(false);
                if (callback != null) {
                    callback.onFailure(new EcgCallback.EcgRecordResult(7));
                }
                // Unlike the 401 branch, this branch also shows a network-error toast.
                Toast.makeText(owner.context, R.string.net_error_mesure_fail, Toast.LENGTH_SHORT).show();
                LogUtil.saveLog(AddRecordCallback.class, null,
                        "ECG Record Begin", "Server create record fail because network");
            } else if (message.startsWith("401")) {
                Log.e(owner.logTag, "");
                LogUtil.saveLog(AddRecordCallback.class, null,
                        "ECG Record Begin", "Server create record fail 401 error");
                LienBaseApplication.getInstance().setLock(false);
                if (callback != null) {
                    callback.onFailure(new EcgCallback.EcgRecordResult(7));
                }

            } else {
                // Error code 1001 releases the lock and shows the account toast without notifying
                // callback. Any other code records the error, copies the still-open earlier record
                // from ErrorService into lastModel and asks the user through showEndDialog,
                // leaving the lock as it is.
                try {
                    HttpException apiException = Json.fromJson(message, HttpException.class);
                    if (apiException.errorCode == 1001) {
                        LienBaseApplication.getInstance().setLock(false);
                        Toast.makeText(owner.context, R.string.account_not_activate, Toast.LENGTH_SHORT).show();
                        LogUtil.saveLog(getClass(), null,
                                "ECG Record Begin", "Server create record fail because account invalid");
                    } else {
                        final ErrorService errorService = new ErrorService(LienBaseApplication.getApplicationContext());
                        errorService.addEcgError(message);
                        owner.lastModel = errorService.ecgDataModel;
                        Log.i(owner.logTag, owner.lastModel.id + "");
                        LogUtil.saveLog(EcgTestBase.class, null,
                                "ECG Record Begin", "Server create record fail because last record " + owner.lastModel.id + " didn't close");
                        owner.showEndDialog();
                    }
                } catch (Exception e) {
                    // A message that cannot be parsed as an HttpException ends like the network
                    // case, but without a toast.
                    LienBaseApplication.getInstance().setLock(false);
                    if (callback != null) {
                        callback.onFailure(new EcgCallback.EcgRecordResult(7));
                    }
                    LogUtil.saveLog(AddRecordCallback.class, null,
                            "ECG Record Begin", "Server create record fail " + e.getMessage());
                    Log.e(owner.logTag, "Request add record fail exception " + e.getMessage());
                }
            }
        }
    }


}
