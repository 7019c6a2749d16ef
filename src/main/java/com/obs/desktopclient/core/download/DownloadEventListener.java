package com.obs.desktopclient.core.download;

import com.obs.channels.desktop.data.FileDownload;

/**
 * Callback interface that should be implemented by any class that needs to be notified
 * when new files are downloaded. The implementor needs to know only in what form the
 * file appears to our client and can count on that method being invoked when new files
 * appear in the client.
 *
 */
public interface DownloadEventListener {

	/**
	 * Processes this file download event.
	 * 
	 * @param downloadEvent encapsulation of the downloaded data.
	 * @return whether the event has been handled by this listener.
	 * @throws Exception 
	 */
	public boolean onDownloadEvent(FileDownload downloadEvent) throws Exception;
}
