/*
 * Stand-in for the installer runtime's com.install4j.api.windows.WinFileSystem (not served by any
 * registry). Only called on Windows; answers APPDATA from the environment.
 */
package com.install4j.api.windows;

import java.io.File;

public class WinFileSystem {

    public static File getSpecialFolder(SpecialFolder folder, boolean allUsers) {
        String appData = System.getenv("APPDATA");
        return new File(appData != null ? appData : System.getProperty("user.home"));
    }
}
