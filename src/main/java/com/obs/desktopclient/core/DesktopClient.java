/*
 * Acts as the desktop client's central coordinator: the constructor first checks the running JVM
 * against its installation, then builds the managers, encrypted preferences, branding and the HTTP
 * desktop channel. The checks cover class loaders, where component classes were loaded from, JVM
 * arguments, classpath and JRE vendor. Channel work (connect, authenticate, login, synchronize,
 * credentials, queue polling, update checks) is queued as TimerTasks on one channel Timer, so
 * those calls run one at a time in the order they were scheduled. Results reach the rest of the
 * program as events on the shared EventQueue. loadProfile turns a server profile into service
 * maps, download listeners and scheduled plugin tasks. handleException maps channel error codes to
 * error events, a disconnect and an optional countdown reconnect.
 */
package com.obs.desktopclient.core;

import com.install4j.api.launcher.ApplicationLauncher;
import com.install4j.api.update.UpdateDescriptorEntry;
import com.install4j.runtime.installer.config.InstallerConfig;
import com.install4j.runtime.installer.config.update.UpdateDescriptorImpl;
import com.jacob.com.ComThread;
import com.obs.channels.desktop.ScriptUtils;
import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.client.DesktopChannelListener;
import com.obs.channels.desktop.data.ApplicationUpdate;
import com.obs.channels.desktop.data.AuthenticateRequest;
import com.obs.channels.desktop.data.AuthenticateResponse;
import com.obs.channels.desktop.data.AuthenticateUserRequest;
import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.data.CheckUpdatesRequest;
import com.obs.channels.desktop.data.ComponentLibrary;
import com.obs.channels.desktop.data.ConnectRequest;
import com.obs.channels.desktop.data.DataImportService;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.DesktopContact;
import com.obs.channels.desktop.data.DesktopProfile;
import com.obs.channels.desktop.data.DesktopWebService;
import com.obs.channels.desktop.data.DownloadService;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.channels.desktop.data.GetCredentialsRequest;
import com.obs.channels.desktop.data.LoginRequest;
import com.obs.channels.desktop.data.SFTReceiveService;
import com.obs.channels.desktop.data.SFTSendService;
import com.obs.channels.desktop.data.SaveCredentialsRequest;
import com.obs.channels.desktop.data.SynchronizeRequest;
import com.obs.channels.desktop.data.SynchronizeResponse;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.channels.desktop.http.HttpDesktopChannel;
import com.obs.desktopclient.core.audit.AuditDAO;
import com.obs.desktopclient.core.audit.AuditEvent;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.branding.ZipBrandingManager;
import com.obs.desktopclient.core.database.DatabaseManager;
import com.obs.desktopclient.core.datamodel.DesktopPublicURL;
import com.obs.desktopclient.core.datamodel.DesktopWebApplication;
import com.obs.desktopclient.core.datamodel.DownloadSettingsVO;
import com.obs.desktopclient.core.datamodel.SettingsKeyVO;
import com.obs.desktopclient.core.download.DownloadEventListener;
import com.obs.desktopclient.core.download.DownloadEventListenerPlugin;
import com.obs.desktopclient.core.download.DownloadListener;
import com.obs.desktopclient.core.download.DownloadManager;
import com.obs.desktopclient.core.download.SFTReceiveEventListenerPlugin;
import com.obs.desktopclient.core.download.SFTReceiveListener;
import com.obs.desktopclient.core.download.ShareDownloadListener;
import com.obs.desktopclient.core.download.TestDownloadListener;
import com.obs.desktopclient.core.event.ConnectionEvent;
import com.obs.desktopclient.core.event.ErrorEvent;
import com.obs.desktopclient.core.event.EventQueue;
import com.obs.desktopclient.core.event.FileTransferCompleteEvent;
import com.obs.desktopclient.core.event.LoadContactsEvent;
import com.obs.desktopclient.core.event.LoadDataImportServicesEvent;
import com.obs.desktopclient.core.event.LoadDownloadServicesEvent;
import com.obs.desktopclient.core.event.LoadSFTReceiveDataTypesEvent;
import com.obs.desktopclient.core.event.LoadSFTSendDataTypesEvent;
import com.obs.desktopclient.core.event.LoadWebApplicationsEvent;
import com.obs.desktopclient.core.event.LoadWebLinksEvent;
import com.obs.desktopclient.core.event.LoadWebServicesEvent;
import com.obs.desktopclient.core.event.ProgressEvent;
import com.obs.desktopclient.core.event.StatusEvent;
import com.obs.desktopclient.core.event.StatusOwner;
import com.obs.desktopclient.core.event.UpdatesAvailableEvent;
import com.obs.desktopclient.core.file.AppFileSystem;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.core.update.UpdateManager;
import com.obs.desktopclient.core.upload.UploadManager;
import com.obs.desktopclient.fixupgrade.UpgradeFixer;
import com.obs.desktopclient.plugin.ScheduledPlugin;
import com.obs.desktopclient.schedule.ScheduleManager;
import com.obs.desktopclient.utils.Environment;
import com.obs.desktopclient.utils.WrapperUtils;
import com.obs.desktopclient.wikid.WiKIDDesktopTokenEnvironment;
import com.obs.desktopclient.wikid.WiKIDManager;
import com.obs.utils.DesktopSecurityUtil;
import com.obs.utils.DigestUtils;

import com.obs.utils.EncryptionUtils;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;
import com.obs.utils.XMLUtil;
import com.sun.jna.Platform;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Registers itself as a channel listener in the constructor, so the onFile* callbacks below turn
 * channel transfer progress into StatusEvent and ProgressEvent messages for the shared status
 * owner.
 */
public class DesktopClient implements DesktopChannelListener {
	/**
	 * Result of authenticate: on a rejected token status or a channel error, authenticated is
	 * false and error holds a user-facing message; otherwise authenticated is true and profile
	 * holds whatever the channel returned.
	 */
	public static class AuthenticationResponse {
		public boolean authenticated;
		public UserProfile profile;
		public String error;
	}

	/**
	 * Connection state: establishConnection clears _connected and _authenticated before it starts,
	 * and runDisconnect resets all three. checkEstablished requires connected, not connecting and
	 * authenticated before polling or update checks touch the channel.
	 */
	private boolean _connecting = false;
	private volatile boolean _connected = false;
	private boolean _authenticated = false;
	private HttpDesktopChannel _channel;
	/**
	 * When non-null it is sent to the server as newClientID during authenticate and written to the
	 * clientid preference after a successful secure-browser login.
	 */
	private String updatedClientId = null;
	/**
	 * Session id from the channel connect call; runDisconnect sets it back to null, and null makes
	 * credential lookups and the login step stop early.
	 */
	private String _session;
	private String _principalId;
	/**
	 * Set in the constructor once the startup checks have passed, in milliseconds since the epoch.
	 */
	private long _startupTime;

	private EventQueue _eventQueue;
	private UpdateManager _updateManager;
	private DownloadManager _downloadManager;
	private UploadManager _uploadManager;
	private FilePreferencesManager _preferencesManager;
	private ScheduleManager _schedule;
	private CertificateManager _certificateManager;
	private DatabaseManager _databaseManager;
	private ZipBrandingManager _brandingManager;
	private WiKIDManager _wikidManager;
	private AuditDAO _auditDAO;
	/**
	 * Single background thread named DesktopChannelTimer: connect, disconnect, reconnect,
	 * credentials, synchronize, polling and reconnect countdown tasks all go here, so channel
	 * calls never overlap and run in scheduling order.
	 */
	private Timer _connectionThread;
	/**
	 * Carries the periodic synchronization task and the delayed installer-update task, keeping
	 * them off the channel thread.
	 */
	private Timer _timer;
	/**
	 * Runs scheduled plugin tasks; loadProfile cancels it and makes a new one on each reload,
	 * because a cancelled java.util.Timer rejects new tasks.
	 */
	private Timer _pluginTimer;
	/**
	 * Each of these task fields holds the current instance so the next scheduling call can cancel
	 * it first; _reconnectTask being non-null also blocks a second reconnect countdown.
	 */
	private TimerTask _synchronizationTask;
	private TimerTask _pollingTask;
	private TimerTask _reconnectTask;
	private TimerTask _checkUpdatesTask;

	/**
	 * Service lookup tables keyed by service id, replaced as a whole on every profile load; the
	 * synchronized getters hand out copies, and all four are null until the first profile arrives.
	 */
	private Map _serviceIdToDownloadService;
	private Map _serviceIdToDataImportService;
	private Map _sftSendDataTypeToService;
	private Map _sftReceiveDataTypeToService;
	private Collection _contacts;
	/**
	 * Web applications by id; loadProfile always adds an entry under OLM_SERVICE after rebuilding
	 * it.
	 */
	private Map<String,DesktopWebApplication> _applicationIdToWebApplication;
	private Collection<DesktopPublicURL> _publicUrls;
	private String _marketingUrl;
	private Collection _marketingUrlCertificateHashes;
	
	/**
	 * Created on the first loadProfile call; the data import and SFT send loaders add plugin tasks
	 * to it, so they depend on loadProfile having run that step first.
	 */
	private Collection _pluginTimerTasks;

	private String _brandingName;
	/**
	 * Shared owner tag for every status and progress event this class publishes.
	 */
	private StatusOwner _statusOwner = new StatusOwner();
	/**
	 * Volatile so a value written by one thread is seen by readers on other threads without
	 * locking.
	 */
	private volatile String _openSettingsDatatype;

	private static Logger LOG = new Logger(DesktopClient.class.getName());

	public boolean isConnecting() {
		return _connecting;
	}

	public boolean isConnected() {
		return _connected;
	}

	public boolean isAuthenticated() {
		return _authenticated;
	}

	/**
	 * Copies are taken under the instance lock, which loadProfile also holds while rebuilding the
	 * maps, so callers never see a half-built table; null means no profile has been loaded yet.
	 */
	public synchronized Map getSFTSendServices() {
		return _sftSendDataTypeToService != null ? new HashMap(_sftSendDataTypeToService) : null;
	}

	public synchronized Map getSFTReceiveServices() {
		return _sftReceiveDataTypeToService != null ? new HashMap(_sftReceiveDataTypeToService) : null;
	}

	public synchronized Map getDownloadServices() {
		return _serviceIdToDownloadService != null ? new HashMap(_serviceIdToDownloadService) : null;
	}

	public synchronized Map getDataImportServices() {
		return _serviceIdToDataImportService != null ? new HashMap(_serviceIdToDataImportService) : null;
	}

	public synchronized Map getWebApplications() {
		return _applicationIdToWebApplication != null ? new HashMap(_applicationIdToWebApplication) : null;
	}

	public synchronized Collection getPublicUrls() {
		return _publicUrls != null ? new ArrayList(_publicUrls) : null;
	}

	public synchronized Collection getContacts() {
		return _contacts != null ? new ArrayList(_contacts) : null;
	}

	public HttpDesktopChannel getChannel() {
		return _channel;
	}

	public String getSessionId() {
		return _session;
	}

	public String getPrincipalId() {
		return _principalId;
	}

	public long getStartupTime() {
		return _startupTime;
	}

	public String getConfigurationDirectory() {
		return FileSystemManager.getFileSystem().getConfigDir().getAbsolutePath();
	}

	public File getDownloadSpoolDirectory() {
		return new File(FileSystemManager.getFileSystem().getDataDir(), "downloads");
	}

	public File getPluginDirectory() {
		return new File(FileSystemManager.getFileSystem().getDataDir(), "plugin");
	}

	public Preferences getPreferences() {
		return _preferencesManager.getPreferences();
	}

	public FilePreferencesManager getPreferencesManager() {
		return _preferencesManager;
	}

	public CertificateManager getCertificateManager() {
		return _certificateManager;
	}

	public WiKIDManager getWikidManager() {
		return _wikidManager;
	}

	public BrandingManager getBrandingManager() {
		return _brandingManager;
	}

	public UpdateManager getUpdateManager() {
		return _updateManager;
	}

	public UploadManager getUploadManager() {
		return _uploadManager;
	}

	public DownloadManager getDownloadManager() {
		return _downloadManager;
	}

	public ScheduleManager getScheduleManager() {
		return _schedule;
	}

	public DatabaseManager getDatabaseManager() {
		return _databaseManager;
	}

	public EventQueue getEventQueue() {
		return _eventQueue;
	}

	public AuditDAO getAuditDAO() {
		return _auditDAO;
	}

	/**
	 * Delegates to the channel, which the constructor creates after branding is set up.
	 */
	public String getConnectedServerAddress() {
		return _channel.getServerAddress();
	}

	public Timer getTimer() {
		return _timer;
	}

	public String getBrandingName() {
		return _brandingName;
	}

