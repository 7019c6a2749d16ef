/*
 * Opens the options dialog over the token client, filled with the proxy settings read from the
 * preferences connection. Only if the user accepts does it store the chosen settings in that
 * connection, close the preferences, and then hand the same settings to the account store and to
 * the static ServerClient field. An IOException from these steps is logged with its message and
 * skips every step after the one that failed.
 */
package com.obs.desktopclient.tokenclient;

import com.ServerClient;
import com.obs.desktopclient.BrandingConfig;
import com.obs.desktopclient.DataChannel;
import com.obs.desktopclient.ProxySettings;
import com.obs.desktopclient.AccountStore;
import com.obs.desktopclient.OptionsDialog;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

class EditTokenListener implements ActionListener {
    final TokenClient tokenClient;
    final BrandingConfig branding;
    final AccountStore channel;
    final DataChannel prefs;

    EditTokenListener(TokenClient tokenClient, BrandingConfig branding, AccountStore channel, DataChannel prefs) {
        this.tokenClient = tokenClient;
        this.branding = branding;
        this.channel = channel;
        this.prefs = prefs;
    }

    public void actionPerformed(ActionEvent e) {
        OptionsDialog dlg = new OptionsDialog(tokenClient, branding, channel, prefs.getConnection().getProxySettings());
        dlg.setLocationRelativeTo(tokenClient);
        dlg.setVisible(true);

        if(dlg.isAccepted()) {
            try {
                ProxySettings proxySettings = dlg.getSettings();
                prefs.getConnection().put(STRINGS[0], proxySettings);
                // Closing comes before the account store and the static field are updated, so if
                // it throws, both keep their previous proxy settings.
                prefs.close();
                channel.setProxySettings(proxySettings);
                // This is a static field, so the new settings apply process-wide rather than to
                // one client instance; it is assigned last.
                ServerClient.proxySettings = proxySettings;
            }
            catch(IOException exc) {
                TokenClient.logger.d(STRINGS[1] + exc.getMessage(), exc);
            }
        }
    }

    /**
     * The static block below fills this table once. Index 0 is the key under which the proxy
     * settings are stored, and index 1 is the prefix of the failure log message.
     */
    private static final String[] STRINGS;

    // Decodes the obfuscated string table: chunks prefixed by their length, XOR-ed with a rotating key.
    static {
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\r';
        int offset = -1;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
            for (int idx = 0; idx < chars.length; idx++) {
                int key;
                switch (idx % 7) {
                    case 0:
                        key = 23;
                        break;
                    case 1:
                        key = 52;
                        break;
                    case 2:
                        key = 67;
                        break;
                    case 3:
                        key = 33;
                        break;
                    case 4:
                        key = 40;
                        break;
                    case 5:
                        key = 5;
                        break;
                    default:
                        key = 58;
                        break;
                }
                chars[idx] = (char) (chars[idx] ^ (37 ^ key));
            }
            decoded[count++] = new String(chars).intern();
            // The offset moves past the chunk just read. If data remains, the char at that
            // position gives the next chunk's length, and the increment at the top of the loop
            // then steps over that length char.
            if ((offset += chunkLength) < packedLength) {
                chunkLength = packed.charAt(offset);
                continue;
            }
            break;
        }

        STRINGS = decoded;
    }
}
