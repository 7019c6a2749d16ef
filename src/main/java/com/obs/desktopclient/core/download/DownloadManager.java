/*
 * Routes each completed download to the registered download listeners. When none of them accepts
 * it, the spooled file is moved into the user's default save directory under a unique name, and an
 * audit event and a transfer-complete event are published. Listeners sit in a name-keyed map
 * guarded by its own monitor, and dispatch works on a copy of it, so registration can change while
 * dispatch runs. The static renameTo either moves a plain file or extracts a zip archive. A failed
 * download produces a failure audit event, and the start, progress and upload callbacks do
 * nothing.
 */
package com.obs.desktopclient.core.download;

import com.obs.channels.desktop.client.DesktopChannelListener;
import com.obs.channels.desktop.data.ApplicationUpdate;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.audit.AuditEvent;
import com.obs.desktopclient.core.event.FileTransferCompleteEvent;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipFile;

public class DownloadManager implements DesktopChannelListener {

    /**
     * Supplies the preferences, the event queue and the SFT receive service map used when handling
     * downloads.
     */
    private DesktopClient _client;
    /**
     * Maps a registration name to its DownloadEventListener; every access synchronizes on this map
     * itself.
     */
    private final Map _nameToDownloadListener;

    /**
     * This method moves a file to a new location. It does handle compressed archives
     * @param origFile
     * @param newFile
     * @param isCompressedArchive
     */
    public static void renameTo(File origFile,  File newFile, boolean isCompressedArchive) throws Exception {
        // An archive is extracted into newFile rather than moved, and the spooled zip is then
        // deleted.
        if(isCompressedArchive) {
            ZipFile zf = null;
            try{
                zf = new ZipFile(origFile);
                FileUtils.extractZipFile(zf, newFile, true);
                // Closing explicitly before the delete releases the file handle; setting zf to
                // null keeps the finally block from closing it a second time.
                zf.close();
                zf = null;
                // A failed delete is only logged, because the extracted contents have already been
                // delivered.
                if (!origFile.delete()) {
                    LOG.error("Error deleting spooled zip file, left in spool folder for cleanup: " + origFile.getAbsolutePath());
                }
            }finally{
                if(zf != null){
                    try{
                        zf.close();
                    }catch (Exception ignore){}
                }
            }
        }else {
            if (!origFile.renameTo(newFile)) {
                LOG.error("Error renaming file " + origFile.getAbsolutePath() + " to " + newFile.getAbsolutePath() + " . Attempting to leave in spool folder.");
                // The fallback folder sits beside the spool folder: a spool file /a/spool/x.dat
                // falls back to /a/undeliverable/<newFile name>.
                File newTargetDirectory = new File(origFile.getParentFile().getParentFile(), "undeliverable");
                if (!newTargetDirectory.exists()) {
                    // A failed mkdir only warns; the rename that follows then decides the outcome.
                    if (!newTargetDirectory.mkdir()) {
                        LOG.warn("Unable to create undeliverable directory: " + newTargetDirectory.getAbsolutePath());
                    }
                }
                File newTarget = new File(newTargetDirectory, newFile.getName());
                // Both branches throw, so a caller always sees an error when the first rename
                // failed; only the message differs, saying whether the file was kept.
                if (!origFile.renameTo(newTarget)) {
                    LOG.error("Error renaming file " + origFile.getAbsolutePath() + " to " + newTarget.getAbsolutePath() + " . Nothing left to do");
                    throw new Exception("Error renaming file '" + origFile.getAbsolutePath() + "' to '" + newFile.getAbsolutePath() + "' . This file will need to be resent!");
                } else {
                    throw new Exception("Error renaming file '" + origFile.getAbsolutePath() + "' to '" + newFile.getAbsolutePath() + "' . File saved to " + newTarget.getAbsolutePath() + ".");
                }
            }
        }
    }
    
    private static Logger LOG = new Logger(DownloadManager.class.getName());
    
    /**
     * Creates a new instance of DownloadManager
     * @param client
     */
    public DownloadManager(DesktopClient client){
        _client = client;
        _nameToDownloadListener = new HashMap();
    }

    /**
     * Registering under an existing name replaces the earlier listener.
     */
    public void addDownloadListener(String name, DownloadEventListener downloadListener){
        synchronized(_nameToDownloadListener) {
            _nameToDownloadListener.put(name, downloadListener);
        }
    }

    public void removeDownloadListener(String name) {
        synchronized(_nameToDownloadListener) {
            _nameToDownloadListener.remove(name);
        }
    }
    
    public String toString(){
        synchronized(_nameToDownloadListener){
            // The key set is copied under the lock, so the string is built from a consistent
            // snapshot.
            return "DownloadManager{" +
                "Listeners=" + new HashSet( _nameToDownloadListener.keySet()) + "}";
        }
    }

    /**
     * Start and progress notifications need no action; only completion and failure are acted on.
     */
    public void onFileDownloadStart(FileDownload file) {

    }

    public void onFileDownloadProgress(FileDownload file, long progress) {
    }

