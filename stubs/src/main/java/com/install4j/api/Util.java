/*
 * Stand-in for the installer runtime's com.install4j.api.Util (not served by any registry):
 * only the members this project calls, answering from the running JVM.
 */
package com.install4j.api;

public class Util {
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase();

    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    public static boolean isMacOS() {
        return OS_NAME.startsWith("mac");
    }

    public static boolean isLinux() {
        return OS_NAME.startsWith("linux");
    }
}
