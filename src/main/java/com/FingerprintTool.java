/*
 * Loads the keystore named by args[0] with the password args[1] and, if it holds the alias
 * strings[6], prints strings[4] followed by the Codec-encoded fingerprint of the certificate under
 * alias strings[1]. Otherwise it prints strings[5]. Every path ends in System.exit: 1 for a wrong
 * argument count, and 0 otherwise, even after an error has been printed.
 */
package com;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;

/**
 * Loads a keystore from the file given as first argument, using the second
 * argument as password, and prints the fingerprint of a certificate in it.
 */
public class FingerprintTool {

	public static void printFingerprint(String[] args) throws Throwable
	{
		// Anything other than exactly two arguments prints the usage text strings[0] and exits
		// with status 1.
		if(args.length != 2) {
			System.out.println(strings[0]);
			System.exit(1);
		}

		InputStream input = null;
		try {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(strings[3]);
			KeyStore keyStore = KeyStore.getInstance(strings[2]);
			input = new FileInputStream(args[0]);
			char[] password = args[1].toCharArray();
			keyStore.load(input, password);
			// The same password is used for the store and its keys; if it cannot recover a key,
			// init throws and the error is printed below.
			kmf.init(keyStore, password);
			if (keyStore.containsAlias(strings[6])) {
				String fingerprint = Codec.encode(CertificateUtil.certificateFingerprint((X509Certificate)keyStore.getCertificate(strings[1])));
				System.out.println(strings[4] + fingerprint);
			} else {
				System.out.println(strings[5]);
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		} finally {
			// The stream is closed on both paths, and a failure to close is printed without
			// stopping the exit.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					System.err.println(e.getMessage());
					e.printStackTrace();
				}
			}
		}
		System.exit(0);
	}
    /**
     * Seven entries, built like the table in CertificateUtil: the first chunk is 86 chars keyed
     * with 25 ^ key[i % 7], and the second pass starts at 28 chars keyed with 17.
     */
    private static final String[] strings;
	static {
		String[] table = new String[7];
		int index = 0;
		int chunk = 86;
		int offset = -1;
		BLOCK_0: while (true) {
			++offset;
			final String group = "".substring(offset, offset+chunk);
			final char[] data = group.toCharArray();
			for (int i=0; data.length>i; ++i)
				data[i] ^= (char)(25 ^ (new int[]{80,91,123,25,38,13,8}[i%7]));
			table[index++] = new String(data).intern();
			if ((offset+=chunk) >= "".length()) {
				offset = -1;
				chunk = 28;
				BLOCK_1: while (true) {
					++offset;
					final String group2 = "".substring(offset, offset+chunk);
					final char[] data2 = group2.toCharArray();
					for (int j=0; data2.length>j; ++j)
						data2[j] ^= (char)(17 ^ (new int[]{80,91,123,25,38,13,8}[j%7]));
					table[index++] = new String(data2).intern();
					if ((offset+=chunk) >= "".length())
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

}
