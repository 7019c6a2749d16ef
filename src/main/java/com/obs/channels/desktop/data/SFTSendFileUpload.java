/*
 * Describes a file for an SFT send: data type, bank, principal, file name, a digest-to-fingerprint
 * map, client parameters, and the whole content as a byte array. FileUpload keeps its content in a
 * transient stream, but here the bytes are an ordinary field. They therefore stay in memory and
 * are written out when the object is serialized.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SFTSendFileUpload implements Serializable {

    private String _dataType;
    private String _bankId;
    private String _principalId;
    private String _fileName;
    /**
     * Starts empty, so addFingerprint works right away, and a repeated digest overwrites the
     * earlier value. If setFingerprints(null) is called, addFingerprint then throws
     * NullPointerException.
     */
    private Map _fingerprints = new HashMap();
    private Map _clientParameters;
    private byte[] _data;

    public String getDataType() {
        return _dataType;
    }

    public void setDataType(String dataType) {
        this._dataType = dataType;
    }

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        this._bankId = bankId;
    }

    public String getPrincipalId() {
        return _principalId;
    }

    public void setPrincipalId(String principalId) {
        this._principalId = principalId;
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        this._fileName = fileName;
    }

    public Map getFingerprints() {
        return _fingerprints;
    }

    public void setFingerprints(Map fingerprints) {
        this._fingerprints = fingerprints;
    }

    public void addFingerprint(String digest, String fingerprint) {
        _fingerprints.put(digest, fingerprint);
    }

    public Map getClientParameters() {
        return _clientParameters;
    }

    public void setClientParameters(Map clientParameters) {
        this._clientParameters = clientParameters;
    }

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] data) {
        _data = data;
    }
}
