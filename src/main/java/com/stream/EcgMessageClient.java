/*
 * Adds ECG-specific commands on top of the queued WebSocket client. Stream packs, patch packs,
 * filter settings and user events all go to sendData, which only appends them to the shared
 * command queue for the background send loop. SettingsCommand and UserEventCommand each write a
 * fixed binary body after the common header in toBytes, and read the same fields in the same order
 * in buildCommand. Both ask for an ack, so their callbacks run on the callback executor once a
 * matching ack arrives or the send fails.
 */
package com.stream;

import utils.BytesReader;
import utils.BytesWriter;

public class EcgMessageClient extends MessageClient {

    /**
     * The superclass constructor starts the send loop right away, before any connect call.
     */
    public EcgMessageClient(String token, String name) {
        super(token, name);
    }

    /**
     * 发送实时心电数据。<br/>
     * 注意： 该方法是异步的，不需要等待上次peer ack后再调用该方法。peer 收到数据发送确认后，本方法的cb也会执行。 cb会在其他线程执行。
     */
    public boolean sendEcgDataPack(long timestamp, int avgHr, byte[] data, WebCommand.Callback<WebCommand.WebDataPack> cb) {
        // The true result only means the pack was queued, because sendData returns true whenever
        // it queues.
        return sendData(new WebCommand.StreamCommand(timestamp, avgHr, data, true), cb);
    }

    public boolean sendEcgDataPackPatch(long timestamp, int avgHr, byte[] data, WebCommand.Callback<WebCommand.WebDataPack> cb) {
        WebCommand command = new WebCommand.StreamPatchCommand(timestamp, avgHr, data, true);
        // Queued only when cmdQueue holds no command equal to it by equals; for a duplicate the
        // method returns false and cb is never called.
        if (!cmdQueue.contains(command)) {
            return sendData(command, cb);
        }
        return false;
    }



    /**
     * The queuing result is dropped, so the outcome arrives only through cb.
     */
    public void sendSettingChange(SettingsCommand cmd, WebCommand.Callback<WebCommand.WebDataPack> cb) {
        sendData(cmd, cb);
    }

    public void sendUserEvent(UserEventCommand cmd, WebCommand.Callback<WebCommand.WebDataPack> cb) {
        sendData(cmd, cb);
    }

    public enum EnumEventType {
        /**
         * Byte codes stored into a UserEventCommand's eventType by setEventType.
         */
        MANUAL_TRIGGER((byte) 0X3D),
        MEDICATION((byte) 0X3E),
        SYMPTOM((byte) 0X3F);
        private byte value;

        EnumEventType(byte type) {
            this.value = type;
        }

        public byte getValue() {
            return value;
        }
    }

    public static class SettingsCommand extends WebCommand {
        /**
         * Type code 2, returned by getCmdType to mark settings commands.
         */
        public final static byte CMD_TYPE_SETTINGS = 2;

        /**
         * <pre>
         *         uint64 			ecgid
         *         uint8			pacemaker
         *         uint8			highpass
         *         uint8			notch
         *         uint8			lowpass
         * </pre>
         */
        private long ecgId;
        /**
         * The timestamp constructor sets the defaults; a setter or buildCommand replaces them.
         */
        private byte paceMaker;
        private byte highPass;
        private byte notchFilter;
        private byte lowPass;

        /**
         * Decoding constructor: the raw bytes go to WebCommand, and the fields are filled by
         * buildCommand's reader.
         */
        public SettingsCommand(byte[] contents) {
            super(contents);
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // Reads an 8-byte ecgId and then four single bytes, in exactly the order toBytes
            // writes them; changing one side alone breaks decoding.
            ecgId = reader.readLong();
            paceMaker = reader.readByte();
            highPass = reader.readByte();
            notchFilter = reader.readByte();
            lowPass = reader.readByte();
        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_SETTINGS;
        }

        public long getEcgId() {
            return ecgId;
        }

        public byte getHighPass() {
            return highPass;
        }

        public byte getLowPass() {
            return lowPass;
        }

        public byte getNotchFilter() {
            return notchFilter;
        }

        public byte getPaceMaker() {
            return paceMaker;
        }

