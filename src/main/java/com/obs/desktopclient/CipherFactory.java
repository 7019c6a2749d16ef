/*
 * Builds a javax.crypto Cipher whose key and IV depend only on an int code. A fixed
 * eight-character password and a salt feed a SecretKeyFactory. The salt comes from a SecureRandom
 * seeded with eight bytes derived from the code. The same generator then yields the IV for a
 * GCMParameterSpec with a 128-bit tag. Algorithm names come from a four-entry string table built
 * when the class loads.
 */
package com.obs.desktopclient;

import com.alvotec.ByteCodec;

import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherFactory {

	public static final int IV_LENGTH = 12;
	
	public static final int CODE_LENGTH = 36;
	
	/**
	 * The key argument is passed to Cipher.init as the operation mode, such as Cipher.ENCRYPT_MODE
	 * or Cipher.DECRYPT_MODE. The salt is drawn before the IV from the same generator, so
	 * reordering those two calls changes both values.
	 */
	public static Cipher createCipher(int code, int key) throws Exception {
		char[] password = derivePassword();
		
		// salt and IV are drawn from a PRNG seeded with the code, so they are reproducible
		byte[] salt = new byte[64];
		SecureRandom rand = SecureRandom.getInstance(strings[1]);
		byte[] seed = deriveSeed(code);
		rand.setSeed(seed);
		rand.nextBytes(salt);		
		SecretKeyFactory factory = SecretKeyFactory.getInstance(strings[3]);
		// Uses 1000 iterations and a 256-bit derived key length.
		KeySpec spec = new PBEKeySpec(password, salt, 1000, 256);
		SecretKey krst = factory.generateSecret(spec);
		// The derived key's raw bytes are rewrapped under the algorithm name strings[2] so
		// Cipher.init accepts them.
		SecretKeySpec skey = new SecretKeySpec(krst.getEncoded(), strings[2]);

		// The IV is 32 bytes taken from the same seeded stream right after the salt.
		byte[] iv = new byte[32];
		rand.nextBytes(iv);
		
		AlgorithmParameterSpec paramSpec = new GCMParameterSpec(128, iv);
		Cipher cipher = Cipher.getInstance(strings[0]);
		cipher.init(key, skey, paramSpec);
		return cipher;		
	}
	
	/**
	 * Each index is computed with integer division. For i = 0: (10 + 8 + 0) / 2 + 0 - 7 = 2, so
	 * pass[0] = input[36], the character with code 36. The result is the same on every call.
	 */
	private static char[] derivePassword() {
		char[] input = new char[128];
		for (int i=0; i < input.length; i++) input[i] = (char)i;
		// picks a fixed eight-character password from the ASCII range
		char[] pass = new char[8];
		for (int i=0; i < pass.length; i++) {
			int index = (10 + (8-i) + (3 * i)) / 2 + (4 * i) - 7;
			pass[i] = input[34 + (index % 90)];
		}
		return pass;		
	}
	
	/**
	 * Asks ByteCodec for a 16-byte sequence for the seed and passes it to encodeAll. It then
	 * returns bytes 2 to 9 as the 8-byte PRNG seed.
	 */
	private static byte[] deriveSeed(int seed) {
		byte[] seedBytes = ByteCodec.generateSequence(seed, 16);
		ByteCodec.encodeAll(seedBytes);
		byte[] adjSeedBytes = new byte[8];
		System.arraycopy(seedBytes, 2, adjSeedBytes, 0, adjSeedBytes.length);
		return adjSeedBytes;
	}
	
	private static final String[] strings;
	static {
		
		// Built the same way as AuthPanel's table: a per-position key repeating every seven
		// characters, combined with 32 in the first pass and 87 in the second, with chunk lengths
		// read from the text.
		final String[] table = new String[4];
		int tableIndex = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		char chunkSize = 17;
		int position = -1;
		outer:
	    while (true) {
	        position++;
	        char[] chunk = encoded.substring(position, position + chunkSize).toCharArray();
	        for (int index = 0; index < chunk.length; index++) {
	            int key;
	            switch (index % 7) {
	                case 0: {
	                    key = 39;
	                    break;
	                }
	                case 1: {
	                    key = 42;
	                    break;
	                }
	                case 2: {
	                    key = 102;
	                    break;
	                }
	                case 3: {
	                    key = 104;
	                    break;
	                }
	                case 4: {
	                    key = 34;
	                    break;
	                }
	                case 5: {
	                    key = 22;
	                    break;
	                }
	                default: {
	                    key = 1;
	                    break;
	                }
	            }
	            // The mask is 32 ^ key. For index 0 that is 32 ^ 39 = 7.
	            chunk[index] = (char) (chunk[index] ^ (32 ^ key));
	        }
	        table[tableIndex++] = new String(chunk).intern();
	        if ((position += chunkSize) < encodedLength) {
	            chunkSize = encoded.charAt(position);
	            continue;
	        }

	        String encoded2 = "";
	        int encoded2Length = encoded2.length();
	        char chunkSize2 = 3;
	        int position2 = -1;
	        while (true) {
	            position2++;
	            char[] chunk2 = encoded2.substring(position2, position2 + chunkSize2).toCharArray();
	            for (int index = 0; index < chunk2.length; index++) {
	                int key;
	                switch (index % 7) {
	                    case 0: {
	                        key = 39;
	                        break;
	                    }
	                    case 1: {
	                        key = 42;
	                        break;
	                    }
	                    case 2: {
	                        key = 102;
	                        break;
	                    }
	                    case 3: {
	                        key = 104;
	                        break;
	                    }
	                    case 4: {
	                        key = 34;
	                        break;
	                    }
	                    case 5: {
	                        key = 22;
	                        break;
	                    }
	                    default: {
	                        key = 1;
	                        break;
	                    }
	                }
	                // The mask is 87 ^ key. For index 0 that is 87 ^ 39 = 112.
	                chunk2[index] = (char) (chunk2[index] ^ (87 ^ key));
	            }
	            table[tableIndex++] = new String(chunk2).intern();
	            if ((position2 += chunkSize2) < encoded2Length) {
	                chunkSize2 = encoded2.charAt(position2);
	                continue;
	            }
	            strings = table;
	            break outer;
	        }
	    }
	}
}
