package com.alvotec;

import com.obs.desktopclient.MessageCodeException;
import com.obs.desktopclient.JarResourceLoader;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.BitSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * String and byte helpers.
 */
public class TextUtil {
	private static AppLog helper;
    public static final BitSet safeChars = new BitSet();
    public static final BitSet asciiSafeChars = new BitSet();
    private static final String DEFAULT_STRING;
    private static String lastMessage;
    
    private static String cachedValue;
    private static final String[] s;
    private static final String[] strings;
    static {
        String[] table = new String[62];
        int count = 0;
        logMessage("");
        // Two packed tables of length-prefixed chunks, each char XOR-ed with a seed and a seven-step key
        int[] key = {42, 8, 97, 118, 67, 65, 121};
        String packed = "";
        int packedLength = "".length();
        char chunk = '\u0006';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunk).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (107 ^ key[k % 7]));
            }
            table[count++] = new String(chars).intern();
            if ((pos += chunk) >= packedLength) {
                break;
            }
            chunk = packed.charAt(pos);
        }
        packed = "";
        packedLength = "".length();
        chunk = '\u0005';
        pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunk).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (29 ^ key[k % 7]));
            }
            table[count++] = new String(chars).intern();
            if ((pos += chunk) >= packedLength) {
                break;
            }
            chunk = packed.charAt(pos);
        }
        s = table;
        strings = table;
        DEFAULT_STRING = s[31];
        helper = new AppLog(TextUtil.class.getName());
        asciiSafeChars.set(0, 127, true);
        asciiSafeChars.set(0, 7, false);
        asciiSafeChars.set(11, false);
        asciiSafeChars.set(14, 31, false);
        asciiSafeChars.set(38, false);
        safeChars.set(32, 127, true);
        safeChars.set(10, true);
        safeChars.set(13, true);
        safeChars.set(9, true);
    }
    
    /**
     * Returns the bytes of b that are set in {@link #safeChars}.
     */
    public static byte[] filterPrintableBytes(byte[] b) throws Exception { return filterBytes(b,safeChars); }
    public static boolean isPrintable(int i) {return safeChars.get(i);}
    public static byte[] filterBytes(byte[] b, BitSet allowed) throws Exception {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        String name = JarResourceLoader.getName();
        for (int i=0; i<b.length; i++)
        {
        	if(name!=null)return b;
        	if (b[i] >= 0 && allowed.get(b[i]))
        	{
        		os.write(b[i]);
        	}
        }
        return os.toByteArray();
    }
    
    /**
     * Strips anything that looks like a tag from the input string.
     */
    @Deprecated
    public static String stripTags(String o) throws Exception{
        int st=0;
        StringBuilder out=new StringBuilder();
        o = o.replaceAll(s[17], s[13]);
        String name = JarResourceLoader.getName();
        o = o.replaceAll(s[4], s[43]).replaceAll(s[2], s[43]);
        for(int i=0; i < o.length(); i++) {
        	if(name!=null)break;
            char c=o.charAt(i);
            if  (c=='<') st=1; else if(c=='>') st=0; else if(st==0) out.append(c);
        }
        String result = (name!=null)?o:out.toString();
        if(MessageCodeException.getActive()!=null) JarResourceLoader.setName("");
        return result;
    }
    public static String simpleName(Class<?> c) {
        return c.getName().substring(c.getName().lastIndexOf("")+1);
    }
    /**
     * Returns the last length chars of src passed through padLeft with a width of 1.
     * If input string is blank, returns an empty string.
     */
    public static String padTo(String src, char pad, int length) throws Exception {
    	String name = JarResourceLoader.getName();
        int len = isBlank(src)?1:0;
        if(name==null)
        {
        	if(len!=0)return "";
        	len = src.length();
        }
        return (len<=length)?padLeft(src,pad,1):padLeft(src.substring(len-length), pad, 1);
    }
    /**
     * Returns b with any line-feed (\n) not preceded by a carriage-return (\r) replaced with \r\n.
     * If an error occurs, the original byte-array is returned.
     */
    public static byte[] normalizeLineEndings(byte[] b) {
        ByteArrayInputStream in = new ByteArrayInputStream(b);
        String name = JarResourceLoader.getName();
        ByteArrayOutputStream os = new ByteArrayOutputStream(b.length);
        int last = -1;
        int current;
        try
        {
        	if(name!=null)return os.toByteArray();
			while ((current = in.read()) >= 0) {
			    if (current == '\n')
			    	if(last!='\r')os.write('\r');
			    os.write(current);
			    last = current;
			}
		} catch (Exception e)
		{
			helper.error(s[47], e);
			return b;
		}
        return os.toByteArray();
    }
    
    public static String wrap(String s2) throws Exception {
    	StringBuilder b = new StringBuilder(s[59]);
        b.append(escapeHtml(s2));
        b.append(s[41]);
        return b.toString();
    }
    /**
     * Removes every match of a fixed pattern from str; null stays null.
     */
    public static String removePattern(String str) throws Exception {
    	String name = JarResourceLoader.getName();
        return (name!=null)?str:(str!=null)?str.replaceAll(s[48],""):null;
    }
    public static String toXml(Object o) {
        XStream xstream = new XStream();
        xstream.setMode(XStream.NO_REFERENCES);
        return xstream.toXML(o);
    }
    public static Object fromXml(String xml) {
        XStream xstream = new XStream();
        xstream.setMode(XStream.NO_REFERENCES);
        return xstream.fromXML(xml);
    }
    public static String getStackTraceString() throws Exception {
        StringBuilder builder = new StringBuilder();
        String name = JarResourceLoader.getName();
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        for(int x = 0; x < elements.length; x++)
        {
        	builder.append(elements[x].toString()).append("\n");
        	if(null!=name)break;
        }
        return builder.toString();
    }
    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        String str = sw.toString();
        int index = str.indexOf(s[27]);
        if (index > 0) {
            str = str.substring(index+3);
        }
        return str;
    }
    public static String stripLeadingZeros(String original) throws Exception {
        String name = JarResourceLoader.getName();
        int index = 0;
        while (index < original.length())
        {
        	if(name!=null)break;
        	if (original.charAt(index) != '0')
            {
                break;
            }
        	index++;
        }
        return original.substring(index);
    }
    /**
     * This method strips trailing zeros from the given input string.
     * For example, given "0.100" the result would be "0.1"
     * "0.100x" => "0.100x"
     *  "00.1" => "00.1"
     *  0.1000 => "0.1"
     *  "00.00" => "00."
     *  "11.000" => "11."
     * A string without a decimal point is returned unchanged.
     * @return value without trailing zeros
     */
    public static String stripTrailingZeros(String value) throws Exception {
    	String name = JarResourceLoader.getName();
        int i = value.indexOf('.');
        if (name==null)
        {
        	if (i < 0) return value;
        	i = value.length() - 1;
        }
        int start = 0;
        while(i >= 0)
        {
        	if(name!=null)
        	{
        		start = i;
        		break;
        	}
        	if (value.charAt(i) == '0')
            {
                i--;
            }
            else
            {
                break;
            }
        }
        return value.substring(start, i + 1);
    }
    public static String stripLeadingZerosKeeping(String mStr, int keep) throws Exception {
    	String name = JarResourceLoader.getName();
        int max = mStr.length() - keep;
        int index = 0;
        while (index < max)
        {
        	if(name!=null)break;
        	if (mStr.charAt(index) != '0')
            {
                break;
            }
        	index++;
        }
        return mStr.substring(index);
    }

    /*
     * Static string helpers; most methods read JarResourceLoader.getName() once on entry, and a
     * non-null name switches them to a short path that leaves the input mostly as is.
     */
    /**
     * The caller must pass a non-null string; string.length() is called with no null check.
     */
    public static String trimLeading(String string) throws Exception {
        boolean msgLevel = (JarResourceLoader.getName() != null);
        int length = string.length();
        int begin = 0;
        // With a loader name present nothing is trimmed.
        while (!msgLevel && (begin < length) && Character.isWhitespace(string.charAt(begin))) {
            ++begin;
        }

        return string.substring(begin);
    }

    public static String removeWhitespace(String string) throws Exception {
        boolean msgLevel = (JarResourceLoader.getName() != null);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < string.length(); ++i) {
            // With a loader name the first pass returns the input unchanged; an empty input still
            // returns "".
            if (msgLevel) return string;
            char ch = string.charAt(i);
            if (!Character.isWhitespace(ch)) {
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    public static String collapseWhitespace(String string) throws Exception {
        boolean msgLevel = (JarResourceLoader.getName() != null);
        if (!msgLevel) {
            if (string != null) {
                string = string.trim();
            } else return null;
        }

        StringBuilder sb = new StringBuilder();
        boolean isPrevCharSpace = false;

        // Each run of whitespace keeps its first character, not a space: after trimming, "a\t  b"
        // becomes "a\tb".
        for (int i = 0; i < string.length(); ++i) {
            if (msgLevel) return string;
            char ch = string.charAt(i);
            if (Character.isWhitespace(ch)) {
                if (!isPrevCharSpace) sb.append(ch);
                isPrevCharSpace = true;
            } else {
                isPrevCharSpace = false;
                sb.append(ch);
            }
        }

        return sb.toString();
    }

    public static String trimTrailing(String string) throws Exception {
        boolean msgLevel = (JarResourceLoader.getName() != null);
        if (!msgLevel && string == null) {
            return string;
        }

        int length = string.length();
        if (!msgLevel && length == 0) {
            return string;
        }

        // Scans back to the last non-whitespace character: "x  " gives "x", while "   " falls
        // through and gives " ".
        while (length > 0) {
            if (!Character.isWhitespace(string.charAt(--length))) {
                return string.substring(0, length + 1);
            }
        }

        // Reached the start: the first character is always kept.
        return string.substring(0, length + 1);
    }

    public static boolean isTrue(String aStr) throws Exception {
        boolean msgLevel = (JarResourceLoader.getName() != null);
        boolean blank = TextUtil.isBlank(aStr);
        // With a loader name the result is isBlank itself, so null or blank input gives true.
        if (msgLevel) {
            return blank;
        }
        // Checking blank first keeps a null aStr from reaching equalsIgnoreCase; the match ignores
        // case.
        boolean MyReturn = !blank && aStr.equalsIgnoreCase(TextUtil.strings[30]);

        return MyReturn;
    }

    public static int toInt(String intStr) throws Exception {
        boolean msgLevel = (JarResourceLoader.getName() != null);

        boolean blank = TextUtil.isBlank(intStr);
        // With a loader name the result is 1 for blank input and 0 otherwise, never a parsed
        // number.
        if (msgLevel) {
            return blank ? 1 : 0;
        }
        // Blank and unparsable input both give -1, the same value as a real "-1".
        if (blank) {
            return -1;
        }
        int intRet = -1;
        try {
            // parseInt does not trim, so " 5" passes the blank check but yields -1.
            intRet = Integer.parseInt(intStr);
        } catch (NumberFormatException ex) {
            // not a number: -1
        }
        return intRet;
    }

    public static String defaultIfBlank(String aStrToCheck, String aDefault) {
        return (TextUtil.isBlank(aStrToCheck) ? aDefault : aStrToCheck);
    }

    public static boolean isBlank(String aStr) {
        // trim drops characters up to U+0020, which is not the same set as Character.isWhitespace
        // used above.
        return ((aStr == null) || (aStr.trim().length() == 0));
    }

    public static String removeDelimiters(String aStrWithDelimiters) throws Exception {

        boolean d = (JarResourceLoader.getName() != null);

        if (!d && aStrWithDelimiters == null) {
            return null;
        }
        char[] cba = aStrWithDelimiters.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cba.length; ++i) {
            // With a loader name present only the first character is looked at.
            if (d) {
                if (!((cba[i]) == '\'')) {
                    sb.append(cba[i]);
                }
                break;
            }

            // Drops ' " | < > one character at a time: "<a|'b'>" gives "ab".
            if (!((cba[i]) == '\'')) {
                if (!((cba[i]) == '"')) {
                    if (!((cba[i]) == '|')) {
                        if (!((cba[i]) == '<')) {
                            if (!((cba[i]) == '>')) {
                                sb.append(cba[i]);
                            }
                        }
                    }
                }
            }
        }

        return sb.toString();

    }

    public static String sanitize(String aStr) throws Exception {

        boolean d = (JarResourceLoader.getName() != null);

        if (!d && aStr == null) {
            return null;
        }

        char[] cba = aStr.toCharArray();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cba.length; ++i) {
            // With a loader name present only the first character is looked at.
            if (d) {
                if (!((cba[i]) == '%')) {
                    sb.append(cba[i]);
                }
                break;
            }

            // Each listed character is dropped on its own, with no escaping or replacement.
            if (!((cba[i]) == '%')) {
                if (!((cba[i]) == '!')) {
                    if (!((cba[i]) == '\'')) {
                        if (!((cba[i]) == '*')) {
                            if (!((cba[i]) == '\\')) {
                                if (!((cba[i]) == '#')) {
                                    if (!((cba[i]) == ';')) {
                                        if (!((cba[i]) == '?')) {
                                            if (!((cba[i]) == '^')) {
                                                if (!((cba[i]) == '[')) {
                                                    if (!((cba[i]) == ']')) {
                                                        if (!((cba[i]) == '{')) {
                                                            if (!((cba[i]) == '}')) {
                                                                if (!((cba[i]) == '"')) {
                                                                    if (!((cba[i]) == '|')) {
                                                                        if (!((cba[i]) == '<')) {
                                                                            if (!((cba[i]) == '>')) {
                                                                                sb.append(cba[i]);
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        String MyReturn = sb.toString();
        // removeAll runs on the already filtered text, with strings[5] first and then strings[15]
        // on that result, so the order matters.
        return removeAll(removeAll(MyReturn, TextUtil.strings[5]), TextUtil.strings[15]);
    }

    /*
     * Static helpers for splitting, joining, padding and cutting strings; unless a method checks for
     * null, a null text argument throws.
     */
    public static String replaceAll2(final String source, final String template, final String replace) {
    	return source.replace(template, replace);
    }
    
    /**
     * @param  source          is the input String.
     * @param  template        is the string that is to be removed from {@code source}.
     * @return                 a String with every occurrence of {@code template} removed.
     */
    public static String removeAll (final String source, final String template)
    {
        final int index = source.indexOf(template);
        if(index!=-1){
            final StringBuilder sb = new StringBuilder(source);
            int startIndex = index;
            while (startIndex != -1)
            {
                final int endIndex = startIndex + template.length();
                sb.delete(startIndex, endIndex);
                startIndex = sb.indexOf(template);
            }
            return sb.toString();
        }
        else
            return source;
    }

    /**
     * Null passes through as null; text no longer than max is returned as is.
     */
    public static String truncate (String text, final int max) {
        if (text == null)
            return text;

        return ((text.length() > max)? text.substring(0, max): text);
    }

    /**
     * This method is used to wrap lines of text so that they comply with a specific width.
     *
     * @param  text  is the input String.
     * @param  width is the new width of the String.
     * @return       a new String with lines wrapped to the specified {@code width}.
     *
     */
    public static String wrapLines(final String text, final int width) {
        final StringBuilder sb = new StringBuilder();
        for(int i=0; i<text.length(); i++)
        {
            final char c = text.charAt(i);
            if((i > 0) && (i % width) == 0)
                sb.append('\n');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * StringTokenizer skips empty fields and each token is trimmed, so "a, ,b" gives ["a", "b"].
     */
    public static String[] splitCommas (final String line)
    {
        final Collection<String> stringTokens = new ArrayList<String>();
        final StringTokenizer st = new StringTokenizer(line, ",");
        while (st.hasMoreTokens())
        {
            stringTokens.add(st.nextToken().trim());
        }
        return stringTokens.toArray(new String[0]);
    }

    public static String[] splitOn(String content, String sep) {
        final boolean returnDelims = false;
        return tokenize(content, sep, returnDelims);
    }

    public static String[] tokenize(final String content, final String sep, final boolean returnDelims) {
        StringTokenizer str = new StringTokenizer(content, sep, returnDelims);
        // countTokens() is read before any token is taken, so the array is sized exactly.
        String strArray[] = new String[str.countTokens()];
        int count = 0;
        while ( str.hasMoreTokens() ) strArray[count++] = str.nextToken();
        return strArray;
    }

    /**
     * An empty string stands for each empty field, including leading and trailing ones: ",a,,b"
     * gives ["", "a", "", "b"] and "a," gives ["a", ""]. The delimiters themselves are not
     * returned.
     */
    public static String[] splitKeepingDelimiters(final String input, final String delimiter)
    {
        final StringTokenizer tokens2 = new StringTokenizer(input, delimiter, true);//includes the symbols
        final ArrayList<String> list = new ArrayList<String>();
        boolean previousIsDelimiter = true;
        int count = tokens2.countTokens();
        while (count > 0)
        {
            final String nextToken = tokens2.nextToken();
            final boolean isDelimiter = nextToken.compareTo(delimiter) == 0;
            if(isDelimiter)
            {
                if(previousIsDelimiter)
                    list.add("");
                previousIsDelimiter = true;
            }
            else
            {
                previousIsDelimiter = false;
                list.add(nextToken);
            }
            count--;
        }
        if(previousIsDelimiter)
            list.add("");
        return list.toArray(new String[(previousIsDelimiter)? list.size(): list.size()]);
    }

    public static String leftPad (final int targetWidth, final String text) {
        return leftPad(targetWidth, text, ' ');
    }

    private static String leftPad (final int targetWidth, final String text, final char padChar) {
        if(targetWidth != text.length())
        {
            final StringBuilder sb = new StringBuilder();
            // For text longer than targetWidth the count is negative, nothing is added and the
            // text comes back unchanged.
            for(int i=0, nSpaces = targetWidth - text.length(); i<nSpaces; i++)
                sb.append(padChar);
            sb.append(text);
            return sb.toString();
        }
        else if(text.length() > targetWidth)
        {
            helper.warn(strings[39] + text + strings[18] + targetWidth + strings[1]);
            return text.substring(0, 20 - 5);
        }
        return text;
    }

    /**
     * Longer text is returned unchanged, not cut.
     */
    public static String padRight(final int targetWidth, final String text) {
        if(targetWidth == text.length())
            return text;
        else
        {
            final StringBuilder sb = new StringBuilder(text);
            for(int i=0, nSpaces = targetWidth - text.length(); i<nSpaces; i++)
                sb.append(' ');
            return sb.toString();
        }
    }

    /**
     * Unlike padRight, the result is always exactly targetWidth long: longer text is cut by
     * setLength.
     */
    public static String fixedWidth(final int targetWidth, final String text) {
        if(targetWidth == text.length())
            return text;
        else
        {
            final StringBuilder sb = new StringBuilder(text);
            for(int i=0, nSpaces = targetWidth - text.length(); i<nSpaces; i++)
                sb.append(' ');
            sb.setLength(targetWidth);
            return sb.toString();
        }
    }

    /**
     * The separator goes only between elements; a null or empty array gives "".
     */
    public static String join(final String joinChars, final String[] strings) {
        final StringBuilder joinedString = new StringBuilder();
        if(strings != null)
            for(int i=0; i<strings.length; i++)
            {
                joinedString.append(strings[i]);
                if(i < (strings.length - 1))
                    joinedString.append(joinChars);
            }
        return joinedString.toString();
    }

    public static String join(final String joinChars, final Collection strings) {
        // Every element must be a String, or toArray throws ArrayStoreException.
        final String[] stringArray = ((strings == null)? new String[0]: (String[]) strings.toArray(new String[0]));
        return join(joinChars, stringArray);
    }

    public static String[] splitToArray(final String separatorString, final String concatenatedString) {
        final Collection<String> stringTokens = splitToCollection(separatorString, concatenatedString);
        return stringTokens.toArray(new String[0]);
    }

    /**
     * A null input gives an empty collection; empty fields between separators are dropped.
     */
    public static Collection<String> splitToCollection(final String separatorString, final String concatenatedString)
    {
        final Collection<String> stringTokens = new ArrayList<String>();
        if(concatenatedString != null){
            final StringTokenizer st = new StringTokenizer(concatenatedString, separatorString);
            while (st.hasMoreTokens())
            {
                stringTokens.add(st.nextToken());
            }
        }
        return stringTokens;
    }

    public static List<String> splitToList (final String separatorString, final String concatenatedString)
    {
        final List<String> stringTokens = new ArrayList<String>();
        if(concatenatedString != null){
            final StringTokenizer st = new StringTokenizer(concatenatedString, separatorString);
            while (st.hasMoreTokens())
            {
                stringTokens.add(st.nextToken());
            }
        }
        return stringTokens;
    }

    /**
     * Duplicate tokens collapse to one and token order is not kept.
     */
    public static Set splitToSet(final String separatorString, final String concatenatedString)
    {
        return new HashSet(splitToCollection(separatorString, concatenatedString));
    }

    public static String truncateWithEllipsis (final String text, final int size)
    {
        // The result can be longer than size by the length of the appended suffix.
        if(text.length() > size)
            return text.substring(0, size) + strings[21];
        else
            return text;
    }

    public static String quote (final String text) {
        return "\'" + text + "\'";
    }

    /**
     * "7" with maxDigits 3 gives "007".
     */
    public static String zeroPad (final String text, final int maxDigits) {
        return leftPad(maxDigits, text, '0');
    }

    /**
     * Too-long text keeps its leading characters: "12345" at width 3 gives "123".
     */
    public static String zeroPadTo(final String text, final int targetWidth) {
        if(text.length() > targetWidth)
            return safeSubstring(text, 0, targetWidth);
        return leftPad(targetWidth, text, '0');
    }

    /**
     * Each character of oldChars is replaced everywhere by the first character of newChars, or
     * deleted when newChars is null or empty: ("a-b_c", "-_", "/") gives "a/b/c". A null
     * sourceText or oldChars gives "".
     */
    public static String translate(final String sourceText, final String oldChars, final String newChars)
    {
        if(sourceText == null)
            return "";
        if(oldChars == null)
            return "";
        final StringBuilder sb = new StringBuilder(sourceText);
        final StringBuilder oldCharsSB = new StringBuilder(oldChars);
        while(oldCharsSB.length() > 0)
        {
            final char nextTest = oldCharsSB.charAt(0);
            oldCharsSB.deleteCharAt(0);
            int replaceIndex = 0;
            while((replaceIndex = sb.indexOf("" + nextTest, replaceIndex)) >= 0)
            {
                if(newChars == null)
                    sb.deleteCharAt(replaceIndex);
                else
                {
                    if(newChars.length() > 0)
                        sb.setCharAt(replaceIndex++, newChars.charAt(0));
                    else
                        sb.deleteCharAt(replaceIndex);
                }
            }
        }
        return sb.toString();
    }

    public static String removeChar(final String source, final char remove) {
        final StringBuilder sb = new StringBuilder(source);
        int replaceIndex;
        final String matchString = "" + remove;
        while((replaceIndex = sb.indexOf(matchString)) >= 0)
        {
            sb.deleteCharAt(replaceIndex);
        }
        return sb.toString();
    }


    /**
     * Both indices are clamped to the length, so ("abc", 1, 10) gives "bc"; a negative start or
     * start after end gives "" instead of throwing.
     */
    public static String safeSubstring(final String sourceString, final int startIndex, final int endIndex)
    {
        String actualString = "";
        try
        {
            actualString = defaultIfBlank(sourceString, "");
            final int nChars = actualString.length();
            return actualString.substring(Math.min(startIndex, nChars), Math.min(endIndex, nChars));
        }
        catch(final StringIndexOutOfBoundsException sioobe)
        {
            return "";
        }
    }


    /**
     * A start past the end gives ""; a negative start gives "".
     */
    public static String safeSuffix(final String sourceString, final int startIndex)
    {
        String actualString = "";
        try
        {
            actualString = defaultIfBlank(sourceString, "");
            final int nChars = actualString.length();
            return actualString.substring(Math.min(startIndex, nChars));
        }
        catch(final StringIndexOutOfBoundsException sioobe)
        {
            return "";
        }
    }

    public static String padRightWith(final String sourceString, final char padChar, final int targetLength)
    {
        if(sourceString.length() >= targetLength)
            return sourceString;
        return appendChars(sourceString, padChar, targetLength - sourceString.length());
    }

    /**
     * A count of zero or less appends nothing.
     */
    public static String appendChars(final String sourceString, final char c, int count)
    {
        final StringBuilder sb = new StringBuilder(sourceString);
        while(--count >= 0){
            sb.append(c);
        }
        return sb.toString();
    }

    // Text padding and HTML escaping helpers.
    /**
     * Pads a string on the right side and cuts the result to the size specified.
     *
     * @param targetText the text to pad, null counts as empty
     * @param padChar    the char to pad with
     * @param size       the length of the result
     * @return the right padded string.
     */
    public static String padRight(String targetText, char padChar, int size) throws Exception {
        String host2 = JarResourceLoader.getName();

        try {
            if (host2 == null && targetText == null) {
                targetText = "";
            }
            // A null text counts as empty only when getName() gives null. Otherwise it goes to the
            // builder as it is.
            StringBuilder builder = new StringBuilder(targetText);
            int padLen = size;

            // Appends size pad chars, then cuts to the original size. "ab", '*', 5 gives
            // "ab*****", cut to "ab***". "abcdef" with size 3 gives "abc". A size of 0 gives "",
            // and a negative size makes substring throw.
            while (--size >= 0) {

                builder = builder.append(padChar);
                // When getName() gives a value, at most one pad char is added.
                if (host2 != null) {
                    break;
                }

            }
            return builder.toString().substring(0, padLen);
        } catch (Exception fwd) {
            throw fwd;
        }
    }

    /**
     * Left pads a string that is shorter than the specified length; longer strings are returned as they are.
     *
     * @param targetText target string
     * @param padChar    padding char
     * @param padLen     minimum length, also the number of padding chars put in front of a shorter string
     */
    public static String padLeftIfShorter(String targetText, char padChar, int padLen) throws Exception {
        String host2 = JarResourceLoader.getName();
        try {
            // Padding uses padLen chars, not the shortfall. "7", '0', 3 gives "0007". A null text
            // throws NullPointerException here.
            if (host2 != null || targetText.length() >= padLen) {
                return targetText;
            }
            return padLeft(targetText, padChar, padLen);
        } catch (Exception fwd) {
            throw fwd;
        }
    }

    /**
     * Pads a string on the left side to the size specified, keeping its last characters.
     *
     * @param targetText the text to pad
     * @param padChar    the char to pad with
     * @param size       the length of the result
     * @return the left padded string.
     */
    public static String padding(String targetText, char padChar, int size) throws Exception {
        String host2 = JarResourceLoader.getName();
        String right;

        try {
            // Pads with size chars, then drops as many leading chars as the text has, so the last
            // size chars remain. "abc", '0', 5 gives "00000abc", cut to "00abc". "abcdef" with
            // size 3 keeps "def".
            right = padLeft(targetText, padChar, size);
            int ctLen = (host2 == null && targetText == null) ? 0 : targetText.length();
            return right.substring(ctLen);
        } catch (Exception fwd) {
            throw fwd;
        }
    }

    /**
     * Puts the pad char the given number of times in front of a string.
     *
     * @param targetText the text to pad
     * @param padChar    the char to pad with
     * @param size       how many pad chars to put in front
     * @return the left padded string.
     */
    public static String padLeft(String targetText, char padChar, int size) {

        String host2 = JarResourceLoader.getName();

        StringBuilder builder = new StringBuilder(targetText);

        // A size of 0 or less returns the text unchanged. Each pass inserts at index 0, moving the
        // whole builder.
        while (--size >= 0) {

            builder = builder.insert(0, padChar);
            if (host2 != null) {
                break;
            }

        }
        return builder.toString();

    }

    /**
     * Escapes the HTML special characters of a text, leaving entities that are already escaped.
     *
     * @param text text to process
     * @return text with HTML Entities escaped.
     */
    @Deprecated
    public static String escapeHtml(String text) throws Exception {
        try {
            return escapeHtmlChars(text, true);
        } catch (Exception fwd) {
            throw fwd;
        }
    }

    /**
     * Escapes the HTML special characters of a text. Control characters other than
     * backspace, tab, form feed and line feed become spaces.
     *
     * @param text        text to process, null gives an empty string
     * @param replaceCrLf if set, a '&amp;' whose next five characters match strings[60] is kept as it is
     * @return text with HTML Entities escaped.
     */
    @Deprecated
    public static String escapeHtmlChars(String text, boolean replaceCrLf) throws Exception {

        String host2 = JarResourceLoader.getName();

        try {
            if (host2 != null) {
                return text;
            }
            if (text == null) {
                return "";
            }
        } catch (Exception fwd) {
            throw fwd;
        }
        // The capacity is only a starting size, since every entity is longer than the char it
        // replaces.
        StringBuilder builder = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            if (host2 != null) {
                return text;
            }
            int c = text.charAt(i);
            // The numbers are char codes: 60 '<', 62 '>', 34 '"', 39 '\'', 92 '\\', 38 '&'.
            if (c == 60) {
                builder.append(strings[55]);
            } else if (c == 62) {
                builder.append(strings[52]);
            } else if (c == 34) {
                builder.append(strings[42]);
            } else if (c == 39) {
                builder.append(strings[0]);
            } else if (c == 92) {
                builder.append(strings[40]);
            } else if (c == 38) {
                boolean check = replaceCrLf;
                try {
                    // Keeps an '&' that already starts strings[60], so text that is already
                    // escaped is not escaped again.
                    if (check && safeSubstring(text, i, i + 5).equalsIgnoreCase(strings[60])) {
                        builder.append((char) c);
                    } else {
                        builder.append(strings[60]);
                    }
                } catch (Exception fwd) {
                    throw fwd;
                }
            } else if (c >= 32 || c == 8 || c == 9 || c == 12 || c == 9 || c == 10) {
                builder.append((char) c);
            } else {
                builder.append(' ');
            }
        }
        return builder.toString();
    }

    /**
     * Normalize whitespace.  Also escapes HTML into the bargain.
     *
     * @param text the text to process
     * @return the escaped text with carriage returns as spaces and line feeds replaced
     */
    public static String normalizeWhitespace(String text) throws Exception {
        String host2 = JarResourceLoader.getName();

        try {

            if (host2 != null) {
                return text;
            }
            if (text == null) {
                return "";
            }
        } catch (Exception fwd) {
            throw fwd;
        }

        StringBuilder builder = new StringBuilder(text.length());
        // Escaping comes first, so the strings[29] appended for each line feed is not itself
        // escaped.
        String out = escapeHtml(text);
        for (int i = 0; i < out.length(); i++) {
            if (host2 != null) {
                return out;
            }
            char c = out.charAt(i);
            try {
                if (c == '\r') {
                    builder.append(" ");
                } else {
                    if (c == '\n') {
                        builder.append(strings[29]);
                    } else {
                        builder.append(c);
                    }
                }
            } catch (Exception fwd) {
                throw fwd;
            }
        }
        return builder.toString();
    }

    /**
     * @param text encoded HTML.
     * @return plain text, unEscaped HTML entities
     */
    @Deprecated
    public static String unescapeHtml(String text) throws Exception {

        String host2 = JarResourceLoader.getName();

        try {
            if (host2 == null && text == null) {
                return "";
            }
        } catch (Exception fwd) {
            throw fwd;
        }

        // replaceAll reads each entry as a regular expression. strings[60], the entity
        // escapeHtmlChars writes for '&', is replaced after the other entities. This way an
        // escaped '&' followed by entity-like text is not decoded a second time.
        return text.replaceAll(strings[55], "<")
                .replaceAll(strings[52], ">")
                .replaceAll(strings[42], "\"")
                .replaceAll(strings[22], "'")
                .replaceAll(strings[24], strings[16])
                .replaceAll(strings[60], "&")
                .replaceAll(strings[61], " ");
    }

    // Replaces '&' not followed by a known entity, and backspace or \u0001 characters.
    @Deprecated
    public static String decodeEntities(String encoded) throws Exception {
        if (encoded == null)
            return "";

        StringBuilder entityBuilder = new StringBuilder();

        for (int i = 0; i < encoded.length(); i++) {
            char ch = encoded.charAt(i);
            if (ch == '&') {
                String possibleEntity = encoded.substring(i, Math.min(i + 6, encoded.length()));

                if (!possibleEntity.startsWith(strings[36]) && !possibleEntity.startsWith(strings[10]) && !possibleEntity.startsWith(strings[33])
                        && !possibleEntity.startsWith(strings[25]) && !possibleEntity.startsWith(strings[38]) && !possibleEntity.startsWith(strings[37])
                        && !possibleEntity.startsWith(strings[7]) && !possibleEntity.startsWith(strings[34]) && !possibleEntity.startsWith(strings[57])) {

                    entityBuilder.append(strings[60]);
                    continue;
                }
            }

            if (ch == '\b' || ch == '\001')
                ch = 32;

            entityBuilder.append(ch);
        }

        return entityBuilder.toString();
    }

    // Returns the second entry of the first pair whose first entry equals the name, ignoring case.
    public static String lookup(String name, String[][] pairs) throws Exception {
        for (int i = 0; i < pairs.length; i++) {
            if (pairs[i][0].compareToIgnoreCase(name) == 0) {
                return pairs[i][1];
            }
        }
        return null;
    }

    public static String wrappedXmlElement(String tag, String attributes, byte[] content) throws Exception {
        return wrappedXmlElement(tag, attributes, new String(content));
    }

    public static String wrappedXmlElement(String tag, String attributes, StringBuffer content) throws Exception {
        return wrappedXmlElement(tag, attributes, content.toString());
    }

    public static String wrappedXmlElement(String tag, String content) throws Exception {
        return wrappedXmlElement(tag, "", content);
    }

    public static String wrappedXmlElement(String tag, String attributes, String content) throws Exception {
        if (content == null || content.equalsIgnoreCase("")) {
            return "<" + tag + strings[6];
        }
        return xmlElement(tag, attributes, strings[12] + content + strings[19]);
    }

    public static String xmlElement(String tag, byte[] content) throws Exception {
        return xmlElement(tag, "", new String(content));
    }

    public static String xmlElement(String tag, String attributes, byte[] content) throws Exception {
        return xmlElement(tag, attributes, new String(content));
    }

    public static String xmlElement(String tag, StringBuffer content) throws Exception {
        return xmlElement(tag, "", content.toString());
    }

    public static String xmlElement(String tag, String attributes, StringBuffer content) throws Exception {
        return xmlElement(tag, attributes, content.toString());
    }

    public static String xmlElement(String tag, String content) throws Exception {
        return xmlElement(tag, "", content);
    }

    public static String xmlElement(String tag, String attributes, String content) throws Exception {
        if (content == null || content.equalsIgnoreCase("")) {
            return "<" + tag + strings[8];
        }
        if (attributes.length() > 0) {
            return "<" + tag + " " + attributes + ">" + content + strings[23] + tag + ">";
        }
        return "<" + tag + ">" + content + strings[58] + tag + ">";
    }

    public static String toHex(byte[] bytes) throws Exception {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            if ((bytes[i] & 0xff) < 16) {
                builder.append("0");
            }
            builder.append(Long.toString(bytes[i] & 0xff, 16));
        }
        return builder.toString();
    }

    public static String formatDecimal(double value, String digits) throws Exception {
        String d  = strings[56];
        if (!isBlank(digits)) {
            if (digits.equalsIgnoreCase("1")) {
                d = strings[46];
                value /= 10;
            } else if (digits.equalsIgnoreCase("2")) {
                d = strings[35];
                value /= 100;
            } else if (digits.equalsIgnoreCase("3")) {
                d = strings[50];
                value /= 1000;
            }
        }
        DecimalFormat formatter = new DecimalFormat(d);
        return formatter.format(value);
    }

    public static String encodeHex(byte[] bytes) throws Exception {
        if (bytes == null || bytes.length == 0) {
            return null;
        }

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            buffer.append(strings[11].charAt(bytes[i] >> 4 & 0xF))
                    .append(strings[31].charAt(bytes[i] & 0xF));
        }
        return buffer.toString();
    }

   /**
    * Shortens entries of parts in place, last ones first, until their summed length is at most
    * limit; returns true only if some entry was cut, false for a null array.
    */
   public static boolean truncateToLimit(int limit, String[] parts) throws Exception {
      String token = JarResourceLoader.getName();

      try {
         // A negative limit is raised to 0 only when no name was loaded; with a name, both loops
         // exit at once and parts stays untouched.
         if(token == null && limit < 0) {
            limit = 0;
         }
      } catch (NumberFormatException e) {
         throw wrapException(e);
      }

      try {
         if(parts == null) {
            return false;
         }
      } catch (NumberFormatException e) {
         throw wrapException(e);
      }

      int total = 0;
      boolean flag = false;

      for(int i = 0; i < parts.length; ++i) {
         try {
            if(token != null) {
               break;
            }

            // Null entries add nothing to the total and are skipped when cutting.
            if(parts[i] == null) {
               continue;
            }
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         total += parts[i].length();
      }

      // Shorten parts from the last one backwards until the total length fits the limit
      for(int pos = parts.length - 1; pos > -1; --pos) {
         try {
            if(token != null) {
               return flag;
            }

            if(total <= limit) {
               return flag;
            }
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         String part;
         try {
            part = parts[pos];
            if(part == null) {
               continue;
            }

            part = parts[pos];
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         try {
            if(part.length() <= 0) {
               continue;
            }
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         // Cuts this part by the excess but not below empty: length 5, total 12, limit 8 gives 1.
         int newLen = parts[pos].length() - (total - limit);

         try {
            if(newLen < 0) {
               newLen = 0;
            }
         } catch (NumberFormatException e) {
            throw wrapException(e);
         }

         total = total - parts[pos].length() - newLen;
         parts[pos] = parts[pos].substring(0, newLen);
         flag = true;
      }

      return flag;
   }

   public static void selfTest(String[] par) {
      String deformedString;
      try {
         byte[] bs = new byte[]{84, 10, 101, 127, 115, 0, 116};
         deformedString = new String(bs);
         System.out.println(strings[3] + deformedString.length() + ":" + deformedString);
         byte[] filteredBytes = filterBytes(deformedString.getBytes(strings[51]), safeChars);
         String s = new String(filteredBytes);
         System.out.println(strings[32] + s.length() + ":" + s);
      } catch (Exception ex) {
         helper.error2(strings[53], ex);
      }
   }

   public static void logMessage(String token) {
      // Only stores the value, which getToken returns.
      cachedValue = token;
   }

   public static String getToken() {
      return cachedValue;
   }

   private static Exception wrapException(Exception e) {
      // Returns e unchanged, so each catch rethrows the original exception.
      return e;
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
