/*
 * Runs the launch step for a LaunchAction. It logs, then either hands off to
 * ProjectGenerator.launchHelper when debug is enabled, or starts PathUtil and ends the JVM.
 * Failures are logged as fatal and shown in an error dialog over the owner's window, titled with
 * the configured product title. All texts come from a table that is decoded once when the class
 * loads.
 */
package com.obs.desktopclient;

import javax.swing.JOptionPane;

class LaunchTask implements Runnable {

	/**
	 * Owning action; its owner supplies the dialog's parent window and the product title used by
	 * run.
	 */
	final LaunchAction app;
	private static final String[] messages;
	// Decodes the message table.
	static {
		// Six slots filled in order through counter, first from one source and then from a second;
		// run reads indexes 0 to 5, so all six must be filled.
		String[] values = new String[6];
		int counter = 0;
		String source = "";
		int blockLength = source.length();
		String buffer = null;
		int blockSize = 120;
		int startIdx = -1;
		// Each pass decodes one segment. startIdx begins at -1, so the first segment starts at 0;
		// after a segment, startIdx lands on the character whose value is the next segment's
		// length, and the next increment skips it. With an initial length of 120, the first
		// segment is 0 to 119, the length character sits at 120, and the next segment starts at
		// 121.
		l1: while (true) {
			startIdx += 1;
			String segment = source.substring(startIdx, startIdx + blockSize);
			char[] letters = segment.toCharArray();
			int remaining = letters.length;
			char[] working = letters;
			int characterIdx = 0;
			while (true) {
				if (remaining <= characterIdx) {
					buffer = (new String(working)).intern();
					values[counter++] = buffer;
					startIdx += blockSize;
					if (startIdx < blockLength) {
						blockSize = (char) source.charAt(startIdx);
						break;
					}
					// The first source is used up, so decoding moves to a second source with its
					// own first length and XOR constant, appending after the values already
					// stored.
					source = "";
					blockLength = source.length();
					blockSize = 122;
					startIdx = -1;
					while (true) {
						startIdx += 1;
						segment = source.substring(startIdx, startIdx + blockSize);
						letters = segment.toCharArray();
						remaining = letters.length;
						working = letters;
						characterIdx = 0;
						while (true) {
							if (remaining <= characterIdx) {
								buffer = (new String(working)).intern();
								values[counter++] = buffer;
								startIdx += blockSize;
								if (startIdx < blockLength) {
									blockSize = source.charAt(startIdx);
									break;
								}
								// The table is published only after both sources are decoded, and
								// then both loops are left.
								messages = values;
								break l1;
							}
							int cipherKey;
							switch (characterIdx % 7) {
							case 0:
								cipherKey = 73;
								break;
							case 1:
								cipherKey = 24;
								break;
							case 2:
								cipherKey = 111;
								break;
							case 3:
								cipherKey = 69;
								break;
							case 4:
								cipherKey = 71;
								break;
							case 5:
								cipherKey = 108;
								break;
							default:
								cipherKey = 69;
							}
							// Same per-position key table as the first source, but combined with a
							// different constant.
							working[characterIdx] = (char) (working[characterIdx] ^ (32 ^ cipherKey));
							characterIdx += 1;
						}
					}
				}
				int cipherKey;
				switch (characterIdx % 7) {
				case 0:
					cipherKey = 73;
					break;
				case 1:
					cipherKey = 24;
					break;
				case 2:
					cipherKey = 111;
					break;
				case 3:
					cipherKey = 69;
					break;
				case 4:
					cipherKey = 71;
					break;
				case 5:
					cipherKey = 108;
					break;
				default:
					cipherKey = 69;
				}
				// Each character is XORed with a key chosen by its position modulo 7, combined
				// with a per-source constant; for example, position 8 uses the key for 8 % 7 = 1.
				working[characterIdx] = (char) (working[characterIdx] ^ (10 ^ cipherKey));
				characterIdx += 1;
			}
		}
	}

	LaunchTask(LaunchAction app) {
		this.app = app;
	}

	public void run() {
		try {
			// Logged before the path is chosen, so it appears for both debug and normal launches.
			Launcher.logger.info((Object) messages[2]);
			// The debug path does not exit the JVM here, so the finally block goes on to hide and
			// dispose the window.
			if (ProjectGenerator.isDebugEnabled()) {
				ProjectGenerator.launchHelper();
			} else {
				try {
					Launcher.logger.info((Object) messages[3]);
					// A failure here is handled locally so that the JVM still exits below; message
					// type 0 is JOptionPane.ERROR_MESSAGE.
					PathUtil.start();
				} catch (Throwable ex) {
					Launcher.logger.fatal(messages[5] + ex.getMessage(), ex);
					JOptionPane.showMessageDialog(this.app.owner.window, messages[0],
							this.app.owner.context.config.getProduct().getTitle(), 0);
				}
				// System.exit does not return, so the hide and dispose in the finally block are
				// not reached on this path.
				System.exit(0);
			}
		} catch (Throwable ex) {
			// Catches failures outside the inner start attempt, such as those from the debug check
			// or from launchHelper, and exits after showing the dialog.
			Launcher.logger.fatal(messages[1], ex);
			JOptionPane.showMessageDialog(this.app.owner.window, messages[4],
					this.app.owner.context.config.getProduct().getTitle(), 0);
			System.exit(0);
		} finally {
			this.app.owner.window.setVisible(false);
			this.app.owner.window.dispose();
		}

	}

}
