/*
 * Holds a URL with a name and a collection of certificate hashes. toMap exposes the three values
 * under the keys "name", "url" and "certificateHashes".
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class PublicURL implements Serializable {

    private String _name, _url;
    private Collection _certificateHashes;

    public PublicURL() {
    }

    public PublicURL(String name, String url, Collection certificateHashes) {
        this._name = name;
        this._url = url;
        this._certificateHashes = certificateHashes;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getUrl() {
        return _url;
    }

    public void setUrl(String url) {
        this._url = url;
    }

    public Collection getCertificateHashes() {
        return _certificateHashes;
    }

    public void setCertificateHashes(Collection certificateHashes) {
        this._certificateHashes = certificateHashes;
    }

    public Map toMap() {
        Map data = new HashMap();
        data.put("name", _name);
        data.put("url", _url);
        // The collection itself goes into the map, not a copy, so a change made through either the
        // map or this object shows up in both.
        data.put("certificateHashes", _certificateHashes);
        return data;
    }
}
