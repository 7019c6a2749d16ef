/*
 * A Runnable that puts a RefreshTask's StatusDialog into a finished state. It shows the decoded
 * status text in darker green with no icon, reveals the result panel, focuses the input field,
 * makes OK the default button and refreshes the buttons.
 */
package com.obs.desktopclient;

import java.awt.Color;

class StatusUpdateTask implements Runnable {

	final RefreshTask owner;
	private static final String statusText;
	// Decodes the status text.
	static {
		// Decodes the text once by XORing each character with a fixed constant combined with a key
		// chosen by its index modulo 7.
		char[] chars = "".toCharArray();
		int length = chars.length;
		char[] dataarr = chars;
		for (int i = 0; length > i; ++i) {
			char ch = dataarr[i];
			int keyA = (66);
			int keyB = 0;
			switch (i % 7) {
			case 0:
				keyB = (19);
				break;
			case 1:
				keyB = (62);
				break;
			case 2:
				keyB = (46);
				break;
			case 3:
				keyB = (80);
				break;
			case 4:
				keyB = (94);
				break;
			case 5:
				keyB = (45);
				break;
			default:
				keyB = (95);
			}
			dataarr[i] = (char) (ch ^ (keyA ^ keyB));
		}
		String data = new String(dataarr).intern();
		statusText = data;
	}

	StatusUpdateTask(RefreshTask task) {
		owner = task;
	}

	public void run() {
		StatusDialog.getStatusLabel(owner.dialog).setText(statusText);
		StatusDialog.getStatusLabel(owner.dialog).setForeground(Color.green.darker());
		StatusDialog.getStatusLabel(owner.dialog).setIcon(null);
		StatusDialog.getResultPanel(owner.dialog).setVisible(true);
		StatusDialog.getInputField(owner.dialog).requestFocus();
		owner.dialog.getRootPane().setDefaultButton(owner.dialog.buttons.okButton);
		// Called last, so the buttons update after the default button and the panel's visibility
		// are set.
		owner.dialog.buttons.update();
	}
}
