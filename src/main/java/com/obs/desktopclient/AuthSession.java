/*
 * Holds one login's registration data as plain mutable fields: bank id, company code, user name,
 * registration code, token, token name, replaced token and a byte-array registration access token.
 * LoginTask creates it empty, fills each field through the setters and then passes it to the
 * registration service, while the eight-argument constructor sets every field at once. Each field
 * stays null until it is set, and the class is Serializable.
 */
package com.obs.desktopclient;

import java.io.Serializable;

public class AuthSession implements Serializable, SessionData
{
    private String _bankId;
    private String _companyCode;
    private String _userName;
    private String _registrationCode;
    private String _token;
    private String _tokenName;
    private String _replacedToken;
    private byte[] _wikidRegistrationAccessToken;

    /**
     * Leaves every field null, so the setters have to supply the values afterwards.
     */
    public AuthSession()
    {
    }

    /**
     * The last argument, registration, is stored as the access-token byte array.
     */
    public AuthSession(String bankId, String companyCode, String userName, String registrationCode, String token, String tokenName,
            String replacedToken, byte[] registration)
    {
        _bankId = bankId;
        _companyCode = companyCode;
        _userName = userName;
        _registrationCode = registrationCode;
        _token = token;
        _tokenName = tokenName;
        _replacedToken = replacedToken;
        _wikidRegistrationAccessToken = registration;
    }

    public String getBankId()
    {
        return _bankId;
    }

    public void setBankId(String bankId)
    {
        _bankId = bankId;
    }

    public String getCompanyCode()
    {
        return _companyCode;
    }

    public void setCompanyCode(String companyCode)
    {
        _companyCode = companyCode;
    }

    public String getUserName()
    {
        return _userName;
    }

    public void setUserName(String userName)
    {
        _userName = userName;
    }

    public String getRegistrationCode()
    {
        return _registrationCode;
    }

    public void setRegistrationCode(String registrationCode)
    {
        _registrationCode = registrationCode;
    }

    public String getToken()
    {
        return _token;
    }

    public void setToken(String token)
    {
        _token = token;
    }

    public String getTokenName()
    {
        return _tokenName;
    }

    public void setTokenName(String tokenName)
    {
        _tokenName = tokenName;
    }

    public String getReplacedToken()
    {
        return _replacedToken;
    }

    public void setReplacedToken(String replacedToken)
    {
        _replacedToken = replacedToken;
    }

    /**
     * Returns the stored array itself, so a caller who changes its bytes changes this session as
     * well.
     */
    public byte[] getWikidRegistrationAccessToken()
    {
        return _wikidRegistrationAccessToken;
    }

    /**
     * Keeps the caller's array reference, so later writes to that array show up in this session.
     */
    public void setWikidRegistrationAccessToken(byte[] registration)
    {
        _wikidRegistrationAccessToken = registration;
    }
}
