/*
 * Opens HTTP and HTTPS connections through optional proxy settings, downloads response bodies, and
 * probes HTTPS servers for their certificate chain, negotiated cipher suite, key strength and
 * extended-validation status. Connection setup goes through openConnection, which picks a proxy
 * path by runtime version, turns off caching, sets fixed headers and wraps the SSL socket factory.
 * The probing methods run through withOpenHttpConnection, which connects, hands the live
 * connection to a callback, then disconnects and force-closes every socket the wrapper recorded.
 * Proxy choice and authentication are applied as JVM-wide state (system properties and the default
 * Authenticator), so each call can change what other connections in the process use. Cipher
 * strength comes from a static name-to-bits table, and EV status comes from comparing certificate
 * policy OIDs against a static list built through internal JDK classes.
 */
package com.obs.utils;

import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.proxy.ProxyAuthenticator;
import com.obs.desktopclient.utils.Environment;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Common HTTP utilities
 * 
 */
public final class HttpUtils {
	
	/**
	 * Reads the whole response body of an already configured connection into one string using
	 * FileUtils. Opening the input stream is what sends the request, so any HTTP or I/O failure
	 * surfaces as the IOException from this method.
	 */
	public static String doDownload(HttpURLConnection http) throws IOException {
		InputStream is = null;
		
		try {
			is = http.getInputStream();
			return FileUtils.readStreamAsString(is);
		} finally {
			// The stream is null when getInputStream itself threw, so only a stream that was
			// actually opened gets closed. Errors from close are swallowed so they cannot hide the
			// original exception or the result.
			if (is != null)
				try { is.close(); } catch (Exception e) { }
			
			// Disconnect runs on both success and failure, so the connection cannot be reused
			// after this method returns.
			http.disconnect();
		}
	}
	
	/**
	 * Initializes a HTTP connection object
	 * @param url URL to connect to
	 * @param proxySettings Proxy settings or null if no proxy set
	 * @return {@link HttpURLConnection} object
	 * @throws IOException On connection failure
	 */
	public static HttpURLConnection openConnection(URL url, ProxySettings proxySettings) throws IOException {
		// A null SSL context makes the three-argument overload wrap the connection's own default
		// SSL socket factory.
		return openConnection(url, proxySettings, null);
	}
	
	/**
	 * Initializes a HTTP or HTTPS connection object
	 * @param url URL to connect to
	 * @param proxySettings Proxy settings or null if no proxy set
	 * @param sslContext SSL context
	 * @return {@link HttpURLConnection} object
	 * @throws IOException On connection failure
	 */
	public static HttpURLConnection openConnection(URL url, ProxySettings proxySettings, SSLContext sslContext) throws IOException {
		HttpURLConnection connection = null;
		
		// A reported runtime version of at least 15000 takes the reflective java.net.Proxy path.
		// Anything lower takes the path that sets global proxy system properties.
		if (Environment.getJavaVersion() >= 15000) {
			connection = getJava15Connection(url, proxySettings);
		} else {
			connection = getJava14Connection(url, proxySettings);
		}
		
		// defaultUseCaches is a process-wide default in URLConnection, so this also disables
		// caching for connections opened later elsewhere. The next line disables it for this
		// connection only.
		connection.setDefaultUseCaches(false);
		connection.setUseCaches(false);
		
		if (connection instanceof HttpsURLConnection) {
			((HttpsURLConnection)connection).setHostnameVerifier(new HostnameVerifier() {
				public boolean verify(String hostname, SSLSession session) {
					return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
				}
			});
			
			HttpsURLConnection https = (HttpsURLConnection)connection;
			
			// A supplied context provides the socket factory; otherwise the factory the connection
			// already carries is wrapped. Either way, every socket it creates is recorded by
			// SSLSocketFactoryWrapper.
			if (sslContext != null) {
				SSLSocketFactoryWrapper factory = new SSLSocketFactoryWrapper(sslContext.getSocketFactory());
				https.setSSLSocketFactory(factory);
			} else {
				SSLSocketFactoryWrapper factory = new SSLSocketFactoryWrapper(https.getSSLSocketFactory());
				https.setSSLSocketFactory(factory);
			}
		}
		
		// Asks the server to close the TCP connection after one response instead of keeping it
		// alive for reuse.
		connection.setRequestProperty("Connection", "close");
		
		// Every connection opened here sends this fixed User-Agent value, whatever the caller's
		// environment.
		connection.setRequestProperty("User-Agent", 
			"Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.0)");
		
		return connection;
	}
	
