package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * TokenRegistrationRequest
 *
 */
public class TokenRegistrationRequest
implements Serializable, TokenRegistration {

	/** Bank Id */
	private String _bankId;

	/** Company Code */
	private String _companyCode;

	/** User Name */
	private String _userName;

	/** Registration Code */
	private String _registrationCode;

	/** Token Id */
	private String _token;

	/** Token Name */
	private String _tokenName;

	/** Replaced Token Name */
	private String _replacedToken;

	/** Wikid Registration Access Token */
	private byte[] _wikidRegistrationAccessToken;

	/**
	 * Creates a <code>TokenRegistrationRequest</code>.
	 */
	public TokenRegistrationRequest() {
		// Does nothing.
	}

	/**
	 * Creates a <code>TokenRegistrationRequest</code>.
	 * 
	 * @param bankId Bank Id
	 * @param companyCode Company Code
	 * @param userName User Name
	 * @param registrationCode Registration Code
	 * @param token Token Id
	 * @param tokenName Token Name
	 * @param replacedToken Replaced Token Name
	 * @param wikidRegistrationAccessToken Wikid Registration Access Token
	 */
	public TokenRegistrationRequest(final String bankId,
				final String companyCode,
				final String userName,
				final String registrationCode,
				final String token,
				final String tokenName,
				final String replacedToken,
				final byte[] wikidRegistrationAccessToken) {
		// As in the confirmation request, registrationCode comes before token. Both are Strings,
		// so swapped arguments compile without error.
		_bankId = bankId;
		_companyCode = companyCode;
		_userName = userName;
		_registrationCode = registrationCode;
		_token = token;
		_tokenName = tokenName;
		_replacedToken = replacedToken;
		// The byte array is stored by reference, so changes the caller makes to it later show up
		// here.
		_wikidRegistrationAccessToken = wikidRegistrationAccessToken;
	}

	public String getBankId() {
		return _bankId;
	}

	public void setBankId(final String bankId) {
		_bankId = bankId;
	}

	public String getCompanyCode() {
		return _companyCode;
	}

	public void setCompanyCode(final String companyCode) {
		_companyCode = companyCode;
	}

	public String getUserName() {
		return _userName;
	}

	public void setUserName(final String userName) {
		_userName = userName;
	}

	public String getRegistrationCode() {
		return _registrationCode;
	}

	public void setRegistrationCode(final String registrationCode) {
		_registrationCode = registrationCode;
	}

	public String getToken() {
		return _token;
	}

	public void setToken(final String token) {
		_token = token;
	}

	public String getTokenName() {
		return _tokenName;
	}

	public void setTokenName(final String tokenName) {
		_tokenName = tokenName;
	}

	/**
	 * This method satisfies TokenRegistration. It returns null when no replaced token was given.
	 */
	public String getReplacedToken() {
		return _replacedToken;
	}

	public void setReplacedToken(final String replacedToken) {
		_replacedToken = replacedToken;
	}

	/**
	 * Returns the same array this request holds, not a copy.
	 */
	public byte[] getWikidRegistrationAccessToken() {
		return _wikidRegistrationAccessToken;
	}

	public void setWikidRegistrationAccessToken(final byte[] wikidRegistrationAccessToken) {
		_wikidRegistrationAccessToken = wikidRegistrationAccessToken;
	}
}
