/*
 * Digests bytes or a stream through the BouncyCastle provider, writes digests as lower-case hex,
 * and wraps BouncyCastle's Base64 codec. The byte-array form runs through the stream form. On an
 * IOException it logs the error and returns an empty array instead of throwing.
 */
package com.obs.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

/**
 * Digest, fingerprint and Base64 helpers. Algorithm names are those of the BouncyCastle provider
 * (SHA256, MD5, ...).
 */
public final class DigestUtils {
    private static Logger LOG = new Logger(DigestUtils.class.getName());

    private DigestUtils() {
    }

    public static byte[] generateFingerprint(byte[] data, String algorithm) {
        try {
            return generateFingerprint(new ByteArrayInputStream(data), algorithm);
        } catch (IOException e) {
            LOG.error("Error generating fingerprint: " + e.getMessage(), e);
            // An empty array encodes to an empty hex string, so callers of this form see no
            // exception.
            return new byte[0];
        }
    }

    /** Digests the whole stream and closes it. */
    public static byte[] generateFingerprint(InputStream data, String algorithm) throws IOException {
        try {
            // A provider instance is passed directly rather than looked up by name, so it need not
            // be registered.
            MessageDigest md = MessageDigest.getInstance(algorithm, new BouncyCastleProvider());
            DigestInputStream dis = new DigestInputStream(data, md);
            byte[] buf = new byte[32768];
            // Reading through the DigestInputStream updates the digest; the bytes read are
            // discarded.
            while (dis.read(buf) != -1) {
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("Could not generate fingerprint, algorithm not found: " + algorithm, e);
        } finally {
            // The caller's stream is closed whether digesting succeeds or fails.
            data.close();
        }
    }

    /** Lower case hex, two digits a byte. */
    public static String encodeFingerprint(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
            String s = Integer.toHexString(data[i] & 0xff);
            // Pads one-digit values: byte 0x0a gives "a", which becomes "0a". The mask turns
            // negative bytes into 0 to 255, so -1 becomes "ff".
            if (s.length() == 1) {
                sb.append("0");
            }
            sb.append(s);
        }
        return sb.toString();
    }

    public static String encodeBase64(byte[] data) {
        return new String(Base64.encode(data));
    }

    public static byte[] decodeBase64(String text) {
        return Base64.decode(text);
    }
}
