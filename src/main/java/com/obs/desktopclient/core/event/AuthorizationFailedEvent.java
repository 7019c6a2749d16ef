/*
 * Carries a reason string for a failed authorization under the AuthorizationFailed key; setReason
 * can replace it after construction, including while the event is waiting in the queue.
 */
package com.obs.desktopclient.core.event;

public class AuthorizationFailedEvent implements Event
{
    public static final String EVENT_TYPE = "AuthorizationFailed";

    private String _reason;

    public AuthorizationFailedEvent(String reason)
    {
        this._reason = reason;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public String getReason()
    {
        return this._reason;
    }

    public void setReason(String reason)
    {
        this._reason = reason;
    }
}
