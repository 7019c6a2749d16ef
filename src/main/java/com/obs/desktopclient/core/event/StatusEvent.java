/*
 * Carries a status message tagged with a StatusOwner under the Status key. ProgressEvent and
 * StatusFinishedEvent hold an owner of the same type.
 */
package com.obs.desktopclient.core.event;

public class StatusEvent implements Event
{
    public static final String EVENT_TYPE = "Status";

    private String _message;
    private StatusOwner _owner;

    /**
     * Leaves message and owner null until the setters are called.
     */
    public StatusEvent()
    {
    }

    public StatusEvent(String message, StatusOwner owner)
    {
        this._message = message;
        this._owner = owner;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public String getMessage()
    {
        return _message;
    }

    public void setMessage(String message)
    {
        this._message = message;
    }

    public StatusOwner getOwner()
    {
        return _owner;
    }

    public void setOwner(StatusOwner owner)
    {
        this._owner = owner;
    }
}
