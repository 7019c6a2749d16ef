/*
 * Read-only bean: every field has a getter and none has a setter, so the values come from an
 * instance filled in outside these methods.
 */
package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * Describes a data import service with an optional upload plugin class name or script.
 */
public class DataImportService implements Serializable {

    private String _serviceId;
    private String _serviceName;
    private String _uploadPluginClassName;
    /**
     * Returned as the same array rather than a copy; ScriptUtils.loadPlugin defines a class from
     * such bytes.
     */
    private byte[] _pluginScript;
    /**
     * Defaults to false.
     */
    private boolean _allowDirectories;

    public String getServiceId() {
        return _serviceId;
    }

    public String getServiceName() {
        return _serviceName;
    }

    public String getUploadPluginClassName() {
        return _uploadPluginClassName;
    }

    public byte[] getPluginScript() {
        return _pluginScript;
    }

    public boolean isAllowDirectories() {
        return _allowDirectories;
    }
}
