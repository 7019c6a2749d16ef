package com.obs.channels.desktop.data;

import java.io.Serializable;
import java.util.Map;

/**
 * A contact of the user, read from the plain map that the profile carries.
 */
public class DesktopContact implements Serializable {

    private String _principalId;

    public DesktopContact() {
    }

    public DesktopContact(Map data) {
        _principalId = (String) data.get("principalId");
    }

    public String getPrincipalId() {
        return _principalId;
    }
}
