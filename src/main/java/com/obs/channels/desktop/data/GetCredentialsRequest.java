/*
 * Pairs a session id with an application id as a serializable credentials request. The
 * two-argument constructor takes the session id first, and the no-arg form leaves both null until
 * the setters are called. Neither value is checked.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

public class GetCredentialsRequest implements Serializable {

    private String _sessionId;
    private String _applicationId;

    public GetCredentialsRequest() {
    }

    public GetCredentialsRequest(String sessionId, String applicationId) {
        this._sessionId = sessionId;
        this._applicationId = applicationId;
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
}
