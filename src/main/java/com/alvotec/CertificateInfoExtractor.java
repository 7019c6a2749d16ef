/*
 * Builds a CertificateInfo from the first certificate of an HTTPS server chain and the
 * connection's cipher suite, returning null for non-HTTPS connections or an empty chain.
 */
package com.alvotec;

import java.net.HttpURLConnection;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;

final class CertificateInfoExtractor implements ResponseChecker<CertificateInfo> {
    @Override
    public CertificateInfo check(final HttpURLConnection urlConn) throws Exception {
        // check only HTTPS-connections
        CertificateInfo res = null;
        if (urlConn != null && (urlConn instanceof HttpsURLConnection)) {
            final HttpsURLConnection conn = (HttpsURLConnection) urlConn;
            final Certificate[] chain = conn.getServerCertificates();
            if (chain != null && chain.length != 0) {
                // Index 0 is the peer's own certificate; a certificate that is not X.509 throws
                // ClassCastException.
                final X509Certificate peer = (X509Certificate) chain[0];
                res = new CertificateInfo(peer, conn.getCipherSuite());
            }
        }
        return res;
    }
}
