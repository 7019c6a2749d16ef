/*
 * Every server method here ends in post, most of them through call, which wraps one parameter in
 * an HttpRequest and picks the key that objectReader decrypts the answer with. downloadFile and
 * downloadComponent pass post a fileReader that decrypts the body into a file instead, and
 * uploadFile also hands post the FileUpload whose bytes follow the XML. post owns the connection
 * for one request: it writes the request, checks the status, leaves the body to the reader and
 * turns failures into DesktopChannelException codes. The URL, SSL context and three keys are plain
 * fields read on each call, so they are set through the setters before the calls that need them.
 */
package com.obs.channels.desktop.http;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.data.AcknowledgeFileRequest;
import com.obs.channels.desktop.data.AcknowledgeFileResponse;
import com.obs.channels.desktop.data.ApplicationUpdate;
import com.obs.channels.desktop.data.AuthenticateRequest;
import com.obs.channels.desktop.data.AuthenticateResponse;
import com.obs.channels.desktop.data.AuthenticateUserRequest;
import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.data.ChangePasswordRequest;
import com.obs.channels.desktop.data.CheckUpdatesRequest;
import com.obs.channels.desktop.data.ConnectRequest;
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
import com.obs.channels.desktop.data.SetupBankRequest;
import com.obs.channels.desktop.data.SetupUserRequest;
import com.obs.channels.desktop.data.SynchronizeRequest;
import com.obs.channels.desktop.data.SynchronizeResponse;
import com.obs.channels.desktop.data.TokenRegistrationConfirmationRequest;
import com.obs.channels.desktop.data.TokenRegistrationRequest;
import com.obs.channels.desktop.data.TokenRegistrationResponse;
import com.obs.channels.desktop.data.UploadFileResponse;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.utils.EncryptionUtils;
import com.obs.utils.FileUtils;
import com.obs.utils.HttpUtils;
import com.obs.utils.Logger;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.net.ssl.SSLContext;

/**
 * Talks to the server over HTTP(S). Each call posts one request: a four-byte length, the XML of an
 * HttpRequest (method name and parameters) and, for an upload, the file's bytes. A good answer
 * (200) holds the result's XML or a file's bytes, Blowfish-encrypted with the key of the call: the
 * connect key before a user is known, the authentication key for authenticate, the profile key
 * for the calls of a session and the caller's key for synchronize. Any other answer holds the XML
 * of the DesktopChannelException to throw.
 */
public class HttpDesktopChannel extends DesktopChannel {

    /**
     * post logs transport and read failures here before wrapping them.
     */
    private static Logger LOG = new Logger(HttpDesktopChannel.class.getName());

    /**
     * Reads the body of a good answer.
     */
    private interface StreamReader {
        /**
         * Returns the call's result; the readers made by fileReader write a file and return null.
         */
        Object read(InputStream in) throws IOException, DesktopChannelException;
    }

    private final boolean _checkThread;
    private String _url;
    private SSLContext _sslContext;
    private byte[] _connectEncryptionKey;
    private byte[] _authenticationEncryptionKey;
    /**
     * Also used by fileReader, so every file download decrypts with the profile key whichever call
     * started it.
     */
    private byte[] _profileEncryptionKey;

    /**
     * The desktop client runs every call on its DesktopChannelTimer thread and passes true, so that
     * assertThread reports calls from other threads. The token client calls from its windows'
     * workers and passes false.
     */
    public HttpDesktopChannel(boolean checkThread) {
        _checkThread = checkThread;
    }

    public void setUrl(String url) {
        _url = url;
    }

    public String getServerAddress() {
        return _url;
    }

    public void setSslContext(SSLContext sslContext) {
        _sslContext = sslContext;
    }

    public void setConnectEncryptionKey(byte[] connectEncryptionKey) {
        _connectEncryptionKey = connectEncryptionKey;
    }

    public void setAuthenticationEncryptionKey(byte[] authenticationEncryptionKey) {
        _authenticationEncryptionKey = authenticationEncryptionKey;
    }

    public void setProfileEncryptionKey(byte[] profileEncryptionKey) {
        _profileEncryptionKey = profileEncryptionKey;
    }

    /**
     * With checking off, calls from any thread pass; the check itself is the superclass's.
     */
    @Override
    protected synchronized void assertThread() throws DesktopChannelException {
        if (_checkThread) {
            super.assertThread();
        }
    }

    public Session connect(final ConnectRequest request) throws DesktopChannelException {
        return (Session) call("connect", request, _connectEncryptionKey);
    }

    public AuthenticateResponse authenticate(final AuthenticateRequest request) throws DesktopChannelException {
        return (AuthenticateResponse) call("authenticate", request, _authenticationEncryptionKey);
    }

    public DesktopProfile login(LoginRequest request) throws DesktopChannelException {
        return (DesktopProfile) call("login", request, _profileEncryptionKey);
    }

    public SynchronizeResponse doSynchronize(SynchronizeRequest request, byte[] decryptionKey) throws DesktopChannelException {
        return (SynchronizeResponse) call("synchronize", request, decryptionKey);
    }

