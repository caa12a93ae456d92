/*
 * Big-endian ByteUtil: fixed-width values put the most significant byte first. The variable-length
 * forms zigzag-map the sign into bit 0, then write 7-bit groups most significant group first, with
 * the high bit set on every byte but the last.
 */
package com.synodor.library.data.bytes;

class BigByteUtil extends ByteUtil {
	@Override
	public byte[] short2Bytes(short s) {
		int ss = s & 0xffff;
		return new byte[]{
				(byte) (ss >>> 8),
				(byte) (ss & 0xff),
		};
	}

	@Override
	public final short bytes2Short(byte[] data, int pos) {
		// data[pos] is sign-extended by the shift, but the short cast drops those upper bits.
		int t = data[pos] << 8;
		return (short) (t | (data[pos + 1] & 0xff));
	}

	@Override
	public byte[] int2Bytes(int i) {
		return new byte[]{
				(byte) (i >>> 24 & 0xff),
				(byte) (i >>> 16 & 0xff),
				(byte) (i >>> 8 & 0xff),
				(byte) (i & 0xff),
		};
	}

	@Override
	public final int bytes2Int(byte[] data, int pos) {
		int r = (data[pos] & 0xff) << 24;
		r |= (data[pos + 1] & 0xff) << 16;
		r |= (data[pos + 2] & 0xff) << 8;
		r |= (data[pos + 3] & 0xff);
		return r;
	}

	@Override
	public byte[] long2Bytes(long v) {
		return new byte[]{
				(byte) (v >>> 56 & 0xff),
				(byte) (v >>> 48 & 0xff),
				(byte) (v >>> 40 & 0xff),
				(byte) (v >>> 32 & 0xff),
				(byte) (v >>> 24 & 0xff),
				(byte) (v >>> 16 & 0xff),
				(byte) (v >>> 8 & 0xff),
				(byte) (v & 0xff),
		};
	}

	@Override
	public final long bytes2Long(byte[] data, int pos) {
		long r = (data[pos] & 0xffL) << 56;
		r |= (data[pos + 1] & 0xffL) << 48;
		r |= (data[pos + 2] & 0xffL) << 40;
		r |= (data[pos + 3] & 0xffL) << 32;
		r |= (data[pos + 4] & 0xffL) << 24;
		r |= (data[pos + 5] & 0xffL) << 16;
		r |= (data[pos + 6] & 0xffL) << 8;
		r |= (data[pos + 7] & 0xffL);
		return r;
	}

	/**
	 * 变长Int，低位在后
	 */
	@Override
	public byte[] varInt2Bytes(int v) {
		byte[] data = new byte[5];
		// Zigzag step: 1 becomes 2, -1 becomes 1 and 100 becomes 200, so small magnitudes of
		// either sign need few bytes.
		v = v << 1 ^ v >> 31;
		int n = 0;
		do {
			data[4 - n] = (byte) (0x80 | (v & 0x7f));
			v >>>= 7;
			n++;
		} while (v != 0);
		// Clears the continuation bit on the final byte, which is how ReadByteBuffer finds the
		// end; 100 zigzags to 200 and encodes as 0x81 0x48.
		data[4] &= 0x7f;
		return subArray(data, 5 - n, n);
	}

	/**
	 * 变长Int转换成整形，低位在后
	 */
	@Override
	public int bytes2VarInt(byte[] data, int pos, int len) {
		int v = 0;
		for (int n = 0; n < len; n++) {
			v <<= 7;
			v |= (data[pos + n] & 0x7f);
		}
		// Undoes the zigzag step: 200 gives 100 and 1 gives -1.
		return v >>> 1 ^ -(v & 1);
	}

	/**
	 * 变长Long，低位在后
	 */
	@Override
	public byte[] varLong2Bytes(long v) {
		byte[] data = new byte[10];
		v = v << 1 ^ v >> 63;
		int n = 0;
		do {
			data[9 - n] = (byte) (0x80 | (v & 0x7f));
			v >>>= 7;
			n++;
		} while (v != 0);
		data[9] &= 0x7f;
		return subArray(data, 10 - n, n);
	}

	/**
	 * 变长Long转换成整形，低位在后
	 */
	@Override
	public long bytes2VarLong(byte[] data, int pos, int len) {
		long v = 0;
		for (int n = 0; n < len; n++) {
			v <<= 7;
			v |= (data[pos + n] & 0x7f);
		}
		return v >>> 1 ^ -(v & 1);
	}
}
