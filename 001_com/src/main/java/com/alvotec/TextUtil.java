package com.alvotec;

import com.obs.desktopclient.MessageCodeException;
import com.obs.desktopclient.JarResourceLoader;
import com.thoughtworks.xstream.XStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.BitSet;

/**
 * String and byte helpers.
 */
public class TextUtil {
	private static AppLog helper;
    public static final BitSet safeChars = new BitSet();
    public static final BitSet asciiSafeChars = new BitSet();
    private static final String DEFAULT_STRING;
    private static String lastMessage;
    
    private static final String[] s;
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
}
