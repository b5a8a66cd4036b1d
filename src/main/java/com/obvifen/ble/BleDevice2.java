/*
 * Wraps one BLE GATT connection. Outgoing requests go into a bounded queue, and a single
 * background loop writes them one at a time. For each request the loop picks a characteristic by
 * command and type, encodes the first 16 bytes and writes them. It then polls until onDataReceived
 * clears pendingRequest, or fails the request with a timeout. onDataReceived decodes each
 * notification into a Packet and does one of four things: runs a reply's callback on a single
 * callback thread, appends an ECG or event upload chunk to a buffer while advancing the static
 * counters in UploadState, answers an index query, or passes the packet to read listeners.
 */
package com.obvifen.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.obvifen.ble.device.request.BleRequest;
import com.obvifen.ble.device.request.command.EcgIndexAckCommand;
import com.obvifen.common.UploadState;
import com.obvifen.event.DeviceEventMessage;
import com.obvifen.utils.ByteUtils;
import com.obvifen.utils.EcgFileUtils;
import com.obvifen.utils.EcgTextUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import utils.DataCoder;

/**
 * Sorted by descending priority through compareTo.
 */
public class BleDevice2 implements Comparable {

    private static final String TAG = "BleDevice";
    private Class classRef = BleDevice2.class;

    public BluetoothDevice device;
    public String deviceName;
    public String deviceAddress;
    public String deviceId;
    public int priority;
    public int sequence;

    //服务
    public BluetoothGattCharacteristic defaultCharacteristic;
    /**
     * Writes with command 0 and type 0x31 use startCharacteristic, and command 1 with type 0x31
     * use secondaryCharacteristic. Every other request goes through defaultCharacteristic,
     * declared above.
     */
    public BluetoothGattCharacteristic startCharacteristic;
    public BluetoothGattCharacteristic secondaryCharacteristic;
    public BluetoothGattCharacteristic extraCharacteristic;

    /**
     * While this or the chosen characteristic is null, the write loop fails each dequeued request
     * instead of writing it.
     */
    private BluetoothGatt gatt;
    public int status = 0;

    /**
     * Valid unsolicited packets that no upload branch handles are handed to these listeners, along
     * with the characteristic UUID.
     */
    public final List<ResultListener<Packet>> readListeners = new LinkedList<ResultListener<Packet>>();
    /**
     * onWriteResult notifies these for writes to the write characteristic UUID only.
     */
    public final List<AsyncCallback<byte[]>> writeListeners = new LinkedList<AsyncCallback<byte[]>>();
    public final List<GattStateListener> connectionListeners = new LinkedList<GattStateListener>();

    /**
     * Unlike the gatt constructor, this one starts no write loop and leaves gatt null until
     * setGatt is called.
     */
    public BleDevice2() {
    }

    public void addReadListener(ResultListener<Packet> listener) {
        synchronized (readListeners) {
            readListeners.add(listener);
        }
    }

    public void removeReadListener(ResultListener<Packet> listener) {
        synchronized (readListeners) {
            readListeners.remove(listener);
        }
    }

