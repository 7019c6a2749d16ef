package com.obs.desktopclient;

import java.io.Serializable;
import java.util.Map;

public class ServiceDefinition implements Serializable {

	private String _serviceId;
	
	private String _serviceName;
	
	private String _defaultFileName;
	
	private String _defaultFileExtension;
	

	private boolean _isExtensionEditable;
	
	
	private byte[] _pluginScript;


	private Map pluginConfig;
	
	public ServiceDefinition(){
		
	}
	
	/**
	 * ServiceDefinition.
	 * @param serviceId String
	 * @param serviceName String
	 * @param defaultFileName String
	 * @param defaultFileExtension String
	 */
	public ServiceDefinition(String serviceId, String serviceName, String defaultFileName, String defaultFileExtension) {
		_serviceId = serviceId;
		_serviceName = serviceName;
		_defaultFileName = defaultFileName;
		_defaultFileExtension = defaultFileExtension;
	}

	/**
	 * getServiceId.
	 * @return String
	 */
	public String getServiceId() {
		return _serviceId;
	}

	/**
	 * setServiceId.
	 * @param serviceId String
	 */
	public void setServiceId(String serviceId) {
		_serviceId = serviceId;
	}
	
	/**
	 * getServiceName.
	 * @return String
	 */
	public String getServiceName() {
		return _serviceName;
	}

	/**
	 * setServiceName.
	 * @param serviceName String
	 */
	public void setServiceName(String serviceName) {
		_serviceName = serviceName;
	}
	
	/**
	 * getDefaultFileName.
	 * @return String
	 */
	public String getDefaultFileName() {
		return _defaultFileName;
	}

	/**
	 * setDefaultFileName.
	 * @param defaultFileName String
	 */
	public void setDefaultFileName(String defaultFileName) {
		_defaultFileName = defaultFileName;
	}
	
	/**
	 * getDefaultFileExtension.
	 * @return String
	 */
	public String getDefaultFileExtension() {
		return _defaultFileExtension;
	}

	/**
	 * setDefaultFileExtension.
	 * @param fileExtension String
	 */
	public void setDefaultFileExtension(String fileExtension) {
		_defaultFileExtension = fileExtension;
	}
	
	/**
	 * isExtensionEditable.
	 * @return boolean
	 */
	public boolean isExtensionEditable() {
		return _isExtensionEditable;
	}

	/**
	 * setExtensionEditable.
	 * @param extensionEditable boolean
	 */
	public void setExtensionEditable(boolean extensionEditable) {
		_isExtensionEditable = extensionEditable;
	}
	
	
	public byte[] getPluginScript(){
		return _pluginScript;
	}


	public void setPluginScript(byte[] plugin){
		_pluginScript = plugin;
	}
	

	public Map getPluginConfig() {
		return pluginConfig;
	}
	
	
	public void setPluginConfig(Map pluginConfig) {
		this.pluginConfig = pluginConfig;
	}

	
}
