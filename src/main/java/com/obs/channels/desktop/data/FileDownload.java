/*
 * Describes one received file: when it arrived, its name and extension, the receiving and sending
 * principals, data type, service, message id, free-text details, size and compressed-archive flag.
 * It can also hold the local File with the content. Every value is set through a setter, and none
 * is derived from another.
 */
package com.obs.channels.desktop.data;

import java.io.File;
import java.io.Serializable;

public class FileDownload implements Serializable {

    /**
     * Stored as a plain long with no conversion or check.
     */
    private long _receivedTimestamp;
    private String _name;
    private String _extension;

    private String _principalId;
    private String _sendingPrincipalId;
    private String _dataType;
    private String _serviceId;
    private String _messageId;
    private String _details;
    /**
     * The size is only stored. It is not computed from _file, so keeping the two consistent is up
     * to the caller.
     */
    private long _size;
    private boolean _isCompressedArchive;

    /**
     * Java serialization skips transient fields, so a deserialized FileDownload has a null file
     * even when the sender had one set. The other fields survive the round trip.
     */
    private transient File _file;

    public long getReceivedTimestamp() {
        return _receivedTimestamp;
    }

    public void setReceivedTimestamp(long receivedTimestamp) {
        this._receivedTimestamp = receivedTimestamp;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getExtension() {
        return _extension;
    }

    public void setExtension(String extension) {
        this._extension = extension;
    }

    public String getPrincipalId() {
        return _principalId;
    }

    public void setPrincipalId(String principalId) {
        this._principalId = principalId;
    }

    public String getSendingPrincipalId() {
        return _sendingPrincipalId;
    }

    public void setSendingPrincipalId(String sendingPrincipalId) {
        this._sendingPrincipalId = sendingPrincipalId;
    }

    public String getMessageId() {
        return _messageId;
    }

    public void setMessageId(String messageId) {
        this._messageId = messageId;
    }

    public String getDataType() {
        return _dataType;
    }

    public void setDataType(String dataType) {
        this._dataType = dataType;
    }

    public String getServiceId() {
        return _serviceId;
    }

    public void setServiceId(String serviceId) {
        this._serviceId = serviceId;
    }

    public String getDetails() {
        return _details;
    }

    public void setDetails(String details) {
        _details = details;
    }

    public long getSize() {
        return _size;
    }

    public void setSize(long size) {
        this._size = size;
    }

    public File getFile() {
        return _file;
    }

    public void setFile(File file) {
        this._file = file;
    }

    public boolean isCompressedArchive() {
        return _isCompressedArchive;
    }

    public void setCompressedArchive(boolean compressedArchive) {
        _isCompressedArchive = compressedArchive;
    }

    @Override
    public String toString() {
        // Builds a log-friendly text of most fields. The two principal ids and the File are left
        // out, so they never appear in this output.
        return "FileDownload{" +
                "_receivedTimestamp=" + _receivedTimestamp +
                ", _name='" + _name + '\'' +
                ", _extension='" + _extension + '\'' +
                ", _dataType='" + _dataType + '\'' +
                ", _serviceId='" + _serviceId + '\'' +
                ", _messageId='" + _messageId + '\'' +
                ", _details='" + _details + '\'' +
                ", _size=" + _size +
                ", _isCompressedArchive=" + _isCompressedArchive +
                '}';
    }
}
