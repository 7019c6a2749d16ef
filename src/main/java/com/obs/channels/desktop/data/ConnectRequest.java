package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;

/**
 * Opens a session for the client holding the protocol certificate of the given serial number.
 */
public class ConnectRequest implements Serializable {

    private BigInteger _serialNumber;
    private String _application;
    private String _jreFingerprint;
    private Collection _components;
    private String _environment;

    public ConnectRequest() {
    }

    public ConnectRequest(BigInteger serialNumber, String application, String jreFingerprint, Collection components, String environment) {
        _serialNumber = serialNumber;
        _application = application;
        _jreFingerprint = jreFingerprint;
        _components = components;
        _environment = environment;
    }
}
