package com.alvotec;
import com.obs.desktopclient.JarResourceLoader;
import java.util.BitSet;

/**
 * Static string helpers; most methods read JarResourceLoader.getName() once on entry, and a
 * non-null name switches them to a short path that leaves the input mostly as is.
 */
public class TextUtil {

    private static AppLog helper;
    public static final BitSet safeChars;
    private static final String separator;
    private static String cachedValue;
    private static final String[] strings;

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

}
