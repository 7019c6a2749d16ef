/*
 * Holds the bank-wide settings as a plain bean with no logic of its own. Fields differ in access:
 * some have both getter and setter, some only a getter, and four flags only a setter. Values that
 * have only a getter keep their defaults (null, 0 or false) unless something other than these
 * methods sets them. Nothing here checks that related settings agree with each other.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Collection;

/**
 * The bank's settings for this client: names, server and marketing URLs, polling and
 * synchronization intervals (in milliseconds) and feature flags. The server sends it with the
 * profile and the preferences keep it.
 */
public class BankProfile implements Serializable {

    private String _bankId;
    private String _bankName;
    private String _productName;
    private String _mBrowserProductName;
    private String _serverURL;
    private String _marketingURL;
    /**
     * A raw Collection, so its element type is not fixed by this class.
     */
    private Collection _marketingURLCertificateHashes;
    private String _defaultWebApplicationId;
    /**
     * Defaults to 0 when never filled in; with milliseconds, 30000 means one check every 30
     * seconds.
     */
    private long _checkQueueInterval;
    /**
     * Same unit as the queue interval, so 3600000 means synchronizing once an hour.
     */
    private long _synchronizeInterval;
    /**
     * A byte count, so 10485760 allows files up to 10 MiB; 0 if never filled in.
     */
    private long _maxFileSizeBytes;
    /**
     * Each of the desktop and msb variants has separate required and disabled flags, and nothing
     * in this class prevents both being true for the same variant.
     */
    private boolean _desktopEncryptedKeyboardDriverRequired;
    private boolean _msbEncryptedKeyboardDriverRequired;
    /**
     * Has a setter but no getter, so its value cannot be read back through this class.
     */
    private boolean _desktopEncryptedKeyboardDriverDisabled;
    private boolean _msbEncryptedKeyboardDriverDisabled;
    private boolean _enableSchedule;
    /**
     * This flag, the NT service flag and the wikid flag have setters only, so they cannot be read
     * back through this class.
     */
    private boolean _allowSelfSignedCertificates;
    private boolean _installNTService;
    private boolean _wikidEnabled;
    /**
     * Has both a getter and a setter, unlike the wikid enabled flag, which can only be set.
     */
    private String _wikidServerCode;
    /**
     * Has no setter, so it stays false unless it is filled in by some means other than these
     * methods.
     */
    private boolean _forceLocalLogin;

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        _bankId = bankId;
    }

    public String getBankName() {
        return _bankName;
    }

    public void setBankName(String bankName) {
        _bankName = bankName;
    }

    public String getProductName() {
        return _productName;
    }

    public void setProductName(String productName) {
        _productName = productName;
    }

    public String getMBrowserProductName() {
        return _mBrowserProductName;
    }

    public void setMBrowserProductName(String mBrowserProductName) {
        _mBrowserProductName = mBrowserProductName;
    }

    public String getServerURL() {
        return _serverURL;
    }

    public void setServerURL(String serverURL) {
        _serverURL = serverURL;
    }

    public String getMarketingURL() {
        return _marketingURL;
    }

    /**
     * Returns the stored collection itself rather than a copy, so a caller that modifies it
     * changes this profile.
     */
    public Collection getMarketingURLCertificateHashes() {
        return _marketingURLCertificateHashes;
    }

    public String getDefaultWebApplicationId() {
        return _defaultWebApplicationId;
    }

    /**
     * Returns 0 if the interval was never filled in.
     */
    public long getCheckQueueInterval() {
        return _checkQueueInterval;
    }

    public long getSynchronizeInterval() {
        return _synchronizeInterval;
    }

    public long getMaxFileSizeBytes() {
        return _maxFileSizeBytes;
    }

    public boolean isDesktopEncryptedKeyboardDriverRequired() {
        return _desktopEncryptedKeyboardDriverRequired;
    }

    public void setDesktopEncryptedKeyboardDriverRequired(boolean desktopEncryptedKeyboardDriverRequired) {
        _desktopEncryptedKeyboardDriverRequired = desktopEncryptedKeyboardDriverRequired;
    }

    public boolean isMsbEncryptedKeyboardDriverRequired() {
        return _msbEncryptedKeyboardDriverRequired;
    }

    public void setMsbEncryptedKeyboardDriverRequired(boolean msbEncryptedKeyboardDriverRequired) {
        _msbEncryptedKeyboardDriverRequired = msbEncryptedKeyboardDriverRequired;
    }

    public void setDesktopEncryptedKeyboardDriverDisabled(boolean desktopEncryptedKeyboardDriverDisabled) {
        _desktopEncryptedKeyboardDriverDisabled = desktopEncryptedKeyboardDriverDisabled;
    }

    public boolean isMsbEncryptedKeyboardDriverDisabled() {
        return _msbEncryptedKeyboardDriverDisabled;
    }

    public void setMsbEncryptedKeyboardDriverDisabled(boolean msbEncryptedKeyboardDriverDisabled) {
        _msbEncryptedKeyboardDriverDisabled = msbEncryptedKeyboardDriverDisabled;
    }

    public boolean isEnableSchedule() {
        return _enableSchedule;
    }

    public void setEnableSchedule(boolean enableSchedule) {
        _enableSchedule = enableSchedule;
    }

    public void setAllowSelfSignedCertificates(boolean allowSelfSignedCertificates) {
        _allowSelfSignedCertificates = allowSelfSignedCertificates;
    }

    public void setInstallNTService(boolean installNTService) {
        _installNTService = installNTService;
    }

    public void setWikidEnabled(boolean wikidEnabled) {
        _wikidEnabled = wikidEnabled;
    }

    public String getWikidServerCode() {
        return _wikidServerCode;
    }

    public void setWikidServerCode(String wikidServerCode) {
        _wikidServerCode = wikidServerCode;
    }

    public boolean isForceLocalLogin() {
        return _forceLocalLogin;
    }
}
