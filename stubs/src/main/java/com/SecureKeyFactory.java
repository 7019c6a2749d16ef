/*
 * Stand-in for a class of the token client library (not served by any registry) that
 * VaultFile uses: key pairs of the given algorithm and size, through java.security.
 */
package com;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

public class SecureKeyFactory implements KeyFactory {
    private final String _keyAlgorithm;
    private final String _randomAlgorithm;
    private final int _keySize;

    public SecureKeyFactory(String keyAlgorithm, String randomAlgorithm, int keySize) {
        _keyAlgorithm = keyAlgorithm;
        _randomAlgorithm = randomAlgorithm;
        _keySize = keySize;
    }

    public ByteBlob generate() throws CryptoException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(_keyAlgorithm);
            generator.initialize(_keySize, SecureRandom.getInstance(_randomAlgorithm));
            KeyPair pair = generator.generateKeyPair();
            return new ByteBlob(pair.getPublic(), pair.getPrivate());
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }

    public ByteBlob restore(byte[] payload, byte[] tag) throws CryptoException {
        try {
            java.security.KeyFactory factory = java.security.KeyFactory.getInstance(_keyAlgorithm);
            return new ByteBlob(factory.generatePublic(new X509EncodedKeySpec(payload)),
                    tag == null ? null : factory.generatePrivate(new PKCS8EncodedKeySpec(tag)));
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        }
    }
}