	/**
	 * Returns the SSL certificate chain for a SSL site
	 * @param url Site to determine certificate for
	 * @param proxySettings Proxy settings or null if direct connection
	 * @return X509 certificate chain
	 * @throws Exception On any error
	 */
	public static Certificate[] getCertificate(String url, ProxySettings proxySettings) throws Exception {
		// Uses the connection's default SSL socket factory, because no SSL context is passed.
		return getCertificate(url, proxySettings, null);
	}
	
	/**
	 * Returns the SSL certificate chain for a SSL site
	 * @param url Site to determine certificate for
	 * @param proxySettings Proxy settings or null if direct connection
	 * @param sslContext SSL context
	 * @return X509 certificate chain
	 * @throws Exception On any error
	 */
	public static Certificate[] getCertificate(String url, ProxySettings proxySettings, SSLContext sslContext) throws Exception {
		// Connects, then reads the peer chain from the live connection. A URL whose protocol does
		// not start with "http" yields null, and a plain HTTP URL also yields null, because only
		// HttpsURLConnection has server certificates.
		return withOpenHttpConnection(new URL(url), proxySettings, sslContext, new HttpConnectionCallback<Certificate[]>() {
			public Certificate[] run(HttpURLConnection openConnection) throws Exception {
				if (openConnection != null && openConnection instanceof HttpsURLConnection) {
					return ((HttpsURLConnection)openConnection).getServerCertificates();
				} else {
					return null;
				}
			}});
	}
	
	/**
	 * Complete information about a SSL certificate
	 */
	public static class CertificateInfo {
		/**
		 * X.509 certificate this info describes; the cipher suite recorded with it was negotiated
		 * on the same connection.
		 */
		private X509Certificate _certificate;
		/**
		 * MD5 fingerprint of the certificate's encoded form, computed once in the constructor
		 * through getCertificateHash.
		 */
		private byte[] _hash;
		private boolean _isEV;
		private String _cipherSuite;
		/**
		 * Key strength in bits looked up from CIPHER_SUITES, or -1 when the suite name is not in
		 * the table.
		 */
		private int _cipherStrength;
		
		/**
		 * Computes the hash, strength and EV flag eagerly. A failure in hashing or in the
		 * reflective EV check makes the constructor throw instead of leaving fields unset.
		 */
		public CertificateInfo(X509Certificate certificate, String cipherSuite) throws Exception {
			_certificate = certificate;
			_hash = HttpUtils.getCertificateHash(_certificate);
			_cipherSuite = cipherSuite;
			
			// The table holds boxed Integers. An unknown name such as "TLS_AES_128_GCM_SHA256",
			// which is not among the keys, returns null and becomes -1 on the next lines.
			Integer strength = (Integer)CIPHER_SUITES.get(cipherSuite);
			
			if (strength == null) {
				strength = -1;
			}
			
			_cipherStrength = strength;
			// isEVCertificate needs the certificate to be an instance of the JDK's internal
			// certificate class; any other X509Certificate implementation makes this throw.
			_isEV = isEVCertificate(_certificate);
		}
		
		public X509Certificate getCertificate() {
			return _certificate;
		}
		public byte[] getCertificateHash() {
			return _hash;
		}
		public boolean isEV() {
			return _isEV;
		}
		public String getCipherSuite() {
			return _cipherSuite;
		}
		public int getCipherStrength() {
			return _cipherStrength;
		}
	}

	/**
	 * Returns information about the server certificate of a SSL site
	 * @param url Site to determine certificate for
	 * @param proxySettings Proxy settings or null if direct connection
	 * @return Certificate information, or null if not available
	 * @throws Exception On any error
	 */
	public static CertificateInfo getCertificateInfo(String url, ProxySettings proxySettings) throws Exception {
		// Passes a null SSL context, so the connection's default SSL socket factory is wrapped and
		// used.
		return getCertificateInfo(url, proxySettings, null);
	}
	
