/*
 * Reads a JAR file into memory and serves its entries, properties and text resources, decrypting
 * entry bytes each time one is asked for. loadEntries must run first: it opens the file through
 * openJar, stores every entry's raw bytes in the entries map by name, and loads four property
 * entries into the shared properties object. readEntry is the one path from stored bytes to usable
 * bytes, and getBytes, loadProperties, collectEntries and the property getters all depend on it or
 * on what it loaded. Names compared and log labels come from the strings table built once in the
 * static initializer.
 */
package com.bratalio;

import com.belriza.ByteUtils;
import com.belriza.Environment;
import com.belriza.FileUtils;
import com.belriza.LogWrapper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Loads Jar content from a file and provides access to contents
 */
public class JarResourceLoader implements Translator
{
	/**
	 * Table of 22 values filled by the static initializer; indexes are used directly throughout,
	 * so its order must not change.
	 */
	private static final String[] strings;

    /**
     * Source JAR, also used in the source label built by collectEntries and as the canonical file
     * that resolveEntryName must match.
     */
    private File file;

    /**
     * Entry bytes as read from the JAR, still encrypted; readEntry decrypts a copy of them on
     * every call and never caches the result.
     */
    private Map<String, byte[]> entries = new HashMap<>();

    /**
     * Filled by loadProperties; a key loaded later replaces the same key loaded earlier.
     */
    private Properties properties = new Properties();

    private static LogWrapper logger = new LogWrapper(JarResourceLoader.class.getName());

    /**
     * Static, so one value is shared by every instance; it is unrelated to the local and parameter
     * variables that reuse the same name.
     */
    private static String name = null;

    /**
     * Create a loader for the given JAR file
     *
     * @param file the JAR file to read
     */
    public JarResourceLoader(File file)
    {
        this.file = file;
    }

    public synchronized void loadEntries()
    {
        JarInputStream jis = null;
        try
        {
            jis = openJar(file);
            JarEntry entry = jis.getNextJarEntry();
            while (entry != null)
            {
                String name = entry.getName();
                // JarInputStream is positioned at the current entry's data, so reading to the end
                // gives just that entry; an entry name seen twice keeps the later bytes.
                byte[] classBytes = FileUtils.readFully(jis);
                entries.put(name, classBytes);
                entry = jis.getNextJarEntry();
            }

            // The four property entries load in this order, so for a duplicate key the last file
            // to define it wins; a missing entry is skipped by loadProperties.
            loadProperties(strings[14]);

            loadProperties(strings[2]);

            loadProperties(strings[7]);

            loadProperties(strings[6]);
        }
        catch (Exception ex)
        {
            // Failures are logged, not thrown, so entries read before the error stay in the map
            // and any property loads not yet reached are skipped.
            logger.error(strings[16] + ex.getMessage(), ex);
        }
        finally
        {
            try
            {
                if (jis != null)
                {

                    jis.close();
                }
            }
            catch (IOException e)
            {
                logger.error(strings[21] + e.getMessage(), e);
            }
        }
    }

    public synchronized void loadProperties(String name)
    {
        try
        {
            // readEntry yields null both for an absent entry and for one that failed to decrypt,
            // and both cases leave properties unchanged.
            byte bytes[] = readEntry(name);
            if (bytes != null)
            {
                properties.load(new ByteArrayInputStream(bytes));
            }
        }
        catch (IOException ex)
        {
            logger.error(strings[15] + ex.getMessage(), ex);
        }
    }

    public synchronized byte[] getBytes(String name)
    {
        return readEntry(name);
    }

