package com.obs.desktopclient.core.datamodel;

import com.obs.utils.DigestUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to hold data about a web-application.
 */
public class DesktopWebApplication implements Serializable{
	
	private String _id;
	private String _name;
	private byte[] _script;
	private String _baseUrl;
	private Map _navigationTargets;
	private Collection _certificateHashes;
	private Map _configuration;
	private String _browser;
	/**
	 * Starts true for the constructors; populateFromMap recomputes it from the id.
	 */
	private boolean _persistCredentials = true;
	private boolean _isOlmSite;
	
	/**
	 * Default constructor.
	 */
	public DesktopWebApplication(){
	}
	
	/**
	 * Parameterized constructor.
	 * 
	 * @param id
	 * @param name
	 * @param script
	 * @param configuration
	 * @param baseUrl
	 * @param navigationTargets
	 * @param certificateHash
	 * @param browser
	 */
	public DesktopWebApplication(String id, String name, byte[] script, Map configuration, String baseUrl, Map navigationTargets, 
	   	byte[] certificateHash, String browser) {
		_id = id;
		_name = name;
		_script = script;
		_configuration = configuration;
		_baseUrl = baseUrl;
		_navigationTargets = navigationTargets;
		// A null hash gives an empty HashSet that can grow. A non-null hash gives an immutable
		// singleton, so adding to getCertificateHashes() then throws
		// UnsupportedOperationException.
		_certificateHashes = certificateHash != null ? Collections.singleton(DigestUtils.encodeFingerprint(certificateHash)) : new HashSet();
		_browser = browser;
	}
	
	public DesktopWebApplication(Map map){
		populateFromMap(map);
	}

	/**
	 * Returns the application id.
	 * 
	 * @return the application id.
	 */
	public String getId() {
		return _id;
	}

	/**
	 * Sets the id.
	 * 
	 * @param id
	 */
	public void setId(String id) {
		this._id = id;
	}

	/**
	 * Returns the application name.
	 * 
	 * @return the application name.
	 */
	public String getName() {
		return _name;
	}

	/**
	 * Sets the name.
	 * 
	 * @param name
	 */
	public void setName(String name) {
		this._name = name;
	}

	/**
	 * Returns the application script.
	 * 
	 * @return the application script.
	 */
	public byte[] getScript() {
		return _script;
	}

	/**
	 * Sets the script.
	 * 
	 * @param script
	 */
	public void setScript(byte[] script) {
		this._script = script;
	}
	
	/**
	 * Returns the application configuration.
	 * 
	 * @return the application configuration.
	 */
	public Map getConfiguration() {
		return _configuration;
	}

	/**
	 * Sets the configuration.
	 * 
	 * @param configuration
	 */
	public void setConfiguration(Map configuration) {
		this._configuration = configuration;
	}

	/**
	 * Returns the application base URL.
	 * 
	 * @return the application base URL.
	 */
	public String getBaseUrl() {
		return _baseUrl;
	}

	/**
	 * Sets the base URL.
	 * 
	 * @param baseUrl
	 */
	public void setBaseUrl(String baseUrl) {
		this._baseUrl = baseUrl;
	}
	
	/**
	 * Returns the navigation targets.
	 * 
	 * @return the navigation targets.
	 */
	public Map getNavigationTargets() {
		return _navigationTargets;
	}

	/**
	 * Sets the application navigation targets.
	 * 
	 * @param navigationTargets
	 */
	public void setNavigationTargets(Map navigationTargets) {
		this._navigationTargets = navigationTargets;
	}
	
	/**
	 * Returns the application certificate hashes.
	 * 
	 * @return the application certificate hashes.
	 */
	public Collection getCertificateHashes() {
		return _certificateHashes;
	}

	/**
	 * Sets the certificate hashes.
	 * 
	 * @param certificateHashes
	 */
	public void setCertificateHashes(Collection certificateHashes) {
		this._certificateHashes = certificateHashes;
	}
	
	/**
	 * Returns true if it's allowed to persist application credentials.
	 * 
	 * @return true if it's allowed to persist application credentials.
	 */
	public boolean isPersistCredentials() {
		return _persistCredentials;
	}

	/**
	 * Sets if it's allowed to persist credentials.
	 * 
	 * @param persistCredentials
	 */
	public void setPersistCredentials(boolean persistCredentials) {
		this._persistCredentials = persistCredentials;
	}

	/**
	 * Returns true if this is the OLM web-application.
	 * 
	 * @return true if this is the OLM web-application.
	 */
	public boolean isOlmSite() {
		return _isOlmSite;
	}

	/**
	 * Sets if this is the OLM web-application.
	 * @param olmSite
	 */
	public void setOlmSite(boolean olmSite) {
		this._isOlmSite = olmSite;
	}
	
	/**
	 * Returns the name of the browser to use.
	 * 
	 * @return the name of the browser to use.
	 */
	public String getBrowser() {
		return _browser;
	}

	/**
	 * Sets the name of the browser to use.
	 * 
	 * @param browser the name of the browser to use.
	 */
	public void setBrowser(String browser) {
		this._browser = browser;
	}

	@Override
	public String toString() {
		// Returns the name alone, which is null when unset.
		return this._name;
	}
	
	/**
	 * Populates the object from a map.
	 * 
	 * @param map
	 */
	public void populateFromMap(Map map){
		_id = (String)map.get("id");
		_name = (String)map.get("name");
		_script = (byte[])map.get("script");
		_configuration = (Map)map.get("configuration");
		_baseUrl = (String)map.get("baseUrl");
		_navigationTargets = (Map)map.get("navigationTargets");
		_browser = (String)map.get("browser");
		_certificateHashes = new HashSet();
		// The Boolean is unboxed, so a missing "isOlmSite" entry throws NullPointerException.
		_isOlmSite = (Boolean)map.get("isOlmSite");
		// A null id compares false here, so persistence stays on.
		_persistCredentials = !"OLM_APPLICATION".equals(_id);	// OLM credentials are not saved
		// If "certificateHashes" is missing, the NullPointerException comes after the fields above
		// are set, leaving the object partly populated with an empty hash set.
		Collection encodeHashes = (Collection) map.get("certificateHashes");
		for(Iterator i=encodeHashes.iterator(); i.hasNext();){
			_certificateHashes.add(DigestUtils.encodeFingerprint((byte[])i.next()));
		}
	}
}
