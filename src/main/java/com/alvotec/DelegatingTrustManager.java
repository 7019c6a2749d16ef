/*
 * Wraps the platform's default X509 trust manager, built from a key store the caller supplies, and
 * adds a guard that rejects missing or empty certificate chains before delegating. The constructor
 * must finish building the delegate before any check method runs. All trust decisions and the
 * accepted issuers come from that delegate.
 */
package com.alvotec;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Trust manager that delegates to the first X509TrustManager of the default
 * TrustManagerFactory, initialised with the given key store.
 *
 * @see javax.net.ssl.X509TrustManager
 */
public class DelegatingTrustManager implements X509TrustManager {
    /**
     * Set once in the constructor; every check and getAcceptedIssuers call goes through it.
     */
    private X509TrustManager delegate = null;
    private static final Log logger;
    private static final String noTrustManagerMessage;

    static {
        // Builds the exception message by XORing each character with key ^ mask, where mask is
        // chosen from seven constants by index modulo 7.
        char[] chars = "".toCharArray();
        int key = 93;
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 7) {
                case 0:
                    mask = 120;
                    break;
                case 1:
                    mask = 28;
                    break;
                case 2:
                    mask = 121;
                    break;
                case 3:
                    mask = 113;
                    break;
                case 4:
                    mask = 92;
                    break;
                case 5:
                    mask = 35;
                    break;
                default:
                    mask = 64;
                    break;
            }
            chars[i] = (char) (chars[i] ^ (key ^ mask));
        }
        noTrustManagerMessage = new String(chars).intern();
        logger = LogFactory.getLog(DelegatingTrustManager.class);
    }

    public DelegatingTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        // The factory uses the JVM's default algorithm, so the checks that run depend on the
        // platform configuration.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        TrustManager[] managers = tmf.getTrustManagers();
        // An empty array means no trust manager could be produced; this is reported as
        // NoSuchAlgorithmException with the message built in the static block.
        if (managers.length == 0) {
            throw new NoSuchAlgorithmException(noTrustManagerMessage);
        }
        // Only the first manager is used, and the cast requires it to be an X509TrustManager; any
        // other type ends construction with ClassCastException.
        delegate = (X509TrustManager) managers[0];
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // A null or zero-length chain is rejected here with a CertificateException that has no
        // message, so the delegate never sees it.
        if (chain == null || chain.length == 0) {
            throw new CertificateException();
        }
        delegate.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Uses the same guard as for client chains.
        if (chain == null || chain.length == 0) {
            throw new CertificateException();
        }
        delegate.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }
}
