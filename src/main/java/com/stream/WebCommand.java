/*
 * Defines the command frames sent over the stream socket and the parsed form of the frames that
 * arrive. Each outgoing command writes a three-byte header, then its own body. The header holds an
 * ack flag (-1 when a reply is wanted, 0 otherwise), a pack index drawn from a class-wide counter,
 * and the command type. WebDataPack reads that same header back off a received frame. A subclass
 * built from a byte array parses its body through buildCommand; the other constructors pass null
 * to skip parsing and set the fields directly.
 */
package com.stream;

import utils.BytesReader;
import utils.BytesWriter;

public abstract class WebCommand {
    /**
     * Shared by every command and advanced each time a header is written; as a byte it runs 0, 1 …
     * 127, then wraps to -128 and counts up through -1 back to 0.
     */
    private static byte G_PACK_INDEX = 0;
    public static final byte CMD_TYPE_ANSWER = -11;//回复
    public static final byte CMD_TYPE_STREAM_PACK_PATCH = -10;//补包
    public static final byte CMD_TYPE_STREAM_PACK = -13;//推流包
    public static final byte CMD_TYPE_BYTES_PACK = -12;//二进制通用数据包
    public static final byte CMD_TYPE_UnSUBSCRIBE = -14;//取消订阅
    public static final byte CMD_TYPE_SUBSCRIBE = -15;//订阅

    public static final byte SYS_CMD_TYPE_REPLY_YES = -1;
    public static final byte SYS_CMD_TYPE_REPLY_NO = 0;
    /**
     * Set by the sender before the command is queued; it stays null when no result is wanted, and
     * every use checks for that.
     */
    Callback<WebDataPack> cb;
    protected byte[] data;
    /**
     * Filled only by writeHeader, so it holds the index of the most recent serialization, not the
     * first.
     */
    byte packIndex = 0;
    boolean needAck = false;

    /**
     * A null array skips parsing so subclasses can set their fields themselves; a non-null array
     * goes to the subclass's buildCommand before the subclass constructor body runs.
     */
    public WebCommand(byte[] data) {
        if (data != null) {
            buildCommand(new BytesReader(data));
        }
    }

    abstract public WebDataPack executeOnServer(String userRoomid, WebCommand cmd);

    public byte[] getData() {
        return data;
    }

    byte getPackIndex() {
        return packIndex;
    }

    public boolean isNeedAck() {
        return needAck;
    }

    /**
     * Each call writes a fresh header and so consumes a new pack index; serializing one command
     * twice yields two frames with different indexes.
     */
    public byte[] toBytes() {
        BytesWriter writer = new BytesWriter();
        writeHeader(writer);
        writer.writeBytes(data);
        return writer.toBytes();
    }

    void writeHeader(BytesWriter writer) {
        // Example: with the counter at 5 this command takes index 5 and the counter moves to 6.
        packIndex = G_PACK_INDEX++;
        if (isNeedAck())
            writer.writeByte(SYS_CMD_TYPE_REPLY_YES);
        else
            writer.writeByte(SYS_CMD_TYPE_REPLY_NO);
        writer.writeByte(getPackIndex());
        writer.writeByte(getCmdType());
    }

    public abstract byte getCmdType();

    /**
     * Runs from the base constructor, before subclass field initializers, so any subclass field it
     * sets must have no initializer of its own or the value would be reset right after.
     */
    protected abstract void buildCommand(BytesReader reader);

    public static class Subscribe extends WebCommand {
        public Subscribe(String userId,boolean needReply) {
            // buildCommand is empty here, so the payload is assigned explicitly after the base
            // constructor; the id is encoded with the platform default charset, and a null userId
            // throws before any field is set.
            super(userId.getBytes());
            this.data = userId.getBytes();
            this.needAck=needReply;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_SUBSCRIBE;
        }

        @Override
        public WebDataPack executeOnServer(String userRoomid, WebCommand cmd) {
            return null;
        }
    }
    public static class UnSubscribe extends WebCommand {
        public UnSubscribe(String userId,boolean needReply) {
            // Built the same way as Subscribe: the payload is the user id bytes, and only the type
            // byte differs.
            super(userId.getBytes());
            this.data = userId.getBytes();
            this.needAck=needReply;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
        }

        @Override
        public byte getCmdType() {
            return CMD_TYPE_UnSUBSCRIBE;
        }

        @Override
        public WebDataPack executeOnServer(String userRoomid, WebCommand cmd) {
            return null;
        }
    }
    public static class BytesCommand extends WebCommand {
        private static byte cmdType = CMD_TYPE_BYTES_PACK;

        public BytesCommand(byte[] data,boolean needReply) {
            super(data);
            this.needAck=needReply;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // Takes every byte from the reader's current position to its end as the payload.
            this.data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }

        /**
         * Same layout as the base toBytes: header followed by the raw payload.
         */
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeBytes(getData());
            return writer.toBytes();
        }

