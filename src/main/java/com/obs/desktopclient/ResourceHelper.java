/*
 * Loads classpath property files into the JVM's system properties and reads classpath resources as
 * bytes, implementing MessageBundle. The property getters read back from System properties, so
 * loaded values are only visible after loadConfiguration or loadProperties has run.
 * resolveResourcePath turns a URL into a classpath resource name that the class loader can open.
 * File names, URL protocols, separators and log texts come from a table decoded when the class
 * loads; the same step also creates the logger.
 */
package com.obs.desktopclient;

import com.alvotec.AppLog;
import com.alvotec.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ResourceHelper implements MessageBundle {

	/**
	 * Created only at the end of static setup, after the string table.
	 */
	private static AppLog log;
	private static final String[] strings;
	// Decodes the string table.
	static {
		// Fourteen slots filled in order from two sources; the methods below read indexes 0 to 13.
		String[] values = new String[14];
		int counter = 0;
		String source = "";
		int blockLength = source.length();
		String buffer = null;
		int blockSize = 38;
		int startIdx = -1;
		// Each pass decodes one length-prefixed segment; after it, startIdx lands on the character
		// giving the next segment's length, and the next pass starts one past it.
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
					// The first source is used up, so decoding goes on with a second source, its
					// own first length and a different XOR constant.
					source = "";
					blockLength = source.length();
					blockSize = 21;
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
								// strings is published first and the logger is created right
								// after, before static setup ends.
								strings = values;
								log = new AppLog(ResourceHelper.class.getName());
								break l1;
							}
							int cipherKey;
							switch (characterIdx % 7) {
							case 0:
								cipherKey = 123;
								break;
							case 1:
								cipherKey = 16;
								break;
							case 2:
								cipherKey = 101;
								break;
							case 3:
								cipherKey = 106;
								break;
							case 4:
								cipherKey = 85;
								break;
							case 5:
								cipherKey = 9;
								break;
							default:
								cipherKey = 123;
							}
							// Same position-based key table as the first source, but combined with
							// a different constant.
							working[characterIdx] = (char) (working[characterIdx] ^ (112 ^ cipherKey));
							characterIdx += 1;
						}
					}
				}
				int cipherKey;
				switch (characterIdx % 7) {
				case 0:
					cipherKey = 123;
					break;
				case 1:
					cipherKey = 16;
					break;
				case 2:
					cipherKey = 101;
					break;
				case 3:
					cipherKey = 106;
					break;
				case 4:
					cipherKey = 85;
					break;
				case 5:
					cipherKey = 9;
					break;
				default:
					cipherKey = 123;
				}
				// Each character is XORed with the key for its index modulo 7, combined with a
				// per-source constant; index 9 uses the key for 9 % 7 = 2.
				working[characterIdx] = (char) (working[characterIdx] ^ (86 ^ cipherKey));
				characterIdx += 1;
			}
		}
	}

	/**
	 * Loads four resources in a fixed order into the shared system properties, so a key defined in
	 * more than one file keeps the value from the last file loaded.
	 */
	public void loadConfiguration() {
		String[] arrn = strings;
		this.loadProperties(arrn[2]);
		this.loadProperties(arrn[1]);
		this.loadProperties(arrn[5]);
		this.loadProperties(arrn[8]);
	}

	public void loadProperties(String resource) {
		InputStream propStream = null;
		try {
			// A missing resource gives null and is skipped without logging, so an absent property
			// file is not an error.
			propStream = this.getClass().getClassLoader().getResourceAsStream(resource);
			if (propStream != null)
				System.getProperties().load(propStream);
		} catch (IOException ex) {
			// Read failures are logged and swallowed; any properties already loaded stay set.
			log.error2(strings[11] + resource + strings[3] + ex.getMessage(), ex);
		} finally {
			if (propStream != null) {
				try {
					propStream.close();
				}
				catch (Exception closeEx) {}
			}
		}
	}

	/**
	 * Copies the whole resource into memory; on an IOException it logs and returns an empty array,
	 * not null.
	 */
	public byte[] readResourceBytes(String path) {
		InputStream inputStream = null;
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			inputStream = this.getClass().getClassLoader().getResourceAsStream(path);
			FileUtils.copy(inputStream, outputStream);
			return outputStream.toByteArray();
		} catch (IOException ex) {
			log.fatal(strings[12] + path + strings[9] + ex.getMessage(), ex);
			return new byte[0];
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception ignored) {}
			}
			if (outputStream != null) {
				try {
					outputStream.close();
				}
				catch (Exception ignored) {}
			}
		}
	}

	public List listResources(String prefix) {
		ArrayList<String> resources = new ArrayList<String>();
		return resources;
	}

	public String getProperty(String key) {
		return System.getProperty(key);
	}

	public String getPropertyOrDefault(String key, String defaultValue) {
		return System.getProperty(key, defaultValue);
	}

	public String getExpandedProperty(String key) {
		return this.expandProperty(key, (Map) null);
	}

	/**
	 * Reads the raw system property, which is null when unset, and hands it with the given context
	 * to StringSubstitutor.
	 */
	public String expandProperty(String key, Map context) {
		String value = System.getProperty(key);
		return StringSubstitutor.substitute(value, context);
	}

	/**
	 * Does the same copy as readResourceBytes, but with different log text, and only the input
	 * stream is closed.
	 */
	public byte[] readResource(String resource) {
		InputStream inputStream = null;
		try {
			inputStream = this.getClass().getClassLoader().getResourceAsStream(resource);
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			FileUtils.copy(inputStream, outputStream);
			return outputStream.toByteArray();
		} catch (IOException ex) {
			log.fatal(strings[7] + resource + strings[3] + ex.getMessage(), ex);
			return new byte[0];
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				}
				catch (Exception ignored) {}
			}
		}
	}

	/**
	 * Tries to turn location into a classpath resource name that the class loader can open,
	 * returning the first name that resolves, or null. If the outer protocol matches strings[6],
	 * the URL's file part is parsed as a URL itself; when that protocol matches strings[13], it is
	 * split on strings[4] and the part after the first separator is tried. After that, a URL whose
	 * protocol matches strings[10] has its file part tried directly.
	 */
	public String resolveResourcePath(String location) {
		try {
			URL resourceUrl = new URL(location);
			boolean isJarResource = resourceUrl.getProtocol().equals(strings[6]);
			if (isJarResource) {
				// The outer URL's file part must itself be a valid URL; if it is not, the
				// exception is caught below and null is returned without trying the second branch.
				URL innerUrl = new URL(resourceUrl.getFile());
				if (innerUrl.getProtocol().equals(strings[13])) {
					String[] parts = innerUrl.getFile().split(strings[4]);
					// Needs at least one separator; only parts[1] is tried, and any later parts
					// are ignored.
					if (parts.length > 1) {
						InputStream inputStream = null;
						try {
							inputStream = this.getClass().getClassLoader().getResourceAsStream(parts[1]);
							// The stream is opened and closed only to test that the resource
							// exists; the method returns the name, not the stream.
							if (inputStream != null) {
								String string = parts[1];
								return string;
							}
						} finally {
							if (inputStream != null) {
								try {
									inputStream.close();
								}
								catch (Exception ignored) {}
							}
						}
						if (parts[1].startsWith("") || parts[1].startsWith("")) {
							parts[1] = parts[1].substring(1);
							try {
								inputStream = this.getClass().getClassLoader().getResourceAsStream(parts[1]);
								if (inputStream != null) {
									String string = parts[1];
									return string;
								}
							} finally {
								if (inputStream != null) {
									try {
										inputStream.close();
									}
									catch (Exception exception) {}
								}
							}
						}
						if (parts[1].startsWith("") || parts[1].startsWith("")) {
							parts[1] = parts[1].substring(1);
							try {
								inputStream = this.getClass().getClassLoader().getResourceAsStream(parts[1]);
								if (inputStream != null) {
									String string = parts[1];
									return string;
								}
							} finally {
								if (inputStream != null) {
									try {
										inputStream.close();
									}
									catch (Exception exception) {}
								}
							}
						}
					}
				}
			}
			// Reached when the first branch did not apply or found nothing; location is parsed
			// again here.
			resourceUrl = new URL(location);
			if (resourceUrl.getProtocol().equals(strings[10])) {
				InputStream inputStream = null;
				try {
					inputStream = this.getClass().getClassLoader().getResourceAsStream(resourceUrl.getFile());
					if (inputStream != null) {
						String string = resourceUrl.getFile();
						return string;
					}
				} finally {
					if (inputStream != null) {
						try {
							inputStream.close();
						}
						catch (Exception ignored) {}
					}
				}
			}
		} catch (Throwable ex) {
			// Any failure, including a malformed URL, is logged as a warning, and the method then
			// returns null.
			log.warn(strings[0] + location, ex);
		}
		return null;
	}
}
