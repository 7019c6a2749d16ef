/*
 * Static helpers that find proxy settings, test them and install a selector. findProxies reduces a
 * URL to scheme, host and port and asks a ProxySearch selector for proxies, or a selector obtained
 * by reflection if that one cannot be built. It turns each proxy that has an address into a
 * ProxySettings marked as system. testProxy puts candidate settings on an AccountStore for one
 * remote call and then restores the previous ones, and installProxySelector sets system properties
 * and replaces the selector by reflection. Log texts, property names and reflective class and
 * method names all come from the str table, which the static initializer fills before it creates
 * the logger.
 */
package com.obs.desktopclient;

import com.btr.proxy.search.ProxySearch;
import com.alvotec.AppLog;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("deprecation")
public final class ProxyUtils {

    private final static AppLog logger;

    private ProxyUtils() {
    }

    /**
     * Finds a proxy declaration within the provided text and transforms it to a
     * {@link ProxySettings} object. If the pattern is not found in the text,
     * null is returned.
     *
     * @param proxy
     *            The pattern to search for in the text
     * @param text
     *            The text to search for the proxy line
     * @return A configured {@link ProxySettings} object if a proxy was
     *         found, otherwise null
     */
    @Deprecated
    public static ProxySettings findProxyInText(final String proxy,
            final String text) {

        // The marker is proxy followed by a fixed suffix, and the host begins right after it.
        final String proxyString = proxy + "";

        ProxySettings proxySettings = null;

        // When the marker is absent, the method returns null; a null text throws
        // NullPointerException here.
        final int start = text.indexOf(proxyString);

        if (start != -1) {

            // The host runs from the end of the marker up to the first delimiter found at or after
            // start.
            final int fwdSlashes = text.indexOf("", start);
            final String proxyServer = text.substring(
                    start + proxyString.length(), fwdSlashes);
            int poolingModule = -1;

            final int urlSeparator = text.indexOf("", fwdSlashes);
            // Either of two delimiters may end the port, and the nearer one is used; when neither
            // occurs, the port runs to the end of the text.
            final int blankIndex = text.indexOf("",
                    fwdSlashes);

            if (urlSeparator != -1 && blankIndex != -1) {
                poolingModule = Math.min(urlSeparator, blankIndex);
            } else if (urlSeparator != -1) {
                poolingModule = urlSeparator;
            } else if (blankIndex != -1) {
                poolingModule = blankIndex;
            } else {
                poolingModule = text.length();
            }

            if (poolingModule != -1) {

                final String proxyPort = text.substring(fwdSlashes + 1, poolingModule);

                proxySettings = new ProxySettings();

                proxySettings.setProxyEnabled(true);
                proxySettings.setProxyHost(proxyServer);
                // Integer.parseInt throws NumberFormatException if the port text is not a plain
                // integer, so a malformed line ends the call with an exception instead of
                // returning null.
                proxySettings.setProxyPort(Integer.parseInt(proxyPort));

                logger.info((Object) (str[4]
                        + proxySettings.toString()));
            }
        }

        return proxySettings;
    }

    @Deprecated
    public static ProxySettings fromSystemProperties(final String protocol) {

        final String proxyHost = System.getProperty(protocol + str[11]);
        final String proxyPort = System.getProperty(protocol
                + str[26]);

        ProxySettings proxySettings = null;

        // Settings are built only when both properties exist and are not blank; otherwise null is
        // returned. The host is stored untrimmed.
        if ((proxyHost != null && proxyPort != null)
                && (proxyHost.trim().length() > 0 && proxyPort.trim().length() > 0)) {

            proxySettings = new ProxySettings();

            proxySettings.setProxyEnabled(true);
            proxySettings.setProxyHost(proxyHost);
            // A port containing spaces or non-digits makes Integer.valueOf throw
            // NumberFormatException.
            proxySettings.setProxyPort(Integer.valueOf(proxyPort));

        }

        return proxySettings;
    }

    public static List findProxies(final String url) {

        final List proxySettingsList = new ArrayList();

        try {
            final URI uri = new URI(url);
            // Only scheme, host and port are kept, so path, query, user info and fragment never
            // reach the selector.
            final URI uri2 = new URI(uri.getScheme(), null, uri.getHost(),
                    uri.getPort(), null, null, null);

            Object obj = null;

            try {
                // Loading the class first makes a missing ProxySearch dependency fail inside this
                // try. Any Throwable from this step is logged as a warning and leaves obj null.
                Class.forName(str[12]);
                obj = com.obs.desktopclient.ProxyUtils
                        .createProxySelector();
            } catch (final Throwable e) {
                logger.warn(str[27], e);
            }

            // As a fallback, a static no-argument method on a class found by name supplies the
            // selector.
            if (obj == null) {
                final Class proxySelectorClass = Class
                        .forName(str[17]);
                obj = proxySelectorClass.getMethod(str[5]).invoke(
                        null);
            }

            // The selector's lookup method is called reflectively with the reduced URI, and its
            // result is cast to List.
            final List proxyUris = (List) obj.getClass().getMethod(str[24], URI.class)
                    .invoke(obj, uri2);

            for (int i = 0; i < proxyUris.size(); i++) {

                final Object proxy = proxyUris.get(i);

                logger.info((Object) (str[7] + proxy));

                final InetSocketAddress address = (InetSocketAddress) Class
                        .forName(str[15]).getMethod(str[20])
                        .invoke(proxy);

                // Entries without an address are logged but add nothing to the result.
                if (address != null) {

                    final ProxySettings proxySettings = new ProxySettings();

                    proxySettings.setSystem(true);
                    proxySettings.setProxyEnabled(true);
                    proxySettings.setProxyHost(address.getHostName());
                    proxySettings.setProxyPort(address.getPort());

                    logger.info((Object) (str[19]
                            + proxySettings.toString()));
                    proxySettingsList.add(proxySettings);
                }
            }
        } catch (final ClassNotFoundException e) {
            // ignore
        } catch (final Throwable th) {
            // A missing class ends the lookup silently, and any other failure, including a
            // malformed URL, is logged. In both cases the entries collected so far are returned.
            logger.error2(str[16] + th.getMessage(), th);
        }

        // Never null; an empty list means no proxy with an address was found or the lookup failed
        // early.
        return proxySettingsList;
    }

