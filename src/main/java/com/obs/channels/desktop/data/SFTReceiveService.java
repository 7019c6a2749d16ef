/*
 * Serializable bean describing a receive service: an id and name, given to the two-argument
 * constructor or the setters, plus a plugin script's bytes and a plugin configuration map, all
 * null until set.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

public class SFTReceiveService implements Serializable {
    private String _serviceId;
    private String _serviceName;
    private byte[] _pluginScript;
    private Map pluginConfig;

    public SFTReceiveService() {
    }

    public SFTReceiveService(String serviceId, String serviceName) {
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

    /**
     * Returns the stored array itself, not a copy, so a caller that changes its bytes changes this
     * object's script too.
     */
    public byte[] getPluginScript() {
        return _pluginScript;
    }

    public void setPluginScript(byte[] pluginScript) {
        _pluginScript = pluginScript;
    }

	public Map getPluginConfig() {
		return pluginConfig;
	}

	public void setPluginConfig(Map pluginConfig) {
		this.pluginConfig = pluginConfig;
	}
}
