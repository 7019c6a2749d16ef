/*
 * An update command that prints the main attributes of a component JAR's manifest to standard
 * output. It finds the JAR through the file system returned by FileSystemManager, reads its
 * manifest, and prints a decoded prefix followed by the attribute entries. Errors go to standard
 * error instead of being thrown, and the JAR is closed whenever it was opened.
 */
package com.obs.desktopclient;

import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.file.AppFileSystem;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.core.update.UpdateCommand;

import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class ManifestPrinter implements UpdateCommand {

	/**
	 * Two decoded strings: index 1 names the component file and index 0 prefixes the printed
	 * attributes.
	 */
	private static final String[] messages;
	// Decodes the message table.
	static {
		String[] values = new String[2];
		int counter = 0;
		String source = "";
		int blockLength = source.length();
		String buffer = null;
		int blockSize = 12;
		int startIdx = -1;
		// Reads length-prefixed segments: after each segment, startIdx points at a character whose
		// value is the next segment's length, and the loop ends once that position reaches the end
		// of the source.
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
					if (startIdx >= blockLength) break l1;
					blockSize = source.charAt(startIdx);
					break;
				}
				int cipherKey;
				switch (characterIdx % 7) {
				case 0:
					cipherKey = 110;
					break;
				case 1:
					cipherKey = 110;
					break;
				case 2:
					cipherKey = 23;
					break;
				case 3:
					cipherKey = 1;
					break;
				case 4:
					cipherKey = 73;
					break;
				case 5:
					cipherKey = 12;
					break;
				default:
					cipherKey = 68;
				}
				// Each character is XORed with the key for its position modulo 7, combined with a
				// fixed constant.
				working[characterIdx] = (char) (working[characterIdx] ^ (17 ^ cipherKey));
				characterIdx += 1;
			}
		}
		messages = values;
	}

	/**
	 * The context argument is not read; the JAR location comes only from the file system manager.
	 */
	@Override
	public void update(DesktopClient context) {

		JarFile jarInstance = null;

		try {
			AppFileSystem provider = FileSystemManager.getFileSystem();
			jarInstance = new JarFile(provider.getComponentFile(messages[1]));

			Attributes attrs;

			Manifest manifest = jarInstance.getManifest();

			// getManifest returns null for a JAR without a manifest, and in that case nothing is
			// printed.
			if (manifest != null) {

				attrs = manifest.getMainAttributes();

				System.out.println(messages[0] + attrs.entrySet());
			}

		} catch (Exception ex) {
			// Any failure, including a component file that cannot be opened, is printed here and
			// swallowed, so callers see no exception.
			System.err.println(ex.getMessage());
			ex.printStackTrace();
		} finally {
			// jarInstance stays null if the constructor failed, so close is only tried on a JAR
			// that was opened.
			if (jarInstance != null) {
				try {
					jarInstance.close();
				} catch (IOException ex2) {
					ex2.printStackTrace();
				}
			}
		}
	}
}
