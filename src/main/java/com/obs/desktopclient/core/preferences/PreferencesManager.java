package com.obs.desktopclient.core.preferences;

import com.obs.desktopclient.core.DesktopStartupException;
import com.obs.desktopclient.core.event.EventQueue;

import java.io.IOException;

/*
 * Manages preferences.
 */
public interface PreferencesManager
{
    /**
     * Returns preferences.
     * 
     * @return Preferences.
     */
    public Preferences getPreferences();
    
    /**
     * Saves all preferences.
     * 
     * @throws IOException in case of error saving data.
     */
    public void save() throws IOException;

    /**
     * Initializes the manager.
     * 
     * @param serializedPreferences Serialized preferences, or null (if none exist).
     * @param queue Event queue.
     * @throws IOException in case of error loading serialized data.
     * @throws DesktopStartupException when a desktop client startup error occurs.
     */
    public void initialize(byte[] serializedPreferences, EventQueue queue) throws IOException, DesktopStartupException;
    
    /**
     * Allows or prevents the save method of the preferences manager from writing
     * preferences to file.
     * 
     * @param allow Permission to save to file.
     */
    public void setAllowSave(boolean allow);
}
