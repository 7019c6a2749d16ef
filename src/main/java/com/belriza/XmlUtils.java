package com.belriza;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Provides utility methods for converting to or parsing XML. <p/> Assumes that
 * JDOM and XStream are used and will fail if that assumption is not true.
 */
public class XmlUtils
{
    private XmlUtils()
    {
    }

    /**
     * Creates the XML Reader according to the results of findXmlReaderClass,
     * with external entity resolution switched off where the reader supports it.
     *
     * @see XMLReaderFactory
     */
    public static XMLReader createXmlReader() throws SAXException
    {
        XMLReader reader = XMLReaderFactory.createXMLReader(findXmlReaderClass());
        disableFeature(reader, "http://xml.org/sax/features/external-general-entities");
        disableFeature(reader, "http://xml.org/sax/features/external-parameter-entities");
        return (reader);
    }

    /**
     * Switches off a reader feature, ignoring readers that do not know it.
     */
    private static void disableFeature(XMLReader reader, String feature)
    {
        try
        {
            reader.setFeature(feature, false);
        }
        catch ( SAXException e )
        {
            // the reader does not recognize or support this feature
        }
    }

    /**
     * Finds the first XML Reader class from a list of candidates that is
     * available in the classpath, falling back to a default class name.
     *
     * @return The XML Reader class name
     */
    public static String findXmlReaderClass()
    {
        List<String> list = new ArrayList<String>();
        list.add(table[20]);
        list.add(table[7]);
        list.add(table[13]);
        list.add(table[21]);
        for ( String className : list )
        {
            try
            {
                Class.forName(className);
                return (className);
            }
            catch ( ClassNotFoundException e )
            {
            }
        }
        return (table[16]);// default
    }

    /**
     * Creates an XStream object using the field access reflection provider,
     * adding a JDOM driver when a probed class is not available.
     */
    public static XStream createXStream()
    {
        XStream xstream;
        try
        {
            Class.forName(table[2]);
            xstream = new XStream(new FieldAccessBase());
        }
        catch ( ClassNotFoundException e )
        {
            xstream = new XStream(new FieldAccessBase(), new JDomDriver());
        }
        
            xstream.setMode(1001);
            return (xstream);
     
    }

    /**
     * Converts an object to its XML representation, registering aliases for
     * the classes found in its field tree.
     */
    public static String toXml(Object object)
    {
        return (toXmlOmitting(object, new String[] {}));
    }

    /**
     * Converts an object to its XML representation, registering aliases for
     * the classes found in its field tree.
     *
     * @param fieldsToOmit the fields to omit in the conversion
     */
    public static String toXmlOmitting(Object object, String[] fieldsToOmit)
    {
        if (object == null)
        {
            return (table[14]);
        }
        XStream xstream = new ConfiguredXStream(new FieldAccessGuard(),new JDomDriver());
        if (fieldsToOmit != null)
        {
            for ( int i = 0; i < fieldsToOmit.length; i++ )
            {
                xstream.omitField(object.getClass(), fieldsToOmit[i]);
            }
        }
        xstream.setMode(1001);
        registerAliases(xstream, object.getClass(), object);
        String xml = xstream.toXML(object);

        return (xml);
    }

    /**
     * Registers an alias for the specified class and, recursively, for the
     * field types whose names start with the configured prefix.
     */
    private static void registerAliases(XStream xstream, Class<?> valueClass, Object value)
    {
        String name=valueClass.getName();
        if (name.indexOf('.') > 0)
        {
            xstream.alias(Environment.aliasOf(valueClass), valueClass);
        }
        Field[] fields = valueClass.getDeclaredFields();
        for ( int k = 0; k < fields.length; k++ )
        {
            Class<?> clazz = fields[k].getType();
            if (clazz.isArray())
            {
                clazz = clazz.getComponentType();
            }
            if (clazz.getName().startsWith(table[12])
                    && !Environment.aliasOf(clazz).equals(xstream.getMapper().serializedClass(clazz)))
            {
                registerAliases(xstream, clazz, null);
            }
        }
    }

    /**
     * Converts a map of name and value pairs into a series of elements.
     */
    public static String mapToXmlElements(Map<?, ?> values)
    {
        StringBuffer buffer = new StringBuffer();
        if (values != null)
        {
            for ( Map.Entry<?, ?> entry : values.entrySet() )
            {
                String key = (String) entry.getKey();
                String value=null;
                Object object=entry.getValue();
                if(object!=null)
                {
                    value = String.valueOf(object);
                }
                else
                {
                    value = "";
                }
                buffer.append("").append(key).append("").append(value).append(table[15])
                        .append(key).append("");
            }
        }
        return (buffer.toString());
    }

