/*
 * Terminates the JVM with exit status 0 whenever its action fires; the stored token client is not
 * consulted.
 */
package com.obs.desktopclient.tokenclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitListener implements ActionListener {
    final TokenClient tokenClient;

    ExitListener(TokenClient tokenClient) {
        this.tokenClient = tokenClient;
    }

    public void actionPerformed(ActionEvent e) {
        System.exit(0);
    }
}
