/*
 * Prepares the per-user data directory at startup and keeps it exclusive to one running instance.
 * init first takes an exclusive file lock on the user data directory, then wraps the bootstrap
 * file system in a DefaultAppFileSystem that getFileSystem returns. When the bootstrap reports
 * that user data needs an upgrade, init either writes fresh settings from installer compiler
 * variables through CertificateManager and FilePreferencesManager and creates an encrypted
 * embedded Derby database, or patches the existing preferences during an update.
 * doDesktopClientInit then removes jexplorer archives, restarting the process if it found any, and
 * points Derby at the database directory. releaseLock, also run from a JVM shutdown hook, closes
 * the file system and frees the lock, after which getFileSystem throws again until init runs.
 */
package com.obs.desktopclient.core.file;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.api.launcher.SplashScreen;
import com.install4j.runtime.installer.config.InstallerConfig;
import com.install4j.runtime.installer.helper.InstallerUtil;
import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.bootstrap.Bootstrap;
import com.obs.desktopclient.bootstrap.BootstrapFileSystem;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.core.DesktopStartupException;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.utils.Environment;
import com.obs.utils.DigestUtils;
import com.obs.utils.EncryptionUtils;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.JOptionPane;

/**
 * The desktop file system manager.
 * 
 */
public class FileSystemManager
{
    /** The logger. */
    private static final Logger LOG = new Logger(FileSystemManager.class.getName());

    /** The file system. */
    private static volatile ManagedAppFileSystem _fs = null;
    
    /** The lock. */
    private static FileLock _lock = null;
    
    /** The lock file. */
    private static RandomAccessFile _lockFile = null;
    
    /** The lock sync. */
    private static final Object _lockSync = new Object();
    
    /** The lock shutdown hook. */
    private static final Thread _lockShutdownHook = new Thread()
    {
        /**
         * Release the file system lock on system termination.
         */
        public void run()
        {
            // Runs on the shutdown hook thread. Because releaseLock synchronizes on _lockSync, it
            // cannot interleave with lockUserDir, and it does nothing when no lock was ever taken.
            releaseLock();
        }
    };
    
    /**
     * Instantiates a new file system manager.
     */
    private FileSystemManager()
    {
        
    }

    /**
     * Returns the instance set by init. The field is volatile, so other threads see the
     * assignment. The static type is AppFileSystem, so callers cannot reach close(); only
     * releaseLock closes the file system.
     */
    public static AppFileSystem getFileSystem()
    {
        // The field is null both before init and after releaseLock has cleared it, so a call in
        // either window fails fast instead of returning a dead file system.
        if (_fs == null)
        {
            throw new IllegalStateException("init must be called before getFileSystem()");
        }
        return _fs;
    }

