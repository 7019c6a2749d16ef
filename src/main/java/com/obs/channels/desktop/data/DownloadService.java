/*
 * Describes one download service: its id and display name, a default file name and extension,
 * whether the extension may be edited, and an optional plugin script with its configuration map.
 * Fields are only stored and returned, and nothing is derived or checked.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

public class DownloadService implements Serializable {

    private String _serviceId;
    private String _serviceName;
    private String _defaultFileName;
    private String _defaultFileExtension;
    /**
     * Defaults to false, so the extension counts as not editable unless setExtensionEditable(true)
     * is called. The four-argument constructor does not set it.
     */
    private boolean _isExtensionEditable;
    /**
     * The script is held as raw bytes, and its content and encoding are not interpreted here.
     */
    private byte[] _pluginScript;
    /**
     * A raw map that stays null until setPluginConfig is called. The four-argument constructor
     * also leaves it null, along with the script.
     */
    private Map pluginConfig;

    public DownloadService() {

    }

    public DownloadService(String serviceId, String serviceName, String defaultFileName, String defaultFileExtension) {
        this._serviceId = serviceId;
        this._serviceName = serviceName;
        this._defaultFileName = defaultFileName;
        this._defaultFileExtension = defaultFileExtension;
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

    public String getDefaultFileName() {
        return _defaultFileName;
    }

    public void setDefaultFileName(String defaultFileName) {
        this._defaultFileName = defaultFileName;
    }

    public String getDefaultFileExtension() {
        return _defaultFileExtension;
    }

    public void setDefaultFileExtension(String defaultFileExtension) {
        this._defaultFileExtension = defaultFileExtension;
    }

    public boolean isExtensionEditable() {
        return _isExtensionEditable;
    }

    public void setExtensionEditable(boolean extensionEditable) {
        _isExtensionEditable = extensionEditable;
    }

    public byte[] getPluginScript() {
        return _pluginScript;
    }

    public void setPluginScript(byte[] pluginScript) {
        this._pluginScript = pluginScript;
    }

    public Map getPluginConfig() {
        return pluginConfig;
    }

    public void setPluginConfig(Map pluginConfig) {
        this.pluginConfig = pluginConfig;
    }
}
