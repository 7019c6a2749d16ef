/*
 * Captures a server certificate when the object is built, together with its fingerprint, the
 * negotiated cipher suite, a numeric id for that suite and whether the certificate is currently
 * valid.
 */
package com.alvotec;

import java.security.cert.X509Certificate;

public class CertificateInfo {
    private X509Certificate certificate;

    private byte[] fingerprint;

    private boolean valid;

    private String cipherSuite;

    private int cipherSuiteId;

    public CertificateInfo(final X509Certificate peer, final String cipherSuite) throws Exception {
        certificate = peer;
        fingerprint = CertificateUtils.fingerprint(certificate);
        this.cipherSuite = cipherSuite;
        Integer id = CertificateUtils.cipherSuiteIds.get(cipherSuite);
        // Suites missing from CertificateUtils.cipherSuiteIds get id -1.
        if (id == null) {
            id = -1;
        }
        cipherSuiteId = id;
        // Checked once here, so isValid reports validity as of construction, not as of the call.
        valid = CertificateUtils.isCurrentlyValid(certificate);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public byte[] getFingerprint() {
        return fingerprint;
    }

    public boolean isValid() {
        return valid;
    }

    public String getCipherSuite() {
        return cipherSuite;
    }

    public int getCipherSuiteId() {
        return cipherSuiteId;
    }
}
