/*
 * Tests whether the configured server can be reached over HTTP under a proxy strategy chosen by a
 * command-line operation name. main loads client settings from an encrypted store through
 * loadConfig and installs a JVM-wide Authenticator built from the stored proxy settings. It then
 * opens one HttpURLConnection by one of several routes: default routing, Proxy.NO_PROXY, an
 * explicit HTTP proxy, the first proxy from a wrapped ProxySelector, or system properties set from
 * the stored host and port. fetchContent then drains the response and prints its byte count.
 * Messages, header values, property keys and operation names are all read from the strings table,
 * which the static initializer fills once.
 */
package com.bratalio;

import com.belriza.CryptoUtil;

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

/**
 * Basic java networking test utility.
 *
 */
public class ProxyConnectionTester {

	/**
	 * Fixed slots in this table are read by main, loadConfig and fetchContent, so changing the
	 * order of its entries changes which text each call site uses.
	 */
	private final static String[] strings;

	static {
		// The table has room for 34 entries, and idx keeps counting across both decode passes.
		String[] tmp = new String[34];
		int idx = 0;
		String __encoded= "";
		int chunk="".length();
		char shift = 54;
		int offset = -1;
        // Each round takes the next shift characters after offset and decodes them into one entry.
        // It then reads the following entry's length from the character just past that chunk, and
        // the ++offset in substring skips over that length character. The loop stops once offset
        // reaches chunk, the encoded length.
        while (true) {
	        char[] ch = __encoded.substring(++offset, offset + shift).toCharArray();
	        // Each character is XORed with a key that repeats every 7 positions, combined with
	        // this pass's constant.
	        for (int i = 0, l = ch.length; i < l; ch[i]  = (char) (ch[i] ^ (26 ^ (i % 7 == 0 ? 76 : i % 7 == 1 ? 9 : i % 7 == 2 ? 95 : i % 7 == 3 ? 100 : i % 7 == 4 ? 93 : i % 7 == 5 ? 115 :  5))), i++);
	        // Interning lets equal decoded texts share a single instance.
	        String s = new String(ch).intern();
	        tmp[idx++] = s;
	        offset += shift;
	        if (offset >= chunk) break;
	        shift = __encoded.charAt(offset);
        }
        // The second pass decodes new text with a first length of 39 and a different XOR constant,
        // and appends its entries after the first pass's entries.
        chunk=(__encoded= "")
		.length();
		shift = 39;
		offset = -1;
        while (true) {
	        char[] ch = __encoded.substring(++offset, offset + shift).toCharArray();
	        for (int i = 0, l = ch.length; i < l; ch[i]  = (char) (ch[i] ^ (121 ^ (i % 7 == 0 ? 76 : i % 7 == 1 ? 9 : i % 7 == 2 ? 95 : i % 7 == 3 ? 100 : i % 7 == 4 ? 93 : i % 7 == 5 ? 115 :  5))), i++);
	        String s = new String(ch).intern();
	        tmp[idx++] = s;
	        offset += shift;
	        if (offset >= chunk) break;
	        shift = __encoded.charAt(offset);
        }
        // The field is assigned only after both passes have filled tmp.
        strings = tmp;
	}

	/**
	 * Points the certificate manager at a subdirectory of path and applies its system properties.
	 * It then derives the store key from the backup certificate and opens the encrypted store in
	 * the same directory. setBaseDir runs before the certificate is read, so the key comes from
	 * that directory.
	 */
	private static ClientSettings loadConfig(String path) throws Exception {
        // initialize the config store so that we can load our current settings
        File baseDir = new File(path, strings[3]);
        CertificateManager certMgr = new CertificateManager(false);
        certMgr.setBaseDir(baseDir);
        certMgr.applySystemProperties();
        byte[] pwd = CryptoUtil.deriveKey(certMgr.getBackupCertificate());
        EncryptedConfigStore configStore = new EncryptedConfigStore(false);
        configStore.setDir(baseDir);
        configStore.load(pwd, null);

        return configStore.getData();
	}

	private static void fetchContent(HttpURLConnection conn) throws Exception {
		InputStream inStrm = null;

		try {
			// disable caching
			try {
        		conn.setDefaultUseCaches(false);
		        conn.setUseCaches(false);
            } catch (Exception e) {throw wrap(e);}
        	// This bounds only the connect phase, and no read timeout is set here.
        	conn.setConnectTimeout(30000); // 30 seconds
        	conn.setRequestProperty(strings[2], strings[22]);
        	conn.setRequestMethod(strings[8]);
            conn.setDoOutput(true);

        	// getInputStream sends the request. It throws if connecting fails or the server
        	// returns an error status, and that exception reaches main's handler.
        	inStrm = conn.getInputStream();

        	byte[] _buffer = new byte[16128];
        	int length = 0;
        	int bytes;
			// The response body is discarded: the buffer is reused and only the total byte count
			// is kept.
			while ((bytes = inStrm.read(_buffer)) != -1) {
				length += bytes;
			}

			System.out.println(strings[27] + length +
				strings[17]);
		} finally {
			// Disconnecting in finally releases the connection even when reading fails. Close
			// errors are swallowed so they cannot replace the original exception.
			conn.disconnect();
			if (inStrm != null) {
				try {
					inStrm.close();
				} catch (Exception x) {
					// ignore
				}
			}
		}
	}

