/*
 * Callbacks that DesktopChannel invokes around transfers and update checks; any of them may throw,
 * and the channel logs the exception and carries on. A download gets a start callback, then
 * progress, then either complete or failure; failing in complete sends the error text to the
 * server.
 */
package com.obs.channels.desktop.client;

import com.obs.channels.desktop.data.ApplicationUpdate;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.channels.desktop.data.FileUpload;

import java.util.List;

public interface DesktopChannelListener {
	public void onFileDownloadStart(FileDownload download) throws Exception;
	public void onFileDownloadProgress(FileDownload download, long progress) throws Exception;
	public void onFileDownloadComplete(FileDownload download) throws Exception;
	public void onFileDownloadFailure(FileDownload download) throws Exception;
	public void onFileUploadStart(FileUpload upload) throws Exception;
	public void onFileUploadProgress(FileUpload upload, long uploaded, long total) throws Exception;
	public void onFileUploadComplete(FileUpload upload) throws Exception;
	public void onUpdatesNeededStatusChange(List<ApplicationUpdate> updates, String sessionId, boolean notify) throws Exception;
}
