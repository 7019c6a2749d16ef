/*
 * Converts objects, flat key/value maps and strings to and from XML and JSON text. XStream
 * instances get a reflection provider that accepts element names with no matching field;
 * toNormalizedXml also adds a mapper that drops a leading underscore from field names, and it
 * aliases classes by short name, recursing through field types under com.obs. buildXml and
 * parseXml handle flat tag/value text by plain string scanning, not by a parser. JSON conversion
 * wraps Jettison's JSONObject and turns its JSONException into IOException.
 */
package com.obs.utils;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.JDomDriver;
import com.thoughtworks.xstream.mapper.MapperWrapper;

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

public class XMLUtil {

    private static Logger LOG = new Logger(XMLUtil.class.getName());

    private XMLUtil() {
    }
    
    public static XMLReader getDefaultXMLReader() throws SAXException {
      // If no candidate class loads, the fallback name is passed on, and createXMLReader throws
      // SAXException when that class cannot be loaded.
      return XMLReaderFactory.createXMLReader(getDefaultXMLReaderClassName());      
    }
    
    /**
     * Trys to find a default SAX2 parser
     * @return The class name for the default parser
     */
    public static String getDefaultXMLReaderClassName() {

        // Candidates are tried in list order, and the first whose class loads is returned, so
        // earlier entries take priority.
        List parsers = new ArrayList();
        parsers.add("com.sun.org.apache.xerces.internal.parsers.SAXParser");
        parsers.add("org.apache.crimson.parser.XMLReaderImpl");
        parsers.add("org.apache.crimson.XmlReader");
        parsers.add("gnu.xml.aelfred2.XmlReader");

        Iterator i = parsers.iterator();
        while (i.hasNext()) {
            String parserClassName = (String) i.next();
            try {
                // Only checks that the class can be loaded; no reader is created here.
                Class.forName(parserClassName);
                return parserClassName;
            } catch (ClassNotFoundException cfne) {
                // ignore, next
            }
        }
        // Reached only when no candidate loads; the name returned is the same as the second list
        // entry, so callers always get a name even if it cannot be loaded.
        return "org.apache.crimson.parser.XMLReaderImpl";
    }

    public static XStream createXStream() {
        XStream xs;
        // XStream's default driver is used when the pull parser class is present; otherwise the
        // JDom driver is passed explicitly.
        try {
            // check to see if include mxp parser on classpath
            Class.forName("org.xmlpull.mxp1.MXParser");
            xs =
                    new XStream(new CompatiblePureJavaReflectionProvider());
        } catch (ClassNotFoundException e) {
            xs =
                    new XStream(new CompatiblePureJavaReflectionProvider(),
                            new JDomDriver());
        }
        // In this mode a shared object is written out again at each place it occurs rather than as
        // a back-reference.
        xs.setMode(XStream.NO_REFERENCES);
        return xs;
    }

    public static String toNormalizedXml(Object o) {
        return toNormalizedXml(o, new String[] {});
    }
    
