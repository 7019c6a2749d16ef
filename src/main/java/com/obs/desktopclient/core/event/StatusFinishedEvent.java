/*
 * Carries only a StatusOwner under the StatusFinished key. The no-argument form leaves the owner
 * null until setOwner is called.
 */
package com.obs.desktopclient.core.event;

public class StatusFinishedEvent implements Event
{
    public static final String EVENT_TYPE = "StatusFinished";

    private StatusOwner _owner;

    public StatusFinishedEvent()
    {
    }

    public StatusFinishedEvent(StatusOwner owner)
    {
        this._owner = owner;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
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
