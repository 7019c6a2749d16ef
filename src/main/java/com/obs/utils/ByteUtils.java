/*
 * Static byte helpers: big-endian conversions between ints, longs and byte arrays, and a per-byte
 * scramble applied in place over an array range. There is also a generator that builds a byte
 * array from a seed, and a dump utility that prints a file as a Java byte-array literal.
 * scrambleBytes and descrambleBytes both route every byte through handleByte, whose two branches
 * undo each other. main runs the dump on the file named by its first argument.
 */
package com.obs.utils;

import java.io.File;

/**
 * Byte conversion and scrambling helpers
 *
 */
public final class ByteUtils {
    /**
     * Most significant byte first, e.g. 0x01020304 gives {1, 2, 3, 4}.
     */
    public static byte[] intToBytes(int i) {
        byte[] dword = new byte[4];
        dword[0] = (byte) ((i >> 24) & 0xff);
        dword[1] = (byte) ((i >> 16) & 0xff);
        dword[2] = (byte) ((i >> 8) & 0xff);
        dword[3] = (byte) ((i) & 0xff);
        return dword;
    }

    /**
     * Reverses intToBytes using only the first four bytes, so b.length must be at least 4. Masking
     * with 0xFF adds each byte unsigned, e.g. {0, 0, 0, -1} gives 255 rather than -1.
     */
    public static int bytesToInt(byte[] b) {
        int l = 0;
        l |= b[0] & 0xFF;
        l <<= 8;
        l |= b[1] & 0xFF;
        l <<= 8;
        l |= b[2] & 0xFF;
        l <<= 8;
        l |= b[3] & 0xFF;
        return l;
    }

    /**
     * Also big-endian, filled from the last index: each step stores the low byte and shifts right
     * by 8, e.g. 1L gives seven zeros then 1.
     */
    public static byte[] longToBytes(long n) {
        byte[] b = new byte[8];
        b[7] = (byte) n;
        n >>>= 8;
        b[6] = (byte) n;
        n >>>= 8;
        b[5] = (byte) n;
        n >>>= 8;
        b[4] = (byte) n;
        n >>>= 8;
        b[3] = (byte) n;
        n >>>= 8;
        b[2] = (byte) n;
        n >>>= 8;
        b[1] = (byte) n;
        n >>>= 8;
        b[0] = (byte) n;
        return b;
    }

    public static void scrambleBytes(byte[] src) {
        scrambleBytes(src, 0, src.length);
    }

    /**
     * Perform a byte scrambling to support light-weight encryption
     * Keys should NOT be stored on disk using this encryption method!
     */
    public static void scrambleBytes(byte[] src, int offset, int length) {
        // Changes bytes in place from offset through offset + length - 1; a null or empty array is
        // left alone, and a zero or negative length changes nothing.
        if (src == null || src.length == 0) {
            return;
        }
        for (int i = offset; i < (offset + length); i++) {
            src[i] = handleByte(src[i], true);
        }
    }
    public static void descrambleBytes(byte[] src) {
        descrambleBytes(src, 0, src.length);
    }

    /**
     * Runs the reverse branch of handleByte, so descrambling a range just scrambled with the same
     * offset and length restores the original bytes.
     */
    public static void descrambleBytes(byte[] src, int offset, int length) {
        if (src == null || src.length == 0) {
            return;
        }
        for (int i = offset; i < (offset + length); i++) {
            src[i] = handleByte(src[i], false);
        }
    }

    /**
     * Returns a deterministic byte array of length 'nLen' derived from 'nSeed'
     */
    public static byte[] defineBytesArray(int nSeed, int nLen) {
          // A zero or negative nLen yields an empty array. Nothing random is used, so equal
          // arguments always give equal arrays.
          byte[] arrbytes = new byte[0];

          // define array data length
          if (nLen > 0) {
             arrbytes = new byte[nLen];
          } else {
             return arrbytes;
          }


          for (int nLenIndexL2R = 0; nLenIndexL2R < arrbytes.length; nLenIndexL2R++) {

             // generate randomize bytes
             arrbytes[nLenIndexL2R] = (byte)(nLenIndexL2R * nSeed % 256 - 128);

             if (arrbytes[nLenIndexL2R] >= (nSeed % 256 + 128) && arrbytes[nLenIndexL2R] <= (nSeed % 256)) {
                 arrbytes[nLenIndexL2R] += 5;
             }


             // Walks back from the new byte to index 0, subtracting nSeed % 5 from each byte whose
             // remainder is 1 or 3, so earlier bytes can shift again on later passes. Java's %
             // keeps the sign of the dividend, so negative bytes never match.
             for (int nLenIndexR2L = nLenIndexL2R; nLenIndexR2L >= 0; nLenIndexR2L --) {

                // change randomize bytes
                if (arrbytes[nLenIndexR2L] % 5 == 1 || arrbytes[nLenIndexR2L] % 5 == 3) {
                    arrbytes[nLenIndexR2L] -= (nSeed % 5);
                }
             }
          }

          return arrbytes;
    }