    /**
     * Initializes the file system manager.
     *
     * @param isRestart
     *            the is restart
     * @throws DesktopStartupException
     *             the desktop startup exception
     * @throws IOException
     *             the IO exception
     */
    public static void init(boolean isRestart)
        throws DesktopStartupException, IOException
    {
        // Starts false and is passed by value. Only doDesktopClientInit can turn it true, and it
        // does so when it finds jexplorer archives to delete.
        boolean needsRestart = false;
        
        BootstrapFileSystem bfs = Bootstrap.getBootstrapFileSystem();
        // Locking comes before any file work, so a second instance fails with
        // DesktopStartupException before it reads or changes user data. _fs is only assigned once
        // the lock is held.
        lockUserDir(bfs);
        // Must be set before the upgrade branch, because initLegacyUpgrade, storeSettings,
        // storeSettingsFromUpdate and initializeDerby all read directories through _fs.
        _fs = new DefaultAppFileSystem(bfs);

        if (bfs.doesUserDataNeedUpgrade())
        {
            // either an update or a legacy upgrade
            try
            {
                // An update is assumed when no install id is recorded but a previous user data
                // directory is known. For example, a null id with an existing previous directory
                // takes initNormalUpgrade. Otherwise the legacy check decides: it returns true
                // only for a complete old layout, and false means this is treated as a fresh
                // install.
                boolean isUpdate = bfs.getUserDataInstallId() == null && bfs.getPreviousUserDataDir() != null;
                
                if (isUpdate)
                {
                    initNormalUpgrade(bfs);
                }
                else
                {
                    isUpdate = initLegacyUpgrade(bfs);
                }

                // Compiler variables come from the running installer configuration when one
                // exists. Otherwise they come from the old application configuration found in the
                // install directory.
                InstallerConfig installerconfig = InstallerConfig.getCurrentInstance();
                if (installerconfig == null)
                {
                    installerconfig = InstallerUtil.getOldApplicationConfig(bfs.getInstallDir());
                }
                
                // Collects each installer variable under its own name, so storeSettings and
                // storeSettingsFromUpdate read them back with the same keys.
                Map variables = new HashMap();
                
                String key = "BANKID";
                addCompilerVariable(installerconfig, variables, key);
                key = "BANK_NAME";
                addCompilerVariable(installerconfig, variables, key);
                key = "PRODUCT_NAME";
                addCompilerVariable(installerconfig, variables, key);
                key = "MSB_PRODUCT_NAME";
                addCompilerVariable(installerconfig, variables, key);
                key = "SERVER_URL";
                addCompilerVariable(installerconfig, variables, key);
                key = "MSB_REQUIRE_ENCRYPTED_KEYBOARD_DRIVER";
                addCompilerVariable(installerconfig, variables, key);
                key = "DESKTOP_REQUIRE_ENCRYPTED_KEYBOARD_DRIVER";
                addCompilerVariable(installerconfig, variables, key);
                key = "DISABLE_ENCRYPTED_KEYBOARD_DRIVER_INSTALLATION";
                addCompilerVariable(installerconfig, variables, key);
                key = "ENABLE_SCHEDULE";
                addCompilerVariable(installerconfig, variables, key);
                key = "ALLOW_SELF_SIGNED_CERT";
                addCompilerVariable(installerconfig, variables, key);
                key = "WIKID_SERVER_CODE";
                addCompilerVariable(installerconfig, variables, key);
                key = "SSL_CERTIFICATE";
                addCompilerVariable(installerconfig, variables, key);
                key = "BOOTSTRAP_SIGNATURE";
                addCompilerVariable(installerconfig, variables, key);
                key = "ALLOW_NT_SERVICE";
                addCompilerVariable(installerconfig, variables, key);
                key = "SECURE_BROWSER_ONLY";
                addCompilerVariable(installerconfig, variables, key);
                key = "ACTIVATION_KEY_ENABLE";
                addCompilerVariable(installerconfig, variables, key);
                key = "DRIVER_VERSION";
                addCompilerVariable(installerconfig, variables, key);

                // keystoreFile and prefsFile are the live copies in the config directory.
                // keystoreBackup and prefsBackup hold a second copy of the same pair, which the
                // update path below keeps in step with installer values.
                File keystoreBackup = new File(_fs.getConfigDir(), ".~ksa");
                File keystoreFile = new File(_fs.getConfigDir(), ".~ks");
                File prefsBackup = new File(_fs.getConfigDir(), ".~xa");
                File prefsFile = new File(_fs.getConfigDir(), ".~x");

                // Fresh install: wipe user data (keeping .lock, log and ext), write settings from
                // scratch, then snapshot both live files into the backups so later updates have a
                // baseline to patch.
                if (!isUpdate)
                {
                    SplashScreen.writeMessage("Initializing settings...");
                    clearUserDataDir(bfs);

                    storeSettings(variables);

                    FileUtil.copyFile(keystoreFile, keystoreBackup);
                    FileUtil.copyFile(prefsFile, prefsBackup);
                }
                else
                {
                    // The update path leaves the database and the user's current files in place
                    // and only rewrites installer-driven settings.
                    SplashScreen.writeMessage("Completing upgrade...");

                    // store new settings into old backup
                    if (keystoreBackup.exists() && prefsBackup.exists())
                    {
                        // Runs only when both backups exist. The live files are parked in temp
                        // files, the backups are moved into the live paths and patched, the
                        // patched result is copied back to the backups, and then the parked live
                        // files are restored. The live files are patched by the
                        // storeSettingsFromUpdate call after this block.
                        File tmp1 = File.createTempFile(java.util.UUID.randomUUID().toString(), null);
                        File tmp2 = File.createTempFile(java.util.UUID.randomUUID().toString(), null);

                        // Existence is recorded before the live paths are overwritten, so the
                        // restore step knows whether to copy the original back or delete a file
                        // that did not exist before.
                        boolean keystoreFileExists = keystoreFile.exists();
                        boolean prefsFileExists = prefsFile.exists();

                        if (keystoreFileExists)
                            FileUtil.copyFile(keystoreFile, tmp1);
                        if (prefsFileExists)
                            FileUtil.copyFile(prefsFile, tmp2);

                        // storeSettingsFromUpdate only works on whatever sits at the live paths in
                        // the config directory, so the backups must be moved there to receive the
                        // update.
                        FileUtil.copyFile(keystoreBackup, keystoreFile);
                        FileUtil.copyFile(prefsBackup, prefsFile);

                        // do update
                        storeSettingsFromUpdate(variables);

                        // copy updated settings to backup
                        FileUtil.copyFile(keystoreFile, keystoreBackup);
                        // From here on the backups hold the updated installer values. The live
                        // paths still hold the backup contents until the restore below.
                        FileUtil.copyFile(prefsFile, prefsBackup);

                        // restore persisted settings
                        if (keystoreFileExists)
                            FileUtil.copyFile(tmp1, keystoreFile);
                        else
                            keystoreFile.delete();

                        // A live file that did not exist before the update is deleted instead of
                        // restored. This puts the config directory back to its earlier set of
                        // files.
                        if (prefsFileExists)
                            FileUtil.copyFile(tmp2, prefsFile);
                        else
                            prefsFile.delete();

                        // The temp files were created in the default temp directory, so they are
                        // removed once their contents are back in place.
                        tmp1.delete();
                        tmp2.delete();
                    }
                    // do actual update
                    storeSettingsFromUpdate(variables);
                }

                // Only a fresh install creates the database, because storeSettings deleted any old
                // one. Errors are only logged, so startup continues without a database.
                if (!isUpdate)
                {
                    // initialize database
                    try
                    {
                        initializeDerby();
                    }
                    catch(Throwable t)
                    {
                        LOG.error("Error initializing database", t);
                    }
                }
                
                // Reached only if every step above succeeded. Any failure jumps to the catch and
                // leaves the upgrade flag unset.
                bfs.setUserDataUpgraded();
            }
            catch (Throwable t)
            {
                // Every failure, including the RuntimeExceptions thrown by storeSettings, reaches
                // callers as a DesktopStartupException. The directory lock stays held.
                throw new DesktopStartupException("Unable to upgrade user dir.", t);
            }
        }

        // Runs on every start, whether or not an upgrade happened.
        doDesktopClientInit(isRestart, needsRestart);
    }
    
