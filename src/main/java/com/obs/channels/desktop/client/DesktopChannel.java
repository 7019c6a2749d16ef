/*
 * Base class for a server client: subclasses supply the transport for each abstract server call,
 * and the concrete methods here wrap some of those calls with listener notifications and
 * spool-file handling. For queued downloads, it fetches the pending list, spools each file to a
 * temp file in the download directory, acknowledges it, notifies listeners and deletes the spool
 * file. Update checks and synchronize responses both pass through handleUpdates, which turns the
 * update list into an UpdateStatus and reports it to listeners. Every notification loop holds the
 * listener collection's lock, and a throwing listener is logged without stopping the rest.
 */
package com.obs.channels.desktop.client;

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
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.utils.Logger;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles communication with the server.
 */
public abstract class DesktopChannel {
	/**
	 * The notify flag is what listeners receive from handleUpdates; None is the only status whose
	 * flag is false.
	 */
	public enum UpdateStatus {
		None(false),
		Optional(true),
		Required(true);

		private boolean notify;
		private UpdateStatus(boolean notify) {
			this.notify = notify;
		}

		public boolean isNotify() {
			return notify;
		}
	}

	/**
	 * Set lazily by assertThread; null means the classpath has not been checked yet.
	 */
	private Boolean IS_DEBUG = null;
	/**
	 * Holds DesktopChannelListener instances; every add, remove and iteration in this class
	 * synchronizes on this collection itself.
	 */
	private Collection _listeners;
	private File _downloadDirectory;
	private ProxySettings _proxySettings;
	/**
	 * Caller-supplied pairs, merged last in getClientIdentification so they override any computed
	 * key with the same name.
	 */
	private Map _clientIdentification;
	/**
	 * Volatile so a value set on one thread is visible to others; this class only stores and
	 * returns it.
	 */
	private volatile boolean _forceSystemProxies;

	private static Logger LOG = new Logger(DesktopChannel.class.getName());

	/**
	 * Creates a new instance of the DesktopChannel
	 */
	public DesktopChannel() {
		_listeners = new ArrayList();
		_clientIdentification = new HashMap();
	}

	public void addListener(DesktopChannelListener listener) {
		synchronized (_listeners) {
			_listeners.add(listener);
		}
	}

	public void removeListener(DesktopChannelListener listener) {
		synchronized (_listeners) {
			_listeners.remove(listener);
		}
	}

	public File getDownloadDirectory() {
		return _downloadDirectory;
	}

	/**
	 * A null argument fails with NullPointerException on exists(); a failed mkdirs is only logged
	 * and the directory stays set.
	 */
	public void setDownloadDirectory(File downloadDirectory) {
		_downloadDirectory = downloadDirectory;
		if (!_downloadDirectory.exists()) {
			if (!_downloadDirectory.mkdirs()) {
				LOG.error("Unable to create download spool directory: " + _downloadDirectory.getAbsolutePath());
			}
		}
	}

	public ProxySettings getProxySettings() {
		return _proxySettings;
	}

	/**
	 * Null is accepted and turns off the proxy entries in getClientIdentification.
	 */
	public void setProxySettings(ProxySettings proxySettings) {
		_proxySettings = proxySettings;
		if (proxySettings != null && proxySettings.isProxyEnabled()) {
			LOG.info("Using proxy server  " + proxySettings.getProxyHost() + ":" + proxySettings.getProxyPort());
		}
	}

	public void setForceSystemProxies(boolean forceSystemProxies) {
		_forceSystemProxies = forceSystemProxies;
	}

	public boolean isForceSystemProxies() {
		return _forceSystemProxies;
	}

	public void addClientIdentification(String key, String value) {
		_clientIdentification.put(key, value);
	}

	/**
	 * Builds a new map on each call: proxy entries, then the local address, then the stored pairs.
	 * For example, settings with the proxy disabled give only useProxy="false" plus localAddress
	 * and the stored pairs; host, port and authentication entries appear only when the proxy is
	 * enabled.
	 */
	public Map getClientIdentification() {
		Map clientIdentification = new HashMap();
		if (_proxySettings != null) {
			clientIdentification.put("useProxy", String.valueOf(_proxySettings.isProxyEnabled()));
			if (_proxySettings.isProxyEnabled()) {
				clientIdentification.put("proxyHost", _proxySettings.getProxyHost());
				clientIdentification.put("proxyPort", String.valueOf(_proxySettings.getProxyPort()));
				clientIdentification.put("useProxyAuthentication", String.valueOf(_proxySettings.isProxyAuthenticationEnabled()));
			}
		}
		try {
			// An unresolvable local host is logged and the key is left out rather than failing the
			// call.
			clientIdentification.put("localAddress", InetAddress.getLocalHost().toString());
		}
		catch (UnknownHostException ex) {
			LOG.error("Error in loading local address: " + ex.getMessage(), ex);
		}

		clientIdentification.putAll(_clientIdentification);
		return clientIdentification;
	}

