/*
 * Provides Blowfish encryption over javax.crypto. The map encrypt and decrypt use a fixed key
 * built with ByteUtils.defineBytesArray and scrambleBytes, while the byte[] and String methods
 * take the caller's key. encrypt turns each map key into Base64 ciphertext; for String values
 * only, it adds an "__enc" suffix to the key and stores the value as ciphertext bytes, which tells
 * decrypt what to decrypt. Certificate helpers cut a 16-byte key from a certificate's DER encoding
 * at offset 0 or at a random in-bounds offset. Cipher failures surface as RuntimeException for
 * maps and IOException elsewhere.
 */
package com.obs.utils;

import java.io.IOException;
import java.lang.reflect.Method;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides encryption services, this class uses reflection to access
 * the Blowfish cipher
 */
public final class EncryptionUtils {
    private static Logger LOG = new Logger(EncryptionUtils.class.getName());
    /**
     * Key length for certificate keys; the map methods pass it to defineBytesArray as the seed,
     * with 8 as the length.
     */
    public static final int ENCRYPTION_KEY_SIZE = 16;

    /**
     * Generate an encrypted copy of the input map - String values are encrypted, other values
     * are kept as they are.
     *
     * This method returns a Map populated with Base64 encoded encrypted keys.
     */
    public static Map encrypt(Map in) {
        if (in == null) {
            return null;
        }

        // Create the properties object for returning
        Map out = new HashMap();

        byte[] passphrase = null;
        try {
            // Builds an 8-byte key and scrambles it in place; both steps are deterministic, so
            // decrypt rebuilds the identical key.
            passphrase = (byte[])Class.forName("com.obs.utils.ByteUtils").getMethod("defineBytesArray",new Class[] {Integer.TYPE,Integer.TYPE}).invoke(null,new Object[] {new Integer(EncryptionUtils.ENCRYPTION_KEY_SIZE),new Integer(8)});
            Class.forName("com.obs.utils.ByteUtils").getMethod("scrambleBytes",new Class[] {passphrase.getClass()}).invoke(null,new Object[] {passphrase});
            Class skeyClass = Class.forName("javax.crypto.spec.SecretKeySpec");
            Object skey = skeyClass.getConstructor(new Class[] {passphrase.getClass(),String.class}).newInstance(new Object[] {passphrase,"Blowfish"});
            Object bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance",new Class[] {String.class}).invoke(null,new Object[] {"Blowfish"});
            // Mode 1 is Cipher.ENCRYPT_MODE; decrypt passes 2, Cipher.DECRYPT_MODE.
            bfCipher.getClass().getMethod("init",new Class[] {Integer.TYPE,Class.forName("java.security.Key")}).invoke(bfCipher,new Object[] {new Integer(1),skey});
            // doFinal returns the cipher to its initialized state after each call, so this one
            // cipher handles every key and value in turn.
            Method doFinal = bfCipher.getClass().getMethod("doFinal",new Class[] {passphrase.getClass()});

            // convert the incoming map to keys and values
            Object key;
            Object val;
            for (Iterator i=in.entrySet().iterator();i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                key = entry.getKey();
                val = entry.getValue();
                // keys must be String
                if (!String.class.isAssignableFrom(key.getClass())) {
                    throw new IllegalArgumentException("Parameters contains non-string key!: "+key);
                }
                // only String values are encrypted, their keys are marked with "__enc"
                if (val != null && String.class.isAssignableFrom(val.getClass())) {
                    out.put(
                            // key = base64(encrypt(key + "__enc"))
                            DigestUtils.encodeBase64((byte[])doFinal.invoke(bfCipher,new Object[] {(key+"__enc").getBytes()})),
                            // value = encrypt(val)
                            doFinal.invoke(bfCipher,new Object[] {val.toString().getBytes()}));
                } else {
                    out.put(
                            // key = base64(encrypt(key))
                            DigestUtils.encodeBase64((byte[])doFinal.invoke(bfCipher,new Object[] {key.toString().getBytes()})),
                            // value = val
                            val);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("Error formatting parameters: "+ex.getMessage(),ex);
        }
        return out;
    }

    /**
     * Generate a decrypted copy of the input map.
     */
    public static Map decrypt(Map in) {
        if (in == null) {
            return null;
        }

        // Create the properties object for returning
        Map out = new HashMap();

        byte[] passphrase = null;
        try {
            // Same fixed key as encrypt, rebuilt identically.
            passphrase = (byte[])Class.forName("com.obs.utils.ByteUtils").getMethod("defineBytesArray",new Class[] {Integer.TYPE,Integer.TYPE}).invoke(null,new Object[] {new Integer(EncryptionUtils.ENCRYPTION_KEY_SIZE),new Integer(8)});
            Class.forName("com.obs.utils.ByteUtils").getMethod("scrambleBytes",new Class[] {passphrase.getClass()}).invoke(null,new Object[] {passphrase});
            Class skeyClass = Class.forName("javax.crypto.spec.SecretKeySpec");
            Object skey = skeyClass.getConstructor(new Class[] {passphrase.getClass(),String.class}).newInstance(new Object[] {passphrase,"Blowfish"});
            Object bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance",new Class[] {String.class}).invoke(null,new Object[] {"Blowfish"});
            bfCipher.getClass().getMethod("init",new Class[] {Integer.TYPE,Class.forName("java.security.Key")}).invoke(bfCipher,new Object[] {new Integer(2),skey});
            Method doFinal = bfCipher.getClass().getMethod("doFinal",new Class[] {passphrase.getClass()});

            Object key;
            Object val;
            String keyString;
            String valString;
            // convert the incoming map to keys and values
            for (Iterator i=in.entrySet().iterator();i.hasNext();) {
                // Keys are cast to String and Base64-decoded, so any other key type ends in a
                // RuntimeException from the catch below.
                Map.Entry entry = (Map.Entry)i.next();

                // Encrypted key: base64(encrypt(key))
                key = DigestUtils.decodeBase64((String)entry.getKey());
                val = entry.getValue();
                keyString = new String((byte[])doFinal.invoke(bfCipher,new Object[] {key}));
                // Marked keys lose the suffix, e.g. "user__enc" becomes "user", and their byte[]
                // value is decrypted into a default-charset String. Unmarked values pass through
                // as stored.
                if (keyString.endsWith("__enc")) {
                    keyString = keyString.substring(0,keyString.length()-"__enc".length());
                    valString = new String((byte[])doFinal.invoke(bfCipher,new Object[] {val}));
                    out.put(keyString,valString);
                } else {
                    out.put(keyString,val);
                }
            }
        } catch (Exception ex) {
            throw new RuntimeException("Error formatting parameters: "+ex.getMessage(),ex);
        }

        return out;
    }

    /**
     * Encrypt a byte[]
     */
    public static byte[] encrypt(byte[] source,byte[] key) throws IOException {
        // Failures from getEncryptionCipher or doFinal are logged and rethrown as IOException
        // carrying only the message.
        byte[] data = new byte[0];

        try {
            Object bfCipher = getEncryptionCipher(key);
            Method doFinal = bfCipher.getClass().getMethod("doFinal",new Class[] {key.getClass()});
            data = (byte[])doFinal.invoke(bfCipher,new Object[] {source});
        } catch (Exception ex) {
            LOG.error("Error during encryption: "+ex.getMessage(),ex);
            throw new IOException("Error during encryption: "+ex.getMessage());
        }
        return data;
    }

    /**
     * Encrypt a String
     */
    public static byte[] encryptString(String source,byte[] key) throws IOException {
        // Uses the platform default charset, as decryptString does, so a round trip needs the same
        // default on both sides.
        return EncryptionUtils.encrypt(source.getBytes(),key);
    }

    /**
     * Decrypt a byte[]
     */
    public static byte[] decrypt(byte[] source,byte[] key) throws IOException {
        byte[] data = null;

        try {
            Object bfCipher = getDecryptionCipher(key);
            Method doFinal = bfCipher.getClass().getMethod("doFinal",new Class[] {key.getClass()});

            data = (byte[])doFinal.invoke(bfCipher,new Object[] {source});
        } catch (Exception ex) {
            LOG.error("Error during decryption: "+ex.getMessage(),ex);
            throw new IOException("Error during decryption: "+ex.getMessage());
        }
        return data;
    }

    /**
     * Decrypt a byte[] to a String
     */
    public static String decryptString(byte[] source,byte[] key) throws IOException {
        return new String(EncryptionUtils.decrypt(source,key));
    }

    /**
     * Creates a Blowfish cipher initialized for decryption
     */
    public static Object getDecryptionCipher(byte[] key) throws IOException {
        // Builds a new Cipher instance, returned as Object, in decryption mode with the given
        // bytes as a Blowfish key. A key length the provider rejects, a null key or a missing
        // algorithm all end in IOException.
        try {
            Class skeyClass = Class.forName("javax.crypto.spec.SecretKeySpec");
            Object skey = skeyClass.getConstructor(new Class[] {key.getClass(),String.class}).newInstance(new Object[] {key,"Blowfish"});
            Object bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance",new Class[] {String.class}).invoke(null,new Object[] {"Blowfish"});
            bfCipher.getClass().getMethod("init",new Class[] {Integer.TYPE,Class.forName("java.security.Key")}).invoke(bfCipher,new Object[] {new Integer(2),skey});
            return bfCipher;
        } catch (Exception ex) {
            LOG.error("Error initializing cipher: "+ex.getMessage(),ex );
            throw new IOException("Error initializing cipher: "+ex.getMessage());
        }
    }

    /**
     * Creates a Blowfish cipher initialized for encryption
     */
    public static Object getEncryptionCipher(byte[] key) throws IOException {
        // Same as getDecryptionCipher but in encryption mode.
        try {
            Class skeyClass = Class.forName("javax.crypto.spec.SecretKeySpec");
            Object skey = skeyClass.getConstructor(new Class[] {key.getClass(),String.class}).newInstance(new Object[] {key,"Blowfish"});
            Object bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance",new Class[] {String.class}).invoke(null,new Object[] {"Blowfish"});
            bfCipher.getClass().getMethod("init",new Class[] {Integer.TYPE,Class.forName("java.security.Key")}).invoke(bfCipher,new Object[] {new Integer(1),skey});
            return bfCipher;
        } catch (Exception ex) {
            // we don't expect the cipher to not be there
            LOG.error("Error initializing cipher: "+ex.getMessage(),ex );
            throw new IOException("Error initializing cipher: "+ex.getMessage());
        }
    }

    /**
     * Picks a random offset into the encoded certificate from which a key can be taken.
     */
    public static int generateRandomCertificateOffset(X509Certificate certificate) throws CertificateEncodingException {
        // Math.random() is in [0, 1), so for a 1000-byte encoding the offset is 0 to 983. Since
        // 983 + 16 = 999, the slice stays inside the array. The same offset must be reused to cut
        // the same key again.
        return (int)(Math.random() * (certificate.getEncoded().length - ENCRYPTION_KEY_SIZE));
    }

    /**
     * Retrieve an encryption key from the start of the client's certificate.
     */
    public static byte[] getEncryptionKeyFromCertificate(X509Certificate certificate) throws CertificateEncodingException {
        return EncryptionUtils.getEncryptionKeyFromCertificate(certificate, 0);
    }

    /**
     * Retrieve an encryption key from the client's certificate at the given offset.
     */
    public static byte[] getEncryptionKeyFromCertificate(X509Certificate certificate, int offset) throws CertificateEncodingException {
        // Copies 16 bytes starting at offset from the DER encoding; an offset that is negative or
        // leaves fewer than 16 bytes makes System.arraycopy throw IndexOutOfBoundsException.
        byte[] encryptionKey = new byte[ENCRYPTION_KEY_SIZE];
        System.arraycopy(certificate.getEncoded(), offset, encryptionKey, 0, ENCRYPTION_KEY_SIZE);
        return encryptionKey;
    }

    private EncryptionUtils() {
    }
}
