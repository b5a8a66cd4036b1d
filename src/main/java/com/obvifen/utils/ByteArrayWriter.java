/*
 * Appends values to an in-memory buffer in the order written, using the layouts ByteArrayReader
 * reads back; toByteArray returns a copy of everything so far and reset empties the buffer for
 * reuse.
 */
package com.obvifen.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class ByteArrayWriter {

	ByteArrayOutputStream buffer = new ByteArrayOutputStream();

	public void writeInt(int val) {
		try {
			buffer.write(ByteUtils.intToBytes(val));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeMedium(int val) {
		try {
			byte[] bs = new byte[3];
			// Keeps only the low 24 bits, big-endian, so 66303 becomes 0x01 0x02 0xFF and any
			// higher bits are dropped.
			bs[0] = (byte) ((val >> 16) & 0xFF);
			bs[1] = (byte) ((val >> 8) & 0xFF);
			bs[2] = (byte) (val & 0xFF);
			buffer.write(bs);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void reset() {
		buffer.reset();
	}

	public byte[] toByteArray() {
		return buffer.toByteArray();
	}

	public void writeBoolean(boolean b) {
		buffer.write(ByteUtils.booleanToByte(b));
	}

	public void writeLong(long val) {
		try {
			buffer.write(ByteUtils.longToBytes(val));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeByte(byte b) {
		buffer.write(b);
	}

	public void writeShort(short val) {
		try {
			buffer.write(ByteUtils.shortToBytes(val));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeBytes(byte[] val) {
		try {
			buffer.write(val);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeString(String val) {
		// Uses the platform default charset and writes the byte count, not the character count, so
		// multi-byte text still reads back whole.
		byte[] vals = val.getBytes();
		writeInt(vals.length);
		writeBytes(vals);
	}

}
