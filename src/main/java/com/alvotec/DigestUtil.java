/*
 * Computes message digests and CRC32 checksums over byte arrays and streams, converts bytes to hex
 * and wraps Base64 conversion. Byte arrays are wrapped in a stream and fed to digestStream, which
 * reads everything through a DigestInputStream; both stream methods close the stream they are
 * given. Messages and charset names come from the strings table filled by the static initialiser,
 * which also creates the shared log. Both must be set before any method logs or encodes. main
 * digests a named file and prints the result in hex.
 */
package com.alvotec;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Message digest and text-encoding utilities and helpers.
 * The stream variants accept any {@link MessageDigest} algorithm name.
 *
 * <p>Command-line entry point: {@code DigestUtil <algorithm> <filename>}
 */
public final class DigestUtil {
    /**
     * Text indexed by position: log prefixes, usage and output text, and the charset names used
     * for Base64 conversion.
     */
    private static final String[] strings;

    /**
     * Compute the digest of a byte array. The array is wrapped in a ByteArrayInputStream and passed
     * to digestStream. If an IOException occurs, it is logged and an empty array is returned.
     * @param bytes Input data
     * @param algorithm The digest algorithm (SHA-256, etc.)
     * @return The digest
     */
    public static byte[] digest(byte[] bytes, String algorithm) {
        // The two failure results differ. An IOException yields an empty array, while an unknown
        // algorithm makes digestStream return null, which is passed on unchanged.
        byte[] digest = null;
        try {
            digest = digestStream(new ByteArrayInputStream(bytes), algorithm);
        } catch (IOException e) {
            log.error2(strings[2] + e.getMessage(), e);
            digest = new byte[]{};
        }
        return digest;
    }

    /**
     * Compute the digest of an input stream and close the stream afterwards. If the algorithm
     * is not available, the error is logged and null is returned.
     * @param stream Input data
     * @param algorithm The digest algorithm (SHA-256, etc.)
     * @return The digest
     */
    public static byte[] digestStream(InputStream stream, String algorithm) throws IOException {
        byte[] digest = null;
        try {
            try {
                // A fresh BouncyCastle provider is created on every call, and the algorithm is
                // looked up in that provider only.
                MessageDigest digester = MessageDigest.getInstance(algorithm, new BouncyCastleProvider());
                DigestInputStream sinput = new DigestInputStream(stream, digester);
                byte[] buffer = new byte[32768];
                // The loop body is empty because DigestInputStream updates the digester with every
                // byte it reads; the buffer contents themselves are discarded.
                while (sinput.read(buffer) != -1) {
                }
                digest = digester.digest();
            } catch (NoSuchAlgorithmException e) {
                log.error2(strings[0] + algorithm + strings[7] + e.getMessage(), e);
            }
        } finally {
            // The finally block closes the caller's stream whether the digest succeeded, the
            // algorithm was missing or reading threw.
            if (stream != null) {
                stream.close();
            }
        }
        return digest;
    }

    public static long crc32(InputStream stream) throws IOException {
        try {
            CheckedInputStream cis = new CheckedInputStream(stream, new CRC32());
            byte[] bu = new byte[32768];
            // Reads to the end of the stream so that CheckedInputStream folds every byte into the
            // CRC; the result fits in the low 32 bits of the long.
            while (cis.read(bu) >= 0) {
            }
            return cis.getChecksum().getValue();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    public static String toHex(byte[] bytes) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 255 stops sign extension, so byte -1 becomes 255 and prints as ff
            // rather than ffffffff.
            String hex = Integer.toHexString(bytes[i] & 255);
            if (hex.length() == 1) {
                sb.append("");
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    public static String encodeBase64(byte[] bytes) {
        try {
            // strings[3] names the charset used to turn the Base64 bytes into text; if the JVM
            // lacks it, the checked exception becomes IllegalStateException.
            return new String(Base64.encode(bytes), strings[3]);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static byte[] decodeBase64(String text) throws IOException {
        // The text is first encoded with the charset named by strings[4]; an unsupported name
        // surfaces as UnsupportedEncodingException, which is an IOException.
        return Base64.decode(text.getBytes(strings[4]));
    }

    private DigestUtil() {
    }

    public static void main(String[] args) {
        // Expects exactly two arguments, the algorithm and then the file name; any other count
        // prints usage and exits with status 1.
        if (args.length != 2) {
            System.out.println(strings[1]);
            System.exit(1);
        }
        try {
            byte[] digest = digestStream(new FileInputStream(args[1]), args[0]);
            System.out.println(strings[6] + toHex(digest));
        } catch (Exception e) {
            System.err.println(strings[5] + e.getMessage());
            e.printStackTrace();
        }
        // Reached after success and after a caught failure alike, so the exit status is 0 in both
        // cases.
        System.exit(0);
    }

    /**
     * Assigned at the end of the static initialiser, after the strings table, and used by both
     * digest methods to report errors.
     */
    private static AppLog log;

    // Decodes the string table in two passes, each made of length-prefixed chunks.
    static {
        String[] decoded = new String[8];
        // count is shared by both passes, so the second pass's entries follow the first pass's in
        // the eight-slot array; more than eight entries would throw
        // ArrayIndexOutOfBoundsException.
        int count = 0;

        String packed = "";
        int packedLength = "".length();
        // The first chunk's length is the char '5', which is 53; later lengths are read from the
        // packed text itself.
        int chunkLength = '5';
        int offset = -1;
        while (true) {
            // offset starts at -1 so that the first chunk begins at 0, and later the increment
            // steps over the length character. With a first length of 53, the chunk spans 0 to 52
            // and offset becomes 53. The char there gives the next length, and the next chunk
            // starts at 54.
            offset++;
            char[] chunk = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chunk.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 77;
                        break;
                    case 4:
                        mask = 71;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                // Each char is XORed with 126 ^ mask, where mask cycles through seven constants by
                // index modulo 7; the second pass uses the same masks with 11 in place of 126.
                chunk[i] = (char) (chunk[i] ^ (126 ^ mask));
            }
            decoded[count++] = new String(chunk).intern();
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }

        String packedTail = "";
        int tailLength = "".length();
        // The second pass starts with length 13 ('\r') and otherwise walks its chunks the same
        // way.
        chunkLength = '\r';
        offset = -1;
        while (true) {
            offset++;
            char[] chunk = packedTail.substring(offset, offset + chunkLength).toCharArray();
            for (int i = 0; i < chunk.length; i++) {
                int mask;
                switch (i % 7) {
                    case 0:
                        mask = 120;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 56;
                        break;
                    case 3:
                        mask = 77;
                        break;
                    case 4:
                        mask = 71;
                        break;
                    case 5:
                        mask = 5;
                        break;
                    default:
                        mask = 125;
                        break;
                }
                chunk[i] = (char) (chunk[i] ^ (11 ^ mask));
            }
            decoded[count++] = new String(chunk).intern();
            if ((offset += chunkLength) < tailLength) {
                chunkLength = packedTail.charAt(offset);
                continue;
            }
            break;
        }

        strings = decoded;
        log = new AppLog(DigestUtil.class.getName());
    }
}
