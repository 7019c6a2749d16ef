/*
 * Converts ints and longs to big-endian byte arrays and back, applies a reversible per-byte
 * transform in place over arrays or ranges, builds a derived byte sequence, and prints a file's
 * bytes. encodeRange and decodeRange pass each byte through transform, whose two branches undo
 * each other, so decoding a range that was just encoded restores it.
 */
package com.alvotec;

import java.io.File;

public final class ByteCodec {
    /**
     * Most significant byte first: 0x01020304 becomes {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(final int i) {
        final byte[] bytes = new byte[4];
        bytes[0] = (byte) ((i >> 24) & 0xFF);
        bytes[1] = (byte) ((i >> 16) & 0xFF);
        bytes[2] = (byte) ((i >> 8) & 0xFF);
        bytes[3] = (byte) (i & 0xFF);
        return bytes;
    }

    /**
     * Reads only the first four bytes, big-endian, so it inverts intToBytes; a shorter array
     * throws ArrayIndexOutOfBoundsException.
     */
    public static int bytesToInt(final byte[] byteArray) {
        int i = 0;
        i |= byteArray[0] & 0xFF;
        i = (i << 8) | (byteArray[1] & 0xFF);
        i = (i << 8) | (byteArray[2] & 0xFF);
        i = (i << 8) | (byteArray[3] & 0xFF);
        return i;
    }

    /**
     * Fills from the last index backwards, shifting with >>> so the result is big-endian; 1L gives
     * seven zeros, then 1.
     */
    public static byte[] longToBytes(final long l) {
        final byte[] result = new byte[8];
        result[7] = (byte) (l);
        long tmp = l >>> 8;
        result[6] = (byte) (tmp);
        tmp >>>= 8;
        result[5] = (byte) (tmp);
        tmp >>>= 8;
        result[4] = (byte) (tmp);
        tmp >>>= 8;
        result[3] = (byte) (tmp);
        tmp >>>= 8;
        result[2] = (byte) (tmp);
        tmp >>>= 8;
        result[1] = (byte) (tmp);
        tmp >>>= 8;
        result[0] = (byte) (tmp);

        return result;
    }

    public static void encodeAll(final byte[] b) {
        encodeRange(b, 0, b.length);
    }

    /**
     * The range must lie inside the array, or ArrayIndexOutOfBoundsException is thrown after the
     * earlier bytes have already been changed; null or empty arrays are left untouched.
     */
    public static void encodeRange(final byte[] b, final int offset, final int length) {
        if (b == null || b.length == 0) {
            return;
        }
        for (int i = offset; i < offset + length; i++) {
            b[i] = transform(b[i], true);
        }
    }

    public static void decodeAll(final byte[] b) {
        decodeRange(b, 0, b.length);
    }

    public static void decodeRange(final byte[] b, final int offset, final int length) {
        if (b == null || b.length == 0) {
            return;
        }
        for (int i = offset; i < offset + length; i++) {
            b[i] = transform(b[i], false);
        }
    }

    /**
     * Each later pass re-walks all earlier entries, so one entry can be adjusted several times and
     * the work grows with the square of length.
     */
    public static byte[] generateSequence(final int start, final int length) {
        if (length <= 0) {
            return new byte[0];
        }
        final byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            b[i] = (byte) ((i * start) % 256 - 128);
            // byte overflow?
            if (b[i] >= ((start % 256) + 128) && b[i] <= (start % 256)) {
                b[i] += 5;
            }
            // run backwards and adjust values whose remainder mod 5 is 1 or 3
            int k = i;
            while (k >= 0) {
                // Java's % keeps the dividend's sign, so only non-negative entries can match; with
                // start 1, entry 131 starts at 3 and drops to 2, while -3 never changes.
                if ((b[k] % 5 == 1) || (b[k] % 5 == 3)) {
                    b[k] -= start % 5;
                }
                k--;
            }
        }
        return b;
    }

    /**
     * The decode branch undoes the encode steps in reverse order, including the inverse 2-bit pair
     * shuffles, so transform(transform(x, true), false) == x for every byte.
     */
    private static byte transform(final byte b, final boolean encode) {
        byte res = b;
        if (encode) { // forward
            res = (byte) ((int) res << 6 & 0xC0 | (int) res << 2 & 0x30 | (int) res >>> 2 & 0xC | (int) res >>> 6 & 0x3);
            res = (byte) (res ^ 0x55);
            res = (byte) ~res;
            res = (byte) (res ^ (b & 3 ^ 8 ^ b & 0xC0 ^ 8 ^ b & 0x30 ^ 2 ^ b & 0xC ^ 4 ^ b & 0x30 ^ 4 ^ b & 0xC ^ 2
                    ^ b & 3 ^ b & 0xC0));
            res = (byte) (res ^ 0x55);
            res = (byte) ((int) res << 2 & 0xC | (int) res << 4 & 0xC0 | (int) res >> 4 & 0x3 | (int) res >> 2 & 0x30);
            res = (byte) (res ^ 0xAA);
            res = (byte) (res ^ (res & 0x30 ^ 2 ^ res & 0x30 ^ 4 ^ res & 0xC ^ res & 0xC ^ 4 ^ 2 ^ res & 3 ^ res & 3
                    ^ 8 ^ res & 0xC0 ^ 8 ^ res & 0xC0));
            res = (byte) ~res;
        } else { // backward
            res = (byte) ~res;
            res = (byte) (res ^ (b & 0x30 ^ 2 ^ b & 0x30 ^ 4 ^ b & 0xC ^ b & 0xC ^ 4 ^ 2 ^ b & 3 ^ b & 3 ^ 8
                    ^ b & 0xC0 ^ 8 ^ b & 0xC0));
            res = (byte) (res ^ 0xAA);
            res = (byte) ((int) res >> 2 & 0x3 | (int) res >> 4 & 0xC | (int) res << 4 & 0x30 | (int) res << 2 & 0xC0);
            res = (byte) (res ^ 0x55);
            res = (byte) (res ^ (res & 3 ^ 8 ^ res & 0xC0 ^ 8 ^ res & 0x30 ^ 2 ^ res & 0xC ^ 4 ^ res & 0x30 ^ 4
                    ^ res & 0xC ^ 2 ^ res & 3 ^ res & 0xC0));
            res = (byte) ~res;
            res = (byte) (res ^ 0x55);
            res = (byte) ((int) res >> 6 & 0x3 | (int) res >> 2 & 0xC | (int) res << 2 & 0x30 | (int) res << 6 & 0xC0);
        }
        return res;
    }

    /**
     * Prints each byte as a signed decimal (-128 to 127), with msg[1] before every tenth byte
     * after the first, all between msg[2] and msg[0]; failures are printed as stack traces, not
     * thrown.
     */
    public static void printHexDump(final File f) {
        try {
            final StringBuffer buffer = new StringBuffer();
            buffer.append(msg[2]);
            final byte[] bytes = FileUtils.readBytes(f);
            for (int i = 0; i < bytes.length; i++) {
                if (i > 0 && i % 10 == 0) {
                    buffer.append(msg[1]);
                } else {
                    buffer.append("");
                }
                buffer.append(bytes[i]);
            }
            buffer.append(msg[0]);
            System.out.println(buffer.toString());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private ByteCodec() {
        super();
    }

    public static void main(final String[] args) {
        // Expects the file path as the first argument.
        printHexDump(new File(args[0]));
    }

    private static final String[] msg = new String[] {
            "".intern(), "".intern(), "".intern()
    };
}
