/*
 * Callbacks for a VirtualKBD: observe receives it, and onClose reports its closing.
 */
package com.obs.desktopclient.ui;

public interface VirtualKBDObserver {

	public abstract void observe(VirtualKBD virtualKBD);

	public void onClose(VirtualKBD virtualKBD);
}
