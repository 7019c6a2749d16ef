/*
 * Holds a Payload that callers can replace through the setter, plus two decoded strings: one
 * exposed as the static productName and one returned by getProductKey. Both come from the same
 * static decodeChunks pass, which XORs characters with the key and a cycling mask.
 */
package com.bratalio;

public class LicenseHolder implements Entry {

	public static final String productName;

	private Payload license;

	private static final int[] MASK = { 36, 43, 121, 76, 4, 38, 100 };

	private static final String decoded[];

	static {
		String[] strings = new String[ 2 ];
		decodeChunks( "", 14, 71, strings, 0 );
		decoded = strings;
		// Assigned only after decoded is filled, because this final static field reads its second
		// entry.
		productName = decoded[ 1 ];
	}

	// Decodes a blob of length-prefixed chunks into out starting at index; returns the next free index.
	private static int decodeChunks( String blob, int chunkLength, int key, String[] out, int index ) {
		int pos = -1;
		while ( true ) {
			pos++;
			char[] chars = blob.substring( pos, pos + chunkLength ).toCharArray();
			for ( int i = 0; i < chars.length; i++ ) {
				chars[ i ] = (char) (chars[ i ] ^ (key ^ MASK[ i % 7 ]));
			}
			out[ index++ ] = new String( chars ).intern();
			pos += chunkLength;
			if ( pos >= blob.length() ) {
				return index;
			}
			chunkLength = blob.charAt( pos );
		}
	}

	public LicenseHolder() {
	}

	public LicenseHolder( Payload p ) {
		license = p;
	}

	public String getProductKey() {
		return decoded[ 0 ];
	}

	public Payload getLicense() {
		return license;
	}

	public void setLicense( Payload license ) {
		this.license = license;
	}

}
