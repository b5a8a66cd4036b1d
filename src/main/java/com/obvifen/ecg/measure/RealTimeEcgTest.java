/*
 * Runs a real-time ECG measurement that streams through an MqService. startMeasure sends three
 * writes in a chain (RealTimePaceStep, then WorkModeStep, then RealTimePowerOnStep), and the last
 * link calls startAnalysis to build the Ecg analyser and open the stream record and batch.
 * Stopping starts in beginStop, which launches a StopTestThread. That thread marks the local
 * record closed and calls uploadRemainingData. uploadRemainingData either hands the unsent file
 * tail to PushDataUploader or calls stopTest at once, using the callback that beginStop saved.
 */
package com.obvifen.ecg.measure;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.mivatia.ecg.DetectHandler;
import com.mivatia.ecg.Ecg;
import com.mivatia.ecg.EcgParameters;
import com.obvifen.ecg.mq.MqService;
import com.obvifen.localdb.action.EcgRecordOp;
import com.obvifen.localdb.model.EcgRecord;
import com.obvifen.model.EcgDataModel;
import com.obvifen.model.UserModel;
import com.obvifen.service.ws.BasicService;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.PrefsHelper;
import com.obvifen.utils.PushDataUploader;
import com.stream.MessageClient;

import java.io.File;
import java.util.Date;

public class RealTimeEcgTest extends EcgTestBase {
    /**
     * Callback saved by beginStop and handed to stopTest once the remaining data has been dealt
     * with.
     */
    EcgCallback pendingCallback;

    /**
     * Compares the local file length with the record's uploaded position. If bytes remain, it
     * uploads only the tail and leaves the next step to UploadEndCallback. Otherwise, or when
     * there is no local record, it calls stopTest directly. It runs on the StopTestThread.
     */
    final void uploadRemainingData() {
        EcgRecord record = EcgRecordOp.queryEcgRecord(ecgModel.id.intValue());
        if (record != null) {
            Log.e("RealTimeEcgTest", "ecgRecord EcgId==" + record.getEcgId());
            byte[] data = EcgFileUtils.readEcgFile(ecgModel.id.intValue());
            // A missing file gives -1, so unless the stored position is negative the tail upload
            // is skipped and the test ends.
            int dataLen = data != null ? data.length : -1;
            long position = record.position;
            if (position < dataLen) {
                // Example: for a 5000-byte file with position 3000, it reads and uploads the 2000
                // bytes starting at offset 3000.
                byte[] pendingData = EcgFileUtils.readEcgFileRange(Long.valueOf(ecgModel.id.intValue()), Long.valueOf(position), dataLen - ((int) position));
                Log.e("RealTimeEcgTest", record.ecgId + " upload data. length=" + pendingData.length + "--position==" + position);
                new PushDataUploader(context).uploadData(ecgModel.id.intValue(), pendingData, position).setCallback(new UploadEndCallback(this, record));
                return;
            }
            Log.e("RealTimeEcgTest", "已上传完整数据，结束测量" + record.getEcgId());
            stopTest(pendingCallback);
            return;
        }
        Log.e("RealTimeEcgTest", "本地EcgRecord为null，结束测量" + ecgModel.id);
        stopTest(pendingCallback);
    }

    /**
     * Class used as the log category for entries saved by the real-time start chain.
     */
    Class logTag2 = RealTimeEcgTest.class;

    /**
     * Constructor for a fresh test: it always creates a new MqService and wraps it in a stream hub
     * bound to this test.
     */
    public RealTimeEcgTest(Context context) {
        super(context);
        ecgDevice = new MqService(LienBaseApplication.getApplicationContext());
        listenerV = new EcgStreamHub<>(ecgDevice, this);
    }

    @Override
    public void stopTest(EcgCallback cb) {
        // The base stop runs first, then the batch is flushed. ecg must already have been set by
        // startAnalysis, because it is closed and detached here without a null check before the
        // field is cleared.
        super.stopTest(cb);
        if (ecgDevice != null) {
            ecgDevice.flushBatch();
        }
        ecg.close();
        ecg.removeDetectHandler(detectHandler);
        ecg = null;
        removeDetectHandler(detectHandler);
    }

    @Override
    public int getTestMode() {
        return 1;
    }

    public void beginStop(EcgCallback cb) {
        // Clearing measuring first makes TestManager.isTesting report false while the upload and
        // the stop still run in the background.
        measuring = false;
        pendingCallback = cb;
        listenerV.stop();
        new StopTestThread(this).start();
    }

