/*
 * Describes one web application entry: an id, a name, a script as bytes, configuration and
 * credentials maps, a base URL, navigation targets, certificate hashes, a browser string and a
 * boolean flag. It can be filled by the ten-argument constructor or by setters. toMap exports the
 * same field references into a new HashMap under fixed string keys.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * WebApplication
 *
 */
public class WebApplication
	implements Serializable {

	/** Id */
	private String _id;
	
	/** Name */
	private String _name;

	/** Script */
	private byte[] _script;

	/** Credentials */
	private Map _credentials;
	
	/**
	 * Defaults to false; read through isOlmSite, written through setOlmSite and exported by toMap
	 * under the key "isOlmSite".
	 */
	private boolean _isOlmSite;
	
	/** Base URL */
	private String _baseUrl;
	
	/** Browser */
	private String _browser;

	/** Navigation targets */
	private Map _navigationTargets;

	/** Certificate hashes */
	private Collection _certificateHashes;
	
	/** Configuration */
	private Map _configuration;

	/**
	 * Creates a WebApplication
	 */
	public WebApplication() {
		// Does nothing.
	}

	/**
	 * Creates a WebApplication
	 * 
	 * @param id Id
	 * @param name Name
	 * @param script Script
	 * @param configuration Configuration
	 * @param credentials Credentials
	 * @param baseUrl Base URL
	 */
	public WebApplication(final String id,
						   final String name,
						   final byte[] script,
						   final Map configuration,
						   final Map credentials,
						   final String baseUrl,
						   final Map navigationTargets,
						   final Collection certificateHashes,
						   final String browser,
						   final boolean isOlmSite) {
		// Stores every argument by reference and checks none, so nulls pass through; the parameter
		// order differs from the field order, with configuration before credentials and the flag
		// last.
		_id = id;
		_name = name;
		_script = script;
		_configuration = configuration;
		_credentials = credentials;
		_baseUrl = baseUrl;
		_navigationTargets = navigationTargets;
		_certificateHashes = certificateHashes;
		_browser = browser;
		_isOlmSite = isOlmSite;
	}

	public String getId() {
		return _id;
	}
	
	public void setId(final String id) {
		_id = id;
	}
	
	public String getName() {
		return _name;
	}

	public void setName(final String name) {
		_name = name;
	}
	
	public byte[] getScript() {
		return _script;
	}
	
	public void setScript(final byte[] script) {
		_script = script;
	}
	
	public Map getConfiguration() {
		return _configuration;
	}

	public void setConfiguration(final Map configuration) {
		_configuration = configuration;
	}

	public Map getCredentials() {
		return _credentials;
	}

	public void setCredentials(final Map credentials) {
		_credentials = credentials;
	}

	public String getBaseUrl() {
		return _baseUrl;
	}

	public void setBaseUrl(final String baseUrl) {
		_baseUrl = baseUrl;
	}

	public Map getNavigationTargets() {
		return _navigationTargets;
	}

	public void setNavigationTargets(final Map navigationTargets) {
		_navigationTargets = navigationTargets;
	}

	public Collection getCertificateHashes() {
		return _certificateHashes;
	}

	public void setCertificateHashes(final Collection certificateHashes) {
		_certificateHashes = certificateHashes;
	}

	public String getBrowser() {
		return _browser;
	}

	public void setBrowser(final String browser) {
		_browser = browser;
	}

	public boolean isOlmSite() {
		return _isOlmSite;
	}

	public void setOlmSite(final boolean isOlmSite) {
		_isOlmSite = isOlmSite;
	}

	/**
	 * Returns the name alone, so list displays and logs show only the name, and the result is null
	 * when no name has been set.
	 */
	@Override
	public String toString() {
		return _name;
	}

	/**
	 * Builds a fresh HashMap on each call with exactly ten keys. The map holds the same array, map
	 * and collection references as this object, so changing them through the map changes this
	 * object.
	 */
	public Map toMap() {
		Map data = new HashMap();
		data.put("id", _id);
		data.put("name", _name);
		data.put("script", _script);
		data.put("configuration", _configuration);
		data.put("baseUrl", _baseUrl);
		data.put("credentials", _credentials);
		data.put("navigationTargets", _navigationTargets);
		data.put("certificateHashes", _certificateHashes);
		data.put("browser", _browser);
		// Autoboxed, so readers of the map receive a Boolean object rather than a primitive.
		data.put("isOlmSite", _isOlmSite);
		return data;
	}
}
