/*
 * Part of the game server stand-in: the wire encodings the app uses (little-endian; zigzag
 * varints, least significant group first; strings UTF-8 with a 0 terminator; moves as 2-byte
 * shorts).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

class Wire {
    /** Builds a payload. */
    static class Out {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Out vi(long v) {
            return vl(v);
        }

        Out vl(long v) {
            long z = (v << 1) ^ (v >> 63);
            do {
                long group = z & 0x7f;
                z >>>= 7;
                out.write((int) (z != 0 ? group | 0x80 : group));
            } while (z != 0);
            return this;
        }

        Out str(String s) {
            if (s != null) {
                byte[] b = s.getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
            out.write(0);
            return this;
        }

        Out s16(int v) {
            out.write(v & 0xff);
            out.write((v >> 8) & 0xff);
            return this;
        }

        Out bytes(byte[] b) {
            out.write(b, 0, b.length);
            return this;
        }

        Out raw(int b) {
            out.write(b);
            return this;
        }

        byte[] array() {
            return out.toByteArray();
        }
    }

    /** Reads a payload; past the end it reads zeros, as the app does. */
    static class In {
        private final byte[] data;
        private int index;

        In(byte[] data) {
            this.data = data;
        }

        private int next() {
            return index < data.length ? data[index++] & 0xff : 0;
        }

        long vl() {
            long z = 0;
            int shift = 0;
            int b;
            do {
                b = next();
                z |= (long) (b & 0x7f) << shift;
                shift += 7;
            } while ((b & 0x80) != 0 && shift < 70);
            return (z >>> 1) ^ -(z & 1);
        }

        int vi() {
            return (int) vl();
        }

        String str() {
            int start = index;
            while (index < data.length && data[index] != 0) {
                index++;
            }
            String s = new String(data, start, index - start, StandardCharsets.UTF_8);
            index++;
            return s;
        }

        int s16() {
            return next() | next() << 8;
        }

        byte[] rest() {
            byte[] b = new byte[Math.max(0, data.length - index)];
            System.arraycopy(data, Math.min(index, data.length), b, 0, b.length);
            index = data.length;
            return b;
        }
    }
}
