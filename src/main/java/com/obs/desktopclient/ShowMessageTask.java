/*
 * When run, shows a modal error dialog over the runner's window and then re-enables its start
 * button. The title and body come from two strings decoded at class load, with messages[0] as the
 * title and messages[1] as the body.
 */
package com.obs.desktopclient;

import javax.swing.JOptionPane;

/**
 * 
 * <p><code>ShowMessageTask</code> shows an error message
 *         <p>
 *         and re-enables the runner's button
 */
class ShowMessageTask implements Runnable {

	/**
	 * <code>runner</code> is the main browser runner
	 */
	final BrowserTestRunner runner;
	private static final String[] messages;
	static {
		// decodes the length-prefixed packed strings
		final String packed = "";
		final String[] strings = new String[2];
		int count = 0;
		int segmentLength = '\u0015';
		int pos = 0;
		while (true) {
			char[] chars = packed.substring(pos, pos + segmentLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
				case 0:
					key = 62;
					break;
				case 1:
					key = 94;
					break;
				case 2:
					key = 7;
					break;
				case 3:
					key = 56;
					break;
				case 4:
					key = 52;
					break;
				case 5:
					key = 6;
					break;
				default:
					key = 33;
					break;
				}
				chars[i] ^= 94 ^ key;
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
	 * Constructs <code>ShowMessageTask</code>
	 * 
	 * @param runner
	 *            browser runner
	 */
	ShowMessageTask(final BrowserTestRunner runner) {
		this.runner = runner;
	}

	/**
	 * @see Runnable#run()
	 */
	public void run() {
		// showMessageDialog blocks until the dialog is closed, so the start button is enabled
		// again only after the user dismisses the error.
		JOptionPane.showMessageDialog(this.runner.window,
				messages[1],
				messages[0],
				JOptionPane.ERROR_MESSAGE);
		this.runner.window.startButton.setEnabled(true);
	}

}
