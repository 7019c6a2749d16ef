/*
 * Connects to a host over SSL with a trust manager that accepts any server chain, takes the first
 * certificate the server presents, and turns its encoded bytes into a Base64 digest string.
 * fetchCertificate only fixes the port at 443, and fingerprintHost chains fetching and
 * fingerprinting. A static block fills the strings table that supplies the property, protocol,
 * request and digest names, and Java class initialization runs it before any method here. Failures
 * in fetching or fingerprinting print a stack trace and yield null.
 */
package com;

import com.sun.net.ssl.internal.ssl.Provider;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.bouncycastle.util.encoders.Base64;

/**
 * Fetches the SSL certificate of a server and computes certificate fingerprints.
 */
public class CertificateUtil {
	public static final boolean DEBUG = false;
	/**
	 * Opens an SSL socket to the specified host on port 443 and returns the
	 * first certificate the server presents.
	 */
	public static Certificate fetchCertificate(String host) {
		return CertificateUtil.fetchCertificateOnPort(host, 443);
	}
	/**
	 * Opens an SSL socket to the specified host on the specified port and
	 * returns the first certificate the server presents.
	 */
	public static Certificate fetchCertificateOnPort(String host, int port) {
		Certificate certificate = null;
		String originalHost = host;
		try {
			// When strings[0] occurs after the first character, everything up to three characters
			// past its start is dropped; for a match at index 4 the host becomes the text from
			// index 7 on.
			int index = host.indexOf(strings[0]);
			if (index > 0) {
				host = host.substring(index + 3);
				index = host.indexOf("");
				if (index > 0) {
					host = host.substring(0, index);
				} else {
					index = host.indexOf("");
					if (index > 0) {
						host = host.substring(0, index);
					}
				}
			}
		} catch (Exception e) {
			// fall back to the host as given
			host = originalHost;
		}
		Socket socket = null;
		// A trust manager whose checks never throw lets the handshake finish even when the server
		// chain would not validate, so its certificate can still be read.
		TrustAllManager m = new TrustAllManager();
		TrustManager[] trustManagers = new TrustManager[] { m };
		try {
			// Registers the provider again on every call; Security.addProvider leaves an already
			// installed provider in place and returns -1.
			Security.addProvider(new Provider());
			// This sets a JVM-wide system property, so it affects every later SSL use in the
			// process, not just this socket.
			System.setProperty(strings[2],
					strings[1]);
			
			SSLContext sc = SSLContext.getInstance(strings[5]);
			// With null key managers no client certificate is configured, and the custom trust
			// manager replaces default validation.
			sc.init(null, trustManagers, new java.security.SecureRandom());
			SocketFactory sf = sc.getSocketFactory();
			socket = sf.createSocket(host, port);
			OutputStream os = socket.getOutputStream();
			PrintWriter writer = new PrintWriter(os);
			// Writing and flushing forces the handshake if it has not run yet.
			writer.print(strings[3]);
			writer.flush();
			writer.close();
			SSLSocket sslSocket = (SSLSocket) socket;
			SSLSession s = sslSocket.getSession();
			// Index 0 of the peer chain is the server's own certificate, and the rest of the chain
			// is ignored.
			certificate = s.getPeerCertificates()[0];
			socket.close();
			// Nulling the reference tells the finally block the socket is already closed.
			socket = null;
		} catch (SSLPeerUnverifiedException pue) {
			pue.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the socket only on the failure path, and errors while closing are ignored.
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (Exception ex) {
			}
		}
		return certificate;
	}
	/**
	 * Returns null when the fetch failed, because certificateFingerprint returns null for a null
	 * certificate.
	 */
	public static String fingerprintHost(String host) throws Throwable {
		return certificateFingerprint(fetchCertificate(host));
	}
	public static String certificateFingerprint(Certificate certificate)
			throws Throwable {
		String result = null;
		try {
			// A null certificate yields null without printing anything.
			if (certificate == null) {
				return result;
			}
			byte[] data = certificate.getEncoded();
			new String(data);
			MessageDigest digester = MessageDigest
					.getInstance(strings[4]);
			digester.update(data, 0, data.length);
			byte[] fp = digester.digest();
			// An n-byte digest encodes to 4 × ceil(n/3) Base64 characters; a 32-byte digest gives
			// 44.
			result = new String(Base64.encode(fp));
		} catch (Throwable t) {
			t.printStackTrace();
			result = null;
		}
		return result;
	}
    /**
     * Six entries from the static block below; the methods above use indexes 0 to 5.
     */
    private static final String[] strings;
	/**
	 * Set to a one-element array when the class loads and replaceable through the public
	 * accessors.
	 */
	private static int[] state;
	static {
		String[] table = new String[6];
		int index = 0;
		setState(new int[1]);
		int chunk = 3;
		int offset = -1;
		// Each char of the literal is XORed with 97 ^ key[i % 7]. The first chunk is 3 chars, and
		// every later chunk is preceded by one char giving its length: with offset starting at -1,
		// the first chunk spans 0–2, the length char sits at 3, and the next chunk starts at 4.
		BLOCK_0: while (true) {
			++offset;
			final String group = "".substring(offset, offset+chunk);
			final char[] data = group.toCharArray();
			for (int i=0; data.length>i; ++i)
				data[i] ^= (char)(97 ^ (new int[]{102,105,126,65,68,95,47}[i%7]));
			table[index++] = new String(data).intern();
			// Once the first literal is used up, a second pass walks the other literal the same
			// way, with a first chunk of 4 and 43 in place of 97.
			if ((offset+=chunk) >= "".length()) {
				offset = -1;
				chunk = 4;
				BLOCK_1: while (true) {
					++offset;
					final String group2 = "".substring(offset, offset+chunk);
					final char[] data2 = group2.toCharArray();
					for (int j=0; data2.length>j; ++j)
						data2[j] ^= (char)(43 ^ (new int[]{102,105,126,65,68,95,47}[j%7]));
					table[index++] = new String(data2).intern();
					if ((offset+=chunk) >= "".length())
						break BLOCK_1;
					else {
						// each following chunk starts with its own length
						chunk = "".charAt(offset);
						continue BLOCK_1;
					}
				}
				// Assigned only after both passes, so the final field is written once with all six
				// entries.
				strings = table;
				break BLOCK_0;
			} else {
				// each following chunk starts with its own length
				chunk = "".charAt(offset);
				continue;
			}
		}
	}

	/**
	 * Stores the caller's array itself, so later changes to it are visible through getState.
	 */
	public static void setState(int[] state) {
		CertificateUtil.state = state;
	}

	public static int[] getState() {
		return state;
	}
}
