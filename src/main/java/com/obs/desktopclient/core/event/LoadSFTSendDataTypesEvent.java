/*
 * Carries SFTSendService entries to listeners registered under the LoadSFTSendDataTypes key.
 */
package com.obs.desktopclient.core.event;

import com.obs.channels.desktop.data.SFTSendService;

import java.util.Collection;

public class LoadSFTSendDataTypesEvent implements Event
{
    public static final String EVENT_TYPE = "LoadSFTSendDataTypes";

    /**
     * Stored by reference without a null check, so getServices may return null and reflects later
     * caller changes.
     */
    private Collection<SFTSendService> _services;

    public LoadSFTSendDataTypesEvent(Collection<SFTSendService> services)
    {
        this._services = services;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public Collection<SFTSendService> getServices()
    {
        return this._services;
    }
}
