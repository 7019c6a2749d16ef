/*
 * Carries an int type code, a title and a message under the Notification key. All three are set
 * once in the constructor and have no setters.
 */
package com.obs.desktopclient.core.event;

public class NotificationEvent implements Event
{
    public static final String EVENT_TYPE = "Notification";

    /**
     * No type codes are declared in this class, so any int is stored unchecked.
     */
    private int _type;
    private String _title;
    private String _message;

    public NotificationEvent(int type, String title, String message)
    {
        this._type = type;
        this._title = title;
        this._message = message;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public int getType()
    {
        return _type;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getMessage()
    {
        return _message;
    }
}
