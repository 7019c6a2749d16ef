/*
 * Reads server settings from a ResourceSource and exposes a name, an enabled flag, a cache file
 * and a derived key. Each constructor call parses a URL setting and writes its host, protocol and
 * port into static SecureChannel fields, so the most recently built instance sets them for all
 * users of that class. Setting keys, the file suffix, the digest algorithm name and the log prefix
 * come from a static table filled at class load, which also creates the logger.
 */
package com.bratalio;

import com.SecureChannel;
import com.belriza.ByteUtils;
import com.belriza.FileDigest;
import com.belriza.LogWrapper;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class ServerSettings implements SettingsSource {

	private ResourceSource settings;

	private static final String[] strings;

	public String getKey() {
		// The key text is built from 32 generated bytes in Base64, the class name java.net.URL and
		// a fixed suffix. Regex matches are then stripped, every second character is kept starting
		// from the end, and the result is digested and hex-encoded.
		byte[] headerBytes = ByteUtils.generateBytes(32, 128);

		ByteUtils.decodeBytes(headerBytes);
		String mappedKey = FileDigest.toBase64(headerBytes) + URL.class.getName() + strings[8];

		mappedKey = mappedKey.replaceAll(strings[1], "");
		// take every second character, in reverse order
		StringBuffer buf = new StringBuffer();
		// Index 0 is never taken. For "abcde" the loop reads indexes 4 and 2, giving "ec"; for
		// "abcd" it reads 3 and 1, giving "db".
		for (int i = mappedKey.length() - 1; i > 0; i -= 2) {
			buf.append(mappedKey.charAt(i));
		}
		// digest the result and render it as text
		byte[] d = FileDigest.digest(buf.toString().getBytes(), strings[5]);
		mappedKey = FileDigest.toHex(d);

		return mappedKey;
	}

	public String getName() {
		return settings.getValue(strings[3]);
	}

	public boolean isEnabled() {
		// Boolean.valueOf gives true only for the text "true" in any letter case; any other value,
		// including null, gives false.
		return Boolean.valueOf(settings.getValue(strings[0],strings[9]));
	}

	public File getCacheFile() {
		return new File(settings.getValue(strings[4]) + strings[7]);
	}

	public ServerSettings(ResourceSource settings) {
		this.settings = settings;

		try {
			// URL.getPort returns -1 when the URL has no explicit port, and that -1 is stored as
			// is.
			URL url = new URL(this.settings.getValue(strings[6]));
			SecureChannel.proxyHost = url.getHost();
			SecureChannel.proxyProtocol = url.getProtocol();
			SecureChannel.proxyPort = url.getPort();
		} catch (MalformedURLException e) {
			// On a malformed URL the SecureChannel fields keep whatever values they had before.
			logger.error2(strings[2] + e.getMessage(), e);
		}
	}


	/**
	 * Assigned at the end of the static initializer, which runs before any constructor, so the
	 * constructor's error path can use it.
	 */
	private static LogWrapper logger;

	// Decodes the XOR-encoded string table; each chunk length after the first
	// is stored in the character preceding the chunk.
	static {
		// Ten slots. The first pass starts with a 27-character chunk and combines masks with 23;
		// the second starts with 12 characters and uses 78.
		String[] sa = new String[10];
		int si=0;

		String code = "";
		int sl=code.length();
		int mc=27;
		int ss=-1;

		while (true) {
			ss++;
			char[] ca = code.substring(ss, ss + mc).toCharArray();
			for (int m=0;m<ca.length;m++) {
				int mask;
				switch (m % 7) {
					case 0:
						mask = 109;
						break;
					case 1:
						mask = 99;
						break;
					case 2:
						mask = 13;
						break;
					case 3:
						mask = 40;
						break;
					case 4:
						mask = 37;
						break;
					case 5:
						mask = 19;
						break;
					default:
						mask = 87;
						break;
				}
				ca[m] = (char) (ca[m] ^ (23 ^ mask));
			}
			sa[si++] = new String(ca).intern();

			if ((ss += mc) < sl) {
				mc = code.charAt(ss);
			} else {
				break;
			}
		}

		String code2 = "";
		int sl2=code2.length();
		int mc2=12;
		int ss2=-1;

		while (true) {
			ss2++;
			char[] ca2 = code2.substring(ss2, ss2 + mc2).toCharArray();
			for (int m2=0;m2<ca2.length;m2++) {
				int mask;
				switch (m2 % 7) {
					case 0:
						mask = 109;
						break;
					case 1:
						mask = 99;
						break;
					case 2:
						mask = 13;
						break;
					case 3:
						mask = 40;
						break;
					case 4:
						mask = 37;
						break;
					case 5:
						mask = 19;
						break;
					default:
						mask = 87;
						break;
				}
				ca2[m2] = (char) (ca2[m2] ^ (78 ^ mask));
			}
			sa[si++] = new String(ca2).intern();

			if ((ss2 += mc2) < sl2) {
				mc2 = code2.charAt(ss2);
			} else {
				break;
			}
		}

		strings=sa;
		logger=new LogWrapper(ServerSettings.class.getName());
	}
}
