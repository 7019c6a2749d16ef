package com.obs.desktopclient.core.download;

import com.obs.channels.desktop.data.SFTReceiveService;
import com.obs.desktopclient.core.DesktopClient;

/**
 * Extensible plugin class to allow a developer to hook
 * into the SFT Receive events.
 */
public interface SFTReceiveEventListenerPlugin extends DownloadEventListener {

    /**
     * Initialize the plugin with the DesktopClient instance and the SFT download service being listened for.
     *
     * @param client instance of the desktop client
     * @param service download service this plugin is listening to
     */
    public void initialize(DesktopClient client, SFTReceiveService service);
}
