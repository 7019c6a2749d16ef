/*
 * Static helpers for text and bytes: filtering characters, trimming and padding, tokenizing,
 * HTML/XML escaping and tag building, hex and number formatting, and XML serialization with
 * XStream. The only shared state is two BitSets of allowed character codes, built once in the
 * static block and read by the byte filters. Many methods build on each other; for example
 * maskString uses padLeft, substringSafe goes through nullStringTo and checkNull, padNumeric uses
 * the private rightJustify, and encodeMaliciousCharacters uses substringSafe to spot an existing
 * "&amp;". Every method is static and works only on its arguments, apart from the logging calls.
 */
package com.obs.utils;

import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Various String utilities.<p>
 * 
 */
public class StringUtils {
	private static Logger LOG = new Logger(StringUtils.class.getName());
	// US-ASCII characters that allowed to be strings.
	public static final BitSet ASCII_ESCAPE_CHARACTERS = new BitSet();
	// Characters allowed for billing fields
	public static final BitSet BILLING_ESCAPE_CHARACTERS = new BitSet();

	static {
		//    0   - 126
		//remove 0-6, 11, 14-30 and '&'
		BILLING_ESCAPE_CHARACTERS.set(0,127,true);
		// BitSet range bounds are exclusive at the top, so the line above sets 0–126. The clears
		// here leave the billing set as codes 7–10, 12, 13 and 31–126, minus '&'.
		BILLING_ESCAPE_CHARACTERS.set(0,7,false);
		BILLING_ESCAPE_CHARACTERS.set(11,false);
		BILLING_ESCAPE_CHARACTERS.set(14,31,false);
		BILLING_ESCAPE_CHARACTERS.set('&',false);

		// 32  - 126
		// 9 - 10 - 13
		ASCII_ESCAPE_CHARACTERS.set(32,127,true);
		// The ASCII set is printable 32–126 plus LF, CR and tab; DEL (127) and every value of 128
		// or more are absent.
		ASCII_ESCAPE_CHARACTERS.set(10,true);
		ASCII_ESCAPE_CHARACTERS.set(13,true);
		ASCII_ESCAPE_CHARACTERS.set(9,true);
	}

	/**
	 * Run an input byte array against ASCII_ESCAPE_CHARACTERS, dropping any characters not allowed
	 * @param byts the input byte array to process
	 * @return a byte array containing the allowed characters
	 */
	public static byte[] replaceNonAsciiChars(byte[] byts) {

		// Each byte outside the ASCII set is dropped, not replaced, so the result can be shorter
		// than the input.
		return replaceCharacters(byts, ASCII_ESCAPE_CHARACTERS);
	}

	/**
	 * Check if a character is in the allowed list for ASCII characters
	 * @param c character to check the ASCII list
	 * @return true - if char in the allowed list
	 */
	public static boolean isAsciiCharacter(int c) {
		// BitSet.get throws IndexOutOfBoundsException for a negative code, and any code of 127 or
		// more returns false.
		return ASCII_ESCAPE_CHARACTERS.get(c);
	}

	/**
	 * Copies, in order, only the bytes whose code is set in validCharacters, so callers can pass
	 * either of the two sets above or their own.
	 */
	public static byte[] replaceCharacters(byte[] byts, BitSet validCharacters) {
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		for(int i=0;i<byts.length;i++) {
			int b=byts[i];
			// Java bytes are signed, so every byte of 128–255 arrives here negative and is
			// skipped; the BitSet lookup would throw on a negative index.
			if(b>=0 && validCharacters.get(b)) {
				baos.write(byts[i]);
			}
		}
		return baos.toByteArray();
	}

	@Deprecated
	public static String stripHtml(String src) {
		StringBuilder sb = new StringBuilder();
		// replace <br> </p> </div> with new lines
		src = src.replaceAll("<[bB][rR].*?>", "\r\n");
		// The br pattern above is lazy, so it stops at the first '>' and matches any tag starting
		// with "<br", such as "<br/>" or "<br class=x>".
		src = src.replaceAll("</[pP]>", "\r\n");
		src = src.replaceAll("</[dD][iI][vV]>", "\r\n");

		// Character scan: text between '<' and the next '>' is dropped, and any '>' itself is
		// never copied, so a lone '<' swallows everything up to the next '>'.
		boolean inTag = false;
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == '<') {
				inTag = true;
			} else if (c == '>') {
				inTag = false;
			} else if (!inTag) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the class name without its package.
	 * @param c Class
	 * @return String
	 */
	public static String getShortClassName(Class c) {
		// When there is no '.', lastIndexOf gives -1 and the whole name is kept; a nested class
		// keeps its "Outer$Inner" form.
		return c.getName().substring(c.getName().lastIndexOf(".") + 1);
	}

	/**
	 * Keeps the last preserve characters and prefixes exactly one mask character; for example
	 * ("123456789", '*', 4) gives "*6789". Blank or null input gives "".
	 */
	public static String maskString(String src, char mask, int preserve) {
		if (checkNull(src)) {
			return "";
		}

		int length = src.length();

		if (length <= preserve) {
			return padLeft(src, mask, 1);
		} else {
			return padLeft(src.substring(length - preserve), mask, 1);
		}
	}

