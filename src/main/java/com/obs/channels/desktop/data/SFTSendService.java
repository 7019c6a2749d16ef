/*
 * Describes one SFT send service: its id and name, the class name of an upload plugin, a plugin
 * script as bytes, a directories flag and a plugin config map. The values are only stored and
 * returned.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

public class SFTSendService implements Serializable {

    private String _serviceId;
    private String _serviceName;
    /**
     * Kept as a plain string; no class is loaded or checked here.
     */
    private String _uploadPluginClassName;
    private byte[] _pluginScript;

    /**
     * Stays false unless setAllowDirectories(true) is called. The two-argument constructor leaves
     * it false, and it also leaves the plugin class name, script and config null.
     */
    private boolean _allowDirectories;
    private Map pluginConfig;

    public SFTSendService() {

    }

    public SFTSendService(String serviceId, String serviceName) {
        this._serviceId = serviceId;
        this._serviceName = serviceName;
    }

    public String getServiceId() {
        return _serviceId;
    }

    public void setServiceId(String serviceId) {
        this._serviceId = serviceId;
    }

    public String getServiceName() {
        return _serviceName;
    }

    public void setServiceName(String serviceName) {
        this._serviceName = serviceName;
    }

    public String getUploadPluginClassName() {
        return _uploadPluginClassName;
    }

    public void setUploadPluginClassName(String uploadPluginClassName) {
        this._uploadPluginClassName = uploadPluginClassName;
    }

    public byte[] getPluginScript() {
        return _pluginScript;
    }

    public void setPluginScript(byte[] pluginScript) {
        this._pluginScript = pluginScript;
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
