/*
 * Resolves the application's folders from a BootstrapFileSystem. Four user folders (config,
 * database, bin, data) sit under the user data dir; their paths are fixed in the constructor, and
 * each getter creates its folder on disk when called. Install-relative folders are rebuilt from
 * the install dir on each call, and the remaining queries pass straight to the bootstrap. Every
 * getter first calls assertOpen, so once close() has run, each one throws IllegalStateException.
 */
package com.obs.desktopclient.core.file;

import com.install4j.api.Util;
import com.obs.desktopclient.bootstrap.BootstrapFileSystem;
import com.obs.utils.Logger;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * based on bootstrap information, this provides a set location to access user/installation dependent
 * folders
 */
public class DefaultAppFileSystem implements FileSystemManager.ManagedAppFileSystem {
    private static Logger LOG = new Logger(DefaultAppFileSystem.class.getName());
    private final BootstrapFileSystem _bootstrapFS;
    private final File _configDir;
    private final File _dbDir;
    private final File _binDir;
    private final File _dataDir;
    /**
     * Volatile so that a close() on one thread is seen by getters running on other threads without
     * further locking.
     */
    private volatile boolean _closed = false;

    public DefaultAppFileSystem(BootstrapFileSystem bootstrapFS) {
        _bootstrapFS = bootstrapFS;
        // Only paths are built here; nothing is created on disk until the matching getter runs, so
        // building this object has no file system side effects.
        _configDir = new File(_bootstrapFS.getUserDataDir(), "config");
        _dbDir = new File(_bootstrapFS.getUserDataDir(), "database");
        _binDir = new File(_bootstrapFS.getUserDataDir(), "bin");
        _dataDir = new File(_bootstrapFS.getUserDataDir(), "data");
    }

    public File getConfigDir() {
        assertOpen();
        // The exists check must come first because mkdirs returns false for a folder that already
        // exists; without it, an existing config dir would throw.
        if (!_configDir.exists() && !_configDir.mkdirs()) {
            throw new IllegalStateException("Cannot create config dir: " + _configDir.getAbsolutePath());
        }
        return _configDir;
    }

    public File getDatabaseDir() {
        assertOpen();
        if (!_dbDir.exists() && !_dbDir.mkdirs()) {
            throw new IllegalStateException("Cannot create database dir: " + _dbDir.getAbsolutePath());
        }
        return _dbDir;
    }

    public File getExtDir() {
        assertOpen();
        return _bootstrapFS.getExtDir();
    }
    
    public File getLogDir() {
        assertOpen();
        return _bootstrapFS.getLogDir();
    }
    
    /**
     * Install-relative paths like this one are never created or checked, so the returned folder
     * may not exist.
     */
    public File getInstallBinDir() {
        assertOpen();
        return new File(_bootstrapFS.getInstallDir(), "bin");
    }
    
    public File getInstallLibDir() {
        assertOpen();
        return new File(_bootstrapFS.getInstallDir(), "lib");
    }

    public File getUserBinDir() {
        assertOpen();
        if (!_binDir.exists() && !_binDir.mkdirs()) {
            throw new IllegalStateException("Cannot create bin dir: " + _binDir.getAbsolutePath());
        }
        return _binDir;
    }
    
    public File getInstall4jDir() {
        assertOpen();
        return new File(_bootstrapFS.getInstallDir(), ".install4j");
    }
    
    /**
     * On macOS, prefers <i4j.jreBundle>/Contents/Home/jre when that property is set and the folder
     * exists. In every other case, including other systems, it returns <install dir>/jre without
     * checking that it exists.
     */
    public File getJreDir() {
        assertOpen();
        if(Util.isMacOS()) {
            if(System.getProperty("i4j.jreBundle") == null) {
                LOG.warn("i4j.jreBundle prop does not exist");
            } else {
                File dir = new File(new File(new File(System.getProperty("i4j.jreBundle"), "Contents"), "Home"), "jre");
                dir = dir.getAbsoluteFile();
                try {
                    // A failure here is only logged; the absolute, non-canonical path is still
                    // tested and may be returned.
                    dir = dir.getCanonicalFile();
                } catch(IOException e) {
                    LOG.error("unable to get file canonical file" + dir, e);
                }
                if(dir.exists()) {
                    return dir;
                }
                LOG.warn(dir.getAbsolutePath() + " file does not exist");
            }
        }
        // Reached on non-macOS systems, when the property is missing, or when the bundled jre
        // folder is absent.
        return new File(_bootstrapFS.getInstallDir(), "jre");
    }
    
    public File getWrapperDir() {
        assertOpen();
        return new File(_bootstrapFS.getInstallDir(), "wrapper");
    }

    public File getDataDir() {
        assertOpen();
        if (!_dataDir.exists() && !_dataDir.mkdirs()) {
            throw new IllegalStateException("Cannot create data dir: " + _dataDir.getAbsolutePath());
        }
        return _dataDir;
    }
    
    public File getDicomDir() {
        assertOpen();
        return new File(_bootstrapFS.getInstallDir(), "dicom");
    }
    
    public File getComponentFile(String componentFileName) {
        assertOpen();
        return _bootstrapFS.getComponentFile(componentFileName);
    }
    
    public Collection<File> getComponentFiles() {
        assertOpen();
        return _bootstrapFS.getComponentFiles();
    }
    
    public File addLibraryDirectory() throws IOException {
        assertOpen();
        return _bootstrapFS.addLibraryDirectory();
    }
    
    public String getApplicationName() {
        assertOpen();
        return _bootstrapFS.getApplicationName();
    }

    public String getApplicationVersion() {
        assertOpen();
        return _bootstrapFS.getApplicationVersion();
    }
    
    public String getInstallUid() {
        assertOpen();
        return _bootstrapFS.getInstallUid();
    }
    
    
    public File getInstallDir() {
        assertOpen();
        return _bootstrapFS.getInstallDir();
    }
    public File getUserDataDir() {
        assertOpen();
        return _bootstrapFS.getUserDataDir();
    }
    

    /**
     * Protected so that subclasses can guard their own methods with the same closed check.
     */
    protected void assertOpen() {
        if (_closed) {
            throw new IllegalStateException("This file system is closed.");
        }
    }

    /**
     * Only sets the flag and can be called more than once; it releases nothing and does not touch
     * the bootstrap file system.
     */
    public void close() {
        _closed = true;
    }
}