        @Override
        public WebDataPack executeOnServer(final String userRoomid, WebCommand cmd) {
            return null;
        }
    }

    public static class StreamPatchCommand extends WebCommand {
        /**
         * Declared without an initializer, so the value buildCommand stores during the base
         * constructor survives.
         */
        private long recordId;
        private int timeIndex;
        private static byte cmdType = CMD_TYPE_STREAM_PACK_PATCH;

        public StreamPatchCommand(long recordId, int timeIndex, byte[] data,boolean needReply) {
            // Null keeps the base constructor from parsing, since every field is supplied directly
            // below.
            super(null);
            this.timeIndex = timeIndex;
            this.recordId = recordId;
            this.data = data;
            this.needAck=needReply;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            // Body order is recordId, then timeIndex, then the remaining bytes as payload,
            // matching toBytes below.
            this.recordId = reader.readLong();
            this.timeIndex = reader.readInt();
            this.data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StreamPatchCommand) {
                StreamPatchCommand cmd = (StreamPatchCommand) obj;
                return recordId == cmd.getRecordId() && timeIndex == cmd.getTimeIndex();
            }
            return super.equals(obj);
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }

        public long getRecordId() {
            return recordId;
        }

        public int getTimeIndex() {
            return timeIndex;
        }

        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeLong(recordId);
            writer.writeInt(getTimeIndex());
            writer.writeBytes(getData());
            return writer.toBytes();
        }

        /**
         * Parses a received patch body through buildCommand.
         */
        public StreamPatchCommand(byte[] data) {
            super(data);
        }

        @Override
        public WebDataPack executeOnServer(final String userRoomid, WebCommand cmd) {
            return null;
        }
    }

    public static class StreamCommand extends WebCommand {
        private long recordId;
        private int timeIndex;
        private static byte cmdType = CMD_TYPE_STREAM_PACK;

        public StreamCommand(long recordId, int timeIndex, byte[] data,boolean needReply) {
            super(null);
            this.timeIndex = timeIndex;
            this.recordId = recordId;
            this.data = data;
            this.needAck=needReply;
        }

        @Override
        protected void buildCommand(BytesReader reader) {
            this.recordId = reader.readLong();
            this.timeIndex = reader.readInt();
            this.data = reader.readBytes(reader.getIndex(), reader.getBytesLenght() - reader.getIndex());
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StreamCommand) {
                StreamCommand cmd = (StreamCommand) obj;
                return recordId == cmd.recordId && timeIndex == cmd.getTimeIndex();
            }
            return false;
        }

        @Override
        public byte getCmdType() {
            return cmdType;
        }

        public int getTimeIndex() {
            return timeIndex;
        }

        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            writeHeader(writer);
            writer.writeLong(recordId);
            writer.writeInt(getTimeIndex());
            writer.writeBytes(getData());
            return writer.toBytes();
        }

        public StreamCommand(byte[] data) {
            super(data);
        }

        @Override
        public WebDataPack executeOnServer(final String userRoomid, WebCommand cmd) {
            return null;
        }
    }

    /**
     * Parsed form of any received frame, split by the same three-byte header the commands write;
     * unlike a command it keeps the pack index it was given instead of drawing a new one.
     */
    public static class WebDataPack {
        private byte cmdType;
        private boolean ack;
        private byte packIndex = 0;

        public WebDataPack(byte[] bytes) {
            // Byte 0 is the ack flag, byte 1 the pack index, byte 2 the command type, and bytes
            // from 3 on become the payload. Example: a 10-byte frame gives a 7-byte payload, a
            // 3-byte frame an empty one, and a shorter frame throws.
            ack = bytes[0] == WebCommand.SYS_CMD_TYPE_REPLY_YES;
            packIndex = bytes[1];
            cmdType = bytes[2];
            this.data = new byte[bytes.length - 3];
            System.arraycopy(bytes, 3, this.data, 0, this.data.length);
        }

        public byte getCmdType() {
            return cmdType;
        }

        private byte[] data;

        public byte[] getData() {
            return data;
        }

        public byte getPackIndex() {
            return packIndex;
        }

        public boolean isAck() {
            return ack;
        }

        public void setCmdType(byte cmdType) {
            this.cmdType = cmdType;
        }

        /**
         * Rebuilds the frame from the stored fields, so parsing and then serializing gives back
         * the same header and payload.
         */
        public byte[] toBytes() {
            BytesWriter writer = new BytesWriter();
            if (ack)
                writer.writeByte(WebCommand.SYS_CMD_TYPE_REPLY_YES);
            else
                writer.writeByte(WebCommand.SYS_CMD_TYPE_REPLY_NO);
            writer.writeByte(packIndex);
            writer.writeByte(cmdType);
            writer.writeBytes(data);
            return writer.toBytes();
        }

        public WebDataPack(boolean ack, byte packIndex, byte cmdType, byte[] data) {
            this.ack = ack;
            this.packIndex = packIndex;
            this.cmdType = cmdType;
            this.data = data;
        }
    }

    /**
     * Hands a failure to the command's callback, if it has one.
     */
    void callbackOnFailure(Throwable t) {
        if (cb != null) {
            cb.onFailure(t);
        }
    }

    /**
     * Hands the answer frame to the command's callback, if it has one.
     */
    void callbackOnData(WebDataPack pack) {
        if (cb != null) {
            cb.onSuccess(pack);
        }
    }

    /**
     * Binary frames arrive through onSuccess and text frames through onSuccessString; onFailure
     * can receive null when an acknowledged send gets no matching answer.
     */
    public interface Callback<T> {
        void onFailure(Throwable t);

        void onSuccessString(String text);

        void onSuccess(T pack);

        void onClose(int code, String reason);
    }
}
