/*
 * Holds a bank identifier, a numeric version and a user identifier as a serializable bean. Its
 * three constructors fill progressively more of these fields, and each property has a plain getter
 * and setter.
 */
package com.obs.desktopclient;

import java.io.Serializable;

public class BankUser implements Serializable {
    private String _bankId;
    /**
     * Stays 0 unless the three-argument constructor or setVersion supplies another value.
     */
    private double _version = 0;
    private String userId;
    
    public BankUser() {
    }

    public BankUser(String bankId) {
        _bankId = bankId;
    }

    public BankUser(String bankId, double version,String userId) {
        _bankId = bankId;
        _version = version;
        this.userId = userId;
    }

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        _bankId = bankId;
    }

    public double getVersion() {
        return _version;
    }

    public void setVersion(double version) {
        _version = version;
    }

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
