/*
 * Stand-in for the installer runtime's com.install4j.api.ApplicationRegistry (not served by any
 * registry). The one application it knows is the one the launcher names through system properties:
 * install4j.appDir (else the working directory), install4j.appName and install4j.appVersion.
 */
package com.install4j.api;

import java.io.File;
import java.io.IOException;

public class ApplicationRegistry {

    public static class ApplicationInfo {
        private final String _name;
        private final String _version;

        ApplicationInfo(String name, String version) {
            _name = name;
            _version = version;
        }

        public String getName() {
            return _name;
        }

        public String getVersion() {
            return _version;
        }
    }

    /** Returns null when no application is registered for the directory. */
    public static ApplicationInfo getApplicationInfoByDir(File dir) {
        String name = System.getProperty("install4j.appName");
        String version = System.getProperty("install4j.appVersion");
        if (name == null || version == null) {
            return null;
        }
        try {
            File appDir = new File(System.getProperty("install4j.appDir", ".")).getCanonicalFile();
            return appDir.equals(dir.getCanonicalFile()) ? new ApplicationInfo(name, version) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
