package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * SetupBankRequest
 *
 */
public class SetupBankRequest
implements Serializable {

    /** Bank Id */
    private String _bankId;

    /** client version  */
    private double _version = 0.0d;

    /**
     * Unlike the other fields, this one has no underscore prefix. It stays null unless the
     * three-argument constructor or setUserId sets it.
     */
    private String userId;

    /**
     * Creates a SetupBankRequest
     */
    public SetupBankRequest() {
        // Does nothing.
    }

    /**
     * Creates a SetupBankRequest
     * 
     * @param bankId Bank Id
     */
    public SetupBankRequest(final String bankId) {
        // With this constructor the version stays 0.0 and the user id stays null.
        _bankId = bankId;
    }

    /**
     * Creates a SetupBankRequest
     * 
     * @param bankId Bank Id
     * @param version client version
     * @param userId User Id
     */
    public SetupBankRequest(final String bankId, final double version,final String userId) {
        _bankId = bankId;
        // The version is a double, so a value such as 2.1 may not compare exactly equal after
        // arithmetic.
        _version = version;
        this.userId=userId;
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
        this.userId=userId;
    }
}
