package com.obs.desktopclient.wikid;

import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.utils.Logger;
import com.wikidsystems.client.wComms;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Implementation of token environment for the OBS Desktop DesktopClient
 */
public class WiKIDDesktopTokenEnvironment implements WiKIDTokenEnvironment {
    /* Reference to the desktop client */
    private DesktopClient _client;

    private static Logger LOG = new Logger(WiKIDDesktopTokenEnvironment.class.getName());
    
    
    /**
     * Creates a token environment given the OBS desktop client
     * 
     * @param client Reference to the OBS desktop client
     */
    public WiKIDDesktopTokenEnvironment(DesktopClient client) {
        _client = client;
        
        Preferences preferences = client.getPreferences();
        
        // Prime the Wikid network classes with a copy of the url we're using
        try {
            URL serverUrl = new URL(preferences.getServerUrl());
            wComms.host = serverUrl.getHost();
            wComms.port = serverUrl.getPort();
            wComms.protocol = serverUrl.getProtocol();
            wComms.proxy = preferences.getProxySettings();
            wComms.sslContext = client.getCertificateManager().getSSLContext();
        } catch (MalformedURLException ex) { // to bad we cant do much w/o a url
            LOG.error("Error in parsing authorization url: " + ex.getMessage(), ex);
        }
    }
    
    /**
     * Determines if mutual authentication is enabled in this environment.
     * 
     * @return true if mutual authentication is enabled; false if it's not
     */
    public boolean isMutualAuthenticationEnabled() {
        // Boolean.valueOf is true only for "true", ignoring case. A missing property defaults to
        // false.
        return Boolean.valueOf(_client.getBrandingManager().getProperty("WIKID_MUTUAL_AUTHENTICATION",
                "false"));
    }

    /**
     * Gets the token file used to store local WiKID token. It does not have
     * to exist. This instance uses the users configuration directory, and the file
     * name is .~wkd.
     * 
     * @return Non null local token file
     */
    public File getTokenFile() {
        // The file sits in the configuration directory and need not exist yet.
        return new File(_client.getConfigurationDirectory(), ".~wkd");
    }

    /**
     * Gets the passphrase.
     * 
     * @return The passphrase, or an arbitrary value.
     * @see WiKIDTokenEnvironment#getPassphrase()
     */
    public String getPassphrase() {
        try {
            // The passphrase comes from the principal certificate's serial number, so a different
            // certificate yields a different passphrase. Any failure falls back to the fixed
            // string below.
            return _client.getCertificateManager().getPrincipalCertificate().getSerialNumber().toString();
        } catch (Exception e) {
            LOG.error("Error loading principal certificate, using default passphrase");
            return "boguspassphrase";
        }
    }

    /**
     * Gets the local server code from preferences
     * 
     * @return The server code
     * @see WiKIDTokenEnvironment#getServerCode()
     */
    public String getServerCode() {
        return _client.getPreferences().getWikidServerCode();
    }
}
