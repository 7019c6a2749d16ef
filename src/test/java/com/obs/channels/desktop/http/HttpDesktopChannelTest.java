/*
 * Before each test, starts a bank server stub on a free loopback port over a fresh copy of the
 * example data folder, and points an HttpDesktopChannel at it. The server is stopped after each
 * test, so every test starts from unchanged data. The channel's listener adds the notices it
 * records to _events as strings. Tests compare that list or inspect the files the server wrote
 * under the copied folder. signIn runs setupUser, connect and authenticate in that order and
 * installs the keys each step needs; assertRefused expects a call to fail with a given message
 * code.
 */
package com.obs.channels.desktop.http;

import com.exe4j.runtime.util.FileUtil;
import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.client.DesktopChannelListener;
import com.obs.channels.desktop.data.ApplicationUpdate;
import com.obs.channels.desktop.data.AuthenticateRequest;
import com.obs.channels.desktop.data.AuthenticateUserRequest;
import com.obs.channels.desktop.data.ChangePasswordRequest;
import com.obs.channels.desktop.data.CheckUpdatesRequest;
import com.obs.channels.desktop.data.ConnectRequest;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.DesktopProfile;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.channels.desktop.data.GetCredentialsRequest;
import com.obs.channels.desktop.data.LoginRequest;
import com.obs.channels.desktop.data.SaveCredentialsRequest;
import com.obs.channels.desktop.data.SetupUserRequest;
import com.obs.channels.desktop.data.SynchronizeRequest;
import com.obs.channels.desktop.data.SynchronizeResponse;
import com.obs.channels.desktop.data.TokenRegistrationConfirmationRequest;
import com.obs.channels.desktop.data.TokenRegistrationRequest;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.proxy.ProxyUtils;
import com.obs.stubserver.BankServer;
import com.obs.utils.EncryptionUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Runs the channel's calls against the stand-in bank server on a free loopback port, with a copy
 * of the example data folder stubs/server-data (user alice, password secret).
 */
public class HttpDesktopChannelTest {

    /**
     * TemporaryFolder makes a new directory for each test and deletes it afterwards; it holds both
     * the server data and the download folder.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private File _data;
    private HttpServer _server;
    private HttpDesktopChannel _channel;
    private X509Certificate _certificate;
    private final List<String> _events = new ArrayList<String>();

    @Before
    public void startServer() throws Exception {
        _data = _folder.newFolder("server-data");
        // Working on a copy keeps the checked-in data unchanged while tests add, move or delete
        // files.
        FileUtil.copyDirectory(new File("stubs/server-data"), _data, true);
        // Port 0 lets the system choose a free port; the URL below reads the actual port back.
        _server = BankServer.start(0, _data);
        _channel = new HttpDesktopChannel(false);
        _channel.setUrl("http://127.0.0.1:" + _server.getAddress().getPort() + "/desktopchannel");
        // The connect key is derived from the protocol certificate, which needs no user sign-in.
        _channel.setConnectEncryptionKey(EncryptionUtils.getEncryptionKeyFromCertificate(CertificateManager.extractProtocolCertificate()));
        // Downloaded files are written here; the recorder reads them back through
        // download.getFile.
        _channel.setDownloadDirectory(_folder.newFolder("spool"));
        _channel.addListener(new Recorder());
    }

    @After
    public void stopServer() {
        // An argument of 0 stops the server without waiting for open exchanges to finish.
        _server.stop(0);
    }

    private String signIn() throws Exception {
        return signIn("alice", "secret");
    }

    /**
     * setupUser hands out the user's certificate; connect and authenticate with it give the session
     * and the offset of the profile key, as DesktopClient.establishConnection does.
     */
    private String signIn(String userName, String password) throws Exception {
        // setupUser returns the profile that holds the user's certificate; the key from that
        // certificate then encrypts authentication calls.
        UserProfile user = _channel.setupUser(new SetupUserRequest("EXAMPLEBANK", "ACME", userName, password, "password", "client-1", new HashMap(),
                SetupUserRequest.DESKTOP_CLIENT));
        _certificate = CertificateManager.extractCertificate(new ByteArrayInputStream(user.getCertificate()));
        _channel.setAuthenticationEncryptionKey(EncryptionUtils.getEncryptionKeyFromCertificate(_certificate));

        // The session id from connect is passed to authenticate and to every later call.
        String session = _channel.connect(new ConnectRequest(CertificateManager.extractProtocolCertificate().getSerialNumber(), "desktop", "jre",
                new ArrayList(), null)).getSessionId();
        // The profile key depends on this offset, so it can be set only after authenticate
        // answers.
        int offset = _channel.authenticate(new AuthenticateRequest(session, "EXAMPLEBANK", "ACME", userName, "client-1", 1.0)).getEncryptionOffset();
        _channel.setProfileEncryptionKey(EncryptionUtils.getEncryptionKeyFromCertificate(_certificate, offset));
        return session;
    }

