/*
 * Stand-in for the JSSE provider class of old JDKs (no longer in JDK 17, and not served by any
 * registry) that CertificateUtil installs. The JDK's own provider of that name is always
 * installed now, so adding this one leaves the provider list as it is.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider {
    public Provider() {
        super("SunJSSE", "17", "JSSE provider name of old JDKs");
    }
}
