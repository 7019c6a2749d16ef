/*
 * Serves branding settings, messages and binary resources straight from the class path, keeping
 * every loaded setting in the JVM-wide system properties. initialize loads four property resources
 * in a fixed order, after which getProperty and getMessage read them back from System properties.
 * Images and other resources are read fresh from the class loader on each call.
 * getBrandingResourcePath maps a jar or file URL back to a class path resource name that
 * loadResource can open.
 */
package com.obs.desktopclient.core.branding;

import com.obs.desktopclient.utils.DesktopMacros;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Manager for class path resources
 */
public class ResourceBrandingManager implements BrandingManager {

    private static Logger LOG = new Logger(ResourceBrandingManager.class.getName());

    /**
     * Later files overwrite keys already set by earlier ones, so branding.properties overrides
     * default_branding.properties and messages.properties overrides default_messages.properties; a
     * resource that is absent is skipped without error.
     */
    public void initialize() {
        loadProperties("default_branding.properties");
        loadProperties("branding.properties");
        loadProperties("default_messages.properties");
        loadProperties("messages.properties");
    }

    /**
     * {@inheritDoc}
     *
     */
    public void loadProperties(String propertiesResource) {
        InputStream is = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(propertiesResource);
            if (is != null) {
                // Loading into system properties puts branding keys in one namespace with every
                // other system property, and they stay there for the life of the process.
                System.getProperties().load(is);
            }
        } catch (IOException ex) {
            // A read failure is only logged, and keys parsed before the failure may already be
            // set.
            LOG.error("Error loading properties: " + propertiesResource + ": " + ex.getMessage(), ex);

        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    public byte[] loadImage(String resourcePath) {
        InputStream is = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            is = getClass().getClassLoader().getResourceAsStream(resourcePath);

            FileUtils.copy(is, baos);
            return baos.toByteArray();
        } catch (IOException ex) {
            LOG.fatal("Error loading image: " + resourcePath + ": " + ex.getMessage(), ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (Exception ex) {
                }
            }
        }


        // Reached only after an IOException was logged, so callers get an empty array instead of
        // an exception.
        return new byte[0];
    }

    /**
     * Returns a new empty list for any argument, so class path branding supplies no marketing
     * pages.
     */
    public List loadHtmlFiles(String marketingDirectory) {
        List htmlPages = new ArrayList();

        return htmlPages;
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getProperty(String key) {
        // Returns null when neither a loaded file nor anything else in the process has set the
        // key.
        return System.getProperty(key);
    }

    /**
     * {@inheritDoc}
     *
     */
    public String getProperty(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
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
    public String getMessage(String messageKey, Map map) {
        // The raw text comes from system properties and goes, with the optional parameter map, to
        // DesktopMacros.substituteEnvironment; getMessage(key) passes a null map.
        String messageValue = System.getProperty(messageKey);
        return DesktopMacros.substituteEnvironment(messageValue, map);
    }

    /**
     * Same read as loadImage; an IOException is logged and yields an empty array.
     */
    public byte[] loadResource(String resourcePath) {
        InputStream is = null;
        try {
            is = getClass().getClassLoader().getResourceAsStream(resourcePath);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileUtils.copy(is, baos);
            return baos.toByteArray();
        } catch (IOException ex) {
            LOG.fatal("Error loading resource: " + resourcePath + ": " + ex.getMessage(), ex);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception ex) {
                }
            }
        }
        return new byte[0];
    }

    /**
     * For jar:file:/opt/app/client.jar!/img/logo.png the inner path
     * /opt/app/client.jar!/img/logo.png splits on '!' into the archive path and /img/logo.png, and
     * that entry name is tried on the class loader as is, then with one and then two leading
     * separators removed; the archive path itself is never compared to anything.
     */
    public String getBrandingResourcePath(String absoluteUrl) {
        try {
            URL jarUrl = new java.net.URL(absoluteUrl);
            if (jarUrl.getProtocol().equals("jar")) {
                URL fileUrl = new java.net.URL(jarUrl.getFile());
                if (fileUrl.getProtocol().equals("file")) {
                    String[] parts = fileUrl.getFile().split("\\!");
                    if (parts.length > 1) {

                        InputStream is = null;
                        try {
                            is = getClass().getClassLoader().getResourceAsStream(parts[1]);
                            if (is != null) {
                                return parts[1];
                            }
                        } finally {
                            try {
                                is.close();
                            } catch (Exception ex) {
                            }
                        }

                        // Class loader resource names are normally written without a leading
                        // slash, so stripping it lets /img/logo.png match img/logo.png.
                        if (parts[1].startsWith("/") || parts[1].startsWith("\\")) {
                            // try skipping the '/'
                            parts[1] = parts[1].substring(1);

                            try {
                                is = getClass().getClassLoader().getResourceAsStream(parts[1]);
                                if (is != null) {
                                    return parts[1];
                                }
                            } finally {
                                try {
                                    is.close();
                                } catch (Exception ex) {
                                }
                            }

                            // try skipping the '/' once more
                            if (parts[1].startsWith("/") || parts[1].startsWith("\\")) {
                                // try skipping the '/'
                                parts[1] = parts[1].substring(1);

                                // A second strip covers an entry part that begins with two
                                // separators, such as //img/logo.png.
                                try {
                                    is = getClass().getClassLoader().getResourceAsStream(parts[1]);

                                    if (is != null) {
                                        return parts[1];
                                    }
                                } finally {
                                    try {
                                        is.close();
                                    } catch (Exception ex) {
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // maybe we were handed a file url..
            URL fileUrl = new java.net.URL(absoluteUrl);
            // For a file URL such as file:/img/logo.png, the path /img/logo.png is tried on the
            // class loader exactly as given, with no slash stripping.
            if (fileUrl.getProtocol().equals("file")) {

                InputStream is = null;
                try {
                    is = getClass().getClassLoader().getResourceAsStream(fileUrl.getFile());
                    if (is != null) {
                        return fileUrl.getFile();
                    }
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (Exception ex) {
                        }
                    }
                }
            }

        } catch (Throwable t) {
            // Malformed URLs and any other error end here as a logged warning, and the method
            // falls through to null.
            LOG.warn("Unable to resolve url entity for url: " + absoluteUrl, t);
        }

        return null;
    }

}