	/**
	 * Returns information about the server certificate of a SSL site
	 * @param url Site to determine certificate for
	 * @param proxySettings Proxy settings or null if direct connection
	 * @param sslContext SSL context
	 * @return Certificate information, or null if not available
	 * @throws Exception On any error
	 */
	public static CertificateInfo getCertificateInfo(String url, ProxySettings proxySettings, SSLContext sslContext) throws Exception {
		// Runs the extraction while the connection is open, because the cipher suite and peer
		// certificates can only be read from a completed handshake.
		return withOpenHttpConnection(new URL(url), proxySettings, sslContext, new HttpConnectionCallback<CertificateInfo>() {
			public CertificateInfo run(HttpURLConnection openConnection) throws Exception {
				if (openConnection != null && openConnection instanceof HttpsURLConnection) {
					HttpsURLConnection https = (HttpsURLConnection)openConnection;
					Certificate[] certificates = https.getServerCertificates();
					
					// An empty or missing chain yields null rather than an exception, so callers
					// must handle a null result as well as thrown errors.
					if (certificates == null || certificates.length == 0)
						return null;
					
					// Index 0 of getServerCertificates is the peer's own certificate, with any
					// issuer certificates after it. The cast throws ClassCastException for a
					// non-X.509 certificate.
					X509Certificate certificate = (X509Certificate)certificates[0];
					return new CertificateInfo(certificate, https.getCipherSuite());
					
				} else {
					return null;
				}
			}});
	}
	
	/**
	 * Checks if a connection to the given URL can be opened
	 * @param url URL to connect to
	 * @param proxySettings Proxy settings or null if direct connection
	 * @return true if a connection was opened, otherwise false
	 * @throws Exception On any error
	 */
	public static boolean checkTcpConnection(String url, ProxySettings proxySettings) throws Exception {
		// Same probe with the connection's default SSL socket factory.
		return checkTcpConnection(url, proxySettings, null);
	}
	
	/**
	 * Checks if a connection to the given URL can be opened
	 * @param url URL to connect to
	 * @param proxySettings Proxy settings or null if direct connection
	 * @param sslContext SSL context
	 * @return true if a connection was opened, otherwise false
	 * @throws Exception On any error
	 */
	public static boolean checkTcpConnection(String url, ProxySettings proxySettings, SSLContext sslContext) throws Exception {
		// The callback runs only after connect() returned, so a connection failure surfaces as a
		// thrown exception rather than false. A URL whose protocol does not start with "http"
		// gives false without any network access.
		return withOpenHttpConnection(new URL(url), proxySettings, sslContext, new HttpConnectionCallback<Boolean>() {
			public Boolean run(HttpURLConnection openConnection) throws Exception {
				return openConnection != null;
			}}).booleanValue();
	}
	
	/**
	 * Generates a hash over a certificate
	 * @param cert Certificate to hash
	 * @return Hash bytes
	 * @throws Exception On any error
	 */
	public static byte[] getCertificateHash(Certificate cert) throws Exception {
		// The fingerprint algorithm is MD5 over the DER encoding from getEncoded. Any change here
		// changes every stored hash compared against CertificateInfo.getCertificateHash.
		return DigestUtils.generateFingerprint(cert.getEncoded(), "MD5");
	}
	
    /**
     * The OIDs are built through the internal sun.security.util.ObjectIdentifier (its factory "of",
     * so the JVM must export that package to this code) so that equals() matches the identifiers
     * that isEVCertificate pulls out of the certificate. If that class or method is missing, this initializer throws and HttpUtils fails to load, making every
     * method here unusable, not just the EV check.
     */
    private static Object[] EV_POLICIES;
    static {
    	try {
	    	EV_POLICIES = new Object[] {
	    			Class.forName("sun.security.util.ObjectIdentifier").getMethod("of", new Class[] { String.class }).invoke(null, new Object[] { "2.16.840.1.113733.1.7.23.6" }),
	    			Class.forName("sun.security.util.ObjectIdentifier").getMethod("of", new Class[] { String.class }).invoke(null, new Object[] { "1.3.6.1.4.1.14370.1.6" }),
	    			Class.forName("sun.security.util.ObjectIdentifier").getMethod("of", new Class[] { String.class }).invoke(null, new Object[] { "2.16.840.1.113733.1.7.48.1" })
	    	};
    	} catch (Exception e) {
    		// The caught exception is not attached, so only this fixed message reaches the
    		// ExceptionInInitializerError the JVM raises for a failed static initializer.
    		throw new IllegalStateException("Invalid OIDs");
    	}
    }
    
