/*
 * Describes one received file: timestamp, name, extension, principal ids, data type, service and
 * message ids, details, size, an archive flag and a local File handle. When the class loads, a
 * static initializer fills the STRINGS table once by running unpack over two packed literals.
 * toString then joins entries of that table with the field values to build its text. Every field
 * except the File handle takes part in Java serialization.
 */
package com.obs.desktopclient;

import java.io.File;
import java.io.Serializable;

public class ReceivedFile implements Serializable {
    private long _receivedTimestamp;
    private String _name;
    private String _extension;
    private String _principalId;
    private String _sendingPrincipalId;
    private String _dataType;
    private String _serviceId;
    private String _messageId;
    private String _details;
    private long _size;
    private boolean _isCompressedArchive;
    /**
     * Transient, so it is dropped on serialization and is null after deserialization; whoever
     * receives the object must set it again.
     */
    private transient File _file;
    /**
     * Filled only by the static block; toString reads indexes 0 to 8, so all nine slots must be
     * set.
     */
    private static final String[] STRINGS;

    static {
        String[] strings = new String[9];
        // The second call starts at the index the first one returns, so the two literals fill
        // consecutive slots of the same nine-element array.
        int count = unpack("", 9, 39, strings, 0);
        unpack("", 32, 4, strings, count);
        STRINGS = strings;
    }

    // Splits a packed literal into length-prefixed segments, unmasks each and stores it from the given index on
    private static int unpack(String packed, int firstLength, int salt, String[] out, int index) {
        // The first segment's length comes from firstLength. Each later segment is preceded by one
        // char whose code gives its length, which is read at the current position before stepping
        // past it.
        int segmentLength = firstLength;
        int position = 0;
        while (true) {
            char[] chars = packed.substring(position, position + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                // Each char is XORed with salt combined with a value from mask. The position is
                // counted from the start of the segment, so chars at positions 0 and 7 of a
                // segment get the same key.
                chars[i] = (char) (chars[i] ^ (salt ^ mask(i)));
            }
            // Interned so equal strings share one instance.
            out[index++] = new String(chars).intern();
            position += segmentLength;
            // The loop ends only when position reaches or passes the end of the literal, and the
            // returned index is the next free slot.
            if (position >= packed.length()) {
                return index;
            }
            segmentLength = packed.charAt(position);
            position++;
        }
    }

    private static int mask(int index) {
        // Cycles through seven fixed values, so the key for position i equals the key for i + 7;
        // unpack passes positions from 0 upward.
        switch (index % 7) {
            case 0:
                return 5;
            case 1:
                return 42;
            case 2:
                return 7;
            case 3:
                return 83;
            case 4:
                return 59;
            case 5:
                return 106;
            default:
                return 51;
        }
    }

    public long getReceivedTimestamp() {
        return _receivedTimestamp;
    }

    public void setReceivedTimestamp(long receivedTimestamp) {
        _receivedTimestamp = receivedTimestamp;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public String getExtension() {
        return _extension;
    }

    public void setExtension(String extension) {
        _extension = extension;
    }

    public String getPrincipalId() {
        return _principalId;
    }

    public void setPrincipalId(String principalId) {
        _principalId = principalId;
    }

    public String getSendingPrincipalId(){
    	return _sendingPrincipalId;
    }
    
    public void setSendingPrincipalId(String sendingPrincipalId){
    	_sendingPrincipalId = sendingPrincipalId;
    }
    public String getMessageId(){
    	return _messageId;
    }
    
    public void setMessageId(String messageId){
    	_messageId = messageId;
    }
    
    public String getDataType() {
        return _dataType;
    }

    public void setDataType(String dataType) {
        _dataType = dataType;
    }

    public String getServiceId() {
        return _serviceId;
    }

    public void setServiceId(String serviceId) {
        _serviceId = serviceId;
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
        _size = size;
    }

    public File getFile() {
        return _file;
    }

    public void setFile(File file) {
        _file = file;
    }

    public boolean isCompressedArchive() {
        return _isCompressedArchive;
    }

    public void setCompressedArchive(boolean compressedArchive) {
        _isCompressedArchive = compressedArchive;
    }

    @Override
    public String toString() {
        // Builds the text in a fixed field order using table indexes 7, 0, 1, 4, 2, 5, 3, 6, 8, so
        // any change to STRINGS means updating these indexes. String fields are followed by a
        // closing single quote, while numeric and boolean ones are not. The principal ids and the
        // File are not included.
        final StringBuilder sb = new StringBuilder();
        sb.append(STRINGS[7]).append(_receivedTimestamp);
        sb.append(STRINGS[0]).append(_name).append('\'');
        sb.append(STRINGS[1]).append(_extension).append('\'');
        sb.append(STRINGS[4]).append(_dataType).append('\'');
        sb.append(STRINGS[2]).append(_serviceId).append('\'');
        sb.append(STRINGS[5]).append(_messageId).append('\'');
        sb.append(STRINGS[3]).append(_details).append('\'');
        sb.append(STRINGS[6]).append(_size);
        sb.append(STRINGS[8]).append(_isCompressedArchive);
        sb.append('}');
        return sb.toString();
    }
}
