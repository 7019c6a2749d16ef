/*
 * Reset button listener: it clears the owner ProxyPanel's settings, then calls
 * ProxyPanel.access$1400 on it with false, so that call sees null settings.
 */
package com.obs.desktopclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ResetActionListener2 implements ActionListener {
    final ProxyPanel owner;

    ResetActionListener2(ProxyPanel owner) {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent event) {
        this.owner.settings = null;
        ProxyPanel.access$1400(this.owner, false);
    }
}
