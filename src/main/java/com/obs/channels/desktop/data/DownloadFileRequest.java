/*
 * Pairs a session id with a file id as a serializable request. The two-argument constructor takes
 * the session id first, and the no-arg form leaves both null until the setters are called. Neither
 * value is checked.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

public class DownloadFileRequest implements Serializable {

    private String _sessionId;
    private String _fileId;

    public DownloadFileRequest() {
    }

    public DownloadFileRequest(String sessionId, String fileId) {
        this._sessionId = sessionId;
        this._fileId = fileId;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        this._sessionId = sessionId;
    }

    public String getFileId() {
        return _fileId;
    }

    public void setFileId(String fileId) {
        this._fileId = fileId;
    }
}
