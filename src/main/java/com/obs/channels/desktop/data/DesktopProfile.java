/*
 * Holds one desktop user's profile as a serializable set of plain fields: identity and name
 * strings, the bank and company the user belongs to, a BankProfile, groups of services, contacts,
 * web services, web applications, public URLs, binary blobs and update descriptors. Each accessor
 * only reads or writes its own field. Nothing is validated, derived or defaulted, so a field stays
 * null until its setter is called. Getters return the stored reference itself, so a caller that
 * changes a returned collection or byte array also changes this profile.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Collection;

public class DesktopProfile implements Serializable {

    private String _principalId;
    private String _userName;
    private String _companyCode;
    private String _companyId;
    private String _bankId;
    private String _bankName;
    private String _firstName;
    private String _lastName;
    /**
     * The last login is kept as a string, so no date parsing or format check happens here.
     */
    private String _lastLogin;
    private BankProfile _bankProfile;

    /**
     * These collections are raw and untyped, so the element types are decided by whoever fills
     * them. Each getter returns null until the matching setter has run.
     */
    private Collection _downloadServices;
    private Collection _dataImportServices;

    private Collection _sftSendServices;
    private Collection _sftReceiveServices;

    private Collection _contacts;

    /**
     * Binary payloads are kept as raw byte arrays. The setters store the caller's array without
     * copying it, so later writes to that array show through in the profile.
     */
    private byte[] _olmWebApplication;
    private byte[] _olmWebApplicationCertificate;
    private byte[] _cacertsKeystore;
    private Collection _webServices;
    private Collection _webApplications;
    private Collection _publicUrls;
    /**
     * This field sits alongside the desktop and msb descriptors. Because it is marked deprecated,
     * its accessors still work, but compilers warn at each use.
     */
    @Deprecated
    private String _updateDescriptor;
    private String _desktopUpdateDescriptor;
    private String _msbUpdateDescriptor;
    /**
     * A free-form string; no set of allowed values is enforced here.
     */
    private String _authorizationType;

    public String getPrincipalId() {
        return _principalId;
    }

    public void setPrincipalId(String principalId) {
        this._principalId = principalId;
    }

    public String getUserName() {
        return _userName;
    }

    public void setUserName(String userName) {
        this._userName = userName;
    }

    public String getCompanyCode() {
        return _companyCode;
    }

    public void setCompanyCode(String companyCode) {
        this._companyCode = companyCode;
    }

    public String getCompanyId() {
        return _companyId;
    }

    public void setCompanyId(String companyId) {
        _companyId = companyId;
    }

    public String getBankId() {
        return _bankId;
    }

    public void setBankId(String bankId) {
        this._bankId = bankId;
    }

    public String getBankName() {
        return _bankName;
    }

    public void setBankName(String bankName) {
        this._bankName = bankName;
    }

    public String getFirstName() {
        return _firstName;
    }

    public void setFirstName(String firstName) {
        this._firstName = firstName;
    }

    public String getLastName() {
        return _lastName;
    }

    public void setLastName(String lastName) {
        this._lastName = lastName;
    }

    public String getLastLogin() {
        return _lastLogin;
    }

    public void setLastLogin(String lastLogin) {
        this._lastLogin = lastLogin;
    }

    public BankProfile getBankProfile() {
        return _bankProfile;
    }

    public void setBankProfile(BankProfile bankProfile) {
        this._bankProfile = bankProfile;
    }

    public Collection getDownloadServices() {
        return _downloadServices;
    }

    public void setDownloadServices(Collection downloadServices) {
        this._downloadServices = downloadServices;
    }

    public Collection getDataImportServices() {
        return _dataImportServices;
    }

    public void setDataImportServices(Collection dataImportServices) {
        this._dataImportServices = dataImportServices;
    }

    public Collection getSftSendServices() {
        return _sftSendServices;
    }

    public void setSftSendServices(Collection sftSendServices) {
        this._sftSendServices = sftSendServices;
    }

    public Collection getSftReceiveServices() {
        return _sftReceiveServices;
    }

    public void setSftReceiveServices(Collection sftReceiveServices) {
        this._sftReceiveServices = sftReceiveServices;
    }

    public Collection getContacts() {
        return _contacts;
    }

    public void setContacts(Collection contacts) {
        this._contacts = contacts;
    }

    public Collection getWebServices() {
        return _webServices;
    }

    public void setWebServices(Collection webServices) {
        _webServices = webServices;
    }

    public Collection getWebApplications() {
        return _webApplications;
    }

    public void setWebApplications(Collection webApplications) {
        _webApplications = webApplications;
    }

    public byte[] getOlmWebApplication() {
        return _olmWebApplication;
    }

    public void setOlmWebApplication(byte[] olmWebApplication) {
        this._olmWebApplication = olmWebApplication;
    }

    public byte[] getOlmWebApplicationCertificate() {
        return _olmWebApplicationCertificate;
    }

    public void setOlmWebApplicationCertificate(byte[] olmWebApplicationCertificate) {
        this._olmWebApplicationCertificate = olmWebApplicationCertificate;
    }

    public Collection getPublicUrls() {
        return _publicUrls;
    }

    public void setPublicUrls(Collection publicUrls) {
        this._publicUrls = publicUrls;
    }

    public byte[] getCacertsKeystore() {
        return _cacertsKeystore;
    }

    public void setCacertsKeystore(byte[] cacertsKeystore) {
        _cacertsKeystore = cacertsKeystore;
    }

    /**
     * Returns whatever setUpdateDescriptor stored. It is not derived from the desktop or msb
     * descriptor.
     */
    @Deprecated
    public String getUpdateDescriptor() {
        return _updateDescriptor;
    }

    @Deprecated
    public void setUpdateDescriptor(String updateDescriptor) {
        this._updateDescriptor = updateDescriptor;
    }

    public String getMsbUpdateDescriptor() {
        return _msbUpdateDescriptor;
    }

    /**
     * The parameter is named updateDescriptor, but this writes only _msbUpdateDescriptor and
     * leaves the deprecated _updateDescriptor unchanged.
     */
    public void setMsbUpdateDescriptor(String updateDescriptor) {
        this._msbUpdateDescriptor = updateDescriptor;
    }

    public String getDesktopUpdateDescriptor() {
        return _desktopUpdateDescriptor;
    }

    public void setDesktopUpdateDescriptor(String desktopUpdateDescriptor) {
        this._desktopUpdateDescriptor = desktopUpdateDescriptor;
    }

    public String getAuthorizationType() {
        return _authorizationType;
    }

    public void setAuthorizationType(String authorizationType) {
        this._authorizationType = authorizationType;
    }
}
