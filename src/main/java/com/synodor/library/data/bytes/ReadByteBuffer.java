/*
 * Reads values in sequence from a byte array through a cursor that every read advances, decoding
 * with the ByteUtil instance chosen by the big or little factory. It mirrors WriteByteBuffer, so
 * values must be read in the order and byte order they were written.
 */
package com.synodor.library.data.bytes;

public class ReadByteBuffer {
	private int index = 0;
	private byte[] data;
	private ByteUtil byteUtil;

	public static ReadByteBuffer big(byte[] data) {
		return new ReadByteBuffer(data, false);
	}

	public static ReadByteBuffer little(byte[] data) {
		return new ReadByteBuffer(data, true);
	}

	private ReadByteBuffer(byte[] data, boolean isLittle) {
		// A null array is read as an empty one.
		if (data == null) {
			this.data = new byte[0];
		} else {
			this.data = data;
		}
		byteUtil = isLittle ? ByteUtil.LITTLE : ByteUtil.BIG;
	}

	public byte read() {
		measure(1);
		return data[index++];
	}

	public short readShort() {
		measure(2);
		short v = byteUtil.bytes2Short(data, index);
		index += 2;
		return v;
	}

	public int readInt() {
		measure(4);
		int v = byteUtil.bytes2Int(data, index);
		index += 4;
		return v;
	}

	public long readLong() {
		measure(8);
		long v = byteUtil.bytes2Long(data, index);
		index += 8;
		return v;
	}

	public int readVarInt() {
		int pos = index;
		int length = 1;
		// read() returns a negative byte exactly when the high continuation bit is set, so the
		// loop consumes the bytes up to and including the first with that bit clear; 0x81 0x48
		// gives length 2.
		while (read() < 0) {
			length++;
		}
		length = Math.min(length, 5);
		return byteUtil.bytes2VarInt(data, pos, length);
	}

	public int[] readVarIntArray() {
		// The element count comes first as a var int, as writeVarIntArray writes it.
		int length = readVarInt();
		int[] array = new int[length];
		for (int n = 0; n < length; n++) {
			array[n] = readVarInt();
		}
		return array;
	}

	public long readVarLong() {
		int pos = index;
		int length = 1;
		while (read() < 0) {
			length++;
		}
		length = Math.min(length, 10);
		return byteUtil.bytes2VarLong(data, pos, length);
	}

	public long[] readVarLongArray() {
		int length = readVarInt();
		long[] array = new long[length];
		for (int n = 0; n < length; n++) {
			array[n] = readVarLong();
		}
		return array;
	}

	public String readString() {
		int pos = index;
		int length = 0;
		// Consumes the terminating 0 byte but leaves it out of the string.
		while (read() != 0) {
			length++;
		}
		return byteUtil.bytes2String(data, pos, length);
	}

	public byte[] readBytes(int length) {
		byte[] v = byteUtil.subArray(data, index, length);
		index += length;
		return v;
	}

	public byte[] readBytes() {
		int length = data.length - index;
		return readBytes(length);
	}

	private void measure(int len) {
		if (len + index > data.length) {
			byte[] copy = data;
			data = new byte[(len + index) * 2 + 1];
			System.arraycopy(copy, 0, data, 0, copy.length);
		}
	}

	public int size() {
		return data.length;
	}
}
