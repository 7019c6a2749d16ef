/*
 * Describes how uploads for one service are configured: service id and name, the class name of an
 * upload plugin, a plugin script held as bytes, whether directories may be uploaded, and a plugin
 * configuration map. It is a serializable bean filled through the two-argument constructor or the
 * setters.
 */
package com.obs.desktopclient;

import java.io.Serializable;
import java.util.Map;

public class ServiceUploadConfig implements Serializable {
    private String _serviceId;
    private String _serviceName;
    private String _uploadPluginClassName;
    /**
     * The array is stored and returned by reference, so a change made to it through any holder is
     * seen by all of them.
     */
    private byte[] _pluginScript;
    /**
     * False until setAllowDirectories(true) is called.
     */
    private boolean _allowDirectories;
    private Map pluginConfig;

    public ServiceUploadConfig() {
    }

    public ServiceUploadConfig(String serviceId, String serviceName) {
        _serviceId = serviceId;
        _serviceName = serviceName;
    }

    public String getServiceId() {
        return _serviceId;
    }

    public void setServiceId(String serviceId) {
        _serviceId = serviceId;
    }

    public String getServiceName() {
        return _serviceName;
    }

    public void setServiceName(String serviceName) {
        _serviceName = serviceName;
    }

    public String getUploadPluginClassName() {
        return _uploadPluginClassName;
    }

    public void setUploadPluginClassName(String uploadPluginClassName) {
        _uploadPluginClassName = uploadPluginClassName;
    }

    public byte[] getPluginScript() {
        return _pluginScript;
    }

    public void setPluginScript(byte[] pluginScript) {
        _pluginScript = pluginScript;
    }

    public boolean isAllowDirectories() {
        return _allowDirectories;
    }

    public void setAllowDirectories(boolean allowDirectories) {
        _allowDirectories = allowDirectories;
    }

	public Map getPluginConfig() {
		return pluginConfig;
	}

	public void setPluginConfig(Map pluginConfig) {
		this.pluginConfig = pluginConfig;
	}
}
