/*
 * Carries a synchronize result: a DesktopProfile, an update status of the nested
 * DesktopChannel.UpdateStatus type, a collection of updates and a credentials map. Each value is
 * set separately and stays null until its setter runs.
 */
package com.obs.channels.desktop.data;

import com.obs.channels.desktop.client.DesktopChannel;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * SynchronizeResponse
 *
 */
public class SynchronizeResponse
implements Serializable {
    
    /** Profile */
    private DesktopProfile _profile;

    /** Update Status */
    private DesktopChannel.UpdateStatus _updateStatus;

    /** Updates */
    private Collection _updates;

    /** Credentials */
    private Map _credentials;

    public DesktopProfile getProfile() {
        return _profile;
    }

    public void setProfile(DesktopProfile profile) {
        _profile = profile;
    }

    public DesktopChannel.UpdateStatus getUpdateStatus() {
        return _updateStatus;
    }

    public void setUpdateStatus(DesktopChannel.UpdateStatus updateStatus) {
        _updateStatus = updateStatus;
    }

    /**
     * Raw collection returned uncast and as the same reference the setter received.
     */
    public Collection getUpdates() {
        return _updates;
    }

    public void setUpdates(Collection updates) {
        _updates = updates;
    }

    public Map getCredentials() {
        return _credentials;
    }

    public void setCredentials(Map credentials) {
        _credentials = credentials;
    }
}
