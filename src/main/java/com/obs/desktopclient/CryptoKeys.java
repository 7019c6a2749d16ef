/*
 * Pairs a decryption key and an encryption key as byte arrays in a serializable holder.
 * Constructors and setters store the arrays as given, and getters return those same instances.
 */
package com.obs.desktopclient;

import java.io.Serializable;

public class CryptoKeys implements Serializable {

	private byte[] _decryptionKey;
	
	private byte[] _encryptionKey;
	
	public CryptoKeys() {}
	
	/**
	 * Either argument may be null; no length or content is checked.
	 */
	public CryptoKeys(byte[] decryptionKey, byte[] encryptionKey) {
		_decryptionKey = decryptionKey;
		_encryptionKey = encryptionKey;
	}
	
	
	public byte[] getDecryptionKey() {
		return _decryptionKey;
	}
	
	
	public void setDecryptionKey(byte[] decryptionKey) {
		this._decryptionKey = decryptionKey;
	}
	
	
	public byte[] getEncryptionKey() {
		return _encryptionKey;
	}
	
	
	public void setEncryptionKey(byte[] encryptionKey) {
		this._encryptionKey = encryptionKey;
	}
}
