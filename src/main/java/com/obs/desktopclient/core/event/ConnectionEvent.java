/*
 * Reports an int connection status, and optionally the DesktopProfile it concerns, to listeners
 * registered under the Connection key.
 */
package com.obs.desktopclient.core.event;

import com.obs.channels.desktop.data.DesktopProfile;

public class ConnectionEvent implements Event
{
    public static final String EVENT_TYPE = "Connection";

    /**
     * Statuses are plain ints, so any value is accepted; these six are the only ones declared
     * here.
     */
    public static final int DISCONNECTED = 0;
    public static final int CONNECTED = 1;
    public static final int CONNECTING = 2;
    public static final int AUTHENTICATED = 3;
    public static final int TIMEOUT = 4;
    public static final int REAUTHENTICATE = 5;

    private int _status;
    private DesktopProfile _profile;

    /**
     * Status stays at the int default 0, which equals DISCONNECTED, and the profile stays null.
     */
    public ConnectionEvent()
    {
    }

    public ConnectionEvent(int status)
    {
        this._status = status;
    }

    public ConnectionEvent(int status, DesktopProfile profile)
    {
        this._status = status;
        this._profile = profile;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public int getStatus()
    {
        return this._status;
    }

    public void setStatus(int status)
    {
        this._status = status;
    }

    public DesktopProfile getProfile()
    {
        return _profile;
    }

    /**
     * Prints only the status code and leaves the profile out.
     */
    @Override
    public String toString()
    {
        return "ConnectionEvent{" +
                "_status=" + _status + '}';
    }
}
