/*
 * Carries a DesktopChannel.UpdateStatus and a userInitiated flag under the UpdatesAvailable key.
 * Both fields are final and have no setters, so the event's fields cannot be reassigned after
 * construction.
 */
package com.obs.desktopclient.core.event;

import com.obs.channels.desktop.client.DesktopChannel;

public class UpdatesAvailableEvent implements Event
{
    public static final String EVENT_TYPE = "UpdatesAvailable";

    private final DesktopChannel.UpdateStatus _updateStatus;
    private final boolean _userInitiated;

    public UpdatesAvailableEvent(DesktopChannel.UpdateStatus updateStatus, boolean userInitiated)
    {
        this._updateStatus = updateStatus;
        this._userInitiated = userInitiated;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public DesktopChannel.UpdateStatus getUpdateStatus()
    {
        return _updateStatus;
    }

    public boolean isUserInitiated()
    {
        return _userInitiated;
    }

}