    /**
     * Release the file system lock.
     */
    public static void releaseLock()
    {
        // Guards against the shutdown hook and an explicit call running at the same time. The
        // _lock null check makes a second call do nothing.
        synchronized (_lockSync)
        {
            if (_lock != null)
            {
                // The file system is closed and nulled before the lock is freed, so getFileSystem
                // throws from this point on.
                _fs.close();

                _fs = null;
                
                FileChannel channel = null;
                
                // Each step has its own try, so a failure in one still lets the later steps close
                // the channel and the file. The channel is fetched before release because
                // _lock.channel() is the only reference to it kept here.
                try
                {
                    channel = _lock.channel();
                }
                catch(Throwable t)
                {
                    LOG.error("error on lock channel fetch", t);
                }
                
                try
                {
                    _lock.release();
                }
                catch(Throwable t)
                {
                    LOG.error("error on lock release", t);
                }
                
                try
                {
                    if (channel != null)
                        channel.close();
                }
                catch(Throwable t)
                {
                    LOG.error("error on lock channel close", t);
                }
                
                try
                {
                    if (_lockFile != null)
                        _lockFile.close();
                }
                catch(Throwable t)
                {
                    LOG.error("error on lock file close", t);
                }
                
                // Clearing both fields lets a later lockUserDir take the lock again.
                _lock = null;
                _lockFile = null;
            }
        }
    }
    
