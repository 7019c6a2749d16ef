/*
 * Sends files to the server from two sources: uploads queued through submitFileUpload, and files
 * that appear in configured watch directories. A timer task with a one-second period drains both,
 * but only while the client is connected and authenticated. A watched file is sent once its size
 * has stayed the same for 15 scans and its name fits the configured patterns. Otherwise it is
 * moved to an exceptions folder and audited. uploadFile zips directories, checks the size limit
 * and fingerprints the data, then hands a FileUploadTask to the client, which sends, audits and
 * deletes. A shared set of canonical paths keeps the scanner off files still in flight.
 */
package com.obs.desktopclient.core.upload;

import com.obs.channels.desktop.data.DataImportService;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.DesktopContact;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.channels.desktop.data.SFTSendService;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.audit.AuditEvent;
import com.obs.desktopclient.core.datamodel.SettingsKeyVO;
import com.obs.desktopclient.core.datamodel.UploadSettingsVO;
import com.obs.desktopclient.core.event.Event;
import com.obs.desktopclient.core.event.EventListener;
import com.obs.desktopclient.core.event.LoadContactsEvent;
import com.obs.desktopclient.core.event.ProgressEvent;
import com.obs.desktopclient.core.event.StatusEvent;
import com.obs.desktopclient.core.event.StatusFinishedEvent;
import com.obs.desktopclient.core.event.StatusOwner;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.utils.DesktopMacros;
import com.obs.desktopclient.utils.Environment;
import com.obs.utils.DigestUtils;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Main class for uploading files. {@link UploadManager} provides several key
 * services including:
 * <ul>
 * <li>Schedules a background task responsible for watching the
 * file system and detecting when a file needs to be uploaded to the server.</li>
 * <li>Allows uploads to be submitted directly</li>
 * </ul>
 * This class is thread-safe
 */
public class UploadManager implements EventListener {

	/** Reference to the main Client. */
	private DesktopClient _client;
	/** List of pending uploads. */
	private List _pendingUploads;
	/** Map of uploads to file status - used to check if a file is still being updated. */
	private Map _uploadFileToUploadFileStatus;
	/** Upload directories that need to be monitored which are currently active. */
	private Map<SettingsKeyVO, UploadSettingsVO> _activeUploadDirectories;
	/** List of principalIds which are registered contacts. */
	private Set<String> _registeredContactsPrincipalIds;
	/** Set of files that are currently being uploaded. */
	private Set<String> _activeFileUploads;
	/** Logger. */
	private static Logger LOG = new Logger(UploadManager.class.getName());

	/**
	 * Creates a new {@link UploadManager}.
	 * @param client reference to the Desktop Client
	 */
	public UploadManager(DesktopClient client) {
		// The timer task first runs one second after construction and then repeats every second.
		// Until one of the four events below calls initialize, _activeUploadDirectories stays null
		// and only submitted uploads are processed.
		_client = client;
		_pendingUploads = new ArrayList();
		_activeFileUploads = new HashSet();
		_uploadFileToUploadFileStatus = new HashMap();
		_client.getTimer().schedule(new TimerTask() {
			public void run() {
				UploadManager.this.processUploads();
			}
		}, 1000, 1000);
		// Each of these events rebuilds the watch list, because services, contacts and preferences
		// all decide which directories are active.
		_client.getEventQueue().addEventListener("LoadSFTSendDataTypes", this);
		_client.getEventQueue().addEventListener("LoadDataImportServicesEvent", this);
		_client.getEventQueue().addEventListener("LoadContactsEvent", this);
		_client.getEventQueue().addEventListener("PreferencesSave", this);
	}

	/**
	 * Uploads a file to the server.
	 * @param fileToUpload file to be uploaded
	 * @param upload {@link FileUpload} data
	 */
	public void submitFileUpload(File fileToUpload, FileUpload upload) {
		// Only queues the upload; a later timer tick sends it, and nothing is sent while the
		// client is disconnected or unauthenticated.
		synchronized (_pendingUploads) {
			_pendingUploads.add(new FileUploadWrapper(upload, fileToUpload));
		}
	}

