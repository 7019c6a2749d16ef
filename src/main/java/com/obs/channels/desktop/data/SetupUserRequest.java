package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

/**
 * SetupUserRequest
 *
 */
public class SetupUserRequest
implements Serializable {
    
    /** Desktop client. */
    public static final int DESKTOP_CLIENT = 0;
    
    /** Token client. */
    public static final int TOKEN_CLIENT = 1;
    
    /** MSB client. */
    public static final int MSB_CLIENT = 2;
    
    /** Bank Id */
    private String _bankId;

    /** Company Code */
    private String _companyCode;

    /** User Name */
    private String _userName;

    /** Password */
    private String _password;

    /** Authorization Type */
    private String _authType;

    /** Client Id */
    private String _clientId;

    /** Client Identification */
    private Map _clientIdentification;

    /** Client Type */
    private int _clientType;

    /**
     * Creates a SetupUserRequest
     */
    public SetupUserRequest() {
        // Does nothing.
    }

    /**
     * Creates a SetupUserRequest
     * 
     * @param bankId Bank Id
     * @param companyCode Company Code
     * @param userName User Name
     * @param password Password
     * @param authType Authorization Type
     * @param clientId Client Id
     * @param clientIdentification Client Identification
     * @param clientType Client Type
     */
    public SetupUserRequest(final String bankId,
                            final String companyCode,
                            final String userName,
                            final String password,
                            final String authType,
                            final String clientId,
                            final Map clientIdentification,
                            final int clientType) {
        // The no-argument constructor leaves every field null except _clientType, which is 0 and
        // so equals DESKTOP_CLIENT.
        _bankId = bankId;
        _companyCode = companyCode;
        _userName = userName;
        _password = password;
        _authType = authType;
        _clientId = clientId;
        // The map is stored by reference, not copied.
        _clientIdentification = clientIdentification;
        // Any int is accepted here; nothing checks that clientType is DESKTOP_CLIENT, TOKEN_CLIENT
        // or MSB_CLIENT.
        _clientType = clientType;
    }

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        _bankId = bankId;
    }

    public String getCompanyCode() {
        return _companyCode;
    }

    public void setCompanyCode(String companyCode) {
        _companyCode = companyCode;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    /**
     * The password is held as a plain String. The field is not transient, so it is written out
     * with the rest of the object when serialized.
     */
    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        _password = password;
    }

    public String getAuthType() {
        return _authType;
    }

    public void setAuthType(String authType) {
        _authType = authType;
    }

    public String getClientId() {
        return _clientId;
    }

    public void setClientId(String clientId) {
        _clientId = clientId;
    }

    public Map getClientIdentification() {
        return _clientIdentification;
    }

    public void setClientIdentification(Map clientIdentification) {
        _clientIdentification = clientIdentification;
    }

    /**
     * Returns whatever was set, which may fall outside the three client type constants.
     */
    public int getClientType() {
        return _clientType;
    }

    public void setClientType(int clientType) {
        _clientType = clientType;
    }
}
