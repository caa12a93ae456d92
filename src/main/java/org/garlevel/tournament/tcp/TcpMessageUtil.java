/*
 * Frames and masks channel messages: create prepends a 4-byte header holding the length and type,
 * and encode XORs bytes in place with a repeating 4-byte secret, so applying it twice restores
 * them.
 */
package org.garlevel.tournament.tcp;

public class TcpMessageUtil {
    public static byte[] create(byte type, byte[] content){
        byte[] bs;
        if(content == null) {
            bs = new byte[4];
            bs[3] = type;
        } else {
            bs = new byte[content.length + 4];
            bs[0] = (byte) (content.length & 0xff);
            bs[1] = (byte) (content.length >>> 8);
            bs[3] = type;
            System.arraycopy(content, 0, bs, 4, content.length);
        }
        return bs;
    }

    public static byte[] encode(byte[] payload, byte[] secret){
        for(int i = 0; i < payload.length; i++){
            payload[i] ^= secret[i & 3];
        }
        return payload;
    }
}
