/*
 * Bundles a user's identity, credentials and client details for a check made without a session.
 * All seven fields are set only through the full constructor, and only the user id and the
 * credentials have getters.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

/**
 * Checks a user's credentials of the given authorization type, outside a session.
 */
public class AuthenticateUserRequest implements Serializable {

    private String _bankId;
    private String _companyId;
    private String _userId;
    private String _credentials;
    private String _authorizationType;
    private String _clientId;
    /**
     * A raw Map with untyped keys and values; the constructor stores the caller's reference
     * without copying it, so later changes the caller makes to that map show through here.
     */
    private Map _clientIdentification;

    /**
     * Leaves every field null, including the client identification map.
     */
    public AuthenticateUserRequest() {
    }

    public AuthenticateUserRequest(String bankId, String companyId, String userId, String credentials, String authorizationType, String clientId,
            Map clientIdentification) {
        _bankId = bankId;
        _companyId = companyId;
        _userId = userId;
        _credentials = credentials;
        _authorizationType = authorizationType;
        _clientId = clientId;
        _clientIdentification = clientIdentification;
    }

    public String getUserId() {
        return _userId;
    }

    public String getCredentials() {
        return _credentials;
    }
}