    /**
     * Builds the analyser and starts streaming: it sets the arrhythmia flags by VIP status,
     * configures the sinus thresholds and opens the MQ batch.
     */
    public void startAnalysis() {
        boolean isVip = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
        String token = PrefsHelper.getToken(LienBaseApplication.getApplicationContext());
        boolean pacer = isPaceMaker;
        Log.d(logTag, "isPacerOn=" + pacer);
        String userId = PrefsHelper.getAccountId(LienBaseApplication.getApplicationContext());
        short maxHr = (short) LienBaseApplication.getInstance().getHeartRateMax();
        short minHr = (short) LienBaseApplication.getInstance().getHeartRateMin();
        Log.d(logTag, "maxHeartRate=" + maxHr + " minHeartRate=" + minHr);
        // Non-positive limits fall back to defaults. Example: a configured max of 0 and min of 55
        // become 100 and 55.
        if (maxHr <= 0) maxHr = 100;
        if (minHr <= 0) minHr = 60;
        Log.d(logTag, "maxHeartRate1=" + maxHr + " minHeartRate1=" + minHr);
        Date date = new Date();
        EcgParameters.StrArrhythmiaEnable enable = new EcgParameters.StrArrhythmiaEnable();
        // VIP users get AF, ST, pacing, asystole, sinus, ventricular and all-event checks; other
        // users get only AF and sinus. Supraventricular is off in both cases.
        if (isVip) {
            enable.bAF = 1;
            enable.bST = 1;
            enable.bPACE = 1;
            enable.bAsys = 1;
            enable.bSinus = 1;
            enable.bVentricular = 1;
            enable.bSupraVentricular = 0;
            enable.bAll = 1;
        } else {
            enable.bAF = 1;
            enable.bST = 0;
            enable.bPACE = 0;
            enable.bAsys = 0;
            enable.bSinus = 1;
            enable.bVentricular = 0;
            enable.bSupraVentricular = 0;
            enable.bAll = 0;
        }
        ecg = new Ecg((short) 125, 4.8828f, (short) 1, pacer, (short) 50, 0.5f, (byte) 0, date.getTime(), false, null);
        EcgParameters.StrSinusEventSetting setting = new EcgParameters.StrSinusEventSetting();
        EcgParameters.StrTH_TAC tac = new EcgParameters.StrTH_TAC();
        // TH_TAC takes the max heart-rate limit and TH_BRD takes the min limit, each with nMinNum
        // 5.
        tac.nMinHR = maxHr;
        Log.d(logTag, "tac.nMinHR=" + tac.nMinHR);
        tac.nMinNum = 5;
        EcgParameters.StrTH_BRD brd = new EcgParameters.StrTH_BRD();
        brd.nMaxHR = minHr;
        Log.d(logTag, "brd.nMaxHR=" + brd.nMaxHR);
        brd.nMinNum = 5;
        EcgParameters.StrTH_IREG ireg = new EcgParameters.StrTH_IREG();
        ireg.nMinDRR = 100;
        ireg.nMinNum = 6;
        setting.TH_TAC = tac;
        setting.TH_BRD = brd;
        setting.TH_IREG = ireg;
        setting.nFs = 125;
        ecg.setSinusEventPara(setting);
        ecg.setACF0((short) 50);
        ecg.addDetectHandler(detectHandler);
        MessageClient client = MqService.messageClient;
        // Connects only when there is no connected client and a user id exists; without a user id
        // the record and batch still start, labelled with user 0.
        if ((client == null || !client.isConnected) && !TextUtils.isEmpty(userId)) {
            ecgDevice.connect(BasicService.mqUrl, token, "U:" + userId);
        }
        // An empty user id becomes 0; a non-numeric id would make Long.valueOf throw
        // NumberFormatException.
        Long uid = TextUtils.isEmpty(userId) ? 0L : Long.valueOf(userId);
        // The stream record and the batch both use the same token, user id and record id.
        listenerV.startRecord(token, uid, Long.valueOf(ecgModel.id.intValue()));
        ecgDevice.startBatch(token, uid, Long.valueOf(ecgModel.id.intValue()));
    }

    public void addDetectHandler(DetectHandler handler) {
        // Adding and removing both lock the shared detectHandlers list, so changes from different
        // threads do not interleave.
        synchronized (detectHandlers) {
            detectHandlers.add(handler);
        }
    }

    @Override
    public void startMeasure(EcgCallback cb) {
        byte[] paceCmd = new byte[1];
        UserModel user = LienBaseApplication.getInstance().getUserModel();
        if (user != null && user.isPaceMaker != null) {
            isPaceMaker = user.isPaceMaker;
        }
        if (isPaceMaker) {
            paceCmd[0] = 1;
        } else {
            paceCmd[0] = 0;
        }
        byte[] modeCmd = new byte[]{(byte) 0};
        byte[] powerCmd = new byte[]{(byte) 1};
        writePace(paceCmd, new RealTimePaceStep(this, modeCmd, powerCmd, cb));
    }

    /**
     * Constructor for continuing an existing record: it seeds the stream's sent count from the
     * size of that record's local file.
     */
    public RealTimeEcgTest(Context context, EcgDataModel model) {
        super(context);
        File file = new File(Environment.getExternalStorageDirectory().getPath() + File.separator + "ObviFen" + File.separator + "test" + File.separator + "ecgData_" + model.id);
        // The stream is needed whether or not this phone still holds the record's file.
        if (ecgDevice == null) {
            ecgDevice = new MqService(LienBaseApplication.getApplicationContext());
        }
        if (file.exists()) {
            // The count is whole 250-byte blocks times 1000. Example: a 1000-byte file gives 4000
            // and a 999-byte file gives 3000. With no file, the count keeps its default.
            ecgDevice.sentCount = (((int) (file.length() / 250)) * 1000) + 0;
        }
        listenerV = new EcgStreamHub<>(ecgDevice, this);
    }

    public void removeDetectHandler(DetectHandler handler) {
        synchronized (detectHandlers) {
            detectHandlers.remove(handler);
        }
    }
}