    public void addConnectionListener(GattStateListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(GattStateListener listener) {
        synchronized (connectionListeners) {
            connectionListeners.remove(listener);
        }
    }

    /**
     * Same as sendCommand: both only queue the request with its callback.
     */
    public void writeRequest(BleRequest request, AsyncCallback<Packet> callback) {
        enqueueRequest(request, callback);
    }

    public void sendCommand(BleRequest request, AsyncCallback<Packet> callback) {
        enqueueRequest(request, callback);
    }

    @Override
    public int compareTo(Object another) {
        // comparePriority subtracts this priority from the other's, so the higher priority sorts
        // first.
        return comparePriority((BleDevice2) another);
    }

    /**
     * Holds at most 20 requests; putRequest blocks the caller while it is full.
     */
    public final BlockingQueue<BleRequest> requestQueue = new ArrayBlockingQueue<BleRequest>(20);
    /**
     * The request awaiting a reply. The write loop sets it before writing; onDataReceived clears
     * it when a reply arrives, and the write loop clears it after the timeout.
     */
    public BleRequest pendingRequest;
    /**
     * Set when a type 0x31 command 0 reply arrives; its callback then receives every later type
     * 0x31 reply until another command 0 reply replaces it.
     */
    public BleRequest activeRequest = null;

    /**
     * One thread, so reply callbacks run in arrival order and off the thread that delivers
     * notifications.
     */
    private final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void enqueueRequest(BleRequest request, AsyncCallback<Packet> callback) {
        // The callback travels on the request so whichever path ends it (reply, mismatch, timeout
        // or missing gatt) can report back.
        request.callback = callback;
        try {
            putRequest(request);
        } catch (InterruptedException e) {
            callback.onFailure(e);
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
    public void putRequest(BleRequest request) throws InterruptedException {
        requestQueue.put(request);
    }

    /**
     * Never returns; WriteLoopTask runs it on the dedicated thread started by the gatt
     * constructor.
     */
    final void runWriteLoop() {
        while (true) {
            BleRequest request = null;
            try {
                // Blocks until a request is queued, so requests are written strictly one after
                // another in queue order.
                request = requestQueue.take();
            } catch (InterruptedException e) {
                if (request != null && request.callback != null) {
                    request.callback.onFailure(e);
                }
            }
            BluetoothGattCharacteristic chara;
            if (request.getCommand() == 0 && request.getType() == 0x31) {
                chara = startCharacteristic;
            } else if (request.getCommand() == 1 && request.getType() == 0x31) {
                chara = secondaryCharacteristic;
            } else {
                chara = defaultCharacteristic;
            }
            if (gatt != null && chara != null) {
                try {
                    // pendingRequest is assigned before the write so a fast reply already finds
                    // it. Requests that are neither the start command nor need a response leave it
                    // null, and the wait below then ends at once.
                    if (request.getCommand() == 0 && request.getType() == 0x31) {
                        pendingRequest = request;
                    }
                    if (request.needsResponse()) {
                        pendingRequest = request;
                    }
                    byte[] bytes = request.toBytes();
                    Log.e(TAG, "write to device>>>>  " + EcgTextUtils.bytesToHex(bytes));

                    // Only the first 16 bytes pass through DataCoder.Encode, and any bytes after
                    // them are sent as they are. A request shorter than 16 bytes throws here and
                    // reaches the catch below.
                    byte[] temp = new byte[16];
                    System.arraycopy(bytes, 0, temp, 0, temp.length);
                    temp = DataCoder.Encode(temp);
                    System.arraycopy(temp, 0, bytes, 0, 16);
                    Log.e(TAG, "write to device>>>>  " + EcgTextUtils.bytesToHex(bytes));
                    chara.setValue(bytes);
                    gatt.writeCharacteristic(chara);
                    // Polls about 1000 × 3 ms, roughly 3 seconds, and stops early once
                    // onDataReceived sets pendingRequest to null.
                    for (int i = 0; i < 1000 && pendingRequest != null; i++) {
                        Thread.sleep(3);
                    }
                    // Only a request still pending after the wait has timed out.
                    if (pendingRequest == null) {
                        continue;
                    }
                    BleRequest timedOut = pendingRequest;
                    pendingRequest = null;
                    if (timedOut.callback != null) {
                        try {
                            timedOut.callback.onFailure(new Exception("Timeout"));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (request != null && request.callback != null) {
                request.callback.onFailure(new Exception("bluetoothGatt == null"));
            }
        }
    }

    public void setGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
    }

    private ExecutorService workExecutor;

    public BleDevice2(BluetoothGatt gatt) {
        // Starts the write loop on its own single thread, so each instance built this way owns one
        // writer thread.
        this.gatt = gatt;
        if (workExecutor == null) {
            workExecutor = Executors.newSingleThreadExecutor();
            workExecutor.execute(new WriteLoopTask(this));
        }
    }

    /**
     * Reacts only to the write characteristic UUID. GATT_SUCCESS gives each write listener an
     * empty array, GATT_FAILURE gives each one an exception, and other status codes notify nobody.
     * A listener that throws does not stop the rest.
     */
    public void onWriteResult(BluetoothGattCharacteristic characteristic, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS && BleUuids.WRITE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            for (AsyncCallback<byte[]> callback : writeListeners) {
                try {
                    Log.e(TAG, "write onCharacteristicWrite GATT_SUCCESS" + status);
                    callback.onSuccess(new byte[]{});
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        } else if (BluetoothGatt.GATT_FAILURE == status && BleUuids.WRITE_CHARACTERISTIC_UUID.equals(characteristic.getUuid())) {
            for (AsyncCallback<byte[]> callback : writeListeners) {
                try {
                    callback.onFailure(new Exception(characteristic.toString()));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ECG upload bodies and event upload bodies collect here until the shared counter reaches
     * UploadState.ECG_TOTAL.
     */
    private ByteArrayOutputStream ecgBuffer = new ByteArrayOutputStream();
    private ByteArrayOutputStream eventBuffer = new ByteArrayOutputStream();

    /**
     * Shared by the ECG and event upload paths.
     */
    boolean isFinish = false;

    public void onDataReceived(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        // Decodes the characteristic's array in place, so the log, the Packet and any later reader
        // of the characteristic see decoded bytes.
        decode(data);
        Log.e("++read ble data ==>  ", EcgTextUtils.bytesToHex(data));
//        当前的命令请求数据包
        Packet packet = new Packet(data);
        if (packet.getType() == 0x31) {
            BleRequest request = pendingRequest;
            // A command 0 reply promotes the current pendingRequest, possibly null, to
            // activeRequest before the check below.
            if (packet.getCommand() == 0) {
                activeRequest = pendingRequest;
            }
            // Reads the sequence from pendingRequest; a 0x31 packet with no pending request is
            // treated as a mismatch.
            if (packet.isValid() && request != null && packet.getSequence() == request.getSequence()) {
                // Both outcomes go to activeRequest's callback rather than the matching pending
                // request's. With no active request the reply is dropped.
                if (activeRequest != null) {
                    callbackExecutor.execute(new ResponseSuccessTask(this, packet));
                }
            } else {
                if (activeRequest != null) {
                    callbackExecutor.execute(new ResponseFailureTask(this, packet));
                }
            }
            // Cleared whatever the outcome, which ends the write loop's wait for this request.
            pendingRequest = null;
        } else if (pendingRequest != null && packet.getCommand() == pendingRequest.getCommand()) {
            BleRequest request = pendingRequest;
            if (packet.isValid() && packet.getSequence() == request.getSequence()) {
                if (request.callback != null) {
                    callbackExecutor.execute(new PendingSuccessTask(this, request, packet));
                }
            } else {
                if (request.callback != null) {
                    callbackExecutor.execute(new PendingFailureTask(this, request, packet));
                }
            }
            pendingRequest = null;
        } else if (packet.isValid()) {
            // ECG upload chunk: a 4-byte index head followed by body bytes.
            if (packet.getCommand() == 0x03 && packet.getType() == 0x01) {
//                心电数据上传
                Log.e(TAG,"-----------------------------------1");
                synchronized (packet) {
                    byte[] array = packet.getData();
                    int headSize = 4;
                    if (array == null || array.length < headSize) {
                        Log.e(TAG, "Read Data Error : invalid data length");
                        return;
                    }
                    byte[] head = new byte[headSize];
                    byte[] body = new byte[array.length - headSize];
                    System.arraycopy(array, 0, head, 0, headSize);
                    System.arraycopy(array, headSize, body, 0, array.length - headSize);
                    try {

                        long currentIndex = ByteUtils.bytesToLong(head);
                        // Index 0 starts an upload; the buffer is replaced only if the local
                        // counter is also 0, so a restart mid-transfer keeps earlier data.
                        if (currentIndex == 0) {
                            isFinish = false;
                            if (UploadState.ECG_PACKAGE_INDEX.intValue() == 0) {
                                ecgBuffer = new ByteArrayOutputStream();
                            }
                        }
                        Log.e(TAG, " device index = " + currentIndex + "  local index = " + UploadState.ECG_PACKAGE_INDEX);
//                        数据不对直接返回
                        if(currentIndex != UploadState.ECG_PACKAGE_INDEX.intValue()){
                            return;
                        }
                        // The counter advances by half the body length. For example, counter 0
                        // with a 200-byte body becomes 100, and the next chunk must carry index
                        // 100.
                        UploadState.ECG_PACKAGE_INDEX = UploadState.ECG_PACKAGE_INDEX + body.length / 2L;
                    } catch (Exception e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                    }
                    // One progress event per accepted chunk.
                    EventBus.getDefault().post(new DeviceEventMessage(41));
                    Log.e(TAG, "当前是心贴中的心电数据信息 = " + UploadState.ECG_PACKAGE_INDEX + "  total : " + UploadState.ECG_TOTAL + "  ecgid : " + UploadState.ECG_ID + " " + EcgTextUtils.bytesToHex(body));
                    try {
                        ecgBuffer.write(body);
                    } catch (OutOfMemoryError e) {
                        Runtime.getRuntime().freeMemory();
                        e.printStackTrace();
                        // On out of memory the stored file for the current ECG_ID is deleted,
                        // while the buffer is kept as it is.
                        EcgFileUtils.deleteEcgFile(UploadState.ECG_ID.longValue());
                    } catch (IOException e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                    }
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    // Completion is reached when the local counter equals UploadState.ECG_TOTAL.
                    if (UploadState.ECG_TOTAL.intValue() == UploadState.ECG_PACKAGE_INDEX.intValue()) {
                        isFinish = true;
                    }
                    Log.e("----------------"," isFinish = " + (UploadState.ECG_TOTAL.intValue() == UploadState.ECG_PACKAGE_INDEX.intValue()) + " total : = " + UploadState.ECG_TOTAL + " index = " + UploadState.ECG_PACKAGE_INDEX);
                    if (isFinish) {
                        // The whole buffer is saved under ECG_ID, the completion event is posted,
                        // and the buffer is replaced for the next upload.
                        EcgFileUtils.saveEcgData(UploadState.ECG_ID.longValue(), ecgBuffer.toByteArray());
                        EventBus.getDefault().post(new DeviceEventMessage(70));
                        isFinish = false;
//                        OutputStream 使用完要记得归零，否则会加上上次的数据
                        ecgBuffer = new ByteArrayOutputStream();
                    }
                }
            } else if (packet.getCommand() == 0x04 && packet.getType() == 0x01) {
//                回复心贴当前的数据包序号
                Log.e(TAG,"-----------------------------------2");
                try {
                    // The device's index is only logged; the acknowledgement carries the local
                    // counter, so the device learns where reception actually stands.
                    long currentIndex = ByteUtils.bytesToLong(packet.getData());
                    sendIndexAck(UploadState.ECG_PACKAGE_INDEX.longValue());
                    Log.e(TAG, " before device index = " + currentIndex + "  local index = " + UploadState.ECG_PACKAGE_INDEX);
                    // Once the transfer is complete, counter and total both go back to 0, so the
                    // next upload is accepted from index 0.
                    if (UploadState.ECG_TOTAL.intValue() == UploadState.ECG_PACKAGE_INDEX.intValue()) {
                        UploadState.ECG_PACKAGE_INDEX = 0L;
                        UploadState.ECG_TOTAL = 0L;
                    }
                    Log.e(TAG, " device index = " + currentIndex + "  local index = " + UploadState.ECG_PACKAGE_INDEX);
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }

            } else if (packet.getCommand() == 0x06 && packet.getType() == 0x01) {
//                心电事件数据上传
                Log.e(TAG,"-----------------------------------3");
                // Event upload chunk with a 2-byte index head. It shares
                // UploadState.ECG_PACKAGE_INDEX with the ECG path.
                byte[] array = packet.getData();
                int headSize = 2;
                if (array == null || array.length < headSize) {
                    Log.e(TAG, "Read Data Error : invalid data length");
                    return;
                }
                byte[] head = new byte[headSize];
                byte[] body = new byte[array.length - headSize];
                System.arraycopy(array, 0, head, 0, headSize);
                System.arraycopy(array, headSize, body, 0, array.length - headSize);
                try {
                    long currentIndex = ByteUtils.bytesToLong(head);
                    // Unlike the ECG path, index 0 always replaces the event buffer, whatever the
                    // counter holds.
                    if (currentIndex == 0) {
                        isFinish = false;
                        eventBuffer = new ByteArrayOutputStream();
                    }
                    Log.e(TAG, " device index = " + currentIndex + "  local index = " + UploadState.ECG_PACKAGE_INDEX);
                        if(currentIndex != UploadState.ECG_PACKAGE_INDEX.longValue()){
                            return;
                        }
                    // Same advance as the ECG path: half the body length.
                    UploadState.ECG_PACKAGE_INDEX = UploadState.ECG_PACKAGE_INDEX + body.length / 2;
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                EventBus.getDefault().post(new DeviceEventMessage(41));
                Log.e(TAG, "心贴事件数据上传请求命令 = " + UploadState.ECG_PACKAGE_INDEX + "  total : " + UploadState.ECG_TOTAL + "  ecgid : " + UploadState.ECG_ID + " " + EcgTextUtils.bytesToHex(body));
                try {
                    eventBuffer.write(body);
                } catch (OutOfMemoryError e) {
                    Runtime.getRuntime().freeMemory();
                    e.printStackTrace();
                    // On out of memory the partial event data is discarded and the upload is not
                    // marked finished.
                    eventBuffer = new ByteArrayOutputStream();
                    isFinish = false;
                } catch (IOException e) {
                    Log.e(TAG, e.toString());
                    e.printStackTrace();
                }
                if (UploadState.ECG_TOTAL.intValue() == UploadState.ECG_PACKAGE_INDEX.intValue()) {
                    isFinish = true;
                }
                if (isFinish) {
                    // Completed event data goes out on the EventBus with its bytes, not into a
                    // file.
                    EventBus.getDefault().post(new DeviceEventMessage(60, eventBuffer.toByteArray()));
                    isFinish = false;
                    eventBuffer = new ByteArrayOutputStream();
                }
            } else {
//                其他类型的cmd都会走到这个地方
                Log.e(TAG,"-----------------------------------4");
                // Iterates readListeners without taking its lock.
                for (ResultListener<Packet> listener : readListeners) {
                    try {
                        listener.onValue(characteristic.getUuid().toString(), packet);
                    } catch (Throwable e) {
                        Log.e(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
            }
        } else {
            // Invalid unsolicited packets are handed to InvalidDataNotifier on the callback thread.
            Log.e(TAG, "Read Data Error : " + String.valueOf(packet.getSequence()));
            callbackExecutor.execute(new InvalidDataNotifier(this, packet));
        }
    }


    public int comparePriority(BleDevice2 another) {
        // For example, this priority 2 and another 5 gives 3, so another sorts before this.
        return another.priority - priority;
    }

    private void decode(byte[] data) {
        byte[] temp;
        // Both branches run the whole array through DataCoder.Decode and copy the result back into
        // data. The decoded array must be at least as long as the input, or the copy throws.
        if (data.length == 16) {
            temp = new byte[16];
            System.arraycopy(data, 0, temp, 0, temp.length);
            temp = DataCoder.Decode(temp);
            System.arraycopy(temp, 0, data, 0, 16);
        } else {
            temp = new byte[data.length];
            System.arraycopy(data, 0, temp, 0, temp.length);
            temp = DataCoder.Decode(temp);
            System.arraycopy(temp, 0, data, 0, data.length);
        }
    }

    /**
     * 发送接收连续ECG序号应答指令
     */
    public void sendIndexAck(long index) {
        // Writes the low 32 bits big-endian. For example, index 0x1234 becomes 00 00 12 34, and
        // higher bits are dropped.
        byte[] bytePackageIndex = new byte[4];
        for (int i = 0; i < bytePackageIndex.length; i++) {
            int offset = (bytePackageIndex.length - 1 - i) * 8;
            bytePackageIndex[i] = (byte) ((index >> offset) & 0xFF);
        }
        // Sent through the BleManager2 singleton's current device, which need not be this
        // instance, and queued with no callback.
        BleManager2.getInstance().currentDevice.enqueueRequest(new EcgIndexAckCommand(bytePackageIndex), null);
    }
}
