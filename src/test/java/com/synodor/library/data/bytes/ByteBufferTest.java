/*
 * Checks the varint byte layout, and that every value written by WriteByteBuffer reads back from
 * ReadByteBuffer in the same order, for both little and big byte order.
 */
package com.synodor.library.data.bytes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ByteBufferTest {

	@Test
	public void varIntUsesZigZagLowGroupFirst() {
		// 300 zig-zags to 600 (0x258). The low seven bits 0x58 go first with the continuation bit
		// set, giving 0xD8, and then 600 >> 7 = 4.
		assertArrayEquals(new byte[]{(byte) 0xD8, 0x04}, WriteByteBuffer.little().writeVarInt(300).array());
		// -1 zig-zags to 1, so it fits in one byte.
		assertArrayEquals(new byte[]{0x01}, WriteByteBuffer.little().writeVarInt(-1).array());
	}

	@Test
	public void valuesRoundTripInBothByteOrders() {
		// 63 and -64 zig-zag to 126 and 127, the last one-byte values; 64 becomes 128 and needs
		// two bytes.
		int[] ints = {0, 1, -1, 63, -64, 64, 300, -300, Integer.MAX_VALUE, Integer.MIN_VALUE};
		long[] longs = {0L, -1L, 1L << 35, -(1L << 40), Long.MAX_VALUE, Long.MIN_VALUE};
		for (boolean little : new boolean[]{true, false}) {
			WriteByteBuffer w = little ? WriteByteBuffer.little() : WriteByteBuffer.big();
			for (int v : ints) {
				w.writeVarInt(v);
			}
			for (long v : longs) {
				w.writeVarLong(v);
			}
			// The empty string and the trailing fixed int check that string lengths read back
			// exactly, so the field after them still lines up.
			w.writeVarIntArray(ints).writeVarLongArray(longs).writeString("王车易位 O-O").writeString("").writeInt(-5);
			byte[] data = w.array();
			ReadByteBuffer r = little ? ReadByteBuffer.little(data) : ReadByteBuffer.big(data);
			for (int v : ints) {
				assertEquals(v, r.readVarInt());
			}
			for (long v : longs) {
				assertEquals(v, r.readVarLong());
			}
			assertArrayEquals(ints, r.readVarIntArray());
			assertArrayEquals(longs, r.readVarLongArray());
			assertEquals("王车易位 O-O", r.readString());
			assertEquals("", r.readString());
			assertEquals(-5, r.readInt());
		}
	}
}