	/**
	 * Converts LF line ends to CRLF; for example "a\nb\r\n" becomes "a\r\nb\r\n". The
	 * previous-byte check stops existing CRLF pairs from gaining a second CR.
	 */
	public static byte[] unix2dosText(byte[] text) {
		ByteArrayInputStream in = new ByteArrayInputStream(text);
		ByteArrayOutputStream out = new ByteArrayOutputStream(text.length);

		try {
			int prevByt = -1;
			int byt = -1;
			while ((byt = in.read()) >= 0) {
				if (byt == '\n' && prevByt != '\r') {
					out.write('\r');
				}
				out.write(byt);
				prevByt = byt;
			}
		} catch (Exception e) {
			LOG.error("Failed", e);
			// On any failure the input array itself is returned unconverted.
			return text;
		}
		return out.toByteArray();
	}

	/**
	 * Escapes the text with the "&amp;"-preserving encoder before wrapping it, so markup in the
	 * text shows literally inside the pre block.
	 */
	public static String addPreTagAndEscape(String text) {
		StringBuilder sb = new StringBuilder("<pre>");
		sb.append(encodeMaliciousCharacters(text));
		sb.append("</pre>");

		return sb.toString();
	}

	public static String stripCdataEnd(String text) {
		if (text == null) {
			return null;
		}
		// Removes every "]]>" sequence (a regex with escaped brackets), the only sequence that
		// would end a CDATA section early.
		return text.replaceAll("\\]\\]>", "");
	}

	/**
	 * NO_REFERENCES writes a shared object in full at each place it occurs instead of as a
	 * back-reference; xmlDeSerialize uses the same mode so it can read this output.
	 */
	public static String xmlSerialize(Object obj) {
		XStream xs = new XStream();
		xs.setMode(XStream.NO_REFERENCES);
		return xs.toXML(obj);
	}

	/**
	 * Builds a new XStream for every call with the same mode as xmlSerialize, and returns whatever
	 * object graph the XML describes.
	 */
	public static Object xmlDeSerialize(String xml) {
		XStream xs = new XStream();
		xs.setMode(XStream.NO_REFERENCES);
		return xs.fromXML(xml);
	}

	/**
	 * Thread.getStackTrace starts at the innermost frame, so the text includes the frames of these
	 * utility calls themselves, one per line.
	 */
	public static String getStackTrace() {
		StringBuilder trace = new StringBuilder();
		StackTraceElement[] traces = Thread.currentThread().getStackTrace();
		for (int stei = 0; stei < traces.length; stei++) {
			trace.append(traces[stei].toString()).append("\n");
		}
		return trace.toString();
	}

