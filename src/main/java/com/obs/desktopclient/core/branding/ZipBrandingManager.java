/*
 * Serves branding settings, messages and resources from a single archive whose entries are stored
 * encrypted and decrypted on demand. The constructor only records the archive; initialize must run
 * first, reading every entry's still-encrypted bytes into an in-memory map through getComponentJar
 * and then loading four property files from that map. loadResource, and through it loadImage,
 * loadProperties and loadHtmlFiles, looks up an entry by name and decrypts it on each call. Most
 * public methods are synchronized on the instance, so the entry map and the properties are used
 * under one lock.
 */
package com.obs.desktopclient.core.branding;

import com.obs.desktopclient.utils.AESGCMUtils;
import com.obs.desktopclient.utils.DesktopMacros;
import com.obs.utils.ByteUtils;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;
import com.obs.utils.StringUtils;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Branding manager implementation for dealing with java archive of resources
 */
public class ZipBrandingManager implements BrandingManager {

    /**
     * Archive read by initialize and embedded as an absolute path in rewritten image links;
     * getBrandingResourcePath compares URLs against its canonical form.
     */
    private File _brandingFile;
    /**
     * Maps each entry name to that entry's bytes as read from the archive, still under the
     * per-entry encryption that loadResource removes on each lookup.
     */
    private Map<String, byte[]> _encryptedComponents;
    /**
     * Accumulates every loaded properties file; later loads overwrite keys from earlier ones.
     */
    private Properties _properties = new Properties();
    private static Logger LOG = new Logger(ZipBrandingManager.class.getName());

    public ZipBrandingManager(File brandingFile) {
        this._encryptedComponents = new HashMap<String, byte[]>();
        this._brandingFile = brandingFile;
    }

    /**
     * Initialize branding resources
     */
    public synchronized void initialize() {
        JarInputStream jar = null;
        try {
            // An exception anywhere in this block skips the property loads below, leaving only the
            // entries already stored in the map.
            jar = getComponentJar(_brandingFile);

            JarEntry entry = jar.getNextJarEntry();
            while (entry != null) {
                String name = entry.getName();
                // JarInputStream reads stop at the current entry's end, so each pass stores the
                // data of exactly that entry.
                byte[] encryptedData = FileUtils.readStream(jar);
                _encryptedComponents.put(name, encryptedData);
                entry = jar.getNextJarEntry();
            }

            // Order sets precedence: branding.properties overrides default_branding.properties,
            // and messages.properties overrides default_messages.properties, for any key they
            // share.
            loadProperties("default_branding.properties");
            loadProperties("branding.properties");
            loadProperties("default_messages.properties");
            loadProperties("messages.properties");
        } catch (Exception ex) {
            // Failures are logged, not thrown, so a missing or unreadable archive leaves property
            // and resource lookups empty.
            LOG.error("Error loading branding file: " + ex.getMessage(), ex);
        } finally {
            if (jar != null) {
                try {
                    jar.close();
                } catch (IOException ex) {
                    LOG.error("Error closing branding: " + ex.getMessage(), ex);
                }
            }
        }

    }


