/*
 * Asks Windows, through JNA and the shcore library, to set the process DPI awareness. Every
 * failure goes to standard error instead of being thrown.
 */
package com.obs.desktopclient.utils;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public class WindowsHighDPI {

   public static void fixHighDPI() {
      try {
         ProcessAwarenessUser32 api = (ProcessAwarenessUser32) Native.loadLibrary("shcore",
               ProcessAwarenessUser32.class, W32APIOptions.UNICODE_OPTIONS);
         WinNT.HRESULT hr = api.SetProcessDpiAwareness(0);

         // A null result or any non-zero HRESULT counts as failure, and the message adds the text
         // for the last Windows error code.
         if (hr == null || hr.toNative() == null || hr.longValue() != 0) {
            System.err.println("SetProcessDpiAwareness returned " + hr + " : "
                  + Kernel32Util.formatMessageFromLastErrorCode(Kernel32.INSTANCE.GetLastError()));
         }
      } catch (Throwable t) {
         // This also catches link errors raised when shcore or the function cannot be loaded.
         System.err.println("WARN: Unable to SetProcessDpiAwareness. This is only a problem on Windows 8.1.");
         t.printStackTrace(System.err);
      }
   }

   interface ProcessAwarenessUser32 extends StdCallLibrary {
      WinNT.HRESULT SetProcessDpiAwareness(int dpiAwareness);
   }

}
