/*
 * Runs AppDirectories.cleanup once, on its own thread, when started.
 */
package com.obs.desktopclient;

final class CleanupThread extends Thread {

	public CleanupThread() {
	}

	public void run() {
		AppDirectories.cleanup();
	}
}