    /**
     * {@inheritDoc}
     *
     */
    public synchronized void loadProperties(String propertiesResource) {
        try {
            byte[] propData = loadResource(propertiesResource);
            if (propData != null) {
                // An entry absent from the archive, or one that fails to decrypt, comes back null
                // and is skipped without error.
                _properties.load(new ByteArrayInputStream(propData));
            }
        } catch (IOException ex) {
            LOG.error("Error in loading branding properties: " + ex.getMessage(), ex);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public synchronized byte[] loadImage(String resourcePath) {
        return loadResource(resourcePath);
    }

    public synchronized List loadHtmlFiles(String marketingDirectory) {
        List marketingFiles = new ArrayList();
        // Appending '/' limits matches to entries inside the directory, so marketing matches
        // marketing/a.html but not marketingOld/a.html.
        marketingDirectory += "/";
        try {

            Iterator i = this._encryptedComponents.keySet().iterator();
            while (i.hasNext()) {
                String name = (String) i.next();

                // Skip jar metadata entries.
                if (name.startsWith("META-INF")) {
                    continue;
                }

                // Each non-META-INF entry is decrypted before its name is tested, and one that
                // fails to decrypt is skipped rather than aborting the scan.
                byte[] data = loadResource(name);
                if (data == null) {
                    continue;
                }

                if (name.startsWith(marketingDirectory) && (name.endsWith("html") || name.endsWith("htm"))) {

                    LOG.debug("Loading marketing: " + name);

                    StringBuffer html = new StringBuffer();
                    InputStream is = null;
                    InputStreamReader isr = null;
                    BufferedReader reader = null;
                    try {
                        is = new ByteArrayInputStream(data);
                        isr = new InputStreamReader(is);
                        reader = new BufferedReader(isr);
                        String line = null;
                        // Bytes are decoded with the platform default charset and each line is
                        // rejoined with \n, so CR LF endings become \n and a final newline is
                        // always present.
                        while ((line = reader.readLine()) != null) {
                            html.append(line).append("\n");
                        }

                        String htmlString = html.toString();
                        // For marketing/promo/a.html this yields entryPath /marketing/promo.
                        String entryPath = name;
                        if (entryPath.indexOf("/") != -1) {
                            entryPath = entryPath.substring(0, entryPath.lastIndexOf("/"));
                        }
                        entryPath = "/" + entryPath;

                        // Every <img src=" gets the archive prefix, so in marketing/promo/a.html
                        // the attribute src="/logo.png" becomes jar:file:<absolute archive
                        // path>!/marketing/promo/logo.png, which getBrandingResourcePath maps back
                        // to marketing/promo/logo.png.
                        String replacement = "<img src=\"jar:file:" + this._brandingFile.getAbsolutePath() + "!" + entryPath;
                        htmlString = StringUtils.replaceString(htmlString, "<img src=\"", replacement);

                        // Pages follow the HashMap's key iteration order, which is not defined, so
                        // page order is not fixed.
                        marketingFiles.add(htmlString);
                    } finally {
                        if (reader != null) {
                            reader.close();
                        }
                        if (isr != null) {
                            isr.close();
                        }
                        if (is != null) {
                            is.close();
                        }
                    }
                }
            }

        } catch (IOException ex) {
            LOG.error("Error loading marketing files: " + ex.getMessage(), ex);
        }

        return marketingFiles;
    }

    public synchronized Map getProperties() {
        // Returns the live Properties object, so a caller's changes affect later getProperty and
        // getMessage results.
        return this._properties;
    }

    /**
     * {@inheritDoc}
     *
     */
    public synchronized String getProperty(String key) {
        return this._properties.getProperty(key);
    }

    /**
     * {@inheritDoc}
     *
     */
    public synchronized String getProperty(String key, String defaultValue) {
        return this._properties.getProperty(key, defaultValue);
    }

    /**
     * getMessage
     *
     * @param messageKey String
     * @return String
     */
    public String getMessage(String messageKey) {
        return getMessage(messageKey, null);
    }

    /**
     * getMessage
     *
     * @param messageKey String
     * @param map Map
     * @return String
     */
    public synchronized String getMessage(String messageKey, Map map) {
        // A missing key passes null on to substituteEnvironment; getMessage(key) reaches here with
        // a null map and takes the instance lock through this method.
        String messageValue = _properties.getProperty(messageKey);
        return DesktopMacros.substituteEnvironment(messageValue, map);
    }

    /**
     * Decrypt byte array
     *
     * @param src
     * @param seed
     * @return
     * @throws java.io.IOException
     */
    private static byte[] decrypt(byte[] src, int seed) throws IOException {
        // Null or empty input returns an empty array without creating a cipher, so a zero-length
        // entry loads as an empty array rather than null.
        if (src == null || src.length == 0) {
            return new byte[0];
        }

        byte[] dest = null;
        try {
            // First AES decrypt
            Cipher c = AESGCMUtils.getCipher(seed, Cipher.DECRYPT_MODE);
            // Decryption comes before descrambling; descrambleBytes works on dest, whose same
            // array is then returned.
            dest = c.doFinal(src);

            // descramble
            ByteUtils.descrambleBytes(dest);

            return dest;
        } catch (Exception ex) {
            // Any cipher or descramble failure is wrapped as an IOException, which loadResource
            // turns into a logged null.
            throw new IOException(ex.getMessage(), ex);
        }

    }

    public static JarInputStream getComponentJar(File jarFile) throws Exception {

        JarInputStream library = null;

        FileInputStream fis = new FileInputStream(jarFile);
        try {
            // Only archives named dclient2.jar, BRANDING.zip or starting with BRANDING_ are
            // decrypted as a whole stream, and the name test is case sensitive.
            if ("dclient2.jar".equals(jarFile.getName()) || "BRANDING.zip".equals(jarFile.getName()) || jarFile.getName().startsWith("BRANDING_")) {
                // Uses JAR_SEED, not the RESOURCE_SEED that loadResource applies to each entry. The caller
                // must close the returned stream.
                library = new JarInputStream(new CipherInputStream(fis, AESGCMUtils.getCipher(AESGCMUtils.JAR_SEED, Cipher.DECRYPT_MODE)), true);
            } else { // Other archives are not encrypted
                // The true argument makes JarInputStream verify signatures if the archive is
                // signed.
                library = new JarInputStream(fis, true);

            }
        } catch (Exception ex) {
            // Closing here releases the file when cipher or stream setup fails, since no stream is
            // returned for the caller to close.
            fis.close();
            throw ex;
        }
        return library;
    }

    /**
     * Load resource based on comparison path found in the entry
     *
     * @param resource
     * @return
     */
    public synchronized byte[] loadResource(String resource) {
        // Entries are decrypted on every call with no cache, so repeated loads repeat the full
        // decryption and return a fresh array.
        byte[] data = _encryptedComponents.get(resource);
        if (data != null) {
            try {
                data = decrypt(data, AESGCMUtils.RESOURCE_SEED);
            } catch (IOException e) {
                LOG.error("Error in decoding data: " + e.getMessage(), e);
                return null;
            }
        }
        // Null means the name is not in the map, including when initialize has not run.
        return data;
    }


    /**
     * For jar:file:/data/BRANDING.zip!/img/logo.png the inner path
     * /data/BRANDING.zip!/img/logo.png splits into the archive path and /img/logo.png, which
     * matches an entry named img/logo.png after one leading slash is removed.
     */
    public String getBrandingResourcePath(String absoluteUrl) {
        try {
            URL jarUrl = new java.net.URL(absoluteUrl);
            // verify the url is a jar url
            if (!jarUrl.getProtocol().equals("jar")) {
                return null;
            }

            // verify it is a file url.
            URL fileUrl = new java.net.URL(jarUrl.getFile());
            if (!fileUrl.getProtocol().equals("file")) {
                return null;
            }

            // break apart the file url
            String[] parts = fileUrl.getFile().split("\\!");
            // A path with no '!' names no entry, so the URL cannot resolve.
            if (parts.length <= 1) {
                return null;
            }

            // try direct comparison
            if (_encryptedComponents.containsKey(parts[1]) && new File(parts[0]).getCanonicalFile().equals(this._brandingFile.getCanonicalFile())) {
                return parts[1];
            }

            // try skipping the '/'
            if (!parts[1].startsWith("/") && !parts[1].startsWith("\\")) {
                return null;
            }

            // Each attempt also requires the archive path to resolve, by canonical file, to this
            // manager's own archive, so the same entry name inside another archive returns null;
            // at most two leading separators are removed.
            parts[1] = parts[1].substring(1);

            if (_encryptedComponents.containsKey(parts[1]) && new File(parts[0]).getCanonicalFile().equals(this._brandingFile.getCanonicalFile())) {
                return parts[1];
            }

            // try skipping the '/' again
            if (!parts[1].startsWith("/") && !parts[1].startsWith("\\")) {
                return null;
            }

            parts[1] = parts[1].substring(1);
            if (_encryptedComponents.containsKey(parts[1]) && new File(parts[0]).getCanonicalFile().equals(this._brandingFile.getCanonicalFile())) {
                return parts[1];
            }
        } catch (Throwable t) {
            LOG.warn("Unable to resolve jar url entity for url: " + absoluteUrl, t);
        }

        // Non-jar or non-file URLs, names not in the archive and any thrown error all end with
        // null.
        return null;
    }
}
