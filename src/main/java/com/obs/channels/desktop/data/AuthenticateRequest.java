/*
 * Carries the values a client sends to authenticate a session. The full constructor sets all six
 * fields at once and there are no setters, but only the session id and the user name can be read
 * back through getters.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * Authenticates a connected session as a user of a bank and company.
 */
public class AuthenticateRequest implements Serializable {

    private String _sessionId;
    private String _bankId;
    private String _companyId;
    private String _userName;
    private String _clientId;
    /**
     * Kept as a double, so a client version travels as a number such as 2.5 rather than as text.
     */
    private double _version;

    /**
     * Leaves every String field null and the version at 0.0.
     */
    public AuthenticateRequest() {
    }

    public AuthenticateRequest(String sessionId, String bankId, String companyId, String userName, String clientId, double version) {
        _sessionId = sessionId;
        _bankId = bankId;
        _companyId = companyId;
        _userName = userName;
        _clientId = clientId;
        _version = version;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public String getUserName() {
        return _userName;
    }
}