	/**
	 * Determines if a certificate is extended validation.
	 * @param cert X.509 to check
	 * @return true if EV certificate, otherwise false
	 * @throws Exception On any error (if certificate is not of type {@link X509Certificate} or internal error
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static boolean isEVCertificate(Certificate cert) throws Exception {
		// Calls an internal accessor by name on the certificate object. An instance of another
		// class makes invoke throw IllegalArgumentException, which propagates.
		Object ext = Class.forName("sun.security.x509.X509CertImpl").getMethod("getCertificatePoliciesExtension").invoke(cert);

		// No certificate-policies extension means no policy OID can match, so the certificate is
		// treated as non-EV.
		if (ext == null)
			return false;

		// Reads the "policies" attribute, a list of policy-information objects, through the
		// extension's generic get accessor.
		List policies = (List)Class.forName("sun.security.x509.CertificatePoliciesExtension").getMethod("get", String.class).invoke(ext, "policies");

		// Each policy entry is unwrapped in two reflective steps, from policy information to
		// policy id and then to the OID object, so it can be compared with EV_POLICIES.
		for (Object info : policies) {
			Object cpid = Class.forName("sun.security.x509.PolicyInformation").getMethod("getPolicyIdentifier").invoke(info);
			Object id = Class.forName("sun.security.x509.CertificatePolicyId").getMethod("getIdentifier").invoke(cpid);

			// A match on any one policy against any listed OID is enough; equals compares the
			// internal ObjectIdentifier values, not strings.
			for (Object oid : EV_POLICIES) {
				if (oid.equals(id))
					return true;
			}
		}
		// Reached when no policy OID matches, including when the list is empty.
		return false;
	}
	
	/**
	 * Configures proxying through JVM-wide system properties and the default Authenticator before
	 * opening, so the settings also apply to every later connection in the process until changed
	 * again.
	 */
	private static HttpURLConnection getJava14Connection(URL url, ProxySettings proxySettings) throws IOException {
		if (proxySettings != null && proxySettings.isProxyEnabled()) {
			// The same host and port are set for both http and https, so both schemes go through
			// one proxy.
			System.setProperty("http.proxyHost", proxySettings.getProxyHost());
			System.setProperty("https.proxyHost", proxySettings.getProxyHost());
			System.setProperty("http.proxyPort", String.valueOf(proxySettings.getProxyPort()));
			System.setProperty("https.proxyPort", String.valueOf(proxySettings.getProxyPort()));
			
			// Installs an authenticator built from the settings, for proxy authentication
			// challenges; it replaces whatever default was installed before.
			Authenticator.setDefault(new ProxyAuthenticator(proxySettings));
		} else {
			// Removing the properties returns both schemes to direct connections for the whole
			// JVM; a null settings object lands here as well.
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("https.proxyHost");
			System.getProperties().remove("http.proxyPort");
			System.getProperties().remove("https.proxyPort");
			
			// Replaces any earlier proxy authenticator with one that always answers user "none"
			// and an empty password, so credentials from a previous proxy configuration are not
			// offered again.
			Authenticator.setDefault(new java.net.Authenticator() {
			    @Override
				protected PasswordAuthentication getPasswordAuthentication() {
			        return new PasswordAuthentication("none", new char[]{});
			    }
			});
		}
		
		// Opening reads the system properties set above, so they must be in place before this
		// call.
		return (HttpURLConnection)url.openConnection();
	}
	
