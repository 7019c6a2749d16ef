/*
 * Contract for finding the application's directories and files, plus basic identity values;
 * getCanonicalDir is the only method that declares IOException.
 */
package com.obs.desktopclient;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public interface PathProvider {
  File getHomeDir();
  File getLogDir();
  File getCacheDir();
  File getTempDir();
  File getConfigDir();
  File getBackupDir();
  File getDownloadDir();
  File getPluginDir();
  File getLibDir();
  File getDocsDir();
  File getImageDir();
  File getThemeDir();
  File getUpdateDir();
  File getRootDir();
  File resolve(String name);
  
  Collection<File> getAllFiles();
  File getCanonicalDir() throws IOException;
  String getAppName();
  String getVersion();
  String getUserName();
}
