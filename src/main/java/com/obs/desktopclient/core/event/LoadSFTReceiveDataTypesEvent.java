/*
 * Carries SFTReceiveService entries to listeners registered under the LoadSFTReceiveDataTypes key.
 */
package com.obs.desktopclient.core.event;

import com.obs.channels.desktop.data.SFTReceiveService;

import java.util.Collection;

public class LoadSFTReceiveDataTypesEvent implements Event
{
    public static final String EVENT_TYPE = "LoadSFTReceiveDataTypes";

    /**
     * Stored by reference without a null check, so getServices may return null and reflects any
     * later changes the caller makes.
     */
    private Collection<SFTReceiveService> _services;

    public LoadSFTReceiveDataTypesEvent(Collection<SFTReceiveService> services)
    {
        this._services = services;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public Collection<SFTReceiveService> getServices()
    {
        return this._services;
    }
}
