/*
 * Returns the server certificate chain of an HTTPS connection, or null for a null or plain-HTTP
 * connection.
 */
package com.alvotec;

import java.net.HttpURLConnection;
import java.security.cert.Certificate;

import javax.net.ssl.HttpsURLConnection;

final class CertificateChainExtractor implements ResponseChecker<Certificate[]> {
    @Override
    public Certificate[] check(final HttpURLConnection urlConn) throws Exception {
        // check only HTTPS-connections
        Certificate[] chain;
        if (urlConn != null && (urlConn instanceof HttpsURLConnection)) {
            // Needs an established connection, otherwise getServerCertificates throws
            // IllegalStateException.
            chain = ((HttpsURLConnection) urlConn).getServerCertificates();
        } else {
            chain = null;
        }
        return chain;
    }
}
