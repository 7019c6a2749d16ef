package com.obs.desktopclient.core.file;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Access to the user and installation dependent folders of the application.
 */
public interface AppFileSystem {
    /**
     * get config dir
     */
    File getConfigDir();
    
    /**
     * get database dir
     */
    File getDatabaseDir();
    
    
    /**
     * get data dir
     */
    File getDataDir(); 
    
    /**
     * get the bin dir in the user data dir
     */
    File getUserBinDir();

    /**
     * get ext dir
     */
    File getExtDir();
    
    /**
     * point to current log dir
     */
    File getLogDir();
    
    /**
     * get the bin dir that might have been installed with the app
     */
    File getInstallBinDir();
    
    /**
     * get the lib dir that might have been installed with the 
     * app.
     */
    File getInstallLibDir();
    
    /**
     * get install4j dir of the installation
     */
    File getInstall4jDir();
    /**
     * get jre dir
     */
    File getJreDir();
    /**
     * get a wrapper dir for this install
     */
    File getWrapperDir();
       
    /**
     * get dicom dir for this installation
     */
    File getDicomDir();
    
    /**
     * Root of the installation. The install bin, lib, .install4j, jre, wrapper and dicom dirs are
     * built under it in DefaultAppFileSystem.
     */
    File getInstallDir();
    /**
     * Per-user root. In DefaultAppFileSystem the config, database, bin and data dirs sit under it
     * and are created on first access.
     */
    File getUserDataDir();
    
    /**
     * get the file associated with an app component
     */
    File getComponentFile(String componentName);
    
    /**
     * get all possible component files
     */
    Collection<File> getComponentFiles();
    
    
    /**
     * add a library directory
     * 
     * @return the newly added or already added directory
     * @throws IOException if the directory could not be added
     */
    File addLibraryDirectory() throws IOException;
    
    /**
     * Name, version and uid are supplied by the bootstrap layer in DefaultAppFileSystem.
     */
    String getApplicationName();
    String getApplicationVersion();
    String getInstallUid();
}
