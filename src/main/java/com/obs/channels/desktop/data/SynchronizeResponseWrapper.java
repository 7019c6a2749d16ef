/*
 * Pairs a SynchronizeResponse with a byte-array key. Both are fixed at construction, because the
 * class has no setters.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * SynchronizeResponseWrapper
 *
 */
public class SynchronizeResponseWrapper
implements Serializable {
    
    /** Response */
    private SynchronizeResponse _response;

    /** Encryption Key */
    private byte[] _encryptionKey;

    /**
     * Creates a <code>SynchronizeResponseWrapper</code>.
     * 
     * @param response Response
     * @param encryptionKey Encryption Key
     */
    public SynchronizeResponseWrapper(final SynchronizeResponse response,
                                      final byte[] encryptionKey) {
        _response = response;
        _encryptionKey = encryptionKey;
    }

    public SynchronizeResponse getResponse() {
        return _response;
    }

    /**
     * Returns the array passed to the constructor, not a copy, so writes to it change what this
     * wrapper holds.
     */
    public byte[] getEncryptionKey() {
        return _encryptionKey;
    }
}