    public static String toNormalizedXml(Object o, String[] omittedFields) {
        if (o == null) {
            // A null object gives this fixed element instead of an exception.
            return "<null/>";
        }

        // A new XStream is built on each call, because the omitted fields and aliases added below
        // depend on this object's class.
        XStream xs =
                new XStream(new CompatiblePureJavaReflectionProvider() {
                    protected void validateFieldAccess(Field field) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("XStream validate field: "
                                    + field.getDeclaringClass().getName()
                                    + " / " + field.getName());
                        }
                        super.validateFieldAccess(field);
                    }
                }, new JDomDriver()) {
                    // Wraps the mapper chain so that member names are read and written through
                    // FieldPrefixStrippingMapper.
                    protected MapperWrapper wrapMapper(MapperWrapper next) {
                        return new FieldPrefixStrippingMapper(next);
                    }
                };
                
        // Omissions are registered against the runtime class of o by Java field name, so a name
        // given with its underscore must match the declared field.
        if (omittedFields != null) {
            for (int i = 0; i < omittedFields.length; i++) {
                xs.omitField(o.getClass(), omittedFields[i]);
            }
        }

        xs.setMode(XStream.NO_REFERENCES);
        // Aliases must be registered before toXML so that element names use the short class names.
        registerAliases(xs, o.getClass(), o);
        return xs.toXML(o);
    }

    private static void registerAliases(XStream xstream, Class cls, Object o) {

        // Alias every package-qualified class by its short class name.
        if (cls.getName().indexOf('.') > 0) {
            xstream.alias(StringUtils.getShortClassName(cls), cls);
        }

        // Only fields declared directly on cls are examined; inherited fields are not walked.
        Field[] fields = cls.getDeclaredFields();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];

            Class type = field.getType();

            // Arrays are unwrapped one level, so a Foo[] field leads to Foo; for Foo[][] the
            // component is Foo[], whose name starts with "[" and so fails the package test below.
            if (type.isArray()) {
                type = type.getComponentType();
            }

            // we're only interested in obs objects 
            if (type.getName().startsWith("com.obs")
                    && !StringUtils.getShortClassName(type).equals(
                            xstream.getMapper().serializedClass(type))) {
                // A type whose serialized name already equals its short name is skipped, which
                // ends recursion on cycles: for A with a field of type B, and B with a field of
                // type A, A is aliased first, then B, and B's field of type A is skipped.
                registerAliases(xstream, type, null);
            }
        }
    }

    /**
     * Simplistic way of turning key/value pairs into a String of XML elements
     * and values.
     *
     * @param data Map of data that you wish to build into an XML fragment
     *
     * @return String of XML with all of the K/V structured as single tags
     *
     */
    public static String buildXml(Map data) {
        StringBuffer sb = new StringBuffer();

        if (data != null) {
            Iterator i = data.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                String tag = (String) entry.getKey();

                Object valueObject = entry.getValue();
                // Null values become empty elements, for example {id=null} gives <id></id>; keys
                // must be Strings or the cast throws, nothing is escaped, and elements follow the
                // map's iteration order.
                String value = (valueObject != null) ? (String.valueOf(valueObject)) : "";

                sb.append("<")
                        .append(tag)
                        .append(">")
                        .append(value)
                        .append("</")
                        .append(tag)
                        .append(">");
            }

        }
        return sb.toString();
    }

    /**
     * Simplistic method for extracting key/value pairs from #PCDATA
     * <p/>
     * <p/>
     * Example input: <tag1>value 1</tag1><tag2>value 2</tag2>
     *
     * @param xmlData String of simple XML to parse for K/V pairs
     *
     * @return Map containing all of the K/V parsed
     *
     */
    public static HashMap parseXml(String xmlData) {
        HashMap m = new HashMap();
        // A null xmlData throws here, outside the try; tags are deleted from this copy as they are
        // consumed so each loop finds the next "<".
        StringBuffer sb = new StringBuffer(xmlData);
        String tagName = null;
        try {
            while (sb.indexOf("<") != -1) {
                int openTagStart = sb.indexOf("<");
                int openTagEnd = sb.indexOf(">", openTagStart);
                tagName = sb.substring(openTagStart + 1, openTagEnd);
                // Attributes are cut off at the first space, so "<item id=\"3\">" gives the key
                // item; a self-closing tag keeps its text up to the slash.
                if (!tagName.endsWith("/")
                        && tagName.indexOf(" ") != -1) {
                    tagName = tagName.substring(0, tagName.indexOf(" "));
                }

                if (tagName.equals("![CDATA[]]")) {
                    sb.delete(openTagStart, openTagEnd);
                } else if (tagName.endsWith("/")) {
                    // "<flag/>" maps flag to the empty string.
                    m.put(tagName.substring(0, tagName.length() - 1), "");
                    sb.delete(openTagStart, openTagEnd);
                } else {
                    // For "<a><b>x</b></a>" this maps a to "<b>x</b>"; removing a's tags leaves
                    // "<b>x</b>", which the next iteration maps b to x. A repeated tag overwrites
                    // the earlier value.
                    int endTagStart = sb.indexOf("</" + tagName + ">", openTagEnd);

                    m.put(tagName, sb.substring(openTagEnd + 1, endTagStart));
                    // The length plus 3 covers "</" and ">"; the end tag is removed before the
                    // open tag so endTagStart still points at it.
                    sb.delete(endTagStart, endTagStart + tagName.length() + 3);
                    sb.delete(openTagStart, openTagEnd + 1);
                }
            }
        } catch (StringIndexOutOfBoundsException siobe) {
            // A missing ">" or closing tag makes substring throw; the error is logged and the
            // entries parsed so far are returned.
            LOG.error(siobe.toString()
                    + " Poor XML Structure for tag "
                    + tagName
                    + ": "
                    + xmlData, siobe);
        } catch (IndexOutOfBoundsException iobe) {
            LOG.error(iobe.toString()
                    + " Poor XML Structure for tag "
                    + tagName
                    + ": "
                    + xmlData, iobe);
        }

        return m;    
    }

    /**
     * ("id", "7") gives id="7" followed by a space so results can be joined directly; the value is
     * not escaped.
     */
    public static String buildAttributeString(String name, String value) {
        StringBuffer buf = new StringBuffer(name);
        buf.append('=');
        buf.append('\"');
        buf.append(value);
        buf.append('\"');
        buf.append(' ');
        return buf.toString();
    }

    /**
     * Escapes possible XML character from the string.
     *
     * @param val String to execute escaping logic against
     *
     * @return String converted string of XML elements/entities
     *
     */
    public static String escapeXml(String val) {
        if (val == null) {
            return "";
        }

        // Characters below space are replaced by a space, except backspace, tab, form feed,
        // carriage return and line feed, which pass through.
        char repChr = ' ';
        StringBuffer result = new StringBuffer(val.length());

        for (int i = 0; i < val.length(); ++i) {
            char character = val.charAt(i);

            if (character == '<') {
                result.append("&lt;");
            } else if (character == '>') {
                result.append("&gt;");
            } else if (character == '"') {
                result.append("&quot;");
            } else if (character == '&'
                    && !StringUtils.substringSafe(val, i, i + 5)
                    .equalsIgnoreCase("&amp;")) {
                result.append("&amp;");
            } else {
                if (character < repChr && !(character == '\b')
                        && !(character == '\t')
                        && !(character == '\f')
                        && !(character == '\r')
                        && !(character == '\n')) {
                    character = repChr;
                }
                result.append(character);
            }
        }

        return result.toString();
    }

    /**
     * Extract value for element from XML
     *
     * @param element String element to get value for
     * @param xmlStream String XML value being extracted from
     *
     * @return String value of the first element found matching the passed in element, null if not found
     *
     */
    public static String getXmlValue(String element, String xmlStream) {
        String retVal = null;
        try {
            String beginElmentWrapper = "<" + element + ">";
            String endElmentWrapper = "</" + element + ">";
            // Matches only the exact open tag with no attributes, and the value ends at the first
            // closing tag after it; a null xmlStream throws, is caught below, logged, and null is
            // returned.
            int start =
                    xmlStream.indexOf(beginElmentWrapper);
            if (start >= 0) {
                start +=
                        beginElmentWrapper.length();
                int end =
                        xmlStream.indexOf(endElmentWrapper, start);
                if (end >= 0) {
                    retVal = xmlStream.substring(start, end);
                }
            }
        } catch (Exception ex) {
            LOG.error("Error in getXmlValue() looking for element: "
                    + element
                    + "\n"
                    + xmlStream, ex);
        }
        return retVal;
    }

    /**
     * Escapes XML characters in the string.
     *
     * @see #escapeXml(java.lang.String)
     *
     * @param string String to escape
     * @return the escaped string, empty if the input is null
     */
    public static String transmogrify(String string) {
        return escapeXml(string);
    }

    public static String mapToJSON(Map data) throws IOException {
        try {
            // Jettison's JSONException is rethrown as IOException with its message prefixed.
            return new JSONObject(data).toString();
        } catch (JSONException e) {
            throw new IOException("Invalid data: " + e.getMessage(), e);
        }
    }

    public static Map jsonToMap(String data) throws IOException {
        try {
            Map result = new HashMap();
            JSONObject json = new JSONObject(data);

            // Only top-level keys are copied; nested objects and arrays stay as the values
            // Jettison returns for them.
            for (Iterator i = json.keys(); i.hasNext(); ) {
                String key = (String) i.next();
                result.put(key, json.get(key));
            }

            return result;
        } catch (JSONException e) {
            throw new IOException("Invalid JSON: " + e.getMessage(), e);
        }
    }


    /**
     * fieldDefinedInClass returning true lets XStream accept any element name while reading;
     * writeField then checks the name against the object's runtime class and drops values with no
     * matching field, and getFieldType reports String for such names so their content can still be
     * read.
     */
    public static class CompatiblePureJavaReflectionProvider extends PureJavaReflectionProvider {

        public boolean fieldDefinedInClass(String fieldName, Class definedIn) {
            return true;
        }

        public void writeField(Object object, String fieldName, Object value, Class definedIn) {
            definedIn = object.getClass();
            if (super.fieldDefinedInClass(fieldName, definedIn)) {
                super.writeField(object, fieldName, value, definedIn);
            }
        }

        public Class getFieldType(Object object, String fieldName, Class definedIn) {
            if (super.fieldDefinedInClass(fieldName, object.getClass())) {
                return super.getFieldType(object, fieldName, definedIn);
            } else {
                return String.class;
            }
        }
    }


    private static class FieldPrefixStrippingMapper extends MapperWrapper {
        public FieldPrefixStrippingMapper(MapperWrapper wrapped) {
            super(wrapped);
        }

        /**
         * Strips one leading underscore, so a field _name is written as the element name.
         */
        public String serializedMember(Class type, String memberName) {
            if (memberName.startsWith("_")) {
                memberName = memberName.substring(1);
            }
            return super.serializedMember(type, memberName);
        }

        /**
         * Reverses the stripping by looking for "_" plus the name on type, then its superclass,
         * then the superclass of that; if none declares it, the unprefixed name is returned.
         */
        public String realMember(Class type, String serialized) {
            String fieldName = super.realMember(type, serialized);
            try {
                type.getDeclaredField("_" + fieldName);
                return "_" + fieldName;
            } catch (NoSuchFieldException e) {
                try {
                    type.getSuperclass().getDeclaredField("_" + fieldName);
                    return "_" + fieldName;
                } catch (NoSuchFieldException e2) {
                    try {
                        type.getSuperclass().getSuperclass().getDeclaredField("_" + fieldName);
                        return "_" + fieldName;
                    } catch (NoSuchFieldException e3) {
                        return fieldName;
                    }
                }
            }
        }
    }


    public static void main(String[] args) {
    }


}
