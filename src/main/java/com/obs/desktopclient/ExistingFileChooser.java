package com.obs.desktopclient;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

/**
 * 
 *         <p>
 *         <code> ExistingFileChooser</code> is a file chooser that only
 *         approves files that exist
 */
final class ExistingFileChooser extends JFileChooser {

	/** <code>parent</code> is the parent's component */
	final Component parent;
	private static final String[] messages;
	static {
		// decodes the length-prefixed packed strings
		final String packed = "";
		final String[] strings = new String[2];
		int count = 0;
		int segmentLength = '\'';
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
				case 0:
					key = 24;
					break;
				case 1:
					key = 92;
					break;
				case 2:
					key = 99;
					break;
				case 3:
					key = 10;
					break;
				case 4:
					key = 35;
					break;
				case 5:
					key = 75;
					break;
				default:
					key = 1;
					break;
				}
				chars[i] ^= 26 ^ key;
			}
			strings[count++] = new String(chars).intern();
			pos += segmentLength;
			if (pos >= packed.length()) {
				break;
			}
			segmentLength = packed.charAt(pos);
			pos++;
		}
		messages = strings;
	}

	/**
	 * Constructs <code>ExistingFileChooser</code>
	 * 
	 * @param dirPath
	 *            file path to default directory
	 * @param viewer
	 *            viewer for file chooser
	 * @param parent
	 *            this dialog's parent
	 */
	ExistingFileChooser(final String dirPath, final FileSystemView viewer,
			final Component parent) {
		super(dirPath, viewer);
		this.parent = parent;
	}

	@Override
	public void approveSelection() {
		if (getSelectedFile() != null && !getSelectedFile().exists()) {
			JOptionPane.showMessageDialog(parent,
					messages[0],
					messages[1],
					JOptionPane.ERROR_MESSAGE, null);
		} else
			super.approveSelection();
	}

}
