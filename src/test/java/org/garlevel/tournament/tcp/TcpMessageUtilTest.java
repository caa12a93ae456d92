/*
 * Checks framing and XOR coding in TcpMessageUtil without Android. A frame is a three-byte
 * little-endian length, a type byte, then the content: 300 bytes of content give 304, and null
 * content gives only the four-byte header. encode XORs the frame with a four-byte secret that
 * repeats, so coding twice restores the bytes.
 */
package org.garlevel.tournament.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.synodor.library.data.bytes.ByteUtil;

import org.junit.Test;

public class TcpMessageUtilTest {

	@Test
	public void frameHoldsLengthTypeAndContent() {
		byte[] content = new byte[300];
		content[299] = 7;
		byte[] frame = TcpMessageUtil.create((byte) 12, content);
		assertEquals(304, frame.length);
		// The mask keeps the low three bytes, because byte 3 holds the type.
		assertEquals(300, ByteUtil.LITTLE.bytes2Int(frame, 0) & 0xffffff);
		assertEquals(12, frame[3]);
		assertEquals(7, frame[303]);
		assertArrayEquals(new byte[]{0, 0, 0, 9}, TcpMessageUtil.create((byte) 9, null));
	}

	@Test
	public void xorWithSecretAndBack() {
		byte[] secret = {0x12, (byte) 0xA5, 0x3C, 0x7F};
		byte[] frame = TcpMessageUtil.create((byte) 1, new byte[]{1, 2, 3, 4, 5});
		// The copy keeps the plain bytes for the final comparison after frame has gone through
		// encode.
		byte[] plain = frame.clone();
		byte[] coded = TcpMessageUtil.encode(frame, secret);
		assertEquals((byte) (5 ^ 0x12), coded[0]);
		assertEquals((byte) (1 ^ 0x7F), coded[3]);
		// Byte 8 is content byte 5; 8 mod 4 is 0, so it is XORed with secret[0], just like byte 0.
		assertEquals((byte) (5 ^ 0x12), coded[8]);
		assertArrayEquals(plain, TcpMessageUtil.encode(coded, secret));
	}
}
