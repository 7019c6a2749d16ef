/*
 * Pairs a session id with a component id as a serializable request. The no-arg constructor leaves
 * both fields null for the setters to fill. The two-argument constructor takes the session id
 * first and the component id second, and neither value is checked.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

public class DownloadComponentRequest implements Serializable {

    private String _sessionId;
    private String _componentId;

    public DownloadComponentRequest() {
    }

    public DownloadComponentRequest(String sessionId, String componentId) {
        this._sessionId = sessionId;
        this._componentId = componentId;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        this._sessionId = sessionId;
    }

    public String getComponentId() {
        return _componentId;
    }

    public void setComponentId(String componentId) {
        this._componentId = componentId;
    }
}
