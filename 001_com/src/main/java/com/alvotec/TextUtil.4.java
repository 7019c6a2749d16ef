package com.alvotec;
import com.obs.desktopclient.JarResourceLoader;
import java.util.BitSet;

// Text padding and HTML escaping helpers.
public class TextUtil {

    private static Logger2 helper;

    public static final BitSet safeChars;

    public static final BitSet asciiSafeChars;

    private static final String separator;

    private static String cachedValue;

    private static final String[] strings;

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
                    if (check && substring(text, i, i + 5).equalsIgnoreCase(strings[60])) {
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

}
