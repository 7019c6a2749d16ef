/*
 * Sizes a JLabel so that text starting and ending with two decoded strings gets a one-pixel width
 * and its normal height, while any other text, or none, sizes as usual. The static block decodes
 * both strings once through decodeChunks, which XORs each character with the key and a cycling
 * mask, before getPreferredSize can read them.
 */
package com.bratalio;

import java.awt.Dimension;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;

public class HeaderLabel extends JLabel {

	private static final int[] MASK = { 98, 74, 39, 74, 118, 9, 22 };

	private static final String decoded[];

	static {
		String[] strings = new String[ 2 ];
		decodeChunks( "", 6, 77, strings, 0 );
		decoded = strings;
	}

	// Decodes a blob of length-prefixed chunks into out starting at index; returns the next free index.
	private static int decodeChunks( String blob, int chunkLength, int key, String[] out, int index ) {
		int pos = -1;
		while ( true ) {
			pos++;
			// Every chunk length after the first is read from the character that follows the chunk
			// before it; with a first length of 6, the string spans positions 0 to 5, position 6
			// holds the next length n, and the next string spans 7 to 6+n.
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

	public HeaderLabel() {
	}

	public HeaderLabel( Icon image ) {
		super( image );
	}

	public HeaderLabel( Icon image, int horizontalAlignment ) {
		super( image, horizontalAlignment );
	}

	public HeaderLabel( String text ) {
		super( text );
	}

	public HeaderLabel( String text, int horizontalAlignment ) {
		super( text, horizontalAlignment );
	}

	public HeaderLabel( String text, Icon icon, int horizontalAlignment ) {
		super( text, icon, horizontalAlignment );
	}

	@Override
	public Dimension getPreferredSize() {
		String txt = this.getText();
		if ( txt == null ) {
			return super.getPreferredSize();
		}

		// Locale.ENGLISH keeps the lowercasing independent of the default locale.
		txt = txt.trim().toLowerCase( Locale.ENGLISH );

		if ( (txt.startsWith( decoded[ 0 ] ) == true) &&
			(txt.endsWith( decoded[ 1 ] ) == true) ) {
			return new Dimension( 1, super.getPreferredSize().height );
		}

		return super.getPreferredSize();
	}

}
