/*
 * Wraps one WiKID token and one of its domains for the desktop client. The constructor tries to
 * load an existing token file, generateToken creates and saves a new one, and registerToken sets
 * the PIN and saves. generatePasskey then turns a PIN into a passcode through wComms. _token and
 * _domain are the state every method reads: both start null, _domain is only assigned right after
 * _token, and deleteToken clears both. File location, passphrase and server code all come from the
 * WiKIDTokenEnvironment given at construction. testConnection repeats the generate steps on a
 * throwaway file.
 */
package com.obs.desktopclient.wikid;

import com.obs.utils.DigestUtils;
import com.obs.utils.Logger;
import com.wikidsystems.client.WiKIDDomain;
import com.wikidsystems.client.WiKIDToken;
import com.wikidsystems.client.wComms;

import java.io.File;
import java.util.UUID;

/**
 * Provides convenience methods for Wikid operations
 *
 */
public class WiKIDManager {
    private WiKIDTokenEnvironment _env;
    /**
     * Null until a token file loads cleanly or generateToken runs; since _domain is only set after
     * this field, a non-null _domain implies a loaded token.
     */
    private WiKIDToken _token;
    private WiKIDDomain _domain;
    private static Logger LOG = new Logger(WiKIDManager.class.getName());

    public WiKIDManager(WiKIDTokenEnvironment env) {
        _env = env;
        File tokenFile = _env.getTokenFile();

        // A missing, unreadable or unwritable file leaves both fields null, so the manager starts
        // unregistered.
        if (tokenFile.exists()) {
            if (!tokenFile.canRead()) {
                LOG.error("Error loading token from existing token file, cannot read. Invalidating token file!");
            } else if (!tokenFile.canWrite()) {
                LOG.error("Error loading token from existing token file, cannot write. Invalidating token file!");
            } else {
                try {
                    _token = WiKIDToken.getToken(getPassphrase(), tokenFile.getAbsolutePath());
                    if (_token == null) {
                        throw new Exception("Got null token, impossible");
                    }
                    _domain = _token.getTokenConfig().getDomainByCode(_env.getServerCode());
                    LOG.debug("Loaded domain: " + (_domain != null ? _domain.getServerCode() : "NULL!"));
                    LOG.debug("Loaded token: " + getTokenID());
                } catch (Exception ex) {
                    LOG.error("Error loading token from existing token file, invalidating token file: " + ex.getMessage());
                    if (!tokenFile.delete()) {
                        LOG.warn("Error deleting token file, going to get stuck in registration!");
                        throw new RuntimeException("Unable to delete invalid WiKID token file: " + tokenFile.getAbsolutePath());
                    }
                }
            }
        }
    }

    /**
     * True only when server code, token, token config, the domain for that code and its offline
     * key are all present.
     */
    public boolean isWikidRegistered() {
        boolean ret = false;
        ret = (_env.getServerCode() != null && _token != null &&
                WiKIDToken.hasConfig() && _domain != null &&
                _domain.getOfflineKey() != null);
        return ret;
    }

    public String getTokenID() {
        if (_domain != null && _domain.getServerCode() != null) {
            // Reads the device ID back from the token config by the domain's server code, relying
            // on _token being set whenever _domain is.
            return Long.toString(_token.getTokenConfig().getDomainByCode(_domain.getServerCode()).getDeviceID());
        } else {
            return "NULL!";
        }
    }

    /**
     * Replaces _token, saves its config under the derived passphrase, then fetches the domain;
     * because the save comes first, a null domain throws after the file is already written.
     */
    public void generateToken() throws Exception {
        LOG.info("Generating new token");
        File tokenFile = _env.getTokenFile();
        
        _token = WiKIDToken.getToken(getPassphrase(), tokenFile.getAbsolutePath());

        _token.getTokenConfig().save(tokenFile.getAbsolutePath(), getPassphrase());
        _domain = _token.getDomainConfig(_env.getServerCode());

        if (_domain == null) {
            throw new Exception("Could not contact authentication server");
        }
        LOG.debug("Got domain: " + (_domain != null ? _domain.getServerCode() : "NULL!"));
    }

    public void testConnection() throws Exception {
        LOG.info("Testing token authentication server connection");
        // Uses a new temporary file so the real token file is not touched by the test.
        File tokenFile = File.createTempFile(UUID.randomUUID().toString(), null);
        try {
            WiKIDToken tkn = WiKIDToken.getToken(getPassphrase(), tokenFile.getAbsolutePath());
            tkn.getTokenConfig().save(tokenFile.getAbsolutePath(), getPassphrase());
            WiKIDDomain d = tkn.getDomainConfig(_env.getServerCode());
            if (d == null) {
                throw new Exception("Could not contact authentication server");
            }
            LOG.debug("Got domain: " + (d != null ? d.getServerCode() : "NULL!"));
        } finally {
            tokenFile.delete();    // delete the transient token file
            // reload the original token
            if (_domain != null) {
                tokenFile = _env.getTokenFile();
                _token = WiKIDToken.getToken(getPassphrase(), tokenFile.getAbsolutePath());
                _domain = _token.getTokenConfig().getDomainByCode(_env.getServerCode());
            }
        }
    }

    public void deleteToken() throws Exception {
        // delete the token file, if it exists
        File tokenFile = _env.getTokenFile();
        // A failed delete is only logged; the fields are still cleared, so isWikidRegistered
        // returns false either way.
        if (tokenFile.exists()) {
            if (!tokenFile.delete()) {
                LOG.error("unable to delete: " + tokenFile.getAbsolutePath());
            }
        }
        _token = null;
        _domain = null;
    }

    public String registerToken(String pin) throws Exception {
        // Needs a loaded _domain. Only the length check trims; setDomainPIN gets the pin as
        // passed, and _token.save() persists the result.
        if (pin.trim().length() < _domain.getMinPIN()) {
            throw new Exception("PIN is too short!");
        }
        String registration = _token.setDomainPIN(_domain, pin);
        _token.save();
        return registration;
    }

    public String generatePasskey(String pin) throws Exception {
        // Returns the literal "ERROR" instead of throwing when unregistered, so callers must check
        // the string.
        String ret = "ERROR";
        if (_token == null || _domain == null) {
            LOG.warn("Error generating passcode, not registered");
        } else {
            LOG.debug("Generating passcode");
            ret = wComms.proc(pin.toCharArray(), _token.getTokenConfig(), _domain);
        }
        return ret;
    }

    /**
     * Both this and getMinPINLength need a loaded _domain.
     */
    public int getPasskeyTTL() {
        return _domain.getPINLifetime();
    }

    public int getMinPINLength() {
        return _domain.getMinPIN();
    }

    public boolean isMutualAuthenticationEnabled() {
        return _env.isMutualAuthenticationEnabled();
    }

    /**
     * SHA256 fingerprint of the environment passphrase's default-charset bytes, encoded by
     * DigestUtils; every token load and save uses this derived value.
     */
    private String getPassphrase() {
        return DigestUtils.encodeFingerprint(DigestUtils.generateFingerprint(
                _env.getPassphrase().getBytes(),"SHA256"));
    }
}
