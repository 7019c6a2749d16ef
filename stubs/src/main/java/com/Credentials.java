/*
 * Stand-in for a class of the token client library (not served by any registry) that
 * VaultFile uses: one entry of the vault, only the members VaultFile calls (and
 * createCipher, which SecureCipher calls).
 */
package com;

import java.security.PublicKey;

public class Credentials {
    private String _alias;
    private int _type;
    private int _flags;
    private String _name;
    private long _timestamp;
    private byte[] _data;
    private String _comment;
    private PublicKey _key;

    public String getAlias() {
        return _alias;
    }

    public void setAlias(String alias) {
        _alias = alias;
    }

    public int getType() {
        return _type;
    }

    public void setType(int type) {
        _type = type;
    }

    public int getFlags() {
        return _flags;
    }

    public void setFlags(int flags) {
        _flags = flags;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        _name = name;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setTimestamp(long timestamp) {
        _timestamp = timestamp;
    }

    public byte[] getData() {
        return _data;
    }

    public void setData(byte[] data) {
        _data = data;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        _comment = comment;
    }

    public PublicKey getKey() {
        return _key;
    }

    public void setKey(PublicKey key) {
        _key = key;
    }

    /** The entry's public key as a key pair without a private part, to encrypt to its owner. */
    public ByteBlob createCipher(int keySize) {
        return new ByteBlob(_key, null);
    }
}