	public void downloadQueuedFiles(String sessionId) throws DesktopChannelException {
		assertThread();
		handleDownloads(sessionId, getPendingDownloads(sessionId));
	}

	/**
	 * Passes the fixed string "BROWSERCOMPONENT" as the session id that listeners receive, not a
	 * value from the request; unlike the other entry points, it does not call assertThread.
	 */
	public SynchronizeResponse synchronize(SynchronizeRequest request, byte[] decryptionKey) throws DesktopChannelException {
		SynchronizeResponse response = doSynchronize(request, decryptionKey);
		response.setUpdateStatus(handleUpdates("BROWSERCOMPONENT", response.getUpdates()));
		return response;
	}

	public UpdateStatus checkForUpdates(CheckUpdatesRequest request) throws DesktopChannelException {
		assertThread();
		return handleUpdates(request.getSessionId(), doCheckForUpdates(request));
	}

	/**
	 * Listeners get onFileUploadStart before the transfer and onFileUploadComplete after it.
	 * Progress in between comes from subclasses through notifyUploadProgress.
	 */
	public void upload(String sessionId, FileUpload upload) throws DesktopChannelException {
		assertThread();
		Collection listeners = getListeners();
		synchronized (listeners) {
			for (Iterator li=listeners.iterator(); li.hasNext();) {
				try {
					((DesktopChannelListener)li.next()).onFileUploadStart(upload);
				}
				catch (Exception ex) {
					LOG.error("Error notifying listener onFileUploadStart: " + ex.getMessage(), ex);
				}
			}
		}
		// If uploadFile throws, the exception propagates and no completion callback is made; the
		// returned response is not used.
		uploadFile(sessionId, upload);
		StringBuffer errors = new StringBuffer();
		synchronized (listeners) {
			for (Iterator li=listeners.iterator(); li.hasNext();) {
				try {
					((DesktopChannelListener)li.next()).onFileUploadComplete(upload);
				}
				catch (Exception ex) {
					errors.append(ex.getMessage()).append("\n");
					LOG.error("Error notifying listener onFileUploadComplete: " + ex.getMessage(), ex);
				}
			}
		}
	}

	public abstract String getServerAddress();
	public abstract Session connect(final ConnectRequest request) throws DesktopChannelException;
	public abstract AuthenticateResponse authenticate(final AuthenticateRequest request) throws DesktopChannelException;
	public abstract DesktopProfile login(LoginRequest request) throws DesktopChannelException;
	public abstract SynchronizeResponse doSynchronize(SynchronizeRequest request, byte[] decryptionKey) throws DesktopChannelException;
	public abstract void disconnect(String sessionId) throws DesktopChannelException;
	protected abstract Collection doCheckForUpdates(CheckUpdatesRequest request) throws DesktopChannelException;
	protected abstract Collection getPendingDownloads(String sessionId) throws DesktopChannelException;
	protected abstract void downloadFile(String sessionId, FileDownload download, File file) throws DesktopChannelException;
	protected abstract AcknowledgeFileResponse acknowledgeFile(AcknowledgeFileRequest request) throws DesktopChannelException;
	protected abstract UploadFileResponse uploadFile(String sessionId, FileUpload upload) throws DesktopChannelException;
	protected abstract void downloadComponent(String sessionId, ApplicationUpdate update, File spoolFile) throws DesktopChannelException;
	public abstract void changePassword(ChangePasswordRequest request) throws DesktopChannelException;
	public abstract void saveCredentials(SaveCredentialsRequest request) throws DesktopChannelException;
	public abstract Map requestCredentials(GetCredentialsRequest request) throws DesktopChannelException;
	public abstract TokenRegistrationResponse registerToken(TokenRegistrationRequest request) throws DesktopChannelException;
	public abstract void confirmTokenRegistration(TokenRegistrationConfirmationRequest request) throws DesktopChannelException;
	public abstract double test(double v) throws DesktopChannelException;
	public abstract BankProfile setup(SetupBankRequest request) throws DesktopChannelException;
	public abstract UserProfile setupUser(SetupUserRequest request) throws DesktopChannelException;
	public abstract UserProfile authenticateUser(AuthenticateUserRequest request) throws DesktopChannelException;

