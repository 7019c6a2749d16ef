/*
 * Serializable holder for a single session id string, which is null until setSessionId is called.
 */
package com.obs.desktopclient;

import java.io.Serializable;

public class SessionHandle implements Serializable {
    private String _sessionId;

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }
}
