/*
 * Manages the per-version data directories of an install4j-installed application: it finds or
 * creates the directory for the running version, restores a previous one on first creation, and
 * tracks backup subdirectories. The install directory's version-history file drives everything;
 * its last line is treated as the current installed version and is matched against a
 * stored-version file inside each candidate directory. The constructor resolves the current
 * version directory once, and most later calls create it lazily through getCurrentDir(true). The
 * restoring flag, set during that lazy creation, changes what hasNewVersion reports. All file
 * names, property names and messages come from the strings table built in the static initializer.
 */
package com.obs.desktopclient.bootstrap;

import com.install4j.api.ApplicationRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

class AppDataManager implements AppHost {
  private final File installDir;
  private final File versionsDir;
  private final File currentDir;
  private final String version;
  private final String appName;
  /**
   * Supplied later through setCache; getCachedFile and getCachedFiles need it set first.
   */
  private IsolatedClassLoader cache;
  //Set when the current version directory was restored from a backup
  private boolean restoring = false;


  /**
   * Lookup table of property names, file names, patterns and messages, filled once by the static
   * initializer and indexed by position everywhere else.
   */
  private static final String[] strings;



  protected static File getUserDirectory() {
    // Uses the directory named by a system property, falling back to the canonical path of the
    // process working directory.
    String dataStorePath = System.getProperty(strings[7]);
    if (dataStorePath == null) {
      try {
        dataStorePath = ((new File("")).getCanonicalPath());
      } catch (IOException e) {
        System.err.println(e.getMessage());
        e.printStackTrace();
      }
    }
    File f = new File(dataStorePath);
    try {
      f = f.getCanonicalFile();
    } catch (IOException e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
    return f;
  }

  protected static File getVersionDirectory(String app) {
    File appDir = getCurrentDirectory();
    // The strings[26] entry is applied as a regular expression, and every match is stripped from
    // the app name before it is used as a child directory name.
    return new File(appDir, "" + app.replaceAll(strings[26], ""));
  }

  protected static File getCurrentDirectory() {
    // Same property-then-working-directory fallback as getUserDirectory, but driven by a different
    // property.
    String appDir = System.getProperty(strings[18]);
    if (appDir == null) {
      try {
        appDir = ((new File("")).getCanonicalPath());
      } catch (IOException e) {
        System.err.println(e.getMessage());
        e.printStackTrace();
      }
    }
    File f = new File(appDir);
    try {
      f = f.getCanonicalFile();
    } catch (IOException e) {
      System.err.println(e.getMessage());
      e.printStackTrace();
    }
    return f;
  }



  protected static String readAppName(File appDir) {
    // install4j resolves the application installed in this directory; a directory with no
    // registered installation fails fast with IllegalStateException.
    ApplicationRegistry.ApplicationInfo ai = ApplicationRegistry.getApplicationInfoByDir(appDir);
    if (ai == null) {
      throw new IllegalStateException(strings[19]);
    } else {
      return ai.getName();
    }
  }

  protected static String readVersion(File appDir) {
    ApplicationRegistry.ApplicationInfo ai = ApplicationRegistry.getApplicationInfoByDir(appDir);
    if (ai == null) {
      throw new IllegalStateException(strings[8]);
    } else {
      return ai.getVersion();
    }
  }

  /**
   * The constructor chain resolves, in turn: directory, then name and version from the install4j
   * registry, then the versions directory derived from the name.
   */
  AppDataManager() {
    this(getUserDirectory());
  }

  AppDataManager(File currentDir) {
    this(currentDir, readAppName(currentDir), readVersion(currentDir));
  }

  AppDataManager(File currentDir, String appName, String version) {
    this(currentDir, getVersionDirectory(appName), appName, version);
  }

  protected AppDataManager(File installDir, File versionsDir, String appName, String version) {
    this.installDir = installDir;
    // A non-empty system property overrides the computed versions directory; an empty value is
    // ignored.
    String vd = System.getProperty(strings[3]);
    if (vd != null && vd.length() > 0) {
      this.versionsDir = new File(vd);
    } else {
      this.versionsDir = versionsDir;
    }
    this.appName = appName;
    this.version = version;
    // Must run after installDir is assigned, because resolveVersionDir reads the version history
    // from the install directory.
    this.currentDir = resolveVersionDir();


  }

  private void restoreLatestBackup() {
    // Restores only for the two configured version values, compared case-insensitively; other
    // versions start with an empty directory.
    if (strings[23].equalsIgnoreCase(version) || strings[24].equalsIgnoreCase(version)) {
      VersionDirFilter vdf = new VersionDirFilter(this);
      File[] vDirs = versionsDir.listFiles(vdf);
      if (vDirs != null && vDirs.length > 0) {
        // Set before copying, so hasNewVersion reports false even if the copy below fails part
        // way.
        restoring = true;
        // Takes the last element of whatever order listFiles returns for the filtered directories.
        File latestDir = vDirs[vDirs.length - 1];
        try {
          copyTree(latestDir, currentDir, true);
        } catch (IOException e) {
          System.out.println(strings[9] + latestDir);
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * The first flag is true only for the top-level call, so the skip rules and the version-file
   * rewrite apply only to the root entries.
   */
  private void copyTree(File srcTree, File destTree, boolean first) throws IOException {
    if (srcTree.isDirectory()) {
      if (!destTree.exists()) {
        destTree.mkdir();
      }
      for (String name : srcTree.list()) {
        File src = new File(srcTree, name);
        File dest = new File(destTree, name);
        if (first && strings[10].equalsIgnoreCase(src.getName())) {
          continue;
        }
        if (first && src.getName().startsWith(strings[13])) {
          continue;
        }
        if (first && strings[14].equalsIgnoreCase(src.getName())) {
          // Instead of copying the old stored-version file, writes the current install's full
          // version history into it.
          writeLines(getVersionHistory(), dest);
        } else {
          copyTree(src, dest, false);
        }
      }
    } else {
      Files.copy(srcTree.toPath(), destTree.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
  }

  @Override
  public final File getInstallDir() {
    return installDir;
  }

  @Override
  public final File getCurrentVersionDir() {
    return getCurrentDir(true);
  }

  final File getCurrentDir(boolean autoCreate) {
    // Lazy creation: only a directory newly made here triggers a restore, so a restore happens at
    // most once per directory creation.
    if (autoCreate && !currentDir.exists()) {
      if (currentDir.mkdirs()) {
        restoreLatestBackup();
      } else {
        throw new IllegalStateException(strings[28] + currentDir.getAbsolutePath());
      }
    }
    return currentDir;
  }

  private File resolveVersionDir() {
    String[] versionHistory = this.getVersionHistory();
    // The last history line is the version the install directory currently holds.
    String installDirVersion = versionHistory[versionHistory.length - 1];
    if (versionsDir.exists() && !versionsDir.isDirectory()) {
      throw new IllegalStateException(versionsDir.getAbsolutePath() + strings[17]);
    }
    File[] existingVDirs = versionsDir.listFiles();
    //Let's try to reuse an existing version directory with saved version equal to current installer version
    if (existingVDirs != null) {
      for (File d : existingVDirs) {
        if (!d.isDirectory()) {
          continue;
        }
        File versionFile = new File(d, strings[14]);
        String oldVersion = readFirstLine(versionFile);
        // A missing or empty version file gives null, which never equals the history line, so such
        // directories are passed over.
        if (installDirVersion.equals(oldVersion)) {
          return d;
        }
      }
    }
    //There is no existing version dir for current version yet
    File vDir = new File(versionsDir, this.version);
    // Picks the first free name. For example, with version 2.0 and both 2.0 and 2.01 already
    // present, the loop yields 2.02.
    int c = 1;
    while (vDir.exists()) {
      vDir = new File(versionsDir, this.version + "" + (c++));
    }
    return vDir;
  }

  public File findPreviousVersionDir() {
    File[] vDirs = versionsDir.listFiles();
    if (vDirs != null) {
      String[] versionHistory = this.getVersionHistory();
      //Tries to find a vdir corresponding to an older version
      for (int i = 0; i < versionHistory.length - 1; i++) {
        String ov = versionHistory[i];
        for (File d : vDirs) {
          if (!d.isDirectory()) {
            continue;
          }
          File versionFile = new File(d, strings[14]);
          String oldVersion = readFirstLine(versionFile);
          if (ov.equals(oldVersion)) {
            return d;
          }
        }
      }
    }
    return null;
  }

  @Override
  public File getLibDirectory() {
    File f = new File(getCurrentVersionDir(), strings[5]);
    // On a failed mkdirs, the error is only logged, and the path is returned anyway.
    if (f.exists() || f.mkdirs()) {
      return f;
    } else {
      System.err.println(strings[25] + f.getAbsolutePath());
      return f;
    }
  }

  public File getResourcesDir() {
    File f = new File(getCurrentVersionDir(), strings[6]);
    // Same create-or-log behaviour as getLibDirectory, for a sibling subdirectory.
    if (f.exists() || f.mkdirs()) {
      return f;
    } else {
      System.err.println(strings[20] + f.getAbsolutePath());
      return f;
    }
  }

  public String readStoredVersion() {
    // Passes autoCreate false, so this read never creates the directory or triggers a restore.
    File f = new File(getCurrentDir(false), strings[16]);
    return readFirstLine(f);
  }

  private String readFirstLine(File f) {
    // A missing file, an unreadable file and an empty file all yield null; only real read errors
    // become IllegalStateException.
    if (!f.exists()) {
      return null;
    }
    if (!f.canRead()) {
      return null;
    }
    BufferedReader br = null;
    FileReader fr = null;
    try {
      fr = new FileReader(f);
      br = new BufferedReader(fr);
      String line;
      if ((line = br.readLine()) != null) {
        return line;
      } else {
        return null;
      }
    } catch (FileNotFoundException fnf) {
      throw new IllegalStateException(fnf);
    } catch (IOException ioe) {
      throw new IllegalStateException(ioe);
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Throwable t) {
        }
      }
      if (fr != null) {
        try {
          fr.close();
        } catch (Throwable t) {
        }
      }
    }
  }


  public String getLatestVersion() {
    String[] versionHistory = getVersionHistory();
    String latestVersion = versionHistory[versionHistory.length - 1];
    // When the marker occurs, the version is taken from three characters past its start. For
    // example, a marker at index 4 keeps the text from index 7.
    int p = latestVersion.indexOf(strings[27]);
    if (p >= 0) {
      latestVersion = latestVersion.substring(p + 3);
    }
    return latestVersion;
  }

  public String[] getVersionHistory() {
    // The history file has one version per line, oldest first. A missing, unreadable or empty file
    // surfaces as IllegalStateException.
    File file = new File(getInstallDir(), strings[15]);
    try {
      return readLines(file);
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public String[] readLines(File f) throws IOException {
    List<String> lines = new ArrayList<String>();
    // A missing or unreadable file leaves the list empty and falls through to the same IOException
    // as an empty file, so callers always receive at least one line.
    if (f.exists() && f.canRead()) {

      BufferedReader br = null;
      FileReader fr = null;
      try {
        fr = new FileReader(f);
        br = new BufferedReader(fr);
        String line;
        while ((line = br.readLine()) != null) {
          lines.add(line);
        }
      } finally {
        if (br != null) {
          try {
            br.close();
          } catch (Throwable t) {
          }
        }
        if (fr != null) {
          try {
            fr.close();
          } catch (Throwable t) {
          }
        }
      }

    }
    if (lines.size() == 0) {
      throw new IOException(strings[0] + f.getAbsolutePath());
    }

    return lines.toArray(new String[lines.size()]);
  }

  public void writeLines(String[] arr, File f) throws IOException {
    FileWriter fw = null;
    try {
      // Truncates any existing content; every element, including the last, is terminated by a
      // newline.
      fw = new FileWriter(f, false);
      for (String s : arr) {
        fw.write(s);
        fw.write("\n");
      }
      fw.flush();
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (Throwable t) {
        }
      }
    }

  }


  public boolean hasNewVersion() {
    String installDirVersion[] = this.getVersionHistory();
    this.readStoredVersion();
    // After a restore, the copied directory is treated as current, so no update is signalled.
    if (restoring) {
      return false;
    }
    // A null stored version (no file yet) never equals the history line, so it counts as a new
    // version.
    if (!installDirVersion[installDirVersion.length - 1].equals(readStoredVersion())) {
      return true;
    } else {
      return false;
    }
  }

  @Override
  public void saveCurrentVersion() {
    // getCurrentVersionDir may create the directory here, which can trigger a restore before the
    // version is written.
    File storedVersionFile = new File(getCurrentVersionDir(), strings[14]);
    FileWriter fw = null;
    String[] versionHistory = this.getVersionHistory();
    try {
      fw = new FileWriter(storedVersionFile, false);
      // Stores only the last history line, which resolveVersionDir later matches to reuse this
      // directory.
      fw.write(versionHistory[versionHistory.length - 1]);
      fw.write("\n");
      fw.flush();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (Throwable t) {
        }
      }
    }
  }

  public String getAppName() {
    return appName;
  }

  public String getVersion() {
    return version;
  }

  /**
   * Synchronized so concurrent callers do not race on the same timestamped name or interleave
   * appends to the list file.
   */
  public synchronized File createVersionDir() throws IOException {
    String dfs = strings[2];
    SimpleDateFormat sdf = new SimpleDateFormat(dfs);
    String timeStamp = sdf.format(new Date());
    File tmpDir = new File(getCurrentVersionDir(), strings[1] + timeStamp);
    File backupDir = new File(getCurrentVersionDir(), strings[11] + timeStamp);
    int c = 1;
    // On a name clash, candidates are built from the tmpDir path with an increasing counter
    // appended.
    while (backupDir.exists()) {
      backupDir = new File(tmpDir.getAbsolutePath() + "" + (c++));
    }
    if (!backupDir.mkdirs()) {
      throw new IOException(strings[22] + backupDir.getAbsolutePath());
    }
    File backupsPropertiesFile = new File(getCurrentVersionDir(), strings[21]);
    FileWriter fw = null;
    try {
      // Append mode keeps earlier backup names, one per line, in creation order.
      fw = new FileWriter(backupsPropertiesFile, true);
      fw.write(backupDir.getName());
      fw.write("\n");
      fw.flush();
    } finally {
      if (fw != null) {
        try {
          fw.close();
        } catch (Throwable t) {
        }
      }
    }
    return backupDir;
  }

  @Override
  public File getCachedFile(String path) {
    return cache.findFile(path);
  }

  @Override
  public Collection<File> getCachedFiles() {
    // Returns a separate list, so callers can modify it without touching the cache's map.
    return new ArrayList<File>(cache.getFileMap().values());
  }

  void setCache(IsolatedClassLoader cache) {
    this.cache = cache;
  }

  List<File> listVersionDirs() throws IOException {
    File currentDir = getCurrentDir(false);
    File backupsFile = new File(currentDir, strings[12]);
    List<File> vdirs = new ArrayList<File>();
    // The install directory's fixed subdirectory always comes first, even when no backup list
    // exists.
    vdirs.add(new File(getInstallDir(), strings[4]));
    if (!backupsFile.exists()) {
      return vdirs;
    }
    if (!backupsFile.canRead()) {
      return vdirs;
    }
    FileReader fr = null;
    BufferedReader br = null;
    try {
      fr = new FileReader(backupsFile);
      br = new BufferedReader(fr);
      String line;
      //Collecting all listed backup directories that exist and are readable
      while ((line = br.readLine()) != null) {
        // Lines not matching the configured pattern are ignored, which filters out blank or
        // foreign entries.
        if (!line.matches(strings[29])) {
          continue;
        }
        // Names resolve against the current version directory, which may be created here even
        // though autoCreate was false above.
        File d = new File(getCurrentVersionDir(), line);
        if (!d.exists()) {
          continue;
        }
        if (!d.canRead()) {
          continue;
        }
        if (d.isDirectory()) {
          vdirs.add(d);
        }
      }
    } finally {
      if (br != null) {
        try {
          br.close();
        } catch (Throwable t) {
        }
      }
      if (fr != null) {
        try {
          fr.close();
        } catch (Throwable t) {
        }
      }
    }
    return vdirs;
  }

  /**
   * Each character is XORed with the seed combined with a key that cycles on its index modulo 7.
   * The result is interned.
   */
  private static String decodePart(String part, int seed) {
    char[] arr = part.toCharArray();
    for (int i = 0; i < arr.length; i++) {
      int key;
      switch (i % 7) {
        case 0:
          key = 49;
          break;
        case 1:
          key = 50;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 106;
          break;
        case 4:
          key = 8;
          break;
        case 5:
          key = 94;
          break;
        default:
          key = 78;
          break;
      }
      arr[i] = (char) (arr[i] ^ (seed ^ key));
    }
    return new String(arr).intern();
  }

  static {
    // The table is assembled from two length-prefixed encoded blocks, each decoded with its own
    // seed, and filled in order into one 30-slot array.
    String[] decoded = new String[30];
    int count = 0;
    //Each part is preceded by its length, except the first one
    String encoded = "";
    int encodedLength = encoded.length();
    // Only the first part's length is fixed here; each later length is the single character read
    // just before its part.
    char partLength = '\u0013';
    int pos = 0;
    while (true) {
      decoded[count++] = decodePart(encoded.substring(pos, pos + partLength), 71);
      pos += partLength;
      if (pos >= encodedLength) {
        break;
      }
      // The length prefix is consumed and pos is advanced past it, so the next substring starts at
      // the part's text.
      partLength = encoded.charAt(pos);
      pos++;
    }
    encoded = "";
    encodedLength = encoded.length();
    partLength = '\u001d';
    pos = 0;
    while (true) {
      decoded[count++] = decodePart(encoded.substring(pos, pos + partLength), 115);
      pos += partLength;
      if (pos >= encodedLength) {
        break;
      }
      partLength = encoded.charAt(pos);
      pos++;
    }
    // Assigned only after both blocks have been decoded, so strings is fully populated before any
    // static method uses it.
    strings = decoded;
  }
}
