package com.alvotec;

import java.text.DecimalFormat;
import java.util.BitSet;

public class TextUtil {
    private static Logger2 helper;

    public static final BitSet safeChars;
    public static final BitSet asciiSafeChars;

    private static final String separator;
    private static String cachedValue;

    private static final String[] strings;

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
}
