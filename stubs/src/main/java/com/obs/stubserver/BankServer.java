/* Stand-in for the bank's server, which cannot be had here (see the class comment below). */
package com.obs.stubserver;

import com.obs.channels.desktop.data.AcknowledgeFileRequest;
import com.obs.channels.desktop.data.AcknowledgeFileResponse;
import com.obs.channels.desktop.data.ApplicationUpdate;
import com.obs.channels.desktop.data.AuthenticateRequest;
import com.obs.channels.desktop.data.AuthenticateResponse;
import com.obs.channels.desktop.data.AuthenticateUserRequest;
import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.data.ChangePasswordRequest;
import com.obs.channels.desktop.data.CheckUpdatesRequest;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.DesktopProfile;
import com.obs.channels.desktop.data.DownloadComponentRequest;
import com.obs.channels.desktop.data.DownloadFileRequest;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.channels.desktop.data.GetCredentialsRequest;
import com.obs.channels.desktop.data.LoginRequest;
import com.obs.channels.desktop.data.SaveCredentialsRequest;
import com.obs.channels.desktop.data.Session;
import com.obs.channels.desktop.data.SetupUserRequest;
import com.obs.channels.desktop.data.SynchronizeRequest;
import com.obs.channels.desktop.data.SynchronizeResponse;
import com.obs.channels.desktop.data.TokenRegistrationConfirmationRequest;
import com.obs.channels.desktop.data.TokenRegistrationRequest;
import com.obs.channels.desktop.data.TokenRegistrationResponse;
import com.obs.channels.desktop.data.UploadFileResponse;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.channels.desktop.http.HttpDesktopChannelUtils;
import com.obs.channels.desktop.http.HttpRequest;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.utils.EncryptionUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.JDomDriver;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Stand-in for the bank's server, which cannot be had here. It answers HttpDesktopChannel on
 * loopback, computing each answer from the request and from a data folder:
 * <pre>
 *   users.properties               user name = password
 *   bank.xml                       the BankProfile (its server URL is the address the client used)
 *   users/USER/principal.cer       the user's certificate: handed out by setupUser, its bytes give the keys
 *   users/USER/profile.xml         the user's DesktopProfile: services, contacts, web applications
 *   users/USER/outbox/SERVICE/     files waiting for the user, by download service; removed once acknowledged
 *   users/USER/outbox/SHARE/P/     files that the contact with principal id P shared with the user
 *   users/USER/inbox/              uploads (a SHARE upload goes to the receiving contact's outbox instead)
 *   users/USER/credentials/        saved web credentials, one file per application
 *   users/USER/token.properties    the registered token
 *   updates/                       component jars, offered when their Component-Version differs
 *   desktopclient/                 files served as they are at /desktopclient/ (init2.jar for the proxy tester)
 * </pre>
 * Start: java --add-opens java.base/java.lang=ALL-UNNAMED -cp CLASSPATH com.obs.stubserver.BankServer PORT FOLDER
 */
public class BankServer implements HttpHandler {

    private final File _data;
    private final XStream _xstream;
    private final byte[] _connectKey;
    private final Map<String, String> _sessionUsers = new ConcurrentHashMap<String, String>();
    private final Map<String, byte[]> _sessionKeys = new ConcurrentHashMap<String, byte[]>();

    public static void main(String[] args) throws Exception {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Bank server stand-in listening on 127.0.0.1:" + args[0] + "/desktopchannel");
    }

    public static HttpServer start(int port, File data) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/desktopchannel", new BankServer(data));
        server.createContext("/desktopclient/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    File file = child(new File(data, "desktopclient"), exchange.getRequestURI().getPath().substring("/desktopclient/".length()), "FILE_NOT_FOUND");
                    exchange.sendResponseHeaders(200, file.length());
                    Files.copy(file.toPath(), exchange.getResponseBody());
                }
                catch (DesktopChannelException ex) {
                    exchange.sendResponseHeaders(404, -1);
                }
                finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server;
    }

    private BankServer(File data) throws Exception {
        _data = data;
        _xstream = new XStream(new JDomDriver());
        _xstream.setMode(XStream.NO_REFERENCES);
        XStream.setupDefaultSecurity(_xstream);
        _xstream.allowTypesByWildcard(new String[] { "com.obs.**" });
        HttpDesktopChannelUtils.aliasXStream(_xstream);
        // The client reads only the message code of an exception.
        for (String field : new String[] { "detailMessage", "cause", "stackTrace", "suppressedExceptions" }) {
            _xstream.omitField(Throwable.class, field);
        }
        _connectKey = EncryptionUtils.getEncryptionKeyFromCertificate(CertificateManager.extractProtocolCertificate());
    }

    public void handle(HttpExchange exchange) throws IOException {
        // each call on its own connection: the client posts in streaming mode, which it does not
        // retry when a kept-alive connection has been dropped
        exchange.getResponseHeaders().set("Connection", "close");
        try {
            DataInputStream in = new DataInputStream(exchange.getRequestBody());
            byte[] xml = new byte[in.readInt()];
            in.readFully(xml);
            HttpRequest request = (HttpRequest) _xstream.fromXML(new String(xml, "UTF-8"));
            Object[] parameters = request.getParameters();
            byte[] key = keyFor(request.getMethodName(), parameters[0]);
            Object result = answer(request.getMethodName(), parameters, in, exchange);

            exchange.sendResponseHeaders(200, 0);
            OutputStream out = new CipherOutputStream(exchange.getResponseBody(), (Cipher) EncryptionUtils.getEncryptionCipher(key));
            if (result instanceof File) {
                Files.copy(((File) result).toPath(), out);
            }
            else {
                out.write(_xstream.toXML(result).getBytes("UTF-8"));
            }
            out.close();
        }
        catch (Exception ex) {
            if (!(ex instanceof DesktopChannelException)) {
                ex.printStackTrace();
                ex = new DesktopChannelException("SYSTEM_ERROR");
            }
            byte[] body = _xstream.toXML(ex).getBytes("UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        }
        finally {
            exchange.close();
        }
    }

    /**
     * The key that the client decrypts the answer with, as HttpDesktopChannel picks it.
     */
    private byte[] keyFor(String method, Object parameter) throws Exception {
        switch (method) {
        case "authenticate":
            return userKey(((AuthenticateRequest) parameter).getUserName(), 0);
        case "synchronize":
            return userKey(((SynchronizeRequest) parameter).getUserName(), ((SynchronizeRequest) parameter).getOffset());
        case "connect": case "setup": case "setupUser": case "authenticateUser": case "registerToken":
        case "confirmTokenRegistration": case "forgetPin": case "test":
            return _connectKey;
        default:
            String sessionId = parameter instanceof String ? (String) parameter : (String) parameter.getClass().getMethod("getSessionId").invoke(parameter);
            user(sessionId);
            return _sessionKeys.get(sessionId);
        }
    }

    private Object answer(String method, Object[] parameters, InputStream body, HttpExchange exchange) throws Exception {
        Object parameter = parameters[0];
        switch (method) {
        case "connect": {
            Session session = new Session();
            session.setSessionId(UUID.randomUUID().toString());
            _sessionUsers.put(session.getSessionId(), "");
            return session;
        }
        case "authenticate": {
            AuthenticateRequest request = (AuthenticateRequest) parameter;
            if (!_sessionUsers.containsKey(request.getSessionId())) {
                throw new DesktopChannelException("INVALID_SESSION");
            }
            int offset = new SecureRandom().nextInt(certificate(request.getUserName()).getEncoded().length - EncryptionUtils.ENCRYPTION_KEY_SIZE);
            _sessionUsers.put(request.getSessionId(), request.getUserName());
            _sessionKeys.put(request.getSessionId(), userKey(request.getUserName(), offset));
            return new AuthenticateResponse(offset);
        }
        case "login":
            return profile(user(((LoginRequest) parameter).getSessionId()), exchange);
        case "synchronize": {
            SynchronizeRequest request = (SynchronizeRequest) parameter;
            SynchronizeResponse response = new SynchronizeResponse();
            if (request.getSaveCredentialsRequest() != null) {
                saveCredentials(request.getUserName(), request.getSaveCredentialsRequest());
            }
            if (request.getGetCredentialsRequest() != null) {
                response.setCredentials(credentials(request.getUserName(), request.getGetCredentialsRequest()));
            }
            response.setProfile(profile(request.getUserName(), exchange));
            return response;
        }
        case "disconnect":
            _sessionUsers.remove(parameter);
            _sessionKeys.remove(parameter);
            return null;
        case "getPendingDownloads": {
            List<FileDownload> downloads = new ArrayList<FileDownload>();
            File[] services = new File(userFolder(user((String) parameter)), "outbox").listFiles();
            for (int s = 0; services != null && s < services.length; s++) {
                File[] entries = services[s].listFiles();
                for (int e = 0; entries != null && e < entries.length; e++) {
                    // a folder holds the files that the contact of its name shared
                    String sender = entries[e].isDirectory() ? entries[e].getName() : null;
                    File[] files = sender != null ? entries[e].listFiles() : new File[] { entries[e] };
                    for (int i = 0; files != null && i < files.length; i++) {
                        String name = files[i].getName();
                        FileDownload download = new FileDownload();
                        download.setMessageId(services[s].getName() + "/" + (sender != null ? sender + "/" : "") + name);
                        download.setServiceId(services[s].getName());
                        download.setDataType(services[s].getName());
                        download.setSendingPrincipalId(sender);
                        download.setName(name.indexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
                        download.setExtension(name.indexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1));
                        download.setSize(files[i].length());
                        download.setReceivedTimestamp(files[i].lastModified());
                        downloads.add(download);
                    }
                }
            }
            return downloads;
        }
        case "downloadFile":
            return child(new File(userFolder(user(((DownloadFileRequest) parameter).getSessionId())), "outbox"),
                    ((DownloadFileRequest) parameter).getFileId(), "FILE_NOT_FOUND");
        case "acknowledgeFile": {
            AcknowledgeFileRequest request = (AcknowledgeFileRequest) parameter;
            // A second acknowledgement carries the errors of the client's listeners; the file is
            // gone by then.
            if (request.getError() == null) {
                child(new File(userFolder(user(request.getSessionId())), "outbox"), request.getMessageId(), "FILE_NOT_FOUND").delete();
            }
            return new AcknowledgeFileResponse();
        }
        case "uploadFile": {
            String user = user((String) parameter);
            FileUpload upload = (FileUpload) parameters[1];
            File inbox = new File(userFolder(user), "inbox");
            if ("SHARE".equals(upload.getServiceId())) {
                // shared with a contact: it waits in the contact's outbox under the sender's principal id
                inbox = new File(userFolder(userWithPrincipalId(upload.getReceivingPrincipalId())), "outbox/SHARE/" + profile(user, exchange).getPrincipalId());
            }
            inbox.mkdirs();
            Files.copy(body, new File(inbox, new File(upload.getFileName()).getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            return new UploadFileResponse();
        }
        case "checkForUpdates": {
            Map versions = ((CheckUpdatesRequest) parameter).getComponentVersions();
            List<ApplicationUpdate> updates = new ArrayList<ApplicationUpdate>();
            File[] files = new File(_data, "updates").listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                JarFile jar = new JarFile(files[i]);
                Manifest manifest = jar.getManifest();
                jar.close();
                String version = manifest == null ? null : manifest.getMainAttributes().getValue("Component-Version");
                version = version == null ? "0" : version;
                if (!version.equals(versions.get(files[i].getName()))) {
                    ApplicationUpdate update = new ApplicationUpdate();
                    update.setComponentId(files[i].getName());
                    update.setUpdateVersion(version);
                    update.setRestartRequired(true);
                    updates.add(update);
                }
            }
            return updates;
        }
        case "downloadComponent":
            return child(new File(_data, "updates"), ((DownloadComponentRequest) parameter).getComponentId(), "FILE_NOT_FOUND");
        case "changePassword": {
            ChangePasswordRequest request = (ChangePasswordRequest) parameter;
            String user = user(request.getSessionId());
            checkPassword(user, request.getOldPassword());
            if (request.getNewPassword() == null || !request.getNewPassword().equals(request.getNewPasswordVerify())) {
                throw new DesktopChannelException("PASSWORD_VALIDATION_ERROR");
            }
            synchronized (this) {
                Properties users = load(new File(_data, "users.properties"));
                users.setProperty(user, request.getNewPassword());
                store(users, new File(_data, "users.properties"));
            }
            return null;
        }
        case "saveCredentials":
            saveCredentials(user(((SaveCredentialsRequest) parameter).getSessionId()), (SaveCredentialsRequest) parameter);
            return null;
        case "requestCredentials":
            return credentials(user(((GetCredentialsRequest) parameter).getSessionId()), (GetCredentialsRequest) parameter);
        case "registerToken": {
            TokenRegistrationRequest request = (TokenRegistrationRequest) parameter;
            Properties token = new Properties();
            token.setProperty("token", request.getToken());
            token.setProperty("registrationCode", request.getRegistrationCode());
            token.setProperty("confirmed", "false");
            store(token, new File(userFolder(request.getUserName()), "token.properties"));
            return new TokenRegistrationResponse("http://" + exchange.getRequestHeaders().getFirst("Host") + "/desktopchannel/registration?code="
                    + request.getRegistrationCode());
        }
        case "confirmTokenRegistration": {
            TokenRegistrationConfirmationRequest request = (TokenRegistrationConfirmationRequest) parameter;
            File file = new File(userFolder(request.getUserName()), "token.properties");
            Properties token = load(file);
            if (!request.getToken().equals(token.getProperty("token")) || !request.getRegistrationCode().equals(token.getProperty("registrationCode"))) {
                throw new DesktopChannelException("TOKEN_REGISTRATION_ERROR");
            }
            token.setProperty("confirmed", "true");
            store(token, file);
            return null;
        }
        case "forgetPin": {
            File[] users = new File(_data, "users").listFiles();
            for (int i = 0; users != null && i < users.length; i++) {
                File file = new File(users[i], "token.properties");
                if (parameter.equals(load(file).getProperty("token"))) {
                    file.delete();
                }
            }
            return null;
        }
        case "test":
            return Double.valueOf(Math.sqrt(((Double) parameter).doubleValue()));
        case "setup":
            return bank(exchange);
        case "setupUser": {
            SetupUserRequest request = (SetupUserRequest) parameter;
            checkPassword(request.getUserName(), request.getPassword());
            return userProfile(request.getUserName(), exchange);
        }
        case "authenticateUser": {
            AuthenticateUserRequest request = (AuthenticateUserRequest) parameter;
            checkPassword(request.getUserId(), request.getCredentials());
            return userProfile(request.getUserId(), exchange);
        }
        default:
            throw new DesktopChannelException("SYSTEM_ERROR");
        }
    }

    private String user(String sessionId) throws DesktopChannelException {
        String user = sessionId == null ? null : _sessionUsers.get(sessionId);
        if (user == null || user.length() == 0) {
            throw new DesktopChannelException("INVALID_SESSION");
        }
        return user;
    }

    private String userWithPrincipalId(String principalId) throws IOException, DesktopChannelException {
        File[] users = new File(_data, "users").listFiles();
        for (int i = 0; users != null && i < users.length; i++) {
            if (((DesktopProfile) _xstream.fromXML(new File(users[i], "profile.xml"))).getPrincipalId().equals(principalId)) {
                return users[i].getName();
            }
        }
        throw new DesktopChannelException("INVALID_RECIPIENT");
    }

    private synchronized void checkPassword(String user, String password) throws Exception {
        String stored = user == null ? null : load(new File(_data, "users.properties")).getProperty(user);
        if (stored == null || !stored.equals(password)) {
            throw new DesktopChannelException("PASSWORD_VALIDATION_ERROR");
        }
    }

    private File userFolder(String user) throws IOException, DesktopChannelException {
        return child(new File(_data, "users"), user, "PASSWORD_VALIDATION_ERROR");
    }

    /**
     * An existing file or folder under the parent, so that no name from the client reaches further.
     */
    private static File child(File parent, String name, String messageCode) throws IOException, DesktopChannelException {
        File file = new File(parent, name == null ? "" : name);
        if (name == null || !file.getCanonicalPath().startsWith(parent.getCanonicalPath() + File.separator) || !file.exists()) {
            throw new DesktopChannelException(messageCode);
        }
        return file;
    }

    private X509Certificate certificate(String user) throws Exception {
        InputStream in = new FileInputStream(new File(userFolder(user), "principal.cer"));
        try {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        finally {
            in.close();
        }
    }

    private byte[] userKey(String user, int offset) throws Exception {
        return EncryptionUtils.getEncryptionKeyFromCertificate(certificate(user), offset);
    }

    private BankProfile bank(HttpExchange exchange) {
        BankProfile bank = (BankProfile) _xstream.fromXML(new File(_data, "bank.xml"));
        bank.setServerURL("http://" + exchange.getRequestHeaders().getFirst("Host"));
        return bank;
    }

    private DesktopProfile profile(String user, HttpExchange exchange) throws IOException, DesktopChannelException {
        DesktopProfile profile = (DesktopProfile) _xstream.fromXML(new File(userFolder(user), "profile.xml"));
        profile.setBankProfile(bank(exchange));
        return profile;
    }

    private UserProfile userProfile(String user, HttpExchange exchange) throws Exception {
        DesktopProfile profile = profile(user, exchange);
        UserProfile userProfile = new UserProfile();
        userProfile.setPrincipalId(profile.getPrincipalId());
        userProfile.setUserName(profile.getUserName());
        userProfile.setCompanyCode(profile.getCompanyCode());
        userProfile.setCompanyId(profile.getCompanyId());
        userProfile.setBankId(profile.getBankId());
        userProfile.setFirstName(profile.getFirstName());
        userProfile.setLastName(profile.getLastName());
        userProfile.setAuthorizationType(profile.getAuthorizationType());
        userProfile.setCertificate(certificate(user).getEncoded());
        return userProfile;
    }

    private void saveCredentials(String user, SaveCredentialsRequest request) throws Exception {
        File folder = new File(userFolder(user), "credentials");
        folder.mkdirs();
        OutputStream out = new FileOutputStream(new File(folder, new File(request.getApplicationId()).getName() + ".xml"));
        try {
            _xstream.toXML(request.getCredentials(), out);
        }
        finally {
            out.close();
        }
    }

    private Map credentials(String user, GetCredentialsRequest request) throws IOException, DesktopChannelException {
        File file = new File(new File(userFolder(user), "credentials"), new File(request.getApplicationId()).getName() + ".xml");
        return file.exists() ? (Map) _xstream.fromXML(file) : null;
    }

    private static Properties load(File file) throws IOException {
        Properties properties = new Properties();
        if (file.exists()) {
            InputStream in = new FileInputStream(file);
            try {
                properties.load(in);
            }
            finally {
                in.close();
            }
        }
        return properties;
    }

    private static void store(Properties properties, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            properties.store(out, null);
        }
        finally {
            out.close();
        }
    }
}
