/*
 * Carries DownloadService entries to listeners registered under the LoadDownloadServices key.
 */
package com.obs.desktopclient.core.event;

import com.obs.channels.desktop.data.DownloadService;

import java.util.Collection;

public class LoadDownloadServicesEvent implements Event
{
    public static final String EVENT_TYPE = "LoadDownloadServices";

    /**
     * Stored by reference without a null check, so getServices may return null and reflects any
     * later changes the caller makes.
     */
    private Collection<DownloadService> _services;

    public LoadDownloadServicesEvent(Collection<DownloadService> services)
    {
        this._services = services;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public Collection<DownloadService> getServices()
    {
        return this._services;
    }
}
