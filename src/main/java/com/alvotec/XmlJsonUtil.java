package com.alvotec;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * Helpers for XML and JSON conversion: creating XML readers and XStream instances, serializing objects to XML,
 * converting maps to and from tag text or JSON, and escaping text for XML.
 */
public class XmlJsonUtil {
private static final String[] stringTable = createStringTable();
	static AppLog logger = new AppLog(XmlJsonUtil.class.getName());
private XmlJsonUtil() {
		// not constructed directly; use static methods
	}

	/**
	 * Returns a new XML parser, based on whatever is available in the classpath The XML reader returned should not be
	 * used more than once; they are not thread-safe
	 * 
	 * @return new reader from the classpath, in priority order.
	 * @throws org.xml.sax.SAXException
	 * @see #findXmlReaderClassName()
	 */
	public static XMLReader createXmlReader() throws SAXException {
		return XMLReaderFactory.createXMLReader(findXmlReaderClassName());
	}

	/**
	 * find the highest priority SAX XMLReader className available in the classpath A NullPointer is never returned; if
	 * none is found, get a default
	 * 
	 * @return name of the first XMLReader class found, or a fixed default name if none found
	 */
	public static String findXmlReaderClassName() {
		List l = new ArrayList();
		l.add(stringTable[0]); 
		l.add(stringTable[17]); 
		l.add(stringTable[9]);
		l.add(stringTable[6]);
		for (Iterator iter = l.iterator(); iter.hasNext();) {
			String nm = (String) iter.next();
			try {
				Class.forName(nm);
				return nm;
			} catch (ClassNotFoundException e) {
				// go to next 
			}
		}
		// final default
		return stringTable[19];
	}

	/**
	 * Create an new XStream instance, configured to use an available XML driver, if we can find one.
	 * 
	 * Use this method instead of using the constructor directly, in order to achieve consistent configuration through
	 * the codebase. Do not re-use the XStream instance; instances are not thread-safe.
	 */
	public static XStream createXStream() {
		XStream stream;
		try {
			Class.forName(stringTable[11]); 
			stream = new XStream(new LenientReflectionProvider());
		} catch (ClassNotFoundException e) {
			stream = new XStream(new LenientReflectionProvider(), new JDomDriver());
		}
		stream.setMode(1001);
		return stream;
	}

	/**
	 * Convert POJO to XML.
	 * 
	 * 
	 * @param o
	 *            POJO, which will be scanned down to zero or more levels for data members
	 */
	public static String toXml(Object o) {
		return toXmlOmittingFields(o, new String[]{});
	}

	/**
	 * Convert POJO to XML. Similar to toXml(), but omits specified fields.
	 * 
	 * @param o
	 *            POJO, which will be scanned down to zero or more levels for data members. Null returns a fixed
	 *            placeholder text.
	 * @param omit
	 *            names of fields of the object's class to omit; may be null.
	 */
	public static String toXmlOmittingFields(Object o, String[] omit) {
		if (o == null) {
			return stringTable[20];
		}
		XStream stream = new SafeXStream(new FieldAccessLoggingProvider(), new JDomDriver());

		if (omit != null) {
			for (int i = 0; i < omit.length; i++) {
				stream.omitField(o.getClass(), omit[i]);
			}
		}
		stream.setMode(1001);

		registerAliases(stream, o.getClass(), o);

		return stream.toXML(o);
	}

	/**
	 * register abbreviated names for class. Do it for the class itself, and also for the types of its declared fields
	 * whose class names match a fixed prefix.
	 * 
	 * @param stream
	 */
	private static void registerAliases(XStream stream, Class c, Object obj) {
		if (c.getName().indexOf('.') > 0) {
			stream.alias(TextUtil.simpleName(c), c);
		}

		Field[] members = c.getDeclaredFields();
		for (int i = 0; i < members.length; i++) {
			Class mc2 = members[i].getType();
			if (mc2.isArray()) {
				mc2 = mc2.getComponentType();
			}
			if (mc2.getName().startsWith(stringTable[10])
					&& !TextUtil.simpleName(mc2).equals(stream.getMapper().serializedClass(mc2))) { 
				// enter field types
				registerAliases(stream, mc2, null);
			}
		}

	}


