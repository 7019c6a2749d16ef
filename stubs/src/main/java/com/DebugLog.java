/*
 * Stand-in for a class of the token client library (not served by any registry) that
 * VaultFile uses: resolves the vault's file name and switches debug output.
 */
package com;

import java.io.File;

public class DebugLog {
    private static boolean _enabled;

    public static String resolvePath(String fileName) {
        return new File(fileName).getAbsolutePath();
    }

    public static void setEnabled(boolean enabled) {
        _enabled = enabled;
    }
}
