/*
 * Builds a growing byte array through chained write calls, each encoded by the ByteUtil instance
 * chosen by big or little; array returns a new array holding just the bytes written so far.
 */
package com.synodor.library.data.bytes;

public class WriteByteBuffer {
	private static final int MIN_LENGTH = 16;

	/**
	 * Number of bytes written, which is also the next write position.
	 */
	private int index = 0;
	private byte[] data;
	private ByteUtil byteUtil;

	public static WriteByteBuffer big() {
		return new WriteByteBuffer(false);
	}

	public static WriteByteBuffer little() {
		return new WriteByteBuffer(true);
	}

	private WriteByteBuffer(boolean isLittle) {
		data = new byte[MIN_LENGTH];
		byteUtil = isLittle ? ByteUtil.LITTLE : ByteUtil.BIG;
	}

	public WriteByteBuffer write(byte v) {
		measure(1);
		data[index++] = v;
		return this;
	}

	public WriteByteBuffer writeShort(short v) {
		return write(byteUtil.short2Bytes(v));
	}

	public WriteByteBuffer writeInt(int v) {
		return write(byteUtil.int2Bytes(v));
	}

	public WriteByteBuffer writeLong(long v) {
		return write(byteUtil.long2Bytes(v));
	}

	public WriteByteBuffer writeVarInt(int v) {
		return write(byteUtil.varInt2Bytes(v));
	}

	public WriteByteBuffer writeVarIntArray(int[] v) {
		// Writes the element count as a var int before the elements, which readVarIntArray
		// expects.
		writeVarInt(v.length);
		for (int n : v) {
			writeVarInt(n);
		}
		return this;
	}

	public WriteByteBuffer writeVarLong(long v) {
		return write(byteUtil.varLong2Bytes(v));
	}

	public WriteByteBuffer writeVarLongArray(long[] v) {
		writeVarInt(v.length);
		for (long n : v) {
			writeVarLong(n);
		}
		return this;
	}

	public WriteByteBuffer writeString(String v) {
		return write(byteUtil.string2Bytes0(v));
	}

	public WriteByteBuffer write(byte[] v) {
		measure(v.length);
		System.arraycopy(v, 0, data, index, v.length);
		index += v.length;
		return this;
	}

	/**
	 * Copies only the first l bytes of v.
	 */
	public WriteByteBuffer write(byte[] v, int l) {
		measure(l);
		System.arraycopy(v, 0, data, index, l);
		index += l;
		return this;
	}

	public byte[] array() {
		return byteUtil.subArray(data, 0, index);
	}

	private void measure(int len) {
		// Grows to twice the needed size plus one and keeps the existing bytes: with 16 bytes and
		// index 14, writing 4 more gives a 37-byte array.
		if (len + index > data.length) {
			byte[] copy = data;
			data = new byte[(len + index) * 2 + 1];
			System.arraycopy(copy, 0, data, 0, copy.length);
		}
	}
}
