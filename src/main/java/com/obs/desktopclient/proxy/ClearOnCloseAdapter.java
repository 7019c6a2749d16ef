/*
 * When its ProxyAuthDialog begins closing, clears the username and password fields and marks the
 * dialog cancelled through ProxyAuthDialog's static helpers.
 */
package com.obs.desktopclient.proxy;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class ClearOnCloseAdapter extends WindowAdapter
{
    final ProxyAuthDialog owner;
    
    ClearOnCloseAdapter(final ProxyAuthDialog dialog) {
        super();
        this.owner = dialog;
    }
    
    @Override
    public void windowClosing(final WindowEvent e) {
        ProxyAuthDialog.usernameField(this.owner).setText("");
        ProxyAuthDialog.passwordField(this.owner).setText("");
        ProxyAuthDialog.setCancelled(this.owner, true);
    }
}