    /**
     * The answer is still read and decrypted but dropped; an error answer from the server still
     * throws.
     */
    public void disconnect(String sessionId) throws DesktopChannelException {
        call("disconnect", sessionId, _profileEncryptionKey);
    }

    protected Collection doCheckForUpdates(CheckUpdatesRequest request) throws DesktopChannelException {
        return (Collection) call("checkForUpdates", request, _profileEncryptionKey);
    }

    protected Collection getPendingDownloads(String sessionId) throws DesktopChannelException {
        return (Collection) call("getPendingDownloads", sessionId, _profileEncryptionKey);
    }

    /**
     * The decrypted body is streamed straight into the file, and each chunk's running byte count
     * goes to notifyDownloadProgress; the callback ignores the total it is given.
     */
    protected void downloadFile(String sessionId, final FileDownload download, File file) throws DesktopChannelException {
        final int total = (int) download.getSize();
        post(new HttpRequest("downloadFile", new Object[] { new DownloadFileRequest(sessionId, download.getMessageId()) }), null,
                fileReader(file, new DownloadProgressCallback() {
                    public void onDownload(int currentSize, int totalSize) {
                        notifyDownloadProgress(download, currentSize);
                    }
                }, total));
    }

    protected AcknowledgeFileResponse acknowledgeFile(AcknowledgeFileRequest request) throws DesktopChannelException {
        return (AcknowledgeFileResponse) call("acknowledgeFile", request, _profileEncryptionKey);
    }

    /**
     * The upload goes into the XML as the second parameter and, because it is also passed to post,
     * its data stream follows the XML; the answer is decrypted with the profile key.
     */
    protected UploadFileResponse uploadFile(String sessionId, FileUpload upload) throws DesktopChannelException {
        return (UploadFileResponse) post(new HttpRequest("uploadFile", new Object[] { sessionId, upload }), upload, objectReader(_profileEncryptionKey));
    }

    /**
     * No callback and a total of zero, so copy writes the file without reporting progress.
     */
    protected void downloadComponent(String sessionId, ApplicationUpdate update, File spoolFile) throws DesktopChannelException {
        post(new HttpRequest("downloadComponent", new Object[] { new DownloadComponentRequest(sessionId, update.getComponentId()) }), null,
                fileReader(spoolFile, null, 0));
    }

    public void changePassword(ChangePasswordRequest request) throws DesktopChannelException {
        call("changePassword", request, _profileEncryptionKey);
    }

    public void saveCredentials(SaveCredentialsRequest request) throws DesktopChannelException {
        call("saveCredentials", request, _profileEncryptionKey);
    }

    public Map requestCredentials(GetCredentialsRequest request) throws DesktopChannelException {
        return (Map) call("requestCredentials", request, _profileEncryptionKey);
    }

    public TokenRegistrationResponse registerToken(TokenRegistrationRequest request) throws DesktopChannelException {
        return (TokenRegistrationResponse) call("registerToken", request, _connectEncryptionKey);
    }

    public void confirmTokenRegistration(TokenRegistrationConfirmationRequest request) throws DesktopChannelException {
        call("confirmTokenRegistration", request, _connectEncryptionKey);
    }

    public void forgetPin(String tokenId) throws DesktopChannelException {
        call("forgetPin", tokenId, _connectEncryptionKey);
    }

    public double test(double v) throws DesktopChannelException {
        return ((Double) call("test", Double.valueOf(v), _connectEncryptionKey)).doubleValue();
    }

    public BankProfile setup(SetupBankRequest request) throws DesktopChannelException {
        return (BankProfile) call("setup", request, _connectEncryptionKey);
    }

    public UserProfile setupUser(SetupUserRequest request) throws DesktopChannelException {
        return (UserProfile) call("setupUser", request, _connectEncryptionKey);
    }

    public UserProfile authenticateUser(AuthenticateUserRequest request) throws DesktopChannelException {
        return (UserProfile) call("authenticateUser", request, _connectEncryptionKey);
    }

    /**
     * Every single-parameter call goes through here: the parameter becomes the only element of the
     * argument array, no upload follows, and the answer is decrypted with key.
     */
    private Object call(String methodName, Object parameter, byte[] key) throws DesktopChannelException {
        return post(new HttpRequest(methodName, new Object[] { parameter }), null, objectReader(key));
    }

    /**
     * Reads the whole body into memory, decrypts it with key and turns the UTF-8 XML back into an
     * object with the same XStream set-up that post uses for requests.
     */
    private StreamReader objectReader(final byte[] key) {
        return new StreamReader() {
            public Object read(InputStream in) throws IOException, DesktopChannelException {
                byte[] xml;
                try {
                    xml = EncryptionUtils.decrypt(FileUtils.readStream(in), key);
                }
                catch (IOException ex) {
                    throw new DesktopChannelException("SYSTEM_ERROR", ex);
                }
                // XStream parse errors are RuntimeExceptions, which post turns into SYSTEM_ERROR.
                return HttpDesktopChannelUtils.createXStream().fromXML(new String(xml, "UTF-8"));
            }
        };
    }

