/*
 * Bundles a session id, an application id and a raw credentials map into one serializable object.
 * It can be created empty and filled by setters, or filled through the three-argument constructor.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.util.Map;

public class LoginCredentials implements Serializable {
    private String _sessionId;
    private String _applicationId;
    /**
     * Untyped Map kept by reference, so later changes the caller makes to that map show through
     * getCredentials.
     */
    private Map _credentials;

    public LoginCredentials() {
    }

    public LoginCredentials(String sessionId, String applicationId, Map credentials) {
        _sessionId = sessionId;
        _applicationId = applicationId;
        _credentials = credentials;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        this._sessionId = sessionId;
    }

    public String getApplicationId() {
        return _applicationId;
    }

    public void setApplicationId(String applicationId) {
        this._applicationId = applicationId;
    }

    public Map getCredentials() {
        return _credentials;
    }

    public void setCredentials(Map credentials) {
        this._credentials = credentials;
    }
}
