/*
 * Transforms byte buffers through native routines from native-lib, handing them only a 16-byte
 * head. Encode and Decode use the static natives s and ds, while encode and decode use the
 * instance natives s1 and ds1 on an object built from a UUID. Every variant returns an empty array
 * for null or empty input. Longer inputs keep their length and tail, and inputs of 16 bytes or
 * fewer are zero-padded, giving a 16-byte result.
 */
package utils;

import java.util.UUID;

public class DataCoder {

    static {
        // Runs once when the class loads; if the load fails, it prints the library search path and
        // the error and lets the class load anyway, so the failure shows up only when a native
        // method is called.
        try {
            System.loadLibrary("native-lib");
        } catch (Throwable e) {
            System.out.println(System.getProperty("java.library.path"));
            e.printStackTrace();
        }
    }

    /**
     * The UUID's 16 bytes: the most significant long first, each one written big-endian.
     */
    private byte[] token;

    public DataCoder(UUID UUID) {
        BytesWriter writer = new BytesWriter();
        writer.writeLong(UUID.getMostSignificantBits());
        writer.writeLong(UUID.getLeastSignificantBits());

        token = writer.toBytes();
    }

    // Only the first 16 bytes go through the native routine; the rest is copied as is.
    public static byte[] Decode(byte[] data) {
        // Returns a new empty array for null or empty input without calling native code.
        if (data == null || data.length == 0)
            return new byte[0];

        byte[] token = new byte[16];
        if (data.length > 16) {
            System.arraycopy(data, 0, token, 0, token.length);
            token = ds(token);

            byte[] r = new byte[data.length];
            // The caller's array is left unchanged; the result is a new copy whose head is
            // overwritten.
            System.arraycopy(data, 0, r, 0, r.length);

            System.arraycopy(token, 0, r, 0, token.length);
            return r;

        } else {
            // With 5 input bytes, token[0..4] hold the data and token[5..15] stay 0.
            System.arraycopy(data, 0, token, 0, data.length);
            byte[] r = new byte[token.length];
            token = ds(token);

            System.arraycopy(data, 0, r, 0, data.length);
            // This overwrites the data copied just before, so the result holds the native output
            // alone.
            System.arraycopy(token, 0, r, 0, token.length);
            return r;
        }
    }

    /**
     * Same layout as Decode, with s applied to the head in place of ds.
     */
    public static byte[] Encode(byte[] data) {
        if (data == null || data.length == 0)
            return new byte[0];

        byte[] token = new byte[16];
        if (data.length > 16) {
            System.arraycopy(data, 0, token, 0, token.length);
            token = s(token);

            byte[] r = new byte[data.length];
            System.arraycopy(data, 0, r, 0, r.length);

            System.arraycopy(token, 0, r, 0, token.length);
            return r;

        } else {
            System.arraycopy(data, 0, token, 0, data.length);
            byte[] r = new byte[token.length];
            token = s(token);

            System.arraycopy(data, 0, r, 0, data.length);
            System.arraycopy(token, 0, r, 0, token.length);
            return r;
        }
    }

    private native static byte[] ds(final byte[] token);

    private native static byte[] s(final byte[] token);

    /**
     * Same steps as Decode, but ds1 is an instance native, so it receives this object.
     */
    public byte[] decode(byte[] data) {
        if (data == null || data.length == 0)
            return new byte[0];

        byte[] token = new byte[16];
        if (data.length > 16) {
            System.arraycopy(data, 0, token, 0, token.length);
            token = ds1(token);

            byte[] r = new byte[data.length];
            System.arraycopy(data, 0, r, 0, r.length);

            System.arraycopy(token, 0, r, 0, token.length);
            return r;

        } else {
            System.arraycopy(data, 0, token, 0, data.length);
            byte[] r = new byte[token.length];
            token = ds1(token);

            System.arraycopy(data, 0, r, 0, data.length);
            System.arraycopy(token, 0, r, 0, token.length);
            return r;
        }
    }

    private native byte[] ds1(final byte[] token);

    /**
     * Instance counterpart of Encode, with s1 applied to the head.
     */
    public byte[] encode(byte[] data) {
        if (data == null || data.length == 0)
            return new byte[0];

        byte[] token = new byte[16];
        if (data.length > 16) {
            System.arraycopy(data, 0, token, 0, token.length);
            token = s1(token);

            byte[] r = new byte[data.length];
            System.arraycopy(data, 0, r, 0, r.length);

            System.arraycopy(token, 0, r, 0, token.length);
            return r;

        } else {
            System.arraycopy(data, 0, token, 0, data.length);
            byte[] r = new byte[token.length];
            token = s1(token);

            System.arraycopy(data, 0, r, 0, data.length);
            System.arraycopy(token, 0, r, 0, token.length);
            return r;
        }
    }

    private native byte[] s1(final byte[] token);
}
