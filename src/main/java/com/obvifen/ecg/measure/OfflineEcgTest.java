/*
 * Runs an offline ECG test, test mode 3, whose device setup is a series of BLE requests.
 * startMeasure begins with syncOfflineTime, and each helper sends one request whose callback
 * object receives this test and the caller's EcgCallback. The offline mode given to the
 * constructor is returned by getOfflineMode, which startTest uses to set the record's offlineType.
 */
package com.obvifen.ecg.measure;

import android.content.Context;

import com.obvifen.ecg.ble.request.DeleteOfflineDataOp;
import com.obvifen.model.UserModel;
import com.obvifen.ui.component.LienBaseApplication;
import com.obvifen.utils.LogUtil;

import java.util.Calendar;

/**
 * Offline ECG test (test mode 3)
 */
public class OfflineEcgTest extends EcgTestBase {
    Class logClass2 = OfflineEcgTest.class;

    /**
     * Set by the constructor; setOfflineTime may rewrite the value 1 as 2.
     */
    private int offlineMode = -1;
    int counter = 0;

    public OfflineEcgTest(Context context, int offlineMode) {
        super(context);
        this.offlineMode = offlineMode;
    }

    @Override
    public int getOfflineMode() {
        return offlineMode;
    }

    final void clearOfflineData(final EcgCallback callback) {
        // An empty payload. sendWorkMode sends the same request type with an empty array too, but
        // through writeWorkMode's writeRequest instead of the queue.
        byte[] BuildOfflineData = new byte[]{};
        DeleteOfflineDataOp.OfflineRequest offlineRequest = new DeleteOfflineDataOp.OfflineRequest(BuildOfflineData);
        bleDevice.enqueueRequest(offlineRequest, new WorkModeCallback(this, callback));
    }

    final void setOfflineTime(final EcgCallback callback) {
        byte[] MODE = new byte[1];
        // Mode 1 is rewritten to 2 in the field itself, so modes 1 and 2 both send byte 2 and
        // later getOfflineMode calls return 2.
        if (this.offlineMode == 1)
            this.offlineMode = 2;
        MODE[0] = (byte) this.offlineMode;
        LogUtil.saveLog(logClass2,
                String.valueOf(ecgModel.id), "ECG Record Begin",
                " SysSetOfflineTime time mode=" + MODE[0]);
        DeleteOfflineDataOp.OfflineTimeRequest offlineTimeRequest = new DeleteOfflineDataOp.OfflineTimeRequest(MODE);
        bleDevice.enqueueRequest(offlineTimeRequest, new OfflineTimeCallback(this, callback));
    }

    final void updatePaceMode(final EcgCallback callback) {
        byte[] arg = new byte[1];
        final UserModel loggedInUser = LienBaseApplication.getInstance().getUserModel();
        // The logged-in user's pacemaker flag is used when present; otherwise the field keeps its
        // current value, which is false by default.
        if (loggedInUser != null && loggedInUser.isPaceMaker != null) {
            this.isPaceMaker = loggedInUser.isPaceMaker;
        }
        if (this.isPaceMaker) {
            arg[0] = (byte) 1;
        } else {
            arg[0] = (byte) 0;
        }
        // The pacemaker state goes to the device as byte 1 or 0.
        this.writePace(arg, new PaceCallback(this, callback));
    }

    private void sendWorkMode(final EcgCallback callback) {
        byte[] model = new byte[] {};
        writeWorkMode(model, new WorkModelCallback(this, callback));
    }

    @Override
    public void startMeasure(EcgCallback callback) {
        //set offline mode time
        syncOfflineTime(callback);
    }

    @Override
    public int getTestMode() {
        return 3;
    }

    final void writePaceCmd(final EcgCallback callback) {
        byte[] arg = new byte[1];
        arg[0] = (byte) 1;
        // Sends a power request with byte 1, tagged with the record id, through writePower.
        writePower(arg, new PowerOnCallback(this, callback));
    }

    public void syncOfflineTime(final EcgCallback callback) {
        // Six bytes of the phone's local time: two-digit year (year modulo 100), month, day, hour,
        // minute and second.
        byte[] WRITE_VALUE = new byte[6];
        final Calendar c = Calendar.getInstance();
        final int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so 1 is added to send months as 1 to 12.
        final int month = c.get(Calendar.MONTH) + 1;
        final int day = c.get(Calendar.DAY_OF_MONTH);
        final int hour = c.get(Calendar.HOUR_OF_DAY);
        final int minute = c.get(Calendar.MINUTE);
        final int second = c.get(Calendar.SECOND);
        WRITE_VALUE[0] = (byte) (year % 100);
        WRITE_VALUE[1] = (byte) month;
        WRITE_VALUE[2] = (byte) day;
        WRITE_VALUE[3] = (byte) hour;
        WRITE_VALUE[4] = (byte) minute;
        WRITE_VALUE[5] = (byte) second;
        LogUtil.saveLog(logClass2,
                String.valueOf(ecgModel.id), "ECG Record Begin",
                " SysSetOfflineTimeLock:" + WRITE_VALUE[0] + ":" + WRITE_VALUE[1] +
                        ":" + WRITE_VALUE[2] + ":" + WRITE_VALUE[3] + ":" + WRITE_VALUE[4] + ":" + WRITE_VALUE[5]);
        DeleteOfflineDataOp.OfflineTimeLockRequest offlineTimeLockRequest = new DeleteOfflineDataOp.OfflineTimeLockRequest(WRITE_VALUE);
        // OfflineTimeLockCallback receives the bytes that were sent, along with the callback.
        bleDevice.enqueueRequest(offlineTimeLockRequest, new OfflineTimeLockCallback(this, WRITE_VALUE, callback));
    }

}
