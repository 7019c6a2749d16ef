/*
 * Supplies an ErrorSource whose key is a fixed string decoded at class load, while its name is
 * whatever the constructor received. Two strings are decoded: the first becomes the public
 * constant keyName and the second is what getKey returns, so the two come from different entries.
 */
package com.obs.desktopclient;

/**
 * 
 * 
 *         <p>
 *         <code>NamedKey</code> is an event source that carries a name
 */
public class NamedKey implements ErrorSource {

	
	public static final String keyName;

	private String name;

	private static final String[] names;
	static {
		// decodes the length-prefixed packed strings
		final String packed = "";
		final String[] strings = new String[2];
		int count = 0;
		int segmentLength = '\u0010';
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
				case 0:
					key = 49;
					break;
				case 1:
					key = 60;
					break;
				case 2:
					key = 122;
					break;
				case 3:
					key = 65;
					break;
				case 4:
					key = 104;
					break;
				case 5:
					key = 83;
					break;
				default:
					key = 21;
					break;
				}
				chars[i] ^= 57 ^ key;
			}
			strings[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos >= packed.length()) {
				break;
			}
			// The character after each segment gives the next segment's length; the first length
			// is the literal set above.
			segmentLength = packed.charAt(pos);
			pos++;
		}
		names = strings;
		keyName = names[0];
	}

	/**
	 * Constructs <code>NamedKey</code>
	 * 
	 * @param name
	 *            name for key
	 */
	public NamedKey(final String name) {
		this.name = name;
	}

	/**
	 * @see ErrorSource#getKey()
	 */
	public String getKey() {
		return names[1];
	}

	/**
	 * @see ErrorSource#getName()
	 */
	public String getName() {
		return name;
	}

}
