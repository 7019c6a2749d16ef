/*
 * File chooser that will not approve a selection naming a file that does not exist.
 * approveSelection checks the selected file first. If that file is missing, it shows an error
 * dialog over the stored parent component and returns without approving, so the chooser stays
 * open. Otherwise normal approval goes ahead. The dialog's message and title come from a small
 * string table decoded once in the static initialiser.
 */
package com.obs.desktopclient;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

final class ExistingFileChooser3 extends JFileChooser {

	final Component parent;
	private static final String[] strings;
	
	// Decode the string table.
	static {
		String[] ss = new String[2];
		int i = 0;
		
		String s = "";
		int l = s.length();
		char c = 34;
		int i2 = -1;
		// Each chunk is decoded in place. Every character is XORed with one of seven mask
		// characters, picked by index modulo 7, combined with a fixed key. The first chunk's
		// length is preset in c, and each later chunk's length is the character just before it.
		for (;;) {
			int i3 = ++i2;
			char[] chars = s.substring(i3, i3 + c).toCharArray();
			char[] chars2 = chars;
			int i4 = chars.length;
			int i5 = 0;
			int i1 = 94;
			while (i4 > i5) {
				char[] chars1 = chars2;
				int i6 = i5;
				char c1 = chars1[i6];
				int i7 = i1;
				int i8 = i5;
				int i9 = (i8 % 7);
				int mask;
				switch (i9) {
				case 0:
					mask = '.';
					break;
				case 1:
					mask = 'U';
					break;
				case 2:
					mask = 'W';
					break;
				case 3:
					mask = '.';
					break;
				case 4:
					mask = 'S';
					break;
				case 5:
					mask = 'I';
					break;
				default:
					mask = '%';
				}
				int i10 = (mask ^ i7);
				chars1[i6] = (char) (c1 ^ i10);
				i5 = (i5 + 1);
				i1 = i7;
			}
			ss[i++] = new String(chars2).intern();
			i2 = i3 + c;
			if (i2 >= l) {
				break;
			}
			c = s.charAt(i2);
		}
		strings = ss;
	}

	ExistingFileChooser3(String currentDirectoryPath,
			FileSystemView fsv, Component parent) {
		super(currentDirectoryPath, fsv);
		this.parent = parent;
	}
	
	public void approveSelection() {
		// A null selection falls through to normal approval; only a named file that is missing is
		// rejected.
		if ((getSelectedFile() != null) && !getSelectedFile().exists()) {
			JOptionPane.showMessageDialog(this.parent, strings[0], strings[1], JOptionPane.ERROR_MESSAGE, null);
			return;
		}
		super.approveSelection();
	}

}
