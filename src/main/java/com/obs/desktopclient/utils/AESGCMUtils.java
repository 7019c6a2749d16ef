/*
 * Builds an AES/GCM/NoPadding Cipher in the mode the caller passes, deriving the key and IV from a
 * fixed built-in password and a seed value. The salt and the IV both come from one generator
 * seeded with getSalt(seedValue), and the salt is drawn first.
 */
package com.obs.desktopclient.utils;

import com.obs.utils.ByteUtils;

import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Utils AESGCM类
 *
 */

public class AESGCMUtils {
  public static final int JAR_SEED = 12;

  public static final int RESOURCE_SEED = 36;

  public static Cipher getCipher(int seedValue, int mode) throws Exception {

    char[] password = getPassword();

    // The generator is seeded before any bytes are drawn, so the salt and IV depend only on
    // seedValue, and drawing them in a different order would change both.
    byte[] salt = new byte[64];

    SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
    secureRandom.setSeed(getSalt(seedValue));
    secureRandom.nextBytes(salt);

    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
    // PBKDF2 with 1000 iterations produces 256 bits, which are then used as an AES-256 key.
    KeySpec spec = new PBEKeySpec(password, salt, 1000, 256);

    SecretKey originalKey = factory.generateSecret(spec);
    SecretKey secret = new SecretKeySpec(originalKey.getEncoded(), "AES");

    byte[] iv = new byte[32];
    secureRandom.nextBytes(iv);
    // This is a 32-byte IV with a 128-bit authentication tag, which is checked on decryption.
    GCMParameterSpec ivspec = new GCMParameterSpec(128, iv);

    Cipher encCipher = Cipher.getInstance("AES/GCM/NoPadding");

    encCipher.init(mode, secret, ivspec);
    return encCipher;
  }

  private static char[] getPassword() {
    char[] buff = new char[128];
    for (int i = 0; i < 128; i++) {
      buff[i] = (char) i;
    }
    char[] target = new char[8];

    for (int i = 0; i < 8; i++) {
      // For i from 0 to 7 the index stays between 34 and 123, which is inside the 128-entry table.
      target[i] = buff[(((i * 3) + 10 + (8 - i)) / 2 + 4 * i - 7) % 90 + 34];
    }
    return target;
  }

  private static byte[] getSalt(int seedValue) {
    byte[] result = new byte[8];
    byte[] tmpresult = ByteUtils.defineBytesArray(seedValue, 16);

    ByteUtils.scrambleBytes(tmpresult);

    // This copies bytes 2 to 9, so tmpresult must hold at least 10 bytes or arraycopy throws.
    System.arraycopy(tmpresult, 2, result, 0, 8);
    return result;
  }
}
