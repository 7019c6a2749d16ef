package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * Acknowledges a received file by its message id. A null error means the file was received.
 */
public class AcknowledgeFileRequest implements Serializable {

    private String _sessionId;
    private String _messageId;
    private String _error;

    public AcknowledgeFileRequest() {
    }

    public AcknowledgeFileRequest(String sessionId, String messageId, String error) {
        _sessionId = sessionId;
        _messageId = messageId;
        _error = error;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public String getMessageId() {
        return _messageId;
    }

    public String getError() {
        return _error;
    }
}