    public synchronized List collectEntries(String extension)
    {
        List result = new ArrayList();

        try
        {
            // The argument is used only as a name prefix for the match on the next condition.
            String dir = extension + "";
            for (Object o : entries.keySet())
            {
                String name = (String) o;
                // Names with this prefix are skipped before any decryption happens.
                if (!name.startsWith(strings[18]))
                {
                    byte[] bytes = readEntry(name);
                    // && binds tighter than ||, so a name ending in strings[1] matches whatever
                    // its prefix; otherwise the name must start with dir and end in strings[8].
                    if (name.startsWith(dir) && name.endsWith(strings[8]) || name.endsWith(strings[1]))
                    {
                        logger.debug(strings[0] + name);
                        BufferedReader reader = null;
                        InputStream is = null;
                        InputStreamReader isr = null;
                        try
                        {
                            StringBuffer xmlText = new StringBuffer();
                            is = new ByteArrayInputStream(bytes);
                            isr = new InputStreamReader(is);
                            reader = new BufferedReader(isr);
                            String text = "";
                            // Reading line by line rewrites every line ending as a single newline,
                            // including one after the last line.
                            while ((text = reader.readLine()) != null)
                            {
                                xmlText.append(text).append("\n");
                            }
                            String xml = xmlText.toString();

                            String prefix = name;
                            if (prefix.indexOf("") != -1)
                            {
                                prefix = prefix.substring(0, prefix.lastIndexOf(""));
                            }
                            prefix = "" + prefix;
                            String source = strings[13]
                                    + file.getAbsolutePath() + "" + prefix;
                            // An IOException stops the whole loop, and the caller gets only the
                            // Environment objects made before it.
                            result.add(Environment.create(xml, strings[5], source));
                        }
                        finally
                        {
                            if (reader != null)
                            {
                                reader.close();
                            }

                            if (isr != null)
                            {
                                isr.close();
                            }

                            if (is != null)
                            {
                                is.close();
                            }
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            logger.error(strings[9] + e.getMessage(), e);
        }
        return result;
    }

    public synchronized String getProperty(String key)
    {
        return properties.getProperty(key);
    }

    public synchronized String getPropertyOrDefault(String key, String deflt)
    {
        return properties.getProperty(key, deflt);
    }

    public String getPropertyExpanded(String key)
    {
        // Not synchronized itself, but expandProperty takes the lock.
        return expandProperty(key, null);
    }

    public synchronized String expandProperty(String key, Map context)
    {
        String value = properties.getProperty(key);
        return PropertyExpander.expand(value, context);
    }

    private static byte[] decrypt(byte[] bytes, int key) throws IOException
    {
        // Null or empty input gives an empty array rather than null, so readEntry only returns
        // null for a missing name or a failed decrypt.
        if (bytes != null && bytes.length > 0)
        {
            try
            {
                Cipher cipher = CipherFactory.createCipher(key, Cipher.DECRYPT_MODE);
                byte[] result = cipher.doFinal(bytes);
                // The call's return value is discarded, so decrypt returns the array that doFinal
                // produced.
                ByteUtils.encodeBytes(result);
                return result;
            }
            catch (Exception e)
            {
                // Any cipher failure is wrapped so callers only deal with IOException.
                throw new IOException(e.getMessage(), e);
            }
        }
        else
        {
            return new byte[0];
        }
    }


    public static JarInputStream openJar(File file) throws Exception
    {
        JarInputStream jarInputStream;
        // Two exact file names and one name prefix mark a JAR whose whole stream is encrypted; it
        // is decrypted while read, using cipher key 12 and signature verification on.
        if (strings[12].equals(file.getName())
                || strings[11].equals(file.getName())
                || file.getName().startsWith(strings[19]))
        {
            jarInputStream = new JarInputStream(new CipherInputStream(
                    new FileInputStream(file), CipherFactory.createCipher(12,
                            Cipher.DECRYPT_MODE)), true);
        }
        else
        {
            jarInputStream = new JarInputStream(new FileInputStream(file), true);
        }

        // The caller owns the stream and must close it, as loadEntries does in its finally block.
        return jarInputStream;
    }

    public synchronized byte[] readEntry(String name)
    {
        byte[] result = entries.get(name);
        if (result != null)
        {
            try
            {
                // Every entry goes through the same key, so the map holds only data encrypted that
                // way, and each call pays for a new cipher.
                result = decrypt(result, 0x24);
            }
            catch (IOException e)
            {
                logger.error(strings[20] + e.getMessage(), e);
                result = null;
            }
        }
        return result;
    }

    public String resolveEntryName(String name)
    {

        try
        {
            // The name must be a URL whose protocol is strings[10]; its file part is parsed as a
            // second URL that must use the protocol strings[3].
            URL url = new URL(name);
            if (url.getProtocol().equals(strings[10]))
            {
                url = new URL(url.getFile());
            }
            else
            {
                return null;
            }

            String protocol = url.getProtocol();
            String fileStr;
            if (protocol.equals(strings[3]))
            {
                fileStr = url.getFile();
            }
            else
            {
                return null;
            }

            // The split pattern separates the JAR path, components[0], from the entry name,
            // components[1]; with fewer than two parts no entry can be named.
            String[] components = fileStr.split(strings[17]);

            if (components.length <= 1)
            {
                return null;
            }

            boolean lookupName = entries.containsKey(components[1]);

            // Both the entry name and the canonical JAR path must match, so a URL into a different
            // JAR with the same entry name returns null.
            if (lookupName && (new File(components[0])).getCanonicalFile().equals(
                    file.getCanonicalFile()))
            {
                return components[1];
            }

            // retry without the first character
            if (!components[1].startsWith("") && !components[1].startsWith(""))
            {
                return null;
            }
            // Second try: drop one leading character and look up again; at most two characters are
            // ever removed.
            components[1] = components[1].substring(1);
            lookupName = entries.containsKey(components[1]);

            if (lookupName && (new File(components[0])).getCanonicalFile().equals(
                    file.getCanonicalFile()))
            {
                return components[1];
            }

            // retry without the first character
            if (!components[1].startsWith("") && !components[1].startsWith(""))
            {
                return null;
            }
            components[1] = components[1].substring(1);
            lookupName = entries.containsKey(components[1]);

            if (!lookupName)
            {
                return null;
            }

            if ((new File(components[0])).getCanonicalFile().equals(
                    file.getCanonicalFile()))
            {
                return components[1];
            }

            // not found
            return null;
        }
        catch (Throwable e)
        {
            // Any Throwable, such as a malformed URL or a failed canonical-path lookup, is logged
            // as a warning and treated as no match.
            logger.warn(strings[4] + name, e);
            return null;
        }
    }

    /**
     * Static and unsynchronized, so a value set here is seen by every loader.
     */
    public static void setName(String name)
    {
        JarResourceLoader.name = name;
    }

    public static String getName()
    {
        return name;
    }

	// each encoded block holds chunks; every chunk after the first is prefixed by its length
	static {
		// Each block below adds its chunks in sequence; together the two blocks fill all 22 slots,
		// and the static field is assigned only after both have run.
		String[] chunks = new String[22];
		int chunksPos = 0;

		{
			String dekripted = "";
			// The first chunk's length is fixed here; each later length is the character value
			// read just after the chunk before it.
			int chunkLength = 19;
			int current = 0;

			while (true) {
				String chunk = dekripted.substring(current, current + chunkLength);
				chunks[chunksPos++] = processStringChunk(chunk.toCharArray(), 33);
				current += chunkLength;
				if (current >= dekripted.length()) {
					break;
				}
				chunkLength = dekripted.charAt(current++);
			}

		}

		{
			String dekripted = "";
			// Same chunk layout as the first block, but with a different first length and decoding
			// key.
			int chunkLength = 24;
			int current = 0;

			while (true) {
				String chunk = dekripted.substring(current, current + chunkLength);
				chunks[chunksPos++] = processStringChunk(chunk.toCharArray(), 29);
				current += chunkLength;
				if (current >= dekripted.length()) {
					break;
				}
				chunkLength = dekripted.charAt(current++);
			}

		}

		strings = chunks;
	}

	private static String processStringChunk(char[] chars, int key) {
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// The mask cycles with period 7, so positions 0 and 7 share mask 34; with key 33,
			// position 0 is XORed with 33 ^ 34 = 3.
			switch (i % 7) {
				case 0:
					mask = 34;
					break;
				case 1:
					mask = 117;
					break;
				case 2:
					mask = 106;
					break;
				case 3:
					mask = 115;
					break;
				case 4:
					mask = 23;
					break;
				case 5:
					mask = 43;
					break;
				default:
					mask = 8;
					break;
			}
			chars[i] = (char) (chars[i] ^ (key ^ mask));
		}
		// The array passed in is changed in place, and interning means equal decoded values share
		// one String instance.
		return new String(chars).intern();
	}

}
