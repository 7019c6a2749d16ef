package com;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager whose checks never throw, so it accepts any client or server chain, and which
 * returns null as its accepted issuers.
 */
final class TrustAllManager implements X509TrustManager {
    
    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
    }
    public void checkClientTrusted(X509Certificate[] certs, String authType) {
    }	    
    public void checkServerTrusted(X509Certificate[] certs, String authType) {
    }
}
