/*
 * Gathers environment helpers used by the desktop client: OS detection through install4j,
 * thread-name checks, Java and Windows version parsing, and directory and file chooser dialogs. It
 * builds an encrypted client identifier. generateClientIdentifier writes a random marker file,
 * collects up to three machine components with getClientIdentifier, fills them into the ID
 * template and encrypts and base64-encodes the result, and validateClientIdentifier reverses that
 * with decodeClientIdentification and compares component by component. A Windows pseudo-relative
 * path scheme swaps the drive prefix for a marker (markRelativePath) and restores the current
 * drive later (expandRelativePath). JNA calls remove environment variables natively and from the
 * JVM's cached maps, and re-exec the running process on Unix-like systems.
 */
package com.obs.desktopclient.utils;

import com.install4j.api.Util;
import com.install4j.api.launcher.ApplicationLauncher;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.DesktopStartupException;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.utils.ByteUtils;
import com.obs.utils.DigestUtils;
import com.obs.utils.EncryptionUtils;
import com.obs.utils.Logger;
import com.obs.utils.StringUtils;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Platform;
import com.sun.jna.StringArray;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.JTextComponent;

/**
 * This class provides a set of environment-related methods and constants.
 */
public final class Environment {

  /**
   * Each constant carries a substring searched for in the current thread's name, so
   * "AWT-EventQueue-0" counts as EDT; matching is by indexOf, not equality.
   */
  public enum ThreadID {
    EDT("AWT-EventQueue"), SwingWorker("SwingWorker"), EventQueue("QueueProcessor"), DesktopChannel("DesktopChannelTimer"), DesktopTimer("DesktopClientTimer"), WebBrowserContainer("WebBrowserContainer");

    String _pattern;

    ThreadID(String pattern) {
      this._pattern = pattern;
    }
  }

  /**
   * When TRUE, assertThread logs calls made on the wrong thread; it is written only inside the
   * synchronized assertThread.
   */
  private static Boolean IS_DEBUG = null;

  /**
   * Stands in for the drive prefix of a stored path, e.g. "E:\data" becomes "$APP_DRIVE$\data";
   * expandRelativePath puts the current drive back.
   */
  private static String RELATIVE_DRIVE_MARKER = "$APP_DRIVE$";

  /**
   * MessageFormat template whose {0}, {1} and {2} take the three identifier components; the fixed
   * text around them lets decodeClientIdentification parse the same three values back out.
   */
  public static final String ID = "1221675452000###{0}###NONE###{1}###{2}###3285537098";
  private static Logger LOG = new Logger(Environment.class.getName());

  /*
   * Detect whether we're currently running on windows or not
   */
  public static boolean isWindows() {
    return Util.isWindows();
  }

  /*
   * Detect whether we're currently running on Linux or not
   */
  public static boolean isLinux() {
    return Util.isLinux();
  }

  /*
   * Detect whether we're currently running on Apple or not
   */
  public static boolean isApple() {
    return Util.isMacOS();
  }

  /*
   * Return the current OS environment: WINDOWS, LINUX, APPLE or UNKNOWN
   */
  public static String getEnvironment() {
    // Checked in this order and the first match wins, so the result is always one of the four
    // literal names.
    if (isWindows()) {
      return "WINDOWS";
    } else if (isLinux()) {
      return "LINUX";
    } else if (isApple()) {
      return "APPLE";
    } else {
      return "UNKNOWN";
    }
  }

  public static String generateClientIdentifier() throws Exception {
    // Each call overwrites the marker file with fresh random bytes before the components are read.
    generateInstallationIdentifierFile();

    // Components come from the install bin directory; the same location is used by validation
    // unless legacy mode is on.
    String[] components = getClientIdentifier(true /* use install4j dir */, false /* do not attempt to validate UUIDs */, null /* no original components */);
    return encodeClientIdentification(components);
  }

