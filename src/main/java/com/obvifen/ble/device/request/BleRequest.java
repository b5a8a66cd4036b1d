package com.obvifen.ble.device.request;

import com.obvifen.ble.AsyncCallback;
import com.obvifen.ble.Packet;

/**
 * Base of every request written to the patch. The frame has Packet's layout:
 * FF, data length, type, sequence, command, data..., checksum (byte sum of everything before it),
 * padded with zeros to at least 16 bytes because BleDevice2 passes the first 16 bytes through
 * DataCoder. A reply carries the request's command and sequence.
 *
 * The command bytes are not in the project. The table below gives each request its own code; the
 * patch stand-in answers by the same table. Commands the patch sends unasked (type 0x01): 1 live
 * ECG, 3 offline ECG (4-byte sample index, then 2-byte samples), 4 index query (answered with
 * CMD_ECG_INDEX_ACK), 6 event data (2-byte index, then data). After the RecordedDataCommand reply
 * the patch streams its ECG from the start index, or, once all of it was acknowledged, its events.
 * OAD replies are type 0x31 with the request's sequence: command 0 asks for block 0, command 1
 * carries the 2-byte number of the next block (0xFFFF done, 0xFFFE/0xFFFD failed).
 */
public abstract class BleRequest {

    public static final byte TYPE_COMMAND = 0x01;
    /** OAD requests: command 0 goes to the start characteristic, command 1 to the secondary one. */
    public static final byte TYPE_OAD = 0x31;

    // ---- command table ----
    public static final byte CMD_OAD_START = 0x00;         // OadStartCommand (TYPE_OAD)
    public static final byte CMD_OAD_BLOCK = 0x01;         // Request.DataRequest (TYPE_OAD)
    public static final byte CMD_ECG_INDEX_ACK = 0x05;     // EcgIndexAckCommand: 4-byte local index
    public static final byte CMD_BATTERY = 0x10;           // BatteryRequest -> [level %]
    public static final byte CMD_DEVICE_INFO = 0x11;       // DeviceInfoRequest -> serial number (ASCII)
    public static final byte CMD_FITPATCH_INFO = 0x12;     // FitpatchInfoRequest -> model (ASCII)
    public static final byte CMD_MEASURE_STATE = 0x13;     // MeasureStateRequest -> [1 measuring / 0]
    public static final byte CMD_STATUS = 0x14;            // StatusRequest -> [work mode, offline record 1/0]
    public static final byte CMD_VERSION = 0x15;           // VersionRequest -> firmware version (ASCII)
    public static final byte CMD_BYTE = 0x20;              // ByteCommand: one setting byte, echoed
    public static final byte CMD_CONTROL = 0x21;           // ControlCommand
    public static final byte CMD_DEVICE_CONFIG = 0x22;     // DeviceConfigCommand -> [high-pass 1 strong/0 weak, led switch]
    public static final byte CMD_FIRMWARE_QUERY = 0x23;    // FirmwareQueryCommand -> firmware version (ASCII)
    public static final byte CMD_RECORDED_DATA = 0x24;     // RecordedDataCommand: 4-byte start index -> [record id 4][total 4]
    public static final byte CMD_START_MEASURE = 0x25;     // StartMeasureCommand
    public static final byte CMD_PACE = 0x40;              // PaceRequest: [1 pacemaker / 0]
    public static final byte CMD_POWER = 0x41;             // PowerRequest: [1 on / 0 off][record id 4]
    public static final byte CMD_POWER_OFF = 0x42;         // SysPowerManager.PowerOffRequest
    public static final byte CMD_GET_ECG_POWER = 0x43;     // GetEcgPowerOperation -> [1 measuring / 0]
    public static final byte CMD_GET_WORK_MODE = 0x44;     // GetWorkModeOperation -> [mode: 0 live, 1 quick, 2 offline]
    public static final byte CMD_GET_OFFLINE_SIZE = 0x45;  // GetOfflineDataSizeOperation -> [size 4]
    public static final byte CMD_OFFLINE = 0x50;           // OfflineRequest: [mode] sets it, empty clears offline data and sets 2 -> [mode]
    public static final byte CMD_OFFLINE_TIME = 0x51;      // OfflineTimeRequest: [mode] -> [mode]
    public static final byte CMD_OFFLINE_TIME_LOCK = 0x52; // OfflineTimeLockRequest: yy MM dd hh mm ss, echoed
    public static final byte CMD_DELETE_OFFLINE = 0x53;    // DeleteOfflineDataRequest
    public static final byte CMD_FIRMWARE_VERSION = 0x54;  // FirmwareVersionRequest -> firmware version (ASCII)

    /**
     * This counter is shared by every request type and wraps from 255 to 0, so a sequence value
     * repeats after 256 requests.
     */
    private static int nextSequence = 0;

    public AsyncCallback<Packet> callback;

    private final byte type;
    private final byte command;
    private final byte sequence;
    private final byte[] payload;

    protected BleRequest(byte type, byte command, byte[] payload) {
        this.type = type;
        this.command = command;
        // A null payload becomes empty, so toBytes always has an array to copy and measure.
        this.payload = payload != null ? payload : new byte[0];
        // Reading and advancing the counter under the class lock means two requests built on
        // different threads never take the same value in one pass.
        synchronized (BleRequest.class) {
            this.sequence = (byte) nextSequence;
            // The & 0xFF keeps the counter in 0..255; the byte cast turns 128..255 into negative
            // bytes, which are the same 8 bits on the wire.
            nextSequence = (nextSequence + 1) & 0xFF;
        }
    }

    protected BleRequest(byte command, byte[] payload) {
        this(TYPE_COMMAND, command, payload);
    }

    protected BleRequest(byte command) {
        this(TYPE_COMMAND, command, null);
    }

    public byte getType() {
        return type;
    }

    public byte getCommand() {
        return command;
    }

    public byte getSequence() {
        return sequence;
    }

    public byte[] getPayload() {
        return payload;
    }

    /**
     * The write loop keeps the request pending until a reply with its command arrives (or 3 s).
     */
    public boolean needsResponse() {
        // Requests that answer the patch override this with false; everything else waits for a
        // reply.
        return true;
    }

    public byte[] toBytes() {
        // The frame is 5 header bytes, the payload and 1 checksum byte, with at least 16 bytes.
        // For example, a 4-byte payload gives 16 bytes and a 12-byte payload gives 18.
        byte[] frame = new byte[Math.max(16, payload.length + 6)];
        frame[0] = (byte) 0xFF;
        // Only the low 8 bits of the length are kept, so a payload must stay within 255 bytes for
        // this field to match it.
        frame[1] = (byte) payload.length;
        frame[2] = type;
        frame[3] = sequence;
        frame[4] = command;
        System.arraycopy(payload, 0, frame, 5, payload.length);
        byte checkSum = 0;
        // The sum runs from FF through the last payload byte and wraps in the byte. For example,
        // FF 00 01 00 42 sums to 0x142, which is stored as 0x42.
        for (int i = 0; i < payload.length + 5; i++) {
            checkSum += frame[i];
        }
        // Any bytes after the checksum stay 0 as padding.
        frame[payload.length + 5] = checkSum;
        return frame;
    }
}
