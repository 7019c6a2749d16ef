package com.obs.desktopclient.core.event;

/**
 * An error to show the user: its message and the exception behind it. Unchangeable after
 * construction.
 */
public class ErrorEvent implements Event
{
    public static final String EVENT_TYPE = "Error";

    private String _message;
    private Throwable _exception;

    public ErrorEvent(String message, Throwable exception)
    {
        this._message = message;
        this._exception = exception;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public String getMessage()
    {
        return _message;
    }

    public Throwable getException()
    {
        return _exception;
    }
}