	@SuppressWarnings("unchecked")
	private static HttpURLConnection getJava15Connection(URL url, ProxySettings proxySettings) throws IOException {
		// With no settings at all, the connection is opened with the JVM's current defaults, and
		// neither the proxy nor the Authenticator is touched. Disabled settings instead force
		// NO_PROXY below.
		if (proxySettings == null) {
			return (HttpURLConnection)url.openConnection();
		}
		
		Object proxy = null;
		
		try {
			// java.net.Proxy and URL.openConnection(Proxy) are reached by reflection. Any
			// reflective failure is caught below and rethrown as an IOException.
			Class proxyClass = Class.forName("java.net.Proxy");
			
			if (proxySettings != null && proxySettings.isProxyEnabled()) {
				InetSocketAddress isa = new InetSocketAddress(proxySettings.getProxyHost(), proxySettings.getProxyPort());
				
				Class proxyTypeClass = Class.forName("java.net.Proxy$Type");
				// Looks up the Proxy(Proxy.Type, SocketAddress) constructor.
				Constructor ctor = proxyClass.getConstructor(new Class[] { proxyTypeClass, SocketAddress.class });
				
				// Reads the static HTTP constant of Proxy.Type, so both http and https URLs use an
				// HTTP proxy at the configured host and port.
				Object httpProxyType = proxyTypeClass.getField("HTTP").get(null);
				proxy = ctor.newInstance(new Object[] { httpProxyType, isa } );
				
				// The default Authenticator is JVM-wide, so this also affects connections opened
				// elsewhere in the process.
				java.net.Authenticator.setDefault(new ProxyAuthenticator(proxySettings));
			} else {
				// NO_PROXY makes this one connection direct, whatever the JVM-wide proxy
				// properties say.
				proxy = proxyClass.getField("NO_PROXY").get(null);
				
				java.net.Authenticator.setDefault(new java.net.Authenticator() {
				    @Override
					protected PasswordAuthentication getPasswordAuthentication() {
				        return new PasswordAuthentication("none", new char[]{});
				    }
				});
			}
			
			// The proxy-taking overload bypasses any default ProxySelector for this connection.
			Method openConnection = URL.class.getMethod("openConnection", new Class[] { proxyClass });
			
			return (HttpURLConnection)openConnection.invoke(url, new Object[] { proxy });
		} catch (Exception ex) {
			// The full exception goes to the log, but the thrown IOException carries only its
			// message, with no cause attached.
			LOG.error("Reflection error creating Java 1.5 proxy: " + ex.getMessage(), ex);
			throw new IOException(ex.getMessage());
		}
	}
	
	/**
	 * Verifies if HTTP URL is accessible, HTTPS: Server certificates can be requested
	 * @param <T> Return type of the callback
	 * @param urlObject URL to connect to - both HTTP and HTTPS are supported
	 * @param proxySettings Proxy settings or null
	 * @param callback Callback to be run if the connection could be openened
	 * @return Value returned from callback
	 * @throws Exception If callback throws any exception
	 */
	private static <T> T withOpenHttpConnection(URL urlObject, ProxySettings proxySettings, SSLContext sslContext, HttpConnectionCallback<T> callback) throws Exception {
		// Both http and https pass this test; any other protocol skips networking and gives the
		// callback null.
		if (urlObject.getProtocol().startsWith("http")) {
			// The two-argument overload already wraps the SSL factory, and the block below then
			// wraps the chosen factory again. The outer wrapper is the one kept in the local
			// factory variable for cleanup.
			HttpURLConnection http = openConnection(urlObject, proxySettings);
			// Neither request input nor output is wanted: the probe needs only the connection or
			// handshake, not a response body.
			http.setDoInput(false);
			http.setDoOutput(false);
			
			if (http instanceof HttpsURLConnection) {
				HttpsURLConnection https = (HttpsURLConnection)http;
				
				SSLSocketFactoryWrapper factory;
				
				// A given context's factory takes priority over the connection's current factory,
				// exactly as in openConnection.
				if (sslContext != null) {
					factory = new SSLSocketFactoryWrapper(sslContext.getSocketFactory());
					https.setSSLSocketFactory(factory);
				} else {
					factory = new SSLSocketFactoryWrapper(https.getSSLSocketFactory());
					https.setSSLSocketFactory(factory);
				}
				
				// connect() performs the TCP connect and, for HTTPS, the TLS handshake, so
				// certificates and the cipher suite are readable when the callback runs.
				try {
					https.connect();
					return callback.run(https);
				} finally {
					// Cleanup failures are swallowed so that the callback's result or exception is
					// what reaches the caller.
					try { https.disconnect(); } catch (Throwable t) { }
					// Force-closes every socket this wrapper created, including any the connection
					// layer might still hold after disconnect.
					try { factory.ensureAllSocketsClosed(); } catch (Throwable t) { }
				}
			} else {
				// Plain HTTP has no factory to clean up, so only disconnect runs afterwards.
				try {
					http.connect();
					return callback.run(http);
				} finally {
					try { http.disconnect(); } catch (Throwable t) { }
				}
			}
		} else {
			// Lets each callback choose its own answer for non-HTTP URLs: null for the certificate
			// probes, false for the TCP check.
			return callback.run(null);
		}
	}
	
	
	/**
	 * Delegates socket creation to another SSLSocketFactory and keeps a reference to every socket
	 * created, so ensureAllSocketsClosed can later shut them down together.
	 */
	public final static class SSLSocketFactoryWrapper extends SSLSocketFactory {
        private final SSLSocketFactory delegate;
        /**
         * Grows with every created socket and is never cleared, so a wrapper is meant for one
         * probe. LinkedList is unsynchronized, so concurrent socket creation on one wrapper is not
         * coordinated.
         */
        private LinkedList<Socket> sockets = new LinkedList<Socket>();

