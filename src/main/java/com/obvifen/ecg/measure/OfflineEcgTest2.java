/*
 * Runs an ECG test whose raw bytes collect in the owner's dataStream and are analysed by an Ecg
 * instance. startMeasure writes the user's pacemaker setting to the device and passes the caller's
 * callback on to a PaceStep. startAnalysis builds the analyser with arrhythmia checks chosen by
 * VIP status and starts recording through listenerV. stopTest closes the analyser and uploads the
 * buffered bytes as one block. startAnalysis must therefore run before stopTest, which uses ecg.
 */
package com.obvifen.ecg.measure;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.mivatia.ecg.Ecg;
import com.mivatia.ecg.EcgParameters;
import com.obvifen.model.UserModel;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.oss.EcgDataUploader;
import com.obvifen.utils.ByteArrayWriter;
import com.obvifen.utils.PrefsHelper;

import java.util.Date;

public class OfflineEcgTest2 extends EcgTestBase {
    /**
     * Used only to name the log tag in stopTest.
     */
    Class logClass3;

    public OfflineEcgTest2(Context context) {
        super(context);
        this.logClass3 = OfflineEcgTest2.class;
        this.listenerV = new EcgStreamHub<>(this);
    }

    @Override
    public void startMeasure(EcgCallback ecgCallback) {
        // The pace byte becomes 1 only when isPaceMaker is true. isPaceMaker keeps its earlier
        // value when the user model or its flag is null.
        byte[] pace = {0};
        UserModel userModel = LienBaseApplication.getInstance().getUserModel();
        if (userModel != null) {
            Boolean paceMaker = userModel.isPaceMaker;
            if (paceMaker != null) {
                this.isPaceMaker = paceMaker;
            }
        }
        if (this.isPaceMaker) {
            pace[0] = 1;
        } else {
            pace[0] = 0;
        }
        // The caller's callback goes to PaceStep, so the result of the start is reported from
        // there, not from this method.
        writePace(pace, new PaceStep(this, new byte[]{1}, new byte[]{1}, ecgCallback));
    }

    @Override
    public void stopTest(EcgCallback ecgCallback) {
        this.measuring = false;
        this.listenerV.stop();
        // ecg is closed and set to null, so calling stopTest again before startAnalysis makes a
        // new Ecg would throw.
        this.ecg.close();
        this.ecg = null;
        ByteArrayWriter byteArrayWriter = new ByteArrayWriter();
        // The buffered bytes are copied out before the upload starts, and dataStream is reset only
        // after uploadDataBytes has been called, so the next test begins with an empty buffer.
        byteArrayWriter.writeBytes(this.dataStream.toByteArray());
        Log.i(this.logClass3.getSimpleName(), this.ecgModel.id + " dataBuffer size=" + this.dataStream.size());
        EcgDataUploader ecgDataUploader = new EcgDataUploader(this.context);
        int ecgId = this.ecgModel.id.intValue();
        byte[] data = byteArrayWriter.toByteArray();
        ecgDataUploader.uploadDataBytes(ecgId, data, new UploadCallback(this, ecgCallback));
        this.dataStream.reset();
    }

    public void startAnalysis() {
        boolean isVip = PrefsHelper.isVip(LienBaseApplication.getApplicationContext());
        String token = PrefsHelper.getToken(LienBaseApplication.getApplicationContext());
        String accountId = PrefsHelper.getAccountId(LienBaseApplication.getApplicationContext());
        EcgParameters.StrArrhythmiaEnable strArrhythmiaEnable = new EcgParameters.StrArrhythmiaEnable();
        // VIP enables every flag here except bSupraVentricular, which stays 0 in both branches;
        // non-VIP keeps only bAF and bSinus.
        if (isVip) {
            strArrhythmiaEnable.bAF = (byte) 1;
            strArrhythmiaEnable.bST = (byte) 1;
            strArrhythmiaEnable.bPACE = (byte) 1;
            strArrhythmiaEnable.bAsys = (byte) 1;
            strArrhythmiaEnable.bSinus = (byte) 1;
            strArrhythmiaEnable.bVentricular = (byte) 1;
            strArrhythmiaEnable.bSupraVentricular = (byte) 0;
            strArrhythmiaEnable.bAll = (byte) 1;
        } else {
            strArrhythmiaEnable.bAF = (byte) 1;
            strArrhythmiaEnable.bST = (byte) 0;
            strArrhythmiaEnable.bPACE = (byte) 0;
            strArrhythmiaEnable.bAsys = (byte) 0;
            strArrhythmiaEnable.bSinus = (byte) 1;
            strArrhythmiaEnable.bVentricular = (byte) 0;
            strArrhythmiaEnable.bSupraVentricular = (byte) 0;
            strArrhythmiaEnable.bAll = (byte) 0;
        }
        // The analyser is stamped with the current time in milliseconds, and the owner's
        // detectHandler is attached so it receives the results.
        this.ecg = new Ecg(1, new Date().getTime(), false, strArrhythmiaEnable);
        this.ecg.setACF0((short) 50);
        this.ecg.addDetectHandler(this.detectHandler);
        // Without a saved account id the record starts labelled with user 0.
        this.listenerV.startRecord(token, TextUtils.isEmpty(accountId) ? 0L : Long.valueOf(accountId), Long.valueOf(this.ecgModel.id.intValue()));
    }

    @Override
    public int getTestMode() {
        return 2;
    }
}
