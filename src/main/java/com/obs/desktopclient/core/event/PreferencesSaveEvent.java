/*
 * Carries a Preferences object to PreferencesSave listeners by reference, so they see the same
 * instance the publisher holds, not a snapshot of it.
 */
package com.obs.desktopclient.core.event;

import com.obs.desktopclient.core.preferences.Preferences;

public class PreferencesSaveEvent implements Event
{
    public static final String EVENT_TYPE = "PreferencesSave";

    private Preferences _preferences;

    public PreferencesSaveEvent(Preferences prefs)
    {
        this._preferences = prefs;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public Preferences getPreferences()
    {
        return _preferences;
    }
}