    /**
     * Get an exclusive lock on the user's data directory. Throws a DesktopStartupException if another instance of the application is detected.
     *
     * @param bfs
     *            the bfs
     * @throws DesktopStartupException
     *             the desktop startup exception
     * @throws IOException
     *             the IO exception
     */
    private static void lockUserDir(BootstrapFileSystem bfs)
        throws DesktopStartupException, IOException
    {
        // If this process already holds the lock, acquisition is skipped and only the shutdown
        // hook registration is retried.
        synchronized (_lockSync)
        {
            if (_lock == null)
            {
                FileChannel channel = null;
                try
                {
                    File file = new File(bfs.getUserDataDir(), ".lock");
                    // Mode "rw" creates the .lock file if it is missing, so the first start needs
                    // no prepared file.
                    _lockFile = new RandomAccessFile(file, "rw");
                    channel = _lockFile.getChannel();
                    
                    try
                    {
                        // tryLock does not block. It returns null when another process holds the
                        // lock, which leaves _lock null and ends in the exception below.
                        _lock = channel.tryLock();
                    }
                    catch(OverlappingFileLockException t)
                    {
                        // indicates that this process is already holding a lock
                        // however this does not indicate another process is holding it
                    }
                    // If resetting the file fails, the lock is handed back and _lock is nulled.
                    // The finally block then closes everything, and startup fails as if another
                    // instance held the lock.
                    if (_lock != null)
                    {
                        try
                        {
                            // reset lock file and write instance count
                            channel.truncate(0);
                            channel.write(ByteBuffer.allocate(4).putInt(1));
                            // force the truncate and write to disk
                            channel.force(true);
                        }
                        catch(Throwable t)
                        {
                            try
                            {
                                _lock.release();
                            }
                            catch(Throwable t2)
                            {
                            }
                            _lock = null;
                        }
                    }
                }
                finally
                {
                    // Runs only when no lock was obtained, so a failed attempt leaves no open
                    // handle. The catch-alls also absorb the NullPointerException when opening the
                    // file failed before channel was set, and that IOException then propagates
                    // past the check below.
                    if (_lock == null)
                    {
                        try
                        {
                            channel.close();
                        }
                        catch(Throwable t2)
                        {
                        }

                        try
                        {
                            _lockFile.close();
                        }
                        catch(Throwable t2)
                        {
                        }
                        _lockFile = null;
                    }
                }
            }

            // Reached with a null lock when tryLock returned null, when an overlapping lock was
            // detected in this JVM, or when the reset write failed.
            if (_lock == null)
            {
                throw new DesktopStartupException(
                        "Unable to start application, another instance of this application is already running as the current user.");
            }

            try
            {
                // Registered only after the lock is held. A registration failure is just a
                // warning, and the lock stays held.
                Runtime.getRuntime().addShutdownHook(_lockShutdownHook);
            }
            catch(Throwable t)
            {
                // e.g. the hook is already registered or shutdown is in progress
                LOG.warn("error on lock shutdown hook add", t);
            }
        }
    }
    
    /**
     * Handle upgrade where application was updated through the updater, copying user settings from the previous user data
     * directory into the new user dir.
     *
     * @param bfs
     *            the bfs
     * @throws IOException
     *             the IO exception
     */
    private static void initNormalUpgrade(BootstrapFileSystem bfs)
        throws IOException
    {
        // Copies everything from the previous user data directory except .lock, log, ext, .vx, .vp
        // and any name starting with "lib". The list() check skips directories that cannot be
        // read.
        File prevDir = bfs.getPreviousUserDataDir();
        if (prevDir != null && prevDir.exists() && prevDir.isDirectory() && prevDir.list() != null)
        {
            for (File f : prevDir.listFiles())
            {
                if (!f.getName().equals(".lock") && 
                    !f.getName().equals("log") && 
                    !f.getName().equals("ext") && 
                    !f.getName().equals(".vx") && 
                    !f.getName().equals(".vp") &&
                    !f.getName().startsWith("lib"))
                {
                    if (f.isDirectory())
                    {
                        File newDir = new File(bfs.getUserDataDir(), f.getName());
                        // mkdirs also returns false when the directory already exists, so this is
                        // only logged and the copy goes ahead.
                        if (!newDir.mkdirs())
                        {
                            LOG.error("Unable to create directory.");
                        }

                        FileUtil.copyDirectory(f, newDir, true);
                    }
                    else
                    {
                        // Plain files land directly in the new user data directory under the same
                        // name, replacing any file already there.
                        FileUtil.copyFile(f, new File(bfs.getUserDataDir(), f.getName()));
                    }
                }
            }
        }
    }

    /**
     * Handle upgrade where old installation did not include a bootstrap, and where old directories and files exist next to the main
     * executable.
     *
     * @param bfs
     *            the bfs
     * @return true, if successful
     * @throws IOException
     *             the IO exception
     * @throws SplashScreen.ConnectionException
     *             the connection exception
     */
    @SuppressWarnings("deprecation")
    private static boolean initLegacyUpgrade(BootstrapFileSystem bfs)
        throws IOException, SplashScreen.ConnectionException
    {
        // listFiles returns null when the install directory is missing or unreadable. In that case
        // the method returns false and init treats this as a fresh install.
        File[] installDirContent = bfs.getInstallDir().listFiles();
        if (installDirContent != null)
        {
            // Each required name is removed when a directory with that name is found. For example,
            // an install directory with config and data but no database leaves ["database"], so
            // nothing is copied and the method returns false.
            List<String> reqContent = new ArrayList<String>(4);
            List<File> copyDirs = new ArrayList<File>(4);
            
            reqContent.add("config");
            reqContent.add("database");
            reqContent.add("data");
            
            // this is an old installation
            for (File f : installDirContent)
            {
                if (f.isDirectory() && reqContent.remove(f.getName()))
                {
                    copyDirs.add(f);
                }
            }
            
            // copy legacy installation to new dir if legacy installation has complete structure
            if (reqContent.size() == 0)
            {
                // Runs only for a complete legacy layout. The user data directory is emptied
                // first, so the copied directories do not mix with older content.
                SplashScreen.writeMessage("Completing upgrade...");
                clearUserDataDir(bfs);

                for (File f : copyDirs)
                {
                    File newDir = new File(bfs.getUserDataDir(), f.getName());
                    if (!newDir.mkdirs())
                    {
                        LOG.error("Unable to create directory.");
                    }

                    FileUtil.copyDirectory(f, newDir, true);
                }

                // The update.png image from the install directory's .install4j folder is carried
                // into the new config directory when present.
                File updatePng = new File(new File(bfs.getInstallDir(), ".install4j"), "update.png");
                if (updatePng.exists())
                {
                    FileUtil.copyFile(updatePng, new File(_fs.getConfigDir(), "update.png"));
                }
                
                // true makes init take the update path, so the copied legacy settings are patched
                // rather than replaced.
                return true;
            }
        }
        return false;
    }

