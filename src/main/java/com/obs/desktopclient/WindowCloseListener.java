/*
 * When the window is closing, exits the JVM only if the owner's confirmExit returns true;
 * otherwise it does nothing.
 */
package com.obs.desktopclient;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class WindowCloseListener extends WindowAdapter {

	final AppContext owner;

	WindowCloseListener(AppContext context) {
		owner = context;

	}

	@Override
	public void windowClosing(WindowEvent event) {
		if (owner.confirmExit()) {
			System.exit(0);
		}
	}
}
