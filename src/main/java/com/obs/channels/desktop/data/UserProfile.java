/*
 * Holds the identity and authorization details of a user, such as session, principal, company and
 * bank ids, names, three authorization type strings, a forced-password-change flag, a certificate
 * and a registration access token as byte arrays. Only the default constructor exists, so every
 * field is filled through its own setter. All fields start at Java defaults except the application
 * mode, which starts as "desktop".
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * UserProfile
 * 
 */
public class UserProfile
implements Serializable {

	/** Session Id */
	private String _sessionId;

	/** Principal Id */
	private String _principalId;

	/** User Name */
	private String _userName;

	/** Company Code */
	private String _companyCode;

	/** Company Id */
	private String _companyId;

	/** Bank Id */
	private String _bankId;

	/** First Name */
	private String _firstName;

	/** Last Name */
	private String _lastName;

	/** Authorization Type */
	private String _authorizationType;

	/** Secure Browser Authorization Type */
	private String _secureBrowserAuthorizationType;

	/** Web Authorization Type */
	private String _webAuthorizationType;

	/** Flag indicating if a password change should be forced */
	private boolean _forcePasswordChange;

	/** Application Mode */
	private String _applicationMode = "desktop";

	/**
	 * Raw bytes with no format enforced here; null until setCertificate is called.
	 */
	private byte[] _certificate;

	/** Wikid Registration Access Token */
	private byte[] _wikidRegistrationAccessToken;

	public String getSessionId() {
		return _sessionId;
	}

	public void setSessionId(final String sessionId) {
		_sessionId = sessionId;
	}

	public String getPrincipalId() {
		return _principalId;
	}

	public void setPrincipalId(final String principalId) {
		_principalId = principalId;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(final String userName) {
		_userName = userName;
	}

	public String getCompanyCode() {
		return _companyCode;
	}

	public void setCompanyCode(final String companyCode) {
		_companyCode = companyCode;
	}

	public String getCompanyId() {
		return _companyId;
	}

	public void setCompanyId(final String companyId) {
		_companyId = companyId;
	}

	public String getBankId() {
		return _bankId;
	}

	public void setBankId(final String bankId) {
		_bankId = bankId;
	}

	public String getFirstName() {
		return _firstName;
	}

	public void setFirstName(final String firstName) {
		_firstName = firstName;
	}

	public String getLastName() {
		return _lastName;
	}

	public void setLastName(final String lastName) {
		_lastName = lastName;
	}

	public String getAuthorizationType() {
		return _authorizationType;
	}

	public void setAuthorizationType(final String authorizationType) {
		_authorizationType = authorizationType;
	}

	public String getSecureBrowserAuthorizationType() {
		return _secureBrowserAuthorizationType;
	}

	public void setSecureBrowserAuthorizationType(final String secureBrowserAuthorizationType) {
		_secureBrowserAuthorizationType = secureBrowserAuthorizationType;
	}

	public String getWebAuthorizationType() {
		return _webAuthorizationType;
	}

	public void setWebAuthorizationType(final String webAuthorizationType) {
		_webAuthorizationType = webAuthorizationType;
	}

	/**
	 * Returns the same array the setter stored, so a caller that modifies it changes this profile
	 * too.
	 */
	public byte[] getCertificate() {
		return _certificate;
	}

	public void setCertificate(final byte[] certificate) {
		_certificate = certificate;
	}

	/**
	 * False unless setForcePasswordChange(true) was called, since a boolean field defaults to
	 * false.
	 */
	public boolean isForcePasswordChange() {
		return _forcePasswordChange;
	}

	public void setForcePasswordChange(final boolean forcePasswordChange) {
		_forcePasswordChange = forcePasswordChange;
	}

	/**
	 * Marked deprecated, yet it still returns "desktop" for a new profile until setApplicationMode
	 * replaces that value.
	 */
	@Deprecated
	public String getApplicationMode() {
		return _applicationMode;
	}

	/**
	 * Accepts any string, including null, and overwrites the initial "desktop" value without a
	 * check.
	 */
	@Deprecated
	public void setApplicationMode(final String applicationMode) {
		_applicationMode = applicationMode;
	}

	/**
	 * Returns the Wikid Registration Access Token.
	 * 
	 * @return Wikid Registration Access Token
	 */
	public byte[] getWikidRegistrationAccessToken() {
		return _wikidRegistrationAccessToken;
	}

	/**
	 * Sets the Wikid Registration Access Token.
	 * 
	 * @param wikidRegistrationAccessToken Wikid Registration Access Token
	 */
	public void setWikidRegistrationAccessToken(final byte[] wikidRegistrationAccessToken) {
		// Keeps the caller's array reference rather than a copy, as setCertificate does.
		_wikidRegistrationAccessToken = wikidRegistrationAccessToken;
	}
}
