/*
 * Carries login data: a session id, a BigInteger serial number, a map identifying the client, a
 * collection of components and an environment string. The five-argument constructor sets them in
 * that order. The no-arg constructor leaves all five null for the setters to fill, and no value is
 * checked.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

public class LoginRequest implements Serializable {

    private String _sessionId;
    /**
     * BigInteger holds a serial number of any size without overflow.
     */
    private BigInteger _serialNumber;
    private Map _clientIdentification;
    /**
     * These explicit null initialisers match Java's defaults, so every construction path leaves
     * components and environment null unless they are passed in or set later.
     */
    private Collection _components = null;
    private String _environment = null;

    public LoginRequest() {
    }

    public LoginRequest(String sessionId, BigInteger serialNumber, Map clientIdentification, Collection components, String environment) {
        _sessionId = sessionId;
        _serialNumber = serialNumber;
        _clientIdentification = clientIdentification;
        _components = components;
        _environment = environment;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public void setSessionId(String sessionId) {
        this._sessionId = sessionId;
    }

    public BigInteger getSerialNumber() {
        return _serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        _serialNumber = serialNumber;
    }

    public Map getClientIdentification() {
        return _clientIdentification;
    }

    public void setClientIdentification(Map clientIdentification) {
        this._clientIdentification = clientIdentification;
    }

    public Collection getComponents() {
        return _components;
    }

    public void setComponents(Collection components) {
        _components = components;
    }

    public String getEnvironment() {
        return _environment;
    }

    public void setEnvironment(String environment) {
        _environment = environment;
    }
}