	public StatusOwner getStatusOwner() {
		return _statusOwner;
	}

	public String getOpenSettingsDatatype() {
		return _openSettingsDatatype;
	}

	public void setOpenSettingsDatatype(String openSettingsDatatype) {
		this._openSettingsDatatype = openSettingsDatatype;
	}

	/**
	 * Returns null when the bank profile names no default application or no profile has populated
	 * the application map yet.
	 */
	public DesktopWebApplication getDefaultWebApplication() {
		String appId = getPreferences().getBankProfile().getDefaultWebApplicationId();
		return appId != null && _applicationIdToWebApplication != null ? _applicationIdToWebApplication.get(appId) : null;
	}

	public Collection getMarketingUrlCertificateHashes() {
		return _marketingUrlCertificateHashes;
	}

	public String getMarketingURL() {
		return _marketingUrl;
	}

	/**
	 * Stores the given URL and certificate hashes, then lets an optional demo branding class
	 * override only the URL.
	 */
	public void setMarketingURL(String marketingUrl, Collection hashes) {
		this._marketingUrl = marketingUrl;
		this._marketingUrlCertificateHashes = hashes;

		// The demo branding class is looked up by name; when it is not on the classpath the
		// ClassNotFoundException is ignored and the passed URL stays in effect, while any other
		// failure is logged and also leaves it in place.
		try {
			Class demoBrandingClass = Class.forName("com.obs.desktopclient.demo.DemoBranding");
			Object demoBranding = demoBrandingClass.getConstructor().newInstance();
			_marketingUrl = (String) demoBrandingClass.getMethod("getMarketingUrl").invoke(demoBranding);
			LOG.info("Loaded marketing URL: " + _marketingUrl);

		} catch (ClassNotFoundException cnfex) {
		} catch (Exception ex) {
			LOG.error("Error loading demo branding: " + ex.getMessage(), ex);
		}
	}

	public boolean isSecureBrowserOnly() {
		return getPreferences().isSecureBrowserOnly();
	}

