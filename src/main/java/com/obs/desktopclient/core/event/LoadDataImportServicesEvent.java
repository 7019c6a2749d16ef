/*
 * Carries DataImportService entries to listeners registered under the LoadDataImportServicesEvent
 * key.
 */
package com.obs.desktopclient.core.event;

import com.obs.channels.desktop.data.DataImportService;

import java.util.Collection;

public class LoadDataImportServicesEvent implements Event
{
    public static final String EVENT_TYPE = "LoadDataImportServicesEvent";

    /**
     * Holds the caller's reference, not a copy, and is not checked for null, so getServices may
     * return null.
     */
    private Collection<DataImportService> _services;

    public LoadDataImportServicesEvent(Collection<DataImportService> services)
    {
        this._services = services;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public Collection<DataImportService> getServices()
    {
        return this._services;
    }
}
