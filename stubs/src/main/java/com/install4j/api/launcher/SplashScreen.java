/*
 * Stand-in for the installer runtime's com.install4j.api.launcher.SplashScreen (not served by any
 * registry). This machine shows no launcher splash screen: messages go to standard output, which
 * the launcher redirects to the user data folder's log.
 */
package com.install4j.api.launcher;

public class SplashScreen {

    /** Thrown when the splash screen cannot be reached. */
    public static class ConnectionException extends Exception {
        public ConnectionException(String message) {
            super(message);
        }
    }

    public static void writeMessage(String message) throws ConnectionException {
        System.out.println("[splash] " + message);
    }
}
