/*
 * Little-endian ByteUtil: fixed-width values put the least significant byte first. The
 * variable-length forms use the same zigzag step, then write 7-bit groups least significant first,
 * with the high bit set on every byte except the last.
 */
package com.synodor.library.data.bytes;

class LittleByteUtil extends ByteUtil {
	@Override
	public byte[] short2Bytes(short s) {
		int ss = s & 0xffff;
		return new byte[]{
				(byte) (ss & 0xff),
				(byte) (ss >>> 8),
		};
	}

	@Override
	public final short bytes2Short(byte[] data, int pos) {
		// The high byte sits at pos+1, and the short cast removes its sign extension.
		int r = data[pos + 1] << 8;
		return (short) (r | (data[pos] & 0xff));
	}

	@Override
	public byte[] int2Bytes(int i) {
		return new byte[]{
				(byte) (i & 0xff),
				(byte) (i >>> 8 & 0xff),
				(byte) (i >>> 16 & 0xff),
				(byte) (i >>> 24 & 0xff),
		};
	}

	@Override
	public final int bytes2Int(byte[] data, int pos) {
		int r = (data[pos + 3] & 0xff) << 24;
		r |= (data[pos + 2] & 0xff) << 16;
		r |= (data[pos + 1] & 0xff) << 8;
		r |= (data[pos] & 0xff);
		return r;
	}

	@Override
	public byte[] long2Bytes(long v) {
		return new byte[]{
				(byte) (v & 0xff),
				(byte) (v >>> 8 & 0xff),
				(byte) (v >>> 16 & 0xff),
				(byte) (v >>> 24 & 0xff),
				(byte) (v >>> 32 & 0xff),
				(byte) (v >>> 40 & 0xff),
				(byte) (v >>> 48 & 0xff),
				(byte) (v >>> 56 & 0xff),
		};
	}

	@Override
	public final long bytes2Long(byte[] data, int pos) {
		long r = (data[pos + 7] & 0xffL) << 56;
		r |= (data[pos + 6] & 0xffL) << 48;
		r |= (data[pos + 5] & 0xffL) << 40;
		r |= (data[pos + 4] & 0xffL) << 32;
		r |= (data[pos + 3] & 0xffL) << 24;
		r |= (data[pos + 2] & 0xffL) << 16;
		r |= (data[pos + 1] & 0xffL) << 8;
		r |= (data[pos] & 0xffL);
		return r;
	}

	/**
	 * 变长Int，低位在前
	 */
	@Override
	public byte[] varInt2Bytes(int v) {
		byte[] data = new byte[5];
		v = v << 1 ^ v >> 31;
		int n = 0;
		do {
			data[n] = (byte) (0x80 | (v & 0x7f));
			v >>>= 7;
			n++;
		} while (v != 0);
		// The last byte written carries the highest group, so it is the one left without a
		// continuation bit; 100 zigzags to 200 and encodes as 0xC8 0x01.
		data[n - 1] &= 0x7f;
		return subArray(data, 0, n);
	}

	/**
	 * 变长Int转换成整形，低位在前
	 */
	@Override
	public int bytes2VarInt(byte[] data, int pos, int len) {
		int v = 0;
		for (int n = 0; n < len; n++) {
			// Group n goes to bit 7*n: 0x48 | (0x01 << 7) gives 200, which the zigzag step below
			// turns back into 100.
			v |= (data[pos + n] & 0x7f) << (n * 7);
		}
		return v >>> 1 ^ -(v & 1);
	}

	/**
	 * 变长Long，低位在前
	 */
	@Override
	public byte[] varLong2Bytes(long v) {
		byte[] data = new byte[10];
		v = v << 1 ^ v >> 63;
		int n = 0;
		do {
			// 0x80L makes the OR a long operation, and the cast keeps only its low 8 bits.
			data[n] = (byte) (0x80L | (v & 0x7f));
			v >>>= 7;
			n++;
		} while (v != 0);
		data[n - 1] &= 0x7f;
		return subArray(data, 0, n);
	}

	/**
	 * 变长Long转换成整形，低位在前
	 */
	@Override
	public long bytes2VarLong(byte[] data, int pos, int len) {
		long v = 0L;
		for (int n = 0; n < len; n++) {
			v |= (data[pos + n] & 0x7fL) << (n * 7);
		}
		return v >>> 1 ^ -(v & 1);
	}
}
