/*
 * Command-line check of HTTP connectivity to the configured server through several proxy
 * strategies. main reads a command and a root directory, then loadPreferences opens the encrypted
 * preferences under that directory to get the server URL and stored proxy settings. The command
 * decides how the HttpURLConnection is opened, and testConnection then downloads the whole
 * init2.jar response and prints its byte count. System properties, the default Authenticator and,
 * for detect_proxy, the default ProxySelector are JVM-wide, so they are set before any connection
 * opens.
 */
package com.obs.desktopclient.proxy;

import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.utils.EncryptionUtils;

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
 * Simple main class for testing HTTP proxy connections
 *
 */
public class ProxyTester
{

	/**
	 * The order matters: the certificate manager must be initialized before its principal
	 * certificate yields the key, and that key is needed to initialize the preferences manager
	 * that reads the config directory.
	 */
	private static Preferences loadPreferences(String rootDir) throws Exception {
		File configDir = new File(rootDir, "config");

		// get the certificate for encryption
		CertificateManager certificateManager = new CertificateManager(false);
		certificateManager.setDirectory(configDir);
		certificateManager.initialize();
		byte[] encryptionKey = EncryptionUtils.getEncryptionKeyFromCertificate(certificateManager.getPrincipalCertificate());

		// get the encrypted preferences
		FilePreferencesManager manager = new FilePreferencesManager(false);
		manager.setConfigurationDirectory(configDir);
		manager.initialize(encryptionKey, null);
		return manager.getPreferences();
	}
	
	/**
	 * Caching is turned off so each run really reaches the network; the 30000 ms limit covers only
	 * opening the connection, not the reads.
	 */
	private static void testConnection(HttpURLConnection connection) throws Exception {
		InputStream in = null;
		try {
			connection.setDefaultUseCaches(false);
			connection.setUseCaches(false);

			//------------------------------------------------
			// Set timeouts for potential http link error
			//------------------------------------------------
			connection.setConnectTimeout(30000);
			connection.setRequestProperty("Connection", "close");
			connection.setRequestMethod("GET");
			connection.setDoOutput(true);
			in = connection.getInputStream();
			// The buffer is reused and its contents discarded; only chunk sizes are summed, e.g.
			// 40000 bytes may arrive as 16128 + 16128 + 7744.
			byte[] buff = new byte[16128];
			int read = 0;
			int totalRead = 0;
			while ((read = in.read(buff)) != -1) {
				totalRead += read;
			}
			System.out.println("Received init2.jar: Downloaded " + totalRead + " bytes");
		}
		finally {
			// Close errors are swallowed so that an exception from the download, if any, is the
			// one that reaches main.
			connection.disconnect();
			if (in != null) {
				try { 
					in.close(); 
				} 
				catch (Exception e) {}
			}
		}
	}
	
	public static void main(String[] args) {
		// Exactly two arguments are expected, the command and then the root directory; any other
		// count prints usage and exits with status 0.
		if (args.length != 2) {
			System.out.println("USAGE: java com.obs.desktopclient.proxy.ProxyTester");
			System.exit(0);
		}
		
		// These must be set before the first connection; useSystemProxies lets the default
		// ProxySelector consult operating system settings, which affects the plain and
		// detect_proxy paths.
		System.setProperty("http.auth.serializeRequests", "false");
		System.setProperty("sun.net.http.retryPost", "false");
		System.setProperty("java.net.useSystemProxies", "true");
		
		try {
			String command = args[0];
			String rootDir = args[1];
			
			// try to load the default preferences
			Preferences preferences = loadPreferences(rootDir);
			URL url = new URL(preferences.getServerUrl() + "/desktopclient/init2.jar");
			HttpURLConnection connection = null;
			
			ProxySettings proxySettings = preferences.getProxySettings();
			// override
			proxySettings.setProxyAuthenticationEnabled(true);
			
			// Installed as the JVM-wide default before dispatch, so every command path has the
			// same authenticator available when credentials are requested.
			Authenticator.setDefault(new ProxyAuthenticator(proxySettings));
			// Commands match case-insensitively; an unknown command, or a disabled proxy, leaves
			// connection null so only the settings are printed.
			if ("plain".equalsIgnoreCase(command)) {

				System.out.println("Testing plain connection");
				connection = (HttpURLConnection)url.openConnection();
			}
			else if ("no_proxy".equalsIgnoreCase(command)) {
				System.out.println("Testing connection with NO_PROXY");
				connection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
			}
			else if ("direct_proxy".equalsIgnoreCase(command)) {
				System.out.println("Testing connection with DIRECT proxy type");

				if (proxySettings.isProxyEnabled()) {
					connection = (HttpURLConnection)url.openConnection(Proxy.NO_PROXY);
				}
				else {
					System.out.println("No proxy settings configured");
				}
			}
			else if ("http_proxy".equalsIgnoreCase(command)) {
				System.out.println("Testing connection with HTTP proxy type");

				if (proxySettings.isProxyEnabled()) {
					InetSocketAddress isa = new InetSocketAddress(proxySettings.getProxyHost(), proxySettings.getProxyPort());
					Proxy proxy = new Proxy(Proxy.Type.HTTP, isa);
					connection = (HttpURLConnection)url.openConnection(proxy);
				}
				else {
					System.out.println("No proxy settings configured");
				}
			}
			else if ("detect_proxy".equalsIgnoreCase(command)) {
				System.out.println("Testing connection with detected proxy settings");
				
				// The current default selector is wrapped and the wrapper installed; its first
				// returned proxy is used, and an empty list makes next() throw, ending in the
				// catch below.
				ProxySelector.setDefault(new DesktopProxySelector(ProxySelector.getDefault()));
				List proxies = ProxySelector.getDefault().select(new URI(url.toExternalForm()));
				
				Iterator i = proxies.iterator();
				while (i.hasNext()) {
					System.out.println("Detected proxy: " + i.next());
				}
			
				Proxy proxy = (Proxy)proxies.iterator().next();
				connection = (HttpURLConnection)url.openConnection(proxy);
			}
			else if ("system_proxy".equalsIgnoreCase(command)) {
				System.out.println("Testing connection with system property proxy settings");

				if (proxySettings.isProxyEnabled()) {
					// Both http and https properties are set so the argument-less openConnection
					// picks up the proxy whichever scheme the server URL uses.
					System.setProperty("http.proxyHost", proxySettings.getProxyHost());
					System.setProperty("https.proxyHost", proxySettings.getProxyHost());
					System.setProperty("http.proxyPort", String.valueOf(proxySettings.getProxyPort()));
					System.setProperty("https.proxyPort", String.valueOf(proxySettings.getProxyPort()));
					connection = (HttpURLConnection)url.openConnection();
				}
				else {
					System.out.println("No proxy settings configured");
				}

			}
			System.out.println("Proxy Settings: " + proxySettings.toString());
			
			if (connection != null) {
				testConnection(connection);
			}
			
		}
		catch (Exception e) {
			// Every failure, from loading preferences to reading the response, ends here; main
			// then returns normally.
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		
	}
}