    /**
     * Decrypts the answer with the profile key into the given file.
     */
    private StreamReader fileReader(final File file, final DownloadProgressCallback callback, final int total) {
        return new StreamReader() {
            public Object read(InputStream in) throws IOException {
                // false truncates any existing file rather than appending to it.
                OutputStream out = new FileOutputStream(file, false);
                try {
                    // The cipher decrypts as bytes stream through, so the file is never held whole
                    // in memory.
                    copy(new CipherInputStream(in, (Cipher) EncryptionUtils.getDecryptionCipher(_profileEncryptionKey)), out, callback, total);
                }
                finally {
                    // Closes the file even when reading or decryption fails part way; a partly
                    // written file stays on disk.
                    out.close();
                }
                return null;
            }
        };
    }

    /**
     * Copies in 8 KiB chunks and reports the running total after each one; a 20000-byte body read
     * as 8192, 8192 and 3616 bytes reports 8192, 16384 and 20000.
     */
    private static void copy(InputStream in, OutputStream out, DownloadProgressCallback callback, int total) throws IOException {
        byte[] buffer = new byte[8192];
        int done = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            done += read;
            if (callback != null) {
                callback.onDownload(done, total);
            }
        }
    }

    /**
     * Transport failures become CONNECTION_ERROR, a 407 from a proxy PROXY_AUTHENTICATION_ERROR and
     * an answer that cannot be read SYSTEM_ERROR.
     */
    private Object post(HttpRequest request, FileUpload upload, StreamReader reader) throws DesktopChannelException {
        // Stays null until the connection opens, so the finally block disconnects only a
        // connection that exists.
        HttpURLConnection http = null;
        try {
            // HttpUtils applies the proxy settings from getProxySettings and the SSL context given
            // to setSslContext.
            http = HttpUtils.openConnection(new URL(_url), getProxySettings(), _sslContext);
            http.setRequestMethod("POST");
            http.setDoOutput(true);
            // Chunked streaming sends the body as it is written instead of buffering all of it to
            // compute a Content-Length, which matters for large uploads.
            http.setChunkedStreamingMode(8192);
            http.setRequestProperty("Content-Type", "application/octet-stream");

            DataOutputStream out = new DataOutputStream(http.getOutputStream());
            byte[] xml = HttpDesktopChannelUtils.createXStream().toXML(request).getBytes("UTF-8");
            // The four-byte big-endian length lets the server split the XML from any upload bytes
            // that follow.
            out.writeInt(xml.length);
            out.write(xml);
            // Upload data follows the XML with no length of its own; it ends where the body ends.
            if (upload != null) {
                InputStream data = upload.getData();
                byte[] buffer = new byte[8192];
                long sent = 0;
                int read;
                while ((read = data.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    // Reported after every chunk with the running total and the size the upload
                    // declares.
                    notifyUploadProgress(upload, sent, upload.getSize());
                }
            }
            // Closing the output finishes the chunked body; the response is read only after that.
            out.close();

            int status = http.getResponseCode();
            // Checked before the general non-200 branch, so a proxy's 407 body is never parsed as
            // an exception.
            if (status == HttpURLConnection.HTTP_PROXY_AUTH) {
                throw new DesktopChannelException("PROXY_AUTHENTICATION_ERROR");
            }
            if (status != HttpURLConnection.HTTP_OK) {
                // The error body is plain XML, not encrypted; with no error stream, the generic
                // CONNECTION_ERROR below is thrown.
                InputStream error = http.getErrorStream();
                Object answer = error == null ? null : HttpDesktopChannelUtils.createXStream().fromXML(error);
                if (answer instanceof DesktopChannelException) {
                    throw (DesktopChannelException) answer;
                }
                // Any other parsed object, or none, ends here with a message such as "HTTP 503
                // from" plus the URL.
                throw new DesktopChannelException("CONNECTION_ERROR", new IOException("HTTP " + status + " from " + _url));
            }
            InputStream in = http.getInputStream();
            try {
                // The reader decides what the body becomes; the stream is closed even if decoding
                // throws.
                return reader.read(in);
            }
            finally {
                in.close();
            }
        }
        catch (DesktopChannelException ex) {
            // Caught first and rethrown unchanged, so exceptions already classified above or by
            // the readers keep their code instead of being rewrapped below.
            throw ex;
        }
        catch (IOException ex) {
            // Covers opening, writing, the response code and, for fileReader, failures to read the
            // body or write the file.
            LOG.error("Error calling " + request.getMethodName() + " on " + _url + ": " + ex.getMessage(), ex);
            throw new DesktopChannelException("CONNECTION_ERROR", ex);
        }
        catch (RuntimeException ex) {
            // Mostly XStream failures, including failures to parse the error body.
            LOG.error("Error reading answer to " + request.getMethodName() + ": " + ex.getMessage(), ex);
            throw new DesktopChannelException("SYSTEM_ERROR", ex);
        }
        finally {
            if (http != null) {
                // Releases the connection on every path, including after an exception.
                http.disconnect();
            }
        }
    }
}
