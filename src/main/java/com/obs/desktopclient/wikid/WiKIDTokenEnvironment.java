/*
 * Supplies WiKIDManager with token file, passphrase, server code and mutual-authentication flag.
 */
package com.obs.desktopclient.wikid;

import java.io.File;

public interface WiKIDTokenEnvironment {
    public File getTokenFile();
    public String getPassphrase();
    public String getServerCode();
    public boolean isMutualAuthenticationEnabled();
}
