/*
 * Exit button listener that ends the JVM with status 0 only when the owner's exitGuard confirms;
 * otherwise the click is ignored.
 */
package com.obs.desktopclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitActionListener2 implements ActionListener {
    final ClientFrame owner;

    ExitActionListener2(ClientFrame owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (this.owner.exitGuard.confirmExit()) {
            System.exit(0);
        }
    }
}
