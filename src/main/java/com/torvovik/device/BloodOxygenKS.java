/*
 * Polls a pulse oximeter over GATT rather than subscribing. Under service 0xFFF0 it writes a
 * request to 0xFFF2 and reads 0xFFF1 and 0xFFF3, with each step run by one java.util.Timer.
 * mIsBusy allows one BLE operation at a time: a read or write that finds it set reschedules
 * itself, and the BLE callbacks clear it. A write success queues the next request after 4 s, and
 * each read success queues another read, so polling keeps going until stop clears the timer and
 * device. getData must run first, since start and the callbacks use the stored device, provider
 * and callback.
 */
package com.torvovik.device;

import android.bluetooth.BluetoothGatt;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.torvovik.ble.callback.TorvovikBleDataCallback;
import com.torvovik.ble.callback.TorvovikBleGattCallback;
import com.torvovik.blecore.BleManager;
import com.torvovik.blecore.R;
import com.torvovik.blecore.callback.BleReadCallback;
import com.torvovik.blecore.callback.BleWriteCallback;
import com.torvovik.blecore.data.BleDevice;
import com.torvovik.blecore.exception.BleException;
import com.torvovik.util.UUIDUtil;

import java.util.Timer;
import java.util.TimerTask;

public class BloodOxygenKS extends SimpleTorvovikDevice {
    protected final int SAMPLING = 50;//定义波形显示采样率
    protected final int PASSAGE_NUMBERS = 1;//定义图形通道个数
    protected static final int WRITE_UUID = 0xFFF2;
    protected static final int SVR_UUID = 0xFFF0;
    protected static final int BLOODO_UUID = 0xFFF3;
    protected static final int PHY_UUID = 0xFFF1;
    protected static final byte[] REQUEST_PHY_SIGN = {0x01, 0x02};
    protected static final byte[] REQUEST_BLOODO = {0x01, 0x03};
    /**
     * Runs every delayed request in turn on its own thread; null after stop, which makes readData
     * and requestHeart return at once.
     */
    protected Timer mTimer;
    protected boolean mIsBusy;
    protected BleDevice mBleDevice;
    protected TorvovikBleDataCallback mTorvovikBleDataCallback;
    protected DataProvider mDataProvider;
    /**
     * Characteristic of the read in flight, so a failed read is retried on the same one.
     */
    private int mLastReadUuid = PHY_UUID;

    public BloodOxygenKS() {
        converter = new BloodOxygenKSConverter();
    }

    @Override
    public void getData(@NonNull DataProvider dataProvider, BleDevice bleDevice, TorvovikBleDataCallback callback, boolean keepData) {
        // Starts out idle; only operations issued by this class mark it busy.
        mIsBusy = false;
        mDataProvider = dataProvider;
        mBleDevice = bleDevice;
        mTorvovikBleDataCallback = callback;
        this.keepData = keepData;
        // start cancels any earlier timer, so a repeated getData restarts polling instead of
        // adding a second timer. Success is reported once requests are queued, not when a read
        // returns.
        start(bleDevice);
        if (mTorvovikBleDataCallback != null) mTorvovikBleDataCallback.onDataSuccess();
    }