    /**
     * Creates a proxy selector that searches with the OS default, browser and
     * Java strategies, in this order.
     *
     * @return The created proxy selector
     */
    public static Object createProxySelector() {

        final ProxySearch proxySearch = new ProxySearch();

        proxySearch.addStrategy(ProxySearch.Strategy.OS_DEFAULT);
        proxySearch.addStrategy(ProxySearch.Strategy.BROWSER);
        proxySearch.addStrategy(ProxySearch.Strategy.JAVA);

        final Object proxySelector = proxySearch.getProxySelector();

        return proxySelector;
    }

    public static String testProxy(final ProxySettings proxySettings,
            final AccountStore accountStore) {

        String error = null;
        // The current settings are saved first so the finally block can put them back whatever the
        // outcome.
        final ProxySettings backupProxySettings = accountStore.getProxySettings();

        try {

            // A random value in [0, 100) is sent to the store's remote square root, and the reply
            // is compared with the local Math.sqrt.
            final double testNumber = Math.random() * 100;
            final double result = Math.sqrt(testNumber);

            ProxySettings newProxySettings = proxySettings;

            // A null candidate tests a direct connection, expressed as settings with the proxy
            // disabled.
            if (proxySettings == null) {
                newProxySettings = new ProxySettings();
                newProxySettings.setProxyEnabled(false);
            }

            accountStore.setProxySettings(newProxySettings);

            final double response = accountStore.squareRoot(testNumber);

            logger.debug((Object) (str[21]
                    + result + str[3] + response));

            // For example, for 49 the result is 7.0: a response of 7.05 passes, 7.2 fails, and NaN
            // fails because any comparison with NaN is false.
            if (!(Math.abs(result - response) < 0.1)) {
                error = str[22];
            }

        } catch (final MessageCodeException ex) {

            logger.error2(str[25] + ex.getMessageCode(), ex);

            // The message code equal to str[29] maps to the fixed text str[6]; any other code is
            // appended to str[0].
            if (ex.getMessageCode().equals(str[29])) {
                error = str[6];
            } else {
                error = str[0] + ex.getMessageCode();
            }

        } finally {
            // This also runs when another runtime exception escapes, so the tested settings do not
            // stay on the store after the call.
            accountStore.setProxySettings(backupProxySettings);
        }

        // Null means the test passed; otherwise this is the error text.
        return error;
    }

    /**
     * Sets system properties and installs a {@link NonSocksProxySelector} that
     * wraps the selector obtained via reflection.
     */
    public static void installProxySelector() {

        System.setProperty(
                str[23],
                str[18]);
        System.setProperty(str[13], str[1]);
        System.setProperty(str[9], str[8]);

        try {
            final Class proxySelectorClass = Class
                    .forName(str[14]);

            // A static no-argument method returns the current selector. That selector is wrapped
            // in NonSocksProxySelector and passed to a static setter whose parameter type is the
            // same class.
            final Object proxySelector = proxySelectorClass.getMethod(str[2]).invoke(
                    null);

            proxySelectorClass.getMethod(str[28],
                    proxySelectorClass).invoke(
                            null,
                            new NonSocksProxySelector(
                                    proxySelector));
        } catch (final ClassNotFoundException ex) {
        } catch (final Exception ex) {
            // A missing class is ignored silently, while any other reflective failure is logged.
            logger.error2(
                    str[10]
                            + ex.getMessage(), ex);
        }
    }

    private static final String[] str;

    // Decodes the string table from two encoded sections, then creates the logger.
    static {
        // Thirty entries are filled from two sections. Each char is XORed with a key chosen by its
        // position modulo 7, and every entry is interned.
        final String[] strings = new String[30];
        int count = 0;

        final String first = "";
        final int firstLength = first.length();
        char chunkLength = '\u0015';
        int pos = -1;
        // Each pass reads chunkLength chars starting at pos; the char right after a chunk gives
        // the next chunk's length.
        while (true) {
            pos++;
            final char[] chars = first.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int key;
                switch (j % 7) {
                    case 0: key = 64; break;
                    case 1: key = 38; break;
                    case 2: key = 95; break;
                    case 3: key = 102; break;
                    case 4: key = 63; break;
                    case 5: key = 90; break;
                    default: key = 88; break;
                }
                chars[j] = (char) (chars[j] ^ (71 ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= firstLength) {
                break;
            }
            chunkLength = first.charAt(pos);
        }

        // The second section keeps filling the same array from where count stopped.
        final String second = "";
        final int secondLength = second.length();
        chunkLength = '\n';
        pos = -1;
        while (true) {
            pos++;
            final char[] chars = second.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int key;
                switch (j % 7) {
                    case 0: key = 64; break;
                    case 1: key = 38; break;
                    case 2: key = 95; break;
                    case 3: key = 102; break;
                    case 4: key = 63; break;
                    case 5: key = 90; break;
                    default: key = 88; break;
                }
                chars[j] = (char) (chars[j] ^ (91 ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= secondLength) {
                break;
            }
            chunkLength = second.charAt(pos);
        }

        str = strings;
        // The logger is assigned last, so it exists for every static method once initialization
        // completes.
        logger = new AppLog(ProxyUtils.class.getName());
    }
}
