package com.obs.channels.desktop.data;

/**
 * Failure of a desktop channel call, identified by a message code such as "INVALID_SESSION". The
 * server sends it back as XML and the channel throws it on the client.
 */
public class DesktopChannelException extends Exception {

    private String _messageCode;

    public DesktopChannelException() {
    }

    public DesktopChannelException(String messageCode) {
        super(messageCode);
        _messageCode = messageCode;
    }

    public DesktopChannelException(String messageCode, Throwable cause) {
        super(messageCode, cause);
        _messageCode = messageCode;
    }

    public String getMessageCode() {
        return _messageCode;
    }
}