	/**
	 * Startup runs in two stages: installation checks that throw DesktopStartupException on any
	 * mismatch, then construction of managers, preferences, branding, channel and listeners.
	 * Failures in preferences or channel setup show a dialog or log and end the process with exit
	 * status 1.
	 */
	public DesktopClient() throws DesktopStartupException {

		// Application file system layout used for every path comparison and directory below.
		AppFileSystem fs = FileSystemManager.getFileSystem();

		// Reflective handles to an encrypting Blowfish cipher; each check failure message below is
		// passed through doFinal and Base64-encoded before going into DesktopStartupException, and
		// the catch block falls back to plain Base64 while these are still null.
		Method doFinal = null;
		Object bfCipher = null;

		try {

			// Key bytes come from the ByteUtils helpers, called by reflection; the resulting array
			// becomes the Blowfish key spec below.
			byte[] spec = (byte[]) Class.forName("com.obs.utils.ByteUtils").getMethod("defineBytesArray", int.class, int.class).invoke(null, 4, 8);
			Class.forName("com.obs.utils.ByteUtils").getMethod("scrambleBytes", byte[].class).invoke(null, new Object[] { spec });

			Class skeyClass = Class.forName("javax.crypto.spec.SecretKeySpec");
			Object skey = skeyClass.getConstructor(byte[].class, String.class).newInstance(spec, "Blowfish");

			bfCipher = Class.forName("javax.crypto.Cipher").getMethod("getInstance", String.class).invoke(null, "Blowfish");

			// Mode value 1 is Cipher.ENCRYPT_MODE, so doFinal encrypts the failure messages.
			bfCipher.getClass().getMethod("init", int.class, Class.forName("java.security.Key")).invoke(bfCipher, 1, skey);

			doFinal = bfCipher.getClass().getMethod("doFinal", byte[].class);

			ClassLoader classLoader = DesktopClient.class.getClassLoader();
			// This class must have been loaded by a bootstrap-package class loader whose parents
			// are the standard application and extension loaders.
			assertClassLoader(doFinal, bfCipher, classLoader);

			// LazyClassLoadProtect keeps the upgrade fixer reference out of this class, so an
			// install without it raises NoClassDefFoundError here, which is logged instead of
			// stopping startup.
			try {
				// Verifies the class loader of the upgrade fixer, when it is installed
				assertClassLoader(doFinal, bfCipher, LazyClassLoadProtect.getUpgraderClass().getClassLoader());
			} catch (NoClassDefFoundError t) {
				LOG.info("Upgrade Fixer was not found!");
			}

			// Verifying installation
			Class cls = Class.forName("com.obs.desktopclient.bootstrap.Bootstrap");

			// Bootstrap and BootstrapClassLoader must resolve to the same file, or startup fails
			// with an IB-tagged message naming both paths.
			File clsFile = UpdateManager.getLoadedComponentLocation(cls);
			String bootstrap = clsFile.getAbsolutePath();

			cls = Class.forName("com.obs.desktopclient.bootstrap.BootstrapClassLoader");

			clsFile = UpdateManager.getLoadedComponentLocation(cls);
			if (!bootstrap.equals(clsFile.getAbsolutePath())) {
				throw new DesktopStartupException(true, DigestUtils.encodeBase64(
						(byte[]) doFinal.invoke(bfCipher, new Object[] { ("IB: " + bootstrap + "," + clsFile.getAbsolutePath()).getBytes() })));
			}

			// SHA256 fingerprint of the bootstrap file, Base64-encoded, must equal the installid
			// system property; if that property is absent, equals(null) is false and startup fails
			// with a BS-tagged message.
			String sig = DigestUtils.encodeBase64(DigestUtils.generateFingerprint(new FileInputStream(clsFile), "SHA256"));
			String suppliedSig = System.getProperty("installid");
			if (!sig.equals(suppliedSig))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("BS: " + sig).getBytes() })));

			// DesktopClient itself must have no resolvable component location; a non-null result
			// fails startup with a WL-tagged message.
			cls = Class.forName("com.obs.desktopclient.core.DesktopClient");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (clsFile != null)
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			// Each following check loads a marker class by name and requires it to come from the
			// named jar in the component directory, compared with File.equals. If a location comes
			// back null, equals fails and getAbsolutePath throws NullPointerException, which the
			// Throwable handler reports as a T-tagged message.
			cls = Class.forName("com.obs.desktopclient.bootstrap.Bootstrap");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("bootstrap.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));
			cls = Class.forName("org.jdom.Element");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("jdom.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("com.thoughtworks.xstream.XStream");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("xstream-1.4.21.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("bouncycastle.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("org.apache.log4j.Category");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("log4j.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("com.btr.proxy.search.ProxySearch");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("proxy-vole.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("org.codehaus.jettison.Convention");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("jettison-1.5.4.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("org.apache.commons.logging.LogFactory");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("commons-logging.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("org.xhtmlrenderer.Version");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("xhtmlrenderer.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("org.apache.derby.jdbc.EmbeddedDriver");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("derby.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));
			cls = Class.forName("com.jidesoft.swing.JideTabbedPane");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("jide-commons.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("com.sun.jna.platform.FileUtils");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("platform.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("com.sun.jna.Callback");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("jna.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			cls = Class.forName("com.toedter.calendar.JCalendar");
			clsFile = UpdateManager.getLoadedComponentLocation(cls);

			if (!fs.getComponentFile("jcalendar.jar").equals(clsFile))
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("WL: " + clsFile.getAbsolutePath()).getBytes() })));

			// JVM launch data is read through the RuntimeMXBean by reflection; invoke with a null
			// argument array calls the no-argument getters.
			Object runtimeMxBean = Class.forName("java.lang.management.ManagementFactory").getMethod("getRuntimeMXBean").invoke(null, null);

			Class runtimeMxBeanClass = Class.forName("java.lang.management.RuntimeMXBean");
			List fulllnputArguments = (List) runtimeMxBeanClass.getMethod("getInputArguments").invoke(runtimeMxBean, null);

			List classPath = Arrays.asList(((String) runtimeMxBeanClass.getMethod("getClassPath").invoke(runtimeMxBean, null)).split(File.pathSeparator));
			List bootClassPath = Arrays
					.asList(((String) runtimeMxBeanClass.getMethod("getBootClassPath").invoke(runtimeMxBean, null)).split(File.pathSeparator));
			String javaVendor = (String) runtimeMxBeanClass.getMethod("getVmVendor").invoke(runtimeMxBean, null);

			String javaVersion = (String) runtimeMxBeanClass.getMethod("getVmVersion").invoke(runtimeMxBean, null);

			List<String> inputArguments = new ArrayList<String>();

			// Arguments are normalized before comparison: bootclasspath, heap sizes, -server, a
			// bare dash and userDataDir are dropped; anything with '=' keeps only its name; other
			// entries are kept only if they start with '-'. For example -Dinstallid=abc becomes
			// -Dinstallid, -Xmx512m is skipped, and -XX:+DisableAttachMechanism is kept whole.
			Iterator argumentIterator = fulllnputArguments.iterator();
			while (argumentIterator.hasNext()) {
				String arg = (String) argumentIterator.next();
				if (arg.startsWith("-Xbootclasspath") || arg.startsWith("-Xms") || arg.startsWith("-Xmx") || arg.equals("-server") || arg.equals("-")
						|| arg.startsWith("-DuserDataDir")) {}
				else {
					String[] args = arg.split("=", 2);
					if (args.length > 1) {
						inputArguments.add(args[0]);
					} else if (arg.startsWith("-")) {
						inputArguments.add(arg);
					}
				}
			}

			// These three names are always counted as present, so the missing-argument check
			// passes whether or not the launcher set them.
			inputArguments.add("-Ddebug");
			inputArguments.add("-Djava.net.preferIPv4Stack");
			inputArguments.add("-Dfile.encoding");

			// The allowed list acts as an exact match: every entry must appear in the normalized
			// input and no other entry may. Duplicates collapse once the lists become HashSets.
			List<String> allowedArguments = new ArrayList<String>();
			allowedArguments.addAll(Arrays.asList(new String[] { "-Dinstallid", "-Ddebug", "-Dfile.encoding", "-Djsse.enableSNIExtension",
					"-Djava.net.preferIPv4Stack", "-Dexe4j.moduleName", "-DlogfileName", "-XX:-ManagementServer", "-XX:-HeapDumpOnOutOfMemoryError",
					"-XX:+DisableAttachMechanism", "-XX:-UsePerfData", "-Dinstall4j.swt", "-Dinstall4j.launcherId", }));
			// Platform additions: Linux adds launcher properties, macOS branches on 64-bit, and
			// Windows depends on whether the service wrapper is active.
			if (Environment.isLinux()) {
				allowedArguments.addAll(Arrays.asList(new String[] { "-Dinstall4j.jvmDir", "-Di4j.vmov", "-Di4j.vpt" }));
			} else if (Environment.isApple()) {
				if (Platform.is64Bit()) {
					allowedArguments
							.addAll(Arrays.asList(new String[] { "-Dcom.apple.macos.useScreenMenuBar", "-Di4j.ownBundlePath", "-Di4j.jreBundle" }));
				} else {
					allowedArguments.addAll(Arrays.asList(new String[] { "-Dcom.apple.macos.useScreenMenuBar", "-d32" }));

				}
			} else if (Environment.isWindows()) {
				// Under the service wrapper, the exe4j and install4j launcher properties are taken
				// out and the wrapper's own properties are expected instead.
				if (WrapperUtils.isWrapperActive()) {
					allowedArguments.remove("-Dexe4j.moduleName");
					allowedArguments.remove("-Dinstall4j.swt");
					allowedArguments.remove("-Dinstall4j.launcherId");
					allowedArguments.addAll(Arrays.asList(new String[] { "-Dinstall4j.appDir", "-Dwrapper.version", "-Dwrapper.key", "-Dwrapper.cpu.timeout",
							"-Dwrapper.service", "-Dwrapper.native_library", "-Dwrapper.port", "-Dwrapper.jvmid", "-Dwrapper.use_system_time",
							"-Djava.library.path" }));
				} else {
					allowedArguments.addAll(Arrays.asList(new String[] { "-Dexe4j.semaphoreName", "-Dexe4j.isInstall4j", "-Dexe4j.moduleName",
							"-Dexe4j.tempDir", "-Dexe4j.unextractedPosition", "-Dexe4j.consoleCodepage", "-Djava.library.path", "-Dexe4j.processCommFile" }));
				}
			}

			// Set difference allowed minus input: with allowed {A, B, C} and input {A, C}, missing
			// is {B} and startup fails with an M-tagged list.
			Set<String> missingArguments = new HashSet<String>(allowedArguments);
			missingArguments.removeAll(inputArguments);

			if (!missingArguments.isEmpty()) {
				throw new DesktopStartupException(true, DigestUtils.encodeBase64(
						(byte[]) doFinal.invoke(bfCipher, new Object[] { ("M: " + missingArguments.toString()).getBytes() })));
			}

			// Set difference input minus allowed: any argument the launcher added beyond the list,
			// such as an agent option, fails startup with an E-tagged list.
			Set extraArguments = new HashSet<String>(inputArguments);
			extraArguments.removeAll(allowedArguments);

			if (!extraArguments.isEmpty()) {
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("E: " + extraArguments.toString()).getBytes() })));
			}
			

			// Classpath and boot classpath entries are both canonicalized, so symlinks and
			// relative segments do not cause false mismatches against the canonical allowed paths.
			List<String> inputClasspath = new ArrayList<String>();

			for (Iterator classPathIterator = classPath.iterator(); classPathIterator.hasNext();) {
				inputClasspath.add(new File((String) classPathIterator.next()).getCanonicalPath());
			}

			for (Iterator bootClassPathIterator = bootClassPath.iterator(); bootClassPathIterator.hasNext();)
				inputClasspath.add(new File((String) bootClassPathIterator.next()).getCanonicalPath());
			
			// bootstrap.jar and the install4j runtime jar are required in every configuration.
			List<String> allowedClasspath = new ArrayList<String>();
			allowedClasspath.addAll(Arrays.asList(new String[] {
					new File(fs.getInstallBinDir().getAbsolutePath() + File.separator + "bootstrap.jar").getCanonicalPath(),
					new File(fs.getInstall4jDir().getAbsolutePath() + File.separator + "i4jruntime.jar").getCanonicalPath()

			}));

			// Vendor decides the remaining classpath: one vendor string must match an exact VM
			// version and adds the bundled JRE library jars, plus wrapper.jar when the wrapper is
			// active. Two other vendor strings are accepted only on 32-bit and add nothing, and
			// any other vendor fails with its name in the message.
			if ("Oracle Corporation".equals(javaVendor)) {
				if (!"25.192-b12".equals(javaVersion)) {
					throw new DesktopStartupException(true,
							DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("Invalid java version: " + javaVersion).getBytes() })));
				}
				allowedClasspath.addAll(Arrays.asList(
						new String[] { new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "resources.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "rt.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "sunrsasign.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jsse.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jce.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "charsets.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "deploy.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "plugin.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "javaws.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "lib" + File.separator + "jfr.jar").getCanonicalPath(),
								new File(fs.getJreDir().getAbsolutePath() + File.separator + "classes").getCanonicalPath() }));
				if (WrapperUtils.isWrapperActive()) {
					allowedClasspath.add(new File(fs.getWrapperDir().getAbsolutePath() + File.separator + "wrapper.jar").getCanonicalPath());
				}
			} else if (("\"Apple Computer, Inc.\"".equals(javaVendor) && !Platform.is64Bit()) || ("Apple Inc.".equals(javaVendor) && !Platform.is64Bit())) {

			} else {
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("Invalid java vendor: " + javaVendor).getBytes() })));
			}

			// Same exact-match rule as for arguments: every allowed classpath entry must be
			// present.
			Set<String> missingClasspath = new HashSet<String>(allowedClasspath);
			missingClasspath.removeAll(inputClasspath);

			if (!missingClasspath.isEmpty()) {
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("M: " + missingClasspath.toString()).getBytes() })));
			}

			// Extra classpath entries are computed here and may first be trimmed by the 32-bit
			// exemption below.
			Set<String> extraClasspath = new HashSet<String>(inputClasspath);
			extraClasspath.removeAll(allowedClasspath);

			// On 32-bit runtimes whose vendor contains this substring, entries under the listed
			// system Java framework folders are dropped from the extras, since that JVM puts its
			// own libraries there.
			if (javaVendor.contains("Apple ") && !Platform.is64Bit()) {
				for (Iterator<String> extraIterator = extraClasspath.iterator(); extraIterator.hasNext();) {
					String entry = extraIterator.next();
					if (entry.startsWith("/System/Library/Frameworks/JavaVM.framework") || entry.startsWith("/System/Library/Java")
							|| entry.startsWith("/Library/Java") || entry.startsWith("/System/Library/PrivateFrameworks/JavaApplicationLauncher.framework")) {

						extraIterator.remove();
					}
				}
			}

			if (!extraClasspath.isEmpty()) {
				throw new DesktopStartupException(true,
						DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("E: " + extraClasspath.toString()).getBytes() })));
			}

		} catch (DesktopStartupException ex) {
			// A DesktopStartupException from the checks passes through unchanged; every other
			// Throwable is wrapped below with its stack trace.
			throw ex;
		} catch (Throwable t) {
			// The stack trace is captured as text so it can be encrypted together with the message
			// under the T tag; if the cipher never got set up, only the Base64 message is used.
			StringWriter w = new StringWriter();
			t.printStackTrace(new PrintWriter(w));
			try {
				if (doFinal != null) {
					throw new DesktopStartupException(true, DigestUtils.encodeBase64(
							(byte[]) doFinal.invoke(bfCipher, new Object[] { ("T: " + t.getMessage() + "\n" + w.getBuffer().toString()).getBytes() })));
				} else {
					throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
				}
			} catch (InvocationTargetException ex) {
				throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
			} catch (IllegalAccessException ex) {
				throw new DesktopStartupException(true, DigestUtils.encodeBase64(t.getMessage().getBytes()));
			}
		}

		// From here on the installation checks have all passed.
		LOG.info("Starting desktop client");

		// The event queue must exist before initializePreferences, which hands it to the
		// preferences manager, and before the upload and download managers are used.
		_eventQueue = new EventQueue();
		_timer = new Timer("DesktopClientTimer");
		_pluginTimer = new Timer("DesktopClientPluginTimer");
		_uploadManager = new UploadManager(this);
		_downloadManager = new DownloadManager(this);
		_startupTime = System.currentTimeMillis();
		_connectionThread = new Timer("DesktopChannelTimer");

		// The certificate manager must be initialized before the preferences, because the
		// preferences key comes from its preferences certificate; any failure other than
		// DesktopStartupException shows a dialog and exits with status 1.
		try {
			LOG.info("Loading security certificates");
			_certificateManager = new CertificateManager(true);
			_certificateManager.setDirectory(new File(getConfigurationDirectory()));
			_certificateManager.initialize();
			initializePreferences();
		} catch (DesktopStartupException ex) {
			throw ex;
		} catch (Exception ex) {
			LOG.fatal("Could not load preferences, exiting: " + ex.getMessage(), ex);
			JOptionPane.showMessageDialog(new JFrame(), "Unable to load user preferences, please re-install application!", "System Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

		/*-- Client ID check */
		try {
			// The block runs only when a client id is stored; an exception anywhere in it becomes
			// a DesktopStartupException carrying the encrypted EBID tag, or the plain Base64
			// message if encryption itself fails.
			String pid = this.getPreferences().getClientId();
			if (pid != null) {
				updatedClientId = null;
				if (!getPreferences().isSecureBrowserOnly()) {
					if (updatedClientId != null) {
						try {
							getPreferences().setProperty("clientid", updatedClientId);
							_preferencesManager.setAllowSave(true);
							_preferencesManager.save();
							_preferencesManager.setAllowSave(false);
						} catch (Exception e) {
							LOG.error("Could not save updated client identifier");
						}
					}
				}
			}

		} catch (Exception e) {
			try {
				throw new DesktopStartupException(true, DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("EBID").getBytes() })));
			} catch (Exception ie) {
				throw new DesktopStartupException(true, DigestUtils.encodeBase64(e.getMessage().getBytes()));
			}
		}

		// The shutdown hook runs on JVM exit, including the System.exit calls in this class: it
		// releases the COM thread on Windows, publishes a shutdown audit in secure-browser mode,
		// and then closes any live channel session.
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				try {
					if (Environment.isWindows())
						ComThread.Release();
				} catch (Exception e) {
					LOG.error("Error in stopping COM thread: " + e.getMessage());
				}

				if (getPreferences().isSecureBrowserOnly()) {
					String productName = getPreferences().getFullName();
					AuditEvent audit = new AuditEvent();

					audit.setAction("Shutdown");
					audit.setService("SYSTEM");
					audit.setType(0);
					audit.setDetails(productName + " exited");

					audit.addExtraInformation("Product Name", productName);
					_eventQueue.publishEvent(audit);
				}
				// Passing false records the disconnect as user-initiated, so the audit text does
				// not mention a connection problem.
				runDisconnect(false);
			}
		}));

		// The wikid authorization type requires Environment's Java version value to reach this
		// threshold; otherwise the user sees a dialog and the process exits.
		if ("wikid".equalsIgnoreCase(getPreferences().getAuthorizationType()) && Environment.getJavaVersion() < 15000) {
			JOptionPane.showMessageDialog(new JFrame(), "Java version 5.0 or greater is required to run " + getPreferences().getFullName() + "!",
					getPreferences().getFullName(), JOptionPane.ERROR_MESSAGE);

			System.exit(1);
		}

		// With no bank profile stored yet, the marketing page is about:blank with an empty hash
		// list.
		BankProfile bp = getPreferences().getBankProfile();
		if (bp == null)
			setMarketingURL("about:blank", new ArrayList());
		else
			setMarketingURL(bp.getMarketingURL(), bp.getMarketingURLCertificateHashes());

		// The optional demo branding class supplies a branding name; when it is absent
		// _brandingName stays null and the default branding zip is used.
		try {
			Class demoBrandingClass = Class.forName("com.obs.desktopclient.demo.DemoBranding");
			Object demoBranding = demoBrandingClass.getConstructor().newInstance();
			_brandingName = (String) demoBrandingClass.getMethod("getBranding").invoke(demoBranding);

		} catch (ClassNotFoundException cnfex) {
		} catch (Exception ex) {
			LOG.error("Error loading demo branding: " + ex.getMessage(), ex);
		}

		// Branding source: with a demo name X, the file BRANDING_X.zip inside the ext directory's
		// demo.zip path is used if it exists, otherwise the component BRANDING.zip. Any failure
		// falls back to the install lib BRANDING.zip, and that fallback manager is created without
		// calling initialize.
		try {

			if (_brandingName != null) {
				File demoDirectory = new File(fs.getExtDir(), "demo.zip");
				LOG.info("Locating demo branding file in " + demoDirectory.getAbsolutePath());
				String brandingFileName = "BRANDING_" + _brandingName + ".zip";
				LOG.info("Got branding file name:" + brandingFileName);
				File brandingFile = new File(demoDirectory, brandingFileName);
				if (brandingFile.exists()) {
					this._brandingManager = new ZipBrandingManager(brandingFile);
				} else {
					LOG.info("Using default branding");
					this._brandingManager = new ZipBrandingManager(fs.getComponentFile("BRANDING.zip"));
				}
			} else {
				LOG.info("Loading default branding");
				this._brandingManager = new ZipBrandingManager(fs.getComponentFile("BRANDING.zip"));

			}

			_brandingManager.initialize();

			// Secure-browser mode loads two extra branding property files after initialize, the
			// default one first.
			if (isSecureBrowserOnly()) {
				_brandingManager.loadProperties("default_mbrowser_branding.properties");
				_brandingManager.loadProperties("mbrowser_branding.properties");
			}
		} catch (Exception ex) {
			LOG.error("Error loading branding ", ex);
			this._brandingManager = new ZipBrandingManager(new File(fs.getInstallLibDir(), "BRANDING.zip"));
		}

		LOG.info("Creating desktop channel connection");
		try {
			// The channel reports to this class and to the download manager, and saves incoming
			// files in the spool directory that purgeDownloadDir empties below.
			this._channel = new HttpDesktopChannel(true);
			this._channel.addListener(this);
			this._channel.addListener(_downloadManager);
			this._channel.setDownloadDirectory(this.getDownloadSpoolDirectory());
			LOG.info("URL: " + getPreferences().getServerUrl());
			// For server URLs matching this pattern, a TLS context is built that trusts exactly
			// the certificate manager's keystore through the default TrustManagerFactory; all
			// other servers use the certificate manager's own SSL context.
			if (getPreferences().getServerUrl().matches(".+\\.sandbox\\.desktop-host\\.example")) {
				LOG.info("Use easy ssl context");

				KeyStore ks = _certificateManager.getKeyStore();
				TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				trustManagerFactory.init(ks);
				 
				TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, trustManagers, null);
				_channel.setSslContext(sslContext);
			} else {

				this._channel.setSslContext(_certificateManager.getSSLContext());
			}

			// System proxy settings are forced only on macOS in secure-browser mode; elsewhere the
			// preference proxy settings set below apply.
			this._channel.setForceSystemProxies(Environment.isApple() && getPreferences().isSecureBrowserOnly());
			// Starting endpoint from local preferences; loadProfile later points the channel at
			// the server URL named in the downloaded bank profile.
			this._channel.setUrl(getPreferences().getServerUrl() + "/desktopchannel");
			this._channel.setProxySettings(getPreferences().getProxySettings());
			// Identification entries go into the channel's map, which authenticate, login,
			// synchronize and checkForUpdates later read back through getClientIdentification.
			_channel.addClientIdentification("installDirectory", fs.getInstallDir().getCanonicalPath());
			_channel.addClientIdentification("operatingSystem", System.getProperty("os.name"));
			_channel.addClientIdentification("isNTService", String.valueOf(WrapperUtils.isWrapperActive()));
			_channel.addClientIdentification("isSecureBrowserOnly", String.valueOf(getPreferences().isSecureBrowserOnly()));
			_channel.addClientIdentification("javaVersion", System.getProperty("java.version"));
			// BigDecimal.toPlainString renders the version without exponent notation, whatever
			// magnitude it has.
			_channel.addClientIdentification("desktopVersion", new BigDecimal(UpdateManager.getVersion()).toPlainString());
			_channel.addClientIdentification("installVersion", Environment.getInstallVersion());
			// The connect key comes from the protocol certificate; the authentication key is set
			// only when a principal certificate is installed. Any failure in this block logs and
			// exits with status 1.
			_channel.setConnectEncryptionKey(EncryptionUtils.getEncryptionKeyFromCertificate(_certificateManager.getProtocolCertificate()));
			if (_certificateManager.getPrincipalCertificate() != null) {
				_channel.setAuthenticationEncryptionKey(EncryptionUtils.getEncryptionKeyFromCertificate(_certificateManager.getPrincipalCertificate()));
			}

		} catch (Exception ex) {
			LOG.error("Error generating encryption key, exiting! " + ex.getMessage(), ex);
			System.exit(1);
		}

		// Empties the spool before any download can start, so leftovers from an earlier run never
		// reach the listeners.
		purgeDownloadDir();

		File logDirectory = fs.getLogDir();
		if (!logDirectory.exists()) {
			LOG.info("Creating log directory");
			if (!logDirectory.mkdirs()) {
				LOG.error("Unable to create log directory: " + logDirectory.getAbsolutePath());
			}
		}

		// These managers take this client and may read its preferences, channel and event queue,
		// which are all set up by this point.
		_databaseManager = new DatabaseManager(this);
		_schedule = new ScheduleManager(this);
		_wikidManager = new WiKIDManager(new WiKIDDesktopTokenEnvironment(this));
		_auditDAO = new AuditDAO(this);
		// Registered before the startup audit below is published, so that event is stored too.
		_eventQueue.addEventListener("AuditEvent", _auditDAO);

		// The update manager is created after the channel and then added as a channel listener so
		// it receives channel notifications.
		_updateManager = new UpdateManager(this);

		this._channel.addListener(_updateManager);

		// Built-in listeners keyed by service id; the DESKTOPAUDIT listener reads the downloaded
		// file as text and turns it into an audit event through processAudit.
		_downloadManager.addDownloadListener("TEST", new TestDownloadListener(this));

		// Returns true only when the file's service id matches, so files for other services are
		// left to other listeners.
		_downloadManager.addDownloadListener("DESKTOPAUDIT", new DownloadEventListener() {
			public boolean onDownloadEvent(FileDownload file) throws Exception {
				if ("DESKTOPAUDIT".equals(file.getServiceId())) {
					String auditXml = FileUtils.readFileAsString(file.getFile());
					processAudit(auditXml);
					return true;
				}
				return false;
			}
		});

		// Startup audit of type 0 for the SYSTEM service, with the product name as extra
		// information.
		AuditEvent audit = new AuditEvent();

		audit.setAction("Startup");
		audit.setService("SYSTEM");
		audit.setType(0);
		audit.setDetails(getPreferences().getFullName() + " started");

		audit.addExtraInformation("Product Name", getPreferences().getFullName());
		this._eventQueue.publishEvent(audit);

		// Same ConnectionEvent code that runDisconnect publishes, so listeners start from the
		// state they see after a disconnect.
		this._eventQueue.publishEvent(new ConnectionEvent(0));

		LOG.info("Desktop client initialized");
	}

	/**
	 * Checks both the given loader chain and the system loader chain by class name; the expected
	 * sun.misc.Launcher names exist only on runtimes that still have that class. Each failure
	 * carries a CL or SCL tag with the index in the chain and the actual loader class name.
	 */
	private static void assertClassLoader(Method doFinal, Object bfCipher, ClassLoader classLoader) throws DesktopStartupException, IllegalAccessException, InvocationTargetException {
		if (!
		classLoader.getClass().getName().startsWith("com.obs.desktopclient.bootstrap"))
			throw new DesktopStartupException(true,
					DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("CL[0]: " + classLoader.getClass().getName()).getBytes() })));
		// The parent must be the application class loader and the grandparent the extension class
		// loader.
		if (!
		classLoader.getParent().getClass().getName().equals("sun.misc.Launcher$AppClassLoader"))
			throw new DesktopStartupException(true,
					DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("CL[1]: " + classLoader.getParent().getClass().getName()).getBytes() })));
		if (!
		classLoader.getParent().getParent().getClass().getName().equals("sun.misc.Launcher$ExtClassLoader"))
			throw new DesktopStartupException(true, DigestUtils.encodeBase64(
					(byte[]) doFinal.invoke(bfCipher, new Object[] { ("CL[2]: " + classLoader.getParent().getParent().getClass().getName()).getBytes() })));
		// The system class loader is checked separately, since the chain above starts from
		// whichever loader was passed in.
		classLoader = ClassLoader.getSystemClassLoader();
		if (!
		classLoader.getClass().getName().equals("sun.misc.Launcher$AppClassLoader"))
			throw new DesktopStartupException(true,
					DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("SCL[0]: " + classLoader.getClass().getName()).getBytes() })));
		if (!
		classLoader.getParent().getClass().getName().equals("sun.misc.Launcher$ExtClassLoader"))
			throw new DesktopStartupException(true,
					DigestUtils.encodeBase64((byte[]) doFinal.invoke(bfCipher, new Object[] { ("SCL[1]: " + classLoader.getParent().getClass().getName()).getBytes() })));
	}

	/**
	 * Decrypts and loads the preferences with a key derived from the preferences certificate, so
	 * the certificate manager must already be initialized; the event queue is passed so preference
	 * changes can be published.
	 */
	private void initializePreferences() throws Exception {
		LOG.debug("Loading user preferences and configuration");

		byte[] encryptionKey = EncryptionUtils.getEncryptionKeyFromCertificate(_certificateManager.getPreferencesCertificate());

		_preferencesManager = new FilePreferencesManager(true);
		_preferencesManager.setConfigurationDirectory(new File(getConfigurationDirectory()));
		_preferencesManager.initialize(encryptionKey, _eventQueue);
	}

	/**
	 * Authenticates an interactive user over the channel. For wikid, the credentials string may
	 * instead carry a token status: Failed, Not Registered, Locked Out and Disabled each return an
	 * error without contacting the server. A DesktopChannelException becomes a branded message
	 * looked up as Error.<code>; other runtime exceptions reach the caller.
	 */
	public AuthenticationResponse authenticate(String companyId, String userId, String credentials, String authType) {
		AuthenticationResponse response = new AuthenticationResponse();
		try {
			if ("wikid".equalsIgnoreCase(authType)) {
				try {
					if ("Failed".equalsIgnoreCase(credentials)) {
						response.authenticated = false;
						response.error = "The system did not recognize your credentials";
						return response;
					}
					if ("Not Registered".equalsIgnoreCase(credentials)) {
						response.authenticated = false;
						response.error = "Your token client has not been registered, please contact the bank.";
						return response;
					}
					if ("Locked Out".equalsIgnoreCase(credentials) || "Disabled".equalsIgnoreCase(credentials)) {
						response.authenticated = false;
						response.error = "This user has been locked out of the system";
						return response;
					}
				} catch (Exception ex) {
					LOG.error("Error in performing token authentication: " + ex.getMessage(), ex);
					response.authenticated = false;
					response.error = ex.getMessage();
					return response;
				}
			}

			// Install path and local address are added for this request; an unresolvable local
			// host is logged and authentication goes on without the address.
			Map identification = _channel.getClientIdentification();
			try {
				identification.put("Install path", FileSystemManager.getFileSystem().getInstallDir().getAbsolutePath());
				identification.put("Local address", InetAddress.getLocalHost().toString());
			} catch (UnknownHostException ex) {
				LOG.error("Error in client identification: " + ex.getMessage(), ex);
			}

			Map clientIdentification = _channel.getClientIdentification();
			if (updatedClientId != null) {
				clientIdentification.put("newClientID", updatedClientId);
			}

			// Bank id and client id come from preferences; company, user, credentials and type
			// come from the caller.
			UserProfile profile = _channel.authenticateUser(new AuthenticateUserRequest(getPreferences().getBankId(), companyId, userId, credentials, authType,
					getPreferences().getClientId(), clientIdentification));

			if (profile != null && getPreferences().isSecureBrowserOnly() && updatedClientId != null) {
				try {
					getPreferences().setProperty("clientid", updatedClientId);
					_preferencesManager.setAllowSave(true);
					_preferencesManager.save();
					_preferencesManager.setAllowSave(false);
				} catch (Exception ex) {
					LOG.error("Could not save updated client identifier");
				}
			}

			// Success is reported for any return without exception, even if the channel returned a
			// null profile.
			response.authenticated = true;
			response.profile = profile;
			_eventQueue.publishEvent(new ConnectionEvent(5, null));
			return response;
		} catch (DesktopChannelException ex) {
			LOG.error("Authentication failed: " + ex.getMessageCode());
			response.authenticated = false;
			response.error = _brandingManager.getMessage("Error." + ex.getMessageCode(), null);
			return response;
		}
	}

	/**
	 * Saves the credentials and reads them back in one channel round trip by passing the save
	 * request along with the lookup.
	 */
	public Map setAndGetCredentials(String applicationId, Map credentials) {
		return getWebCredentials(applicationId, new SaveCredentialsRequest(_session, applicationId, credentials));
	}

	public Map getWebCredentials(String id) {
		return getWebCredentials(id, null);
	}

	/**
	 * Blocks the calling thread until a channel task delivers the credentials, and returns null
	 * when the lookup fails. Both branches queue work on the channel timer and wait for it, so
	 * calling this from a task already running on that timer would wait on a task queued behind
	 * itself.
	 */
	public Map getWebCredentials(String id, SaveCredentialsRequest saveRequest) {
		// Secure-browser mode uses a synchronize round trip that carries the lookup and an
		// optional save; the synchronize task fills the reference and notifies it whether or not
		// the call succeeded.
		if (getPreferences().isSecureBrowserOnly()) {
			AtomicReference<Map> credentials = new AtomicReference<Map>();
			GetCredentialsRequest getCredentials = new GetCredentialsRequest(null, id);
			synchronize(saveRequest, getCredentials, credentials, false);
			synchronized (credentials) {
				if (credentials.get() == null) {
					try {
						credentials.wait();
					} catch (InterruptedException ie) {

					}
				}
			}
			return credentials.get();
		} else {
			// Outside secure-browser mode the channel is called directly inside a task; done is
			// set in finally, so the waiter is released on success, channel error and any other
			// Throwable.
			AtomicReference<Map> credentials = new AtomicReference<Map>();
			AtomicBoolean done = new AtomicBoolean(false);

			// The session is read when the task runs, not when it is queued, so a session set up
			// by an earlier queued connect task is seen.
			TimerTask getCredentialsTask = new TimerTask() {
				public void run() {
					try {
						String session = getSessionId();

						if (session == null) {
							LOG.fatal("Unexpected error, cannot get credentials if not in active session!", new Exception());
						} else {
							if (saveRequest != null) {
								_channel.saveCredentials(saveRequest);
							}
							Map credentialsMap = _channel.requestCredentials(new GetCredentialsRequest(session, id));
							synchronized (credentials) {
								credentials.set(credentialsMap);
								credentials.notifyAll();
							}
						}
					} catch (DesktopChannelException ex) {
						LOG.error("Error getting credentials: " + ex.getMessageCode());
						handleException(ex);
					} catch (Throwable t) {
						LOG.error("Bad error saving credentials: " + t.getMessage());
					} finally {
						synchronized (credentials) {
							done.set(true);
							credentials.notifyAll();
						}
					}
				}
			};
			// Delay 0 still runs after any tasks already queued ahead of it on the channel timer.
			_connectionThread.schedule(getCredentialsTask, 0);
			// The done flag is checked under the same lock the task uses, so a task that has
			// already finished does not leave the caller waiting.
			synchronized (credentials) {
				if (!done.get()) {
					try {
						credentials.wait();
					} catch (InterruptedException ie) {

					}
				}
				return credentials.get();
			}

		}
	}

	public void synchronize(SaveCredentialsRequest credentials, boolean updateUserInitiated) {
		this.synchronize(credentials, null, (AtomicReference<Map>) null, updateUserInitiated);
	}

	/**
	 * Queues a full synchronize round trip on the channel timer: build a request, decrypt the
	 * response with a key derived from the principal certificate, load the profile, then check
	 * installer updates and reschedule periodic syncs. If responseCredentials is given, it is
	 * filled from the response and notified even when the call fails.
	 */
	public void synchronize(SaveCredentialsRequest credentials, GetCredentialsRequest getCredentials, AtomicReference<Map> responseCredentials, boolean updateUserInitiated) {
		TimerTask synchronizeTask = new TimerTask() {
			public void run() {
				SynchronizeResponse response = null;
				try {
					_eventQueue.publishEvent(new StatusEvent("Executing synchronization...", _statusOwner));
					// LimitedWriteMode from branding decides whether the profile is saved to disk
					// when no updates are pending.
					boolean limitedSaveMode = "true".equalsIgnoreCase(_brandingManager.getProperty("LimitedWriteMode", "false"));
					java.security.cert.X509Certificate principalCertificate = _certificateManager.getPrincipalCertificate();
					// The same random offset is sent in the request and used to derive the
					// decryption key, so the two stay paired for this one response.
					int offset = EncryptionUtils.generateRandomCertificateOffset(principalCertificate);
					byte[] decryptionKey = EncryptionUtils.getEncryptionKeyFromCertificate(principalCertificate, offset);

					Preferences prefs = getPreferences();
					// The application is named browser here, while establishConnection sends
					// desktop in its connect request.
					SynchronizeRequest request = new SynchronizeRequest();

					request.setApplication("browser");
					request.setBankId(prefs.getBankId());
					request.setClientId(prefs.getClientId());
					request.setClientIdentification(_channel.getClientIdentification());
					request.setCompanyCode(prefs.getCompanyId());
					request.setComponents(getComponents());
					request.setEnvironment(Environment.getEnvironment());
					request.setGetCredentialsRequest(getCredentials);
					request.setJreFingerprint(getJreFingerprint());
					request.setOffset(offset);
					request.setSaveCredentialsRequest(credentials);
					request.setSerialNumber(principalCertificate.getSerialNumber());
					request.setUserName(prefs.getUsername());
					request.setVersion(UpdateManager.getVersion());

					response = _channel.synchronize(request, decryptionKey);
					LOG.info("Done with synchronize, loading profile");

					_eventQueue.publishEvent(new StatusEvent("Loading profile.", _statusOwner));
					_eventQueue.publishEvent(new ProgressEvent(50L, _statusOwner));

					// Any update status other than None counts as updates available.
					boolean updatsAvailable = (response.getUpdateStatus() != DesktopChannel.UpdateStatus.None);

					if (LOG.isDebugEnabled()) {
						LOG.debug("Limited save: " + limitedSaveMode);
						LOG.debug("Updates available: " + updatsAvailable);
						LOG.debug("Do Save: " + (updatsAvailable || !limitedSaveMode));
					}
					// Save when updates are pending or writes are unrestricted: with
					// LimitedWriteMode true and status None, the flag is false and neither
					// preferences nor certificates are written.
					loadProfile(response.getProfile(), updatsAvailable || !limitedSaveMode);
					// The installer descriptor is chosen by mode: the secure-browser descriptor or
					// the desktop one.
					doCheckInstallUpdates(prefs.isSecureBrowserOnly() ? response.getProfile().getMsbUpdateDescriptor() : response.getProfile().getDesktopUpdateDescriptor());

					// Restarts the periodic timer after each successful sync, so the next one
					// comes one full interval later.
					scheduleSynchronization();

					AuditEvent audit = new AuditEvent();

					audit.setAction("Connect");
					audit.setService("SYSTEM");
					audit.setType(0);
					audit.setDetails(DesktopClient.this.getPreferences().getFullName() + " synchronized");

					_eventQueue.publishEvent(audit);

					getEventQueue().publishEvent(new UpdatesAvailableEvent(response.getUpdateStatus(), updateUserInitiated));

					_eventQueue.publishEvent(new StatusEvent("System is synchronized.", DesktopClient.this._statusOwner));
					_eventQueue.publishEvent(new ProgressEvent(0, _statusOwner));

				} catch (DesktopChannelException cex) {
					// INVALID_SESSION only publishes ConnectionEvent 4 and skips handleException,
					// so no disconnect or reconnect is triggered from here.
					if ("INVALID_SESSION".equals(cex.getMessageCode())) {
						_eventQueue.publishEvent(new ConnectionEvent(4));
					} else {
						_eventQueue.publishEvent(new ProgressEvent(0, _statusOwner));
						handleException(cex);
					}
				} catch (Exception ex) {
					_eventQueue.publishEvent(new ProgressEvent(0, _statusOwner));

					handleException(ex);
				}
				// Runs after both success and failure; the reference stays null unless a response
				// arrived, and notifyAll releases a waiter in getWebCredentials.
				if (responseCredentials != null) {
					synchronized (responseCredentials) {
						if (response != null)
							responseCredentials.set(response.getCredentials());

						responseCredentials.notifyAll();
					}
				}

			}
		};

		_connectionThread.schedule(synchronizeTask, 0);
	}

	/**
	 * The state is checked here and again inside the queued task, because another queued task may
	 * connect between scheduling and running.
	 */
	public void connect() {
		LOG.debug("Attempting connect");
		if (!_connected && !_connecting) {
			doConnect(false);
		}
	}

	/**
	 * The StatusEvent is published at once, before the queued disconnect task runs and publishes
	 * its own status.
	 */
	public void disconnect() {
		LOG.debug("Attempting disconnect");
		doDisconnect(false);
		_eventQueue.publishEvent(new StatusEvent("Disconnected", DesktopClient.this._statusOwner));
	}

	/**
	 * Disconnect and connect run in one task, so no other channel task can run between them.
	 */
	public void reconnect() {
		TimerTask reconnectTask = new TimerTask() {
			public void run() {
				runDisconnect(false);
				establishConnection(false);
			}
		};
		_connectionThread.schedule(reconnectTask, 0);
	}

	public void forgotPin() {
		TimerTask forgetPinTask = new TimerTask() {
			public void run() {
				runForgetPin();
			}
		};
		_connectionThread.schedule(forgetPinTask, 0);
	}

	/**
	 * In secure-browser mode an update check is a full synchronize; otherwise only the channel's
	 * update query runs, on the channel timer.
	 */
	public void checkUpdates(final boolean userInitiated) {
		if (getPreferences().isSecureBrowserOnly()) {
			synchronize(null, userInitiated);
		} else {
			TimerTask checkUpdatesTask = new TimerTask() {
				public void run() {
					doCheckUpdates(userInitiated);
				}
			};
			_connectionThread.schedule(checkUpdatesTask, 0);
		}
	}

	/**
	 * Lets other components run channel work on the same serialized timer as this class.
	 */
	public void executeChannelActivity(TimerTask task) {
		_connectionThread.schedule(task, 0);
	}

	/**
	 * The session is read at call time; outside secure-browser mode the save runs on the caller's
	 * thread instead of the channel timer.
	 */
	public void setCredentials(String applicationId, Map credentials) {
		SaveCredentialsRequest request = new SaveCredentialsRequest(_session, applicationId, credentials);
		if (getPreferences().isSecureBrowserOnly()) {
			synchronize(request, false);
		} else {
			try {
				this._channel.saveCredentials(request);
			} catch (DesktopChannelException ex) {
				this.handleException(ex);
			}
		}
	}

	/**
	 * Progress events carry the byte count and total size, which is how listeners work out a
	 * percentage.
	 */
	public void onFileDownloadStart(FileDownload file) {
		_eventQueue.publishEvent(new StatusEvent("Receiving " + file.getName() + "." + file.getExtension(), _statusOwner));
		_eventQueue.publishEvent(new ProgressEvent(0, file.getSize(), _statusOwner));
	}

	public void onFileDownloadProgress(FileDownload file, long progress) {
		_eventQueue.publishEvent(new ProgressEvent(progress, file.getSize(), _statusOwner));
	}

	public void onFileDownloadComplete(FileDownload file) {
		// Progress is reset to 0 of 100 once the transfer ends, on success or failure.
		_eventQueue.publishEvent(new ProgressEvent(0, 100, _statusOwner));
		_eventQueue.publishEvent(new StatusEvent("System is idle", _statusOwner));
	}

	public void onFileDownloadFailure(FileDownload file) throws Exception {
		_eventQueue.publishEvent(new StatusEvent("System is idle", _statusOwner));
		_eventQueue.publishEvent(new ProgressEvent(0, 100, _statusOwner));
	}

	public void onFileUploadStart(FileUpload file) throws Exception {
		_eventQueue.publishEvent(new StatusEvent("Sending " + file.getFileName(), _statusOwner));
		_eventQueue.publishEvent(new ProgressEvent(0, file.getSize(), _statusOwner));
	}

	public void onFileUploadProgress(FileUpload file, long progress, long total) throws Exception {
		_eventQueue.publishEvent(new ProgressEvent(progress, file.getSize(), _statusOwner));
	}

	/**
	 * Only uploads publish a FileTransferCompleteEvent from here; its last argument is the
	 * transfer code this class passes for uploads.
	 */
	public void onFileUploadComplete(FileUpload file) throws Exception {
		_eventQueue.publishEvent(new FileTransferCompleteEvent(file.getFileName(), file.getSize(), file.getDataType(), 1));
		_eventQueue.publishEvent(new StatusEvent("System is idle", _statusOwner));
		_eventQueue.publishEvent(new ProgressEvent(0, 100, _statusOwner));
	}

	/**
	 * Update notices from the channel are ignored here; the update manager, also a channel
	 * listener, gets the same notifications.
	 */
	public void onUpdatesNeededStatusChange(List<ApplicationUpdate> updates, String sessionId, boolean willPrompt) throws Exception {

	}

	/**
	 * Queues establishConnection, which runs only if the client is still neither connected nor
	 * connecting when the task starts; isSystemReconnect changes how
	 * AUTHENTICATION_ALREADY_CONNECTED is handled.
	 */
	private void doConnect(final boolean isSystemReconnect) {
		TimerTask connectTask = new TimerTask() {
			public void run() {
				if (!_connected && !_connecting)
					establishConnection(isSystemReconnect);
			}
		};
		_connectionThread.schedule(connectTask, 0);
	}

	/**
	 * The disconnect runs after a 1 ms delay on the channel timer, behind any tasks already queued
	 * for immediate execution.
	 */
	private void doDisconnect(boolean isSystemDisconnect) {
		final TimerTask disconnectTask = new TimerTask() {
			public void run() {
				runDisconnect(isSystemDisconnect);
			}
		};
		_connectionThread.schedule(disconnectTask, 1);
	}

	private void runForgetPin() {
		try {
			_channel.forgetPin(_wikidManager.getTokenID());
		} catch (DesktopChannelException dex) {
			this.handleException(dex);
		}
	}

	/**
	 * Locks this instance, the same lock establishConnection holds during connect and
	 * authenticate, so a disconnect cannot interleave with those steps. The server disconnect is
	 * sent only for a live session, and a failure there is only logged; local state is reset
	 * either way.
	 */
	private void runDisconnect(boolean isSystemDisconnect) {
		synchronized (this) {
			// Callers include the shutdown hook, reconnect and handleException, so this may run
			// from any of their threads.
			if (_session != null && _connected) {
				LOG.info("Executing disconnect");
				_eventQueue.publishEvent(new StatusEvent("Disconnecting from " + getConnectedServerAddress(), _statusOwner));
				try {
					_channel.disconnect(_session);
				} catch (Exception ex) {
					LOG.error("Error performing disconnect : " + ex.getMessage(), ex);
				}
			}
			// State is reset whether or not the server call succeeded, and queue polling stops
			// until the next successful connect schedules it again.
			_session = null;
			_connected = false;
			_connecting = false;
			_authenticated = false;

			if (_pollingTask != null) {
				_pollingTask.cancel();
			}
			_eventQueue.publishEvent(new ConnectionEvent(0));

			// Secure-browser mode reports itself as synchronized; otherwise an offline status and
			// a Disconnect audit are published, noting a connection problem when
			// isSystemDisconnect is true.
			if (getPreferences().isSecureBrowserOnly()) {
				this._eventQueue.publishEvent(new StatusEvent("System is synchronized.", _statusOwner));
			} else {
				this._eventQueue.publishEvent(new StatusEvent("System in offline mode.", _statusOwner));

				AuditEvent audit = new AuditEvent();

				audit.setAction("Disconnect");
				audit.setService("SYSTEM");
				audit.setType(0);
				audit.setDetails(getPreferences().getFullName() + " disconnected" + (isSystemDisconnect ? " due to connection problem" : ""));

				this.getEventQueue().publishEvent(audit);
			}

			_eventQueue.publishEvent(new ProgressEvent(0, _statusOwner));

		}
	}

	private String getJreFingerprint() throws IOException {
		return DesktopSecurityUtil.getJreFingerprint(FileSystemManager.getFileSystem().getJreDir());
	}

	/**
	 * Builds the component inventory sent at connect and login: file name, the manifest's
	 * Component-Version attribute, or null if the jar has no manifest, and a fingerprint of each
	 * component file. Each jar stream is closed in finally, and IOExceptions reach the caller.
	 */
	private Collection getComponents() throws IOException {
		Collection components = new ArrayList();

		Collection<File> componentFiles = FileSystemManager.getFileSystem().getComponentFiles();
		for (Iterator componentsIterator = componentFiles.iterator(); componentsIterator.hasNext();) {
			File f = (File) componentsIterator.next();
			JarInputStream library = null;
			try {
				library = UpdateManager.getComponentJar(f);
				String vers = null;
				if (library.getManifest() != null) {
					Attributes atts = library.getManifest().getMainAttributes();
					vers = atts.getValue("Component-Version");
				}

				components.add(new ComponentLibrary(f.getName(), vers, DesktopSecurityUtil.generateLibraryFingerprint(f)));
			} finally {
				if (library != null) {
					library.close();
				}
			}
		}

		return components;
	}

	/**
	 * Full connect sequence on the channel timer: check the stored tokens, connect for a session,
	 * authenticate to get an encryption offset, log in for the desktop profile, load and save it,
	 * then check updates and start queue polling. Progress events move through 25, 50 and 75
	 * percent.
	 */
	private void establishConnection(boolean isSystemReconnect) {
		_authenticated = false;
		_connected = false;

		// Incomplete connection tokens become an error event without any channel traffic.
		if (!getPreferences().isValidConnection()) {
			handleException(new Exception("Error during connect : Invalid or incomplete connection tokens"));
			return;
		}

		try {

			// Connect and authenticate run under the instance lock shared with runDisconnect, so a
			// shutdown disconnect waits until the session and key are set.
			synchronized (this) {
				_connecting = true;
				LOG.info("Establishing connection via desktop channel");
				_eventQueue.publishEvent(new ConnectionEvent(2));
				_eventQueue.publishEvent(new StatusEvent("Connecting ... ", _statusOwner));
				String application = "desktop";
				String jreFingerprint = getJreFingerprint();
				Collection components = getComponents();

				_session = _channel.connect(new ConnectRequest(_certificateManager.getProtocolCertificate().getSerialNumber(), application, jreFingerprint, components, null)).getSessionId();
				LOG.info("Negotiating encrypted session with desktop channel");
				_eventQueue.publishEvent(new ProgressEvent(25, 100, _statusOwner));
				_eventQueue.publishEvent(new StatusEvent("Connected, establishing session ... ", _statusOwner));
				AuthenticateResponse authResponse = _channel.authenticate(new AuthenticateRequest(_session, getPreferences().getBankId(), getPreferences().getCompanyId(), getPreferences()
						.getUsername(), getPreferences().getClientId(), UpdateManager.getVersion()));
				// The server-chosen offset picks the part of the principal certificate used as the
				// profile decryption key for the login response.
				int offset = authResponse.getEncryptionOffset();
				_channel.setProfileEncryptionKey(EncryptionUtils.getEncryptionKeyFromCertificate(_certificateManager.getPrincipalCertificate(), offset));
				_connected = true;
				_eventQueue.publishEvent(new ConnectionEvent(1));

			}

			// Yields after releasing the lock, giving a waiting runDisconnect a chance to run
			// before login.
			Thread.yield();

			LOG.info("Authenticating desktop");
			_eventQueue.publishEvent(new ProgressEvent(50, 100, _statusOwner));
			_eventQueue.publishEvent(new StatusEvent("Connected,  authenticating to service ...", _statusOwner));

			// The session may have been cleared by runDisconnect on another thread once the lock
			// was released; login is then skipped.
			if (_session == null) {
				return;
			}

			// Until the step below, _connecting is still true, so checkEstablished turns down
			// polling and update checks while the profile loads.
			DesktopProfile profile = _channel.login(new LoginRequest(_session, _certificateManager.getPrincipalCertificate().getSerialNumber(), this._channel.getClientIdentification(), getComponents(), Environment.getEnvironment()));
			loadProfile(profile, true);
			LOG.info("Authenticated, downloading desktop profile");

			// With these flags set, the doCheckUpdates call below passes checkEstablished.
			_connecting = false;
			_authenticated = true;
			_eventQueue.publishEvent(new ConnectionEvent(3, profile));
			_eventQueue.publishEvent(new StatusEvent("Checking for updates...", _statusOwner));
			_eventQueue.publishEvent(new ProgressEvent(75, 100, _statusOwner));

			LOG.info("Checking for updates");
			doCheckUpdates(false);

			doCheckInstallUpdates(getPreferences().isSecureBrowserOnly() ? profile.getMsbUpdateDescriptor() : profile.getDesktopUpdateDescriptor());

			LOG.info("Scheduling periodic tasks");
			// Queue polling starts after a 5 s delay and then repeats at the bank profile's queue
			// interval.
			scheduleQueueCheck(5000);

			AuditEvent audit = new AuditEvent();
			audit.setAction("Connect");
			audit.setService("SYSTEM");
			audit.setType(0);
			audit.setDetails(getPreferences().getFullName() + " connected");
			_eventQueue.publishEvent(audit);

			_eventQueue.publishEvent(new StatusEvent("System is idle.", _statusOwner));
			_eventQueue.publishEvent(new ProgressEvent(0, this._statusOwner));
			LOG.info("Completed connection");
		} catch (Exception ex) {

			_eventQueue.publishEvent(new ProgressEvent(0, this._statusOwner));
			// isSystemReconnect is passed on so AUTHENTICATION_ALREADY_CONNECTED triggers a
			// reconnect only when this connect was itself a system reconnect.
			handleException(ex, isSystemReconnect);
		} finally {
			// Cleared on every exit path, including the early returns after the session check.
			_connecting = false;
		}

	}

	/**
	 * Keeps the UpgradeFixer reference inside these static methods, so the class is resolved only
	 * when they run and an install without it raises NoClassDefFoundError at the call site, where
	 * callers catch it.
	 */
	private static final class LazyClassLoadProtect {
		private static String doFixUpgrade(DesktopClient client, String updateDescriptor) {
			return UpgradeFixer.fix(client, updateDescriptor);
		}

		private static Class getUpgraderClass() {
			return UpgradeFixer.class;
		}
	}

	/**
	 * Replaces any pending installer check with a new one that runs 1 s later on the general
	 * timer. The upgrade fixer may rewrite the descriptor, and a null result keeps the original.
	 */
	private void doCheckInstallUpdates(final String descriptor) {
		if (_checkUpdatesTask != null) {
			_checkUpdatesTask.cancel();
		}

		// Extra install4j arguments are read from the certificate manager on the calling thread,
		// before the task is queued.
		final String[] additionalArgs = this.getCertificateManager().getSystemPropsArgs();

		String newDescriptor;
		try {
			newDescriptor = LazyClassLoadProtect.doFixUpgrade(this, descriptor);
		} catch (NoClassDefFoundError t) {
			newDescriptor = null;
			LOG.info("doCheckInstallUpdates - No Upgrade Fixer found!");
		}

		if (newDescriptor == null) {
			newDescriptor = descriptor;
		}

		final String updateDescriptor = newDescriptor;

		// The descriptor is written to updates.xml in the config directory and parsed with the
		// server URL as base. A matching entry launches the installer unless the service wrapper
		// is active, and any failure goes through handleException.
		_checkUpdatesTask = new TimerTask() {
			public void run() {
				try {
					AppFileSystem fs = FileSystemManager.getFileSystem();
					File updatesFile = new File(fs.getConfigDir(), "updates.xml");

					FileUtils.writeFile(updatesFile, updateDescriptor, true);

					UpdateDescriptorImpl parsedDescriptor = new UpdateDescriptorImpl();

					// The server URL is the base the parser uses to resolve relative locations
					// inside the descriptor.
					parsedDescriptor.read(updatesFile, new URL(getPreferences().getServerUrl()));

					UpdateDescriptorEntry update = getPossibleUpdateEntry(parsedDescriptor);

					if (update == null) {
						LOG.info("No installer updates available");
					} else {
						LOG.info("New installer version: " + update.getNewVersion());

						// Under the NT service wrapper the installer is not started; a warning is
						// logged instead.
						if (WrapperUtils.isWrapperActive()) {
							LOG.warn("Unable to launch installer setup, running as NT service!");
						} else {

							ArrayList<String> args = new ArrayList<String>();
							args.addAll(Arrays.asList(new String[] { "-VinstallDirectory=" + fs.getInstallDir().getCanonicalPath(),
									"-VcurrentUserDataDir=" + fs.getInstallDir().getCanonicalPath(), "-VupdateLogDir=" + fs.getLogDir().getCanonicalPath(),
									"-VupdateDescriptorUrl=" + updatesFile.toURI().toURL()
							}));
							args.addAll(Arrays.asList(additionalArgs));

							// Installer launcher id 2400 with install, user data, log and
							// descriptor locations plus the certificate arguments; false means the
							// call does not wait for the installer to finish.
							ApplicationLauncher.launchApplication("2400", args.toArray(new String[args.size()]), false, null);
						}
					}

				} catch (Throwable t) {
					handleException(t);
				}
			}
		};
		_timer.schedule(_checkUpdatesTask, 1000);
	}

	/**
	 * Asks the server whether component updates exist and publishes the status as an
	 * UpdatesAvailableEvent; it does nothing but log when the connection is not fully established.
	 */
	private void doCheckUpdates(boolean userInitiated) {
		try {
			LOG.debug("Checking for updates");
			if (checkEstablished("checking for updates")) {
				_eventQueue.publishEvent(new StatusEvent("Checking for updates... ", _statusOwner));

				DesktopChannel.UpdateStatus updatesAvailable = this._channel
						.checkForUpdates(new CheckUpdatesRequest(_session, UpdateManager.getComponentVersions(), Environment.getEnvironment(), this._channel
								.getClientIdentification()));

				_eventQueue.publishEvent(new StatusEvent("System is idle. ", _statusOwner));
				getEventQueue().publishEvent(new UpdatesAvailableEvent(updatesAvailable, userInitiated));

			} else {
				LOG.warn("Not checking for updates, not connected");
			}
		} catch (DesktopChannelException ex) {
			handleException(ex);
		} catch (IOException ex) {
			handleException(ex);
		}

	}

	/**
	 * Replaces the queue-polling task. Each run downloads queued files for the current session
	 * when the connection is established; the period is the bank profile's queue interval, and
	 * Timer rejects a non-positive period.
	 */
	public void scheduleQueueCheck(long delay) {
		if (_pollingTask != null) {
			_pollingTask.cancel();
		}
		_pollingTask = new TimerTask() {
			public void run() {
				try {
					LOG.debug("Checking for queued downloads");
					if (checkEstablished("checking for queued downloads")) {
						_eventQueue.publishEvent(new StatusEvent("Checking queue... ", _statusOwner));
						_channel.downloadQueuedFiles(_session);
						_eventQueue.publishEvent(new StatusEvent("System is idle. ", _statusOwner));
					}
				} catch (DesktopChannelException ex) {
					handleException(ex);
				}
			}
		};
		// Fixed-delay scheduling on the channel timer, so polling never overlaps other channel
		// tasks.
		_connectionThread.schedule(_pollingTask, delay, getPreferences().getBankProfile().getCheckQueueInterval());
	}

	public synchronized void cancelSynchronization() {
		if (_synchronizationTask != null) {
			_synchronizationTask.cancel();
		}
	}

	/**
	 * Replaces the periodic sync task; a bank profile interval of zero or less turns periodic sync
	 * off. Each run only queues a synchronize on the channel timer, so the general timer is not
	 * blocked by network calls.
	 */
	public synchronized void scheduleSynchronization() {
		if (_synchronizationTask != null) {
			_synchronizationTask.cancel();
		}

		long interval = getPreferences().getBankProfile().getSynchronizeInterval();

		if (interval > 0) {
			_synchronizationTask = new TimerTask() {
				public void run() {
					LOG.info("Performing periodic synchronization");
					try {
						synchronize(null, false);
					} catch (Throwable e) {
						handleException(e);
					}
				}
			};
			// Used as both the first delay and the repeat period: with 3600000 ms, the first sync
			// comes an hour after scheduling.
			_timer.schedule(_synchronizationTask, interval, interval);
		} else {
			LOG.info("Not scheduling sync, bank no want it no mo");
		}
	}

	/**
	 * Checks run in this order, so a client that is disconnected and also not authenticated logs
	 * only the disconnected message.
	 */
	private boolean checkEstablished(String action) {
		// VERIFY CONNECTION ESTABLISHED
		boolean established = false;
		if (!_connected) {
			LOG.warn("Not " + action + ", disconnected");
		} else if (_connecting) {
			LOG.warn("Not " + action + ", connecting");
		} else if (!_authenticated) {
			LOG.warn("Not " + action + ", not authenticated");
		} else {
			established = true;
		}
		return established;
	}

	/**
	 * Applies a server profile: resets plugin scheduling, stores the bank profile, optionally
	 * saves preferences and installs certificates, repoints the channel, then rebuilds every
	 * service table and publishes load events. Any exception is reported as an authorization error
	 * and stops the rest of the load. It is synchronized so the copying getters never see partial
	 * tables.
	 */
	private synchronized void loadProfile(DesktopProfile profile, boolean saveConfiguration) {
		try {

			// On the first call only the task list is created; later calls cancel every plugin
			// task and the old timer.
			if (_pluginTimerTasks == null) {
				_pluginTimerTasks = new ArrayList();
			} else {
				for (Iterator iterator = _pluginTimerTasks.iterator(); iterator.hasNext();) {
					TimerTask pluginTask = (TimerTask) iterator.next();
					pluginTask.cancel();
				}

				_pluginTimerTasks.clear();
				// A cancelled Timer rejects new tasks, so a fresh plugin timer is made for the
				// services loaded below.
				_pluginTimer.cancel();
				_pluginTimer = new Timer("DesktopClientPluginTimer");
			}

			_principalId = profile.getPrincipalId();

			getPreferences().setProperty("bankProfile", profile.getBankProfile());

			// Saves preferences and installs SSL certificates taken from the profile's cacerts
			// keystore bytes only when the caller asks for it.
			if (saveConfiguration) {
				getPreferencesManager().save();
				getCertificateManager().installCertificates(CertificateManager.extractSSLCertificates(new ByteArrayInputStream(profile.getCacertsKeystore())));
			}

			// From here on channel calls go to the server URL named in the bank profile.
			_channel.setUrl(profile.getBankProfile().getServerURL() + "/desktopchannel");

			setMarketingURL(getPreferences().getBankProfile().getMarketingURL(), getPreferences().getBankProfile().getMarketingURLCertificateHashes());

			LOG.info("URL: " + profile.getBankProfile().getServerURL());
			LOG.debug("Polling interval: " + profile.getBankProfile().getCheckQueueInterval());

			_eventQueue.publishEvent(new StatusEvent("Loading download services...", _statusOwner));
			setDownloadServices(profile.getDownloadServices());
			_eventQueue.publishEvent(new StatusEvent("Loading import services...", _statusOwner));
			setDataImportServices(profile.getDataImportServices());
			_eventQueue.publishEvent(new StatusEvent("Loading SFT services...", _statusOwner));
			setSftSendServices(profile.getSftSendServices());
			setSftReceiveServices(profile.getSftReceiveServices());
			// Contacts and the SHARE listener are replaced only when the profile lists contacts;
			// an empty or missing list keeps the previous contacts.
			if (profile.getContacts() != null && profile.getContacts().size() > 0) {
				this._contacts = new ArrayList();
				for (Iterator iterator = profile.getContacts().iterator(); iterator.hasNext();) {
					Map contact = (Map) iterator.next();
					this._contacts.add(new DesktopContact(contact));
				}
				DownloadListener listener = new ShareDownloadListener(this, "Share");
				getDownloadManager().addDownloadListener("SHARE", listener);
				_eventQueue.publishEvent(new LoadContactsEvent(_contacts));
			}

			if (profile.getWebServices() != null && profile.getWebServices().size() > 0) {
				List webServices = new ArrayList();
				for (Iterator iterator = profile.getWebServices().iterator(); iterator.hasNext();) {
					Map webService = (Map) iterator.next();
					webServices.add(new DesktopWebService(webService));
				}
				_eventQueue.publishEvent(new StatusEvent("Loading web services...", _statusOwner));
				_eventQueue.publishEvent(new LoadWebServicesEvent(new ArrayList(webServices)));
			}
			// The application map is rebuilt from the profile, or reset to empty when the profile
			// lists none.
			if (profile.getWebApplications() != null && profile.getWebApplications().size() > 0) {
				List webApplications = new ArrayList();
				for (Iterator iterator = profile.getWebApplications().iterator(); iterator.hasNext();) {
					Map webapp = (Map) iterator.next();
					webApplications.add(new DesktopWebApplication(webapp));
				}
				_eventQueue.publishEvent(new StatusEvent("Loading web destinations...", _statusOwner));
				setApplicationScrapers(webApplications);
				_eventQueue.publishEvent(new LoadWebApplicationsEvent(new ArrayList(webApplications)));
			} else {
				// An empty map is still needed so the OLM entry below can be added.
				_applicationIdToWebApplication = new HashMap<String,DesktopWebApplication>();
			}
			// Added after the map is rebuilt, so OLM_SERVICE is present on every profile load and
			// replaces any profile entry with that id.
			String id = "OLM_SERVICE";
			DesktopWebApplication olmWebApplication = new DesktopWebApplication(id, "OLM", profile.getOlmWebApplication(), null, null, null,
					profile.getOlmWebApplicationCertificate(), null);
			_applicationIdToWebApplication.put(id, olmWebApplication);

			if (profile.getPublicUrls() != null) {
				List<DesktopPublicURL> publicUrls = new ArrayList<DesktopPublicURL>();
				for (Iterator iterator = profile.getPublicUrls().iterator(); iterator.hasNext();) {
					Map publicUrlMap = (Map) iterator.next();

					publicUrls.add(new DesktopPublicURL(publicUrlMap));
				}
				// The field keeps a de-duplicated set, while the profile and the event keep the
				// list order and duplicates.
				this._publicUrls = new HashSet<DesktopPublicURL>(publicUrls);
				
				profile.setPublicUrls(publicUrls);
				_eventQueue.publishEvent(new StatusEvent("Loading web links...", _statusOwner));
				_eventQueue.publishEvent(new LoadWebLinksEvent(new ArrayList<DesktopPublicURL>(profile.getPublicUrls())));

			}

		} catch (Exception e) {
			handleException(new Exception("Error during authorization: " + e.getMessage(), e));
		}
	}

	/**
	 * Indexes applications by id, so a later duplicate id replaces an earlier one; an entry that
	 * fails the cast is logged and skipped.
	 */
	private void setApplicationScrapers(Collection applications) {
		_applicationIdToWebApplication = new HashMap<String, DesktopWebApplication>();
		if (applications != null) {
			for (Iterator iterator = applications.iterator(); iterator.hasNext();) {
				try {
					DesktopWebApplication webapp = (DesktopWebApplication) iterator.next();
					_applicationIdToWebApplication.put(webapp.getId(), webapp);
				} catch (Exception ex) {
					LOG.error("Error in loading ApplicationScraper: " + ex.getMessage(), ex);
				}
			}

		}
	}

	/**
	 * Removes the listeners of the previous download services, then installs one listener per
	 * service: a plugin script listener if it loads, otherwise the default DownloadListener.
	 * Stored download settings are kept, and defaults are created only for services without any.
	 * The load event is published only when the profile lists services.
	 */
	private void setDownloadServices(Collection services) {
		try {

			// Old services are taken off the download manager by id so services dropped by the
			// server no longer receive files.
			if (_serviceIdToDownloadService != null) {
				for (Iterator iterator = _serviceIdToDownloadService.keySet().iterator(); iterator.hasNext();) {
					String serviceId = (String) iterator.next();
					LOG.debug("Uninstalling Service: " + serviceId);
					_downloadManager.removeDownloadListener(serviceId);
				}
			}
			_serviceIdToDownloadService = new HashMap();

			if (services != null) {
				for (Iterator iterator = services.iterator(); iterator.hasNext();) {
					DownloadService service = (DownloadService) iterator.next();
					String id = service.getServiceId();
					LOG.debug("Installing Download Service = [id :" + id + " name:" + service.getServiceName() + "] ");
					_serviceIdToDownloadService.put(id, service);
					// Settings key (id, null, null); defaults take the bank's file name, extension
					// and editability and are marked as set from the bank.
					SettingsKeyVO key = new SettingsKeyVO(id, null, null);
					DownloadSettingsVO params = (DownloadSettingsVO) getPreferences().getDownloadSettings().get(key);
					if (params == null) {
						params = new DownloadSettingsVO();
						params.setPath(this.getPreferences().getDefaultSaveDirectory());
						params.setOverwrite(false);
						params.setFileName(service.getDefaultFileName());
						params.setFileExtension(service.getDefaultFileExtension());
						params.setFileExtensionEditable(service.isExtensionEditable());
						params.setSetFromBank(true);
						getPreferences().getDownloadSettings().put(key, params);
					}

					DownloadEventListener listener = null;

					// A script plugin that fails to load or instantiate is logged, and the service
					// falls back to the default listener.
					if (service.getPluginScript() != null) {
						try {
							Class pluginClass = ScriptUtils.loadPlugin(service.getPluginScript());
							listener = (DownloadEventListener) pluginClass.newInstance();
							if (DownloadEventListenerPlugin.class.isAssignableFrom(listener.getClass())) {
								((DownloadEventListenerPlugin) listener).initialize(this, service);
							}
						} catch (Exception ex) {
							LOG.error("Error loading download listener, using default: " + ex.getMessage(), ex);

						}
					}

					if (listener == null) {
						listener = new DownloadListener(this, service);
					}

					_downloadManager.addDownloadListener(id, listener);
				}

				// The event carries a copy of the services, so listeners do not share this map.
				_eventQueue.publishEvent(new LoadDownloadServicesEvent(new HashSet(_serviceIdToDownloadService.values())));
			}
		} catch (Exception e) {
			LOG.error("Error Processing Distribution Services...", e);
			handleException(new Exception("Error Processing Distribution Services: " + e.getMessage(), e));
		}
	}

	/**
	 * Rebuilds the data import table; services get no download listener. A service whose plugin is
	 * a ScheduledPlugin gets its task on the plugin timer. An exception from one service's plugin
	 * stops the loop, so later services are left out.
	 */
	private void setDataImportServices(Collection services) {
		try {

			_serviceIdToDataImportService = new HashMap();

			if (services != null) {
				for (Iterator iterator = services.iterator(); iterator.hasNext();) {
					DataImportService service = (DataImportService) iterator.next();
					String id = service.getServiceId();
					String name = service.getServiceName();
					LOG.debug("Installing Data Import Service = [id :" + id + " name:" + name + "] ");
					_serviceIdToDataImportService.put(id, service);
					Object plugin = null;
					if (service.getPluginScript() != null) {
						Class pluginClass = ScriptUtils.loadPlugin(service.getPluginScript());
						plugin = pluginClass.newInstance();
					} else if (service.getUploadPluginClassName() != null) {
						plugin = Class.forName(service.getUploadPluginClassName()).newInstance();
					}

					// With no start time the task runs once after the interval; with a start time
					// it repeats every interval from then. Example: interval 60000 and no start
					// time gives a single run 60 s later.
					if (plugin instanceof ScheduledPlugin) {
						ScheduledPlugin scheduledPlugin = (ScheduledPlugin) plugin;
						TimerTask pluginTask = scheduledPlugin.getScheduledTask(this, new SettingsKeyVO("DATAIMPORT", id, id));
						if (pluginTask != null) {
							_pluginTimerTasks.add(pluginTask);
							Date startTime = scheduledPlugin.getStartTime();
							if (startTime == null) {
								_pluginTimer.schedule(pluginTask, scheduledPlugin.getScheduledTaskInterval());
							} else {
								_pluginTimer.schedule(pluginTask, startTime, scheduledPlugin.getScheduledTaskInterval());
							}
						}
					}
				}

			}

			// Published even when the profile has no import services, so listeners receive the
			// empty set.
			_eventQueue.publishEvent(new LoadDataImportServicesEvent(new HashSet(_serviceIdToDataImportService.values())));

		} catch (Exception e) {
			LOG.error("Error Processing Data Import Services...", e);
			handleException(new Exception("Error Processing Data Import Services: " + e.getMessage(), e));
		}
	}

	/**
	 * Same pattern as the data import loader, keyed by SFTSEND settings: plugins come from a
	 * script or a class name, and ScheduledPlugin tasks go on the plugin timer. Unlike the
	 * download loaders, no listeners are removed or added.
	 */
	private void setSftSendServices(Collection services) {
		try {

			_sftSendDataTypeToService = new HashMap();

			if (services != null) {
				for (Iterator iterator = services.iterator(); iterator.hasNext();) {
					SFTSendService service = (SFTSendService) iterator.next();
					String id = service.getServiceId();
					String name = service.getServiceName();
					LOG.debug("Installing SFT Send Service = [id :" + id + " name:" + name + "] ");
					_sftSendDataTypeToService.put(id, service);
					Object plugin = null;
					if (service.getPluginScript() != null) {
						Class pluginClass = ScriptUtils.loadPlugin(service.getPluginScript());
						plugin = pluginClass.newInstance();
					} else if (service.getUploadPluginClassName() != null) {
						plugin = Class.forName(service.getUploadPluginClassName()).newInstance();
					}

					if (plugin instanceof ScheduledPlugin) {
						ScheduledPlugin scheduledPlugin = (ScheduledPlugin) plugin;
						TimerTask pluginTask = scheduledPlugin.getScheduledTask(this, new SettingsKeyVO("SFTSEND", id, id));
						if (pluginTask != null) {
							_pluginTimerTasks.add(pluginTask);
							Date startTime = scheduledPlugin.getStartTime();
							if (startTime == null) {
								_pluginTimer.schedule(pluginTask, scheduledPlugin.getScheduledTaskInterval());
							} else {
								_pluginTimer.schedule(pluginTask, startTime, scheduledPlugin.getScheduledTaskInterval());
							}
						}
					}
				}
			}

			_eventQueue.publishEvent(new LoadSFTSendDataTypesEvent(new HashSet(_sftSendDataTypeToService.values())));

		} catch (Exception e) {
			LOG.error("Error Processing SFT Send Services...", e);
			handleException(new Exception("Error Processing SFT Send Services: " + e.getMessage(), e));
		}
	}

	/**
	 * Same removal and reinstall pattern as download services, but listeners are keyed by SFT
	 * receive service id and fall back to SFTReceiveListener.
	 */
	private void setSftReceiveServices(Collection services) {
		try {
			if (_sftReceiveDataTypeToService != null) {
				for (Iterator iterator = _sftReceiveDataTypeToService.keySet().iterator(); iterator.hasNext();) {
					String dataType = (String) iterator.next();
					LOG.debug("Uninstalling SFT Receive data type: " + dataType);
					_downloadManager.removeDownloadListener(dataType);
				}
			}
			_sftReceiveDataTypeToService = new HashMap();

			if (services != null) {
				for (Iterator iterator = services.iterator(); iterator.hasNext();) {
					SFTReceiveService service = (SFTReceiveService) iterator.next();
					String id = service.getServiceId();
					String name = service.getServiceName();
					LOG.debug("Install SFT Receive Service = [id :" + id + " name:" + name + "] ");
					_sftReceiveDataTypeToService.put(id, service);
					// Defaults here are user-owned rather than bank-set: empty file name, no
					// extension, editable extension.
					SettingsKeyVO key = new SettingsKeyVO("SFTRECEIVE", id, null);
					DownloadSettingsVO params = (DownloadSettingsVO) getPreferences().getDownloadSettings().get(key);
					if (params == null) {
						params = new DownloadSettingsVO();
						params.setPath(this.getPreferences().getDefaultSaveDirectory());
						params.setOverwrite(false);
						params.setFileName("");
						params.setFileExtension(null);
						params.setFileExtensionEditable(true);
						params.setSetFromBank(false);
						getPreferences().getDownloadSettings().put(key, params);
					}

					DownloadEventListener listener = null;

					if (service.getPluginScript() != null) {
						try {
							Class pluginClass = ScriptUtils.loadPlugin(service.getPluginScript());
							listener = (DownloadEventListener) pluginClass.newInstance();
							if (SFTReceiveEventListenerPlugin.class.isAssignableFrom(listener.getClass())) {
								((SFTReceiveEventListenerPlugin) listener).initialize(this, service);
							}
						} catch (Exception ex) {
							LOG.error("Error loading SFT receive listener, using default: " + ex.getMessage(), ex);

						}
					}

					if (listener == null) {
						listener = new SFTReceiveListener(this, id, name);
					}

					_downloadManager.addDownloadListener(id, listener);
				}

			}

			_eventQueue.publishEvent(new LoadSFTReceiveDataTypesEvent(new HashSet(_sftReceiveDataTypeToService.values())));

		} catch (Exception e) {
			LOG.error("Error Processing SFT Receive Services...", e);
			handleException(new Exception("Error Processing SFT Receive Services: " + e.getMessage(), e));
		}
	}

	/**
	 * Builds an audit event from tags in the downloaded XML. The timestamp is local receipt time,
	 * and the server timestamp is kept as extra information.
	 */
	private void processAudit(String s) {
		AuditEvent auditEvent = new AuditEvent();
		// Integer.parseInt throws NumberFormatException when the type tag is missing or not
		// numeric, and that exception reaches the download listener that called this method.
		auditEvent.setType(Integer.parseInt(XMLUtil.getXmlValue("type", s)));
		auditEvent.setTimestamp(System.currentTimeMillis());
		auditEvent.setService(XMLUtil.getXmlValue("service", s));
		auditEvent.setAction(XMLUtil.getXmlValue("action", s));
		auditEvent.setFileName(XMLUtil.getXmlValue("fileName", s));
		auditEvent.setDataType(XMLUtil.getXmlValue("fileType", s));
		auditEvent.addExtraInformation("File Size", XMLUtil.getXmlValue("fileSize", s));
		auditEvent.addExtraInformation("Server Timestamp", XMLUtil.getXmlValue("timestamp", s));
		auditEvent.addExtraInformation("Transaction ID", XMLUtil.getXmlValue("txnid", s));
		auditEvent.setDetails(XMLUtil.getXmlValue("details", s));

		this._eventQueue.publishEvent(auditEvent);
	}

	/**
	 * Deletes only the direct entries of the spool directory; listFiles returns null when the
	 * directory does not exist, and a failed delete, such as a non-empty subdirectory, is logged
	 * and skipped.
	 */
	private void purgeDownloadDir() {
		LOG.debug("Purging download spool directory");
		try {
			File[] files = getDownloadSpoolDirectory().listFiles();

			if (files != null) {
				for (int index = 0; index < files.length; index++) {
					if (!files[index].delete())
						LOG.warn("Unable to delete unfinished download: " + files[index].getAbsolutePath());
				}
			}

		} catch (Exception ex) {
			LOG.error("Error removing unfinished downloads from download spool directory:" + ex.getMessage(), ex);
		}
	}

	/**
	 * Picks the first descriptor entry that targets this installation's media set and passes the
	 * version window in checkVersion; no entries, no match or an unreadable install config all
	 * give null.
	 */
	private UpdateDescriptorEntry getPossibleUpdateEntry(UpdateDescriptorImpl descriptor) {
		UpdateDescriptorEntry[] entries = descriptor.getEntries();
		if (entries == null)
			return null;
		try {
			// The media set id and the current application version come from the installed
			// i4jparams.conf, not from the running code.
			InstallerConfig installerconfig = InstallerConfig.getGeneralConfigFromFile(new File(FileSystemManager.getFileSystem().getInstall4jDir(), "i4jparams.conf"));

			String mediaSetId = installerconfig.getMediaSetId();
			String version = installerconfig.getApplicationVersion();

			for (int index = 0; index < entries.length; index++) {
				UpdateDescriptorEntry candidate = entries[index];
				if (candidate.getTargetMediaFileId().equals(mediaSetId)) {
					if (checkVersion(version, candidate))
						return candidate;
				}
			}

		} catch (IOException e) {
			LOG.error("Error in parsing update entry:" + e.getMessage(), e);
		}

		return null;
	}

	/**
	 * An entry qualifies when the current version lies within its optional min and max bounds and
	 * its new version is strictly higher. With current 5.2, min 5.0, max 5.9 and new 6.0 it
	 * qualifies; with current 4.9 the min bound rejects it, and a blank bound is ignored.
	 */
	private boolean checkVersion(String version, UpdateDescriptorEntry updateDescriptorEntry) {
		String minUpdateVersion = updateDescriptorEntry.getUpdatableVersionMin().trim();
		if (minUpdateVersion.length() > 0) {
			if (compareVersions(minUpdateVersion, version) > 0) {
				return false;
			}
		}

		String maxUpdateVersion = updateDescriptorEntry.getUpdatableVersionMax().trim();
		if (maxUpdateVersion.length() > 0) {
			if (compareVersions(maxUpdateVersion, version) < 0) {
				return false;
			}
		}
		// An entry offering the current version itself is not an update.
		if (compareVersions(updateDescriptorEntry.getNewVersion(), version) > 0)
			return true;
		return false;
	}

	/**
	 * Compares dotted versions part by part, padding the shorter one with 0: 1.10 against 1.9 is
	 * positive since 10 > 9, and 1.0 equals 1.
	 */
	private static int compareVersions(String a, String b) {
		String[] pa = a.trim().split("\\.");
		String[] pb = b.trim().split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			String sa = i < pa.length ? pa[i] : "0";
			String sb = i < pb.length ? pb[i] : "0";
			int c;
			try {
				c = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
			} catch (NumberFormatException ex) {
				// If either part is not numeric the pair is compared as strings, so 2a against 10
				// is positive because '2' sorts after '1'.
				c = sa.compareTo(sb);
			}
			if (c != 0)
				return c;
		}
		return 0;
	}

	private void handleException(Throwable ex) {
		handleException(ex, false);
	}

	/**
	 * Central error path. Channel errors get a branded message; connection errors and invalid
	 * sessions reconnect without an error event, while other codes publish an ErrorEvent. A live
	 * connection is torn down as a system disconnect. Any other Throwable is logged and published
	 * as an ErrorEvent.
	 */
	private void handleException(Throwable ex, final boolean isSystemReconnect) {

		if (ex instanceof DesktopChannelException) {
			DesktopChannelException dcex = (DesktopChannelException) ex;
			String messageCode = dcex.getMessageCode();
			String message = _brandingManager.getMessage("Error." + messageCode, null);

			LOG.error("Desktop Channel Exception: " + messageCode + ": " + message, ex);
			boolean reconnect = false;
			// AUTHENTICATION_ALREADY_CONNECTED counts as recoverable only during a system
			// reconnect, where the server may still hold the dropped session.
			if (messageCode.equals("CONNECTION_ERROR")) {
				reconnect = true;
			} else if (messageCode.equals("INVALID_SESSION")) {
				reconnect = true;
			} else if (isSystemReconnect && messageCode.equals("AUTHENTICATION_ALREADY_CONNECTED")) {
				reconnect = true;
			} else {
				_eventQueue.publishEvent(new ErrorEvent(message, ex));
			}

			// Passing true records the audit as a disconnect caused by a connection problem.
			if (_connected) {
				runDisconnect(true);
			}

			// A reconnect is scheduled only when the preference allows it and no countdown is
			// already running, so repeated errors do not stack countdowns.
			if (reconnect && getPreferences().reconnectDroppedSession() && (_reconnectTask == null)) {
				LOG.info("Scheduling reconnect in 60 seconds");
				// Countdown on the channel timer, run every second: the first run at 1 s shows 60
				// seconds, and the 61st run, about 61 s in, queues doConnect(true), cancels itself
				// and clears the field so a later error can schedule again.
				_reconnectTask = new TimerTask() {
					private long _seconds = 60;

					public void run() {

						// _seconds belongs to this task instance, so each new countdown starts
						// again from 60.
						if (_seconds > 0) {
							_eventQueue.publishEvent(new StatusEvent("Reconnecting in " + _seconds + " seconds...", _statusOwner));
							--_seconds;

						} else {
							LOG.info("Doing delayed reconnect");
							doConnect(true);
							super.cancel();
							_reconnectTask = null;
						}

					}
				};
				// Runs on the channel timer, so the countdown waits behind any channel task
				// already in progress.
				_connectionThread.schedule(_reconnectTask, 1000, 1000);

			}
		} else {
			// Non-channel errors never trigger a disconnect or reconnect here.
			LOG.error(ex.getMessage(), ex);
			_eventQueue.publishEvent(new ErrorEvent(ex.getMessage(), ex));
		}
	}

}
