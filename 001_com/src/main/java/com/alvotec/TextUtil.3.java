package com.alvotec;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Static helpers for splitting, joining, padding and cutting strings; unless a method checks for
 * null, a null text argument throws.
 */
public class TextUtil
{
    private static Logger2 helper;
    public static final BitSet safeChars;
    public static final BitSet asciiSafeChars;
    private static final String separator;
    private static String cachedValue;
    private static final String[] strings;

    public static String replaceAll2(final String source, final String template, final String replace) {
    	return source.replace(template, replace);
    }
    
    /**
     * @param  source          is the input String.
     * @param  template        is the string that is to be removed from {@code source}.
     * @return                 a String with every occurrence of {@code template} removed.
     */
    public static String replaceAll (final String source, final String template)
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
            int replaceIndex;
            while((replaceIndex = sb.indexOf("" + nextTest)) >= 0)
            {
                if(newChars == null)
                    sb.deleteCharAt(replaceIndex);
                else
                {
                    if(newChars.length() > 0)
                        sb.setCharAt(replaceIndex, newChars.charAt(0));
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
        return appendChars(sourceString, padChar, targetLength);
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
}
