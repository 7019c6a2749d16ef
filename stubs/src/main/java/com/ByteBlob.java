/*
 * Stand-in for a class of the token client library (not served by any registry) that
 * VaultFile uses: a key pair, its public key encoded as the payload and its
 * private key, where known, as the tag; SecureCipher encrypts with its public key.
 */
package com;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

public class ByteBlob {
    private final PublicKey _key;
    private final PrivateKey _privateKey;

    public ByteBlob(PublicKey key, PrivateKey privateKey) {
        _key = key;
        _privateKey = privateKey;
    }

    public PublicKey getKey() {
        return _key;
    }

    public byte[] getPayload() {
        return _key.getEncoded();
    }

    public byte[] getTag() {
        return _privateKey == null ? null : _privateKey.getEncoded();
    }

    public byte[] encrypt(byte[] data) throws ProcessException {
        try {
            Cipher cipher = Cipher.getInstance(_key.getAlgorithm());
            cipher.init(Cipher.ENCRYPT_MODE, _key);
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new ProcessException(e);
        }
    }
}
