package com.obs.desktopclient.utils;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileSystemView;

/**
 * A file system view that reads the plain file system only, without the Windows shell folders,
 * which fail under the service wrapper and the "system" user (UIUtils.getDefaultFileSystemView).
 */
public class RestrictedFileSystemView extends FileSystemView {

   public File createNewFolder(File containingDir) throws IOException {
      File folder = new File(containingDir, "New Folder");
      for (int i = 2; folder.exists(); i++) {
         folder = new File(containingDir, "New Folder (" + i + ")");
      }
      if (!folder.mkdir()) {
         throw new IOException("Cannot create folder: " + folder.getAbsolutePath());
      }
      return folder;
   }

   public File[] getRoots() {
      return File.listRoots();
   }

   public boolean isRoot(File f) {
      for (File root : File.listRoots()) {
         if (root.equals(f)) {
            return true;
         }
      }
      return false;
   }

   public File getHomeDirectory() {
      return new File(System.getProperty("user.home"));
   }

   public File getDefaultDirectory() {
      return getHomeDirectory();
   }

   public File[] getFiles(File dir, boolean useFileHiding) {
      File[] files = dir.listFiles();
      return files != null ? files : new File[0];
   }

   public File getParentDirectory(File dir) {
      return dir != null ? dir.getParentFile() : null;
   }
}