    /**
     * This is the primary entry point for the download manager. All files downloaded through the 
     * application will pass through this class. If no registered event listener handles the file
     * this class will attempt to move the file to the users default save directory.
     * @param file
     * @throws Exception
     */
    public void onFileDownloadComplete(FileDownload file) throws Exception {
        LOG.info("Received downloaded file for service: " + file.getServiceId());
        LOG.debug("File download: " + file.toString());
        Collection listeners;
        synchronized( _nameToDownloadListener ) {
            // Copying the values under the lock lets listeners be added or removed during dispatch
            // without concurrent modification, and no lock is held while listener code runs. The
            // copy is a set, so one instance registered under two names is called only once.
            listeners = new HashSet(_nameToDownloadListener.values());
        }
        boolean handled = false;
        for(Iterator i = listeners.iterator(); i.hasNext();) {
            DownloadEventListener listener = (DownloadEventListener) i.next();
            LOG.debug("Delegating to event listener: " + listener.toString());
            // The || short-circuits: once one listener returns true, the remaining ones are not
            // called. The HashSet gives no fixed order, so which listener takes a file that
            // several accept is not determined by registration order.
            handled = handled || listener.onDownloadEvent(file);
        }

        if(!handled) { //default behavior
            LOG.info("Download event not handled, using default settings: " + file.toString());
            String directory = _client.getPreferences().getDefaultSaveDirectory();
            
            String prefix = _client.getPreferences().getDefaultFilePrefix();
            String extension = "." + file.getExtension();
            
            // When the extension is null or the file is an archive, the name gets no suffix; this
            // replaces the ".null" built just above.
            if(file.getExtension() == null || file.isCompressedArchive()) {
                extension = "";
            }
            
            if(prefix == null) {
                prefix = "";
            }
            String fileName = file.getName();
            
            if(fileName == null) {
                fileName = "";
            }
            
            File origFile = file.getFile();
            // Only the file name is normalized, not the directory. Example: prefix "rpt", name
            // "summary", extension "csv" gives rptsummary.csv.
            File newFile = new File(directory + File.separator + FileUtils.normalizeFileName(prefix + fileName + extension));
            int counter = 0;
            
            // On a collision a counter starting at 0 is inserted before the extension:
            // rptsummary_0.csv, then rptsummary_1.csv, and so on until a free name is found.
            while(newFile.exists()){
                newFile = new File(directory + File.separator + FileUtils.normalizeFileName(prefix + fileName + "_" + counter + extension));
                counter++;
            }
            
            LOG.debug("Writing to default download location: " + newFile.getAbsolutePath());
            
            // renameTo throws on failure, so the events below are published only after a
            // successful move.
            renameTo(origFile, newFile, file.isCompressedArchive());
            AuditEvent auditEvent = new AuditEvent();
            auditEvent.setDetails("File successfully received");
            auditEvent.setService("UNKNOWN");
            auditEvent.setType(1);
            auditEvent.setAction("File Receive");
            auditEvent.setFileName(newFile.getName());
            auditEvent.setDataType(file.getServiceId());
            auditEvent.setDirection(1);
            auditEvent.addExtraInformation("File context", file.getDataType());
            // The size and path are read from the delivered location, because the spool file no
            // longer exists there.
            auditEvent.addExtraInformation("File Size", String.valueOf(FileUtils.getFileSize(newFile)));
            auditEvent.addExtraInformation("File Path", newFile.getAbsolutePath());
            auditEvent.addExtraInformation("Transaction ID", file.getMessageId());
            auditEvent.addExtraInformation("Status", "Received");
            _client.getEventQueue().publishEvent(auditEvent);
            _client.getEventQueue().publishEvent(new FileTransferCompleteEvent(newFile.getName(), newFile.length(), file.getServiceId(),
                            0));
        }
    }

    public void onFileDownloadFailure(FileDownload file) throws Exception {
        AuditEvent auditEvent = new AuditEvent();
        auditEvent.setDetails("System error receiving file, file may need to be resent");
        auditEvent.setService(file.getServiceId());
        auditEvent.setType(2);
        auditEvent.setAction("File Receive");
        Map sftReceiveServices = _client.getSFTReceiveServices();      
        // Only SFT receive services and the CHECKIMAGE service get a file name. SFT services are
        // also relabeled SFTRECEIVE, with the service id kept as the data type.
        if(sftReceiveServices.containsKey(file.getServiceId())){
            auditEvent.setFileName(file.getName() + "." + file.getExtension());
            auditEvent.setDataType(file.getServiceId());
            auditEvent.setService("SFTRECEIVE");
        } else if(file.getServiceId().equals("CHECKIMAGE")){
            auditEvent.setFileName(file.getName() + file.getExtension());
        }
        auditEvent.setDirection(1);
        // The size comes from the spool file, since nothing was delivered.
        auditEvent.addExtraInformation("File Size", String.valueOf(file.getFile().length()));
        auditEvent.addExtraInformation("Transaction ID", file.getMessageId());
        auditEvent.addExtraInformation("Status", "Failed");
        _client.getEventQueue().publishEvent(auditEvent);
    }

    /**
     * Upload and update callbacks are part of the channel listener contract but need no action
     * here.
     */
    public void onFileUploadStart(FileUpload file) throws Exception {
    }

    public void onFileUploadProgress(FileUpload file, long progress, long total) throws Exception {
    }

    public void onFileUploadComplete(FileUpload file) throws Exception {
    }

    public void onUpdatesNeededStatusChange(List<ApplicationUpdate> updates, String sessionId, boolean willPrompt) throws Exception {
    }
}
