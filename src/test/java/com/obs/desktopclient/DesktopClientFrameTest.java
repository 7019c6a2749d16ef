/*
 * Drives the desktop client's Swing windows end to end against an in-process stub bank server,
 * using one client object and one server shared by every test in the class. The class setup builds
 * the install layout, the launcher's file system and the client's managers, and wires the channel
 * and event queue together. Each test starts the client on the event thread, then finds windows
 * and components by walking their trees and answers dialogs by setting values on the event thread.
 * Because nothing runs in lockstep with the client's threads, every check polls with short sleeps
 * up to a fixed limit. After each test, every window is disposed and main windows are detached
 * from the event queue, so later tests see only their own windows.
 */
package com.obs.desktopclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.exe4j.runtime.util.FileUtil;
import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.channels.desktop.http.HttpDesktopChannel;
import com.obs.desktopclient.bootstrap.Bootstrap;
import com.obs.desktopclient.bootstrap.BootstrapClassLoader;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.audit.AuditDAO;
import com.obs.desktopclient.core.audit.AuditEvent;
import com.obs.desktopclient.core.database.DatabaseManager;
import com.obs.desktopclient.core.branding.ZipBrandingManager;
import com.obs.desktopclient.core.download.DownloadManager;
import com.obs.desktopclient.core.event.ConnectionEvent;
import com.obs.desktopclient.core.event.ErrorEvent;
import com.obs.desktopclient.core.event.EventQueue;
import com.obs.desktopclient.core.event.FileTransferCompleteEvent;
import com.obs.desktopclient.core.event.ProgressEvent;
import com.obs.desktopclient.core.event.StatusEvent;
import com.obs.desktopclient.core.event.StatusOwner;
import com.obs.desktopclient.core.event.UpdatesAvailableEvent;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.core.update.UpdateManager;
import com.obs.desktopclient.core.upload.UploadManager;
import com.obs.desktopclient.dialog.ChangePasswordFrame;
import com.obs.desktopclient.dialog.ProgressDialog;
import com.obs.desktopclient.proxy.ProxyDialog;
import com.obs.desktopclient.setup.SetupFrame;
import com.obs.desktopclient.wikid.GeneratePasscodeDialog;
import com.obs.desktopclient.wikid.WiKIDDesktopTokenEnvironment;
import com.obs.desktopclient.wikid.WiKIDManager;
import com.obs.desktopclient.utils.AESGCMUtils;
import com.obs.stubserver.BankServer;
import com.obs.utils.EncryptionUtils;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window's start and joins (run under an X server). DesktopClient's installation check
 * refuses every start on this machine, so the client is made as its constructor leaves it past the
 * check, from the same managers, on the file system that FileSystemManager sets up from an install
 * folder as the program's start does. Its server is the stand-in bank server, on a copy of the
 * example data.
 */
public class DesktopClientFrameTest {
    /**
     * One temporary folder for the whole class holds the server data copy, the install folder, the
     * user data and the files the tests send; JUnit deletes it after the last test.
     */
    @ClassRule
    public static TemporaryFolder _tmp = new TemporaryFolder();

    /**
     * Shared by every test, so preferences set in one test stay for the next; each test sets the
     * properties it depends on instead of relying on defaults.
     */
    private static DesktopClient _client;
    /**
     * The copy that the server serves; tests add and check files here (update libraries, token
     * files, outboxes) so the checked-in stubs stay unchanged.
     */
    private static File _data;
    private static HttpServer _server;

