/*
 * Bundles a session id, an application id and a credentials map into one Serializable value
 * object, filled either by the three-argument constructor or by the no-argument constructor
 * followed by the setters.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

/**
 * SaveCredentialsRequest
 *
 */
public class SaveCredentialsRequest
implements Serializable {
    
    /** SessionId */
    private String _sessionId;

    /** Application Id */
    private String _applicationId;

    /** Credentials */
    private Map _credentials;

    /**
     * Creates a SaveCredentialsRequest
     */
    public SaveCredentialsRequest() {
        // Does nothing.
    }

    /**
     * Creates a SaveCredentialsRequest
     * 
     * @param sessionId Session Id
     * @param applicationId Application Id
     * @param credentials Credentials
     */
    public SaveCredentialsRequest(final String sessionId,
                                  final String applicationId,
                                  final Map credentials) {
        // No argument is checked, so any of the three may be null and stays null until a setter
        // replaces it.
        _sessionId = sessionId;
        _applicationId = applicationId;
        _credentials = credentials;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }

    public String getApplicationId() {
        return _applicationId;
    }

    public void setApplicationId(String applicationId) {
        _applicationId = applicationId;
    }

    /**
     * Returns the stored map itself with raw types, so callers must cast keys and values, and Java
     * serialization of this object fails if the map holds an entry that is not serializable.
     */
    public Map getCredentials() {
        return _credentials;
    }

    public void setCredentials(Map credentials) {
        _credentials = credentials;
    }
}
