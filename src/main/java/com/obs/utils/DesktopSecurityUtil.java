package com.obs.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Fingerprints of the installation that the client reports to the bank when it connects.
 */
public final class DesktopSecurityUtil {

    private DesktopSecurityUtil() {
    }

    /** SHA256 of the library file, in hex. */
    public static String generateLibraryFingerprint(File library) throws IOException {
        return DigestUtils.encodeFingerprint(DigestUtils.generateFingerprint(new FileInputStream(library), "SHA256"));
    }

    /**
     * SHA256, in hex, over the relative path and size of every file of the JRE, so that any file
     * added, removed or changed in size changes it. Null when there is no JRE directory.
     */
    public static String getJreFingerprint(File jreDir) throws IOException {
        if (jreDir == null || !jreDir.isDirectory()) {
            return null;
        }
        List<String> entries = new ArrayList<String>();
        listFiles(jreDir, "", entries);
        Collections.sort(entries);
        return DigestUtils.encodeFingerprint(DigestUtils.generateFingerprint(entries.toString().getBytes("UTF-8"), "SHA256"));
    }

    private static void listFiles(File dir, String path, List<String> entries) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    listFiles(f, path + f.getName() + "/", entries);
                } else {
                    entries.add(path + f.getName() + ":" + f.length());
                }
            }
        }
    }
}
