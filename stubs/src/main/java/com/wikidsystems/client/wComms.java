/*
 * Stand-in for the token client library's com.wikidsystems.client.wComms (not served by any
 * registry; the token service is a sign-in service that is not rebuilt here). The callers set the
 * server, proxy and SSL context it would talk through; this stand-in contacts no server and
 * computes the passcode on this machine.
 */
package com.wikidsystems.client;

import com.obs.channels.desktop.http.ProxySettings;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

public class wComms {
    public static String host;
    public static int port;
    public static String protocol;
    public static ProxySettings proxy;
    public static SSLContext sslContext;

    /**
     * Returns the passcode of the token's domain for the current lifetime period: six digits from an
     * HMAC of the period under the domain's secret key. Null when the domain has no PIN set or the
     * PIN is wrong.
     */
    public static String proc(char[] pin, TokenConfig config, WiKIDDomain domain) throws GeneralSecurityException {
        WiKIDDomain registered = config.getDomainByCode(domain.getServerCode());
        if (registered == null || registered.getOfflineKey() == null
                || !MessageDigest.isEqual(registered._pinDigest, registered.digestPIN(new String(pin)))) {
            return null;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(registered.getOfflineKey(), "HmacSHA256"));
        long period = System.currentTimeMillis() / 1000 / registered.getPINLifetime();
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(period).array());
        return String.format("%06d", (ByteBuffer.wrap(hash).getInt() & 0x7fffffff) % 1000000);
    }
}