        public SSLSocketFactoryWrapper(SSLSocketFactory delegate) {
            this.delegate = delegate;
        }

        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        /**
         * Layered creation records both the underlying socket s and the SSL socket on top of it,
         * so cleanup closes both layers even when autoClose is false.
         */
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            sockets.add(s);
            return hook(delegate.createSocket(s, host, port, autoClose));
        }

        public Socket createSocket() throws IOException {
            return hook(delegate.createSocket());
        }

        public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
            return hook(delegate.createSocket(host, port));
        }

        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
            return hook(delegate.createSocket(host, port, localHost, localPort));
        }

        public Socket createSocket(InetAddress host, int port) throws IOException {
            return hook(delegate.createSocket(host, port));
        }

        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return hook(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Records the socket and returns it unchanged; each createSocket overload routes its
         * result through here.
         */
        private Socket hook(Socket s) {
            sockets.add(s);
            return s;
        }
        
        /**
         * For each recorded socket it shuts down input, then output, then closes it. Each step
         * swallows its own error, so one already closed or unconnected socket does not stop the
         * rest.
         */
        public void ensureAllSocketsClosed() {
        	for (Socket socket : sockets) {
        		try { socket.shutdownInput(); } catch (Throwable t) { } 
        		try { socket.shutdownOutput(); } catch (Throwable t) { } 
        		try { socket.close(); } catch (Throwable t) { } 
        	}
        }
        
        /**
         * Equality is identity, so two wrappers around the same delegate are never equal, and
         * hashCode below matches that.
         */
        public boolean equals(Object obj) {
        	return this == obj;
        }
        
        public int hashCode() {
        	return System.identityHashCode(this);
        }
    }
	
	/**
	 * Work to run on an open connection inside withOpenHttpConnection; it receives null when the
	 * URL protocol is not HTTP-based.
	 */
	private interface HttpConnectionCallback<T> {
		T run(HttpURLConnection connection) throws Exception;
	}
	
	/**
	 * Maps a cipher-suite name to its key strength in bits. Raw Map with autoboxed Integer values;
	 * a key put twice keeps only its last value.
	 */
	private static Map CIPHER_SUITES = new HashMap();
	/**
	 * Used only by the reflective proxy path to record failures before they are rethrown.
	 */
	private static Logger LOG = new Logger(HttpUtils.class.getName());
	
	static {
		// Static initializers run in textual order, so this table is filled only after EV_POLICIES
		// was built successfully.
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384", 256);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384", 256);
		CIPHER_SUITES.put("TLS_RSA_WITH_AES_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384", 256);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384", 256);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_RSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_RSA_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_RSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("SSL_RSA_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_RSA_WITH_RC4_128_MD5", 128);
		// A zero entry records a suite name with no encryption strength, so it is stored as 0
		// instead of falling back to -1 for unknown.
		CIPHER_SUITES.put("TLS_EMPTY_RENEGOTIATION_INFO_SCSV", 0);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_AES_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_ECDH_anon_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDH_anon_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDH_anon_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("SSL_DH_anon_WITH_RC4_128_MD5", 128);
		CIPHER_SUITES.put("TLS_ECDH_anon_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 0);
		CIPHER_SUITES.put("TLS_RSA_WITH_NULL_SHA256", 0);
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("SSL_RSA_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("TLS_ECDH_anon_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("SSL_RSA_WITH_NULL_MD5", 0);
		CIPHER_SUITES.put("SSL_RSA_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DHE_RSA_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DHE_DSS_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DH_anon_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 40);
		CIPHER_SUITES.put("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", 40);
		CIPHER_SUITES.put("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("TLS_KRB5_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_KRB5_WITH_RC4_128_MD5", 128);
		CIPHER_SUITES.put("TLS_KRB5_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_KRB5_WITH_3DES_EDE_CBC_MD5", 168);
		CIPHER_SUITES.put("TLS_KRB5_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("TLS_KRB5_WITH_DES_CBC_MD5", 56);
		CIPHER_SUITES.put("TLS_KRB5_EXPORT_WITH_RC4_40_SHA", 40);
		CIPHER_SUITES.put("TLS_KRB5_EXPORT_WITH_RC4_40_MD5", 40);
		CIPHER_SUITES.put("TLS_KRB5_EXPORT_WITH_DES_CBC_40_SHA", 40);
		CIPHER_SUITES.put("TLS_KRB5_EXPORT_WITH_DES_CBC_40_MD5", 40);
		CIPHER_SUITES.put("SSL_RSA_EXPORT_WITH_RC2_CBC_40_MD5", 40);
		CIPHER_SUITES.put("SSL_RSA_WITH_IDEA_CBC_SHA", 128);
		CIPHER_SUITES.put("SSL_DH_DSS_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("SSL_DH_DSS_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DH_DSS_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_DH_RSA_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("SSL_DH_RSA_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DH_RSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_FORTEZZA_DMS_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("SSL_FORTEZZA_DMS_WITH_FORTEZZA_CBC_SHA", 80);
		CIPHER_SUITES.put("SSL_RSA_EXPORT1024_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DHE_DSS_EXPORT1024_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_RSA_EXPORT1024_WITH_RC4_56_SHA", 56);
		CIPHER_SUITES.put("SSL_DHE_DSS_EXPORT1024_WITH_RC4_56_SHA", 56);
		CIPHER_SUITES.put("SSL_DHE_DSS_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("NETSCAPE_RSA_FIPS_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("NETSCAPE_RSA_FIPS_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_RSA_FIPS_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_RSA_FIPS_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_KRB5_WITH_IDEA_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_KRB5_WITH_IDEA_CBC_MD5", 128);
		CIPHER_SUITES.put("TLS_KRB5_EXPORT_WITH_RC2_CBC_40_SHA", 40);
		CIPHER_SUITES.put("TLS_KRB5_EXPORT_WITH_RC2_CBC_40_MD5", 40);
		CIPHER_SUITES.put("TLS_RSA_WITH_SEED_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_SEED_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_SEED_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_SEED_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_SEED_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_SEED_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_PSK_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_PSK_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_PSK_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_PSK_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_PSK_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_AES_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_AES_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_RSA_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_RSA_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_PSK_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_PSK_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_PSK_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_PSK_WITH_AES_256_CBC_SHA384", 256);
		CIPHER_SUITES.put("TLS_PSK_WITH_NULL_SHA256", 0);
		CIPHER_SUITES.put("TLS_PSK_WITH_NULL_SHA384", 0);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_AES_256_CBC_SHA384", 256);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_NULL_SHA256", 0);
		CIPHER_SUITES.put("TLS_DHE_PSK_WITH_NULL_SHA384", 0);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_AES_256_CBC_SHA384", 256);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_NULL_SHA256", 0);
		CIPHER_SUITES.put("TLS_RSA_PSK_WITH_NULL_SHA384", 0);
		CIPHER_SUITES.put("TLS_RSA_WITH_CAMELLIA_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_RSA_WITH_CAMELLIA_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_RSA_WITH_CAMELLIA_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_CAMELLIA_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_CAMELLIA_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_CAMELLIA_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_CAMELLIA_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_CAMELLIA_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_RSA_WITH_CAMELLIA_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_DH_DSS_WITH_CAMELLIA_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_DH_RSA_WITH_CAMELLIA_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_CAMELLIA_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_CAMELLIA_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_CAMELLIA_256_CBC_SHA256", 256);
		CIPHER_SUITES.put("TLS_SRP_SHA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_SRP_SHA_RSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_SRP_SHA_DSS_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_SRP_SHA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_SRP_SHA_RSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_SRP_SHA_DSS_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_SRP_SHA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_SRP_SHA_RSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_SRP_SHA_DSS_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384", 256);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256", 128);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384", 256);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_NULL_SHA256", 0);
		CIPHER_SUITES.put("TLS_ECDHE_PSK_WITH_NULL_SHA384", 0);
		CIPHER_SUITES.put("TLS_RSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_RSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_RSA_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DHE_DSS_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_AES_128_CBC_SHA", 128);
		CIPHER_SUITES.put("TLS_DH_anon_WITH_AES_256_CBC_SHA", 256);
		CIPHER_SUITES.put("SSL_RSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_RSA_WITH_RC4_128_MD5", 128);
		CIPHER_SUITES.put("SSL_RSA_WITH_RC4_128_SHA", 128);
		CIPHER_SUITES.put("SSL_RSA_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DHE_RSA_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DHE_DSS_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_RSA_EXPORT_WITH_RC4_40_MD5", 40);
		CIPHER_SUITES.put("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("SSL_DHE_RSA_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("SSL_DHE_DSS_EXPORT_WITH_DES40_CBC_SHA", 40);
		CIPHER_SUITES.put("SSL_RSA_WITH_NULL_MD5", 0);
		CIPHER_SUITES.put("SSL_RSA_WITH_NULL_SHA", 0);
		CIPHER_SUITES.put("SSL_DH_anon_WITH_RC4_128_MD5", 128);
		CIPHER_SUITES.put("SSL_DH_anon_WITH_3DES_EDE_CBC_SHA", 168);
		CIPHER_SUITES.put("SSL_DH_anon_WITH_DES_CBC_SHA", 56);
		CIPHER_SUITES.put("SSL_DH_anon_EXPORT_WITH_RC4_40_MD5", 40);
		CIPHER_SUITES.put("SSL_DH_anon_EXPORT_WITH_DES40_CBC_SHA", 40);
	}
	
	/**
	 * Private constructor; every member is static.
	 */
	private HttpUtils() {
		// Cannot be instantiated
	}
	
	/**
	 * Command-line probe: takes a URL as the first argument, makes a direct connection and prints
	 * suite, strength and EV flag.
	 */
	public static void main(String[] args) {
		try {
			// A missing argument or a null result (for example a non-HTTPS URL) throws inside the
			// try, and the catch prints it.
			CertificateInfo cert = getCertificateInfo(args[0], null);
			
			System.out.println("Suite: " + cert.getCipherSuite());
			// A negative strength is the -1 set in CertificateInfo for suites missing from the
			// table, shown as "Unknown".
			System.out.println("Strength: " + (cert.getCipherStrength() < 0 ? "Unknown" : cert.getCipherStrength()));
			System.out.println("Is EV: " + cert.isEV());
		} catch (Exception e) {
			System.err.println(e.getMessage());
			e.printStackTrace();
		}
		// The exit status is 0 whether the probe succeeded or failed.
		System.exit(0);
	}

	/**
	 * Checks if HTTPS URL is used
	 * @param url Url to determine protocol
	 * @return true if HTTPS url, otherwise http (or invalid) false
	 */
	public static boolean isHttps(String url) {
		return url.matches("^https.*");
	}
}
