/*
 * JNA stdcall binding for the Windows SetProcessDpiAwareness call, which reports its outcome as an
 * HRESULT.
 */
package com.obs.desktopclient;

import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;

interface DpiAwarenessLibrary extends StdCallLibrary {
	public WinNT.HRESULT SetProcessDpiAwareness(final int dpiAwareness);
}
