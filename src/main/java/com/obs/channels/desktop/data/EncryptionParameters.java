/*
 * Carries a decryption key and an encryption key as raw byte arrays in one serializable object.
 * The two-argument constructor takes the decryption key first. Both arrays are stored and returned
 * as the same references, without copying.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

public class EncryptionParameters implements Serializable {

    private byte[] _decryptionKey;
    private byte[] _encryptionKey;

    public EncryptionParameters() {
    }

    public EncryptionParameters(byte[] decryptionKey, byte[] encryptionKey) {
        _decryptionKey = decryptionKey;
        _encryptionKey = encryptionKey;
    }

    public byte[] getDecryptionKey() {
        return _decryptionKey;
    }

    public void setDecryptionKey(byte[] decryptionKey) {
        _decryptionKey = decryptionKey;
    }

    public byte[] getEncryptionKey() {
        return _encryptionKey;
    }

    public void setEncryptionKey(byte[] encryptionKey) {
        _encryptionKey = encryptionKey;
    }
}