	/**
	 * Uploads pending submitted files, then processes upload directories to see if there are any files that need to be
	 * uploaded and uploads them if so.
	 */
	public void processUploads() {
		// When either check fails the whole tick is skipped, so queued uploads wait and the
		// stability counts of watched files do not advance.
		if (_client.isConnected() && _client.isAuthenticated()) {
			synchronized (_pendingUploads) {
				Iterator i = _pendingUploads.iterator();
				while (i.hasNext()) {
					FileUploadWrapper file = (FileUploadWrapper) i.next();
					// The entry is removed before the upload starts, so a failed upload is audited
					// but not retried from this queue. uploadFile runs while this lock is held, so
					// submitFileUpload blocks until the queue is drained.
					i.remove();
					uploadFile(file.file, file.upload, file.upload.isDeleteAfterTransfer());
				}
			}
			// Watched directories are scanned after the queue, on the same tick.
			processUploadDirectories();
		}
	}

	/**
	 * Synchronized on this, like initialize and the directory scan, so the watch list is never
	 * rebuilt in the middle of a scan.
	 */
	public synchronized void handleEvent(Event event) {
		if (event.getEventType() == "LoadSFTSendDataTypes") {
			initialize();
		} else if (event.getEventType() == "LoadDataImportServicesEvent") {
			initialize();
		} else if (event.getEventType() == "LoadContactsEvent") {
			// The contact set is replaced, not merged, before initialize runs, because SHARE
			// entries are kept only when their principal id is in this set.
			_registeredContactsPrincipalIds = new HashSet();
			Collection<DesktopContact> contacts = ((LoadContactsEvent) event).getContacts();
			if (contacts != null) {
				Iterator<DesktopContact> i = contacts.iterator();
				while (i.hasNext()) {
					DesktopContact contact = i.next();
					_registeredContactsPrincipalIds.add(contact.getPrincipalId());
				}
			}
			initialize();
		} else if (event.getEventType() == "PreferencesSave") {
			initialize();
		}
	}

