package com.obs.channels.desktop.data;

/**
 * TokenRegistration
 */
public interface TokenRegistration {
	
	/**
	 * Returns the current bank.
	 * 
	 * @return Bank Id
	 */
	public String getBankId();
	
	/**
	 * Returns the user's company code.
	 * 
	 * @return Company Code
	 */
	public String getCompanyCode();

	/**
	 * Returns the username.
	 * 
	 * @return Username
	 */
	public String getUserName();
	
	/**
	 * Returns the replaced token name, when token registration pattern replace is used.
	 * 
	 * @return Replaced Token Name
	 */
	public String getReplacedToken();
}
