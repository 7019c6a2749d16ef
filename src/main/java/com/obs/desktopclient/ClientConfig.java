/*
 * Holds the configuration a desktop client session carries for one signed-in principal: identity
 * and company fields, bank details and a BankProfile, collections of service, contact, web and URL
 * entries, three raw byte payloads, update descriptors and an authorization type. It is a plain
 * serializable bean. Each private field has one getter and one setter that read or replace it
 * directly, with no validation, defaults, copying or dependence between fields. Fields may
 * therefore be set in any order, and any left unset stay null.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.util.Collection;

/**
 * Default Java serialization writes every field, so a non-null BankProfile and every element of
 * each collection must itself be serializable, or writing the object fails with
 * NotSerializableException.
 */
public class ClientConfig implements Serializable {

	private String _principalId;

	private String _userName;

	private String _companyId;

	private String _companyCode;

	private String _bankId;

	private String _bankName;

	private String _firstName;

	private String _lastName;

	/**
	 * Kept as a plain String; nothing here parses it or imposes a format.
	 */
	private String _lastLogin;

	private BankProfile _bankProfile;

	/**
	 * The collections are raw types, so only the code that fills them fixes the element type, and
	 * code that reads them must cast each element.
	 */
	private Collection _downloadServices;
	
	private Collection _dataImportServices;

	private Collection _sftSendServices;
	
	private Collection _sftReceiveServices;

	private Collection _contacts;

	/**
	 * The byte arrays are stored and returned as the same array instance, never copied, so a
	 * caller that writes into a returned array changes what this object holds.
	 */
	private byte[] _olmWebApplication;
	
	private byte[] _olmWebApplicationCertificate;
	
	private byte[] _cacertsKeystore;
	
	private Collection _webServices;
	
	private Collection _webApplications;

	private Collection _publicUrls;
	
	/**
	 * This older single descriptor is separate from the two descriptors below; setting it leaves
	 * them unchanged, and setting them leaves it unchanged.
	 */
	@Deprecated
	private String _updateDescriptor;
	
	private String _msbUpdateDescriptor;

	private String _desktopUpdateDescriptor;
	
	/**
	 * A free-form String; no value is checked or compared here.
	 */
	private String _authorizationType;
	
	
	/**
	 * getPrincipalId.
	 * 
	 * @return String
	 */
	public String getPrincipalId() {
		return _principalId;
	}

	/**
	 * setPrincipalId.
	 * 
	 * @param principalId
	 *            String
	 */
	public void setPrincipalId(String principalId) {
		_principalId = principalId;
	}

	/**
	 * getUserName.
	 * 
	 * @return String
	 */
	public String getUserName() {
		return _userName;
	}

	/**
	 * setUserName.
	 * 
	 * @param userName
	 *            String
	 */
	public void setUserName(String userName) {
		_userName = userName;
	}

	/**
	 * getCompanyCode.
	 * 
	 * @return String
	 */
	public String getCompanyCode() {
		return _companyCode;
	}

	/**
	 * setCompanyCode.
	 * 
	 * @param companyCode
	 *            String
	 */
	public void setCompanyCode(String companyCode) {
		_companyCode = companyCode;
	}

	/**
	 * getCompanyId.
	 * 
	 * @return String
	 */
	public String getCompanyId() {
		return _companyId;
	}

	/**
	 * setCompanyId.
	 * 
	 * @param companyId
	 *            String
	 */
	public void setCompanyId(String companyId) {
		_companyId = companyId;
	}

	/**
	 * getBankId.
	 * 
	 * @return String
	 */
	public String getBankId() {
		return _bankId;
	}

	/**
	 * setBankId.
	 * 
	 * @param bankId
	 *            String
	 */
	public void setBankId(String bankId) {
		_bankId = bankId;
	}

	/**
	 * getBankName.
	 * 
	 * @return String
	 */
	public String getBankName() {
		return _bankName;
	}

	/**
	 * setBankName.
	 * 
	 * @param bankName
	 *            String
	 */
	public void setBankName(String bankName) {
		_bankName = bankName;
	}

	/**
	 * getFirstName.
	 * 
	 * @return String
	 */
	public String getFirstName() {
		return _firstName;
	}

	/**
	 * setFirstName.
	 * 
	 * @param firstName
	 *            String
	 */
	public void setFirstName(String firstName) {
		_firstName = firstName;
	}

	/**
	 * getLastName.
	 * 
	 * @return String
	 */
	public String getLastName() {
		return _lastName;
	}

