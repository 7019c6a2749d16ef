package com.obs.channels.desktop.data;

import java.io.Serializable;

/**
 * An update offered for one component, with its new version and whether it is required or needs
 * a restart.
 */
public class ApplicationUpdate implements Serializable {

    private String _componentId;
    private String _updateVersion;
    private boolean _required;
    private boolean _restartRequired;

    public String getComponentId() {
        return _componentId;
    }

    public void setComponentId(String componentId) {
        _componentId = componentId;
    }

    public String getUpdateVersion() {
        return _updateVersion;
    }

    public void setUpdateVersion(String updateVersion) {
        _updateVersion = updateVersion;
    }

    public boolean isRequired() {
        return _required;
    }

    public boolean isRestartRequired() {
        return _restartRequired;
    }

    public void setRestartRequired(boolean restartRequired) {
        _restartRequired = restartRequired;
    }
}
