package com.obs.desktopclient.core.update;

import com.obs.desktopclient.core.DesktopClient;

/*
 * Command used to update the application.
 */
public interface UpdateCommand
{
    /**
     * Launches the update process.
     * 
     * @param dclient Desktop client.
     */
    public void update(DesktopClient dclient);
}
