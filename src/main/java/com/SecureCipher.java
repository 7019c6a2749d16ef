/*
 * Holds static key and cipher settings plus helpers: 16 random bytes from a named SecureRandom
 * algorithm, symmetric decryption with a SecretKeySpec, and encryption passed on to a Credentials
 * object. The two static blocks run in textual order: the first fills strings, and the second
 * reads it to build a SecureKeyFactory and algorithm names, then copies them into the DEFAULT_
 * constants. Each instance keeps a ByteBlob context, a VaultFile callback and an initialized flag
 * behind accessors.
 */
package com;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class SecureCipher
{
	private static KeyFactory keyProvider;
    private static String keyAlgorithm;
    private static String cipherName;
    public static final KeyFactory DEFAULT_PROVIDER;
    public static final String DEFAULT_KEY_ALGORITHM;
    public static final String DEFAULT_CIPHER_NAME;
	ByteBlob keys = null;
	VaultFile callback;
	boolean initialized = false;
	
	public SecureCipher() {
		keys = null;
	}
	
	public void setCallback(VaultFile callback) {
		this.callback = callback;
	}
	
	protected boolean isInitialized() {
		return initialized;
	}
	
	protected ByteBlob getContext() {
		return keys;
	}
	
	protected static byte[] encrypt(String text, Credentials provider) throws ProcessException
	{
		byte[] plaintext = text.getBytes();
		// String.getBytes uses the platform default charset, so the same text can give different
		// plaintext bytes on different systems.
		return provider.createCipher(1024).encrypt(plaintext);
	}
	
	protected static byte[] randomBytes()
	{
		// Each call returns a new 16-byte array.
		byte[] randomBytes = new byte[16];
		SecureRandom secureRandom = null;
		try {
			secureRandom = SecureRandom.getInstance(SecureCipher.strings[2]);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			System.out.println(SecureCipher.strings[6]);
			// The process exits with status 3 if the algorithm is unavailable, so secureRandom is
			// never null at nextBytes.
			System.exit(3);
		}
		secureRandom.nextBytes(randomBytes);
		return randomBytes;
	}
	/**
	 * Decrypts the data with the given key. Data shorter than 16 bytes is
	 * returned unchanged; on failure null is returned.
	 */
	public static byte[] decrypt(byte[] dataToDecrypt, byte[] keyBytes)
	{
		if (dataToDecrypt.length < 16)
		{
			return dataToDecrypt;
		}
		byte[] result = null;
		try
		{
			SecretKeySpec key = new SecretKeySpec(keyBytes, SecureCipher.strings[0]);
			Cipher cipher = Cipher.getInstance(SecureCipher.strings[4]);
			// The value 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, key);
			result = cipher.doFinal(dataToDecrypt);
		}
		catch (Exception ex)
		{
			// A wrong key, bad padding or an unknown algorithm lands here; the message strings[1]
			// is printed and result stays null.
			ex.printStackTrace();
			System.out.println(SecureCipher.strings[1]);
		}
		return result;
	}
	/**
	 * Nine entries: the first chunk is 3 chars keyed with 107 ^ key[i % 7], and the second pass
	 * starts at 20 chars keyed with 38, each later chunk preceded by its length char.
	 */
	private static final String[] strings;
	static
	{
		String[] table = new String[9];
		int index = 0;
		int chunk = 3;
		int offset = -1;
		BLOCK_0: while (true) {
			++offset;
			final String group = "".substring(offset, offset+chunk);
			final char[] data = group.toCharArray();
			for (int i = 0; data.length > i; ++i)
				data[i] ^= (char)(107 ^ (new int[]{59,58,1,123,56,22,90}[i % 7]));
			table[index++] = new String(data).intern();
			if ((offset += chunk) >= "".length()) {
				offset = -1;
				chunk = 20;
				BLOCK_1: while (true) {
					++offset;
					final String group2 = "".substring(offset, offset+chunk);
					final char[] data2 = group2.toCharArray();
					for (int j = 0; data2.length > j; ++j)
						data2[j] ^= (char)(38 ^ (new int[]{59, 58, 1, 123, 56, 22, 90}[j % 7]));
					table[index++] = new String(data2).intern();
					if ((offset += chunk) >= "".length())
						break BLOCK_1;
					else {
						// each following chunk starts with its own length
						chunk = "".charAt(offset);
						continue BLOCK_1;
					}
				}
				strings = table;
				break BLOCK_0;
			} else {
				// each following chunk starts with its own length
				chunk = "".charAt(offset);
				continue;
			}
		}
	}
	
	static {
		// Reads strings[3], strings[7], strings[8] and strings[5], so this block must stay after
		// the block that fills the table.
		SecureCipher.keyProvider = new SecureKeyFactory(SecureCipher.strings[3], SecureCipher.strings[7], 1024);
        SecureCipher.keyAlgorithm = SecureCipher.strings[8];
        SecureCipher.cipherName = SecureCipher.strings[5];
        DEFAULT_PROVIDER = SecureCipher.keyProvider;
        DEFAULT_KEY_ALGORITHM = SecureCipher.keyAlgorithm;
        DEFAULT_CIPHER_NAME = SecureCipher.cipherName;
    }
}