	public static void main(String[] args) {
        // Exactly two arguments are required, the operation name and the base path. Any other
        // count prints a message and exits with status 0.
        if (args.length != 2) {
			System.out.println(strings[21]);

			System.exit(0);
		}

		// These properties are set before any configuration is loaded or connection opened.
		System.setProperty(strings[23], strings[29]);
		System.setProperty(strings[20], strings[13]);
		System.setProperty(strings[10], strings[4]);

		try {
            String operation = args[0];
            ClientSettings settings = loadConfig(args[1]);
            URL url = new URL(settings.getServerUrl() + strings[12]);
            HttpURLConnection conn = null;

			// proxy credentials
			ProxySettings proxyCredentials = settings.getCredentials();
			// Proxy authentication is switched on in the loaded settings before they are handed to
			// ProxyAuthenticator, which becomes the default for every later connection in the JVM.
			proxyCredentials.setProxyAuthenticationEnabled(true);
			Authenticator.setDefault(new ProxyAuthenticator(
				proxyCredentials));

			// Matching ignores case. An operation that matches no branch leaves conn null, so the
			// settings are printed but no request is made.
			if (strings[24].equalsIgnoreCase(operation)) {
				System.out.println(strings[33]);

				conn = (HttpURLConnection) url.openConnection();
			} else if (strings[6].equalsIgnoreCase(operation)) {
				System.out.println(strings[14]);

				conn = (HttpURLConnection)
					url.openConnection(Proxy.NO_PROXY);
			} else if (strings[15].equalsIgnoreCase(operation)) {
				System.out.println(strings[28]);

				// If the settings have the proxy disabled, conn stays null and nothing is fetched.
				if (proxyCredentials.isProxyEnabled()) {
					conn = (HttpURLConnection) url.openConnection(
						Proxy.NO_PROXY);
				} else {
					System.out.println(strings[5]);
				}
			} else if (strings[31].equalsIgnoreCase(operation)) {
				System.out.println(strings[32]);

				if (proxyCredentials.isProxyEnabled()) {
					InetSocketAddress sa = new InetSocketAddress(
						proxyCredentials.getProxyHost(),
						proxyCredentials.getProxyPort());

					conn = (HttpURLConnection) url.openConnection(
						new Proxy(Proxy.Type.HTTP, sa));
				} else {
					System.out.println(strings[9]);
				}
			} else if (strings[11].equalsIgnoreCase(operation)) {
				System.out.println(strings[25]);

				// Wraps the current default selector and installs the wrapper as the JVM-wide
				// default, so later selection also goes through it.
				ProxySelector.setDefault(new LoggingProxySelector(
                	ProxySelector.getDefault()));

				List proxyList = ProxySelector.getDefault().select(
					new URI(url.toExternalForm()));

				try {
                    for (Iterator i = proxyList.iterator(); i.hasNext();) {
	                    System.out.println(strings[26] + i.next());
                    }
                } catch (Exception e) {throw wrap(e);}

				// Only the first proxy in the selected list is used for the connection.
				conn = (HttpURLConnection) url.openConnection((Proxy)
					proxyList.iterator().next());
			} else if (strings[18].equalsIgnoreCase(operation)) {
				System.out.println(strings[0]);

				if (proxyCredentials.isProxyEnabled()) {
					// Both pairs of properties receive the same stored host and port, and they are
					// set just before the connection is opened through default routing.
					System.setProperty(strings[16],
						proxyCredentials.getProxyHost());
					System.setProperty(strings[1],
						proxyCredentials.getProxyHost());
					System.setProperty(strings[30],
						String.valueOf(proxyCredentials.getProxyPort()));
					System.setProperty(strings[19],
						String.valueOf(proxyCredentials.getProxyPort()));

					conn = (HttpURLConnection) url.openConnection();
				} else {
					System.out.println(strings[9]);
				}
			}

			try {
                // The settings are printed whether or not a connection was opened.
                System.out.println(strings[7] + proxyCredentials.toString());

				if (conn != null) {
					fetchContent(conn);
				}
            } catch (Exception e) {throw wrap(e);}
		} catch (Exception x) {
			// Any failure, including one from loadConfig, is reported on stderr, and main then
			// returns normally.
			System.err.println(x.getMessage());
			x.printStackTrace();
		}
	}

	/**
	 * Returns the same exception unchanged, so throwing its result keeps the original type and
	 * stack trace.
	 */
	private static Exception wrap(Exception e) {
		return e;
	}
}
