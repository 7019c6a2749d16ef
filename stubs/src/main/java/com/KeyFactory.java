/*
 * Stand-in for a class of the token client library (not served by any registry) that
 * VaultFile uses: makes new key material and restores it from its encoded form.
 */
package com;

public interface KeyFactory {
    ByteBlob generate() throws CryptoException;

    /** tag may be null: then only the public part is restored. */
    ByteBlob restore(byte[] payload, byte[] tag) throws CryptoException;
}
