package com.obs.desktopclient.core.download;

import com.obs.channels.desktop.data.DownloadService;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.audit.AuditEvent;
import com.obs.desktopclient.core.datamodel.DownloadSettingsVO;
import com.obs.desktopclient.core.datamodel.SettingsKeyVO;
import com.obs.desktopclient.core.event.FileTransferCompleteEvent;
import com.obs.desktopclient.utils.DesktopMacros;
import com.obs.desktopclient.utils.Environment;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;
import com.obs.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.TimeZone;

/**
 * Default listener class that handles file downloads received by the system.
 * For every file received, it stores the file in the download location if one is set for
 * this type of files; otherwise, it informs the user of the need to set up a download
 * location.
 * 
 *
 */
public class DownloadListener implements DownloadEventListener {

	/**
	 * The download service handled by this listener.
	 */
	private DownloadService _service;
	
	private DesktopClient _client;
	
	/**
	 * Internal logger implementation.
	 */
	private static Logger LOG = new Logger(DownloadListener.class.getName());

	/**
	 * Constructor.
	 */
	public DownloadListener(DesktopClient client, DownloadService service){
		_client = client;
		_service = service;
	}
	
	
	/**
	 * Checks to see if this instance can handle the file passed as a parameter here.
	 * This instance can do so if the file's service id corresponds to the one set up
	 * for this handler.
	 * 
	 * @param file the file to check.
	 * @return true if this instance can handle the file provided as parameter.
	 */
	protected boolean canHandle(FileDownload file){
		// The file's service id may be null, which simply fails the match; the service's own id
		// must not be null.
		return _service.getServiceId().equals(file.getServiceId());
	}

	/**
	 * Returns the DownloadParameters object for a given file.
	 * 
	 * @param file
	 * @return the DownloadParameters object for a given file.
	 * 
	 */
	protected DownloadSettingsVO getDownloadParameters(FileDownload file){
		// The key has a null dataType, so only settings saved without a data type match. A null
		// result means no settings, and every value below then falls back to a default.
		SettingsKeyVO key = new SettingsKeyVO(file.getServiceId(), null, file.getSendingPrincipalId());
		return (DownloadSettingsVO)_client.getPreferences().getDownloadSettings().get(key);
	}

	protected String getServiceId(){
		return _service.getServiceId();
	}
	
	protected DesktopClient getDesktopClient(){
		return _client;
	}
	
	/**
	 * Gets the default file name from the service configuration.
	 * @param file
	 * @return the default file name.
	 */
	protected String getDefaultFileName(FileDownload file){
		// The file is not used here; overrides receive it.
		return _service.getDefaultFileName();
	}

	/**
	 * Gets the default file extension from the service configuration.
	 * @param file
	 * @return the default file extension.
	 */
	protected String getDefaultFileExtension(FileDownload file) {
		return _service.getDefaultFileExtension();
	}
	