	/**
	 * setLastName.
	 * 
	 * @param lastName
	 *            String
	 */
	public void setLastName(String lastName) {
		_lastName = lastName;
	}

	/**
	 * getLastLogin.
	 * 
	 * @return String
	 */
	public String getLastLogin() {
		return _lastLogin;
	}

	/**
	 * setLastLogin.
	 * 
	 * @param lastLogin
	 *            String
	 */
	public void setLastLogin(String lastLogin) {
		_lastLogin = lastLogin;
	}

	/**
	 * getBankProfile.
	 * 
	 * @return BankProfile
	 */
	public BankProfile getBankProfile() {
		return _bankProfile;
	}

	/**
	 * setBankProfile.
	 * 
	 * @param bankProfile
	 *            BankProfile
	 */
	public void setBankProfile(BankProfile bankProfile) {
		_bankProfile = bankProfile;
	}

	/**
	 * getDownloadServices.
	 * 
	 * @return Collection
	 */
	public Collection getDownloadServices() {
		// Returns the very collection passed to the setter, not a copy, so adding to or removing
		// from it alters this configuration; it is null until set.
		return _downloadServices;
	}

	/**
	 * setDownloadServices.
	 * 
	 * @param downloadServices
	 *            Collection
	 */
	public void setDownloadServices(Collection downloadServices) {
		_downloadServices = downloadServices;
	}

	/**
	 * getDataImportServices.
	 * 
	 * @return Collection
	 */
	public Collection getDataImportServices() {
		return _dataImportServices;
	}

	/**
	 * setDataImportServices.
	 * 
	 * @param dataImportServices
	 *            Collection
	 */
	public void setDataImportServices(Collection dataImportServices) {
		_dataImportServices = dataImportServices;
	}
	
	/**
	 * getSftSendServices.
	 * 
	 * @return Collection
	 */
	public Collection getSftSendServices() {
		return _sftSendServices;
	}

	/**
	 * setSftSendServices.
	 * 
	 * @param sftSendServices
	 *            Collection
	 */
	public void setSftSendServices(Collection sftSendServices) {
		_sftSendServices = sftSendServices;
	}
	
	/**
	 * getSftReceiveServices.
	 * 
	 * @return Collection
	 */
	public Collection getSftReceiveServices() {
		return _sftReceiveServices;
	}

	/**
	 * setSftReceiveServices.
	 * 
	 * @param sftReceiveServices
	 *            Collection
	 */
	public void setSftReceiveServices(Collection sftReceiveServices) {
		_sftReceiveServices = sftReceiveServices;
	}

	/**
	 * getContacts.
	 * 
	 * @return Collection
	 */
	public Collection getContacts() {
		return _contacts;
	}

	/**
	 * setContacts.
	 * 
	 * @param contacts
	 *            Collection
	 */
	public void setContacts(Collection contacts) {
		_contacts = contacts;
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
	
//*** OLM WEB APPLICATION ***//
	
	public byte[] getOlmWebApplication(){
		return _olmWebApplication;
	}
	
	
	public void setOlmWebApplication(byte[] olmWebApplication){
		_olmWebApplication = olmWebApplication;
	}
	
	
	public byte[] getOlmWebApplicationCertificate(){
		return _olmWebApplicationCertificate;
	}
	
	public void setOlmWebApplicationCertificate(byte[] cert){
		// Application bytes and certificate bytes are independent fields, so replacing the
		// application does not clear or check its certificate.
		_olmWebApplicationCertificate = cert;
	}
	
	
	public Collection getPublicUrls() {
		return _publicUrls;
	}

	
	public void setPublicUrls(Collection publicUrls) {
		_publicUrls = publicUrls;
	}
	
	
	public byte[] getCacertsKeystore() {
		return _cacertsKeystore;
	}
	
	
	public void setCacertsKeystore(byte[] cacerts) {
		this._cacertsKeystore = cacerts;
	}
	
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public String getUpdateDescriptor() {
		return _updateDescriptor;
	}
	
	
	/**
	 * @deprecated
	 */
	@Deprecated
	public void setUpdateDescriptor(String updateDescriptor) {
		this._updateDescriptor = updateDescriptor;
	}
	

	public String getMsbUpdateDescriptor() {
		return _msbUpdateDescriptor;
	}
	
	
	public void setMsbUpdateDescriptor(String updateDescriptor) {
		// Despite the parameter name, only the msb descriptor is written; the deprecated update
		// descriptor field keeps its value.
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
