/*
 * Download event listener that gets the client and download service through an initialize call.
 */
package com.obs.desktopclient.core.download;

import com.obs.channels.desktop.data.DownloadService;
import com.obs.desktopclient.core.DesktopClient;

public interface DownloadEventListenerPlugin extends DownloadEventListener{

	public void initialize(DesktopClient client, DownloadService service);
}
