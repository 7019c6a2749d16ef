package com.obs.desktopclient;

import com.alvotec.AppLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public final class ShellXmlLookup
{
    private ShellXmlLookup()
    {
        // Prevent instantiation
    }
    
    public static String lookup(String server)
    {
        InputStream is = null;
        InputStream es = null;
        OutputStream os = null;
        Process process = null;

        boolean stripped = true;

        String file = null;

        try
        {
            process = Runtime.getRuntime().exec(strings[0]);
            is = process.getInputStream();
            es = process.getErrorStream();
            os = process.getOutputStream();

            drainInBackground(es);

            String result = readStream(is);

            if (result.contains(strings[1]))
            {
                file = strings[23];
            }
            else
            {
                stripped = false;

                result = result.replace("\n", " ");
                result = result.replace("\r", " ");

                result = result.replace(strings[10], "").replace(strings[14], "").replace(strings[4], "").replace(strings[25], "");
                result = result.replace(strings[13], "").replace(strings[27], "").replace(strings[29], "").replace(strings[18], "");
                result = result.replace(strings[21], "").replace(strings[17], "").replace(strings[2], "").replace(strings[22], "");
                result = result.replace(strings[5], "").replace(strings[19], "").replace(strings[7], "").replace(strings[16], "");
                result = result.replace(strings[6], "").replace(strings[15], "").replace(strings[11], "").replace(strings[20], "");
                result = result.replace(strings[9], "").replace(strings[8], "").replace(strings[3], "").replace(strings[12], "");
                result = result.replace(strings[28], "").replace(strings[28], "").replace(strings[28], "");

                file = result;
            }

            is.close(); es.close(); os.close(); process.destroy();

            process = Runtime.getRuntime().exec(strings[24] + file);
            is = process.getInputStream();
            es = process.getErrorStream();
            os = process.getOutputStream();

            drainInBackground(es);

            result = findValueInXml(server, is, stripped);

            is.close(); es.close(); os.close(); process.destroy();

            return result;
        }
        catch (IOException e)
        {
            if (is != null)
            {
                try { is.close(); } catch (Throwable e1) { }
            }

            if (es != null)
            {
                try { es.close(); } catch (Throwable e1) { }
            }

            if (os != null)
            {
                try { os.close(); } catch (Throwable e1) { }
            }

            return null;
        }
    }

    private static final String[] strings;

    private static final AppLog logger;

    private static String readStream(InputStream input)
        throws IOException
    {
        StringWriter sw = new StringWriter();
        copy(new InputStreamReader(input, strings[26]), sw);
        return sw.toString();
    }

    private static long copy(Reader input, Writer output)
        throws IOException
    {
        char[] buffer = new char[1024];
        long count = 0;

        int n = 0;

        while ((n = input.read(buffer)) > 0)
        {
            output.write(buffer, 0, n);
            count += n;
        }

        return count;
    }

    private static void drainInBackground(final InputStream stream)
    {
        Thread thread = new Thread(new StreamDrainer(stream));
        thread.setDaemon(true);
        thread.start();
    }

    public static String findValueInXml(String server, InputStream xmlStream, boolean result)
    {
        try
        {
            InputSource inputSource = new InputSource(xmlStream);
            XMLReader xmlReader = XMLReaderFactory.createXMLReader();
            xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            xmlDefaultHandler parser;

            if (result == true)
            {
                parser = new ProxyConfigHandler(null);
            }
            else
            {
                parser = new ListOwner(null);
            }

            xmlReader.setContentHandler(parser);
            xmlReader.parse(inputSource);

            TreeMap<?, ?> proxies = parser.getProxies();
            String matched = null;

            // The first entry whose key is a prefix of the server wins
            for (Iterator<?> iter = proxies.entrySet().iterator(); iter.hasNext() && matched == null;)
            {
                Map.Entry<?, ?> proxyEntry = (Map.Entry<?, ?>) iter.next();

                if (server.startsWith((String) proxyEntry.getKey()))
                {
                    matched = (String) proxyEntry.getValue();
                }
            }

            return matched;
        }
        catch (SAXException e)
        {
            return null;
        }
        catch (Throwable e)
        {
            return null;
        }
    }

    static
    {
        String[] decoded = new String[30];
        int count = 0;

        String data = "";
        int length = data.length();
        char chunk = '\u001e';
        int pos = -1;

        while (true)
        {
            pos++;
            char[] c = data.substring(pos, pos + chunk).toCharArray();

            for (int i = 0; i < c.length; i++)
            {
                c[i] = (char) (c[i] ^ (45 ^ ((i % 7) == 0 ? 106
                        : ((i % 7) == 1 ? 38 : ((i % 7) == 2 ? 82 : ((i % 7) == 3 ? 32 : ((i % 7) == 4 ? 82
                                : ((i % 7) == 5 ? 82 : 123))))))));
            }

            decoded[count++] = new String(c).intern();

            if ((pos += chunk) >= length)
            {
                break;
            }

            chunk = data.charAt(pos);
        }

        data = "";
        length = data.length();
        chunk = '\u000f';
        pos = -1;

        while (true)
        {
            pos++;
            char[] c = data.substring(pos, pos + chunk).toCharArray();

            for (int i = 0; i < c.length; i++)
            {
                c[i] = (char) (c[i] ^ (39 ^ ((i % 7) == 0 ? 106
                        : ((i % 7) == 1 ? 38 : ((i % 7) == 2 ? 82 : ((i % 7) == 3 ? 32 : ((i % 7) == 4 ? 82
                                : ((i % 7) == 5 ? 82 : 123))))))));
            }

            decoded[count++] = new String(c).intern();

            if ((pos += chunk) >= length)
            {
                break;
            }

            chunk = data.charAt(pos);
        }

        strings = decoded;
        logger = new AppLog(ShellXmlLookup.class.getName());
    }
}
