package com.belriza;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Base64;

public final class FileDigest {
	private static LogWrapper logger = new LogWrapper(FileDigest.class.getName());

	private FileDigest() {
	}

	public static byte[] digest(byte[] bytes, String algorithm) {
		byte[] digest = null;

		try {
			digest = FileDigest.digestStream(new ByteArrayInputStream(bytes), algorithm);
		} catch (IOException e) {
			logger.error2($(5) + e.getMessage(), e);
			digest = new byte[0];
		}

		return digest;
	}

	public static byte[] digestStream(InputStream in, String algorithm) throws IOException {
		byte[] digest = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm, new BouncyCastleProvider());

			final int BUF_SIZE = 32 * 1024;
			DigestInputStream dis = new DigestInputStream(in, md);
			byte[] buf = new byte[BUF_SIZE];
			while (dis.read(buf) != -1) {
			}
			digest = md.digest();
		} catch (NoSuchAlgorithmException e) {
			logger.error2($(7) + algorithm + $(0) + e.getMessage(), e);
		} finally {
			if (in != null)
				in.close();
		}

		return digest;
	}

	public static long crc32(InputStream in) throws IOException {
		CheckedInputStream cis = new CheckedInputStream(in, new CRC32());

		try {
			byte[] buf = new byte[32 * 1024];
			while (cis.read(buf) >= 0) {
			}
			return cis.getChecksum().getValue();
		} finally {
			if (in != null)
				in.close();
		}
	}

	public static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		String tmpStr;
		for (int i = 0; i < data.length; i++) {
			tmpStr = Integer.toHexString(data[i] & 0XFF);

			if (tmpStr.length() == 1)
				sb.append("").append(tmpStr);
			else
				sb.append(tmpStr);
		}

		return sb.toString();
	}

	public static String toBase64(byte[] data) {
		try {
			return new String(Base64.encode(data), $(1));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] fromBase64(String data) throws IOException {
		return Base64.decode(data.getBytes($(3)));
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.out.println($(4));
			System.exit(1);
		}

		try {
			byte[] digest = FileDigest.digestStream(new FileInputStream(args[1]), args[0]);
			System.out.println($(6) + FileDigest.toHex(digest));
		} catch (Exception e) {
			System.err.println($(2) + e.getMessage());
			e.printStackTrace();
		}

		System.exit(0);
	}


	private static final String[] strings;

	// The strings are stored as XOR-masked chunks; every chunk after the first is preceded by its length.
	static {
		String[] decoded = new String[8];
		int count = 0;

		String packed = "";
		int packedLength = packed.length();
		char chunkLength = '\u0002';
		int pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; chars.length > j; j++) {
				chars[j] = (char)(chars[j] ^ (115 ^ (j % 7 == 0 ? 66 : j % 7 == 1 ? 51 : j % 7 == 2 ? 79 : j % 7 == 3 ? 17 : j % 7 == 4 ? 59 : j % 7 == 5 ? 99 : 52)));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) >= packedLength)
				break;
			chunkLength = packed.charAt(pos);
		}

		packed = "";
		packedLength = packed.length();
		chunkLength = '\r';
		pos = -1;
		while (true) {
			pos++;
			char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
			for (int j = 0; chars.length > j; j++) {
				chars[j] = (char)(chars[j] ^ (82 ^ (j % 7 == 0 ? 66 : j % 7 == 1 ? 51 : j % 7 == 2 ? 79 : j % 7 == 3 ? 17 : j % 7 == 4 ? 59 : j % 7 == 5 ? 99 : 52)));
			}
			decoded[count++] = new String(chars).intern();
			if ((pos += chunkLength) >= packedLength)
				break;
			chunkLength = packed.charAt(pos);
		}

		strings = decoded;
	}


	private static String $(int index) {
		return strings[index];
	}

}
