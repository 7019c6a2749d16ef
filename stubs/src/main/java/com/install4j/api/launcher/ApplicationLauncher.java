/*
 * Stand-in for the installer runtime's com.install4j.api.launcher.ApplicationLauncher (not served by
 * any registry). It starts the installer-made launchers named by id; this machine starts the program
 * with java and the Bootstrap class and has no such launchers, so every launch fails with an
 * IOException, which the callers log and report.
 */
package com.install4j.api.launcher;

import java.io.IOException;

public class ApplicationLauncher {

    /** Told when a launched application exits; no caller hands one in. */
    public interface Callback {
    }

    public static void launchApplication(String launcherId, String[] args, boolean blocking, Callback callback)
            throws IOException {
        throw new IOException("No installed launcher with id " + launcherId + " on this machine");
    }
}
