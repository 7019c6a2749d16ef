package com.obs.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File, stream and zip helpers.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /** Copies the stream to its end; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[32768];
        int read;
        while ((read = in.read(buf)) != -1) {
            out.write(buf, 0, read);
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        write(new FileInputStream(source), target);
    }

    /** Writes the stream to the file and closes the stream. */
    private static void write(InputStream in, File target) throws IOException {
        try {
            OutputStream out = new FileOutputStream(target);
            try {
                copy(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    public static void deleteDirectory(File directory) throws IOException {
        deleteDirectory(directory, true);
    }

    /**
     * Deletes the directory and all it holds. With failOnError false, what cannot be deleted is
     * left and no exception is thrown.
     */
    public static void deleteDirectory(File directory, boolean failOnError) throws IOException {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    deleteDirectory(f, failOnError);
                } else if (!f.delete() && failOnError) {
                    throw new IOException("Cannot delete: " + f.getAbsolutePath());
                }
            }
        }
        if (!directory.delete() && failOnError) {
            throw new IOException("Cannot delete: " + directory.getAbsolutePath());
        }
    }

    public static void extractZipFile(ZipFile zip, File targetDirectory, boolean overwrite) throws IOException {
        extractZipFile(zip, targetDirectory, overwrite, null);
    }

    /**
     * Extracts the entries the filter accepts (all when it is null) below the target directory.
     * An entry whose path would leave the directory is refused.
     */
    public static void extractZipFile(ZipFile zip, File targetDirectory, boolean overwrite, FilenameFilter filter) throws IOException {
        String root = targetDirectory.getCanonicalPath() + File.separator;
        Enumeration<? extends ZipEntry> entries = zip.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            if (entry.isDirectory() || (filter != null && !filter.accept(targetDirectory, entry.getName()))) {
                continue;
            }
            File target = new File(targetDirectory, entry.getName());
            if (!target.getCanonicalPath().startsWith(root)) {
                throw new IOException("Illegal zip entry name: " + entry.getName());
            }
            if (target.exists() && !overwrite) {
                continue;
            }
            target.getParentFile().mkdirs();
            write(zip.getInputStream(entry), target);
        }
    }

    /** The size of a file, or of all files below a directory. */
    public static long getFileSize(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                size += getFileSize(f);
            }
        }
        return size;
    }

    public static String normalizeFileName(String fileName) {
        return normalizeFileName(fileName, false);
    }

    /**
     * Replaces the characters no file system takes in a name with '_'. Path separators are
     * replaced too when replaceSeparators is true, so the name stays in its directory.
     */
    public static String normalizeFileName(String fileName, boolean replaceSeparators) {
        String illegal = replaceSeparators ? "[:*?\"<>|/\\\\\\p{Cntrl}]" : "[:*?\"<>|\\p{Cntrl}]";
        return fileName.replaceAll(illegal, "_");
    }

    public static byte[] readFileAsBytes(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            return readStream(in);
        } finally {
            in.close();
        }
    }

    public static String readFileAsString(File file) throws IOException {
        return new String(readFileAsBytes(file), "UTF-8");
    }

    /** Reads the stream to its end (of a zip stream: of its current entry); the stream stays open. */
    public static byte[] readStream(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    public static String readStreamAsString(InputStream in) throws IOException {
        return new String(readStream(in), "UTF-8");
    }

    public static void writeFile(File file, String content, boolean overwrite) throws IOException {
        if (file.exists() && !overwrite) {
            throw new IOException("File exists: " + file.getAbsolutePath());
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(content);
        } finally {
            writer.close();
        }
    }
}
