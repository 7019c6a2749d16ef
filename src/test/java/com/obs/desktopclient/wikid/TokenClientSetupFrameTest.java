/*
 * Builds what the token client's first start needs from the branding package named by the
 * brandingPackage system property. These are an HTTP channel keyed by the protocol certificate,
 * preferences in a temporary folder and a WiKIDManager. It opens TokenClientSetupFrame on the
 * event thread, checks its title, waits for the network step and finally disposes every window.
 */
package com.obs.desktopclient.wikid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obs.channels.desktop.http.HttpDesktopChannel;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.core.branding.ZipBrandingManager;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.utils.EncryptionUtils;

import java.awt.Window;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The token client's first start, as TokenClient.main joins it, from the built branding package. */
public class TokenClientSetupFrameTest {

    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void setupFrameOpensFromTheBrandingPackage() throws Exception {
        // brandingPackage must be set by the build; without it new File(null) throws
        // NullPointerException.
        final ZipBrandingManager branding = new ZipBrandingManager(new File(System.getProperty("brandingPackage")));
        branding.initialize();
        // installer.properties must be loaded before SERVER_URL and BANKID are read from it.
        branding.loadProperties("installer.properties");
        byte[] encryptionKey = EncryptionUtils.getEncryptionKeyFromCertificate(CertificateManager.extractProtocolCertificate());
        final HttpDesktopChannel channel = new HttpDesktopChannel(false);
        channel.setConnectEncryptionKey(encryptionKey);
        channel.setUrl(branding.getProperty("SERVER_URL") + "/desktopchannel");
        final FilePreferencesManager manager = new FilePreferencesManager(false);
        manager.setConfigurationDirectory(_tmp.getRoot());
        // reset runs before initialize, so the preferences start empty.
        manager.reset();
        manager.initialize(encryptionKey, null);
        ProxySettings proxySettings = new ProxySettings();
        proxySettings.setProxyEnabled(false);
        manager.getPreferences().setProperty("bankid", branding.getProperty("BANKID"));
        manager.getPreferences().setProperty("proxysettings", proxySettings);
        final WiKIDManager wikid = new WiKIDManager(new WiKIDStandaloneTokenEnvironment(branding));

        // A one-element array lets the Runnable hand the frame back; invokeAndWait returns only
        // after it is set.
        final TokenClientSetupFrame[] frame = new TokenClientSetupFrame[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                frame[0] = new TokenClientSetupFrame(channel, wikid, branding, manager);
                frame[0].setVisible(true);
            }
        });
        try {
            assertTrue(frame[0].isShowing());
            // The title comes from the branding package.
            assertEquals("Example Bank Token Client", frame[0].getTitle());
            // the network step ends with Next enabled, or with its message when no server answers
            for (int i = 0; i < 300 && !frame[0].getRootPane().getDefaultButton().isEnabled() && !dialogShowing(); i++) {
                Thread.sleep(100);
            }
        } finally {
            // Disposes all windows, including dialogs the frame opened, on the event thread even
            // when an assertion failed.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    for (Window window : Window.getWindows()) {
                        window.dispose();
                    }
                }
            });
        }
    }

    /**
     * True when any JDialog is showing, which the network step's message is.
     */
    private static boolean dialogShowing() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                return true;
            }
        }
        return false;
    }
}
