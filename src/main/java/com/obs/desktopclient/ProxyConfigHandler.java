package com.obs.desktopclient;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * SAX handler that collects a name text and a value text for each nested
 * element level and puts every complete, non-empty pair into the inherited
 * {@link Map}.
 */
class ProxyConfigHandler extends XmlDefaultHandler {

    private int index = -1;

    private boolean parsingName;
    private boolean parsingValue;

    private boolean hasName;
    private boolean hasValue;

    private Map<Integer, String> names = new HashMap<Integer, String>();
    private Map<Integer, String> values = new HashMap<Integer, String>();

    ProxyConfigHandler() {
        super(null);
    }

    @Override
    public void startElement(String uri, String localName, String qName,
            Attributes attributes) throws SAXException {

        parsingName = false;
        parsingValue = false;

        if (str[1].equalsIgnoreCase(localName)) {
            index++;
        }

        if (str[0].equalsIgnoreCase(localName)) {
            parsingName = true;
        } else if (str[5].equalsIgnoreCase(localName)) {
            parsingValue = true;
        } else {
            hasName = false;
            hasValue = false;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qualifiedName)
            throws SAXException {

        if (str[2].equalsIgnoreCase(localName)) {

            String name = names.get(index);
            String value = values.get(index);

            if (name != null && value != null) {
                if (!name.isEmpty() && !value.isEmpty()) {
                    entries.put(
                            name,
                            str[4] + value);
                }
            }

            names.remove(index);
            values.remove(index);

            index--;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        String value = new String(ch, start, length);

        if (parsingName) {
            if (str[6].equalsIgnoreCase(value)) {
                hasName = true;
            } else if (str[3].equalsIgnoreCase(value)) {
                hasValue = true;
            }
        } else if (parsingValue) {
            if (hasName) {
                names.put(index, value);
                hasName = false;
            } else if (hasValue) {
                values.put(index, value);
                hasValue = false;
            }
        }
    }

    private static final String[] str;

    // Decodes the string table from two encoded sections.
    static {
        final String[] strings = new String[7];
        int count = 0;

        final String first = "";
        final int firstLength = first.length();
        char chunkLength = '\u0003';
        int pos = -1;
        while (true) {
            pos++;
            final char[] chars = first.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int key;
                switch (j % 7) {
                    case 0: key = 95; break;
                    case 1: key = 104; break;
                    case 2: key = 16; break;
                    case 3: key = 25; break;
                    case 4: key = 45; break;
                    case 5: key = 118; break;
                    default: key = 26; break;
                }
                chars[j] = (char) (chars[j] ^ (66 ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= firstLength) {
                break;
            }
            chunkLength = first.charAt(pos);
        }

        final String second = "";
        final int secondLength = second.length();
        chunkLength = '\u0006';
        pos = -1;
        while (true) {
            pos++;
            final char[] chars = second.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int key;
                switch (j % 7) {
                    case 0: key = 95; break;
                    case 1: key = 104; break;
                    case 2: key = 16; break;
                    case 3: key = 25; break;
                    case 4: key = 45; break;
                    case 5: key = 118; break;
                    default: key = 26; break;
                }
                chars[j] = (char) (chars[j] ^ (59 ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= secondLength) {
                break;
            }
            chunkLength = second.charAt(pos);
        }

        str = strings;
    }
}
