/*
 * Reads component versions from JAR manifests, finds the file a loaded class came from, and
 * downloads and installs application updates. The channel reports pending updates through
 * onUpdatesNeededStatusChange, which stores the list, session id and prompt flag under the
 * instance lock. Then either a background task (when no prompt is expected) or updateApplication
 * (in the foreground, with a progress dialog) takes that pending state and clears it before
 * calling doUpdates. doUpdates downloads each component into a staging directory, copies the
 * staged files into a new library directory, publishes install events and remembers each installed
 * version so it is not fetched again. The staging directory is deleted at construction and after
 * every doUpdates run.
 */
package com.obs.desktopclient.core.update;

import com.obs.channels.desktop.client.DesktopChannelListener;
import com.obs.channels.desktop.data.ApplicationUpdate;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.desktopclient.DesktopClientFrame;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.audit.AuditEvent;
import com.obs.desktopclient.core.event.ComponentInstallEvent;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.dialog.ProgressDialog;
import com.obs.desktopclient.utils.AESGCMUtils;
import com.obs.desktopclient.utils.Environment;
import com.obs.desktopclient.utils.WrapperUtils;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Implements the channel listener so the channel can report needed updates; the file transfer
 * callbacks below do nothing.
 */
public class UpdateManager implements DesktopChannelListener {

	/**
	 * Parses the Component-Version of dclient2.jar as a double, so a missing manifest or attribute
	 * yields 0.0 and a non-numeric value throws NumberFormatException.
	 */
	public static double getVersion() throws IOException  {
		return Double.valueOf(getComponentVersion(FileSystemManager.getFileSystem().getComponentFile("dclient2.jar")));
	}

	/**
	 * Maps each component file name to its manifest version string; two files with the same name
	 * keep only the last version read.
	 */
	public static Map getComponentVersions() throws IOException {
		Collection<File> components = FileSystemManager.getFileSystem().getComponentFiles();
		Map<String, String> versions = new HashMap<String, String>();
		for (File f : components) {
			versions.put(f.getName(), String.valueOf(UpdateManager.getComponentVersion(f)));
		}

		return versions;
	}

	/**
	 * Falls back to "0" when the JAR has no manifest or no Component-Version attribute; the stream
	 * is closed in finally even when reading throws.
	 */
	public static String getComponentVersion(File component) throws IOException {
		String version = "0";
		JarInputStream componentJar = null;
		try {
			componentJar = getComponentJar(component);
			if (componentJar.getManifest() != null) {
				Attributes jarAttributes = componentJar.getManifest().getMainAttributes();
				String componentVersion = jarAttributes.getValue("Component-Version");
				version = (componentVersion == null ? "0" : componentVersion);
			}
		} finally {
			if (componentJar != null)
				componentJar.close();
		}

		return version;
	}

