/*
 * Carries a password change for the session's user. The constructor fills all six fields and there
 * are no setters; getters expose the session id and the three password strings, while the bank and
 * principal ids have none.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * Changes the password of the session's user. The old password must match the stored one.
 */
public class ChangePasswordRequest implements Serializable {

    private String _sessionId;
    private String _bankId;
    private String _principalId;
    private String _oldPassword;
    private String _newPassword;
    /**
     * Holds the new password entered a second time; nothing in this class compares it with the new
     * password, so that check is left to whoever reads both getters.
     */
    private String _newPasswordVerify;

    /**
     * Leaves every field null, so each getter returns null until the full constructor is used.
     */
    public ChangePasswordRequest() {
    }

    public ChangePasswordRequest(String sessionId, String bankId, String principalId, String oldPassword, String newPassword, String newPasswordVerify) {
        _sessionId = sessionId;
        _bankId = bankId;
        _principalId = principalId;
        _oldPassword = oldPassword;
        _newPassword = newPassword;
        _newPasswordVerify = newPasswordVerify;
    }

    public String getSessionId() {
        return _sessionId;
    }

    public String getOldPassword() {
        return _oldPassword;
    }

    public String getNewPassword() {
        return _newPassword;
    }

    public String getNewPasswordVerify() {
        return _newPasswordVerify;
    }
}