    private interface Call {
        void run() throws Exception;
    }

    /**
     * Passes only when the call throws DesktopChannelException with this code. A normal return
     * fails the test, and any other exception propagates.
     */
    private static void assertRefused(String messageCode, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + messageCode);
        }
        catch (DesktopChannelException ex) {
            assertEquals(messageCode, ex.getMessageCode());
        }
    }

    @Test
    public void signInAndLoginLoadTheProfileFromTheDataFolder() throws Exception {
        String session = signIn();
        // Login needs the serial number of the user certificate, which signIn stored in
        // _certificate.
        DesktopProfile profile = _channel.login(new LoginRequest(session, _certificate.getSerialNumber(), new HashMap(), new ArrayList(), "LINUX"));

        assertEquals("alice", profile.getUserName());
        // Contacts come back as maps, and the first one is read by its principalId key.
        assertEquals("P-BOB", ((Map) profile.getContacts().iterator().next()).get("principalId"));
        assertEquals(60000, profile.getBankProfile().getCheckQueueInterval());
        // The server URL in the profile carries the running server's port, so it follows the port
        // chosen at startup.
        assertEquals("http://127.0.0.1:" + _server.getAddress().getPort(), profile.getBankProfile().getServerURL());
    }

    @Test
    public void wrongPasswordsAndUnknownSessionsAreRefused() throws Exception {
        assertRefused("PASSWORD_VALIDATION_ERROR", () -> _channel.authenticateUser(
                new AuthenticateUserRequest("EXAMPLEBANK", "ACME", "alice", "wrong", "password", "client-1", new HashMap())));
        // A session id that connect never issued is refused in the same way as the disconnected
        // session below.
        assertRefused("INVALID_SESSION", () -> _channel.downloadQueuedFiles("no-such-session"));
        String session = signIn();
        _channel.disconnect(session);
        assertRefused("INVALID_SESSION", () -> _channel.downloadQueuedFiles(session));
    }

    @Test
    public void answersThatTheClientsKeyCannotOpenAreASystemError() throws Exception {
        _channel.setAuthenticationEncryptionKey(new byte[EncryptionUtils.ENCRYPTION_KEY_SIZE]);
        // connect needs no user certificate, so it returns a session even with a null serial
        // number.
        String session = _channel.connect(new ConnectRequest(null, "desktop", "jre", new ArrayList(), null)).getSessionId();

        // The authenticate answer must be opened with the authentication key set above; failing to
        // open it surfaces as SYSTEM_ERROR rather than as a refusal.
        assertRefused("SYSTEM_ERROR", () -> _channel.authenticate(new AuthenticateRequest(session, "EXAMPLEBANK", "ACME", "alice", "client-1", 1.0)));
    }

    @Test
    public void uploadStoresTheFileInTheUsersInbox() throws Exception {
        String session = signIn();
        byte[] content = "payments batch".getBytes("UTF-8");
        FileUpload upload = new FileUpload();
        upload.setFileName("batch.txt");
        upload.setData(new ByteArrayInputStream(content));
        // The recorder expects one progress notice in which both counts equal this size.
        upload.setSize(content.length);

        _channel.upload(session, upload);

        // The server stores the upload in the user's inbox folder inside the copied data.
        assertArrayEquals(content, Files.readAllBytes(new File(_data, "users/alice/inbox/batch.txt").toPath()));
        assertEquals(Collections.singletonList("upload batch.txt " + content.length + "/" + content.length), _events);
    }

    @Test
    public void queuedFilesAreDownloadedThenRemovedOnceAcknowledged() throws Exception {
        String session = signIn();
        File statement = new File(_data, "users/alice/outbox/STATEMENTS/statement.txt");
        File report = new File(_data, "users/alice/outbox/REPORTS/report.csv");
        List<String> expected = Arrays.asList("download REPORTS report.csv " + new String(Files.readAllBytes(report.toPath()), "UTF-8"),
                "download STATEMENTS statement.txt " + new String(Files.readAllBytes(statement.toPath()), "UTF-8"));

        // The second call finds nothing more to fetch, because the first call acknowledged and
        // removed the files; so each file appears once in the events.
        _channel.downloadQueuedFiles(session);
        _channel.downloadQueuedFiles(session);

        // Sorted because the download order is not fixed; the expected list is already sorted,
        // with REPORTS before STATEMENTS.
        Collections.sort(_events);
        assertEquals(expected, _events);
        assertFalse(statement.exists() || report.exists());
    }

    @Test
    public void fileSharedWithAContactIsOfferedToThemFromTheSender() throws Exception {
        String session = signIn();
        FileUpload upload = new FileUpload();
        // filled as UploadManager fills an upload from a contact's watched folder
        upload.setServiceId("SHARE");
        upload.setFileName("invoice.txt");
        upload.setData(new ByteArrayInputStream("invoice".getBytes("UTF-8")));
        upload.setSize(7);
        upload.setReceivingPrincipalId("P-NOBODY");
        // A receiving principal the server does not know is refused with INVALID_RECIPIENT.
        assertRefused("INVALID_RECIPIENT", () -> _channel.upload(session, upload));
        // A fresh stream is set because the refused attempt may have read the previous one.
        upload.setData(new ByteArrayInputStream("invoice".getBytes("UTF-8")));
        upload.setReceivingPrincipalId("P-BOB");
        _channel.upload(session, upload);
        // Clears the sender's upload notices, so only the recipient's download remains to compare.
        _events.clear();

        String bobSession = signIn("bob", "hunter2");
        _channel.downloadQueuedFiles(bobSession);

        // The shared file arrives under the SHARE service and names the sender's principal id.
        assertEquals(Collections.singletonList("download SHARE from P-ALICE invoice.txt invoice"), _events);
        // Once acknowledged, the file is removed from the recipient's outbox folder for that
        // sender.
        assertFalse(new File(_data, "users/bob/outbox/SHARE/P-ALICE/invoice.txt").exists());
    }

    @Test
    public void changedPasswordReplacesTheOldOne() throws Exception {
        final String session = signIn();
        // A wrong current password is refused; the change below then succeeds with the correct
        // one.
        assertRefused("PASSWORD_VALIDATION_ERROR", () -> _channel.changePassword(new ChangePasswordRequest(session, "EXAMPLEBANK", "P-ALICE", "wrong", "new", "new")));

        _channel.changePassword(new ChangePasswordRequest(session, "EXAMPLEBANK", "P-ALICE", "secret", "new", "new"));

        // After the change, the new password authenticates and the old one is refused.
        assertEquals("P-ALICE", _channel.authenticateUser(new AuthenticateUserRequest("EXAMPLEBANK", "ACME", "alice", "new", "password", "client-1", null))
                .getPrincipalId());
        assertRefused("PASSWORD_VALIDATION_ERROR", () -> _channel.authenticateUser(
                new AuthenticateUserRequest("EXAMPLEBANK", "ACME", "alice", "secret", "password", "client-1", null)));
    }

    @Test
    public void synchronizeSavesAndReturnsCredentialsWithTheProfile() throws Exception {
        signIn();
        // A random offset selects the key for this request; the same offset goes into the request
        // and into the key passed to synchronize.
        int offset = EncryptionUtils.generateRandomCertificateOffset(_certificate);
        SynchronizeRequest request = new SynchronizeRequest();
        request.setUserName("alice");
        request.setOffset(offset);
        request.setSaveCredentialsRequest(new SaveCredentialsRequest(null, "webapp", Collections.singletonMap("user", "alice.web")));
        request.setGetCredentialsRequest(new GetCredentialsRequest(null, "webapp"));

        SynchronizeResponse response = _channel.synchronize(request, EncryptionUtils.getEncryptionKeyFromCertificate(_certificate, offset));

        assertEquals("P-ALICE", response.getProfile().getPrincipalId());
        assertEquals("alice.web", response.getCredentials().get("user"));
        assertEquals(DesktopChannel.UpdateStatus.None, response.getUpdateStatus());
    }

    @Test
    public void tokenRegistrationIsConfirmedOnlyWithItsCode() throws Exception {
        // Token registration runs without signIn; neither request carries a session.
        TokenRegistrationRequest request = new TokenRegistrationRequest();
        request.setUserName("alice");
        request.setToken("4711");
        request.setRegistrationCode("R-1");
        // The registration URL carries the code given in the request.
        assertTrue(_channel.registerToken(request).getRegistrationUrl().endsWith("code=R-1"));

        final TokenRegistrationConfirmationRequest confirmation = new TokenRegistrationConfirmationRequest();
        confirmation.setUserName("alice");
        confirmation.setToken("4711");
        confirmation.setRegistrationCode("R-2");
        // A confirmation with a different code is refused. Only the matching code writes
        // confirmed=true to the user's token.properties.
        assertRefused("TOKEN_REGISTRATION_ERROR", () -> _channel.confirmTokenRegistration(confirmation));
        confirmation.setRegistrationCode("R-1");
        _channel.confirmTokenRegistration(confirmation);

        assertTrue(new String(Files.readAllBytes(new File(_data, "users/alice/token.properties").toPath()), "UTF-8").contains("confirmed=true"));
    }

    @Test
    public void changedComponentsAreOfferedAndDownloaded() throws Exception {
        String session = signIn();
        File updates = new File(_data, "updates");
        updates.mkdirs();
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Component-Version", "2");
        File jar = new File(updates, "dclient2.jar");
        // Writes a jar that holds only a manifest; its Component-Version attribute is the version
        // the server compares with the one the client reports.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();

        // Reporting the same version gives None, and an older version gives Optional.
        assertEquals(DesktopChannel.UpdateStatus.None, _channel.checkForUpdates(new CheckUpdatesRequest(session, Collections.singletonMap("dclient2.jar", "2"), "LINUX", null)));
        assertEquals(DesktopChannel.UpdateStatus.Optional, _channel.checkForUpdates(new CheckUpdatesRequest(session, Collections.singletonMap("dclient2.jar", "1"), "LINUX", null)));

        ApplicationUpdate update = new ApplicationUpdate();
        update.setComponentId("dclient2.jar");
        // The downloaded component must match the jar byte for byte.
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(_channel.downloadComponent(session, update).toPath()));
    }

    @Test
    public void proxyTestOfTheDirectConnectionPasses() {
        // A null proxy means the direct connection is tested, and a null result means the test
        // passed.
        assertNull(ProxyUtils.testProxy(null, _channel));
    }

    /**
     * Records the channel's notices in a form the tests compare.
     */
    private class Recorder implements DesktopChannelListener {
        public void onFileDownloadStart(FileDownload download) {
        }

        public void onFileDownloadProgress(FileDownload download, long progress) {
        }

        public void onFileDownloadComplete(FileDownload download) throws Exception {
            // Builds "download <service> [from <sender>] <name>.<extension> <content>", so tests
            // also compare the downloaded content.
            _events.add("download " + download.getServiceId() + " " + (download.getSendingPrincipalId() != null ? "from " + download.getSendingPrincipalId() + " " : "") + download.getName() + "." + download.getExtension() + " "
                    + new String(Files.readAllBytes(download.getFile().toPath()), "UTF-8"));
        }

        public void onFileDownloadFailure(FileDownload download) {
            // Failures are recorded by message id, so an unexpected failure shows up in the
            // compared list.
            _events.add("failed " + download.getMessageId());
        }

        public void onFileUploadStart(FileUpload upload) {
        }

        public void onFileUploadProgress(FileUpload upload, long uploaded, long total) {
            _events.add("upload " + upload.getFileName() + " " + uploaded + "/" + total);
        }

        public void onFileUploadComplete(FileUpload upload) {
        }

        public void onUpdatesNeededStatusChange(List<ApplicationUpdate> updates, String sessionId, boolean notify) {
        }
    }
}
