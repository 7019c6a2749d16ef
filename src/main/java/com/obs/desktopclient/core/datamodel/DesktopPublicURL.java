package com.obs.desktopclient.core.datamodel;

import com.obs.utils.DigestUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Class to hold data about a public URL configuration.
 */
public class DesktopPublicURL implements Serializable {

	private String _name;
	private String _url;
	private Collection _certificateHashes;

	/**
	 * Default constructor.
	 */
	public DesktopPublicURL(){
	}
	
	/**
	 * Parameterized constructor.
	 * 
	 * @param name
	 * @param url
	 * @param certificateHashes
	 */
	public DesktopPublicURL(String name, String url, Collection certificateHashes){
		_name = name;
		_url = url;
		// The collection is kept as given, so later changes by the caller show through here.
		_certificateHashes = certificateHashes;
	}
	
	/**
	 * Map-based populated constructor
	 * 
	 * @param map
	 */
	public DesktopPublicURL(Map map){
		populateFromMap(map);
	}
	
	/**
	 * Returns the name.
	 * 
	 * @return the name.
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
	 * Returns the url
	 * 
	 * @return the url
	 */
	public String getUrl() {
		return _url;
	}

	/**
	 * Sets the url.
	 * 
	 * @param url
	 */
	public void setUrl(String url) {
		this._url = url;
	}
	
	public Collection getCertificateHashes() {
		return _certificateHashes;
	}

	public void setCertificateHashes(Collection certificateHashes) {
		this._certificateHashes = certificateHashes;
	}

	/**
	 * Populates the object from a map.
	 * 
	 * @param map
	 */
	public void populateFromMap(Map map){
		// A missing "certificateHashes" entry throws NullPointerException at the iterator, and
		// every element must be a byte[] or the cast fails.
		_name = (String)map.get("name");
		_url = (String)map.get("url");
		// A fresh set replaces any earlier hashes, so fingerprints that encode to the same value
		// are kept once.
		_certificateHashes = new HashSet();
		Collection encodeHashes = (Collection) map.get("certificateHashes");
		for(Iterator i=encodeHashes.iterator(); i.hasNext();){
			_certificateHashes.add(DigestUtils.encodeFingerprint((byte[])i.next()));
		}
	}
}
