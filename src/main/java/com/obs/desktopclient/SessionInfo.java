/*
 * Records a session's id, a BigInteger serial number, a client identification map, a collection of
 * components and an environment name. It can be created empty, leaving every field null, or filled
 * by the five-argument constructor. Each field can be changed afterwards through its setter.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

public class SessionInfo implements Serializable {
    private String _sessionId;
    /**
     * Held as a BigInteger, so its range is not limited to 64 bits.
     */
    private BigInteger _serialNumber;
    private Map _clientIdentification;
    /**
     * Raw Collection whose element type is not fixed here; the reference passed in is the one
     * returned.
     */
    private Collection _components = null;
    private String _environment = null;

    public SessionInfo() {
    }

    public SessionInfo(String sessionId, BigInteger serialNumber, Map clientIdentification, Collection components, String environment) {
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
        this._serialNumber = serialNumber;
    }

    public Map getClientIdentification() {
        return _clientIdentification;
    }

    public void setClientIdentification(Map clientIdentification) {
        _clientIdentification = clientIdentification;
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
