/*
 * Command-line connectivity check that takes a mode name and a base directory. It loads an account
 * from a subdirectory of the base directory, builds the server URL and installs a global proxy
 * authenticator from the account's proxy settings. It then opens an HTTP connection using the
 * proxy approach the mode selects: default, direct, explicit HTTP proxy, a filtered ProxySelector,
 * or JVM proxy system properties. If a connection was opened, drainResponse reads the whole reply
 * and prints its byte count. Every message, property name and header comes from the strings table
 * filled in the static block.
 */
package com.obs.desktopclient;

import com.alvotec.Cipher2;

import java.io.File;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.Iterator;
import java.util.List;

public class ProxyChecker
{
    private static final String[] strings;
    
    // Decodes the two packed string tables; each chunk is prefixed by the length of the next one.
    static {
        // The first loop starts with a 12-character chunk and mixes the key with 99, and the
        // second starts at 22 characters with 19. Together they fill consecutive slots of the
        // 34-entry table. Trace: i goes from -1 to 0, substring(0, 12) is decoded, i becomes 12,
        // the character at 12 gives the next length n, and the next ++i moves to 13 so the length
        // character is skipped.
        final String[] table = new String[34];
        final int[] key = { 42, 77, 30, 82, 61, 2, 49 };
        int count = 0;
        final String s = "";
        final int length = s.length();
        int n = 12;
        int i = -1;
        while (true) {
            ++i;
            final char[] charArray = s.substring(i, i + n).toCharArray();
            for (int j = 0; j < charArray.length; ++j) {
                charArray[j] ^= (char)(99 ^ key[j % 7]);
            }
            table[count++] = new String(charArray).intern();
            if ((i += n) >= length) {
                break;
            }
            n = s.charAt(i);
        }
        final String s2 = "";
        final int length2 = s2.length();
        n = 22;
        int k = -1;
        while (true) {
            ++k;
            final char[] charArray2 = s2.substring(k, k + n).toCharArray();
            for (int l = 0; l < charArray2.length; ++l) {
                charArray2[l] ^= (char)(19 ^ key[l % 7]);
            }
            table[count++] = new String(charArray2).intern();
            if ((k += n) >= length2) {
                break;
            }
            n = s2.charAt(k);
        }
        strings = table;
    }
    
    private static Account loadAccount(final String s) throws Exception {
        // The certificate and settings files live in a fixed-named subdirectory of the directory
        // given as the second argument.
        final File directory = new File(s, ProxyChecker.strings[29]);
        final CertificateManager certificateManager = new CertificateManager(false);
        certificateManager.setDirectory(directory);
        certificateManager.configureSystemProperties();
        // The secondary certificate is decoded and written into the settings file, and the
        // connection details are then read back from that file as the Account.
        final byte[] b = Cipher2.decode(certificateManager.getSecondaryCertificate());
        final SettingsFile settingsFile = new SettingsFile(false);
        settingsFile.setBaseDir(directory);
        settingsFile.write(b, null);
        return settingsFile.getConnection();
    }
    
