/*
 * Reads values in order from a byte array through one cursor, pos, which each read moves past the
 * bytes it consumed; hasMore checks for room before a read and reset rewinds to the start.
 */
package com.obvifen.utils;

public class ByteArrayReader {
	public ByteArrayReader(byte[] data) {
		this.data = data;
	}

	protected int pos = 0;
	protected byte[] data;

	public int readInt() {
		int val = ByteUtils.readInt(data, pos);
		pos += 4;
		return val;
	}

	public int readMedium() {
		// Big-endian: bytes 0x01 0x02 0xFF give 66303, and each & 0xFF stops a negative byte from
		// sign-extending into the higher bits.
		int val = ((data[pos] & 0xFF) << 16) | ((data[pos + 1] & 0xFF) << 8)
				| (data[pos + 2] & 0xFF);
		pos += 3;
		return val;
	}

	public long readLong() {
		long val = ByteUtils.readLong(data, pos);
		pos += 8;
		return val;
	}

	public byte readByte() {
		byte val = data[pos];
		pos++;
		return val;
	}

	public short readShort() {
		short val = ByteUtils.readShort(data, pos);
		pos += 2;
		return val;
	}

	public String readString() {
		// Reads a 4-byte length, then that many bytes decoded with the platform default charset,
		// the layout ByteArrayWriter.writeString produces.
		int len = readInt();
		byte[] s = new byte[len];
		System.arraycopy(data, pos, s, 0, len);
		pos += len;
		return new String(s);
	}

	public void reset() {
		pos = 0;
	}

	/**
	 * 返回数组的长度
	 */
	public int length() {
		return data.length;
	}

	public byte[] readBytes(int offset, int length) {
		byte[] bs = new byte[length];
		System.arraycopy(data, offset, bs, 0, length);
		pos += length;
		return bs;
	}

	/**
	 * 是否还有更多
	 * 
	 * @param type 指定要读取的类型，如Integer
	 */
	public boolean hasMore(Class<?> type) {
		// With 10 bytes and pos 7, Integer gives false (7 > 6) and Short gives true (7 <= 8); any
		// other class only needs one byte left.
		if (type.equals(Short.class)) {
			return pos <= data.length - 2;
		} else if (type.equals(Integer.class)) {
			return pos <= data.length - 4;
		} else if (type.equals(Long.class)) {
			return pos <= data.length - 8;
		} else {
			return pos <= data.length - 1;
		}
	}
}
