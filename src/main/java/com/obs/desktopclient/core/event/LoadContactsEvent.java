/*
 * Carries a raw, untyped Collection of contacts. It is stored by reference without a null check,
 * so getContacts can return null.
 */
package com.obs.desktopclient.core.event;

import java.util.Collection;

public class LoadContactsEvent implements Event
{
    public static final String EVENT_TYPE = "LoadContactsEvent";

    private Collection _contacts;

    public LoadContactsEvent(Collection contacts)
    {
        this._contacts = contacts;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public Collection getContacts()
    {
        return this._contacts;
    }
}
