/*
 * Ends the JVM with status 0 on an action event, but only when the owning frame's confirmExit
 * returns true. Otherwise the event has no effect.
 */
package com.obs.desktopclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class ExitListener implements ActionListener
{
    final ClosableFrame owner;
    
    ExitListener(final ClosableFrame frame) {
        super();
        this.owner = frame;
    }
    
    @Override
    public void actionPerformed(final ActionEvent e) {
        if (this.owner.confirmExit()) {
            System.exit(0);
        }
    }
}
