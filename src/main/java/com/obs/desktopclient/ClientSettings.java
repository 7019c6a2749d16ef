/*
 * Carries the settings a client needs to connect and log in: bank, company code, user name,
 * password, authentication type, client id, an identification map and a numeric client type. An
 * instance is either built empty and filled through setters, or filled at once by the
 * eight-argument constructor. Being serializable, it can be stored or passed as one object.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.util.Map;

public class ClientSettings implements Serializable {
    /**
     * These three are the values meant for _clientType; the class itself never checks that a
     * stored type is one of them.
     */
    public static final int DESKTOP_CLIENT=0;
    public static final int TOKEN_CLIENT=1;
    public static final int MSB_CLIENT=2;
    
    private String _bankId;
    private String _companyCode;
    private String _userName;
    /**
     * Kept as a plain String and returned unchanged by getPassword.
     */
    private String _password;
    private String _authType;
    private String _clientId;
    /**
     * Raw Map, so its keys and values are untyped; the constructor and setter keep the caller's
     * own map reference.
     */
    private Map _clientIdentification;
    private int _clientType;


    public ClientSettings()
    {
    }

    public ClientSettings(String bankId, String companyCode, String userName, String password, String authType, String clientId,Map clientIdentification,int clientType)
    {
        _bankId = bankId;
        _companyCode = companyCode;
        _userName = userName;
        _password = password;
        _authType = authType;
        _clientId = clientId;
        _clientIdentification = clientIdentification;
        _clientType = clientType;
    }

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        this._bankId = bankId;
    }

    public String getCompanyCode() {
        return _companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this._companyCode = companyCode;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    public String getPassword() {
        return _password;
    }

    public void setPassword(String password) {
        this._password = password;
    }

    public String getAuthType() {
        return _authType;
    }

    public void setAuthType(String authType) {
        this._authType = authType;
    }

    public String getClientId() {
        return _clientId;
    }

    public void setClientId(String clientId) {
        this._clientId = clientId;
    }

    public Map getClientIdentification() {
        return _clientIdentification;
    }

    public void setClientIdentification(Map clientIdentification) {
        this._clientIdentification = clientIdentification;
    }

    public int getClientType() {
        return _clientType;
    }

    public void setClientType(int clientType) {
        this._clientType = clientType;
    }
}
