/*
 * Reads big-endian values in sequence from a fixed array, moving one cursor forward by each
 * value's width so that successive calls consume consecutive fields. It reads the layouts
 * BytesWriter produces, including 3-byte integers and length-prefixed strings.
 */
package utils;

public class BytesReader {

    protected final byte[] mBytes;
    protected int index = 0;

    public BytesReader(byte[] bytes) {
        mBytes = bytes;
    }

    public int getBytesLenght() {
        return mBytes.length;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Any class other than Short, Integer or Long is checked as a single byte.
     */
    public boolean readAvailable(Class cls) {
        if (cls.equals(Short.class)) {
            return index <= mBytes.length - 2;

        } else if (cls.equals(Integer.class)) {
            return index <= mBytes.length - 4;

        } else if (cls.equals(Long.class)) {
            return index <= mBytes.length - 8;
        }

        return index <= mBytes.length - 1;
    }

    public byte readByte() {
        return mBytes[index++];
    }

    public byte[] readBytes(int offset, int length) {
        byte[] b = new byte[length];
        // Copies from the given offset, not from the cursor, yet still moves the cursor forward by
        // length.
        System.arraycopy(mBytes, offset, b, 0, b.length);

        index += length;

        return b;
    }

    public int readInt() {
        // If fewer than 4 bytes remain, bytesToInt returns 0, yet the cursor still moves forward
        // by 4.
        int a = ByteConverter.bytesToInt(mBytes, index);
        index += 4;
        return a;
    }

    public int readInt3() {
        int n = 0;
        // 01 02 03 gives 0x010203; the pre-increments step through the bytes and the final
        // increment leaves the cursor past the third one.
        n |= ((mBytes[index] & 0xFF)) << 16;
        n |= ((mBytes[++index] & 0xFF)) << 8;
        n |= mBytes[++index] & 0xFF;

        ++index;

        return n;
    }

    public long readLong() {
        long a = ByteConverter.bytesToLong(mBytes, index);
        index += 8;
        return a;
    }

    public short readShort() {
        short a = ByteConverter.bytesToShort(mBytes, index);
        index += 2;
        return a;
    }

    public String readString() {
        // The 4-byte length counts bytes, and they are decoded with the platform default charset.
        int len = readInt();
        byte[] str = new byte[len];
        System.arraycopy(mBytes, index, str, 0, len);
        index += len;
        return new String(str);
    }

    public void reset() {
        index = 0;
    }
}
