/*
 * Declares the file-system services the bootstrap relies on: the install, user-data, log and ext
 * directories, adding library directories, looking up component files, install ids and their file
 * form, application name and version, and the user-data upgrade state.
 */
package com.obs.desktopclient.bootstrap;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public interface BootstrapFileSystem {

    /**
     * Returns the directory that the application is installed in.
     */
    public File getInstallDir();

    public File getUserDataDir();

    public File getLogDir();

    public File getExtDir();

    public File addLibraryDirectory() throws IOException;

    public File getComponentFile(String component);

    public Collection<File> getComponentFiles();

    public String getInstallUid();

    public String getUserDataInstallId();

    public String[] getInstallIds();

    public String[] readInstallIdsFile(File file) throws IOException;

    public void writeInstallIdsFile(String[] installIds, File file) throws IOException;

    public boolean doesUserDataNeedUpgrade();

    public File getPreviousUserDataDir();

    public void setUserDataUpgraded();

    public String getApplicationName();

    public String getApplicationVersion();
}