	/**
	 * Handles a downloaded file from the backend.
	 * If this instance can handle the file (checks by service id), the instance will try to 
	 * save the file in the location assigned for the file's service and publish audit
	 * events about the outcome.
	 * 
	 * @param file the downloaded file.
	 * @return true if this instance handled the file.
	 * @throws Exception 
	 */
	public boolean onDownloadEvent(FileDownload file) throws Exception {
		
		String finalFileName = null;
		// Starts as "." so the failure audit event always has a path, even when the error comes
		// before a directory is chosen.
		String destinationDirectory = ".";
		
		if (canHandle(file)){
			try {
				LOG.info("Handling download event for serviceid: " + _service.getServiceId() + ": " + file.toString());
				
				DownloadSettingsVO params = getDownloadParameters(file);
				
				LOG.debug("Params: " + params);
				
				String renamedFileName = params != null ? params.getFileName() : null;
				String renamedFileExt = params != null ? params.getFileExtension() : null;
				String renamedFilePath = params != null ? params.getPath() : null;
				
				boolean overwrite = params != null ? params.isOverwrite() : false;
				boolean isBankOverride = params != null ? params.isSetFromBank() : false;
				
				String destinationName = getDefaultFileName(file);
				// The file's own extension wins; the service default is used only when it is empty
				// or null.
				String destinationExtension = StringUtils.checkNull(file.getExtension()) ? getDefaultFileExtension(file) : file.getExtension();
				
				// A path of only whitespace counts as unset.
				if(renamedFilePath != null && renamedFilePath.trim().length() != 0){
					destinationDirectory = renamedFilePath;
				}else{
					String defaultDirectory = getDesktopClient().getPreferences().getDefaultSaveDirectory();
					// With no default directory either, a warning is published but the file is
					// still saved, into "." resolved below.
					if(defaultDirectory != null){
						destinationDirectory = defaultDirectory;
					}else{
						//
						// raise audit event to warn that no directory is defined for the file type
						//
						AuditEvent errorEvent = new AuditEvent();

						errorEvent.setDetails("No download directory specified for file type " + file.getServiceId());
						errorEvent.setService(getServiceId());
						errorEvent.setType(1);	// warning
						errorEvent.setAction("File Receive");
						errorEvent.setFileName(file.getName());
						errorEvent.setDataType(file.getDataType());
						errorEvent.setPrincipalId(file.getSendingPrincipalId());
						errorEvent.setDirection(1);	// incoming
						errorEvent.addExtraInformation("File Path", destinationDirectory);
						errorEvent.addExtraInformation("Transaction ID", file.getMessageId());
						
						_client.getEventQueue().publishEvent(errorEvent);
						
					}
				}
				
				// Expanded after the fallback is chosen so a configured path and "." are resolved
				// the same way.
				destinationDirectory = Environment.expandRelativePath(destinationDirectory);
				
				// Without the bank override a configured extension always wins; with it, it is
				// used only when neither file nor service gave one. Example: file "csv",
				// configured "txt" gives "txt" normally and "csv" under the bank override.
				if(renamedFileExt != null && !renamedFileExt.equalsIgnoreCase("")){
					if (!isBankOverride){
						destinationExtension = renamedFileExt; 
					}else if(StringUtils.checkNull(destinationExtension)){
						//
						// if the backend did not set an extension then use the adapters
						//
						destinationExtension = renamedFileExt;
					}
				}
				
				// An empty configured name keeps the service default name.
				if(renamedFileName != null && !renamedFileName.equalsIgnoreCase("")){
					destinationName = renamedFileName;
				}
				
				// Compressed archives get no extension, whatever was chosen above.
				if(file.isCompressedArchive()){
					destinationExtension = null;
				}
						
					
				finalFileName = DesktopMacros.evaluateMacrosString(destinationName, destinationExtension, _service.getServiceName(), file.getDetails(), TimeZone.getDefault());
				File origFile = file.getFile();
				// The name on disk may differ from the configured pattern once macros and
				// normalization are applied.
				finalFileName = FileUtils.normalizeFileName(finalFileName, true);
				File newFile = new File (destinationDirectory + File.separator + finalFileName);
				
				if (overwrite){
					if (newFile.exists()){
						// A failed delete throws IOException, which the catch below audits and
						// rethrows.
						if (!newFile.delete()){
							LOG.error("Error deleting existing downloaded file: "+newFile.getAbsolutePath());
							throw new IOException("Error deleting existing downloaded file to overwrite: "+newFile.getAbsolutePath());
						}
					}
				}else{
					//
					// scan for a free file name
					//
					int counter = 0;
					while(newFile.exists()){
						// The counter goes before the extension and before macro expansion:
						// "report" tries "report_0", then "report_1", until a free name is found.
						finalFileName = DesktopMacros.evaluateMacrosString(destinationName + "_" + counter, destinationExtension, _service.getServiceName(), file.getDetails(), TimeZone.getDefault());
						finalFileName = FileUtils.normalizeFileName(finalFileName, true);
						newFile = new File (destinationDirectory + File.separator + finalFileName);
						counter ++;
					}
				}
				
				//
				// rename to requested filename
				LOG.debug("Moving to download location: " + newFile.getAbsolutePath());
				DownloadManager.renameTo(origFile, newFile, file.isCompressedArchive());
				
				AuditEvent successEvent = new AuditEvent();
				
				successEvent.setDetails("File successfully received");
				successEvent.setService(getServiceId());
				successEvent.setType(0);	// info
				successEvent.setAction("File Receive");
				successEvent.setFileName(finalFileName);
				successEvent.setDataType(file.getDataType());
				successEvent.setDirection(1);	// incoming
				successEvent.setPrincipalId(file.getSendingPrincipalId());
				// The size is read at the new location after the move.
				successEvent.addExtraInformation("File Size", String.valueOf(FileUtils.getFileSize(newFile)));
				successEvent.addExtraInformation("File Path", destinationDirectory);
				successEvent.addExtraInformation("Transaction ID", file.getMessageId());
				successEvent.addExtraInformation("Status", "Received");
				
				_client.getEventQueue().publishEvent(successEvent);
				
				//
				// pop-up balloon saying that a file has been received
				//
				_client.getEventQueue().publishEvent(
						new FileTransferCompleteEvent(newFile.getName(), newFile.length(), file.getServiceId(), 0)
				);
				
				return true;
			}catch(Exception ex){
				LOG.error("Error handling download: " + ex.getMessage(), ex);
				
				
				//
				// raise audit event to warn about the file download failure
				//
				AuditEvent auditEvent = new AuditEvent();

				auditEvent.setDetails("Error handling file download: " + ex.getMessage());
				auditEvent.setService(getServiceId());
				auditEvent.setType(2);	// error
				auditEvent.setAction("File Receive");
				// finalFileName is null if the failure came before a name was worked out.
				auditEvent.setFileName(finalFileName);
				auditEvent.setDataType(file.getDataType());
				auditEvent.setDirection(1);	// incoming
				auditEvent.setPrincipalId(file.getSendingPrincipalId());
				auditEvent.addExtraInformation("File Path", destinationDirectory);
				auditEvent.addExtraInformation("Transaction ID", file.getMessageId());
				auditEvent.addExtraInformation("Status", "Failed");
				
				_client.getEventQueue().publishEvent(auditEvent);
				
				// Rethrown so the caller sees the failure; false is returned only when the service
				// id does not match.
				throw ex;
			}
		}else{
			return false;
		}
	}
	
	public String toString(){
		StringBuilder builder = new StringBuilder();
		builder.append("DownloadListener{");
		builder.append("_serviceId='").append(_service.getServiceId()).append('\'');
		builder.append("_class='").append(this.getClass().getName()).append("'");
		builder.append('}');
		return builder.toString();	
	}
}
