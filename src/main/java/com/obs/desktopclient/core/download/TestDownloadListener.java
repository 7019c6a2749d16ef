/*
 * Handles TEST-service downloads by reading the file's text and publishing it as a notification,
 * then hands the file to the inherited handling. The settings are fixed, with name TEST, extension
 * txt and overwrite on, whatever the file carries.
 */
package com.obs.desktopclient.core.download;

import com.obs.channels.desktop.data.DownloadService;
import com.obs.channels.desktop.data.FileDownload;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.datamodel.DownloadSettingsVO;
import com.obs.desktopclient.core.event.NotificationEvent;
import com.obs.utils.FileUtils;
import com.obs.utils.Logger;

import java.io.IOException;

public class TestDownloadListener extends DownloadListener {

    private static Logger LOG = new Logger(TestDownloadListener.class.getName());

    public TestDownloadListener(DesktopClient client) {
        super(client, new DownloadService("TEST","TEST","TEST","txt"));
    }

    /**
     * The notification is published only when canHandle accepts the file.
     */
    public boolean onDownloadEvent(FileDownload file) throws Exception {
        if(canHandle(file)) {
            try {
                String message = FileUtils.readFileAsString(file.getFile());
                NotificationEvent ne = new NotificationEvent(1, "Test Desktop Connection", message);
                super.getDesktopClient().getEventQueue().publishEvent(ne);
            } catch (IOException ex) {
                // An IOException while reading is only logged, so delegation still happens; other
                // exceptions propagate to the caller.
                LOG.error("Error in test file download: " + ex.getMessage(), ex);
            }
        }
        // Delegation happens whether or not canHandle accepted, and its result is what tells the
        // manager whether the file was handled.
        return super.onDownloadEvent(file);
    }

    protected DownloadSettingsVO getDownloadParameters(FileDownload file) {
        // Overwrite is set so that each new test file replaces the previous TEST.txt instead of
        // getting a new name.
        DownloadSettingsVO p = new DownloadSettingsVO();
        p.setFileName("TEST");
        p.setFileExtension("txt");
        p.setOverwrite(true);
        return p;
    }

}
