/*
 * Carries a single session id string as a Serializable object; the id stays null until
 * setSessionId is called.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * Session
 *
 */
public class Session
implements Serializable {
    
    /** Session Id */
    private String _sessionId;

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }
}