    /**
     * Scrambles or descrambles a single byte
     */
    private static byte handleByte(byte byteSrc, boolean bModeIsScramble) {
        // Bit pairs are numbered from the low end, pair 0 being bits 0-1. Traced through all
        // steps, scrambling reverses the four pairs, then moves pair 0 to 1, 1 to 3, 2 to 0 and 3
        // to 2, then XORs with 0xAA. The else branch undoes these steps in reverse order. Example:
        // 0x01 becomes 0x40, then 0x10, then 0xBA, and descrambling 0xBA gives back 0x01.
        byte byteDst = byteSrc;

        if (bModeIsScramble) {
            // reverse the order of the 2-bit pairs
            byteDst = (byte)(((byteSrc << 6) & 0xC0) |
                             ((byteSrc << 2) & 0x30) |
                             ((byteSrc >>> 2) & 0x0C) |
                             ((byteSrc >>> 6) & 0x03));
            byteDst ^= 0x55;

            // reverse the bits
            byteDst = (byte)~byteDst;

            byteDst ^= ((byteSrc & 0x03) ^ 8 ^
                        (byteSrc & 0xC0) ^ 8 ^
                        (byteSrc & 0x30) ^ 2 ^
                        (byteSrc & 0x0C) ^ 4 ^
                        (byteSrc & 0x30) ^ 4 ^
                        (byteSrc & 0x0C) ^ 2 ^
                        (byteSrc & 0x03) ^
                        (byteSrc & 0xC0));
            byteDst ^= 0x55;

            // rotate the 2-bit pairs
            byte byteMid = byteDst;
            // Moves bits 0-1 to 2-3, 2-3 to 6-7, 4-5 to 0-1 and 6-7 to 4-5; the masks also clear
            // the sign bits that >> copies in from a negative byte.
            byteDst = (byte)(((byteMid << 2) & 0x0C) |
                             ((byteMid << 4) & 0xC0) |
                             ((byteMid >> 4) & 0x03) |
                             ((byteMid >> 2) & 0x30));
            byteDst ^= 0xAA;

            byteDst ^= ((byteMid & 0x30) ^ 2 ^
                        (byteMid & 0x30) ^ 4 ^
                        (byteMid & 0x0C) ^
                        (byteMid & 0x0C) ^ 4 ^
                        2 ^
                        (byteMid & 0x03) ^
                        (byteMid & 0x03) ^ 8 ^
                        (byteMid & 0xC0) ^ 8 ^
                        (byteMid & 0xC0));

            // reverse the bits
            byteDst = (byte)~byteDst;
        } else {
            // descramble 8 bits data to the specified mode

            // xor with 0xAA("10101010")
            byteDst ^= ((byteSrc & 0x30) ^ 2 ^
                        (byteSrc & 0x30) ^ 4 ^
                        (byteSrc & 0x0C) ^
                        (byteSrc & 0x0C) ^ 4 ^
                        2 ^
                        (byteSrc & 0x03) ^
                        (byteSrc & 0x03) ^ 8 ^
                        (byteSrc & 0xC0) ^ 8 ^
                        (byteSrc & 0xC0));
            byteDst ^= 0xAA;                                        //

            // reverse the bits
            byteDst =(byte)~byteDst;

            // undo the rotation of the 2-bit pairs
            byte byteMid = byteDst;
            // Inverse of the scramble rotation: bits 2-3 back to 0-1, 6-7 to 2-3, 0-1 to 4-5 and
            // 4-5 to 6-7.
            byteDst = (byte)(((byteMid >> 2) & 0x03) |
                             ((byteMid >> 4) & 0x0C) |
                             ((byteMid << 4) & 0x30) |
                             ((byteMid << 2) & 0xC0));
            byteDst ^= 0x55;

            byteDst ^= ((byteMid & 0x03) ^ 8 ^
                        (byteMid & 0xC0) ^ 8 ^
                        (byteMid & 0x30) ^ 2 ^
                        (byteMid & 0x0C) ^ 4 ^
                        (byteMid & 0x30) ^ 4 ^
                        (byteMid & 0x0C) ^ 2 ^
                        (byteMid & 0x03) ^
                        (byteMid & 0xC0));

            // reverse the bits
            byteDst = (byte)~byteDst;
            byteDst ^= 0x55;

            // reverse the order of the 2-bit pairs
            byteDst = (byte)(((byteDst >> 6) & 0x03) | // 0000 0011
                              ((byteDst >> 2) & 0x0C) | // 0000 1100
                              ((byteDst << 2) & 0x30) | // 0011 0000
                              ((byteDst << 6) & 0xC0)); // 1100 0000
        }

        return byteDst;
    }

    /**
     * Prints the file as a Java array literal named DATA with signed decimal values to standard
     * output. Any error is printed as a stack trace and not thrown, so a failed read prints no
     * literal.
     */
    public static void dumpFileToByteArrayDefinition(File f) {
        try {
            StringBuffer sb = new StringBuffer();
            sb.append("private static byte[] DATA = new byte[]{\n        ");
            byte[] bytes = FileUtils.readFileAsBytes(f);
            for (int i = 0; i < bytes.length; i++) {
                // A comma goes before every value but the first, and every tenth value starts a
                // new indented line.
                if (i > 0) {
                    if (i % 10 == 0) {
                        sb.append(",\n        ");
                    } else {
                        sb.append(",");
                    }
                }
                sb.append(bytes[i]);
            }
            sb.append("\n    };");
            System.out.println(sb.toString());
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private ByteUtils() {
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // Needs the file path as the first argument.
        ByteUtils.dumpFileToByteArrayDefinition(new File(args[0]));
    }
}