	/**
	 * Returns an open stream that the caller must close. dclient2.jar, BRANDING.zip and names
	 * starting with BRANDING_ are read through a decrypting cipher stream; any other file is read
	 * as a plain JAR, and both paths ask JarInputStream to verify signatures.
	 */
	public static JarInputStream getComponentJar(File jarFile) throws IOException
	{
		JarInputStream library = null;
		if ("dclient2.jar".equals(jarFile.getName()) ||
				"BRANDING.zip".equals(jarFile.getName()) ||
				jarFile.getName().startsWith("BRANDING_")) {
			//Client JAR, encrypted
			FileInputStream in = null;
			try {
				in = new FileInputStream(jarFile);
				library = new JarInputStream(new CipherInputStream(in,
						AESGCMUtils.getCipher(AESGCMUtils.JAR_SEED, Cipher.DECRYPT_MODE)), true);
			} catch (Exception e) {
				// The caller never receives the stream on failure, so it is closed here; the cause
				// is rethrown as an IOException carrying only its message.
				if (in != null) {
					try {
						in.close();
					} catch (IOException e2) {
					}
				}

				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
		} else {
			library = new JarInputStream(new FileInputStream(jarFile), true);
		}
		return library;
	}

	/**
	 * Finds the file a class was loaded from: first through the JAR connection, then by parsing
	 * the resource URL text; returns null when the class file resource is not found.
	 */
	public static File getLoadedComponentLocation(Class cls) throws IOException {
		// Try the easy way first
		String name = cls.getName();
		int lastDot = name.lastIndexOf(".");
		if (lastDot != -1)
			name = name.substring(lastDot + 1);
		// The resource is looked up by simple name relative to the class's own package, so a
		// nested class resolves as Outer$Inner.class.
		URL url = cls.getResource(name + ".class");

		if (url == null) {
			return null;
		}
		JarFile jf = null;
		try {
			// A class not loaded from a JAR yields a connection of another type, and the cast
			// throws; that is caught below and the URL text is parsed instead.
			jf = ((JarURLConnection) url.openConnection()).getJarFile();
			File f = new File(jf.getName());
			if (f.exists())
				return f;
		} catch (Throwable e) {
			// PASS
		} finally {
			if (jf != null) {
				try {
					jf.close();
				} catch (Throwable e2) {
				}
			}
		}
		// Fallback parse, for example "jar:file:/opt/app/lib/x.jar!/com/a/B.class" becomes
		// "/opt/app/lib/x.jar" after the prefix and everything from "!" are cut.
		name = url.toString();
		// Turns escapes such as %20 back into spaces so the path matches the file on disk; "+"
		// also becomes a space.
		name = URLDecoder.decode(name);
		if (!name.startsWith("jar:file:"))
			throw new IOException("Invalid URL: " + name);

		String location = name.substring("jar:file:".length());
		// Expects a "!" separating the JAR path from the entry; without it indexOf returns -1 and
		// substring throws.
		location = location.substring(0, location.indexOf("!"));

		// A leading double slash loses one character, so "//opt/a.jar" becomes "/opt/a.jar".
		if (location.startsWith("//")) {
			// the prefix (if present) will make this absolute
			location = location.substring(1);
		}

		return new File(location);
	}

	private static Logger LOG = new Logger(UpdateManager.class.getName());
	private DesktopClient _client;
	private File _updatesDirectory;

	/**
	 * Pending update state, written by onUpdatesNeededStatusChange and taken and cleared by
	 * whichever task claims it; all three fields are read and written only under the instance
	 * monitor.
	 */
	private String sessionId = null;
	private List<ApplicationUpdate> updatesToDownload = null;

	/**
	 * True when a foreground prompt is expected, which makes the background task leave the pending
	 * updates for updateApplication.
	 */
	private boolean willPrompt = false;


	// versions already downloaded and installed, keyed by component and version
	private final Set<ComponentVersionKey> alreadyDownloadedVersions = Collections.synchronizedSet(new HashSet<ComponentVersionKey>());

	/**
	 * Creates new instance of update manager.
	 *
	 * @param client the client
	 */
	public UpdateManager(DesktopClient client) {
		_client = client;
		File f = FileSystemManager.getFileSystem().getDataDir();
		// Staging directory under the data directory; doUpdates copies everything it contains, so
		// deleting it here keeps files left by an interrupted run out of the next library
		// directory.
		_updatesDirectory = new File(f, "updates");
		if (_updatesDirectory.exists()) {
			// Try a delete of any left over update library files
			LOG.info("Deleting update directory on startup: " + _updatesDirectory.getAbsolutePath());
			try {
				if (_updatesDirectory.isDirectory()) {
					FileUtils.deleteDirectory(_updatesDirectory);
				} else {
					_updatesDirectory.delete();
				}
			} catch (Throwable t) {
				LOG.error("Unable to delete updates directory.");
			}
		}

	}

	/**
	 * Method updateApplication.
	 *
	 * @param frame the frame
	 */
	public void updateApplication(DesktopClientFrame frame) {
		// Filled by doUpdates with the new library path and read later by the Restart button for
		// the audit entry; the reference carries the value from the worker thread to the event
		// thread.
		final AtomicReference<String> libDir = new AtomicReference<String>();
		final ProgressDialog dialog = new ProgressDialog(frame);
		dialog.getLabel().setText("Updating application...");
		dialog.setTitle("Application Update");
		dialog.setProgressWidth(500);
		// The cancel button is reused as Restart and stays disabled until the download task
		// finishes and enables it.
		dialog.getCancelButton().setText("Restart");
		dialog.getCancelButton().setVisible(true);
		dialog.getCancelButton().setEnabled(false);

		final ProgressDialog.ProgressDialogDrain drain = new ProgressDialog.ProgressDialogDrain(dialog, frame);
		dialog.getCancelButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				try {
					drain.setStatus("Disconnecting...");

					AuditEvent audit = new AuditEvent();
					audit.setAction("Disconnect");
					audit.setService("SYSTEM");
					audit.setType(0);
					audit.setDetails(_client.getPreferences().getProductName() + " disconnected");
					_client.getEventQueue().publishEvent(audit);

					audit = new AuditEvent();
					audit.setAction("Update");
					audit.setService("SYSTEM");
					audit.setType(0);
					audit.setDetails("Installed application updates and restarted");
					// "None" is recorded when no library directory was created, such as when
					// nothing was staged or the update failed early.
					if (libDir.get() == null) {
						libDir.set("None");
					}
					audit.addExtraInformation("Library version", libDir.get());
					_client.getEventQueue().publishEvent(audit);

					_client.disconnect();
				} catch (Throwable t) {
					LOG.error("Error on audit and disconnect.", t);
				} finally {

					// Restart is scheduled in finally, so it still happens if the audit or
					// disconnect throws.
					Thread t = new Thread("Restart Sleep Thread") {
						public void run() {
							try {
								// Waits one second before restarting; the thread is a daemon so it
								// does not keep the JVM alive.
								Thread.sleep(1000l);
								drain.setStatus("Restarting Application...");
							} catch (Throwable t) {
								LOG.error("Error on restart sleep.", t);
							} finally {

								SwingUtilities.invokeLater(new Runnable() {

									public void run() {
										try {
											LOG.info("Restarting application!");

											// Under the service wrapper the wrapper performs the
											// restart; otherwise an asynchronous restart is
											// launched and the process exits, even when launching
											// failed and the user was told to relaunch by hand.
											if (WrapperUtils.isWrapperActive()) {
												WrapperUtils.restart();
											} else {
												try {
													LOG.info("Executing restart command");
													Environment.restartAppAsync();
												} catch (Throwable e) {
													LOG.fatal("Error in restart: " + e.getMessage(), e);
													JOptionPane
															.showMessageDialog(
																	dialog,
																	"Unable to restart application automatically. The program will now exit, please launch the program as you normally would.",
																	_client.getPreferences().getFullName(),
																	JOptionPane.ERROR_MESSAGE);
												}

												System.exit(0);
											}
										} catch (Throwable t) {
											LOG.fatal("Error Restarting Application!", t);
											JOptionPane
													.showMessageDialog(
															dialog,
															"There was an error restarting the application. The program will now exit, please launch the program as you normally would.",
															_client.getPreferences().getFullName(),
															JOptionPane.ERROR_MESSAGE);
											System.exit(0);
										} finally {
											dialog.setVisible(false);
											dialog.dispose();
										}
									}

								});

							}
						}
					};
					t.setDaemon(true);
					t.start();

				}

			}

		});

		drain.setStatus("Updating Application...");
		drain.setIndeterminate();
		// Downloads run as channel activity, off the event thread, while the dialog is shown
		// below.
		_client.executeChannelActivity(new TimerTask() {
			public void run() {
				try {
					String curSessionId;
					List<ApplicationUpdate> updates;
					// Takes and clears the pending updates in one locked step, so the background
					// task cannot process the same list again.
					synchronized (UpdateManager.this) {
						curSessionId = sessionId;
						updates = updatesToDownload;
						// The list is null or empty when a later notification cleared it while the
						// prompt was open.
						if (updates == null || updates.size() == 0) {
							LOG.warn("Needed updates changed while update prompt was active.");
							SwingUtilities.invokeLater(new Runnable() {
								public void run() {
									JOptionPane.showMessageDialog(dialog, "The requested updates have expired or been removed.",_client.getPreferences().getFullName(), JOptionPane.WARNING_MESSAGE);
									dialog.setVisible(false);
									dialog.dispose();
								}
							});
							return;
						}
						updatesToDownload = null;
						sessionId = null;
						willPrompt = false;
					}

					doUpdates(updates, curSessionId, drain, libDir);

				} catch (Throwable t) {
					LOG.fatal("Error Downloading Updates!", t);
					drain.setStatus("Error Downloading Updates!");
				} finally {
					// Runs on every outcome, including the early return, so progress completes and
					// the Restart button becomes usable.
					drain.setProgress(1, 1);
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							dialog.getCancelButton().setEnabled(true);
						}
					});
				}
			}
		});
		dialog.setVisible(true);
	}

	/**
	 * Method doUpdates.
	 *
	 * @param updates the updates to handle
	 * @param curSessionId the current session id
	 * @param drain the progress dialog
	 * @param libDir the reference to lib directory
	 * @throws Throwable by any reason
	 */
	private void doUpdates(List<ApplicationUpdate> updates, String curSessionId, ProgressDialog.ProgressDialogDrain drain, AtomicReference<String> libDir) throws Throwable {

		// Each update is downloaded and moved into staging, and then all staged files go into one
		// new library directory; any failure ends the run, and the finally block still removes the
		// staging directory.
		try {
			for (ApplicationUpdate update : updates) {
				drain.setStatus("Downloading Update for " + update.getComponentId() + "...");
				// Skips a component whose exact version was already installed by this manager;
				// updates without a version are never skipped.
				if(update.getUpdateVersion() != null && alreadyDownloadedVersions.contains(new ComponentVersionKey(update.getComponentId(), update.getUpdateVersion()))) {
					LOG.info("Skipping download of update for " + update.getComponentId() + ", we have already downloaded the update to version " + update.getUpdateVersion());
					continue;
				}

				File updateFile = null;
				try {
					LOG.debug("Request application update: " + update.getComponentId());
					updateFile = _client.getChannel().downloadComponent(curSessionId, update);
				} catch (Throwable ex) {
					LOG.error("Error downloading update file: " + ex.getMessage(), ex);
					throw ex;
				}
				LOG.info("Handle component update for " + update.getComponentId() + ", restart requred is " + update.isRestartRequired() + ", update file " + updateFile.getAbsolutePath());
				// The component id becomes a file name, so an id like "../dclient2.jar", whose
				// canonical parent is the data directory rather than the staging directory, is
				// rejected with an IOException.
				File updatesLibrary = new File(_updatesDirectory, update.getComponentId());
				if (!isDirectChild(_updatesDirectory, updatesLibrary)) {
					LOG.error("Invalid component id for update: " + update.getComponentId());
					throw new IOException("Invalid component id: " + update.getComponentId());
				}

				// Created lazily, because the constructor and the previous run's finally block
				// delete it.
				if (!_updatesDirectory.exists()) {
					if (!_updatesDirectory.mkdirs())
						throw new IOException("Unable to create directory: " + _updatesDirectory.getAbsolutePath());
				}

				// An old staged file for the same component is removed first so the rename or copy
				// does not meet an existing file.
				if (updatesLibrary.exists()) {
					if (!updatesLibrary.delete()) {
						LOG.error("Could not delete existing library file: " + updatesLibrary.getAbsolutePath());
						throw new IOException("Unable to delete file: " + updatesLibrary.getAbsolutePath());
					}
				}
				LOG.debug("Saving component update to " + updatesLibrary.getAbsolutePath());
				if (!updateFile.renameTo(updatesLibrary)) {
					// rename fail may not be an error. It could be that we have the file
					// on a different drive or partition. We can still copy the contents.
					try {
						FileUtils.copyFile(updateFile, updatesLibrary);
					} catch (Throwable t) {
						LOG.error("Could not save library file: " + updateFile.getAbsolutePath() + " to destination " + updatesLibrary.getAbsolutePath(), t);
						throw t;
					}
				}
			}

			drain.setStatus("Finishing Downloads...");
			LOG.info("Updating application...");

			LOG.info("Using updated libraries in " + _updatesDirectory.getAbsolutePath());
			// Lists every staged file, not only this run's; the result is null when the directory
			// was never created, for example when every update was skipped.
			File[] updatedLibraries = _updatesDirectory.listFiles();

			// Copy new library files into app
			if (updatedLibraries != null && updatedLibraries.length != 0) {

				File newLibDirectory = null;
				try {
					// Each run with staged files gets a fresh library directory, whose path goes
					// to the caller through libDir.
					newLibDirectory = FileSystemManager.getFileSystem().addLibraryDirectory();
				} catch (IOException e) {
					LOG.fatal("Error creating new library dir.", e);
					throw e;
				}

				LOG.info("New library directory: " + newLibDirectory.getAbsolutePath());
				libDir.set(newLibDirectory.getAbsolutePath());

				// Contains all the files in the current update. On a bad
				// update, these
				// are the files that need to be deleted.
				List<File> files = new ArrayList<File>();

				// Each target is added to the list before copying so that a partly written file is
				// removed too; only the files are deleted, the new directory stays.
				for (int i = 0; i < updatedLibraries.length; i++) {
					File target = new File(newLibDirectory, updatedLibraries[i].getName());
					files.add(target);
					try {
						FileUtils.copyFile(updatedLibraries[i], target);
						// The staged copy is dropped once copied; if this delete fails, the
						// finally block removes the directory anyway.
						updatedLibraries[i].delete();
					} catch (Throwable e) {
						LOG.error("Error copying updated library from " + updatedLibraries[i].getAbsolutePath() + " to "
								+ target.getAbsolutePath());
						for (File f : files) {
							try {
								f.delete();
							} catch (Throwable t) {
								LOG.error("Error on bad update cleanup", t);
							}
						}
						throw e;
					}
				}
			} else {
				LOG.info("No updates found in " + _updatesDirectory.getAbsolutePath());
			}

			// Install events and version records come only after every copy succeeded, and include
			// updates that were skipped as already installed.
			for (ApplicationUpdate update : updates) {
				_client.getEventQueue().publishEvent(new ComponentInstallEvent(update.getComponentId()));
				if(update.getUpdateVersion() != null) {
					alreadyDownloadedVersions.add(new ComponentVersionKey(update.getComponentId(), update.getUpdateVersion()));
				}
			}

			drain.setStatus("Updates Downloaded.");
			LOG.info("Updates Downloaded.");


		} finally {
			// try to clean up the update directory, even if we throw from this method.
			try {
				// Runs even when an exception is propagating, so a failed update is downloaded
				// again from scratch next time.
				if (_updatesDirectory.exists()) {
					// Try a delete of any left over update library files
					LOG.info("Deleting update directory on after update: " + _updatesDirectory.getAbsolutePath());
					if (_updatesDirectory.isDirectory()) {
						FileUtils.deleteDirectory(_updatesDirectory);
					} else {
						_updatesDirectory.delete();
					}
				}
			} catch (Throwable t) {
				LOG.error("Unable to delete updates directory.");
			}
		}

	}

	/**
	 * Compares canonical paths so that ".", ".." and symbolic links are resolved before checking
	 * the parent; canonicalisation itself may throw IOException.
	 */
	private static boolean isDirectChild(File directory, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(directory.getCanonicalFile());
	}

	/**
	 * @see com.obs.channels.desktop.client.DesktopChannelListener#onFileDownloadStart
	 */
	public void onFileDownloadStart(FileDownload file) throws Exception {
		// PASS
	}

	/**
	 * @see com.obs.channels.desktop.client.DesktopChannelListener#onFileDownloadProgress
	 */
	public void onFileDownloadProgress(FileDownload file, long progress) throws Exception {
		// PASS
	}

	/**
	 * @see com.obs.channels.desktop.client.DesktopChannelListener#onFileDownloadComplete
	 */
	public void onFileDownloadComplete(FileDownload file) throws Exception {
		// PASS
	}

	/**
	 * @see com.obs.channels.desktop.client.DesktopChannelListener#onFileDownloadFailure
	 */
	public void onFileDownloadFailure(FileDownload file) throws Exception {
		// PASS
	}

	/**
	 * @see com.obs.channels.desktop.client.DesktopChannelListener#onFileUploadStart
	 */
	public void onFileUploadStart(FileUpload file) throws Exception {
		// PASS
	}

	/**
	 * @see com.obs.channels.desktop.client.DesktopChannelListener#onFileUploadProgress
	 */
	public void onFileUploadProgress(FileUpload file, long progress, long total) throws Exception {
		// PASS
	}

	/**
	 * @see com.obs.channels.desktop.client.DesktopChannelListener#onFileUploadComplete
	 */
	public void onFileUploadComplete(FileUpload file) throws Exception {
		// PASS
	}

	/**
	 * @see com.obs.channels.desktop.client.DesktopChannelListener#onUpdatesNeededStatusChange
	 */
	public void onUpdatesNeededStatusChange(final List<ApplicationUpdate> updatesParam, String sessionIdParam, boolean willPromptParam) throws Exception {
		// A null or empty list clears any pending state, which makes a waiting foreground or
		// background task find nothing to do.
		if (updatesParam != null && updatesParam.size() > 0) {
			synchronized (this) {
				updatesToDownload = updatesParam;
				sessionId = sessionIdParam;
				willPrompt = willPromptParam;
			}
		} else {
			synchronized (this) {
				updatesToDownload = null;
				sessionId = null;
				willPrompt = false;
			}
		}

		// A background task is queued on every notification; it rereads the shared state when it
		// runs, so it acts on whatever is pending by then.
		_client.executeChannelActivity(new TimerTask() {
			public void run() {
				String curSessionId;
				List<ApplicationUpdate> updates;
				synchronized (UpdateManager.this) {
					curSessionId = sessionId;
					updates = updatesToDownload;
					boolean curWillPrompt = willPrompt;
					// A foreground prompt is expected, so the pending updates stay in place for
					// updateApplication to claim.
					if (curWillPrompt) {
						LOG.warn("Skipping background update because there will be a prompt for a foreground update.");
						return;
					}
					if (updates == null || updates.size() == 0) {
						LOG.warn("Skipping background update because there are no updates to be done.");
						return;
					}
					updatesToDownload = null;
					sessionId = null;
					willPrompt = false;
				}

				try {
					AtomicReference<String> libDir = new AtomicReference<String>();
					// Uses a drain with no dialog, so progress messages are not shown.
					doUpdates(updates, curSessionId, new ProgressDialog.ProgressDialogDrain(), libDir);

					if (libDir.get() == null) {
						libDir.set("None");
					}
					AuditEvent audit = new AuditEvent();
					audit.setAction("Update");
					audit.setService("SYSTEM");
					audit.setType(0);
					audit.setDetails("Installed background updates silently");
					audit.addExtraInformation("Library version", libDir.get());
					_client.getEventQueue().publishEvent(audit);

				} catch (Throwable t) {
					LOG.fatal("Error Downloading Updates!", t);
				}
			}
		});
	}

	// a private class to use as a key in alreadyDownloadedVersions.
	private static final class ComponentVersionKey {
		private final String componentId;
		private final String version;

		/**
		 * Keys are built only when the version is non-null; equals and hashCode dereference both
		 * fields.
		 */
		private ComponentVersionKey(String componentId, String version) {
			this.componentId = componentId;
			this.version = version;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (!(o instanceof ComponentVersionKey))
				return false;

			ComponentVersionKey that = (ComponentVersionKey) o;

			if (!version.equals(that.version))
				return false;
			if (!componentId.equals(that.componentId))
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			// Combines both fields with the usual multiplier of 31, consistent with equals
			// comparing both.
			int result = componentId.hashCode();
			result = 31 * result + version.hashCode();
			return result;
		}
	}
}