        public void setEcgId(long ecgId) {
            this.ecgId = ecgId;
        }

        public void setHighPass(byte highPass) {
            this.highPass = highPass;
        }

        public void setLowPass(byte lowPass) {
            this.lowPass = lowPass;
        }

        public void setNotchFilter(byte notchFilter) {
            this.notchFilter = notchFilter;
        }

        public void setPaceMaker(byte paceMaker) {
            this.paceMaker = paceMaker;
        }

        @Override
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            super.writeHeader(writer);
            // After the header, the body is 12 bytes: ecgId (8), then paceMaker, highPass,
            // notchFilter and lowPass (1 each).
            writer.writeLong(ecgId);
            writer.writeByte(paceMaker);
            writer.writeByte(highPass);
            writer.writeByte(notchFilter);
            writer.writeByte(lowPass);
            return writer.toBytes();
        }

        /**
         * Outgoing constructor: contents are null, the timestamp becomes ecgId, highPass starts at
         * 0x02 and notchFilter at 0x01, while paceMaker and lowPass stay 0.
         */
        public SettingsCommand(long timestamp) {
            super(null);
            this.ecgId = timestamp;
            this.highPass = 0x02;
            this.notchFilter = 0x01;
        }

        @Override
        public boolean isNeedAck() {
            return true;
        }

        @Override
        public WebDataPack executeOnServer(String user, WebCommand command) {
            // This client does no server-side handling for the command and returns null.
            return null;
        }
    }

    public static class UserEventCommand extends WebCommand {

        /**
         * Type code 3, returned by getCmdType to mark user event commands.
         */
        public final static byte CMD_TYPE_USER_EVENT = 3;

        /**
         * <pre>
         *         uint64 			ecgid
         *         sint32			initialOffset
         *         sint32			terminalOffset
         *         uint8			eventType
         *         uint16			averageHeartRate
         * </pre>
         */
        private long ecgId;
        private int initOffset;
        private int termOffset;
        private byte eventType;
        private short avgHeartRate;

        public UserEventCommand(byte[] contents) {
            super(contents);
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // Same order as toBytes: ecgId (8 bytes), two signed 4-byte offsets, eventType (1) and
            // avgHeartRate (2).
            ecgId = reader.readLong();
            initOffset = reader.readInt();
            termOffset = reader.readInt();
            eventType = reader.readByte();
            avgHeartRate = reader.readShort();
        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_USER_EVENT;
        }

        public short getAvgHeartRate() {
            return avgHeartRate;
        }

        public long getEcgId() {
            return ecgId;
        }

        public byte getEventType() {
            return eventType;
        }

        public int getInitOffset() {
            return initOffset;
        }

        public int getTermOffset() {
            return termOffset;
        }

        public void setAvgHeartRate(short avgHeartRate) {
            this.avgHeartRate = avgHeartRate;
        }

        public void setEcgId(long ecgId) {
            this.ecgId = ecgId;
        }

        public void setEventType(EnumEventType eventType) {
            // Stores only the enum's byte code, so after setting MEDICATION getEventType returns
            // 0x3E.
            this.eventType = eventType.getValue();
        }

        public void setInitOffset(int initOffset) {
            this.initOffset = initOffset;
        }

        public void setTermOffset(int termOffset) {
            this.termOffset = termOffset;
        }

        @Override
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            super.writeHeader(writer);
            // After the header, the body is 19 bytes: 8 + 4 + 4 + 1 + 2.
            writer.writeLong(ecgId);
            writer.writeInt(initOffset);
            writer.writeInt(termOffset);
            writer.writeByte(eventType);
            writer.writeShort(avgHeartRate);
            return writer.toBytes();
        }

        /**
         * Outgoing constructor: ecgId is the timestamp and eventType starts as MANUAL_TRIGGER
         * (0x3D), while the offsets and heart rate start at 0.
         */
        public UserEventCommand(long timestamp) {
            super(null);
            this.ecgId = timestamp;
            this.eventType = EnumEventType.MANUAL_TRIGGER.getValue();
        }

        @Override
        public boolean isNeedAck() {
            return true;
        }

        @Override
        public WebDataPack executeOnServer(String user, WebCommand command) {
            return null;
        }
    }


}