	public static String getStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		String stacktrace = sw.toString();
		int i;
		// ")\n\tat " marks the end of the first "at" line, and skipping three characters starts
		// the result at "at " of the second frame. The header line and the top frame are dropped;
		// where the line separator is not "\n" nothing matches and the full trace is kept.
		if ((i = stacktrace.indexOf(")\n\tat ")) > 0) {
			stacktrace = stacktrace.substring(i + 3);
		}
		return stacktrace;
	}

	/**
	 * Trims leading zeros from a string.
	 * @param str String
	 * @return String
	 */
	public static String trimLeadingZeros(String str) {
		int i = 0;

		// Example: "0012" gives "12" and "000" gives "".
		for (i = 0; i < str.length(); i++) {
			if (str.charAt(i) != '0') {
				break;
			}
		}

		return str.substring(i);
	}

	/**
	 * Trims trailing zeros of a string containing a fraction.
	 * If this string does NOT have a decimal point, this method does nothing.
	 * @param str String
	 * @return String
	 */
	public static String trimTrailingZerosAfterDecimal(String str) {
		// Only the presence of a '.' is checked, then zeros are cut from the very end; "1.500"
		// gives "1.5", "100.0" gives "100." with the point kept, and "100" stays as it is.
		boolean foundDecimal = str.indexOf('.') >= 0;
		if (foundDecimal) {
			int i = 0;
			for (i = str.length() - 1; i >= 0; i--) {
				if (str.charAt(i) != '0') {
					break;
				}
			}
			return str.substring(0, i + 1);
		} else {
			return str;
		}
	}

	public static String trimLeadingZerosOverLength(String str, int maxLength) {
		int i = 0;

		// Removes leading zeros, but no more than the number of characters over maxLength.
		// "000123" with 4 gives "0123", while "0A123" with 3 stops at 'A' and returns "A123",
		// still over the limit. A zero or negative excess returns the string unchanged.
		int numberOfCharsOverMaxLength = str.length() - maxLength;

		for (i = 0; i < numberOfCharsOverMaxLength; i++) {
			if (str.charAt(i) != '0') {
				break;
			}
		}

		return str.substring(i);


	}

	/**
	 * Uses Character.isWhitespace, which differs from String.trim: trim strips every code up to '
	 * ', including control characters.
	 */
	public static String trimLeadingWhitespace(String str) {
		int i = 0;

		for (i = 0; i < str.length(); i++) {
			if (!Character.isWhitespace(str.charAt(i))) {
				break;
			}
		}

		return str.substring(i);
	}

	public static String removeAllWhitespace(String str) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (!Character.isWhitespace(c)) {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Trims the string and collapses every run of characters that <code>isWhitespace()</code>
	 * into the first character of that run.
	 * @param str String
	 * @return String
	 */
	public static String normalizeWhitespace(String str) {
		if (str == null) {
			return null;
		}
		// trim() runs first, so leading and trailing runs vanish. Inner runs keep their first
		// character: "a\t \tb" becomes "a\tb".
		str = str.trim();
		StringBuilder sb = new StringBuilder();
		boolean previousIsWhitespace = false;
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);
			if (Character.isWhitespace(c)) {
				if (!previousIsWhitespace) {
					sb.append(c);
				}
				previousIsWhitespace = true;
			} else {
				sb.append(c);
				previousIsWhitespace = false;
			}
		}
		return sb.toString();
	}

	public static String trimRight(String src) {
		if (src == null) {
			return src;
		}

		int i = src.length();

		if (i == 0) {
			return src;
		}

		// Walks i back past trailing whitespace. If the whole string is whitespace, i stops at 0
		// on a whitespace character and the check below returns "".
		while (i > 0) {
			if (Character.isWhitespace(src.charAt(--i))) {
				continue;
			} else {
				break;
			}
		}
		// Example: "ab  " stops at i = 1 ('b') and returns "ab"; "  " returns "".
		return Character.isWhitespace(src.charAt(i)) ? "" : src.substring(0, i + 1);
	}

	/**
	 * Only "true", in any case, gives true; blank, null and any other text give false.
	 */
	public static boolean parseBoolean(String str) {
		if (!checkNull(str)) {
			return str.equalsIgnoreCase("true");
		}

		return false;
	}

	/**
	 * Integer.parseInt does not trim, so " 5" fails and gives -1, and an actual "-1" cannot be
	 * told apart from a failure.
	 */
	public static int parseInt(String str) {
		if (!checkNull(str)) {
			try {
				return Integer.parseInt(str);
			} catch (NumberFormatException e) {
				return -1;
			}
		}

		return -1;
	}

	/**
	 * Whitespace-only strings count as null here as well, because checkNull trims.
	 */
	public static String nullStringTo(String string, String to) {
		return checkNull(string) ? to : string;
	}

	/**
	 * Treats null, "" and strings that trim to empty all as blank; several methods in this class
	 * rely on this to decide their fallbacks.
	 */
	public static boolean checkNull(String s) {
		return (s == null || s.trim().length() == 0);
	}

	public static String stripXmlCharacters(String theStr) {
		if (theStr == null) {
			return null;
		}
		char[] c = theStr.toCharArray();
		StringBuilder secVal = new StringBuilder();
		for (int ci = 0; ci < c.length; ci++) {
			// Drops only the five characters ' " | < >; '&' is kept.
			if ((c[ci] != '\'') && (c[ci] != '"') && (c[ci] != '|') && (c[ci] != '<') &&
			    (c[ci] != '>')) {
				secVal.append(c[ci]);
			}
		}

		return secVal.toString();
	}

	// removes (does not replace) characters that can be used in sql or html injection
	public static String stripMaliciousCharacters(String theStr) {
		if (theStr == null) {
			return null;
		}
		char[] c = theStr.toCharArray();
		StringBuilder secVal = new StringBuilder();
		for (int ci = 0; ci < c.length; ci++) {
			// '&', '(', ')' and '=' are not in this list and pass through.
			if ((c[ci] != '%') && (c[ci] != '!') && (c[ci] != '\'') && (c[ci] != '*') &&
			    (c[ci] != '\\') && (c[ci] != '#') && (c[ci] != ';') && (c[ci] != '?') &&
			    (c[ci] != '^') && (c[ci] != '[') && (c[ci] != ']') && (c[ci] != '{') &&
			    (c[ci] != '}') && (c[ci] != '"') && (c[ci] != '|') && (c[ci] != '<') &&
			    (c[ci] != '>')) {
				secVal.append(c[ci]);
			}
		}
		String charVals = secVal.toString();

		String secValOne = deleteString(charVals, "<script>");
		String secValTwo = deleteString(secValOne, "<img");

		return secValTwo;
	}

	public static String replaceString(String theStr, String stringToReplace,
			String replStr) {
		// String.replace works on literal text, not a regex, and replaces every occurrence.
		return theStr.replace(stringToReplace, replStr);
	}
	// Non-regex String delete operation, deleting all occurrences of a String.

	public static String deleteString(String theStr, String deleteStr) {
		// does it exist?
		int indexOf;

		// Each search after a deletion starts again from the beginning, so text that only forms a
		// match after a deletion is also removed: deleting "ab" from "aabb" gives "".
		if ((indexOf = theStr.indexOf(deleteStr)) != -1) {
			// yes, perform String delete
			StringBuilder sb = new StringBuilder(theStr);
			while (indexOf != -1) {
				sb.delete(indexOf, indexOf + deleteStr.length());
				indexOf = sb.indexOf(deleteStr);
			}
			return sb.toString();
		} else {
			return theStr;
		}
	}

	/**
	 * Null and strings already within the limit are returned unchanged.
	 */
	public static String trimTo(String text, int limit) {
		if (text != null && text.length() > limit) {
			return text.substring(0, limit);
		} else {
			return text;
		}
	}

	public static String wrapFixedWidthString(String src, int width) {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);

			// Inserts '\n' before every width-th character: "abcdefg" with 3 gives "abc\ndef\ng".
			// The modulo needs width above zero once the string is longer than one character.
			if (i > 0 && (i % width == 0)) {
				sb.append('\n');
			}

			sb.append(c);
		}

		return sb.toString();
	}

	/**
	 * Return an array of Strings from a List string: string1, string2, string3
	 * @param groupingList String
	 * @return String[]
	 */
	public static String[] getStrings(String groupingList) {
		Collection strings = new ArrayList();
		// StringTokenizer skips empty fields, so "a,,b" gives ["a","b"], while a whitespace-only
		// field such as " " trims to "".
		StringTokenizer st = new StringTokenizer(groupingList, ",");
		while (st.hasMoreTokens()) {
			strings.add(st.nextToken().trim());
		}
		return (String[])strings.toArray(new String[0]);
	}

	public static String[] split(String list, String seperators) {
		return split(list, seperators, false);
	}

	/**
	 * seperators is a set of single characters, and runs of them produce no empty tokens. With
	 * returnDelims each delimiter character comes back as its own token.
	 */
	public static String[] split(String list, String seperators, boolean returnDelims) {
		StringTokenizer tokens = new StringTokenizer(list, seperators, returnDelims);
		// countTokens is read before tokens are consumed, which sizes the array exactly.
		String[] result = new String[tokens.countTokens()];
		int i = 0;
		while (tokens.hasMoreTokens()) {
			result[i++] = tokens.nextToken();
		}
		return result;
	}

	/**
	 * Unlike split, keeps empty fields: ",a,,b," gives ["", "a", "", "b", ""]. A separator at the
	 * start, two in a row, or one at the end each adds "".
	 */
	public static String[] splitter(String list, String seperators) {
		StringTokenizer tokens = new StringTokenizer(list, seperators, true);
		ArrayList al = new ArrayList();
		boolean sawSeperator = true;
		for (int i = tokens.countTokens(); i > 0; i--) {
			String val = tokens.nextToken();
			// A token counts as a separator only when it equals the whole seperators string, which
			// holds when that string is a single character; otherwise separator characters end up
			// as values.
			if (val.compareTo(seperators) == 0) {
				if (sawSeperator) {
					al.add("");
				}
				sawSeperator = true;
			} else {
				al.add(val);
				sawSeperator = false;
			}
		}
		if (sawSeperator) {
			al.add("");
		}
		String[] result = new String[al.size()];
		al.toArray(result);
		return result;
	}


	public static String rightJustify(int length, String value) {
		return rightJustify(length, value, ' ');
	}

	/**
	 * Left-pads value with pad to length; a value longer than length has a negative count, so it
	 * gets no padding and is returned at its full length.
	 */
	private static String rightJustify(int length, String value, char pad) {
		if (length != value.length()) {
			StringBuilder buf = new StringBuilder();
			int numBlanks = length - value.length();

			for (int i = 0; i < numBlanks; i++) {
				buf.append(pad);
			}
			buf.append(value);

			value = buf.toString();
		} else {
			if (value.length() > length) {
				LOG.warn("length of '" + value + "' exceeds " + length + " characters. Trimming");
				value = value.substring(0, 15);
			}
		}

		return value;
	}

	/**
	 * Right-pads with spaces to length; a longer value is returned untouched.
	 */
	public static String leftJustify(int length, String value) {
		if (length != value.length()) {
			StringBuilder buf = new StringBuilder(value);
			int numBlanks = length - value.length();

			for (int i = 0; i < numBlanks; i++) {
				buf.append(' ');
			}

			value = buf.toString();
		}

		return value;
	}

	public static String leftJustifyWithTruncate(int length, String value) {
		if (length != value.length()) {
			StringBuilder buf = new StringBuilder(value);
			int numBlanks = length - value.length();

			for (int i = 0; i < numBlanks; i++) {
				buf.append(' ');
			}
			// setLength cuts a longer value: ("abcdef", 3) gives "abc", while ("ab", 4) gives "ab
			// ".
			buf.setLength(length);
			value = buf.toString();
		}

		return value;
	}

	public static String toDelimitedString(String delimiter, String[] values) {
		StringBuilder buf = new StringBuilder();

		if (values != null) {
			for (int i = 0; i < values.length; i++) {
				// A null element is appended as "null", and a null array yields "".
				buf.append(values[i]);
				if (i < values.length - 1) {
					buf.append(delimiter);
				}
			}
		}

		return buf.toString();
	}

	public static String toDelimitedString(String delimiter, Collection values) {
		// Converting to String[] throws ArrayStoreException if the collection holds anything other
		// than Strings.
		return toDelimitedString(delimiter, values != null ? (String[])values.toArray(new String[0]) : new String[0]);
	}

	public static String[] toArrayFromDelimitedString(
	    String delimiter, String string) {
		return (String[])toCollectionFromDelimitedString(delimiter, string).toArray(new String[0]);
	}

	public static Collection<String> toCollectionFromDelimitedString(String delimeter,
	    String string) {
		Collection<String> strings = new ArrayList<String>();

		if (string != null) {
			// The delimiter string is a set of single characters and empty fields are skipped. A
			// null input gives an empty list rather than null.
			StringTokenizer st = new StringTokenizer(string, delimeter);
			while (st.hasMoreTokens()) {
				strings.add(st.nextToken());
			}
		}
		return strings;
	}

	public static List<String> toListFromDelimitedString(String delimeter,
		    String string) {
			List<String> strings = new ArrayList<String>();

			if (string != null) {
				StringTokenizer st = new StringTokenizer(string, delimeter);
				while (st.hasMoreTokens()) {
					strings.add(st.nextToken());
				}
			}
			return strings;
		}

	public static Set toSetFromDelimitedString(String delimeter, String string) {
		// Duplicate tokens collapse and token order is not kept.
		return new HashSet(toCollectionFromDelimitedString(delimeter, string));
	}


	/**
	 * A cut string comes back maxLength + 3 characters long because of the appended "...".
	 */
	public static String limitDislay(String text, int maxLength) {
		if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
			text += "...";
		}
		return text;
	}

	public static String inQuote(String value) {
		return "'" + value + "'";
	}

	/**
	 * Zero-fills on the left: ("42", 5) gives "00042", and a longer value is returned unchanged.
	 */
	public static String padNumeric(String value, int width) {
		return rightJustify(width, value, '0');
	}

	public static String padNumericWithTrim(String value, int width) {
		if (value.length() > width) {
			// Over-long values keep their leftmost width characters: ("123456", 4) gives "1234".
			return substringSafe(value, 0, width);
		} else {
			return rightJustify(width, value, '0');
		}
	}

	/**
	 * Processes each character of chars in turn, replacing every occurrence with the first
	 * character of with, or deleting it when with is null or empty. A null fromString or chars
	 * gives "", not null.
	 */
	public static String replaceChars(String fromString, String chars, String with) {
		if (fromString == null || chars == null) {
			return "";
		} else {
			StringBuilder fromSB = new StringBuilder(fromString);
			StringBuilder charsSB = new StringBuilder(chars);
			while (charsSB.length() > 0) {
				char ch = charsSB.charAt(0);
				charsSB.deleteCharAt(0);
				int i = 0;
				// The search restarts at i. After a replacement i is already past the written
				// character, so a replacement equal to ch does not loop; after a deletion the next
				// character has shifted into i.
				while ((i = fromSB.indexOf("" + ch, i)) >= 0) {
					if (with != null && with.length() > 0) {
						fromSB.setCharAt(i++, with.charAt(0));
					} else {
						fromSB.deleteCharAt(i);
					}
				}
			}

			return fromSB.toString();
		}
	}

	/**
	 * Deletes every occurrence of ch, searching from the start each time.
	 */
	public static String removeChars(String fromString, char ch) {
		StringBuilder sb = new StringBuilder(fromString);

		String chs = "" + ch;
		int i;

		while ((i = sb.indexOf(chs)) >= 0) {
			sb.deleteCharAt(i);
		}

		return sb.toString();
	}

	public static String substringSafe(String s, int startIndex, int endIndex) {
		String out = "";
		try {
			// Through nullStringTo, a whitespace-only string also becomes "", so ("   ", 0, 2)
			// returns "".
			s = nullStringTo(s, "");
			int len = s.length();
			// Both indices are clamped to the length: ("abc", 1, 10) gives "bc". A negative start,
			// or a start past the end index, throws and is caught below, giving "".
			out = s.substring(
				Math.min(startIndex, len), Math.min(endIndex, len));
		} catch (StringIndexOutOfBoundsException siobe) {
			out = "";
		}
		return out;
	}


	public static String substringSafe(String s, int startIndex) {
		String out = "";
		try {
			s = nullStringTo(s, "");
			int len = s.length();
			out = s.substring(Math.min(startIndex, len));
		} catch (StringIndexOutOfBoundsException siobe) {
			out = "";
		}

		return out;

	}

	/**
	 * Right-pads s up to length; a longer s is not trimmed.
	 */
	public static String padRightNoTrim(String s, char padCh, int length) {
		String retVal = s;
		if (s.length() < length) {
			retVal = padRight(s, padCh, length - s.length());
		}
		return retVal;
	}

	/**
	 * Appends exactly length pad characters, which is a count, not a target width.
	 */
	public static String padRight(String s, char padCh, int length) {
		StringBuilder out = new StringBuilder(s);
		while (--length >= 0) {
			out.append(padCh);
		}
		return out.toString();
	}

	public static String padRightToLength(String s, char padCh, int length) {
		String stringToPad = s;
		if (stringToPad == null) {
			stringToPad = "";
		}
		StringBuilder out = new StringBuilder(stringToPad);
		int finalLength = length;
		while (--length >= 0) {
			out.append(padCh);
		}
		// Appends length pad characters and then cuts to length, so the result is always exactly
		// length long: ("abc", '.', 5) gives "abc.." and ("abcdef", '.', 3) gives "abc". Null s is
		// treated as "".
		return out.toString().substring(0, finalLength);
	}


	/**
	 * Left-pads s up to length; a longer s is returned unchanged.
	 */
	public static String padLeftNoTrim(String s, char padCh, int length) {
		String retVal = s;
		if (s.length() < length) {
			retVal = padLeft(s, padCh, length - s.length());
		}
		return retVal;
		}


	public static String padLeftToLength(String s, char padCh, int length) {
		// padLeft adds length characters in front, then the first s.length() characters are cut,
		// which keeps the rightmost length characters. ("42", '0', 5) goes from "0000042" to
		// "00042", and ("123456", '0', 3) gives "456".
		return padLeft(s, padCh, length).substring(s!=null?s.length():0);
	}

	/**
	 * Prepends exactly length pad characters, inserting one at a time at index 0.
	 */
	public static String padLeft(String s, char padCh, int length) {
		StringBuilder out = new StringBuilder(s);
		while (--length >= 0) {
			out.insert(0, padCh);
		}
		return out.toString();
	}

	/**
	 * Escape malicious characters like quote, greater, less, etc.
	 * If checkAmpAlreadyEscaped=true, then this method assumes that &amp; was already
	 * converted and will not convert it again.
	 * @param val String
	 * @return String
	 */
	@Deprecated
	public static String encodeMaliciousCharacters(String val) {
		return encodeMaliciousCharacters(val, true);
	}

	@Deprecated
	public static String encodeMaliciousCharacters(String val, boolean checkAmpAlreadyEscaped) {
		// Null gives "". Each of < > " ' \ becomes an entity, and '&' becomes "&amp;" unless the
		// checked case below applies.
		if (val == null) {
			return "";
		}
		char repChr = ' ';
		StringBuilder result = new StringBuilder(val.length());
		for (int i = 0; i < val.length(); i++) {
			char character = val.charAt(i);
			if (character == '<') {
				result.append("&lt;");
			} else if (character == '>') {
				result.append("&gt;");
			} else if (character == '"') {
				result.append("&quot;");
			} else if (character == '\'') {
				result.append("&#039;");
			} else if (character == '\\') {
				result.append("&#092;");
			} else if (character == '&' && (!checkAmpAlreadyEscaped || !substringSafe(val, i, i + 5).equalsIgnoreCase("&amp;"))) {
				result.append("&amp;");
			} else {
				// Control characters below 32 other than 8, 9, 10 and 12 become a space; this
				// includes carriage return (13).
				if (character < 32 && character != 8 && character != 9 && character != 12 && character != 9 && character != 10) {
					character = repChr;
				}
				result.append(character);
			}
		}
		return result.toString();
	}

	public static String encodeCarriageReturnsAndMaliciousCharacters(String val) {
		if (val == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(val.length());
		// Escaping runs first so that the "<br />" added below for each newline is not escaped
		// itself.
		val = encodeMaliciousCharacters(val);
		for (int i = 0; i < val.length(); i++) {
			char character = val.charAt(i);

			if (character == '\r') {
				result.append(" ");
			} else if (character == '\n') {
				result.append("<br />");
			} else {
				result.append(character);
			}
		}
		return result.toString();
	}
	/**
	 * Reverses the escaping done by encodeMaliciousCharacters and also
	 * turns &nbsp; into a space.
	 * @param val String
	 * @return String
	 */
	@Deprecated
	public static String decodeMaliciousCharacters(String val) {
		if (val == null) {
			return "";
		}
		String result = val;

		result = result.replaceAll("&lt;", "<");
		result = result.replaceAll("&gt;", ">");
		result = result.replaceAll("&quot;", "\"");
		result = result.replaceAll("&#039;", "'");
		// In a replaceAll replacement a backslash must be doubled, so "\\\\" in source yields one
		// backslash.
		result = result.replaceAll("&#092;", "\\\\");
		// "&amp;" is decoded after the other entities, so "&amp;lt;" comes back as "&lt;" rather
		// than "<".
		result = result.replaceAll("&amp;", "&");
		result = result.replaceAll("&nbsp;", " ");
		return result;
	}

	/**
	 * Replaces an & in xml with &amp; unless it is already one of the
	 * following: &amp; &apos; &quot; &nbsp; &lt; &reg; &tm; &copy; &gt;
	 * @param val String
	 * @return String
	 */
	@Deprecated
	public static String preProcessXmlCharacters(String val) {
		if (val == null) {
			return "";
		}
		char repChr = ' ';
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < val.length(); i++) {
			char character = val.charAt(i);
			if (character == '&') {
				//Get up to the next 6 characters
				String rest = val.substring(i, Math.min(i + 6, val.length()));
				// An '&' not starting a listed entity is escaped: "a & b &lt;" gives "a &amp; b
				// &lt;", and "&#039;" becomes "&amp;#039;" because numeric entities are not
				// listed.
				if ((!rest.startsWith("&amp;")) &&
				    (!rest.startsWith("&apos;")) &&
				    (!rest.startsWith("&quot;")) &&
				    (!rest.startsWith("&nbsp;")) &&
				    (!rest.startsWith("&lt;")) &&
				    (!rest.startsWith("&reg;")) &&
				    (!rest.startsWith("&tm;")) &&
				    (!rest.startsWith("&copy;")) &&
				    (!rest.startsWith("&gt;")) ) {
					result.append("&amp;");
				} else {
					result.append(character);
				}
			} else {
				// Codes 1 and 8 become spaces; all other characters pass through.
				if (character == 8 || character == 1) {
					character = repChr;
				}
				result.append(character);
			}
		}
		return result.toString();
	}

	/**
	 * Matches column 0 without regard to case and returns column 1 of the first matching row, or
	 * null when no row matches.
	 */
	public static String tableLookup(String val, String[][] lookupTable) {
		for (int i = 0; i < lookupTable.length; i++) {
			if (lookupTable[i][0].compareToIgnoreCase(val) == 0) {
				return lookupTable[i][1];
			}
		}
		return null;
	}

	public static String createCDataTagData(String tagName, String attributes,
	                                        byte[] tagValue) {
		// new String(byte[]) decodes with the platform default charset.
		return createCDataTagData(tagName, attributes, new String(tagValue));
	}

	public static String createCDataTagData(String tagName, String attributes,
	                                        StringBuffer tagValue) {
		return createCDataTagData(tagName, attributes, tagValue.toString());
	}

	public static String createCDataTagData(String tagName, String tagValue) {
		return createCDataTagData(tagName, "", tagValue);
	}

	public static String createCDataTagData(String tagName, String attributes,
	                                        String tagValue) {
		// Null or empty values give a self-closing tag; anything else is wrapped in CDATA and
		// passed to createTagData.
		if (tagValue != null && !tagValue.equalsIgnoreCase("")) {
			return createTagData(tagName, attributes,
			                     "<![CDATA[" + tagValue + "]]>");
		} else {
			return ("<" + tagName + "/>");
		}
	}

	public static String createTagData(String tagName, byte[] tagValue) {
		return createTagData(tagName, "", new String(tagValue));
	}

	public static String createTagData(String tagName, String attributes,
	                                   byte[] tagValue) {
		return createTagData(tagName, attributes, new String(tagValue));
	}

	public static String createTagData(String tagName, StringBuffer tagValue) {
		return createTagData(tagName, "", tagValue.toString());
	}

	public static String createTagData(String tagName, String attributes,
	                                   StringBuffer tagValue) {
		return createTagData(tagName, attributes, tagValue.toString());
	}

	public static String createTagData(String tagName, String tagValue) {
		return createTagData(tagName, "", tagValue);
	}

	public static String createTagData(String tagName, String attributes,
	                                   String tagValue) {
		if (tagValue != null && !tagValue.equalsIgnoreCase("")) {
			// The value is inserted as is, without escaping; attributes must be non-null whenever
			// the value is non-empty, because its length is read.
			if (attributes.length() > 0) {
				return ("<" + tagName + " " + attributes + ">" + tagValue +
				        "</" + tagName + ">");
			} else {
				return ("<" + tagName + ">" + tagValue + "</" + tagName + ">");
			}
		} else {
			return ("<" + tagName + "/>");
		}
	}

	/**
	 * Converts an array of byte into a printable hexadecimal format.
	 * @param buf byte array
	 * @return String hexadecimal format.
	 */
	public static String toHex(byte[] buf) {
		StringBuilder strbuf = new StringBuilder(buf.length * 2);
		int i;

		for (i = 0; i < buf.length; i++) {
			// Masking with 0xff turns the signed byte into 0–255, and values under 16 get a
			// leading '0' so each byte is two lowercase digits: {0x0A, (byte)0xFF} gives "0aff".
			if (((int)buf[i] & 0xff) < 0x10) {
				strbuf.append("0");
			}

			strbuf.append(Long.toString((int)buf[i] & 0xff, 16));
		}

		return strbuf.toString();
	}

	/**
	 * This method formats a price with decimal point based on the value of the
	 * exponenet
	 * @param number double - the value of the number
	 * @param exponent String - the value that represents the number of
	 * decimal places is "0", "1", "2", "3". 0 returns without decimal places.
	 * If exponent is null or does not match any of those values, the number
	 * is interpreted as "0".
	 * @return String - the formatted number.
	 */
	public static String formatCurrency(double number, String exponent) {
		// number is in minor units, and exponent gives how many are shifted behind the decimal
		// point: (1234567, "2") gives "12,345.67". Null or any other exponent formats a whole
		// number with grouping.
		String formatString = "###,###,###,##0";
		if (!checkNull(exponent) &&
		    exponent.equalsIgnoreCase("1")) {
			formatString = "###,###,###,##0.0";
			number = number / 10;
		} else if (!checkNull(exponent) &&
		           exponent.equalsIgnoreCase("2")) {
			formatString = "###,###,###,##0.00";
			number = number / 100;
		} else if (!checkNull(exponent) &&
		           exponent.equalsIgnoreCase("3")) {
			formatString = "###,###,###,##0.000";
			number = number / 1000;
		}
		// DecimalFormat rounds half-even by default and takes grouping and decimal symbols from
		// the default locale.
		DecimalFormat df = new DecimalFormat(formatString);
		return df.format(number);
	}

	private static final String HEX_DIGITS = "0123456789ABCDEF";

	/**
	 * Convert binary into hex string.
	 * @param argBytes
	 * @return String
	 */
	public static String toHexString(byte[] argBytes)
	{
		StringBuilder hexBuffer;

		// check the arg
		if (null == argBytes || 0 == argBytes.length)
		{
			// Unlike toHex, this gives uppercase digits and returns null for a null or empty
			// array: {0x0A, (byte)0xFF} gives "0AFF".
			return null;
		}

		// get the hex buffer
		hexBuffer = new StringBuilder();

		// for each byte in the buffer, convert to hex and append to hexBuffer
		for (int i = 0; i < argBytes.length; i++)
		{
			byte hex = argBytes[i];
			// high nibble, shift four places, and apply a bitwise logical AND
			int hi = (hex >> 4) & 0x0f;
			// low nibble, just apply a bitwise logical AND
			int lo = hex & 0x0f;

			hexBuffer.append(HEX_DIGITS.charAt(hi));
			hexBuffer.append(HEX_DIGITS.charAt(lo));
		}

		// return the result
		return hexBuffer.toString();
	}

	public static String char2utf8(char ch) {
		String out;
		int cv = new Character(ch).charValue();
		// Printable ASCII from 32 to 127, minus the listed punctuation, is copied as is; every
		// other character becomes a decimal numeric entity.
		if (ch!='%' && ch!='!' && ch!='\'' && ch!='*' && ch!='\\' && ch!='#' &&  ch!=';' &&  ch!='?' &&
				ch!='^' && ch!='[' && ch!=']' && ch!='{' && ch!='&'  && ch!='}' &&  ch!='"' &&
				ch!='|' && ch!='<' && ch!='>' && ch>=32 && cv<=127) {
			out=""+ch;
		}else {
			// Codes under 100 get a leading zero: '&' (38) becomes "&#038;" and tab (9) becomes
			// "&#09;", while 'é' (233) becomes "&#233;".
			if (cv<100) {
				out = "&#0"+cv+";";
			} else {
				out = "&#"+cv+";";
			}
		}
		return out;
	}

	/**
	 Returns a string representing the rounded value of a BigDecimal
	 value.

	 @param  bd      the BigDecimal to be converted
	 @param  scale   specifies the number of places after the decimal
	 to round the BigDecimal:
	 0   = no places after decimal
	 2   = 2 places after decimal
	 etc.
	 @return String  the string representation of the converted BigDecimal
	 value
	 **/

	public static String getRoundedBigDecimal(BigDecimal bd, int scale) {
		// The pattern is "0." followed by scale zeros taken from a 16-zero string, so the method
		// accepts scales up to 15. The value is first rounded half-up, so 1.005 at scale 2 gives
		// "1.01"; scale 0 or less uses pattern "0".
		String text =
			new DecimalFormat(scale > 0 ? "0." + "0000000000000000".substring(1, scale + 1) : "0").format(bd.setScale(scale, BigDecimal.ROUND_HALF_UP));
		return text;
	}

	/**
	 * Return the file extension (characters after the last period)
	 * @param filename
	 * @return
	 */
	public static String getFileExtension(String filename) {
		int lastSeparator = filename.lastIndexOf(".");
		// "a.tar.gz" gives "gz", "file." gives "", and a name without '.' gives null. A '.' in a
		// directory name counts too: "dir.d/file" gives "d/file".
		return lastSeparator != -1 ? filename.substring(lastSeparator + 1) : null;
	}
	/**
	 * Try to format JSON strings
	 * @param json
	 * @return
	 */
	public static String prettyPrintJson(String json){
			// A single left-to-right pass: a newline goes after each opening bracket and comma, a
			// closing bracket goes on its own line, and each nesting level adds two spaces.
			// Characters inside double quotes are copied untouched.
			StringBuilder out = new StringBuilder();
			int indentLevel = 0;
			boolean inquote = false;
			for(int i=0;i<json.length();i++) {
				char c = json.charAt(i);
				// Each '"' flips the in-string flag, so brackets and commas inside string values
				// do not affect layout.
				if(c=='"') { inquote = !inquote; }
				if (!inquote && (c=='{'||c=='['))		{
					out.append(c).append("\n");
					indentLevel++;
					for(int l=0;l<indentLevel;l++) out.append("  ");
				}
				else if (!inquote && (c=='}' || c==']')) {
					out.append("\n");
					indentLevel--;
					for(int l=0;l<indentLevel;l++) out.append("  ");
					out.append(c);
				}
				else if (!inquote && c==',') {
					out.append(",\n");
					for(int l=0;l<indentLevel;l++) out.append("  ");
				}
				else {
					out.append(c);

				}
			}
		// Removes the blank lines produced by empty containers: "{}" becomes "{\n  \n}" in the
		// loop and "{\n}" after this replace.
		return out.toString().replaceAll("\\n(\\s*)\\n", "\n");
	}

	// ROT13 of the ASCII letters; other characters are left as they are
	public static String rotate(String input) {
		// Applying the rotation twice gives back the original string.
		StringBuilder sb = new StringBuilder();
		for(int i=0;i<input.length();i++) {
			char c = input.charAt(i);
			if (c >= 'a' && c <= 'm')
				c += 13;
			else if (c >= 'A' && c <= 'M')
				c += 13;
			else if (c >= 'n' && c <= 'z')
				c -= 13;
			else if (c >= 'N' && c <= 'Z')
				c -= 13;
			sb.append(c);
		}


		return sb.toString();
	}

	public static List<String> splitStringToLength(String string, int lineLength) {
		return splitStringToLength(string, lineLength, -1);
	}

	/**
	 * maxRecords below zero means no limit, and zero is rejected. For example "abcdefg" split into
	 * lines of 3 gives ["abc","def","g"], and with maxRecords 2 the result is ["abc","def"], with
	 * the rest dropped.
	 */
	public static List<String> splitStringToLength(String string, int lineLength, int maxRecords) {
		if(maxRecords==0)
			throw new IllegalArgumentException("Can't specify maxRecords == 0");

		List<String> results = new ArrayList<String>();
		// A string no longer than lineLength, including "", comes back as a single element.
		if(string.length()>lineLength) {
			do {
				String thisLine = string.substring(0, lineLength);
				string = string.substring(lineLength);
				results.add(thisLine);
			} while((string.length()>lineLength) && (maxRecords<=0 || results.size() < maxRecords));
			// The remainder is added only if it is non-empty and the record limit still allows
			// another line.
			if(string.length()>0  && (maxRecords<=0 || results.size() < maxRecords) )
				results.add(string);
		} else {
			results.add(string);
		}
		if(maxRecords>0 && results.size()>maxRecords)
			results = results.subList(0, maxRecords);
		return results;
	}

	/**
	 * Shortens strings from the end of the array backwards, in place, until their combined length
	 * fits maxTotalLength, and returns true if any element was changed. Null and empty elements
	 * are skipped, and a negative limit is treated as zero, which empties every string.
	 */
	public static boolean truncateStringsToMaxTotalLength(int maxTotalLength, String[] strings) {
		if (maxTotalLength < 0)
			maxTotalLength = 0;

		if (strings == null)
			return false;

		int total = 0;
		for (int y=0;y<strings.length;y++) {
			if (strings[y] != null)
				total += strings[y].length();
		}

		boolean ret = false;
		for (int x=strings.length-1;x>-1;x--) {
			if (total <= maxTotalLength)
				break;

			if (strings[x] != null && strings[x].length() > 0) {
				// The target keeps this string's length minus the remaining excess, floored at 0.
				// With ["abcd","ef","ghi"] and limit 5, "ghi" empties, then "ef" becomes "e",
				// giving ["abcd","e",""].
				int target = strings[x].length() - (total - maxTotalLength); //chars off of target
				if (target < 0)
					target = 0;
				total = total - strings[x].length() - target;
				strings[x] = strings[x].substring(0, target);
				ret = true;
			}
		}
		return ret;
	}


	/**
	 * Demonstrates replaceCharacters: the LF is kept, while bytes 127 and 0 are dropped, so the
	 * printed length goes from 7 to 5.
	 */
	public static void main(String[] args) {
		try {
			byte[] c = {'T', 10, 'e', 127, 's', 0, 't'};
			String s = new String(c);
			System.out.println("l = " + s.length() + ":" + s);
			// getBytes with a named charset declares UnsupportedEncodingException, which the catch
			// below handles.
			String ns = new String(StringUtils.replaceCharacters(s.getBytes("UTF-8"), ASCII_ESCAPE_CHARACTERS));
			System.out.println("l = " + ns.length() + ":" + ns);
		} catch (Exception e) {
			LOG.error("generatePassword Failed", e);

		}

	}
}