    /**
     * Clean out the old user data directory.
     *
     * @param bfs
     *            the bfs
     */
    private static void clearUserDataDir(BootstrapFileSystem bfs)
    {
        // Does nothing when the directory is missing, unreadable or empty. The .lock file this
        // process holds open is always kept, along with log and ext.
        if (bfs.getUserDataDir().exists() && bfs.getUserDataDir().list() != null && bfs.getUserDataDir().list().length > 0)
        {
            for (File f : bfs.getUserDataDir().listFiles())
            {
                if (!f.getName().equals(".lock") && 
                    !f.getName().equals("log") && 
                    !f.getName().equals("ext"))
                {
                    if (f.isDirectory())
                    {
                        FileUtil.deleteDirectory(f);
                    }
                    else
                    {
                        // The delete result is ignored, so a file that cannot be removed stays in
                        // place silently.
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Store settings based on previous version.
     *
     * @param properties
     *            the properties
     */
    private static void storeSettingsFromUpdate(Map properties)
    {
        // Loads the existing certificates and preferences without resetting them, decrypts
        // preferences with a key taken from the preferences certificate, overwrites only the
        // installer-driven fields and saves. Bank id, name, server URL and the other profile
        // fields keep their stored values.
        try
        {
            LOG.info("Loading security certificates");
            CertificateManager certificateManager = new CertificateManager(false);
            certificateManager.setDirectory(_fs.getConfigDir());
            certificateManager.initialize();

            LOG.info("Loading user preferences and configuration");
            byte[] encryptionKey = EncryptionUtils.getEncryptionKeyFromCertificate(certificateManager.getPreferencesCertificate());
            FilePreferencesManager manager = new FilePreferencesManager(false);
            manager.setConfigurationDirectory(_fs.getConfigDir());
            manager.initialize(encryptionKey, null);

            LOG.info("Storing preferences");

            BankProfile bankProfile = manager.getPreferences().getBankProfile();
            // A missing profile becomes an IllegalStateException, which the catch below wraps into
            // a RuntimeException for init.
            if (bankProfile == null)
                throw new IllegalStateException("Bank profile has not been set yet in settings.");
            
            bankProfile.setMBrowserProductName((String) properties.get("MSB_PRODUCT_NAME"));
            // The driver flags use a case-sensitive match, while secure_browser_only and
            // activation_key_enable ignore case. So a value of "TRUE" gives false here but true
            // for those two preferences.
            bankProfile.setDesktopEncryptedKeyboardDriverRequired("true".equals((String) properties
                    .get("DESKTOP_REQUIRE_ENCRYPTED_KEYBOARD_DRIVER")));
            bankProfile.setMsbEncryptedKeyboardDriverRequired("true".equals((String) properties
                    .get("MSB_REQUIRE_ENCRYPTED_KEYBOARD_DRIVER")));
            bankProfile.setDesktopEncryptedKeyboardDriverDisabled("true".equals((String) properties
                    .get("DISABLE_ENCRYPTED_KEYBOARD_DRIVER_INSTALLATION")));
            // The desktop and the other disabled flag are both set from the same
            // DISABLE_ENCRYPTED_KEYBOARD_DRIVER_INSTALLATION variable.
            bankProfile.setMsbEncryptedKeyboardDriverDisabled("true".equals((String) properties
                    .get("DISABLE_ENCRYPTED_KEYBOARD_DRIVER_INSTALLATION")));
            manager.getPreferences().setProperty("secure_browser_only", "true".equalsIgnoreCase((String) properties.get("SECURE_BROWSER_ONLY")));
            manager.getPreferences().setProperty("activation_key_enable",
                    "true".equalsIgnoreCase((String) properties.get("ACTIVATION_KEY_ENABLE")));
            // Built from the stored profile's names joined by a single space. For example, bank
            // name "A" and product name "B" give "A B".
            manager.getPreferences().setProperty("initial_application_name", bankProfile.getBankName() + " " + bankProfile.getProductName());
            manager.getPreferences().setProperty("driver_version", properties.get("DRIVER_VERSION"));

            manager.save();

            LOG.info("Saved preferences");
        }
        catch (Throwable t)
        {
            LOG.error("Error in InstallBank: " + t.getMessage() + "\n", t);
            // Every failure is logged and rethrown unchecked. init catches it and turns it into a
            // DesktopStartupException.
            throw new RuntimeException(t);
        }
    }
    
    /**
     * Store settings.
     *
     * @param properties
     *            the properties
     */
    private static void storeSettings(Map properties)
    {
        // Writes a fresh profile, certificates and preferences. Here the encryption key comes from
        // the protocol certificate, while storeSettingsFromUpdate takes it from the preferences
        // certificate.
        try
        {
            byte[] encryptionKey = null;
            try
            {
                // An encoding failure is logged and rethrown, and the outer catch then wraps it
                // into a RuntimeException.
                encryptionKey = EncryptionUtils.getEncryptionKeyFromCertificate(CertificateManager.extractProtocolCertificate());
            }
            catch(CertificateEncodingException ex)
            {
                LOG.info("Error generating encryption key, exiting! " + ex.getMessage(), ex);
                throw ex;
            }

            ProxySettings proxySettings = new ProxySettings();
            // New installs start with the proxy disabled.
            proxySettings.setProxyEnabled(false);

            LOG.info("Storing bank profile");
            BankProfile bankProfile = new BankProfile();
            bankProfile.setBankId((String) properties.get("BANKID"));
            bankProfile.setBankName((String) properties.get("BANK_NAME"));
            bankProfile.setProductName((String) properties.get("PRODUCT_NAME"));
            bankProfile.setMBrowserProductName((String) properties.get("MSB_PRODUCT_NAME"));
            bankProfile.setDesktopEncryptedKeyboardDriverRequired("true".equals((String) properties
                    .get("DESKTOP_REQUIRE_ENCRYPTED_KEYBOARD_DRIVER")));
            bankProfile.setMsbEncryptedKeyboardDriverRequired("true".equals((String) properties
                    .get("MSB_REQUIRE_ENCRYPTED_KEYBOARD_DRIVER")));
            bankProfile.setDesktopEncryptedKeyboardDriverDisabled("true".equals((String) properties
                    .get("DISABLE_ENCRYPTED_KEYBOARD_DRIVER_INSTALLATION")));
            bankProfile.setMsbEncryptedKeyboardDriverDisabled("true".equals((String) properties
                    .get("DISABLE_ENCRYPTED_KEYBOARD_DRIVER_INSTALLATION")));
            bankProfile.setServerURL((String) properties.get("SERVER_URL"));
            // Boolean.valueOf(String) is true only for "true" in any letter case. A missing
            // variable (null) gives false.
            bankProfile.setEnableSchedule(Boolean.valueOf(((String) properties.get("ENABLE_SCHEDULE"))));
            bankProfile.setAllowSelfSignedCertificates(Boolean.valueOf(((String) properties.get("ALLOW_SELF_SIGNED_CERT"))));
            // Read as a Boolean under the key InstallNTService. A missing value, or one not set to
            // true, gives false.
            Boolean installService = (Boolean) properties.get("InstallNTService");
            bankProfile.setInstallNTService((installService != null && installService.booleanValue() ? true : false));
            String serverCode = (String) properties.get("WIKID_SERVER_CODE");
            // The feature is switched on whenever the variable is present, even when its value is
            // an empty string.
            if (serverCode != null)
            {
                bankProfile.setWikidEnabled(true);
                bankProfile.setWikidServerCode(serverCode);
            }

            LOG.info("Storing certificates");
            CertificateManager certificateManager = new CertificateManager(false);
            certificateManager.setDirectory(_fs.getConfigDir());
            // Unlike the update path, both managers are reset before initialize, so a fresh
            // install does not build on earlier stored state.
            certificateManager.reset();
            certificateManager.initialize();

            String sslCertificate = (String) properties.get("SSL_CERTIFICATE");
            // Installed only when the value is non-blank. The Base64 text is decoded to bytes and
            // parsed into certificates before installation.
            if (sslCertificate != null && sslCertificate.trim().length() > 0)
            {
                LOG.info("Installing SSL certificate");
                byte[] decodedKeystore = DigestUtils.decodeBase64(sslCertificate);
                certificateManager.installCertificates(CertificateManager.extractSSLCertificates(new ByteArrayInputStream(decodedKeystore)));
            }

            LOG.info("Storing preferences");
            FilePreferencesManager manager = new FilePreferencesManager(false);
            manager.setConfigurationDirectory(_fs.getConfigDir());
            manager.reset();
            manager.initialize(encryptionKey, null);

            Preferences prefs = manager.getPreferences();
            prefs.setProperty("bankid", bankProfile.getBankId());
            prefs.setProperty("secure_browser_only", "true".equalsIgnoreCase((String) properties.get("SECURE_BROWSER_ONLY")));
            prefs.setProperty("activation_key_enable",
                    "true".equalsIgnoreCase((String) properties.get("ACTIVATION_KEY_ENABLE")));
            prefs.setProperty("driver_version", properties.get("DRIVER_VERSION"));
            
            prefs.setProperty("bankProfile", bankProfile);
            prefs.setProperty("proxysettings", proxySettings);
            prefs.setProperty("enable_schedule", bankProfile.isEnableSchedule());

            manager.save();

            LOG.info("Saved preferences");

            // Any existing database directory is removed, and a directory that survives the delete
            // aborts with an IOException. init then recreates the database through
            // initializeDerby.
            File database = _fs.getDatabaseDir();
            if (database.exists())
            {
                LOG.info("Deleting existing database");
                FileUtil.deleteDirectory(database);

                if (database.exists())
                    throw new IOException("Unable to delete database!");
            }
        }
        catch (Throwable t)
        {
            LOG.error("Error in InstallBank: " + t.getMessage() + "\n", t);
            throw new RuntimeException(t);
        }
    }
    
    /**
     * Used to setup embedded derby datasource.
     */
    private static void initializeDerby()
    {
        // Creates the database directory if needed, then points Derby's system home at it, so the
        // relative database name desktopclient below resolves inside it.
        LOG.info("Install derby");
        
        File databaseDirectory = _fs.getDatabaseDir();
        if (!databaseDirectory.exists())
        {
            if (!databaseDirectory.mkdirs())
            {
                LOG.error("Unable to create database directory: " + databaseDirectory.getAbsolutePath());
                throw new RuntimeException("Unable to create database directory");
            }
        }

        LOG.info("Check driver");
        
        try
        {
            System.setProperty("derby.system.home", databaseDirectory.getCanonicalPath());
            System.setProperty("derby.stream.error.file", "database.log");
            // Failures while loading the driver are swallowed here. If the driver is really
            // missing, getConnection below fails and is reported there.
            Class.forName(org.apache.derby.jdbc.EmbeddedDriver.class.getName());
        }
        catch(Exception e)
        {
        }
        
        LOG.info("Install database");

        Connection conn = null;

        try
        {
            // connect to embedded instance
            Properties p = new Properties();
            // create makes the database if it is absent. dataEncryption with bootPassword encrypts
            // it, so every later boot needs the same password derived from the protocol
            // certificate.
            p.setProperty("create", "true");
            p.setProperty("dataEncryption", "true");
            p.setProperty("bootPassword", generatePassword(CertificateManager.extractProtocolCertificate()));
            // The connection is opened only to create the database and is closed straight away in
            // the finally block.
            conn = DriverManager.getConnection("jdbc:derby:desktopclient", p);
        }
        catch(Exception e)
        {
            LOG.error("Error instantiating database: " + e.getMessage());
            throw new RuntimeException(e);
        }
        finally
        {
            try
            {
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch(SQLException e)
            {
                LOG.error("Error closing database resources: " + e.getMessage());
                throw new RuntimeException(e);
            }
        }

        LOG.info("Done database");
        
        return;
    }
    
    /**
     * Generate the boot password for the Derby database from data in the certificate.
     *
     * @param cert
     *            the cert
     * @return the string
     * @throws Exception
     *             the exception
     */
    private static String generatePassword(X509Certificate cert)
        throws Exception
    {
        // Base64-encodes the same certificate-derived key bytes that storeSettings uses to encrypt
        // preferences, giving Derby a text password.
        return DigestUtils.encodeBase64(EncryptionUtils.getEncryptionKeyFromCertificate(cert));
    }
    
    /**
     * Adds the compiler variable.
     *
     * @param installerContext
     *            the installer context
     * @param variables
     *            the variables
     * @param key
     *            the key
     */
    private static void addCompilerVariable(InstallerConfig installerContext, Map variables, String key)
    {
        // Copies one compiler variable into the map under its own name, so the value is stored as
        // whatever the installer configuration maps that key to.
        variables.put(key, installerContext.getCompilerVariables().get(key));
        return;
    }
    
    /**
     * Do desktop client initialization, including any steps that will require an application restart.
     *
     * @param isRestart
     *            the is restart
     * @param needsRestart
     *            the needs restart
     * @throws DesktopStartupException
     *             the desktop startup exception
     * @throws IOException
     *             the IO exception
     */
    private static void doDesktopClientInit(boolean isRestart, boolean needsRestart)
        throws DesktopStartupException, IOException
    {
        // Every failure below, apart from the forced exit, is turned into a
        // DesktopStartupException.
        try
        {
            // remove old jexplorer archives from the ext directory
            File jexplorerOneExtDirectory = new File(_fs.getExtDir(), "jexplorer.zip");
            if (jexplorerOneExtDirectory.exists())
            {
                LOG.info("Deleting " + jexplorerOneExtDirectory.getAbsolutePath());

                // Archives found in the ext directory are removed, and any such removal forces a
                // restart.
                FileUtils.deleteDirectory(jexplorerOneExtDirectory, false);
                needsRestart = true;
            }
            File jexplorerTwoExtDirectory = new File(_fs.getExtDir(), "jexplorer2.zip");
            if (jexplorerTwoExtDirectory.exists())
            {
                LOG.info("Deleting " + jexplorerTwoExtDirectory.getAbsolutePath());

                FileUtils.deleteDirectory(jexplorerTwoExtDirectory, false);
                needsRestart = true;
            }
            
            // Scans the user data directory for subdirectories whose names start with "lib", the
            // same ones initNormalUpgrade leaves behind, for leftover jexplorer archives.
            File[] libDirectories = Bootstrap.getBootstrapFileSystem().getUserDataDir().listFiles(new FileFilter() {
                public boolean accept(File pathname)
                {
                    return pathname.isDirectory() && pathname.getName().startsWith("lib");
                }
            });
            
            if (libDirectories != null)
            {
                for(int i=0; i < libDirectories.length; i ++)
                {
                    File jexplorerOneZip = new File(libDirectories[i], "jexplorer.zip");
                    if (jexplorerOneZip.exists())
                    {
                        LOG.info("Deleting " + jexplorerOneZip.getAbsolutePath());
    
                        // A failed delete is only logged. needsRestart is still set, so the
                        // restart happens anyway.
                        if (!jexplorerOneZip.delete())
                        {
                            LOG.info("Can't delete " + jexplorerOneZip.getAbsolutePath());
                        }
                        
                        needsRestart = true;
                    }
                    
                    File jexplorerTwoZip = new File(libDirectories[i], "jexplorer2.zip");
                    if (jexplorerTwoZip.exists())
                    {
                        LOG.info("Deleting " + jexplorerTwoZip.getAbsolutePath());
    
                        if (!jexplorerTwoZip.delete())
                        {
                            LOG.info("Can't delete " + jexplorerTwoZip.getAbsolutePath());
                        }
                        
                        needsRestart = true;
                    }
                }
            }
            
            // restart the application if any archives were removed
            if (needsRestart)
            {
                // The splash text depends on whether this start is itself a restart. The process
                // then waits 3000 ms before launching the restart.
                String message = "Completing upgrade...";
                if (isRestart)
                    message = "Restarting application...";
                SplashScreen.writeMessage(message);
                Thread.sleep(3000);
                try
                {
                    LOG.info("Executing restart command");
                    // The restart is launched asynchronously and this process exits right after.
                    // If the launch fails, the user is told to start the program by hand.
                    Environment.restartAppAsync();
                }
                catch(Throwable t)
                {
                    LOG.fatal("Error in restart: " + t.getMessage(), t);
                    JOptionPane.showMessageDialog(null, "Unable to restart application automatically. The program will now exit, please launch the program as you normally would.", "Application Update", JOptionPane.ERROR_MESSAGE);
                }
                
                // Exits even when the restart failed. Exiting runs the shutdown hook, which calls
                // releaseLock and frees the directory lock.
                System.exit(0);
            }
        }
        catch (Throwable t)
        {
            LOG.error("Error in upgrade: " + t.getMessage(), t);
            throw new DesktopStartupException(t);
        }

        // Set on every start so later database connections resolve under the user's database
        // directory, including runs where initializeDerby was skipped.
        System.setProperty("derby.system.home", _fs.getDatabaseDir().getCanonicalPath());
        System.setProperty("derby.stream.error.file", "database.log");
    }

    /**
     * Interface representing a managed AppFileSystem, which includes pre-application close functions.
     */
    static interface ManagedAppFileSystem extends AppFileSystem
    {
        /**
         * Closes the file system.
         */
        public void close();
    }
}
