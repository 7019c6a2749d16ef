package com.obs.desktopclient;

import com.alvotec.AppLog;
import com.alvotec.ByteCodec;
import com.alvotec.FileUtils;
import com.alvotec.TextUtil;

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
 * This class loads jar resources.
 */
public class JarResourceLoader implements BrandingConfig
{
    private static final int ENCRYPTION_ALGORITHM = 36;
    private static final int ENDODING_ALGORITHM = 12;

    private Map<String, byte[]> entries = new HashMap<String, byte[]>();
    private Properties properties = new Properties();
    private static AppLog logger = new AppLog(JarResourceLoader.class.getName());

    private File jarFile;

    public JarResourceLoader(File jarFile)
    {
        this.jarFile = jarFile;
    }

    /**
     * Load the jar into memory.
     */
    public synchronized void loadJar()
    {
        JarInputStream stream = null;
        try
        {
            stream = openJar(jarFile);
            JarEntry entry = stream.getNextJarEntry();
            while (entry != null)
            {
                String name = entry.getName();
                byte[] entryData = FileUtils.readBytes(stream);
                entries.put(name, entryData);
                entry = stream.getNextJarEntry();
            }

            loadProperties(strings[10]);
            loadProperties(strings[16]);
            loadProperties(strings[14]);
            loadProperties(strings[2]);
        }
        catch (Exception e)
        {
            logger.error2(strings[3] + e.getMessage(), e);
        }
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (IOException e)
                {
                    logger.error2(strings[5] + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Load a properties file
     * 
     * @param name The name of the properties file
     */
    public synchronized void loadProperties(String name)
    {
        try
        {
            byte[] bytes = getEntry(name);
            if (bytes != null)
            {
                properties.load(new ByteArrayInputStream(bytes));
            }
        }
        catch (IOException e)
        {
            logger.error2(strings[13] + e.getMessage(), e);
        }
    }

    /**
     * Get entry bytes for a name.
     * 
     * @param name The name of the entry
     * @return The bytes associated with that name
     */
    public synchronized byte[] getEntryBytes(String name)
    {
        return getEntry(name);
    }

    /**
     * Find any config files in the jar and return the contents.
     * 
     * @return The Strings represent the config files.
     */
    public synchronized List findConfigs(String resourcePath)
    {
        List configs = new ArrayList();
        String prefix = resourcePath + "";
        try
        {
            for (String entryName : entries.keySet())
            {
                if (entryName.startsWith(strings[4]))
                {
                    continue;
                }

                byte[] bytes = getEntry(entryName);
                boolean startsWithTarget = entryName.startsWith(prefix);
                if ((startsWithTarget && entryName.endsWith(strings[18])) || entryName.endsWith(strings[1]))
                {
                    logger.debug((Object) (strings[12] + entryName));
                    StringBuffer sb = new StringBuffer();

                    InputStream indstream = null;
                    InputStreamReader insreader = null;
                    BufferedReader bin = null;

                    try
                    {
                        indstream = new ByteArrayInputStream(bytes);
                        insreader = new InputStreamReader(indstream);
                        bin = new BufferedReader(insreader);
                        String input = null;
                        while ((input = bin.readLine()) != null)
                        {
                            sb.append(input).append("\n");
                        }

                        String data = sb.toString();
                        if (entryName.indexOf("") != -1)
                        {
                            entryName = entryName.substring(0, entryName.lastIndexOf(""));
                        }

                        String jarPath = strings[6] + jarFile.getAbsolutePath() + "" + ("" + entryName);
                        data = TextUtil.replaceAll(data, strings[11], jarPath);
                        configs.add(data);
                    }
                    finally
                    {
                        // close failures end the search and are logged below
                        if (bin != null)
                        {
                            bin.close();
                        }

                        if (insreader != null)
                        {
                            insreader.close();
                        }

                        if (indstream != null)
                        {
                            indstream.close();
                        }
                    }
                }
            }
        }
        catch (IOException e)
        {
            logger.error2(strings[15] + e.getMessage(), e);
        }

        return configs;
    }

    /**
     * Get a property value
     * 
     * @param name The name of the property
     * @return The value of the property
     */
    public synchronized String getProperty(String name)
    {
        String value = properties.getProperty(name);
        return value;
    }

    /**
     * Get a property name or a default if no value is found.
     * 
     * @param name The name of the property
     * @param defaultValue The default value for that name
     * @return The name or the default if value if none found
     */
    public synchronized String getPropertyOrDefault(String name, String defaultValue)
    {
        String value = properties.getProperty(name, defaultValue);
        return value;
    }

    /**
     * Resolve a property
     * 
     * @param name The name of the property to resolve
     * @return The resolved property
     */
    public String getResolvedProperty(String name)
    {
        String value = resolveProperty(name, null);
        return value;
    }

    /**
     * Resolve a property with an optional Map of values.
     * 
     * @param name The name of the property
     * @param map An optional map of values
     * @return The resolved property
     */
    public synchronized String resolveProperty(String name, Map map)
    {
        String value = properties.getProperty(name);
        value = StringSubstitutor.substitute(value, map);
        return value;
    }

    /**
     * Decrypt a byte[]
     * 
     * @param data The data to decrypt
     * @param key The key
     * @return The decrypted data
     * @throws IOException For errors decrypting
     */
    private static byte[] decrypt(byte[] data, int key) throws IOException
    {
        byte[] uncodedData = data;
        if (uncodedData != null && uncodedData.length != 0)
        {
            try
            {
                Cipher cipher = CipherFactory.createCipher(key, Cipher.DECRYPT_MODE);
                uncodedData = cipher.doFinal(data);
                ByteCodec.decodeAll(uncodedData);
                return uncodedData;
            }
            catch (Exception e)
            {
                throw new IOException(e.getMessage(), e);
            }
        }
        return new byte[0];
    }

    /**
     * Open a jar file, decrypting it when its name marks it as encrypted.
     * 
     * @param jarFile The jar file to open
     * @return The JarInputStream for that jar
     */
    public static JarInputStream openJar(File jarFile) throws Exception
    {
        JarInputStream stream = null;

        boolean encrypt = strings[9].equals(jarFile.getName()) || strings[20].equals(jarFile.getName()) || jarFile.getName().startsWith(strings[7]);
        if (encrypt)
        {
            Cipher cipher = CipherFactory.createCipher(ENDODING_ALGORITHM, Cipher.DECRYPT_MODE);
            CipherInputStream ciphStream = new CipherInputStream(new FileInputStream(jarFile), cipher);
            stream = new JarInputStream(ciphStream, true);
        }
        else
        {
            FileInputStream fstream = new FileInputStream(jarFile);
            stream = new JarInputStream(fstream, true);
        }

        return stream;
    }

    /**
     * Get an entry from the jar
     * 
     * @param name The name of the entry to get
     * @return The bytes associated with that entry.
     */
    public synchronized byte[] getEntry(String name)
    {
        byte[] entry = entries.get(name);

        if (entry != null)
        {
            try
            {
                entry = decrypt(entry, ENCRYPTION_ALGORITHM);
            }
            catch (IOException e)
            {
                logger.error2(strings[21] + e.getMessage(), e);
                return null;
            }
        }

        return entry;
    }

    /**
     * Resolve the name of an entry of this jar from a url.
     * 
     * @param jarUrl The url representing the jar
     * @return The resolved entry name or <code>null</code> if not found
     */
    public String resolveEntryName(String jarUrl)
    {
        try
        {
            URL url = new URL(jarUrl);
            if (!url.getProtocol().equals(strings[19]))
            {
                return null;
            }
            url = new URL(url.getFile());

            if (!url.getProtocol().equals(strings[17]))
            {
                return null;
            }

            String fileName = url.getFile();
            String[] names = fileName.split(strings[8]);
            if (names.length <= 1)
            {
                return null;
            }

            boolean hasEntry = entries.containsKey(names[1]);
            if (hasEntry)
            {
                File targetJar = new File(names[0]);
                boolean isJar = targetJar.getCanonicalFile().equals(jarFile.getCanonicalFile());
                if (isJar)
                {
                    return names[1];
                }
            }

            // try again without the leading character
            if (!names[1].startsWith("") && !names[1].startsWith(""))
            {
                return null;
            }
            names[1] = names[1].substring(1);
            hasEntry = entries.containsKey(names[1]);
            if (hasEntry)
            {
                File targetJar = new File(names[0]);
                boolean isJar = targetJar.getCanonicalFile().equals(jarFile.getCanonicalFile());
                if (isJar)
                {
                    return names[1];
                }
            }

            // and once more without the next leading character
            if (!names[1].startsWith("") && !names[1].startsWith(""))
            {
                return null;
            }
            names[1] = names[1].substring(1);
            hasEntry = entries.containsKey(names[1]);
            if (hasEntry)
            {
                File targetJar = new File(names[0]);
                boolean isJar = targetJar.getCanonicalFile().equals(jarFile.getCanonicalFile());
                if (isJar)
                {
                    return names[1];
                }
            }
            return null;
        }
        catch (Throwable e)
        {
            logger.warn(strings[0] + jarUrl, e);
            return null;
        }
    }

    /**
     * Set the name
     */
    public static void setName(String name)
    {
        JarResourceLoader.name = name;
    }

    /**
     * Get the name
     */
    public static String getName()
    {
        return name;
    }

    private static String name = null;

    /**
     * Strings used in this class, decoded once when the class loads.
     */
    private static final String[] strings;

    static
    {
        setName(null);
        String[] decoded = new String[22];
        int count = decode("", '*', 2, decoded, 0);
        decode("", '\f', 91, decoded, count);
        strings = decoded;
    }

    /**
     * Decode length-prefixed chunks of data into target, starting at index.
     * 
     * @return The next free index in target
     */
    private static int decode(String data, char firstLength, int salt, String[] target, int index)
    {
        int length = data.length();
        int chunkLength = firstLength;
        int position = -1;
        while (true)
        {
            position++;
            char[] chars = data.substring(position, position + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                int mask;
                switch (i % 7)
                {
                    case 0:
                        mask = 49;
                        break;
                    case 1:
                        mask = 14;
                        break;
                    case 2:
                        mask = 2;
                        break;
                    case 3:
                        mask = 49;
                        break;
                    case 4:
                        mask = 58;
                        break;
                    case 5:
                        mask = 2;
                        break;
                    default:
                        mask = 6;
                        break;
                }
                chars[i] = (char) (chars[i] ^ (salt ^ mask));
            }
            target[index++] = new String(chars).intern();
            position += chunkLength;
            if (position >= length)
            {
                return index;
            }
            chunkLength = data.charAt(position);
        }
    }
}
