/*
 * Takes the first trust manager from the platform's default factory, initialised with the given
 * key store, and forwards each of the three trust calls to it. Server chains get an extra first
 * step: the leaf certificate's validity dates are checked before the delegate sees the chain. When
 * the factory yields no trust managers, the constructor throws NoSuchAlgorithmException.
 */
package com.obs.utils;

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

public class EasyX509TrustManager implements X509TrustManager {
    private static final Log log = LogFactory.getLog(EasyX509TrustManager.class);

    private X509TrustManager delegate = null;

    public EasyX509TrustManager(KeyStore ks) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The trust managers are built from this key store's entries.
        tmf.init(ks);

        TrustManager[] tms = tmf.getTrustManagers();
        if (tms.length == 0)
            throw new NoSuchAlgorithmException($(0));

        // Only the first TrustManager is used, and it is assumed to be an X509TrustManager.
        delegate = (X509TrustManager)tms[0];
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client certificates are checked against the trusted certificates of the key store.
        delegate.checkClientTrusted(chain, authType);
    }

    /**
     * Checks the server's certificate chain against the trusted certificates of the key store.
     *
     * @throws java.security.cert.CertificateException
     */
    public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
        // A null or empty chain raises IllegalArgumentException, not CertificateException, so a
        // caller that catches only the latter will not catch it.
        if (chain == null || chain.length == 0)
            throw new IllegalArgumentException("Certificate chain is null or empty");
        // Checks the leaf against the current time, so an expired or not-yet-valid leaf fails with
        // a CertificateException before the delegate runs.
        chain[0].checkValidity();
        delegate.checkServerTrusted(chain, authType);
    }

    /**
     * {@inheritDoc}
     */
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }


    private static final String noTrustManagersMessage;

    static {
        String s = "";
        char chars[] = s.toCharArray();
        int length = chars.length;
        int key = 111;
        for (int k = 0; length > k; k++) {
            chars[k] = (char)(chars[k] ^ (key ^ (k % 7 == 0 ? 53 : k % 7 == 1 ? 117 : k % 7 == 2 ? 78 : k % 7 == 3 ? 16 : k % 7 == 4 ? 42 : k % 7 == 5 ? 90 : 14)));
        }

        noTrustManagersMessage = new String(chars).intern();
    }

    /**
     * Ignores the index and always returns the single message built in the static block.
     */
    private static String $(int index) {
        return noTrustManagersMessage;
    }

}
