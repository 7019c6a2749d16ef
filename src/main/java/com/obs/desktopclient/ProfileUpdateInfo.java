/*
 * A serializable holder that groups a client config, an update status, a collection of updates and
 * a credentials map. Each has a plain getter and setter that store and return the reference as
 * given, with no checks. Every field stays null until its setter is called.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

public class ProfileUpdateInfo implements Serializable
{
    private ClientConfig _profile;
    private UpdateStatus _updateStatus;
    /**
     * Raw Collection and Map types, so element types are not checked at compile time.
     */
    private Collection _updates;
    private Map _credentials;
    
    public ClientConfig getProfile() {
        return this._profile;
    }
    
    public void setProfile(final ClientConfig profile) {
        this._profile = profile;
    }
    
    public UpdateStatus getUpdateStatus() {
        return this._updateStatus;
    }
    
    public void setUpdateStatus(final UpdateStatus updateStatus) {
        this._updateStatus = updateStatus;
    }
    
    public Collection getUpdates() {
        return this._updates;
    }
    
    public void setUpdates(final Collection updates) {
        this._updates = updates;
    }
    
    public Map getCredentials() {
        return this._credentials;
    }
    
    public void setCredentials(final Map credentials) {
        this._credentials = credentials;
    }
}