    @BeforeClass
    public static void clientPastTheInstallationCheck() throws Exception {
        File root = _tmp.getRoot();
        _data = new File(root, "server-data");
        FileUtil.copyDirectory(new File("stubs/server-data"), _data, true);
        _server = BankServer.start(0, _data);
        File install = new File(root, "install");
        // The install folder gets the layout the launcher looks for: a lib folder, the installer's
        // settings folder and a version file.
        new File(install, "lib").mkdirs();
        new File(install, ".install4j").mkdirs();
        Files.write(new File(install, ".v").toPath(), "1.0 | test\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(install, ".install4j/i4jparams.conf").toPath(), ("compilerVariable.BANKID=EXAMPLEBANK\n"
                + "compilerVariable.BANK_NAME=Example Bank\ncompilerVariable.PRODUCT_NAME=Desktop Client\n"
                + "compilerVariable.SERVER_URL=http://127.0.0.1:" + _server.getAddress().getPort() + "\n").getBytes(StandardCharsets.UTF_8));
        // the launcher's file system, as Bootstrap.main makes it from these settings
        System.setProperty("userDataDir", new File(root, "user").getPath());
        System.setProperty("install4j.appDir", install.getPath());
        System.setProperty("install4j.appName", "Frame Test");
        System.setProperty("install4j.appVersion", "1.0");
        // The file system class is looked up by name in Bootstrap's package and its no-argument
        // constructor is made accessible so the test can call it.
        Constructor<?> fileSystem = Class.forName(Bootstrap.class.getPackage().getName() + ".BaseBootstrapFileSystem").getDeclaredConstructor();
        fileSystem.setAccessible(true);
        Field bootstrapFileSystem = Bootstrap.class.getDeclaredField("_bootstrapFileSystem");
        bootstrapFileSystem.setAccessible(true);
        Object launcherFileSystem = fileSystem.newInstance();
        // The field is static, so the owner argument is null.
        bootstrapFileSystem.set(null, launcherFileSystem);
        // The JDK's Unsafe singleton is read from its private static field; its allocateInstance
        // makes objects without running any constructor.
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        // the launcher's class loader: the classes come from the build's folder, not from signed
        // jars in the install's lib
        Object loader = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, BootstrapClassLoader.class);
        // No constructor ran, so the loader's fields are all null; its component map is filled by
        // hand with the one library file.
        Field componentFiles = BootstrapClassLoader.class.getDeclaredField("_componentFiles");
        componentFiles.setAccessible(true);
        // and the bank's encrypted client library that a passed check implies, modelled here
        File library = new File(install, "lib/dclient2.jar");
        // Closing the jar in writeLibrary also closes the cipher stream, which finishes the
        // encryption; the component version is the same "1.0" as the app version set above.
        writeLibrary(new CipherOutputStream(new FileOutputStream(library), AESGCMUtils.getCipher(AESGCMUtils.JAR_SEED, Cipher.ENCRYPT_MODE)), "1.0");
        // A mutable HashMap copy, keyed by the library's file name.
        componentFiles.set(loader, new HashMap<String, File>(Collections.singletonMap("dclient2.jar", library)));
        Field classLoader = launcherFileSystem.getClass().getDeclaredField("_bootstrapClassLoader");
        classLoader.setAccessible(true);
        classLoader.set(launcherFileSystem, loader);
        // Runs only after the static file system and its class loader are in place.
        FileSystemManager.init(false);

        // Without a constructor every field is null, zero or false, so each field the tests reach
        // is set by reflection below, after this allocation.
        _client = (DesktopClient) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, DesktopClient.class);

        // The one queue is handed to the preferences, given the audit listener and used by
        // closeWindows to detach main windows.
        EventQueue queue = new EventQueue();
        set("_eventQueue", queue);
        set("_statusOwner", new StatusOwner());
        set("_connectionThread", new Timer(true));
        set("_timer", new Timer(true));
        set("_pluginTimer", new Timer(true));
        set("_uploadManager", new UploadManager(_client));
        DownloadManager downloads = new DownloadManager(_client);
        set("_downloadManager", downloads);
        // Initialized before the preferences, since their encryption key is derived from its
        // preferences certificate.
        CertificateManager certificates = new CertificateManager(false);
        certificates.setDirectory(new File(_client.getConfigurationDirectory()));
        certificates.initialize();
        set("_certificateManager", certificates);
        FilePreferencesManager preferences = new FilePreferencesManager(false);
        preferences.setConfigurationDirectory(new File(_client.getConfigurationDirectory()));
        preferences.initialize(EncryptionUtils.getEncryptionKeyFromCertificate(certificates.getPreferencesCertificate()), queue);
        set("_preferencesManager", preferences);
        // the built branding package in the install folder's lib, read as the constructor reads it
        Files.copy(new File(System.getProperty("brandingPackage")).toPath(), new File(install, "lib/BRANDING.zip").toPath());
        ZipBrandingManager branding = new ZipBrandingManager(new File(install, "lib/BRANDING.zip"));
        branding.initialize();
        set("_brandingManager", branding);
        // The channel reports to the client, the download manager and, below, the update manager,
        // so the stub server's replies reach all three.
        HttpDesktopChannel channel = new HttpDesktopChannel(true);
        channel.addListener(_client);
        channel.addListener(downloads);
        channel.setDownloadDirectory(_client.getDownloadSpoolDirectory());
        channel.setUrl(_client.getPreferences().getServerUrl() + "/desktopchannel");
        // The connect key comes from the protocol certificate; signIn sets the separate
        // authentication key for each user.
        channel.setConnectEncryptionKey(EncryptionUtils.getEncryptionKeyFromCertificate(certificates.getProtocolCertificate()));
        set("_channel", channel);
        set("_databaseManager", new DatabaseManager(_client));
        AuditDAO audit = new AuditDAO(_client);
        // Registering the DAO on the queue is what stores published AuditEvents; the audit tests
        // read their rows back through it.
        queue.addEventListener(AuditEvent.EVENT_TYPE, audit);
        set("_auditDAO", audit);
        set("_wikidManager", new WiKIDManager(new WiKIDDesktopTokenEnvironment(_client)));
        UpdateManager updates = new UpdateManager(_client);
        channel.addListener(updates);
        set("_updateManager", updates);
    }

    /**
     * Writes a private field of the shared client; it needs _client allocated first and throws
     * NoSuchFieldException for a name DesktopClient itself does not declare.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = DesktopClient.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(_client, value);
    }

    @AfterClass
    public static void stopServer() {
        _server.stop(0);
    }

    /**
     * Runs after each test and is also called directly mid-test; the work happens on the event
     * thread and the caller waits for it to finish.
     */
    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                    if (window instanceof DesktopClientFrame) {
                        // a closed main window no longer answers the client's events
                        for (String type : new String[] { ConnectionEvent.EVENT_TYPE, StatusEvent.EVENT_TYPE, ProgressEvent.EVENT_TYPE,
                                ErrorEvent.EVENT_TYPE, FileTransferCompleteEvent.EVENT_TYPE, UpdatesAvailableEvent.EVENT_TYPE }) {
                            _client.getEventQueue().removeEventListener(type, (DesktopClientFrame) window);
                        }
                    }
                }
            }
        });
    }

    /**
     * The configured preference decides what start shows: false opens the setup wizard, true the
     * main window, shown here by two starts on the same client.
     */
    @Test
    public void startShowsTheSetupWizardUntilConfiguredThenTheMainWindow() throws Exception {
        _client.getPreferences().setProperty("configured", Boolean.FALSE);
        startClient();
        waitForWindow(SetupFrame.class);

        _client.getPreferences().setProperty("configured", Boolean.TRUE);
        startClient();
        Window frame = waitForWindow(DesktopClientFrame.class);

        // the event queue's status reaches the window
        _client.getEventQueue().publishEvent(new StatusEvent("System is idle", _client.getStatusOwner()));
        // The label changes asynchronously after publishing, so the test polls up to 100 times at
        // 100 ms, about 10 seconds, before asserting.
        for (int i = 0; i < 100 && find(frame, JLabel.class, "System is idle") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(find(frame, JLabel.class, "System is idle") != null);
    }

    @Test
    public void menuActionsOpenTheirDialogs() throws Exception {
        // Token use is switched on so the token menu items exist; the Forgot PIN test shows they
        // are hidden otherwise.
        useTokens(true);
        DesktopClientFrame frame = showFrame();
        // click returns at once, so each dialog is waited for rather than assumed to be open.
        click(frame, "Proxy Settings...");
        Window proxy = waitForWindow(ProxyDialog.class);
        // no proxy password stored: the field is empty, not "null"
        assertEquals(0, ((JPasswordField) find(proxy, JPasswordField.class, null)).getPassword().length);
        proxy.dispose();
        click(frame, "Change Password...");
        waitForWindow(ChangePasswordFrame.class).dispose();
        click(frame, "Generate Passcode...");
        // the PIN is asked first, then the passcode dialog shows
        waitForWindow(JDialog.class).dispose();
        waitForWindow(GeneratePasscodeDialog.class).dispose();
    }

    @Test
    public void offeredUpdatesOpenTheUpdateProgressOnceAccepted() throws Exception {
        // the server offers a newer client library at sign-in
        File update = new File(_data, "updates/dclient2.jar");
        update.getParentFile().mkdirs();
        // Version "2", against the "1.0" library installed in setup.
        writeLibrary(new FileOutputStream(update), "2");
        showFrame();
        try {
            signIn("alice");
            // Any showing window holding an option pane is taken as the update question.
            final JOptionPane question = (JOptionPane) find(waitForWindow(null), JOptionPane.class, null);
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    // Setting the value on the event thread answers the modal question as a Yes
                    // click would.
                    question.setValue(JOptionPane.YES_OPTION);
                }
            });
            waitForWindow(ProgressDialog.class);
        } finally {
            // Removing the offered update and disconnecting keeps later sign-ins from being
            // offered it.
            update.delete();
            _client.disconnect();
        }
    }

    /**
     * Writes an empty jar whose manifest carries only the manifest version and Component-Version;
     * closing the JarOutputStream closes the given stream too, which for a CipherOutputStream
     * writes the final encrypted block.
     */
    private static void writeLibrary(OutputStream out, String version) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Component-Version", version);
        new JarOutputStream(out, manifest).close();
    }

    @Test
    public void tokenActionsShowOnlyWhenTheBankUsesTokensAndForgotPinReachesTheServer() throws Exception {
        useTokens(false);
        // With password authorization the item is absent from the whole menu bar, searched through
        // each menu's items.
        assertTrue(find(showFrame().getJMenuBar(), JMenuItem.class, "Forgot PIN...") == null);
        // The first main window is closed and detached before the second start, so only one is
        // showing.
        closeWindows();
        useTokens(true);
        // the server forgets the PIN of the token whose id the client sends
        File token = new File(_data, "users/alice/token.properties");
        // The file holds the client's own token id; its removal by the server is the sign that the
        // request arrived.
        Files.write(token.toPath(), ("token=" + _client.getWikidManager().getTokenID() + "\n").getBytes(StandardCharsets.UTF_8));

        click(showFrame(), "Forgot PIN...");

        // A message window follows the request; it is waited for before the file is polled.
        waitForWindow(null);
        waitUntil(() -> !token.exists());
    }

    @Test
    public void auditLogShowsTheStoredRowsFilteredByFileName() throws Exception {
        // One name is null to cover events without a file.
        for (String name : new String[] { "audited-a.txt", "audited-b.txt", null }) {
            AuditEvent event = new AuditEvent();
            event.setAction("File Send");
            event.setFileName(name);
            _client.getEventQueue().publishEvent(event);
        }
        // Rows are stored asynchronously by the queue's listener; "at least three" because rows
        // from earlier tests stay in the same store.
        waitUntil(() -> _client.getAuditDAO().searchAuditEvents(null).size() >= 3);
        click(showFrame(), "Audit Log...");
        // The audit log is taken as the first showing window of exact class JDialog.
        Window log = waitForWindow(JDialog.class);
        JTable table = (JTable) find(log, JTable.class, null);
        assertTrue(rowWith(table, "audited-a.txt") && rowWith(table, "audited-b.txt"));
        // a row without a file shows an empty file name, not "null"
        for (int row = 0; row < table.getRowCount(); row++) {
            assertNotNull(table.getValueAt(row, 3));
        }

        // The first text field in component order is the filter; postActionEvent fires its action
        // listeners as Enter would.
        final List<JTextField> filter = fields(log);
        SwingUtilities.invokeAndWait(() -> {
            // "-b" occurs in "audited-b.txt" but not in "audited-a.txt".
            filter.get(0).setText("-b");
            filter.get(0).postActionEvent();
        });
        // Checked as soon as invokeAndWait returns, so the filtering must complete within the
        // action event.
        assertFalse(rowWith(table, "audited-a.txt"));
        assertTrue(rowWith(table, "audited-b.txt"));
    }

    @Test
    public void localLoginAsksAgainUntilTheServerAcceptsThenShowsTheMainWindow() throws Exception {
        // the bank's setting that the server sends in its profile
        Field forceLocalLogin = BankProfile.class.getDeclaredField("_forceLocalLogin");
        forceLocalLogin.setAccessible(true);
        // Set directly on the client's bank profile and reset in the finally block, so later
        // starts skip the local login.
        forceLocalLogin.set(_client.getPreferences().getBankProfile(), true);
        _client.getPreferences().setProperty("configured", Boolean.TRUE);
        // invokeLater leaves the test thread free to fill in the login dialog while start runs on
        // the event thread.
        SwingUtilities.invokeLater(() -> DesktopClientFrame.start(_client));
        try {
            login("wrong");
            // the refusal is shown, then the login is asked again
            final JOptionPane refusal = (JOptionPane) find(waitForWindow(null), JOptionPane.class, null);
            // OK closes the refusal, so the next waitForWindow(null) in login finds the new login
            // dialog.
            SwingUtilities.invokeAndWait(() -> refusal.setValue(JOptionPane.OK_OPTION));
            login("secret");
            waitForWindow(DesktopClientFrame.class);
        } finally {
            forceLocalLogin.set(_client.getPreferences().getBankProfile(), false);
        }
    }

    @Test
    public void fileSentToAContactReachesThemOnceTheySignIn() throws Exception {
        File received = _tmp.newFolder("received");
        // Received files land in the default save directory of the shared preferences, which both
        // users use here.
        _client.getPreferences().setProperty(Preferences.DEFAULT_SAVE_DIRECTORY, received.getPath());
        DesktopClientFrame frame = showFrame();
        signIn("alice");
        final File invoice = new File(_tmp.getRoot(), "invoice.txt");
        Files.write(invoice.toPath(), "invoice 42".getBytes(StandardCharsets.UTF_8));

        click(frame, "Send File...");
        // The chooser sits inside a plain JDialog; approveSelection accepts the chosen file as the
        // Open button would.
        final JFileChooser chooser = (JFileChooser) find(waitForWindow(JDialog.class), JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(invoice);
            chooser.approveSelection();
        });
        final JOptionPane destination = (JOptionPane) find(waitForWindow(null), JOptionPane.class, null);
        SwingUtilities.invokeAndWait(() -> {
            destination.setInputValue("Contact P-BOB");
            destination.setValue(JOptionPane.OK_OPTION);
        });
        // The stub server files the share in the recipient's outbox under the service and the
        // sender's id; its existence shows the send completed.
        final File shared = new File(_data, "users/bob/outbox/SHARE/P-ALICE/invoice.txt");
        waitUntil(shared::exists);

        // bob's client takes it from alice, his contact, into his save folder
        signIn("bob");
        final File saved = new File(received, "invoice.txt");
        waitUntil(saved::exists);
        assertEquals("invoice 42", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        // Downloading removes the file from the server's outbox.
        assertFalse(shared.exists());
        _client.disconnect();
    }

    @Test
    public void aRefusedSendKeepsTheFileAndASentFolderLeavesNoArchiveBehind() throws Exception {
        _client.getPreferences().setProperty(Preferences.DEFAULT_SAVE_DIRECTORY, _tmp.newFolder("saved").getPath());
        showFrame();
        signIn("alice");
        // the bank refuses the recipient: the file that was to be deleted after sending stays
        final File kept = new File(_tmp.getRoot(), "kept.txt");
        Files.write(kept.toPath(), "not sent".getBytes(StandardCharsets.UTF_8));
        // A share to a principal the stub server does not accept.
        FileUpload refused = new FileUpload();
        refused.setServiceId("SHARE");
        refused.setReceivingPrincipalId("P-NOBODY");
        refused.setDeleteAfterTransfer(true);
        _client.getUploadManager().submitFileUpload(kept, refused);
        // The audit row for this file marks the end of the send; only then is the file's survival
        // checked.
        waitUntil(() -> _client.getAuditDAO().searchAuditEvents(null).stream().anyMatch(e -> "kept.txt".equals(e.getFileName()) && e.getType() == 2));
        assertTrue(kept.exists());

        // a folder goes as a temporary archive beside it, which is removed once sent
        final File reports = _tmp.newFolder("outgoing", "reports");
        Files.write(new File(reports, "march.txt").toPath(), "march".getBytes(StandardCharsets.UTF_8));
        FileUpload folder = new FileUpload();
        folder.setServiceId("SHARE");
        folder.setReceivingPrincipalId("P-BOB");
        // A folder is submitted like a file; delete-after-transfer is left unset.
        _client.getUploadManager().submitFileUpload(reports, folder);
        final File shared = new File(_data, "users/bob/outbox/SHARE/P-ALICE/reports");
        waitUntil(shared::exists);
        // Checked after the shared copy exists, so the archive was already made and sent; the
        // parent then holds only the reports folder, one entry.
        waitUntil(() -> reports.getParentFile().list().length == 1);
        shared.delete();
        _client.disconnect();
    }

    /**
     * Sets a twelve-digit server code on the shared bank profile and picks the authorization type
     * by name; the code stays set after switching back to password.
     */
    private static void useTokens(boolean wikid) {
        _client.getPreferences().getBankProfile().setWikidServerCode("123456789012");
        _client.getPreferences().setProperty(Preferences.AUTHORIZATION_TYPE, wikid ? "wikid" : "password");
    }

    /** Connects as that user of the server's data, with the certificate that setup would install. */
    private static void signIn(String user) throws Exception {
        // Disconnecting and waiting first makes connect open a new session as this user even when
        // one was already open.
        _client.disconnect();
        waitUntil(() -> !_client.isConnected());
        _client.getPreferences().setProperty(Preferences.USERNAME, user);
        _client.getPreferences().setProperty(Preferences.COMPANY_ID, "ACME");
        _client.getPreferences().setProperty(Preferences.CLIENT_ID, "client-1");
        // The installed certificate and the channel's authentication key both come from this one
        // file, so they match the user.
        X509Certificate certificate = CertificateManager.extractCertificate(new FileInputStream(new File(_data, "users/" + user + "/principal.cer")));
        _client.getCertificateManager().installPrincipalCertificate(certificate);
        _client.getChannel().setAuthenticationEncryptionKey(EncryptionUtils.getEncryptionKeyFromCertificate(certificate));
        _client.connect();
        // Allows about 30 seconds for the server to accept the user.
        waitUntil(() -> _client.isAuthenticated());
    }

    /** Answers the local login with alice's ids and that password. */
    private static void login(final String password) throws Exception {
        // The dialog's text fields, in order, are taken as company id, user name and password; the
        // third is found because JPasswordField extends JTextField.
        Window window = waitForWindow(null);
        final List<JTextField> fields = fields(window);
        final JOptionPane pane = (JOptionPane) find(window, JOptionPane.class, null);
        SwingUtilities.invokeAndWait(() -> {
            fields.get(0).setText("ACME");
            fields.get(1).setText("alice");
            fields.get(2).setText(password);
            pane.setValue(JOptionPane.OK_OPTION);
        });
        // Waits up to 10 seconds for the dialog to close, so a following waitForWindow(null) does
        // not find this same dialog again.
        for (int i = 0; i < 100 && window.isShowing(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * Compares every cell with equals, so a partial text or a value of another type never matches.
     */
    private static boolean rowWith(JTable table, String value) {
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int column = 0; column < table.getColumnCount(); column++) {
                if (value.equals(table.getValueAt(row, column))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Collects depth-first in component order, so indexes follow the layout; password fields count
     * because JPasswordField extends JTextField.
     */
    private static List<JTextField> fields(Component component) {
        List<JTextField> fields = new ArrayList<JTextField>();
        if (component instanceof JTextField) {
            fields.add((JTextField) component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                fields.addAll(fields(child));
            }
        }
        return fields;
    }

    /**
     * Polls up to 300 times at 100 ms, about 30 seconds, then checks once more so a timeout fails
     * with an AssertionError; exceptions from the condition propagate.
     */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.call());
    }

    /**
     * invokeAndWait returns only after start has returned on the event thread.
     */
    private static void startClient() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                DesktopClientFrame.start(_client);
            }
        });
    }

    /**
     * Marks the client configured so start opens the main window instead of setup.
     */
    private static DesktopClientFrame showFrame() throws Exception {
        _client.getPreferences().setProperty("configured", Boolean.TRUE);
        startClient();
        return (DesktopClientFrame) waitForWindow(DesktopClientFrame.class);
    }

    private static void click(DesktopClientFrame frame, String text) throws Exception {
        final JMenuItem item = (JMenuItem) find(frame.getJMenuBar(), JMenuItem.class, text);
        // invokeLater because the item may open a modal dialog, which would hold an invokeAndWait
        // until it closed; callers wait for the dialog instead.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
    }

    /** The showing window of that class (null: one holding a JOptionPane), waited for. */
    private static Window waitForWindow(Class<?> type) throws Exception {
        // Up to 200 rounds of 100 ms, about 20 seconds; the class must match exactly, so
        // subclasses of the given type are not taken.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && (type == null ? find(window, JOptionPane.class, null) != null : window.getClass() == type)) {
                    return window;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no window " + type);
    }

    /**
     * Depth-first, first match wins; with text given, only JLabel and JMenuItem texts are
     * compared, so other components never match. A JMenu's items are reached through
     * getMenuComponents; its getComponents would not list them.
     */
    private static Component find(Component component, Class<?> type, String text) {
        if (type.isInstance(component) && (text == null || text.equals(component instanceof JLabel
                ? ((JLabel) component).getText() : component instanceof JMenuItem ? ((JMenuItem) component).getText() : null))) {
            return component;
        }
        Component[] children = component instanceof JMenu ? ((JMenu) component).getMenuComponents()
                : component instanceof Container ? ((Container) component).getComponents() : new Component[0];
        for (Component child : children) {
            Component found = find(child, type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
