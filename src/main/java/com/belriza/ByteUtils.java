/*
 * Converts int and long values to big-endian byte arrays and back, transforms bytes in place in
 * either direction, builds seed-driven byte arrays, and prints a file's bytes in decimal.
 * encodeRange and decodeRange send each byte through transformByte with a direction flag, and
 * decode undoes encode for every byte value. printBytes reads the file through FileUtils.readBytes
 * and frames the output with three labels decoded once at class load.
 */
package com.belriza;

import java.io.File;

/**
 * 这个类包含一些有用的字节操作方法
 */
public final class ByteUtils {
	/**
	 * Three strings used by printBytes: index 1 opens the output, index 0 separates every ten
	 * values, index 2 closes it.
	 */
	private static final String[] labels;

	static {
		// Decodes the packed, length-prefixed labels.
		String[] decoded = new String[3];
		int index = 0;
		String packed = "";
		int packedLength = packed.length();
		char partLength = '\n';
		// Starts at -1 because each pass increments first, which also steps over the length
		// character that comes before every later part.
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = packed.substring(offset, offset + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
					case 0:
						key = 42;
						break;
					case 1:
						key = 127;
						break;
					case 2:
						key = 70;
						break;
					case 3:
						key = 20;
						break;
					case 4:
						key = 48;
						break;
					case 5:
						key = 51;
						break;
					default:
						key = 15;
						break;
				}
				// Each character is XORed with a key picked by its position modulo 7 and mixed
				// with a fixed constant.
				chars[i] = (char) (chars[i] ^ (24 ^ key));
			}
			decoded[index++] = new String(chars).intern();
			// Moves past the part just decoded; if data remains, the character there gives the
			// next part's length.
			if ((offset += partLength) < packedLength) {
				partLength = packed.charAt(offset);
				continue;
			}
			break;
		}
		labels = decoded;
	}

	/**
	 * 将整型变量转换成字节数组
	 * 
	 * @param value 需要转换的整型变量
	 * @return 字节数据
	 */
	public static byte[] intToBytes(int value) { 
		// Most significant byte first, for example 0x01020304 gives {1, 2, 3, 4} and -1 gives four
		// bytes of -1.
		byte[] src = new byte[4];
		src[0] = (byte) ((value >> 24) & 0xFF);
		src[1] = (byte) ((value >> 16) & 0xFF);
		src[2] = (byte) ((value >> 8) & 0xFF);
		src[3] = (byte) (value & 0xFF);		
		return src;
	}
	
	/**
	 * 将字节数组转换成一个整形变量
	 * 
	 * @param src 需要转换的字节数据
	 * @return 转换后的整形数据
	 */
	public static int bytesToInt(byte[] src) {
		int value; 
		// Masking with 0xFF stops sign extension, since without it byte 0x80 would widen to
		// 0xFFFFFF80 and overwrite the higher bytes. Only src[0..3] are read, and a shorter array
		// throws ArrayIndexOutOfBoundsException.
		value = (int) ((src[0] & 0xFF)<<24 
	                     |(src[1] & 0xFF)<<16 
	                    |(src[2] & 0xFF)<<8 
				|(src[3] & 0xFF)); 
		return value; 
	} 
	
	
    /**
     * 将一个长整型数据转换成字节数组
     * 
     * @param value 需要转换的数据
     * @return 字节数组
     */
    public static byte[] longToBytes(long value) {
    	byte[] buffer = new byte[8];
        // Casting to byte keeps the low eight bits of each shift, so buffer[0] gets the top byte,
        // and 1L gives seven zeros followed by 1.
        buffer[7] = (byte) value;   
        buffer[6] = (byte) (value >>> 8);   
        buffer[5] = (byte) (value >>> 16);
        buffer[4] = (byte) (value >>> 24);
        buffer[3] = (byte) (value >>> 32);
        buffer[2] = (byte) (value >>> 40);
        buffer[1] = (byte) (value >>> 48);
        buffer[0] = (byte) (value >>> 56);   
        return buffer;
    }
    
	/**
	 * 对字节数组中的数据进行解码
	 * 
	 * @param src 源字节数据
	 */
	public static void decodeBytes(byte[] src) {
		// src must not be null, because src.length is read before decodeRange checks for null.
		decodeRange(src, 0, src.length);
	}
	
	/**
	 * 对字节数组中某段范围的数据字节进行解码
	 * 
	 * @param src 源字节数据
	 * @param start 开始位置
	 * @param length 需要解码的数组长度
	 */
	public static void decodeRange(byte[] src, int start, int length) {
		// Null or empty arrays are left unchanged, but start and length are not checked, so a
		// range past the end throws after the earlier bytes have already been changed.
		if (src == null || src.length == 0) {
			return;
		}
		for (int i = start; i < start + length; i++) {
			src[i] = transformByte(src[i], true);
		}
	}
	
	
	/**
	 * 对字节数组中的数据进行编码
	 * 
	 * @param src 源数组中的数据
	 */
	public static void encodeBytes(byte[] src) {
		// src must not be null, because src.length is read before encodeRange's null check.
		encodeRange(src, 0, src.length);
	}
	
	/**
	 * 对字节数组中的某段范围中的数据进行编码
	 * 
	 * @param src 源字节数据
	 * @param start 开始位置
	 * @param length 需要编码的数组长度
	 */
	public static void encodeRange(byte[] src, int start, int length) {
		if (src == null || src.length == 0) {
			return;
		}
		for (int i = start; i < start + length; i++) {
			src[i] = transformByte(src[i], false);
		}
	}
	
	/**
	 * 根据一个种子数，生成相关的字节数据
	 * 
	 * @param seed 种子数
	 * @param length 长度
	 * 
	 * @return 字节数组
	 */
	public static byte[] generateBytes(int seed, int length) {
		// A zero or negative length gives an empty array.
		if (length <= 0) {
			return new byte[0];
		}
		byte[] bytes = new byte[length];
		for (int i = 0; i < length; i++) {
			// Subtracting Byte.MIN_VALUE adds 128 before the cast, so with seed 3, i = 0 gives
			// byte -128 and i = 1 gives 131, stored as -125.
			bytes[i] = (byte) ((i * seed) % 256 - Byte.MIN_VALUE);
			if (bytes[i] >= (seed % 256 - Byte.MIN_VALUE) && bytes[i] <= (seed % 256)) {
				bytes[i] = (byte) (bytes[i] + 5);
			}
			// Each pass adjusts every earlier byte again, so early bytes can shift many times.
			// Java's % keeps the sign, so only non-negative bytes with remainder 1 or 3 change.
			for (int m = i; m >= 0; m--) {
				if (bytes[m] % 5 == 1 || bytes[m] % 5 == 3) {
					bytes[m] = (byte) (bytes[m] - (seed % 5));
				}
			}
		}
		return bytes;
	}
	
	/**
	 * 根据定义的规则对字节数据进行变换
	 * 
	 * @param src 需要变换的数据
	 * @param isDecode 变换的方向
	 * 
	 * @return 完成变换的数据
	 */
	private static byte transformByte(byte src, boolean isDecode) {
		byte reverse = 0;
		if (isDecode) {
			// Reverses the order of the four 2-bit pairs, so 0x1B (00 01 10 11) becomes 0xE4 (11
			// 10 01 00). The masks drop the sign bits that come from widening the byte to int.
			byte backByte = (byte) ((src << 6) & 0xC0 | (src << 2) & 0x30 | (src >>> 2) & 0x0C | (src >>> 6) & 0x03);
			backByte = (byte) (backByte ^ 0x55);
			backByte = (byte) ~backByte;
			backByte = (byte) (backByte ^ (src & 0x03 ^ 8 ^ src & 0xC0 ^ 8 ^ src & 0x30 ^ 2 ^ src & 0x0C ^ 4 ^ src & 0x30 ^ 4 ^ src & 0x0C ^ 2 ^ src & 0x03 ^ src & 0xC0));
			backByte = (byte) (backByte ^ 0x55);
			// Moves pair 0 to 1, 1 to 3, 2 to 0 and 3 to 2, which is the inverse of the
			// permutation in the encode branch. For example, decoding 0xAA gives 0x00.
			reverse = (byte) (backByte << 2 & 0x0C | backByte << 4 & 0xC0 | backByte >> 4 & 0x03 | backByte >> 2 & 0x30);
			reverse = (byte) (reverse ^ 0xAA);
			reverse = (byte) (reverse ^ (backByte & 0x30 ^ 2 ^ backByte & 0x30 ^ 4 ^ backByte & 0x0C ^ backByte & 0x0C ^ 4 ^ 2 ^ backByte & 0x03 ^ backByte & 0x03 ^ 8 ^ backByte & 0xC0 ^ 8 ^ backByte & 0xC0));
			reverse = (byte) ~reverse;
		} else {
			byte forward = (byte) ~src;
			forward = (byte) (forward ^ (src & 0x30 ^ 2 ^ src & 0x30 ^ 4 ^ src & 0x0C ^ src & 0x0C ^ 4 ^ 2 ^ src & 0x03 ^ src & 0x03 ^ 8 ^ src & 0xC0 ^ 8 ^ src & 0xC0));
			forward = (byte) (forward ^ 0xAA);
			
			// Moves pair 1 to 0, 3 to 1, 0 to 2 and 2 to 3. Together with the final pair reversal,
			// encoding 0x00 gives 0xAA (byte -86).
			reverse = (byte) (forward >> 2 & 0x03 | forward >> 4 & 0x0C | forward << 4 & 0x30 | forward << 2 & 0xC0);
			reverse = (byte) (reverse ^ 0x55);
			reverse = (byte) (reverse ^ (forward & 0x03 ^ 8 ^ forward & 0xC0 ^ 8 ^ forward & 0x30 ^ 2 ^ forward & 0x0C ^ 4 ^ forward & 0x30 ^ 4 ^ forward & 0x0C ^ 2 ^ forward & 0x03 ^ forward & 0xC0));
			reverse = (byte) ~reverse;
			reverse = (byte) (reverse ^ 0x55);
			reverse = (byte) ((reverse >> 6) & 0x03 | (reverse >> 2) & 0x0C | (reverse << 2) & 0x30 | (reverse << 6) & 0xC0);
		}
		return reverse;
	}

	

	private ByteUtils() {
		
	}
	
	/**
	 * 以十进制的方式打印文件中的字节信息
	 * 
	 * @param inputFile 需要打印字节的文件
	 */
	public static void printBytes(File inputFile) {
		try {
			StringBuffer body = new StringBuffer();
			body.append(labels[1]);
			byte[] buffer = FileUtils.readBytes(inputFile);
			for (int i = 0; i < buffer.length; i++) {
				if (i > 0 && i % 10 == 0) {
					body.append(labels[0]);
				}
				// Bytes are signed, so the printed values range from -128 to 127.
				body.append("").append(buffer[i]);
			}
			body.append(labels[2]);
			System.out.println(body.toString());
		} catch (Throwable e) {
			// Any failure, including a failed read, is printed to stderr and swallowed, and
			// nothing reaches stdout.
			e.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		// Needs the file path as the first argument.
		printBytes(new File(args[0]));
	}
}
