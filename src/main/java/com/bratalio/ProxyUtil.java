/*
 * Builds ProxySettings from several sources: a text description, per-protocol system properties,
 * or a proxy selector found through proxy-vole or through a default obtained by reflection. The
 * reflective calls use class and method names held in a shared string table that the static
 * initializer fills in two passes. testProxy temporarily installs given settings on a DataModel,
 * checks a square-root result, and restores the previous settings in a finally block.
 * configureSystemProxy sets three system properties and installs a LoggingProxySelector around the
 * current default selector.
 */
package com.bratalio;

import com.btr.proxy.search.ProxySearch;
import com.belriza.LogWrapper;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to find and utilize proxy servers in different ways.
 */
public final class ProxyUtil {
    private static final LogWrapper logger = new LogWrapper(ProxyUtil.class.getName());

    /** String constants, decoded once when the class is loaded. */
    private static final String[] strings;

    static {
        // Has room for 30 entries filled by two passes. count is not reset between them, so the
        // second pass appends after the first.
        String[] decoded = new String[30];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // The first char of each later chunk is its length prefix; this value is the length of the
        // first chunk.
        char chunkLength = '%';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 81;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                // The position keys match those of the second pass, but this pass XORs them with 6
                // and the second uses 113, so the two packed texts need different keys.
                chars[k] = (char) (chars[k] ^ (6 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
            } else {
                break;
            }
        }
        packed = "";
        packedLength = "".length();
        // The same locals are reused for the second pass; only the packed text, its length, the
        // first chunk length and the start position are reset.
        chunkLength = '\u0016';
        pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                switch (k % 7) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 10;
                        break;
                    case 2:
                        mask = 74;
                        break;
                    case 3:
                        mask = 106;
                        break;
                    case 4:
                        mask = 81;
                        break;
                    case 5:
                        mask = 83;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (113 ^ mask));
            }
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
            } else {
                break;
            }
        }
        strings = decoded;
    }


    /**
     * Parses the proxy host and port for the given protocol out of a proxy description string.
     */
    @Deprecated
    public static ProxySettings parseProxy(String protocol, String proxyStr) {
        // Stays null when the host key is not found, so callers get null rather than disabled
        // settings.
        ProxySettings settings = null;
        final String hostKey = protocol + "";
        int index = proxyStr.indexOf(hostKey);
        if (index != -1) {
            int endIndex = proxyStr.indexOf("", index);
            String host = proxyStr.substring(index + hostKey.length(), endIndex);

            int portBeginIndex = -1;
            int firstEndIndex = proxyStr.indexOf("", endIndex);
            int secondEndIndex = proxyStr.indexOf("", endIndex);

            int portEndIndex;
            // The port ends at the earlier of the two terminators found after the host, or at the
            // end of the string if neither occurs. For example, terminators at 30 and 25 give 25.
            if ((firstEndIndex != -1) && secondEndIndex != -1) {
                portEndIndex = Math.min(firstEndIndex, secondEndIndex);
            } else if (firstEndIndex != -1) {
                portEndIndex = firstEndIndex;
            } else if (secondEndIndex != -1) {
                portEndIndex = secondEndIndex;
            } else {
                portEndIndex = proxyStr.length();
            }

            if (portEndIndex != -1) {
                String port = proxyStr.substring(endIndex + 1, portEndIndex);

                settings = new ProxySettings();
                settings.setProxyEnabled(true);
                settings.setProxyHost(host);
                // Integer.parseInt throws NumberFormatException for a non-numeric port, and it is
                // not caught here.
                settings.setProxyPort(Integer.parseInt(port));
                logger.info((Object) (strings[10] + settings.toString()));
            }
        }
        return settings;
    }


    @Deprecated
    public static ProxySettings fromSystemProperties(String protocol) {
        // Each property name is the protocol followed by a suffix from the table. Settings are
        // returned only when both values are non-blank; otherwise the result is null.
        String host = System.getProperty(protocol + strings[21]);
        String port = System.getProperty(protocol + strings[19]);
        if (host != null && port != null) {
            if (host.trim().length() > 0 && port.trim().length() > 0) {
                ProxySettings settings = new ProxySettings();
                settings.setProxyEnabled(true);
                settings.setProxyHost(host);
                // Only the blank check used trim, so a port value with surrounding spaces reaches
                // Integer.valueOf untrimmed and throws NumberFormatException.
                settings.setProxyPort(Integer.valueOf(port));
                return settings;
            }
        }

        return null;
    }

    /**
     * Find all available system proxies for a target URL.
     * @return the list of found proxies, can be empty
     */
    public static List findProxies(String url) {
        List proxies = new ArrayList();
        // The inner catch drops ClassNotFoundException silently. Any other Throwable reaches the
        // outer catch and is logged. In both cases the proxies collected so far are returned.
        try {
        try {
            URI target = new URI(url);
            // Rebuilt from scheme, host and port only, leaving out user info, path, query and
            // fragment, so the selector sees just the endpoint.
            URI uri = new URI(target.getScheme(), null, target.getHost(), target.getPort(), null, null, null);
            Object proxySelector = null;
            try {
                // Loads a class named in the table before detection. If the load or the detection
                // throws, the warning is logged, proxySelector stays null, and the fallback below
                // is used.
                Class.forName(strings[22]);
                proxySelector = detectProxySelector();
            } catch (Throwable e) {
                logger.warn(strings[0], e);
            }
            if (proxySelector == null) {
                // The fallback selector comes from a static no-argument method, named in the
                // table, invoked reflectively.
                proxySelector = (Class.forName(strings[1]).getMethod(strings[4])).invoke(null);
            }
            // A one-URI-argument method, named in the table, is invoked reflectively on the
            // selector, and its result is used as a raw List.
            List proxyList = (List)(proxySelector.getClass().getMethod(strings[25], new Class[]{URI.class}).invoke(proxySelector, new Object[]{uri}));
            for (Object proxy : proxyList) {
                logger.info((Object) (strings[23] + proxy));
                // Each entry's address comes from a no-argument method, named in the table, on a
                // class named in the table, and is cast to InetSocketAddress.
                InetSocketAddress address = (InetSocketAddress)Class.forName(strings[26]).getMethod(strings[12], new Class[0]).invoke(proxy);
                // Entries without an address produce no settings. Each kept entry is marked as
                // system and enabled, and takes its host and port from the address.
                if (address != null) {
                    ProxySettings proxySettings = new ProxySettings();
                    proxySettings.setSystem(true);
                    proxySettings.setProxyEnabled(true);
                    proxySettings.setProxyHost(address.getHostName());
                    proxySettings.setProxyPort(address.getPort());
                    logger.info((Object) (strings[20] + proxySettings.toString()));
                    proxies.add(proxySettings);
                }
            }
        } catch (ClassNotFoundException e) {
            // ignore
            }
        } catch (Throwable t) {
            logger.error2(strings[18] + t.getMessage(), t);
        }
        return proxies;
    }
    

    /**
     * Searches the OS default, browser and Java proxy settings.
     * @return the proxy selector found by proxy-vole
     */
    public static Object detectProxySelector() {
        // Three strategies are added in order: the OS default, then the browser, then Java
        // settings.
        ProxySearch proxySearch = new ProxySearch();
        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);
        proxySearch.addStrategy(ProxySearch.Strategy.JAVA);
        return proxySearch.getProxySelector();
    }
    

    /**
     * Quick test: a simple calculation (square root) done by the model through the given proxy.
     * @return null on success, otherwise an error message
     */
    public static String testProxy(ProxySettings proxySettings, DataModel model) {
        String error = null;
        // Saved so that the finally block can restore it however the test ends.
        ProxySettings origin = model.getProxySettings();
        try {
            double y = 0;
            double x = 0;
            double expected = 0;
            // The input is random in the range [0, 100).
            x = Math.random() * 100;

            // use the new proxy instance
            if (proxySettings == null) {
                proxySettings = new ProxySettings();
                proxySettings.setProxyEnabled(false);
            }
            model.setProxySettings(proxySettings);

            y = model.calculateSquareRoot(x);
            expected = Math.sqrt(x);
            logger.debug((Object) (strings[9] + expected + strings[16] + y));
            // The tolerance is 0.1. For example, x = 49 expects 7, so any result strictly between
            // 6.9 and 7.1 passes.
            boolean equal = Math.abs(expected - y) < 0.1 ? true : false;

            if (!equal) {
                error = strings[14];
            }
        } catch (CodedException e) {
            logger.error2(strings[8] + e.getMessageCode(), e);
            // One message code is mapped to its own error text. Any other code is reported with
            // the code appended.
            if (e.getMessageCode().equals(strings[5])) {
                error = strings[11];
            } else {
                error = strings[17] + e.getMessageCode();
            }

        } finally {
            // This runs on success, on CodedException, and when any other exception propagates out
            // of the model, so the model always ends with its original settings.
            model.setProxySettings(origin);
        }
        return error;
    }


    /**
     * Sets the proxy system properties and replaces the default proxy selector with a wrapper around it.
     */
    public static void configureSystemProxy() {
        // Three property name and value pairs from the table are set before the selector is
        // replaced, and they stay set even if the steps below fail.
        System.setProperty(strings[6], strings[2]);
        System.setProperty(strings[28], strings[13]);
        System.setProperty(strings[27], strings[15]);

        // wrap the current default selector and install the wrapper as the new default
        try {
            Class proxyClass = Class.forName(strings[24]);
            // The current default comes from a static no-argument method. It is passed, wrapped in
            // a LoggingProxySelector, to a static setter whose parameter type is the same class.
            final Object proxySelector = proxyClass.getMethod(strings[7]).invoke(null);
            final Class psClass = proxyClass;
            proxyClass.getMethod(strings[29], new Class[]{psClass}).invoke(null, new LoggingProxySelector(proxySelector));
        } catch (ClassNotFoundException e) {
            // ignore
        } catch (Exception e) {
            // Reached for reflection failures other than ClassNotFoundException, which is ignored.
            // In both cases the default selector is left as it was.
            logger.error2(strings[3] + e.getMessage(), e);
        }
    }


    /** Static methods only. */
    private ProxyUtil() { }
}
