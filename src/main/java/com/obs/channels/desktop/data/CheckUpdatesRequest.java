/*
 * Describes an update check for a session. The constructor sets all four fields, but only the
 * session id and the component versions have getters.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

/**
 * Asks which installed components (id to version) have updates.
 */
public class CheckUpdatesRequest implements Serializable {

    private String _sessionId;
    /**
     * A raw Map; its getter returns this same reference, so changes made through it alter the
     * request.
     */
    private Map _componentVersions;
    private String _environment;
    /**
     * Stored as passed and never read back here, since it has no getter.
     */
    private Map _clientIdentification;

    public CheckUpdatesRequest() {
    }

    public CheckUpdatesRequest(String sessionId, Map componentVersions, String environment, Map clientIdentification) {
        _sessionId = sessionId;
        _componentVersions = componentVersions;
        _environment = environment;
        _clientIdentification = clientIdentification;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public Map getComponentVersions() {
        return _componentVersions;
    }
}
