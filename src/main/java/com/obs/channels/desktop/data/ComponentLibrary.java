package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * An installed component file with its version and fingerprint, as reported to the server.
 */
public class ComponentLibrary implements Serializable {

    private String _name;
    private String _version;
    private String _fingerprint;

    public ComponentLibrary() {
    }

    public ComponentLibrary(String name, String version, String fingerprint) {
        _name = name;
        _version = version;
        _fingerprint = fingerprint;
    }
}