    /**
     * Parses elements text into a mapping table of element names as keys and
     * element values as values.
     */
    public static HashMap<String, String> parseXmlElements(String fragment)
    {
        HashMap<String, String> result = new HashMap<String, String>();
        StringBuffer text = new StringBuffer(fragment);
        String tag = null;
        try
        {
            while (text.indexOf("") != -1)
            {
                int openStart = text.indexOf("");
                int openFinish = text.indexOf("", openStart);
                tag = text.substring(openStart + 1, openFinish);
                if (!tag.endsWith("") && tag.indexOf(" ") != -1)
                {
                    tag = tag.substring(0, tag.indexOf(" "));
                }
                if (tag.equals(table[17]))
                {
                    text.delete(openStart, openFinish);
                    continue;
                }
                if (tag.endsWith(""))
                {
                    result.put(tag.substring(0, tag.length() - 1), "");
                    text.delete(openStart, openFinish);
                    continue;
                }
                int closeStart = text.indexOf(table[15] + tag + "", openFinish);
                result.put(tag, text.substring(openFinish + 1, closeStart));
                text.delete(closeStart, closeStart + tag.length() + 3);
                text.delete(openStart, openFinish + 1);
            }
        }
        catch (StringIndexOutOfBoundsException e)
        {
            log.error2(e.toString() + table[10] + tag + table[11] + fragment, e);
        }
        catch (IndexOutOfBoundsException e)
        {
            log.error2(e.toString() + table[8] + tag + table[5] + fragment, e);
        }
        return (result);
    }

    /**
     * Creates a XML attribute name/value pair. E.g. <code>
     *   a="1"
     * </code> <code>
     *   toXmlAttribute("a", "1")
     * </code>
     */
    public static String toXmlAttribute(String name, String value)
    {
        StringBuffer buffer = new StringBuffer(name);
        buffer.append('=');
        buffer.append('"');
        buffer.append(value);
        buffer.append('"');
        buffer.append(' ');
        return (buffer.toString());
    }

    /**
     * Escapes a string so that it can be included in XML content.
     */
    public static String escapeXml(String text)
    {
        if (text == null)
        {
            return ("");
        }
        StringBuffer buffer = new StringBuffer(text.length());
        for ( int i = 0; i < text.length(); i++ )
        {
            char current = text.charAt(i);
            if (current == '<')
            {
                buffer.append(table[18]);
            }
            else if (current == '>')
            {
                buffer.append(table[4]);
            }
            else if (current == '"')
            {
                buffer.append(table[6]);
            }
            else if (current == '&' && !Environment.slice(text, i, i + 5).equalsIgnoreCase(table[19]))
            {
                buffer.append(table[3]);
            }
            else
            // the xml 1.0 standard does not allow some control characters,
            // replace them with a space
            {
                if ((current < 0x20)
                        && (current != 0x9 && current != 0xA && current != 0x8
                                && current != 0xC && current != 0x9 && current != 0xA))
                {
                    current = 0x20;
                }
                buffer.append(current);
            }
        }
        return (buffer.toString());
    }

    /**
     * Navigates through a XML page and returns a tag value.
     *
     * @param text  the XML fragment
     * @param divName the DIV name
     * @return the contents inside the div, or null if it is not found
     */
    public static String extractTagValue(String divName, String text)
    {
        String result = null;
        try
        {
            String openingTagPrefix = "" + divName + "";
            String closingTag = table[1] + divName + "";
            int start = text.indexOf(openingTagPrefix);
            if (start >= 0)
            {
                start = start + openingTagPrefix.length();
                int end = text.indexOf(closingTag, start);
                if (end >= 0)
                {
                    result = text.substring(start, end);
                }
            }
        }
        catch (Exception e)
        {
            log.error2(table[0] + divName + "\n" + text, e);
        }
        return (result);
    }

    /**
     * Escapes a string so that it can be included in XML content.
     */
    public static String escape(String text)
    {
        return (escapeXml(text));
    }

    public static String toJson(Map<?, ?> values)
    {
        JSONObject json = new JSONObject(values);

        return (json.toString());
    }

    public static Map<String, Object> fromJson(String json) throws IOException
    {
        try
        {
            Map<String, Object> map = new HashMap<String, Object>();
            JSONObject object = new JSONObject(json);
            Iterator<?> keys = object.keys();
            String key = null;
            while (keys.hasNext())
            {
                key = (String)keys.next();
                map.put(key, object.get(key));
            }
            return (map);
        }
        catch (JSONException e)
        {
            throw new IOException(table[9] + e.getMessage(), e);
        }
    }

    static LogWrapper log;

    private static final String[] table;

    /**
     * Returns the mask value for a position in the string table decoding.
     */
    private static int maskAt(int index)
    {
        switch (index % 7)
        {
            case 0:
                return 120;
            case 1:
                return 13;
            case 2:
                return 61;
            case 3:
                return 114;
            case 4:
                return 40;
            case 5:
                return 101;
            default:
                return 101;
        }
    }

    // decodes the string table, then creates the logger
    static
    {
        String[] tmp = new String[22];
        int i= 0;
        String encoded;
        encoded = "";
        int encodedLength = encoded.length();
        char chunkLength = 44;
        int position = -1;
        do {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int count = chars.length;
            int seed = 7;
            for (int index = 0; index < count; index++) { chars[index] = (char) (chars[index] ^ (seed ^ maskAt(index))); }
            tmp[i++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else {
                break;
            }
        } while (true);
        encoded = "";
        encodedLength = encoded.length();
        chunkLength = '4';
        position = -1;
        do {
            position++;
            char[] chars = encoded.substring(position, position + chunkLength).toCharArray();
            int count = chars.length;
            int seed = 65;
            for (int index = 0; index < count; index++) { chars[index] = (char) (chars[index] ^ (seed ^ maskAt(index))); }
            tmp[i++] = new String(chars).intern();
            position += chunkLength;
            if (position < encodedLength) {
                chunkLength = encoded.charAt(position);
            } else {
                break;
            }
        } while (true);
        table = tmp;
        log = new LogWrapper(XmlUtils.class.getName());
    }

    public static void main(String[] args)
    {
    }
}
