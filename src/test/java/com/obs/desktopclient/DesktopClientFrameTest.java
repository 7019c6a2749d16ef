package com.obs.desktopclient;

import static org.junit.Assert.assertTrue;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.http.HttpDesktopChannel;
import com.obs.desktopclient.bootstrap.Bootstrap;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.branding.ZipBrandingManager;
import com.obs.desktopclient.core.event.EventQueue;
import com.obs.desktopclient.core.event.StatusEvent;
import com.obs.desktopclient.core.event.StatusOwner;
import com.obs.desktopclient.core.event.UpdatesAvailableEvent;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.desktopclient.core.update.UpdateManager;
import com.obs.desktopclient.dialog.ChangePasswordFrame;
import com.obs.desktopclient.dialog.ProgressDialog;
import com.obs.desktopclient.proxy.ProxyDialog;
import com.obs.desktopclient.setup.SetupFrame;
import com.obs.desktopclient.wikid.GeneratePasscodeDialog;
import com.obs.desktopclient.wikid.WiKIDDesktopTokenEnvironment;
import com.obs.desktopclient.wikid.WiKIDManager;
import com.obs.utils.EncryptionUtils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Timer;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The main window's start and joins (run under an X server). DesktopClient's installation check
 * refuses every start on this machine, so the client is made as its constructor leaves it past the
 * check, from the same managers, on the file system that FileSystemManager sets up from an install
 * folder as the program's start does.
 */
public class DesktopClientFrameTest {
    @ClassRule
    public static TemporaryFolder _tmp = new TemporaryFolder();

    private static DesktopClient _client;

    @BeforeClass
    public static void clientPastTheInstallationCheck() throws Exception {
        File root = _tmp.getRoot();
        File install = new File(root, "install");
        new File(install, "lib").mkdirs();
        new File(install, ".install4j").mkdirs();
        Files.write(new File(install, ".v").toPath(), "1.0 | test\n".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(install, ".install4j/i4jparams.conf").toPath(), ("compilerVariable.BANKID=DEMO\n"
                + "compilerVariable.BANK_NAME=Demo Bank\ncompilerVariable.PRODUCT_NAME=Desktop Client\n"
                + "compilerVariable.SERVER_URL=http://127.0.0.1:1\n").getBytes(StandardCharsets.UTF_8));
        // the launcher's file system, as Bootstrap.main makes it from these settings
        System.setProperty("userDataDir", new File(root, "user").getPath());
        System.setProperty("install4j.appDir", install.getPath());
        System.setProperty("install4j.appName", "Frame Test");
        System.setProperty("install4j.appVersion", "1.0");
        Constructor<?> fileSystem = Class.forName(Bootstrap.class.getPackage().getName() + ".BaseBootstrapFileSystem").getDeclaredConstructor();
        fileSystem.setAccessible(true);
        Field bootstrapFileSystem = Bootstrap.class.getDeclaredField("_bootstrapFileSystem");
        bootstrapFileSystem.setAccessible(true);
        bootstrapFileSystem.set(null, fileSystem.newInstance());
        FileSystemManager.init(false);

        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        _client = (DesktopClient) unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, DesktopClient.class);

        EventQueue queue = new EventQueue();
        set("_eventQueue", queue);
        set("_statusOwner", new StatusOwner());
        set("_connectionThread", new Timer(true));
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
        HttpDesktopChannel channel = new HttpDesktopChannel(true);
        channel.setUrl(_client.getPreferences().getServerUrl() + "/desktopchannel");
        set("_channel", channel);
        set("_wikidManager", new WiKIDManager(new WiKIDDesktopTokenEnvironment(_client)));
        set("_updateManager", new UpdateManager(_client));
    }

    private static void set(String field, Object value) throws Exception {
        Field f = DesktopClient.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(_client, value);
    }

    @After
    public void closeWindows() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                for (Window window : Window.getWindows()) {
                    window.dispose();
                }
            }
        });
    }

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
        for (int i = 0; i < 100 && find(frame, JLabel.class, "System is idle") == null; i++) {
            Thread.sleep(100);
        }
        assertTrue(find(frame, JLabel.class, "System is idle") != null);
    }

    @Test
    public void menuActionsOpenTheirDialogs() throws Exception {
        DesktopClientFrame frame = showFrame();
        click(frame, "Proxy Settings...");
        waitForWindow(ProxyDialog.class).dispose();
        click(frame, "Change Password...");
        waitForWindow(ChangePasswordFrame.class).dispose();
        click(frame, "Generate Passcode...");
        // the PIN is asked first, then the passcode dialog shows
        waitForWindow(JDialog.class).dispose();
        waitForWindow(GeneratePasscodeDialog.class).dispose();
    }

    @Test
    public void offeredUpdatesOpenTheUpdateProgressOnceAccepted() throws Exception {
        showFrame();
        _client.getEventQueue().publishEvent(new UpdatesAvailableEvent(DesktopChannel.UpdateStatus.Optional, false));
        final JOptionPane question = (JOptionPane) find(waitForWindow(null), JOptionPane.class, null);
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                question.setValue(JOptionPane.YES_OPTION);
            }
        });
        waitForWindow(ProgressDialog.class);
    }

    private static void startClient() throws Exception {
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                DesktopClientFrame.start(_client);
            }
        });
    }

    private static DesktopClientFrame showFrame() throws Exception {
        _client.getPreferences().setProperty("configured", Boolean.TRUE);
        startClient();
        return (DesktopClientFrame) waitForWindow(DesktopClientFrame.class);
    }

    private static void click(DesktopClientFrame frame, String text) throws Exception {
        final JMenuItem item = (JMenuItem) find(frame.getJMenuBar(), JMenuItem.class, text);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                item.doClick();
            }
        });
    }

    /** The showing window of that class (null: one holding a JOptionPane), waited for. */
    private static Window waitForWindow(Class<?> type) throws Exception {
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
