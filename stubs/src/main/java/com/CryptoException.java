/*
 * Stand-in for a class of the token client library (not served by any registry) that
 * VaultFile uses: the failure of a key operation of KeyFactory.
 */
package com;

public class CryptoException extends Exception {
    public CryptoException(Throwable cause) {
        super(cause);
    }
}