	/**
	 * convert a Map to tag text, one start tag, value and end tag per entry. Null values are written as empty text.
	 * 
	 * @param m
	 * @return
	 */
	public static String mapToTags(Map m) {
		// ==============================================================
		// serialize entries to tags
		// ==============================================================
		StringBuffer result = new StringBuffer();
		if (m != null) {
			Iterator itr = m.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry entry = (Map.Entry) itr.next();
				String key = (String) entry.getKey();
				Object o = entry.getValue();
				String value;
				if (o != null) {
					value = String.valueOf(o);
				} else {
					value = "";
				}
				result.append( 
				
				"").append(key).append(""). 
						 
						append(value).append(stringTable[18]).append(key).append(""); 
			}
		}
		return result.toString();
	}

	/**
	 * restore a Map from tag text as written by mapToTags(). Values are kept as strings; parse errors are logged and
	 * the entries read so far are returned.
	 * 
	 * @param s
	 * @return
	 */
	public static HashMap parseTagMap(String s) {
		HashMap httpParms = new HashMap();
		// simple parsing of <x></x> tags
		StringBuffer sb = new StringBuffer(s);
		String tagName = null;
		try {
			while (sb.indexOf("") != -1) { 
				int tagstart = sb.indexOf(""); 
				int tagnameend = sb.indexOf("", tagstart); 
				tagName = sb.substring(tagstart + 1, tagnameend); // pick up as far as end tag, if possible,
				if (!tagName.endsWith("") && tagName.indexOf(" ") != -1) { 
					tagName = tagName.substring(0, tagName.indexOf(" ")); 
				}
				if (tagName.equals(stringTable[21])) { 
					sb.delete(tagstart, tagnameend);
					continue;
				}
				if (tagName.endsWith("")) { 
					String fieldKey = tagName.substring(0, tagName.length() - 1);
					httpParms.put(fieldKey, ""); 
					//de-clutter, disconnect in inside-out sequence
					sb.delete(tagstart, tagnameend);
					continue;
				}
				int endTagPos = sb.indexOf(stringTable[18] + tagName + "", tagnameend); 
				String tt = sb.substring(tagnameend + 1, endTagPos);
				String tagKey = tagName;
				httpParms.put(tagKey, tt);
				//de-clutter, disconnect in inside-out sequence
				sb.delete(endTagPos, endTagPos + tagName.length() + 3); 
				sb.delete(tagstart, tagnameend + 1);
			}
		} catch (StringIndexOutOfBoundsException e) {
			logger.error2(e.toString() + stringTable[16]+ tagName
					+ stringTable[12]+ s, e); 
		} catch (IndexOutOfBoundsException e) {
			logger.error2(e.toString() + stringTable[15]+ tagName + stringTable[7]+ s, e); 
		}
		return httpParms;
	}

	/**
	 * format a name/value pair as an attribute: name, '=', the value in double quotes, then a trailing space.
	 * 
	 * @param attname
	 * @param attvalue
	 * @return
	 */
	public static String formatAttribute(String attname, String attvalue) {
		StringBuffer sb = new StringBuffer(attname);
		sb.append('=');
		sb.append('"');
		sb.append(attvalue);
		sb.append('"');
		sb.append(' ');
		return sb.toString();
	}

	/**
	 * Escape invalid xml chars from a string. Do this before you add the string to XML by hand.
	 * 
	 * <p>
	 * XML Spec reference<br/>
	 * [5] Name ::= (Letter | '_' | ':') (NameChar)*<br/>
	 * [4] NameChar ::= Letter | Digit | '.' | '-' | '_' | ':' | CombiningChar | Extender<br/>
	 * [13] PubidChar ::= #x20 | #xD | #xA | [a-zA-Z0-9] | [-'()+,./:=?;!*#@$_%]<br/>
	 * PubidLiteral ::= '"' PubidChar* '"' | "'" (PubidChar - "'")* "'"
	 * 
	 * @return "" (empty string) if passed null; the escaped string otherwise. Other control characters are replaced
	 *         by spaces.
	 */
	public static String escapeXml(String s) {
		if (s == null) {
			return ""; 
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') {
				sb.append(stringTable[2]); 
			} else if (c == '>') {
				sb.append(stringTable[3]); 
			} else if (c == '"') {
				sb.append(stringTable[13]); 
			} else if (c == '&' && !TextUtil.safeSubstring(s, i, i + 5).equalsIgnoreCase(stringTable[4])) { 
				sb.append(stringTable[14]); 
			} else {
				if (c < 32 && c != '\b' && c != '\t' && c != '\f' && c != '\t' && c != '\n') {
					c = 32; 
				}
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * simple extraction of XML snippet. Look for the first occurrences of start and end tags, extract what is between
	 * them.
	 * 
	 * @param tagname
	 *            the name of the tag, not including &lt;,&lt;/, or &gt;.
	 * @param doc
	 *            document containing the tag
	 * @return if the start and end tags are not found, returns null.
	 */
	public static String extractBetween(String tagname, String doc) {
		String rt = null;
		try {
			String startTag = "" + tagname + ""; 
			String endTag = stringTable[5] + tagname + ""; 
			int sp = doc.indexOf(startTag);
			if (sp >= 0) {
				sp = sp + startTag.length();
				int ep = doc.indexOf(endTag, sp);
				if (ep >= 0) {
					rt = doc.substring(sp, ep);
				}
			}
		} catch (Exception e) {
			logger.error2(stringTable[1]+ tagname + "\n" + doc, e); 
		}
		return rt;
	}

	/**
	 * convenience method, seems more mnemonic than escapeXml()
	 */
	public static String escape(String s) {
		return XmlJsonUtil.escapeXml(s);
	}
	

	/**
	 * Convert a Map to a JSON object string.
	 * 
	 * @param m
	 *            Map of key value pairs
	 * @return
	 */
	public static String mapToJson(java.util.Map m) {
		JSONObject jo = new JSONObject(m);
		String jsonString = jo.toString();
		return jsonString;
	}

	/**
	 * Restore a Map from a JSON object string. Inverse operation to mapToJson.
	 * 
	 * @param s
	 * @return
	 * @throws IOException
	 */
	public static Map jsonToMap(String s) throws IOException {
		try {
			Map rt = new HashMap();
			JSONObject jo = new JSONObject(s);
			Iterator iter = jo.keys();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				Object obj = jo.get(key);
				rt.put(key, obj);
			}
			return rt;
		} catch (org.codehaus.jettison.json.JSONException e) {
			throw new IOException(stringTable[8]+ e.getMessage(), e); 
		}
	}
	
	public static void main(String [] args) {
	}
	
	private static String[] createStringTable() {
		String[] destination = new String[22];
		int destinationIndex = 0;
		destinationIndex = decodeInto(destination, destinationIndex, "", '4', 88);
		decodeInto(destination, destinationIndex, "", '\u0007', 51);
		return destination;
	}

	/**
	 * Decodes length-prefixed chunks of the encoded text into the destination, starting at the given index.
	 * 
	 * @return the next free index in the destination
	 */
	private static int decodeInto(String[] destination, int destinationIndex, String encoded, int firstChunkLength, int key) {
		int length = encoded.length();
		int chunkLength = firstChunkLength;
		int startIndex = -1;
		for (;;) {
			startIndex++;
			char[] encodedBytes = encoded.substring(startIndex, startIndex + chunkLength).toCharArray();
			for (int j = 0; j < encodedBytes.length; j++) {
				encodedBytes[j] ^= key ^ (j % 7 == 0 ? 88 : j % 7 == 1 ? 91 : j % 7 == 2 ? 87 : j % 7 == 3 ? 110 : j % 7 == 4 ? 60 : j % 7 == 5 ? 74 : 86);
			}
			destination[destinationIndex++] = new String(encodedBytes).intern();
			if ((startIndex += chunkLength) < length) {
				chunkLength = encoded.charAt(startIndex);
			} else {
				return destinationIndex;
			}
		}
	}
}
