package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * Carries the offset into the principal certificate from which the profile encryption key is
 * taken.
 */
public class AuthenticateResponse implements Serializable {

    private int _encryptionOffset;

    public AuthenticateResponse() {
    }

    public AuthenticateResponse(int encryptionOffset) {
        _encryptionOffset = encryptionOffset;
    }

    public int getEncryptionOffset() {
        return _encryptionOffset;
    }
}
