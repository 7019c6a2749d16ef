package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

/**
 * TokenRegistrationConfirmationRequest
 *
 */
public class TokenRegistrationConfirmationRequest
implements Serializable, TokenRegistration {

	/** Bank Id */
	private String _bankId;

	/** Company Code */
	private String _companyCode;

	/** User Name */
	private String _userName;

	/** Token Id */
	private String _token;

	/** Registration Code */
	private String _registrationCode;

	/** Extra fields for confirmation */
	private Map _confirmationFields;

	/** Replaced Token Name */
	private String _replacedToken;

	/**
	 * Creates a <code>TokenRegistrationConfirmationRequest</code>.
	 */
	public TokenRegistrationConfirmationRequest() {
		// Does nothing.
	}

	/**
	 * Creates a <code>TokenRegistrationConfirmationRequest</code>.
	 * 
	 * @param bankId Bank Id
	 * @param companyCode Company Code
	 * @param userName User Name
	 * @param registrationCode Registration Code
	 * @param token Token Id
	 */
	public TokenRegistrationConfirmationRequest(final String bankId,
				final String companyCode,
				final String userName,
				final String registrationCode,
				final String token) {
		// The parameter order puts registrationCode before token. Both are Strings, so swapped
		// arguments still compile.
		_bankId = bankId;
		_companyCode = companyCode;
		_userName = userName;
		_token = token;
		// With this constructor, _confirmationFields and _replacedToken stay null until their
		// setters are called.
		_registrationCode = registrationCode;
	}

	/**
	 * This method and getCompanyCode, getUserName and getReplacedToken satisfy TokenRegistration.
	 */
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

	public String getToken() {
		return _token;
	}

	public void setToken(final String token) {
		_token = token;
	}

	public String getRegistrationCode() {
		return _registrationCode;
	}

	public void setRegistrationCode(final String registrationCode) {
		_registrationCode = registrationCode;
	}

	/**
	 * Returns the raw map held by reference, or null if it was never set.
	 */
	public Map getConfirmationFields() {
		return _confirmationFields;
	}

	public void setConfirmationFields(final Map confirmationFields) {
		_confirmationFields = confirmationFields;
	}

	/**
	 * Returns the replaced token name, when token registration pattern replace is used.
	 * 
	 * @return Replaced Token Name
	 */
	public String getReplacedToken() {
		return _replacedToken;
	}

	/**
	 * Sets the replaced token name, when token registration pattern replace is used.
	 * 
	 * @param replacedToken Replaced Token Name
	 */
	public void setReplacedToken(final String replacedToken) {
		_replacedToken = replacedToken;
	}
}