  /**
   * Validates the given client identifier against the identifier components of the current machine. Returns the re-encoded client identifier if one of
   * the components has been assigned a new UUID, or null if the validation was successful and needed no updating. An exception is thrown if the
   * validation failed.
   * 
   * @param initialClientId
   * @param legacyMode
   * 
   * @return String
   * @throws DesktopStartupException
   */
  public static String validateClientIdentifier(String initialClientId, boolean legacyMode) throws DesktopStartupException {
    // Stays null unless some component gained a UUID, so a null return means the stored identifier
    // matched and needs no re-encoding.
    String clientId = null;
    // Declared outside the try so the generic catch can still encrypt the failure text when cipher
    // setup finished; while null, the catch falls back to plain base64.
    Method ufinal = null;
    Object bfCipher = null;

    try {
      // The cipher is set up via reflection; it encrypts the failure details handed to the startup exception.
      byte[] bfk = (byte[]) Class.forName("com.obs.utils.ByteUtils").getMethod("defineBytesArray", new Class[] { Integer.TYPE, Integer.TYPE }).invoke(null, new Object[] { new Integer(4),
          new Integer(8) });
      // The key bytes are scrambled in place before they become the Blowfish key spec, so the
      // cipher uses the scrambled array, not the raw one.
      Class.forName("com.obs.utils.ByteUtils").getMethod("scrambleBytes", new Class[] { bfk.getClass() }).invoke(null, new Object[] { bfk });
      Class scipherstruff = Class.forName("javax.crypto.spec.SecretKeySpec");
      Object skey = scipherstruff.getConstructor(new Class[] { bfk.getClass(), String.class }).newInstance(new Object[] { bfk, "Blowfish" });
      bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance", new Class[] { String.class }).invoke(null, new Object[] { "Blowfish" });
      // Mode 1 is Cipher.ENCRYPT_MODE; ufinal then holds doFinal so failure details can be
      // encrypted in one reflective call.
      bfCipher.getClass().getMethod("init", new Class[] { Integer.TYPE, Class.forName("java.security.Key") }).invoke(bfCipher, new Object[] { new Integer(1), skey });
      ufinal = bfCipher.getClass().getMethod("doFinal", new Class[] { byte[].class });

      String[] clientIdComponents = null;
      boolean needsNewUUID = false; // set to true if new UUID was generated for any of the components

      // A base64, decryption or template parse failure here throws an ordinary exception, which
      // the generic catch below turns into a DesktopStartupException.
      clientIdComponents = decodeClientIdentification(initialClientId);

      // Legacy mode reads components relative to the config directory instead of the install bin
      // directory, matching identifiers created that way.
      String[] currComponents = getClientIdentifier(
          (!legacyMode),
          true /* validate UUIDs */,
          clientIdComponents);

      // Null current components are skipped, so a value the machine no longer reports never fails
      // validation. Example: stored [null,"A","B"] against current [null,"A","C"] fails at index
      // 2; current [null,"UUID1","B"] against stored [null,null,"B"] only flags re-encoding.
      for (int i = 0; i < currComponents.length; i++) {
        String curComp;

        if ((curComp = currComponents[i]) != null) {
          if (curComp.startsWith("UUID") && (clientIdComponents[i] == null || !clientIdComponents[i].startsWith("UUID"))) {// got a new UUID
            needsNewUUID = true;
          } else if (!curComp.equals(clientIdComponents[i])) {
            clientId = encodeClientIdentification(currComponents);
            // The message is "BID: " plus the re-encoded current identifier, Blowfish-encrypted
            // and base64-encoded, so the mismatch is reported without plain text.
            throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) (byte[]) ufinal.invoke(bfCipher, new Object[] { ("BID: " + clientId).getBytes() })));
          }
        }
      }

      // Re-encoding happens only here; a full match without new UUIDs leaves clientId null.
      if (needsNewUUID) {
        clientId = encodeClientIdentification(currComponents);// recode after adding UUID
      }
    } catch (DesktopStartupException dse) {
      // Rethrown unchanged so the mismatch exception is not wrapped again by the generic handler
      // below.
      throw dse;
    } catch (Exception caughtException) {
      try {
        // Any other failure is reported as "BIDEX: " plus the exception message, encrypted when
        // the cipher is ready.
        if (ufinal != null) {
          throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) (byte[]) ufinal.invoke(bfCipher, new Object[] { ("BIDEX: " + caughtException.getMessage()).getBytes() })));
        } else {
          throw new DesktopStartupException(true, DigestUtils.encodeBase64((caughtException.getMessage()).getBytes()));
        }

      } catch (DesktopStartupException dse) {
        throw dse;
      } catch (Exception ein) {
        // Reached when encrypting the failure text itself fails; the original message is then only
        // base64-encoded.
        throw new DesktopStartupException(true, DigestUtils.encodeBase64((caughtException.getMessage()).getBytes()));
      }
    }

    return clientId;

  }

  public static String getInstallVersion() {
    return FileSystemManager.getFileSystem().getApplicationVersion();
  }

  /**
   * Only logs and never throws, so the caller keeps running on the wrong thread; synchronized on
   * the class because IS_DEBUG is shared.
   */
  public static synchronized void assertThread(ThreadID thread) {
    IS_DEBUG = Boolean.FALSE;
    if (IS_DEBUG == null) {
      try {
        Class.forName("org.jdesktop.swinghelper.debug.EventDispatchThreadHangMonitor");
        IS_DEBUG = Boolean.TRUE;
      } catch (ClassNotFoundException cfne) {
        IS_DEBUG = Boolean.FALSE;
      }
    }

    if (IS_DEBUG && Thread.currentThread().getName().indexOf(thread._pattern) == -1) {
      // A new Exception is passed so the log entry carries the stack trace of the offending
      // caller.
      LOG.error("Wrong Thread!", new Exception("Expected: " + thread + ", Got " + Thread.currentThread().getName()));
    }
  }

  public static synchronized boolean isCurrentThread(ThreadID thread) {
    // Substring match on the thread name, e.g. "SwingWorker-pool-1-thread-2" matches SwingWorker.
    if (Thread.currentThread().getName().indexOf(thread._pattern) == -1) { return false; }
    return true;
  }

  public static int getJavaVersion() {
    // Dots and underscores are stripped, so "1.6.0_45" becomes "16045" and returns 16045; any
    // other character left over, such as an "-ea" suffix, makes Integer.valueOf throw
    // NumberFormatException.
    String version = System.getProperty("java.version");
    version = version.replaceAll("\\.", "");
    version = version.replaceAll("\\_", "");
    version = StringUtils.padRight(version, '0', (5 - version.length()));
    return Integer.valueOf(version);
  }

  /**
   * Checks if the OS is an old Windows version (os.version 4.0 or lower)
   * 
   * @return true,false
   */
  public static boolean isClassicWindows() {
    if (Environment.isWindows()) {
      boolean isClassicWindows = false;
      String osVersion = System.getProperty("os.version");
      if (osVersion != null) {
        // os.version is parsed as a float: "4.0" gives true, "6.1" false; a value with two dots
        // such as "6.1.7601" makes Float.valueOf throw NumberFormatException.
        Float version = Float.valueOf(osVersion);
        isClassicWindows = version.floatValue() <= 4.0f;
      }
      return isClassicWindows;
    }
    return false;
  }

  public static boolean isBrowserEnabled(DesktopClient docaClient) {
    return docaClient.isSecureBrowserOnly();
  }

  public static boolean isDicomEnabled(DesktopClient docaClient) {
    // True exactly when the file system's DICOM directory exists on disk.
    return FileSystemManager.getFileSystem().getDicomDir().exists();
  }

  public static boolean isDemo() {
    try {
      // Demo mode is detected only by whether the demo menu class is on the classpath.
      Class.forName("com.obs.desktopclient.demo.DemoMenu");
      return true;
    } catch (ClassNotFoundException cnfe) {
      return false;
    }
  }

  public static boolean isRelativePathCandidate(String absPath) {
    boolean candidate = false;
    if (Environment.isWindows()) {
      // True only on Windows when the path begins with the working directory's drive and that
      // drive is not "C:"; e.g. cwd "E:\app" and path "E:\data" gives true. The prefix check is
      // case-sensitive, so "e:\data" gives false.
      return absPath != null && !"C:".equals(getWindowsDriveLetter()) && absPath.startsWith(getWindowsDriveLetter());
    }
    return candidate;
  }

  public static String markRelativePath(String absPath) {
    // Requires a backslash in the path: indexOf returns -1 otherwise and substring(-1) throws
    // StringIndexOutOfBoundsException. Example: "E:\downloads" becomes "$APP_DRIVE$\downloads".
    return RELATIVE_DRIVE_MARKER + absPath.substring(absPath.indexOf("\\"));
  }

  public static String getWindowsDriveLetter() {
    String currentPath = new File(".").getAbsolutePath();
    // Takes everything before the first backslash of the working directory, e.g. "E:\app\." gives
    // "E:"; with no backslash substring throws, so callers here invoke it only after isWindows.
    return currentPath.substring(0, currentPath.indexOf("\\"));
  }

  public static String expandRelativePath(String relPath) {
    if (isWindows()) {
      // Replaces every marker with the current drive, e.g. "$APP_DRIVE$\downloads" run from F:
      // becomes "F:\downloads"; off Windows the marker is left in place.
      return relPath.replace(RELATIVE_DRIVE_MARKER, getWindowsDriveLetter());
    } else {
      return relPath;
    }
  }

  /**
   * Opens a directory chooser dialog and returns the path of the selected directory
   * 
   * @param parent Component the parent component of the dialog
   * @param initialDirectory the initial directory of the directory dialog
   */
  public static String chooseDirectory(final Component parent, String initialDirectory) {

    String directoryPath = null;
    JFileChooser directoryChooser = null;

    // A null or empty start directory falls back to the default location of the file system view.
    if (initialDirectory != null && !initialDirectory.equalsIgnoreCase("")) {
      // approveSelection is overridden so a typed, non-existent directory shows an error and keeps
      // the dialog open instead of closing.
      directoryChooser = new JFileChooser(initialDirectory, UIUtils.getDefaultFileSystemView()) {
        public void approveSelection() {
          if (getSelectedFile() != null && !getSelectedFile().exists()) {
            JOptionPane.showMessageDialog(parent, "Specified directory must already exist!", "Directory Error", JOptionPane.OK_OPTION, null);
            return;
          }
          super.approveSelection();
        }
      };
    } else {
      directoryChooser = new JFileChooser(UIUtils.getDefaultFileSystemView()) {
        public void approveSelection() {
          if (getSelectedFile() != null && !getSelectedFile().exists()) {
            JOptionPane.showMessageDialog(parent, "Specified directory must already exist!", "Directory Error", JOptionPane.OK_OPTION, null);
            return;
          }
          super.approveSelection();
        }
      };
    }

    directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

    final JPanel accessory = new JPanel(new BorderLayout());
    final JCheckBox relativePath = new JCheckBox("Use relative path?");
    accessory.add(relativePath, BorderLayout.NORTH);
    String description = "If selected, downloaded files will be stored on the same drive as the program is currently running, "
        + "in case the drive letter is not fixed.";
    JTextComponent descriptionComponent = UIUtils.getWrappedLabel(description);
    descriptionComponent.setBorder(BorderFactory.createEmptyBorder(2, 12, 0, 0));
    accessory.add(descriptionComponent);
    // Caps the accessory width so the wrapped description does not widen the dialog.
    accessory.setMaximumSize(new Dimension(132, 1000));
    directoryChooser.setAccessory(accessory);
    // Whenever the current directory changes, the relative-path option is shown only for candidate
    // directories; hiding it also clears the checkbox so a hidden tick cannot mark the path.
    directoryChooser.addPropertyChangeListener(new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
          JFileChooser directoryChooser = (JFileChooser) evt.getSource();
          boolean visible = isRelativePathCandidate(directoryChooser.getCurrentDirectory().getAbsolutePath());
          directoryChooser.getAccessory().setVisible(visible);

          if (!visible) {
            relativePath.setSelected(false);
          }
        }
      }
    });

    // A synthetic directory-changed event makes the listener set the accessory's visibility for
    // the initial directory before the dialog is shown.
    directoryChooser.firePropertyChange(JFileChooser.DIRECTORY_CHANGED_PROPERTY, false, true);

    directoryChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
    int returnVal = directoryChooser.showDialog(parent, "Select");
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      directoryPath = directoryChooser.getSelectedFile().getAbsolutePath();
      // Candidacy was judged on the current directory, but the marker is applied to the selected
      // directory's path.
      if (relativePath.isSelected()) {
        directoryPath = markRelativePath(directoryPath);
      }
      // Logged on every approval, including paths that were not marked.
      LOG.debug("Setting pseudo-relative path: " + directoryPath);
    }
    // Null when the dialog was cancelled or closed.
    return directoryPath;
  }

  /**
   * Opens a file chooser dialog and returns the path of the selected file or directory
   * 
   * @param parent Component the parent component of the dialog
   * @param initialFile the initial selected file
   */
  public static String chooseFile(final Component parent, String initialFile) {
    // Same dialog with no file filter.
    return chooseFile(parent, initialFile, null);

  }

  /**
   * Opens a file chooser dialog and returns the path of the selected file or directory
   * 
   * @param parent Component the parent component of the dialog
   * @param initialFile the initial selected file
   * @param filter the file filter to apply, may be null
   */
  public static String chooseFile(final Component parent, String initialFile, FileNameExtensionFilter filter) {
    String filePath = null;
    JFileChooser fileChooser = null;

    if (initialFile != null && !initialFile.equalsIgnoreCase("")) {
      fileChooser = new JFileChooser(initialFile, UIUtils.getDefaultFileSystemView()) {
        public void approveSelection() {
          if (getSelectedFile() != null && !getSelectedFile().exists()) {
            JOptionPane.showMessageDialog(parent, "Specified file must already exist!", "File Error", JOptionPane.OK_OPTION, null);
            return;
          }
          super.approveSelection();
        }
      };
    } else {
      fileChooser = new JFileChooser(UIUtils.getDefaultFileSystemView()) {
        public void approveSelection() {
          if (getSelectedFile() != null && !getSelectedFile().exists()) {
            JOptionPane.showMessageDialog(parent, "Specified file must already exist!", "File Error", JOptionPane.OK_OPTION, null);
            return;
          }
          super.approveSelection();
        }
      };
    }

    if (fileChooser != null) {
      // The given filter becomes the active one; null is passed through unchanged.
      fileChooser.setFileFilter(filter);
    }

    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);

    final JPanel accessory = new JPanel(new BorderLayout());
    accessory.setMaximumSize(new Dimension(132, 1000));

    fileChooser.setAccessory(accessory);
    // The accessory panel here is empty; the listener only toggles its visibility and the chosen
    // path is never marked relative.
    fileChooser.addPropertyChangeListener(new PropertyChangeListener() {

      public void propertyChange(PropertyChangeEvent evt) {
        if (JFileChooser.DIRECTORY_CHANGED_PROPERTY.equals(evt.getPropertyName())) {
          JFileChooser fileChooser = (JFileChooser) evt.getSource();
          boolean visible = isRelativePathCandidate(fileChooser.getCurrentDirectory().getAbsolutePath());
          fileChooser.getAccessory().setVisible(visible);
        }
      }
    });

    // Fired once so the accessory's visibility matches the initial directory before the dialog
    // appears.
    fileChooser.firePropertyChange(JFileChooser.DIRECTORY_CHANGED_PROPERTY, false, true);

    fileChooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
    int returnVal = fileChooser.showDialog(parent, "Select");
    if (returnVal == JFileChooser.APPROVE_OPTION) {
      filePath = fileChooser.getSelectedFile().getAbsolutePath();
    }
    // Null when the dialog was cancelled or closed.
    return filePath;
  }

  public static void removeEnvVariable(String name) {
    // The native removal runs first; if it fails, the exception is thrown before the JVM's cached
    // maps are touched.
    if (isWindows()) {
      removeEnvVariableWindows(name);
    } else {
      removeEnvVariableUnix(name);
    }

    // System.getenv() is served from a map cached in the JVM, so the variable is also removed
    // there for later reads in this process.
    Map<String, String> map = getenv();
    map.remove(name);

    //winenv
    Map<String, String> env2 = getwinenv();
    // Off Windows this is a fresh empty map, so the removal has no effect there.
    env2.remove(name);
  }

  public interface WinLibC extends Library {
    /**
     * msvcrt is loaded when WinLibC.libc is first accessed, which happens only on the Windows
     * path.
     */
    WinLibC libc = (WinLibC) Native.loadLibrary("msvcrt", WinLibC.class);

    int _putenv(String envstring);
  }

  private static void removeEnvVariableWindows(String name) {
    // _putenv with "NAME=" and an empty value removes the variable from the C runtime environment;
    // a negative return is treated as failure.
    if (WinLibC.libc._putenv(name + "=") < 0) { throw new UnsupportedOperationException("Failed to remove env variable on windows: " + "name=" + name + ", error="
        + CLibrary.LIBC.strerror(Native.getLastError())); }
  }

  private static void removeEnvVariableUnix(String name) {
    // unsetenv returns a negative value on failure, which is reported with the text for the last
    // native error.
    if (CLibrary.LIBC.unsetenv(name) < 0) { throw new UnsupportedOperationException("Failed to remove env variable on unix: " + "name=" + name + ", error="
        + CLibrary.LIBC.strerror(Native.getLastError())); }
  }

  private static Map<String, String> getenv() {
    try {
      // System.getenv() returns an unmodifiable wrapper; its private field "m" is the backing map,
      // which can be changed in place.
      Map<String, String> unomdifiable = System.getenv();
      Class<?> cu = unomdifiable.getClass();
      Field m = cu.getDeclaredField("m");
      m.setAccessible(true);
      return (Map<String, String>) m.get(unomdifiable);
    } catch (Exception e) {
      // A missing or inaccessible field is wrapped in IllegalStateException, so removeEnvVariable
      // fails after the native removal succeeded.
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> getwinenv() {
    if (!isWindows()) { return new HashMap<String, String>(); }
    try {
      Class<?> sc = Class.forName("java.lang.ProcessEnvironment");
      // On Windows, System.getenv(name) looks names up in this case-insensitive map, so it must be
      // updated as well.
      Field caseinsensitive = sc.getDeclaredField("theCaseInsensitiveEnvironment");
      caseinsensitive.setAccessible(true);
      return (Map<String, String>) caseinsensitive.get(null);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public interface OsxLibSystem extends Library {
    int MAXPATHLEN = 1024;
    /**
     * 4 * 1024 = 4096 bytes, the buffer size handed to proc_pidpath.
     */
    int PROC_PIDPATHINFO_MAXSIZE = 4 * MAXPATHLEN;

    int proc_pidpath(int pid, Memory buffer, int buffersize);

  }

  /**
   * Loaded only on macOS and null elsewhere; osxGetExecutable, its only user, is reached only when
   * isApple is true.
   */
  public static OsxLibSystem SYSTEM = Platform.isMac() ? (OsxLibSystem) Native.loadLibrary("System", OsxLibSystem.class) : null;

  public static void unixExecSelf() {
    // On success the method never returns, because the process image is replaced by a new run of
    // the same executable with the same arguments.
    if (isWindows()) { throw new UnsupportedOperationException("this method is not supported on windows"); }
    doUnixExecSelf();
  }

  private static void doUnixExecSelf() {
    UnixJavaVMArguments args;
    try {
      args = UnixJavaVMArguments.current();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // Null means the process's own command line could not be read; nothing has been closed or
    // executed yet at this point.
    if (args == null) { throw new UnsupportedOperationException("Failed to obtain the command line arguments of the process"); }

    String exe = unixGetCurrentExecutable();
    // Mark all descriptors above stdin/stdout/stderr close-on-exec so they are not inherited by the new process image.
    int sz = CLibrary.LIBC.getdtablesize();
    for (int i = 3; i < sz; i++) {
      int flags = CLibrary.LIBC.fcntl(i, CLibrary.LIBC.F_GETFD);
      // A negative result means descriptor i is not open, so it is skipped.
      if (flags >= 0) {
        CLibrary.LIBC.fcntl(i, CLibrary.LIBC.F_SETFD, flags | CLibrary.LIBC.FD_CLOEXEC);
      }
    }

    // execv returns only on failure, so the throw after it runs only when the exec did not happen.
    CLibrary.LIBC.execv(exe, new StringArray(args.toArray(new String[args
        .size()])));
    throw new IllegalStateException("Failed to exec '" + exe + "' "
        + CLibrary.LIBC.strerror(Native.getLastError()));
  }

  private static String unixGetCurrentExecutable() {
    int pid = CLibrary.LIBC.getpid();
    String name = "/proc/" + pid + "/exe";
    // The /proc/<pid>/exe link exists on Linux; its canonical path resolves the link to the real
    // binary, and the link path itself is used if resolving throws.
    if (new File(name).exists()) {
      try {
        return new File(name).getCanonicalPath();
      } catch (IOException e) {
        return new File(name).getAbsolutePath();
      }
    }
    if (Environment.isApple()) {
      // macOS has no /proc, so the path is asked from the system via proc_pidpath; any other OS
      // without /proc gets an exception.
      return osxGetExecutable(pid);
    } else {
      throw new UnsupportedOperationException(
          "Could not get the executable for the current OS: "
              + System.getProperty("os.name") + ", pid=" + pid);
    }
  }

  private static String osxGetExecutable(int pid) {
    Memory pathbuf = new Memory(OsxLibSystem.PROC_PIDPATHINFO_MAXSIZE);
    int ret = SYSTEM.proc_pidpath(pid, pathbuf, (int) pathbuf.size());
    // proc_pidpath returns the path length on success, so zero or less is treated as failure.
    if (ret <= 0) {
      throw new UnsupportedOperationException(
          "Failed to obtain executable of the process on osx: "
              + "pid=" + pid + ", error=" + CLibrary.LIBC.strerror(Native.getLastError()));
    }

    // Reads the NUL-terminated path from the start of the buffer.
    String name = pathbuf.getString(0);

    if (new File(name).exists()) {
      try {
        return new File(name).getCanonicalPath();
      } catch (IOException e) {
        return new File(name).getAbsolutePath();
      }
    }
    throw new UnsupportedOperationException(
        "Failed to obtain executable of the process on osx, file not found: "
            + name + ", pid=" + pid);
  }

  /**
   * Launches a new instance of the application through the install4j launcher, passing on the userDataDir and debug system properties.
   * 
   * @throws IOException
   */
  public static void restartAppAsync() throws IOException {
    List<String> args = new ArrayList<String>();
    // userDataDir is forwarded only when it is not blank; debug is forwarded whenever it is set,
    // even to an empty value.
    if (System.getProperty("userDataDir") != null && System.getProperty("userDataDir").trim().length() > 0) {
      args.add("-J-DuserDataDir=" + System.getProperty("userDataDir"));
    }
    if (System.getProperty("debug") != null) {
      args.add("-J-Ddebug=" + System.getProperty("debug"));
    }

    String[] argsArr = new String[args.size()];
    for (int x = 0; x < argsArr.length; x++) {
      // Example: userDataDir=/tmp/u and debug=true give "-VappRestartArg0=-J-DuserDataDir=/tmp/u"
      // and "-VappRestartArg1=-J-Ddebug=true".
      argsArr[x] = "-VappRestartArg" + x + "=" + args.get(x);
    }
    ApplicationLauncher.launchApplication("23422", argsArr, true, null);
  }

  public static String encodeClientIdentification(String[] components) throws IOException {
    for (int i = 0; i < components.length; i++) {
      // Nulls are replaced in the caller's own array, so a caller sees "NULL" entries afterwards.
      components[i] = StringUtils.nullStringTo(components[i], "NULL");
    }

    String identifier = MessageFormat.format(ID, components);

    // The same defineBytesArray(128, 16) call is used in decodeClientIdentification, so encoding
    // and decoding round-trip.
    byte[] key = ByteUtils.defineBytesArray(128, 16);
    byte[] idEncrypted = EncryptionUtils.encrypt(identifier.getBytes(), key);
    return DigestUtils.encodeBase64(idEncrypted);
  }

  private static String[] decodeClientIdentification(String id) throws IOException {
    byte[] idEncrypted = DigestUtils.decodeBase64(id);
    byte[] key = ByteUtils.defineBytesArray(128, 16);
    byte[] idDecrypted = EncryptionUtils.decrypt(idEncrypted, key);

    String idDecryptedString = new String(idDecrypted);

    String[] components = null;
    try {
      // parse returns one object per placeholder, filled from the text between the template's
      // fixed parts.
      Object[] componentObjects = new MessageFormat(ID).parse(idDecryptedString);
      components = new String[componentObjects.length];
      for (int i = 0; i < componentObjects.length; i++) {
        // "NULL" turns back into null, so a component whose real value is the text "NULL" also
        // decodes as null.
        if ("NULL".equals(String.valueOf(componentObjects[i]))) {
          components[i] = null;
        } else {
          components[i] = String.valueOf(componentObjects[i]);
        }
      }
    } catch (ParseException pe) {
      // Parse failures are rethrown as IOException, matching the decoding and decryption errors of
      // this method.
      throw new IOException(pe.getMessage());
    }
    return components;
  }

  /**
   * This method returns the client identifier components of the current machine.
   * 
   * @return String[]
   * @throws Exception
   */
  private static String[] getClientIdentifier(boolean useInstallDir, boolean isValidate, String[] originalComponents) throws Exception {
    // Slot 0 holds the installation fingerprint and slot 1 the volume or device value; on Windows
    // slots 1 and 2 get fixed strings and slot 0 stays null.
    String[] components = new String[3];// create array up front (set when adding actual components)
    // The chosen directory is read only by the Apple branch, where it decides which volume's
    // device identifier is fetched.
    File file = useInstallDir ? FileSystemManager.getFileSystem().getInstallBinDir() : FileSystemManager.getFileSystem().getConfigDir();

    if (Environment.isWindows()) {
      String volumeIdentifier = "VOLUME_CLIENT_ID";
      if (volumeIdentifier != null) {
        components[1] = volumeIdentifier;
      }

      String driveIdentifier = "DRIVE_CLIENT_ID";
      if (driveIdentifier != null) {
        components[2] = driveIdentifier;
      }

    } else if (Environment.isApple()) {
      components[0] = getInstallationIdentifierFingerprint();
      String appleDeviceId = Apple.getDeviceIdentifier(file.getCanonicalPath());
      if (appleDeviceId != null) {
        components[1] = appleDeviceId;
      }

    } else {
      components[0] = getInstallationIdentifierFingerprint();
    }

    return components;
  }

  private static String getInstallationIdentifierFingerprint() throws Exception {
    return null;
  }

  private static File getInstallationIdentifierFile() throws Exception {
    // Resolves the same config-directory file that generateInstallationIdentifierFile writes.
    return new File(FileSystemManager.getFileSystem().getConfigDir(), "update.png");
  }

  private static void generateInstallationIdentifierFile() throws Exception {
    File markerFile = new File(FileSystemManager.getFileSystem().getConfigDir(), "update.png");
    FileOutputStream fos = null;
    try {
      // Creates the file or truncates an existing one; write errors propagate, while errors on
      // close are ignored.
      fos = new FileOutputStream(markerFile);
      byte[] data = new byte[1024 * 16];
      // Fills 16 KiB (16384 bytes) with SHA1PRNG output, so every run produces a different marker
      // file.
      SecureRandom.getInstance("SHA1PRNG").nextBytes(data);
      fos.write(data);
      fos.flush();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception e) { // ignore
        }
      }
    }
  }

  private Environment() {
    // Not Instantiable
  }

}