    protected final BleWriteCallback mBleWriteCallback = new BleWriteCallback() {
        @Override
        public void onWriteFailure(BleException exception) {
            mIsBusy = false;
        }

        @Override
        public void onWriteSuccess(int current, int total, byte[] justWrite) {
            mIsBusy = false;
            // The next request is queued only after a write succeeds; a failed write clears busy
            // but ends the request loop, while the read loop goes on.
            if (mTimer != null && mBleDevice != null)
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        requestHeart(mBleDevice);
                    }
                }, 4000);
        }
    };
    BleReadCallback mBleReadCallback = new BleReadCallback() {
        @Override
        public void onReadFailure(BleException exception) {
            mIsBusy = false;
            // Copied now because a later read overwrites mLastReadUuid before the 80 ms retry
            // runs.
            final int uuid = mLastReadUuid;
            if (mTimer != null && mBleDevice != null)
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        readData(mBleDevice, uuid);
                    }
                }, 80);
        }

        @Override
        public void onReadSuccess(final byte[] data) {
            mIsBusy = false;
            converter.convert(mDataProvider, data, 0, keepData);
            if (mTorvovikBleDataCallback != null) mTorvovikBleDataCallback.onDataChanged(data);
            // Byte 1 picks the next read: 2 reads 0xFFF1 after 800 ms, and anything else reads
            // 0xFFF3 after 80 ms. A reply 01 02 therefore leads to a 0xFFF1 read.
            if (data[1] == 2) {
                if (mTimer != null && mBleDevice != null)
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            readData(mBleDevice, PHY_UUID);
                        }
                    }, 800);
            } else {
                if (mTimer != null && mBleDevice != null)
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            readData(mBleDevice, BLOODO_UUID);
                        }
                    }, 80);
            }
        }
    };

    @Override
    public int getDeviceIcon() {
        return R.drawable.ic_device_blood_oxygen;
    }

    @Override
    public int getSampling() {
        return SAMPLING;
    }

    @Override
    public int getPassageNumbers() {
        return PASSAGE_NUMBERS;
    }

    @Override
    public int getADUnit() {
        return 100;
    }

    @Override
    public String getName() {
        return "KS M6100P";
    }

    @Override
    public void getDataCode(BleDevice device, String featureCode, TorvovikBleDataCallback callback) {

    }

    private void stop() {
        // Nulling the device and timer makes running tasks and late callbacks schedule nothing
        // more; Timer.cancel drops tasks already queued.
        mBleDevice = null;
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void start(BleDevice bleDevice) {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        // The write sets mIsBusy, so both reads below wait in 20 ms retries and then run one at a
        // time on the timer thread.
        requestHeart(bleDevice);
        readData(mBleDevice, PHY_UUID);
        readData(bleDevice, BLOODO_UUID);
    }

    private void readData(final BleDevice bleDevice, final int UUID) {
        if (mTimer == null) return;
        // Each retry is a new timer task that checks mIsBusy again when it runs.
        if (mIsBusy) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    readData(bleDevice, UUID);
                }
            }, 20);
        } else {
            read(bleDevice, UUID);
        }
    }

    private void requestHeart(final BleDevice bleDevice) {
        if (mTimer == null) return;
        // While busy this request is retried every 20 ms until no operation is pending.
        if (mIsBusy) {
            mTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    //忙时稍后重试本次请求
                    requestHeart(bleDevice);
                }
            }, 20);
        } else {
            write(bleDevice, WRITE_UUID);
        }
    }

    private void write(BleDevice bleDevice, int UUID) {
        mIsBusy = true;
        // The payload is REQUEST_PHY_SIGN whatever UUID is passed; the UUID picks only the
        // characteristic.
        BleManager.getInstance().write(bleDevice, UUIDUtil.getUUID(SVR_UUID).toString(), UUIDUtil.getUUID(UUID).toString()
                , REQUEST_PHY_SIGN, mBleWriteCallback);
    }

    private void read(final BleDevice bleDevice, final int UUID) {
        // Both fields are set before the read starts, so its callbacks can clear busy and retry
        // the same UUID.
        mIsBusy = true;
        mLastReadUuid = UUID;
        BleManager.getInstance().read(bleDevice, UUIDUtil.getUUID(SVR_UUID).toString(), UUIDUtil.getUUID(UUID).toString()
                , mBleReadCallback);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the converter and keepData are saved; the timer, device, provider and data callback
        // stay null until getData runs.
        dest.writeParcelable(this.converter, flags);
        dest.writeByte(this.keepData ? (byte) 1 : (byte) 0);
    }

    protected BloodOxygenKS(Parcel in) {
        this.converter = in.readParcelable(IConverter.class.getClassLoader());
        this.keepData = in.readByte() != 0;
    }

    @Override
    public void disConnect(BleDevice bleDevice) {
        super.disConnect(bleDevice);
        // Polling stops after the base class handles the disconnect, here and when the link drops
        // in onDisConnected.
        stop();
    }

    @Override
    void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status, TorvovikBleGattCallback torvovikBleGattCallback) {
        super.onDisConnected(isActiveDisConnected, device, gatt, status, torvovikBleGattCallback);
        stop();
    }

    public static final Parcelable.Creator<BloodOxygenKS> CREATOR = new Parcelable.Creator<BloodOxygenKS>() {
        @Override
        public BloodOxygenKS createFromParcel(Parcel source) {
            return new BloodOxygenKS(source);
        }

        @Override
        public BloodOxygenKS[] newArray(int size) {
            return new BloodOxygenKS[size];
        }
    };
}
