/*
 * Runnable that, when run, re-enables the cancel button of the given ProgressTask's dialog.
 */
package com.obs.desktopclient;

class EnableCancelTask implements Runnable {

	final ProgressTask panel;

	EnableCancelTask(final ProgressTask panel) {
		this.panel = panel;
	}

	@Override
	public void run() {
		panel.dialog.getCancelButton().setEnabled(true);
	}
}
