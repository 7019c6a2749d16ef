/*
 * Stand-in for the token client library's com.wikidsystems.client.WiKIDDomain (not served by any
 * registry; the token service is a sign-in service that is not rebuilt here): one domain a token
 * is registered with. It holds the domain's settings and, once a PIN is set, the token's secret key
 * and a digest of the PIN, which wComms.proc checks.
 */
package com.wikidsystems.client;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class WiKIDDomain {
    private final String _serverCode;
    private final long _deviceID;
    private final int _minPIN;
    private final int _pinLifetime;
    byte[] _offlineKey;
    byte[] _pinDigest;

    WiKIDDomain(String serverCode, long deviceID, int minPIN, int pinLifetime) {
        _serverCode = serverCode;
        _deviceID = deviceID;
        _minPIN = minPIN;
        _pinLifetime = pinLifetime;
    }

    public String getServerCode() {
        return _serverCode;
    }

    public long getDeviceID() {
        return _deviceID;
    }

    /** Null until a PIN has been set. */
    public byte[] getOfflineKey() {
        return _offlineKey;
    }

    public int getMinPIN() {
        return _minPIN;
    }

    /** Seconds a passcode stays valid. */
    public int getPINLifetime() {
        return _pinLifetime;
    }

    byte[] digestPIN(String pin) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(_offlineKey);
        return digest.digest(pin.getBytes(StandardCharsets.UTF_8));
    }
}