    private static void drainResponse(final HttpURLConnection httpURLConnection) throws Exception {
        InputStream inputStream = null;
        try {
            try {
                // setDefaultUseCaches changes the default for every later URLConnection in this
                // JVM, not just this one.
                httpURLConnection.setDefaultUseCaches(false);
                httpURLConnection.setUseCaches(false);
            }
            catch (Exception ex) {
                throw wrapException(ex);
            }
            // Only connecting is time-limited to 30 seconds; no read timeout is set.
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setRequestProperty(ProxyChecker.strings[12], ProxyChecker.strings[14]);
            httpURLConnection.setRequestMethod(ProxyChecker.strings[23]);
            httpURLConnection.setDoOutput(true);
            inputStream = httpURLConnection.getInputStream();
            final byte[] array = new byte[16128];
            int n = 0;
            int n2;
            // The response body is thrown away and only the total byte count is kept for the
            // printed summary.
            while ((n2 = inputStream.read(array)) != -1) {
                n = n + n2;
            }
            System.out.println(ProxyChecker.strings[30] + n + ProxyChecker.strings[7]);
        }
        finally {
            // The finally block always disconnects, and it closes the stream only if one was
            // obtained, ignoring any close failure so that it cannot hide the original exception.
            httpURLConnection.disconnect();
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ex2) {}
            }
        }
    }
    
    public static void main(final String[] array) {
        try {
            // Exactly two arguments are required; otherwise usage is printed and the JVM exits
            // with status 0.
            if (array.length != 2) {
                System.out.println(ProxyChecker.strings[24]);
                System.exit(0);
            }
        }
        catch (Exception ex) {
            throw rethrowUnchecked(wrapException(ex));
        }
        // These properties are set before any connection is opened, so they apply to every
        // connection in this run.
        System.setProperty(ProxyChecker.strings[3], ProxyChecker.strings[2]);
        System.setProperty(ProxyChecker.strings[32], ProxyChecker.strings[20]);
        System.setProperty(ProxyChecker.strings[18], ProxyChecker.strings[9]);
        try {
            final String s = array[0];
            final Account loadAccount = loadAccount(array[1]);
            final URL url = new URL(loadAccount.getServerUrl() + ProxyChecker.strings[21]);
            HttpURLConnection httpURLConnection = null;
            final ProxySettings proxySettings = loadAccount.getProxySettings();
            // Authentication is forced on before the settings are handed to the authenticator, so
            // proxy credential prompts get an answer in every mode.
            proxySettings.setProxyAuthenticationEnabled(true);
            Authenticator.setDefault(new ProxyAuthenticator(proxySettings));
            // Mode names match case-insensitively. This mode uses openConnection with no argument,
            // so the JVM's own proxy configuration decides the route.
            if (ProxyChecker.strings[19].equalsIgnoreCase(s)) {
                System.out.println(ProxyChecker.strings[4]);
                httpURLConnection = (HttpURLConnection)url.openConnection();
            }
            else if (ProxyChecker.strings[26].equalsIgnoreCase(s)) {
                System.out.println(ProxyChecker.strings[22]);
                // Proxy.NO_PROXY sends the request straight to the server and bypasses all proxy
                // configuration.
                httpURLConnection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
            }
            else {
                try {
                    if (ProxyChecker.strings[13].equalsIgnoreCase(s)) {
                        System.out.println(ProxyChecker.strings[25]);
                        // This mode also connects directly, but only when the account has a proxy
                        // enabled. Otherwise the connection stays null and nothing is sent.
                        if (proxySettings.isProxyEnabled()) {
                            httpURLConnection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
                        }
                        else {
                            System.out.println(ProxyChecker.strings[11]);
                        }
                    }
                    else if (ProxyChecker.strings[5].equalsIgnoreCase(s)) {
                        System.out.println(ProxyChecker.strings[16]);
                        if (proxySettings.isProxyEnabled()) {
                            final InetSocketAddress inetSocketAddress2 = new InetSocketAddress(proxySettings.getProxyHost(), proxySettings.getProxyPort());
                            // This uses the account's own host and port as an explicit HTTP proxy,
                            // independent of system properties and the selector.
                            httpURLConnection = (HttpURLConnection)url.openConnection(new Proxy(Proxy.Type.HTTP, inetSocketAddress2));
                        }
                        else {
                            System.out.println(ProxyChecker.strings[10]);
                        }
                    }
                    else if (ProxyChecker.strings[0].equalsIgnoreCase(s)) {
                        System.out.println(ProxyChecker.strings[8]);
                        // The current default selector is wrapped and installed globally. Every
                        // candidate it returns for the URL is printed, and the first candidate is
                        // used.
                        ProxySelector.setDefault(new NonSocksProxySelector(ProxySelector.getDefault()));
                        final List select = ProxySelector.getDefault().select(new URI(url.toExternalForm()));
                        final Iterator<Proxy> iterator = select.iterator();
                        while (iterator.hasNext()) {
                            System.out.println(ProxyChecker.strings[17] + iterator.next());
                        }
                        httpURLConnection = (HttpURLConnection)url.openConnection((Proxy)select.iterator().next());
                    }
                    else if (ProxyChecker.strings[27].equalsIgnoreCase(s)) {
                        System.out.println(ProxyChecker.strings[28]);
                        if (proxySettings.isProxyEnabled()) {
                            // These four properties are set from the account's host and port, and
                            // then a plain openConnection lets the JVM's property-based proxy
                            // lookup apply them.
                            System.setProperty(ProxyChecker.strings[31], proxySettings.getProxyHost());
                            System.setProperty(ProxyChecker.strings[15], proxySettings.getProxyHost());
                            System.setProperty(ProxyChecker.strings[1], String.valueOf(proxySettings.getProxyPort()));
                            System.setProperty(ProxyChecker.strings[6], String.valueOf(proxySettings.getProxyPort()));
                            httpURLConnection = (HttpURLConnection)url.openConnection();
                        }
                        else {
                            System.out.println(ProxyChecker.strings[10]);
                        }
                    }
                }
                catch (Exception ex2) {
                    throw wrapException(ex2);
                }
            }
            // An unknown mode, or a mode that found no enabled proxy, reaches here with a null
            // connection, so only the settings are printed.
            try {
                System.out.println(ProxyChecker.strings[33] + proxySettings.toString());
                if (httpURLConnection != null) {
                    drainResponse(httpURLConnection);
                }
            }
            catch (Exception ex3) {
                throw wrapException(ex3);
            }
        }
        catch (Exception ex4) {
            System.err.println(ex4.getMessage());
            ex4.printStackTrace();
        }
    }
    
    /**
     * The argument is returned unchanged, so each throw wrapException(ex) rethrows the original
     * exception.
     */
    private static Exception wrapException(final Exception ex) {
        return ex;
    }
    
    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(final Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so the compiler asks for no throws
        // clause. The declared return type lets callers write throw for flow analysis even though
        // the method never returns.
        throw (T)thrown;
    }
}