	/**
	 * Returns the live collection, not a copy, so callers must synchronize on it while iterating.
	 */
	protected Collection getListeners() {
		return _listeners;
	}

	/**
	 * Called by subclasses during a transfer; a throwing listener does not interrupt the download.
	 */
	protected void notifyDownloadProgress(FileDownload download, long progress) {
		Collection listeners = getListeners();
		synchronized (listeners) {
			for (Iterator li=listeners.iterator(); li.hasNext();) {
				try {
					((DesktopChannelListener)li.next()).onFileDownloadProgress(download, progress);
				}
				catch (Exception ex) {
					LOG.error("Error notifying listener onFileDownloadProgress: " + ex.getMessage(), ex);
				}
			}
		}
	}

	protected void notifyUploadProgress(FileUpload upload, long progress, long total) {
		Collection listeners = getListeners();
		synchronized (listeners) {
			for (Iterator li=listeners.iterator(); li.hasNext();) {
				try {
					((DesktopChannelListener)li.next()).onFileUploadProgress(upload, progress, total);
				}
				catch (Exception ex) {
					LOG.error("Error notifying listener onFileUploadProgress: " + ex.getMessage(), ex);
				}
			}
		}
	}

	/**
	 * Processes each download in turn, and a failure on one does not stop the rest. The server
	 * gets a success acknowledgement (null error) right after the file arrives. If any listener
	 * then fails in onFileDownloadComplete, the server gets a second acknowledgement carrying the
	 * error text. A null or empty collection does nothing.
	 */
	protected void handleDownloads(String sessionId, Collection downloads) throws DesktopChannelException {
		File downloadFile;
		if (downloads != null && downloads.size() > 0) {
			Collection listeners = getListeners();
			for (Iterator di=downloads.iterator(); di.hasNext();) {
				FileDownload download = (FileDownload)di.next();

				// Reset on each pass so that, if createTempFile throws, the failure path does not
				// act on the previous iteration's file.
				downloadFile = null;
				synchronized (listeners) {
					for (Iterator li=listeners.iterator(); li.hasNext();) {
						try {
							((DesktopChannelListener)li.next()).onFileDownloadStart(download);
						}
						catch (Exception ex) {
							LOG.error("Error notifying listener onFileDownloadStart: " + ex.getMessage(), ex);
						}
					}
				}

				// Any Throwable from creating the temp file, downloading or sending the
				// acknowledgement takes the failure path below.
				try {
					downloadFile = File.createTempFile("desktop", ".raw", getDownloadDirectory());
					download.setFile(downloadFile);
					downloadFile(sessionId, download, downloadFile);

					AcknowledgeFileRequest ack = new AcknowledgeFileRequest(sessionId, download.getMessageId(), null);
					acknowledgeFile(ack);
				}
				catch (Throwable t) {
					LOG.error("Error saving downloaded file to spool directory: " + t.getMessage() + "\nProblem download: " + download.toString(), t);
					synchronized (listeners) {
						for (Iterator li=listeners.iterator(); li.hasNext();) {
							try {
								((DesktopChannelListener)li.next()).onFileDownloadFailure(download);
							}
							catch (Exception ex) {
								LOG.error("Error notifying listener onFileDownloadStart: " + ex.getMessage(), ex);
							}
						}
					}
					deleteSpoolFile(downloadFile);
					// Skips the completion callbacks and moves on to the next download.
					continue;
				}

				// Each message from a failing completion listener is appended with a newline.
				StringBuffer errors = new StringBuffer();
				synchronized (listeners) {
					for (Iterator li=listeners.iterator(); li.hasNext();) {
						try {
							((DesktopChannelListener)li.next()).onFileDownloadComplete(download);
						}
						catch (Throwable t) {
							errors.append(t.getMessage()).append("\n");
							LOG.error("Error notifying listener onFileDownloadComplete: " + t.getMessage(), t);
						}
					}
				}

				// For example, two listeners failing with "A" and "B" give "A\nB\n", which is sent
				// as the error of the second acknowledgement.
				String error = errors.length() > 0 ? errors.toString() : null;
				if (error != null) {
					AcknowledgeFileRequest ack = new AcknowledgeFileRequest(sessionId, download.getMessageId(), error);
					// An exception here leaves this method, so the remaining downloads are not
					// processed and this spool file is not deleted.
					acknowledgeFile(ack);
				}

				// The spool file is removed once the listeners return, so a listener that needs
				// the data must copy or consume it inside onFileDownloadComplete.
				deleteSpoolFile(downloadFile);
			}
		}
	}