	/**
	 * Process upload directories to see if there are any files that need to be uploaded and then upload them if so.
	 */
	private synchronized void processUploadDirectories() {
		// Null until an event has run initialize. Each directory entry has its own try block, so
		// an exception, for example from getCanonicalPath, is logged and abandons the rest of that
		// directory for this tick, while other directories are still scanned.
		if (_activeUploadDirectories != null) {
			Iterator iter = _activeUploadDirectories.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				SettingsKeyVO key = (SettingsKeyVO) entry.getKey();
				UploadSettingsVO parameters = (UploadSettingsVO) entry.getValue();
				try {
					if (parameters.getPath() != null) {
						// Upload directory configured
						File dir = new File(Environment.expandRelativePath(parameters.getPath()));
						// listFiles returns null when the path is not a readable directory, and
						// that case is handled like an empty directory.
						File[] files = dir.listFiles();
						if ((files != null) && (files.length > 0)) {
							// There are files in the directory, see if we need to upload them
							Set matches = new HashSet();
							// The patterns are rebuilt from the configured names on every scan, so
							// the macro step below is evaluated again each tick.
							Collection matchingFileNames = parameters.getFileNames();
							if (matchingFileNames != null) {
								// File names are specified, process them
								Iterator fi = matchingFileNames.iterator();
								while (fi.hasNext()) {
									String matchingFilePattern = ((String) fi.next()).trim();
									// Evaluate wildcard
									int separator = matchingFilePattern.lastIndexOf(".");
									String extension = null;
									// With separator > 0, a name whose only dot is its first
									// character, such as '.csv', stays whole and gets a null
									// extension. Otherwise the text after the last dot is cut off
									// and given only to the macro evaluator, so whether it appears
									// in the final pattern depends on what that call returns.
									if (separator > 0) {
										extension = matchingFilePattern.substring(separator + 1);
										matchingFilePattern = matchingFilePattern.substring(0, separator);
									}
									matchingFilePattern = DesktopMacros.evaluateMacrosString(matchingFilePattern, extension, "", "", TimeZone.getDefault());
									// Build a RegEx pattern
									matchingFilePattern = matchingFilePattern.replaceAll("\\.", "\\\\.");
									matchingFilePattern = matchingFilePattern.replaceAll("\\-", "\\\\-");
									matchingFilePattern = matchingFilePattern.replaceAll("\\%", "\\\\%");
									matchingFilePattern = matchingFilePattern.replaceAll("\\*", "\\.\\*");
									matchingFilePattern = "^" + matchingFilePattern + "$";
									matches.add(matchingFilePattern);
								}
							}
							// Iterate through files in the directory
							for (int i = 0; i < files.length; i++) {
								File theFile = files[i];
								// Files that uploadFile has marked active are skipped before any
								// FileStatus is looked up, so their stability count does not
								// advance while they are in flight.
								synchronized (_activeFileUploads) {
									if (_activeFileUploads.contains(theFile.getCanonicalPath())) {
										//  This file is already being uploaded
										LOG.debug("File being uploaded already: " + theFile.getAbsolutePath());
										continue;
									}
								}
								// The FileStatus persists across ticks. Clearing it as soon as
								// check returns true means a file left in place must prove stable
								// for another 15 scans.
								FileStatus status = getFileStatus(theFile, parameters.isAllowDirectories());
								if (status.check(theFile)) {
									clearFileStatus(theFile);
									String fileName = theFile.getName();
									// Check file name against names to match
									boolean fileMatches = matches.size() == 0;
									Iterator mi = matches.iterator();
									while (mi.hasNext() && !fileMatches) {
										String matchingFilePattern = (String) mi.next();
										fileMatches = fileName.matches(matchingFilePattern);
									}
									if (fileMatches) {
										// Upload the file
										LOG.debug("Uploading " + theFile.getAbsolutePath());
										FileUpload upload = new FileUpload();
										upload.setServiceId(key.getServiceId());
										upload.setDataType(key.getDataType());
										upload.setReceivingPrincipalId(key.getPrincipalId());
										// Files from watched directories always pass true, so the
										// original file or directory is deleted after a successful
										// send.
										uploadFile(theFile, upload, true);
									} else {
										// File names don't match, don't upload - instead move to "exceptions" directory
										File exceptionsDir = new File(FileSystemManager.getFileSystem().getDataDir().getAbsolutePath(), "exceptions");
										if (!exceptionsDir.exists()) {
											exceptionsDir.mkdirs();
										}
										File exceptionsFile = new File(exceptionsDir, fileName);
										int count = 0;
										// An existing file of the same name is deleted and
										// replaced. Only if that delete fails does the loop try
										// suffixed names, such as 'a.txt_0' and then 'a.txt_1',
										// until one is free or can be deleted.
										while (exceptionsFile.exists()) {
											if (!exceptionsFile.delete()) {
												exceptionsFile = new File(exceptionsDir, fileName + "_" + count++);
											}
										}
										// If the move fails, the file stays in the watched
										// directory with its status already cleared, so it is
										// checked again after 15 more stable scans, and no audit
										// event is published.
										if (!theFile.renameTo(exceptionsFile)) {
											LOG.error("Could not move rejected file: " + theFile.getAbsolutePath());
											continue;
										}
										AuditEvent auditEvent = new AuditEvent();
										auditEvent.setDetails("Cannot send file '" + fileName + "', name does not match accepted files for data type. File moved to " + exceptionsFile.getCanonicalPath());
										auditEvent.setService(key.getServiceId());
										auditEvent.setType(2);
										auditEvent.setAction("File Send");
										auditEvent.setFileName(fileName);
										auditEvent.setDataType(key.getDataType());
										auditEvent.setDirection(0);
										auditEvent.setPrincipalId(key.getPrincipalId());
										auditEvent.addExtraInformation("File Path", theFile.getPath());
										auditEvent.addExtraInformation("Transaction ID", null);
										auditEvent.addExtraInformation("Status", "Rejected");
										_client.getEventQueue().publishEvent(auditEvent);
									}
								}
							}
						}
					}
				} catch (Exception ex) {
					LOG.fatal("Could not obtain file lock", ex);
				}
			}
		}
	}

	/**
	 * Initializes the manager with new data.
	 */
	private synchronized void initialize() {
		// A fresh map is assigned up front; the scan that reads it is synchronized on this, so it
		// never sees the map half filled.
		_activeUploadDirectories = new HashMap();
		// Preference entries come first and plugin settings are layered on top, so a plugin entry
		// replaces a preference entry with an equal key. Within one plugin's preferences the last
		// UploadSettingsVO seen wins, and it is stored under the plugin's key, which the loop
		// below casts to SettingsKeyVO.
		Map uploadParameters = new HashMap(_client.getPreferences().getUploadSettings());
		Map pluginSettings = _client.getPreferences().getPluginSettings();
		Iterator keys = pluginSettings.keySet().iterator();
		while (keys.hasNext()) {
			Object key = keys.next();
			Map pluginPreferences = (Map) pluginSettings.get(key);
			if (pluginPreferences != null) {
				Iterator values = pluginPreferences.values().iterator();
				while (values.hasNext()) {
					Object pluginValue = values.next();
					if (pluginValue instanceof UploadSettingsVO) {
						uploadParameters.put(key, pluginValue);
					}
				}
			}
		}
		Map sftSendServices = _client.getSFTSendServices();
		Map dataImportServices = _client.getDataImportServices();
		Iterator iter = uploadParameters.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			SettingsKeyVO key = (SettingsKeyVO) entry.getKey();
			UploadSettingsVO parameters = (UploadSettingsVO) entry.getValue();
			// SFTSEND and DATAIMPORT entries are kept only when a service exists for their data
			// type, and they take the directory rule from that service. SHARE entries need a
			// registered contact and always allow directories. Any other service id is kept with
			// its flag unchanged, and ids are compared ignoring case.
			if ("SFTSEND".equalsIgnoreCase(key.getServiceId())) {
				SFTSendService sftService = (SFTSendService) sftSendServices.get(key.getDataType());
				if (sftService == null) {
					// No active service
					continue;
				}
				// The HashMap copy at the top is shallow, so this sets the flag on the settings
				// object shared with the map it was copied from.
				parameters.setAllowDirectories(sftService.isAllowDirectories());
			} else if ("DATAIMPORT".equalsIgnoreCase(key.getServiceId())) {
				DataImportService dataImportService = (DataImportService) dataImportServices.get(key.getDataType());
				if (dataImportService == null) {
					// No active service
					continue;
				}
				parameters.setAllowDirectories(dataImportService.isAllowDirectories());
			} else if ("SHARE".equalsIgnoreCase(key.getServiceId())) {
				if ((_registeredContactsPrincipalIds == null) || !_registeredContactsPrincipalIds.contains(key.getPrincipalId())) {
					// This file has no contact
					continue;
				}
				parameters.setAllowDirectories(true);
			}
			String path = parameters.getPath();
			// An entry with no watch path has nothing to scan, so it is left out of the active
			// map.
			if (path == null) {
				// No upload directory
				continue;
			}
			_activeUploadDirectories.put(key, parameters);
		}
	}

	/**
	 * Reads the whole file through a DigestInputStream in 1024-byte blocks, publishing a status
	 * event and a progress event after each block, then encodes the digest with DigestUtils.
	 * Returns null if reading fails or the BouncyCastle provider lacks the algorithm. Either way
	 * the status owner is reset to idle and finished, so the progress display is closed even on
	 * error.
	 */
	private String generateFingerprint(File data, String name, long length, String algorithm) {
		String message = "Generating " + algorithm + " upload fingerprint for " + name;
		StatusOwner owner = new StatusOwner();
		_client.getEventQueue().publishEvent(new StatusEvent(message, owner));
		_client.getEventQueue().publishEvent(new ProgressEvent(0, length, owner));
		String fingerprint = null;
		FileInputStream fis = null;
		DigestInputStream dis = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm, new BouncyCastleProvider());
			fis = new FileInputStream(data);
			dis = new DigestInputStream(fis, md);
			int read = 0;
			int total = 0;
			byte [] buff = new byte[1024];
			while ((read = dis.read(buff)) != -1) {
				total += read;
				_client.getEventQueue().publishEvent(new StatusEvent(message, owner));
				_client.getEventQueue().publishEvent(new ProgressEvent(total, length, owner));
			}
			fingerprint = DigestUtils.encodeFingerprint(md.digest());
		} catch (IOException ex) {
			LOG.error("Error generating fingerprint: " + ex.getMessage(), ex);
		} catch (NoSuchAlgorithmException e) {
			LOG.error("Could not generate fingerprint, algorithm not found: " + algorithm + ": " + e.getMessage(), e);
		} finally {
			if (dis != null) {
				try {
					dis.close();
				} catch (IOException ex) {
					LOG.error("Error in closing digest file: " + ex.getMessage(), ex);
				}
			}
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException ex) {
					LOG.error("Error in closing digest file: " + ex.getMessage(), ex);
				}
			}
		}
		_client.getEventQueue().publishEvent(new StatusEvent("System is idle", owner));
		_client.getEventQueue().publishEvent(new ProgressEvent(0, 100, owner));
		_client.getEventQueue().publishEvent(new StatusFinishedEvent(owner));
		return fingerprint;
	}

	/**
	 * Returns the running byte count, so progress carries on across recursive calls into
	 * subdirectories. Entry names build up the relative path, with '/' between levels.
	 */
	private long compressDirectory(ZipOutputStream zos, String path, File file, long progress, long total, StatusOwner owner) throws IOException {
		// Entries are written depth first, in listFiles order. For a root holding 'a.txt' and
		// 'sub/b.txt', the entries are 'a.txt' and 'sub/b.txt'; an empty 'sub' instead gets a
		// single 'sub/.' entry so it still appears in the archive.
		File [] children = file.listFiles();
		if (children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				File child = children[i];
				if (child.isDirectory()) {
					progress = compressDirectory(zos, path + child.getName() + "/", child, progress, total, owner);
				} else {
					FileInputStream fis = null;
					try {
						fis = new FileInputStream(child);
						zos.putNextEntry(new ZipEntry(path + child.getName()));
						byte [] buff = new byte[1024];
						int read = 0;
						while ((read = fis.read(buff)) != -1) {
							zos.write(buff, 0, read);
							// progress counts uncompressed bytes read, to match total, which is
							// the size reported for the source directory.
							progress += read;
							_client.getEventQueue().publishEvent(new ProgressEvent(progress, total, owner));
						}
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException ex) {
								LOG.error("Error in closing digest file: " + ex.getMessage(), ex);
							}
						}
					}
					zos.closeEntry();
				}
			}
		} else {
			zos.putNextEntry(new ZipEntry(path + "."));
			zos.closeEntry();
		}
		return progress;
	}

	/**
	 * Uploads a specific file to the server.
	 * @param file file to be uploaded
	 * @param upload upload data
	 * @param delete if file should be deleted after upload
	 */
	private void uploadFile(File file, FileUpload upload, boolean delete) {
		LOG.info("Starting file upload process: " + file.getAbsolutePath());
		// Collects what this call removes afterwards: the original when delete is true, plus any
		// temporary archive.
		List filesToDelete = new ArrayList();
		if (delete) {
			filesToDelete.add(file);
		}
		File uploadFile = null;
		long size = 0;
		boolean isCompressedArchive = false;
		try {
			// Marking the path active first keeps the directory scan from counting or queueing the
			// file again while it is prepared and sent.
			synchronized (_activeFileUploads) {
				_activeFileUploads.add(file.getCanonicalPath());
			}
			// The original must be writable even when it will not be deleted. Any exception below
			// is caught at the end and audited instead of reaching the timer.
			if (!file.canRead()) {
				throw new IOException("File cannot be read: " + file.getAbsolutePath());
			}
			if (!file.canWrite()) {
				throw new IOException("File cannot be written: " + file.getAbsolutePath());
			}
			if (file.isDirectory()) {
				long zipsize = FileUtils.getFileSize(file);
				if (zipsize == 0) {
					throw new IOException("Cannot upload empty directory structure: " + file.getAbsolutePath());
				}
				StatusOwner owner = new StatusOwner();
				_client.getEventQueue().publishEvent(new StatusEvent("Compressing directory...", owner));
				_client.getEventQueue().publishEvent(new ProgressEvent(0, zipsize, owner));
				// The temporary archive is created in the source's parent directory, so its path
				// is marked active below to keep the scan from treating it as a new file.
				File zipFile = File.createTempFile(file.getName(), ".zip", file.getParentFile());
				if (zipFile.exists() && !zipFile.canWrite()) {
					throw new IOException("Cannot write zip file to : " + zipFile.getAbsolutePath());
				}
				FileOutputStream baos = null;
				ZipOutputStream zos = null;
				try {
					baos = new FileOutputStream(zipFile, false);
					zos = new ZipOutputStream(baos);
					compressDirectory(zos, "", file, 0, zipsize, owner);
					zos.finish();
					zos.close();
				} finally {
					if (zos != null) {
						try { zos.finish(); } catch (Exception e) { }
					}
					if (zos != null) {
						try { zos.close(); } catch (Exception e) { }
					}
					if (baos != null) {
						try { baos.close(); } catch (Exception e) { }
					}
				}
				// From here on, size, limit and fingerprints refer to the archive, while the
				// upload keeps the directory's name and is flagged as a compressed archive.
				uploadFile = zipFile;
				filesToDelete.add(zipFile);
				synchronized (_activeFileUploads) {
					_activeFileUploads.add(zipFile.getCanonicalPath());
				}
				isCompressedArchive = true;
				_client.getEventQueue().publishEvent(new StatusEvent("System is idle", owner));
				_client.getEventQueue().publishEvent(new ProgressEvent(0, 100, owner));
				_client.getEventQueue().publishEvent(new StatusFinishedEvent(owner));
			} else {
				if (file.length() == 0) {
					throw new IOException("Cannot upload empty file: " + file.getAbsolutePath());
				}
				uploadFile = file;
			}
			size = uploadFile.length();
			long maxSize = _client.getPreferences().getBankProfile().getMaxFileSizeBytes();
			// Example: with a limit of 10485760 bytes, a 15728640-byte file fails with '15 MB > 10
			// MB'. The division truncates, so an 11000000-byte file is reported as 10 MB against
			// the same limit.
			if (size > maxSize) {
				throw new IOException("File size exceeds maximum allowed: " + (size / (1024 * 1024)) + " MB > " + (maxSize / (1024 * 1024)) + " MB ");
			}
			// Each digest reads the whole upload file, so the data is read twice before it is
			// sent. The status text uses the original name even when the archive is being hashed.
			String sha1fingerprint = generateFingerprint(uploadFile, file.getName(), size, "SHA1");
			String sha512fingerprint = generateFingerprint(uploadFile, file.getName(), size, "SHA512");
			upload.setFileName(file.getName());
			upload.setSize(size);
			upload.setBankId(_client.getPreferences().getBankId());
			upload.setSendingPrincipalId(_client.getPrincipalId());
			// This stream stays open until the FileUploadTask's finally block closes it after the
			// send.
			upload.setData(new FileInputStream(uploadFile));
			upload.setCompressedArchive(isCompressedArchive);
			upload.addFingerprint("SHA1", sha1fingerprint);
			upload.addFingerprint("SHA512", sha512fingerprint);
			// When delete is false the list holds only the temporary archive, if any.
			List deleteAfterUpload = new ArrayList(filesToDelete);
			// The task gets its own copy of the list, separate from the one the catch block below
			// walks.
			_client.executeChannelActivity(new FileUploadTask(file, deleteAfterUpload, upload, size, sha1fingerprint, sha512fingerprint));
		} catch (Exception e) {
			String message = e.getMessage();
			if (e instanceof DesktopChannelException) {
				// A DesktopChannelException's message is replaced by the branded text looked up
				// under 'Error.' plus its message code.
				message = _client.getBrandingManager().getMessage("Error." + ((DesktopChannelException) e).getMessageCode(), null);
			}
			LOG.fatal("Unable to upload file " + file.getAbsolutePath() + ": " + message, e);
			AuditEvent auditEvent = new AuditEvent();
			auditEvent.setDetails("Unable to upload file " + file.getAbsolutePath() + ": " + message);
			auditEvent.setService(upload.getServiceId());
			auditEvent.setType(2);
			auditEvent.setAction("File Send");
			auditEvent.setFileName(file.getName());
			auditEvent.setDataType(upload.getDataType());
			auditEvent.setDirection(0);
			auditEvent.setPrincipalId(upload.getReceivingPrincipalId());
			auditEvent.addExtraInformation("File Size", String.valueOf(size));
			auditEvent.addExtraInformation("File Path", file.getAbsolutePath());
			auditEvent.addExtraInformation("Status", "Failed");
			if (upload.getExtraInformation() != null) {
				Iterator i = upload.getExtraInformation().keySet().iterator();
				while (i.hasNext()) {
					String key = (String) i.next();
					auditEvent.addExtraInformation(key, (String) upload.getExtraInformation().get(key));
				}
			}
			_client.getEventQueue().publishEvent(auditEvent);
			// Delete all referenced files except the original, which was never sent
			if (filesToDelete != null) {
				synchronized (_activeFileUploads) {
					Iterator i = filesToDelete.iterator();
					while (i.hasNext()) {
						try {
							File fileToDelete = (File) i.next();
							_activeFileUploads.remove(fileToDelete.getCanonicalPath());
							// Reference comparison works because the original was added to the
							// list as this same object.
							if (fileToDelete == file) {
								continue;
							}
							LOG.info("Deleting: " + fileToDelete.getAbsolutePath());
							if (fileToDelete.isDirectory()) {
								try {
									FileUtils.deleteDirectory(fileToDelete);
								} catch (IOException ioe) {
									LOG.error("Could not delete directory: " + fileToDelete);
								}
							} else if (!fileToDelete.delete()) {
								LOG.error("Could not delete file: " + fileToDelete.getAbsolutePath());
							}
						} catch (IOException ie) {
							LOG.error("Error removing active file upload: " + ie.getMessage(), ie);
						}
					}
				}
			}
		}
	}

	/**
	 * Statuses are keyed by absolute path and created on first sight with the current size, so the
	 * check that follows in the same scan already counts one unchanged reading. The map is only
	 * used from the synchronized directory scan.
	 */
	private FileStatus getFileStatus(File file, boolean allowDirectories) {
		FileStatus s = (FileStatus) _uploadFileToUploadFileStatus.get(file.getAbsolutePath());
		if (s == null) {
			s = new FileStatus(file, allowDirectories);
			_uploadFileToUploadFileStatus.put(file.getAbsolutePath(), s);
		}
		return s;
	}

	/**
	 * Called as soon as a file proves stable, whether it is then sent, rejected or left after a
	 * failed move, so its next appearance starts a new count.
	 */
	private void clearFileStatus(File file) {
		_uploadFileToUploadFileStatus.remove(file.getAbsolutePath());
	}

	/**
	 * Task that sends a file to the server and cleans up the referenced files afterwards.
	 */
	private class FileUploadTask extends TimerTask {

		/**
		 * These hold what uploadFile prepared; the fingerprints are used only in the success
		 * audit.
		 */
		private File file;
		private List filesToDelete;
		private FileUpload upload;
		private long size;
		private String sha1fingerprint;
		private String sha512fingerprint;

		private FileUploadTask(File file, List filesToDelete, FileUpload upload, long size, String sha1fingerprint, String sha512fingerprint) {
			this.file = file;
			this.filesToDelete = filesToDelete;
			this.upload = upload;
			this.size = size;
			this.sha1fingerprint = sha1fingerprint;
			this.sha512fingerprint = sha512fingerprint;
		}

		/**
		 * Sends the prepared upload through the client's channel with the current session id and
		 * audits success or failure. In every outcome it then closes the data stream and clears
		 * the active marks.
		 */
		public void run() {
			LOG.info("Sending file to server: " + file.getAbsolutePath());
			boolean sent = false;
			try {
				_client.getChannel().upload(_client.getSessionId(), upload);
				// sent is set right after the channel call returns, so cleanup deletes the
				// original whenever the call itself succeeded, even if building the success audit
				// then throws.
				sent = true;
				AuditEvent auditEvent = new AuditEvent();
				auditEvent.setDetails("File sent");
				auditEvent.setService(upload.getServiceId());
				auditEvent.setType(0);
				auditEvent.setAction("File Send");
				auditEvent.setFileName(file.getName());
				auditEvent.setDataType(upload.getDataType());
				auditEvent.setDirection(0);
				auditEvent.setPrincipalId(upload.getReceivingPrincipalId());
				auditEvent.addExtraInformation("File Size", String.valueOf(size));
				auditEvent.addExtraInformation("File Path", file.getAbsolutePath());
				auditEvent.addExtraInformation("File Fingerprint - SHA1", sha1fingerprint);
				auditEvent.addExtraInformation("File Fingerprint - SHA512", sha512fingerprint);
				auditEvent.addExtraInformation("Status", "Uploaded");
				if (upload.getExtraInformation() != null) {
					Iterator i = upload.getExtraInformation().keySet().iterator();
					while (i.hasNext()) {
						String key = (String) i.next();
						auditEvent.addExtraInformation(key, (String) upload.getExtraInformation().get(key));
					}
				}
				_client.getEventQueue().publishEvent(auditEvent);
			} catch (Exception e) {
				String message = e.getMessage();
				if (e instanceof DesktopChannelException) {
					message = _client.getBrandingManager().getMessage("Error." + ((DesktopChannelException) e).getMessageCode(), null);
				}
				LOG.fatal("Unable to upload file " + file.getAbsolutePath() + ": " + message, e);
				AuditEvent auditEvent = new AuditEvent();
				auditEvent.setDetails("Unable to upload file " + file.getAbsolutePath() + ": " + message);
				auditEvent.setService(upload.getServiceId());
				auditEvent.setType(2);
				auditEvent.setAction("File Send");
				auditEvent.setFileName(file.getName());
				auditEvent.setDataType(upload.getDataType());
				auditEvent.setDirection(0);
				auditEvent.setPrincipalId(upload.getReceivingPrincipalId());
				auditEvent.addExtraInformation("File Size", String.valueOf(size));
				auditEvent.addExtraInformation("File Path", file.getAbsolutePath());
				auditEvent.addExtraInformation("Status", "Failed");
				if (upload.getExtraInformation() != null) {
					Iterator i = upload.getExtraInformation().keySet().iterator();
					while (i.hasNext()) {
						String key = (String) i.next();
						auditEvent.addExtraInformation(key, (String) upload.getExtraInformation().get(key));
					}
				}
				_client.getEventQueue().publishEvent(auditEvent);
			} finally {
				try {
					if ((upload != null) && (upload.getData() != null)) {
						// The stream is closed before the deletions below, so the file is no
						// longer held open when it is removed.
						upload.getData().close();
					}
				} catch (IOException ex) {
					LOG.error("Unable to close uploaded file: " + ex.getMessage(), ex);
				}
				// Delete all referenced files, keeping the original if it was not sent
				if (filesToDelete != null) {
					// Active entries are removed for the uploaded file and for files in the delete list.
					synchronized (_activeFileUploads) {
						try {
							_activeFileUploads.remove(file.getCanonicalPath());
						} catch (IOException e) {
							LOG.error("Error removing active file upload: " + e.getMessage(), e);
						}
						Iterator i = filesToDelete.iterator();
						while (i.hasNext()) {
							File fileToDelete = (File) i.next();
							try {
								_activeFileUploads.remove(fileToDelete.getCanonicalPath());
							} catch (IOException e) {
								LOG.error("Error removing active file upload: " + e.getMessage(), e);
							}
							// After a failed send the original stays in place while a temporary
							// archive is still removed. Its active mark is gone and its status was
							// cleared earlier, so a watched file is picked up again after 15
							// stable scans.
							if (!sent && fileToDelete == file) {
								continue;
							}
							LOG.debug("Deleting: " + fileToDelete.getAbsolutePath());
							// A directory original is removed with its contents through
							// FileUtils.deleteDirectory; files go through File.delete.
							if (fileToDelete.isDirectory()) {
								try {
									FileUtils.deleteDirectory(fileToDelete);
								} catch (IOException e) {
									LOG.error("Could not delete directory: " + fileToDelete);
								}
							} else if (!fileToDelete.delete()) {
								LOG.error("Could not delete file: " + fileToDelete.getAbsolutePath());
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Pairs a submitted file with its upload data while it waits in _pendingUploads.
	 */
	private static class FileUploadWrapper {

		public File file;
		public FileUpload upload;

		public FileUploadWrapper(FileUpload upload, File file) {
			this.upload = upload;
			this.file = file;
		}
	}

	/**
	 * Tracks across timer ticks whether a watched file has stopped changing, measured by
	 * FileUtils.getFileSize.
	 */
	private static class FileStatus {

		/**
		 * _length is the last size seen, _count is the number of consecutive checks that found it
		 * unchanged, and _logged limits the 'Ignoring' message to one line per ineligible stretch.
		 */
		private long _length = 0;
		private int _count = 0;
		private boolean _allowDirectories;
		private boolean _logged = false;

		public FileStatus(File file, boolean allowDirectories) {
			_length = FileUtils.getFileSize(file);
			_allowDirectories = allowDirectories;
		}

		/**
		 * Example: a status created at 100 bytes counts 1 on the first check at 100. A later check
		 * at 200 stores 200 and resets the count to 0, and fifteen further checks at 200 reach 15
		 * and return true. Only that exact tick returns true, because later unchanged checks go
		 * past 15.
		 */
		public boolean check(File file) {
			boolean result = false;
			// Unreadable or unwritable files, and directories the service does not allow, never
			// advance the count. The count is not reset either, so it resumes once the file
			// becomes eligible.
			if (file.canRead() && file.canWrite() && (_allowDirectories || !file.isDirectory())) {
				_logged = false;
				long totalLength = FileUtils.getFileSize(file);
				if (totalLength == _length) {
					_count++;
					if (_count == 15) {
						// Size has stayed unchanged for 15 consecutive checks, the file is considered complete
						result = true;
					}
				} else {
					_length = totalLength;
					_count = 0;
				}
			} else {
				if (!_logged) {
					LOG.info("Ignoring file: " + file.getAbsolutePath() + ": Is directory? " + file.isDirectory() + ", Can read? " + file.canRead() + ", Can write? " + file.canWrite());
					_logged = true;
				}
			}
			return result;
		}
	}
}
