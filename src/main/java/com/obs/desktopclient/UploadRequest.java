/*
 * Gathers what one upload needs: data type, bank and principal ids, file name, a map of
 * fingerprints, client parameters and the file content as bytes. Fingerprints can be added one at
 * a time with addFingerprint or replaced as a whole map.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class UploadRequest implements Serializable {
    private String _dataType;
    private String _bankId;
    private String _principalId;
    private String _fileName;
    /**
     * Starts as an empty HashMap so addFingerprint works without a prior setter call; after
     * setFingerprints(null), the next addFingerprint throws NullPointerException.
     */
    private Map _fingerprints = new HashMap();
    private Map _clientParameters;
    private byte[] _data;

    public String getDataType() {
        return _dataType;
    }

    public void setDataType(String dataType) {
        _dataType = dataType;
    }

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        _bankId = bankId;
    }

    public String getPrincipalId() {
        return _principalId;
    }

    public void setPrincipalId(String principalId) {
        _principalId = principalId;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        _fileName = fileName;
    }

    public Map getFingerprints() {
        return _fingerprints;
    }

    public void setFingerprints(Map fingerprints) {
        _fingerprints = fingerprints;
    }

    public void addFingerprint(String type, String fingerprint) {
        // Keyed by fingerprint type, so adding a second fingerprint of the same type replaces the
        // first one.
        _fingerprints.put(type, fingerprint);
    }

    public Map getClientParameters() {
        return _clientParameters;
    }

    public void setClientParameters(Map clientParameters) {
        _clientParameters = clientParameters;
    }

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] data) {
        _data = data;
    }
}