	/**
	 * Deletes the spool file, if there is one. A failed delete is only logged.
	 */
	private static void deleteSpoolFile(File downloadFile) {
		if (downloadFile != null && downloadFile.exists()) {
			LOG.debug("Deleting download spool file: " + downloadFile.getAbsolutePath());
			if (!downloadFile.delete()) {
				LOG.error("Unable to delete download spool file: " + downloadFile.getAbsolutePath());
			}
		}
	}

	/**
	 * Checks once whether the named hang-monitor class is loadable. When it is, the method logs an
	 * error with a stack trace if the current thread's name lacks "DesktopChannelTimer". It never
	 * throws and never blocks the call; synchronized protects the one-time initialization.
	 */
	protected synchronized void assertThread() throws DesktopChannelException {
		if (IS_DEBUG == null) {
			try {
				Class.forName("org.jdesktop.swinghelper.debug.EventDispatchThreadHangMonitor");
				IS_DEBUG = Boolean.TRUE;
			}
			catch (ClassNotFoundException e) {
				IS_DEBUG = Boolean.FALSE;
			}
		}
		if (IS_DEBUG.booleanValue() && Thread.currentThread().getName().indexOf("DesktopChannelTimer") == -1) {
			LOG.error("Wrong Thread!", new Exception("Expected: DesktopChannelTimer, Got " + Thread.currentThread().getName()));
		}
	}

	/**
	 * Any required update gives Required; otherwise any update needing a restart gives Optional;
	 * otherwise None. For example, a single update with restartRequired true and required false
	 * yields Optional. A null or empty collection yields None, and listeners still get an empty
	 * list.
	 */
	protected UpdateStatus handleUpdates(final String sessionId, final Collection updates) throws DesktopChannelException {
		boolean promptForUpdate = false;
		boolean requiredUpdate = false;
		List<ApplicationUpdate> updateList = new ArrayList<ApplicationUpdate>();
		UpdateStatus status;
		if (updates != null) {
			for (Iterator i=updates.iterator(); i.hasNext(); ) {
				ApplicationUpdate update = (ApplicationUpdate)i.next();
				promptForUpdate = promptForUpdate || update.isRestartRequired();
				requiredUpdate = requiredUpdate || update.isRequired();
				updateList.add(update);
			}

			status = requiredUpdate ? UpdateStatus.Required : promptForUpdate ? UpdateStatus.Optional : UpdateStatus.None;
		}
		else {
			status = UpdateStatus.None;
		}
		Collection listeners = getListeners();
		synchronized (listeners) {
			for (Iterator li=listeners.iterator(); li.hasNext();) {
				try {
					((DesktopChannelListener)li.next()).onUpdatesNeededStatusChange(updateList, sessionId, status.isNotify());
				}
				catch (Exception ex) {
					LOG.error("Error notifying listener onUpdatesNeededStatusChange: " + ex.getMessage(), ex);
				}

			}
		}
		return status;
	}

	/**
	 * On success the caller gets the spool file, and this method does not delete it. A
	 * DesktopChannelException is rethrown unchanged after cleanup; any other Throwable is logged
	 * and wrapped as "SYSTEM_ERROR". If createTempFile itself fails, the file is still null and
	 * cleanup does nothing.
	 */
	public File downloadComponent(String sessionId, ApplicationUpdate update) throws DesktopChannelException {
		File downloadFile = null;
		try {
			downloadFile = File.createTempFile("update", ".raw", getDownloadDirectory());
			LOG.debug("Request application update: " + update.getComponentId());
			downloadComponent(sessionId, update, downloadFile);

			return downloadFile;
		}
		catch (DesktopChannelException ex) {
			deleteSpoolFile(downloadFile);
			throw ex;
		}
		catch (Throwable ex) {
			LOG.error("Error saving downloaded file to spool directory: " + ex.getMessage(), ex);
			deleteSpoolFile(downloadFile);
			throw new DesktopChannelException("SYSTEM_ERROR", ex);
		}
	}
}
