/*
 * Builds a borderless, non-opaque button whose only decoration is an icon loaded through the given
 * MessageBundle from a path decoded at class load. updateUI always installs MetalButtonUI, so this
 * button keeps that look whatever look and feel is active.
 */
package com.obs.desktopclient;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.metal.MetalButtonUI;

/**
 * 
 * 
 *         <p>
 *         <code>IconButton</code> is a borderless button showing an icon
 */
public class IconButton extends JButton {

	private static final String iconPath;
	static {
		// Each character is XORed with a fixed value chosen by its position modulo 7.
		char[] chars = "".toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
			case 0:
				key = 124;
				break;
			case 1:
				key = 101;
				break;
			case 2:
				key = 8;
				break;
			case 3:
				key = 79;
				break;
			case 4:
				key = 36;
				break;
			case 5:
				key = 66;
				break;
			default:
				key = 67;
				break;
			}
			chars[i] ^= 65 ^ key;
		}
		iconPath = new String(chars).intern();
	}

	/**
	 * Constructs <code>IconButton</code>
	 */
	public IconButton(final MessageBundle bundle) {
		setIcon(new ImageIcon(bundle.getResource(iconPath)));
		setFocusPainted(false);
		setForeground(Color.black);
		setOpaque(false);
		setVerticalAlignment(SwingConstants.CENTER);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	}

	/**
	 * Updates UI component
	 */
	@Override
	public void updateUI() {

		setUI(new MetalButtonUI());

	}

}
