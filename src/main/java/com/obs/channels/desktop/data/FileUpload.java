/*
 * Describes one file to upload. It holds five routing values (service, data type, bank, sending
 * principal and receiving principal), plus the file name, a digest-to-fingerprint map, client
 * parameter and extra information maps, and the content as an InputStream with its size and two
 * transfer flags. equals and hashCode look only at the five routing values. As a result, two
 * uploads of different files along the same route count as equal, for example as Set members or
 * Map keys.
 */
package com.obs.channels.desktop.data;

import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FileUpload implements Serializable {

    private String _serviceId;
    private String _dataType;
    private String _bankId;
    private String _sendingPrincipalId;
    private String _receivingPrincipalId;
    private String _fileName;
    /**
     * Starts as an empty HashMap, so addFingerprint works without calling setFingerprints first.
     */
    private Map _fingerprints = new HashMap();
    private Map _clientParameters;
    private Map _extraInformation;
    /**
     * Java serialization skips this transient stream, so a deserialized upload has null data. The
     * stream is only stored here; it is never opened, read or closed.
     */
    private transient InputStream _data;
    private long _size;
    private boolean _isCompressedArchive;
    private boolean _deleteAfterTransfer;

    public String getServiceId() {
        return _serviceId;
    }

    public void setServiceId(String serviceId) {
        this._serviceId = serviceId;
    }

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

    public String getSendingPrincipalId() {
        return _sendingPrincipalId;
    }

    public void setSendingPrincipalId(String sendingPrincipalId) {
        this._sendingPrincipalId = sendingPrincipalId;
    }

    public String getReceivingPrincipalId() {
        return _receivingPrincipalId;
    }

    public void setReceivingPrincipalId(String receivingPrincipalId) {
        this._receivingPrincipalId = receivingPrincipalId;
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

    /**
     * Keyed by digest name, so a second fingerprint for the same digest replaces the first. After
     * setFingerprints(null), this call throws NullPointerException.
     */
    public void addFingerprint(String digest, String fingerprint) {
        _fingerprints.put(digest, fingerprint);
    }

    public Map getClientParameters() {
        return _clientParameters;
    }

    public void setClientParameters(Map clientParameters) {
        this._clientParameters = clientParameters;
    }

    public InputStream getData() {
        return _data;
    }

    public void setData(InputStream data) {
        _data = data;
    }

    public long getSize() {
        return _size;
    }

    public void setSize(long size) {
        this._size = size;
    }

    public boolean isCompressedArchive() {
        return _isCompressedArchive;
    }

    public void setCompressedArchive(boolean compressedArchive) {
        _isCompressedArchive = compressedArchive;
    }

    public boolean isDeleteAfterTransfer() {
        return _deleteAfterTransfer;
    }

    public void setDeleteAfterTransfer(boolean deleteAfterTransfer) {
        _deleteAfterTransfer = deleteAfterTransfer;
    }

    public Map getExtraInformation() {
        return _extraInformation;
    }

    public void setExtraInformation(Map extraInformation) {
        _extraInformation = extraInformation;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Compares with getClass rather than instanceof, so an instance of a subclass is never
        // equal to a plain FileUpload.
        if (o == null || getClass() != o.getClass()) return false;

        FileUpload that = (FileUpload) o;

        // Each check treats two nulls as equal and null against non-null as different. File name,
        // fingerprints, the two maps, size, flags and data are not compared.
        if (_bankId != null ? !_bankId.equals(that._bankId) : that._bankId != null) return false;
        if (_dataType != null ? !_dataType.equals(that._dataType) : that._dataType != null) return false;
        if (_receivingPrincipalId != null ? !_receivingPrincipalId.equals(that._receivingPrincipalId) : that._receivingPrincipalId != null)
            return false;
        if (_sendingPrincipalId != null ? !_sendingPrincipalId.equals(that._sendingPrincipalId) : that._sendingPrincipalId != null)
            return false;
        if (_serviceId != null ? !_serviceId.equals(that._serviceId) : that._serviceId != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, so equal uploads get equal hashes. Each field is
        // folded in as result = 31 * result + h, with null counting as 0. For example, if only
        // serviceId is set, with hash h, the result is 923521 * h (31^4 * h), wrapping on int
        // overflow.
        int result = _serviceId != null ? _serviceId.hashCode() : 0;
        result = 31 * result + (_dataType != null ? _dataType.hashCode() : 0);
        result = 31 * result + (_bankId != null ? _bankId.hashCode() : 0);
        result = 31 * result + (_sendingPrincipalId != null ? _sendingPrincipalId.hashCode() : 0);
        result = 31 * result + (_receivingPrincipalId != null ? _receivingPrincipalId.hashCode() : 0);
        return result;
    }
}
