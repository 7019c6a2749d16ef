/*
 * Stand-in for the launcher runtime's com.exe4j.runtime.util.FileUtil (not served by any registry):
 * the file copies and deletes this project calls, done with java.nio.file.
 */
package com.exe4j.runtime.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Copies the directory's content into the target directory, with all subdirectories. */
    public static void copyDirectory(File source, File target, boolean overwrite) throws IOException {
        target.mkdirs();
        File[] files = source.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + source);
        }
        for (File f : files) {
            File t = new File(target, f.getName());
            if (f.isDirectory()) {
                copyDirectory(f, t, overwrite);
            } else if (overwrite || !t.exists()) {
                copyFile(f, t);
            }
        }
    }

    /** Deletes the directory with all its content, without following links; what cannot be deleted is left. */
    public static void deleteDirectory(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && !Files.isSymbolicLink(f.toPath())) {
                    deleteDirectory(f);
                } else {
                    f.delete();
                }
            }
        }
        dir.delete();
    }
}
