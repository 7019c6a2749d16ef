/*
 * Carries the signed-in user's profile: session and principal ids, user name, company code and id,
 * bank id, first and last names, three authorization types, a forced-password-change flag, an
 * application mode, and a certificate and registration access token held as bytes. Every field
 * starts null or false except the application mode, which starts at a shared default. Each
 * property is read and written through a plain getter and setter with no checks, and the whole
 * object is serializable.
 */
package com.obs.desktopclient;

import java.io.Serializable;

public class UserProfile implements Serializable {
    /**
     * Interned, so every new profile shares this one instance as its starting application mode.
     */
    private static final String defaultApplicationMode = "".intern();
    private String _sessionId;
    private String _principalId;
    private String _userName;
    private String _companyCode;
    private String _companyId;
    private String _bankId;
    private String _firstName;
    private String _lastName;
    private String _authorizationType;
    private String _secureBrowserAuthorizationType;
    private String _webAuthorizationType;
    /**
     * False until setForcePasswordChange(true) is called.
     */
    private boolean _forcePasswordChange;
    /**
     * Assigned at construction, so a profile reports the default mode until setApplicationMode
     * replaces it.
     */
    private String _applicationMode = defaultApplicationMode;
    /**
     * Byte arrays are held and handed out by reference, so a caller that changes the array
     * returned by getCertificate changes the profile's data too.
     */
    private byte[] _certificate;
    private byte[] _wikidRegistrationAccessToken;

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        _sessionId = sessionId;
    }

    public String getPrincipalId() {
        return _principalId;
    }

    public void setPrincipalId(String principalId) {
        _principalId = principalId;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getCompanyCode() {
        return _companyCode;
    }

    public void setCompanyCode(String companyCode) {
        _companyCode = companyCode;
    }

    public String getCompanyId() {
        return _companyId;
    }

    public void setCompanyId(String companyId) {
        _companyId = companyId;
    }

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        _bankId = bankId;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        _firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        _lastName = lastName;
    }

    public String getAuthorizationType() {
        return _authorizationType;
    }

    public void setAuthorizationType(String authorizationType) {
        _authorizationType = authorizationType;
    }

    public String getSecureBrowserAuthorizationType() {
        return _secureBrowserAuthorizationType;
    }

    public void setSecureBrowserAuthorizationType(String secureBrowserAuthorizationType) {
        _secureBrowserAuthorizationType = secureBrowserAuthorizationType;
    }

    public String getWebAuthorizationType() {
        return _webAuthorizationType;
    }

    public void setWebAuthorizationType(String webAuthorizationType) {
        _webAuthorizationType = webAuthorizationType;
    }

    public byte[] getCertificate() {
        return _certificate;
    }

    public void setCertificate(byte[] certificate) {
        _certificate = certificate;
    }

    public boolean isForcePasswordChange() {
        return _forcePasswordChange;
    }

    public void setForcePasswordChange(boolean forcePasswordChange) {
        _forcePasswordChange = forcePasswordChange;
    }

    /**
     * Marked deprecated, but it still returns the stored mode, which is the default unless it has
     * been set.
     */
    @Deprecated
    public String getApplicationMode() {
        return _applicationMode;
    }

    /**
     * Also deprecated; it accepts any value, null included, without checks.
     */
    @Deprecated
    public void setApplicationMode(String applicationMode) {
        _applicationMode = applicationMode;
    }

    public byte[] getWikidRegistrationAccessToken() {
        return _wikidRegistrationAccessToken;
    }

    public void setWikidRegistrationAccessToken(byte[] wikidRegistrationAccessToken) {
        _wikidRegistrationAccessToken = wikidRegistrationAccessToken;
    }
}
