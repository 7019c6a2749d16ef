/*
 * Stand-in for the token client library's com.wikidsystems.client.WiKIDToken (not served by any
 * registry; the token service is a sign-in service that is not rebuilt here). A token is the token
 * file at the path the caller gives, with its domains. Registering a domain contacts no server: the
 * domain is made here for the server code, with a new device id, and setting its PIN makes the
 * secret key that passcodes are computed from.
 */
package com.wikidsystems.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

public class WiKIDToken {
    /** The settings this stand-in gives a new domain: shortest PIN, and seconds a passcode lasts. */
    private static final int MIN_PIN = 4;
    private static final int PIN_LIFETIME = 60;

    private static final SecureRandom RANDOM = new SecureRandom();

    private static TokenConfig _loadedConfig;

    private final TokenConfig _config;
    private final String _path;
    private final String _passphrase;

    private WiKIDToken(TokenConfig config, String path, String passphrase) {
        _config = config;
        _path = path;
        _passphrase = passphrase;
    }

    /** Loads the token file at the path, or starts a new token where the file is missing or empty. */
    public static WiKIDToken getToken(String passphrase, String path) throws IOException {
        WiKIDToken token = new WiKIDToken(TokenConfig.load(path, passphrase), path, passphrase);
        _loadedConfig = token._config;
        return token;
    }

    public static boolean hasConfig() {
        return _loadedConfig != null;
    }

    public TokenConfig getTokenConfig() {
        return _config;
    }

    /** Registers the token with the domain of the server code; null when there is no server code. */
    public WiKIDDomain getDomainConfig(String serverCode) {
        if (serverCode == null || serverCode.trim().length() == 0) {
            return null;
        }
        long deviceID = 100000000000L + Math.floorMod(RANDOM.nextLong(), 900000000000L);
        WiKIDDomain domain = new WiKIDDomain(serverCode, deviceID, MIN_PIN, PIN_LIFETIME);
        _config.addDomain(domain);
        return domain;
    }

    /** Makes the domain's secret key, keeps a digest of the PIN, and returns the registration code. */
    public String setDomainPIN(WiKIDDomain domain, String pin) throws GeneralSecurityException {
        byte[] key = new byte[32];
        RANDOM.nextBytes(key);
        domain._offlineKey = key;
        domain._pinDigest = domain.digestPIN(pin);
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(Long.toString(domain.getDeviceID()).getBytes(StandardCharsets.UTF_8));
        byte[] code = digest.digest(key);
        StringBuilder registration = new StringBuilder();
        for (int i = 0; i < 6; i++) {
            registration.append(String.format("%02X", code[i]));
        }
        return registration.toString();
    }

    public void save() throws IOException {
        _config.save(_path, _passphrase);
    }
}
