package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * TokenRegistrationResponse
 *
 */
public class TokenRegistrationResponse
implements Serializable {

	/** Registration URL */
	private String _registrationUrl;

	/**
	 * Creates a <code>TokenRegistrationResponse</code>.
	 */
	public TokenRegistrationResponse() {
		// Does nothing.
	}

	/**
	 * Creates a <code>TokenRegistrationResponse</code>.
	 * 
	 * @param registrationUrl Registration URL
	 */
	public TokenRegistrationResponse(final String registrationUrl) {
		// With the no-argument constructor, the URL stays null until setRegistrationUrl is called.
		_registrationUrl = registrationUrl;
	}

	public String getRegistrationUrl() {
		return _registrationUrl;
	}

	public void setRegistrationUrl(final String registrationUrl) {
		_registrationUrl = registrationUrl;
	}
}
