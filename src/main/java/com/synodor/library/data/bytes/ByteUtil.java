/*
 * Subclasses supply byte-order specific packing of shorts, ints, longs and zigzag variable-length
 * numbers, reached through the LITTLE and BIG instances. This class adds UTF-8 strings, bit
 * access, array joining and slicing, hex text, MD5 and a 16-byte XOR. ReadByteBuffer and
 * WriteByteBuffer each pick one instance and route every conversion through it.
 */
package com.synodor.library.data.bytes;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class ByteUtil {
	private static final String HEX_STRING = "0123456789ABCDEF";

	public static final ByteUtil LITTLE = new LittleByteUtil();
	public static final ByteUtil BIG = new BigByteUtil();

	public abstract byte[] short2Bytes(short s);

	/**
	 * 从指定位置读取2个byte，并转换成short整形, 指定位置正确的情况下，该方法总是返回正确的整形数据
	 */
	public abstract short bytes2Short(byte[] data, int pos);

	public abstract byte[] int2Bytes(int i);

	/**
	 * 从指定位置读取4个byte，并转换成int整形, 指定位置正确的情况下，该方法总是返回正确的整形数据
	 */
	public abstract int bytes2Int(byte[] data, int pos);

	public abstract byte[] long2Bytes(long v);

	public abstract long bytes2Long(byte[] data, int pos);

	public abstract byte[] varInt2Bytes(int v);

	public abstract int bytes2VarInt(byte[] data, int pos, int len);

	public abstract byte[] varLong2Bytes(long v);

	public abstract long bytes2VarLong(byte[] data, int pos, int len);

	/**
	 * A null string becomes an empty array, as does an UnsupportedEncodingException.
	 */
	public byte[] string2Bytes(String string) {
		byte[] data;
		if (string == null) {
			data = new byte[0];
		} else {
			try {
				data = string.getBytes("UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				data = new byte[0];
			}
		}
		return data;
	}

	public byte[] string2Bytes0(String string) {
		byte[] data = string2Bytes(string);
		// Appends one 0 byte as terminator, which ReadByteBuffer.readString reads up to, so a
		// string containing U+0000 ends there when read back.
		return joinArray(data, new byte[]{0});
	}

	public String bytes2String(byte[] data, int pos, int len) {
		String res;
		try {
			res = len == 0 ? "" : new String(subArray(data, pos, len), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			res = "";
		}
		return res;
	}

	/**
	 * 取第pos位的值
	 *
	 * @param v   原始byte数据
	 * @param pos 位置序号0开始
	 * @return 0和1
	 */
	public int getBit(byte v, int pos) {
		// Masks bit pos and shifts it down, giving 0 or 1; byte and short values are widened with
		// sign extension first, so pos above 7 or 15 reads copies of the sign bit.
		return ((v & (1 << pos)) >>> pos);
	}

	public int getBit(short v, int pos) {
		return ((v & (1 << pos)) >>> pos);
	}

	public int getBit(int v, int pos) {
		return ((v & (1 << pos)) >>> pos);
	}

	public int setBit(int v, boolean bole, int pos) {
		// To clear the top bit the mask is the type's MAX_VALUE, which has every bit set but the
		// sign bit; clearing bit 7 of (byte) 0x85 gives 0x05.
		return bole ? v | (1 << pos) : pos == 31 ? v & (Integer.MAX_VALUE) : v & (~(1 << pos));
	}

	public short setBit(short v, boolean bole, int pos) {
		return bole ? (short) (v | (1 << pos)) : pos == 15 ? (short) (v & Short.MAX_VALUE) : (short) (v & (~(1 << pos)));
	}

	public byte setBit(byte v, boolean bole, int pos) {
		return bole ? (byte) (v | (1 << pos)) : pos == 7 ? (byte) (v & Byte.MAX_VALUE) : (byte) (v & (~(1 << pos)));
	}

	public byte[] joinArray(byte[] data1, byte[] data2) {
		byte[] res = new byte[data1.length + data2.length];
		System.arraycopy(data1, 0, res, 0, data1.length);
		System.arraycopy(data2, 0, res, data1.length, data2.length);
		return res;
	}

	public byte[] subArray(byte[] data, int pos, int len) {
		byte[] res = new byte[len];
		System.arraycopy(data, pos, res, 0, len);
		return res;
	}

	public String byte2HexString(byte b) {
		char[] ss = new char[]{
				HEX_STRING.charAt((b >> 4) & 0xf),
				HEX_STRING.charAt(b & 0xf),
		};
		return String.valueOf(ss);
	}

	public byte hexString2Byte(String s) {
		s = s.toUpperCase();
		int r = HEX_STRING.indexOf(s.charAt(0)) << 4;
		return (byte) (r | HEX_STRING.indexOf(s.charAt(1)));
	}

	public String bytes2HexString(byte[] data) {
		String res;
		if (data == null) {
			res = "";
		} else {
			// Two characters per byte, high nibble first; & 0xf drops the sign extension of the
			// shift, so (byte) 0xA5 gives "A5".
			char[] ss = new char[data.length * 2];
			for (int n = 0; n < data.length; n++) {
				ss[n * 2] = HEX_STRING.charAt((data[n] >> 4) & 0xf);
				ss[n * 2 + 1] = HEX_STRING.charAt(data[n] & 0xf);
			}
			res = String.valueOf(ss);
		}
		return res;
	}

	/**
	 * Upper-casing accepts lower-case digits; an odd trailing character is ignored because the
	 * length is halved.
	 */
	public byte[] hexString2Bytes(String s) {
		s = s.toUpperCase();
		byte[] res = new byte[s.length() >>> 1];
		for (int n = 0; n < res.length; n++) {
			int r = HEX_STRING.indexOf(s.charAt(n * 2)) << 4;
			res[n] = (byte) (r | HEX_STRING.indexOf(s.charAt(n * 2 + 1)));
		}
		return res;
	}

	/**
	 * 计算MD5
	 */
	public byte[] md5(byte[] data) {
		byte[] res;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(data);
			res = digest.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Returns null when MD5 is unavailable, so callers must check.
			res = null;
		}
		return res;
	}

	/**
	 * Reads the first 16 bytes as four little-endian ints, XORs each with key and writes them back
	 * little-endian; the result is always 16 bytes long.
	 */
	public byte[] xor(byte[] data, int key) {
		ReadByteBuffer readByteBuffer = ReadByteBuffer.little(data);
		WriteByteBuffer writeByteBuffer = WriteByteBuffer.little();
		writeByteBuffer.writeInt(readByteBuffer.readInt() ^ key);
		writeByteBuffer.writeInt(readByteBuffer.readInt() ^ key);
		writeByteBuffer.writeInt(readByteBuffer.readInt() ^ key);
		writeByteBuffer.writeInt(readByteBuffer.readInt() ^ key);
		return writeByteBuffer.array();
	}
}
