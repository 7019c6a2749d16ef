/*
 * Gathers the data a synchronize call sends: a serial number, identity and environment strings,
 * two fingerprints, a component collection, a version, an offset and a client identification map.
 * It can also carry one nested SaveCredentialsRequest and one nested GetCredentialsRequest. Only
 * the default constructor exists, so every value arrives through its own setter. Until a setter
 * runs, each field keeps its Java default: null for objects, 0.0 for the version and 0 for the
 * offset.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.Collection;
import java.util.Map;

/**
 * SynchronizeRequest
 *
 */
public class SynchronizeRequest
implements Serializable {
    
    /** Serial Number */
    private BigInteger _serialNumber;

    /** Application Id */
    private String _application;

    /** JRE Fingerprint */
    private String _jreFingerprint;

    /** Component List */
    private Collection _components;

    /** Bank Id */
    private String _bankId;

    /** Company Code */
    private String _companyCode;

    /** User Name */
    private String _userName;

    /** Client Id */
    private String _clientId;

    /** Environment */
    private String _environment;

    /** Version */
    private double _version;

    /** Client Identification */
    private Map _clientIdentification;

    /** Offset */
    private int _offset;

    /** Save Credentials Request */
    private SaveCredentialsRequest _saveCredentialsRequest;

    /** Get Credentials Request */
    private GetCredentialsRequest _getCredentialsRequest;

    /**
     * Set only through setDriverFingerprint and null until then.
     */
    private String driverFingerprint;
    
    public BigInteger getSerialNumber() {
        return _serialNumber;
    }

    public void setSerialNumber(BigInteger serialNumber) {
        _serialNumber = serialNumber;
    }

    public String getApplication() {
        return _application;
    }

    public void setApplication(String application) {
        _application = application;
    }

    public String getJreFingerprint() {
        return _jreFingerprint;
    }

    public void setJreFingerprint(String jreFingerprint) {
        _jreFingerprint = jreFingerprint;
    }

    /**
     * Raw Collection, so the element type is not fixed here; readers must cast each element, and
     * serialization needs every element to be serializable.
     */
    public Collection getComponents() {
        return _components;
    }

    public void setComponents(Collection components) {
        _components = components;
    }

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        _bankId = bankId;
    }

    public String getCompanyCode() {
        return _companyCode;
    }

    public void setCompanyCode(String companyCode) {
        _companyCode = companyCode;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        _userName = userName;
    }

    public String getClientId() {
        return _clientId;
    }

    public void setClientId(String clientId) {
        _clientId = clientId;
    }

    public String getEnvironment() {
        return _environment;
    }

    public void setEnvironment(String environment) {
        _environment = environment;
    }

    /**
     * Stays 0.0 unless setVersion is called, so a reader cannot tell an unset version from an
     * explicit 0.0.
     */
    public double getVersion() {
        return _version;
    }

    public void setVersion(double version) {
        _version = version;
    }

    public Map getClientIdentification() {
        return _clientIdentification;
    }

    public void setClientIdentification(Map clientIdentification) {
        _clientIdentification = clientIdentification;
    }

    /**
     * Defaults to 0 when never set, with no range check on what the setter accepts.
     */
    public int getOffset() {
        return _offset;
    }

    public void setOffset(int offset) {
        _offset = offset;
    }

    /**
     * The two nested requests are independent and each may be null; setting one leaves the other
     * untouched.
     */
    public SaveCredentialsRequest getSaveCredentialsRequest() {
        return _saveCredentialsRequest;
    }

    /**
     * Stores the nested request by reference, so changes made to it before this object is
     * serialized are carried along.
     */
    public void setSaveCredentialsRequest(SaveCredentialsRequest saveCredentialsRequest) {
        _saveCredentialsRequest = saveCredentialsRequest;
    }

    public GetCredentialsRequest getGetCredentialsRequest() {
        return _getCredentialsRequest;
    }

    public void setGetCredentialsRequest(GetCredentialsRequest getCredentialsRequest) {
        _getCredentialsRequest = getCredentialsRequest;
    }

    public String getDriverFingerprint() {
        return driverFingerprint;
    }

    public void setDriverFingerprint(String driverFingerprint) {
        this.driverFingerprint = driverFingerprint;
    }
}
