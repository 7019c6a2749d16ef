/*
 * Starts the stub BankServer on a free port serving stubs/server-data. It then writes a client
 * configuration into a temporary folder as the setup wizard would and runs ProxyTester.main over
 * the plain route while capturing its stdout. The test passes when the printed report names
 * init2.jar with the stub file's exact byte count.
 */
package com.obs.desktopclient.proxy;

import static org.junit.Assert.assertTrue;

import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.stubserver.BankServer;
import com.obs.utils.EncryptionUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ProxyTesterTest {
    @Rule
    public TemporaryFolder _tmp = new TemporaryFolder();

    @Test
    public void plainRouteFetchesTheServersTestFile() throws Exception {
        // A relative path, so the test runs from the project root.
        File data = new File("stubs/server-data");
        // Port 0 lets the system pick a free port; the bank profile below takes the real one from
        // server.getAddress().
        HttpServer server = BankServer.start(0, data);
        // System.out is replaced for the capture, so the original is kept and restored in finally.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            // the client's configuration as the setup wizard leaves it: the user's certificate and
            // the preferences encrypted with it
            File config = _tmp.newFolder("config");
            CertificateManager certificates = new CertificateManager(false);
            certificates.setDirectory(config);
            certificates.initialize();
            certificates.installPrincipalCertificate(CertificateManager.extractCertificate(new FileInputStream(new File(data, "users/alice/principal.cer"))));
            FilePreferencesManager preferences = new FilePreferencesManager(false);
            preferences.setConfigurationDirectory(config);
            // The preferences key comes from the installed principal certificate, so certificates
            // and preferences share the config folder and must be written in this order; no event
            // queue is given.
            preferences.initialize(EncryptionUtils.getEncryptionKeyFromCertificate(certificates.getPrincipalCertificate()), null);
            BankProfile bank = new BankProfile();
            bank.setServerURL("http://127.0.0.1:" + server.getAddress().getPort());
            preferences.getPreferences().setProperty(Preferences.BANK_PROFILE, bank);
            preferences.getPreferences().setProperty(Preferences.PROXY_SETTINGS, new ProxySettings());
            preferences.save();

            System.setOut(new PrintStream(printed, true));
            // ProxyTester gets the temporary root, the parent of config.
            ProxyTester.main(new String[] { "plain", _tmp.getRoot().getPath() });
        } finally {
            // Restored before the assertion, so a failure prints to the real console.
            System.setOut(out);
            server.stop(0);
        }
        // For a 1234-byte init2.jar the expected text is "Received init2.jar: Downloaded 1234
        // bytes"; a failed assertion shows all the captured output.
        assertTrue(printed.toString(), printed.toString().contains("Received init2.jar: Downloaded " + new File(data, "desktopclient/init2.jar").length() + " bytes"));
    }
}
