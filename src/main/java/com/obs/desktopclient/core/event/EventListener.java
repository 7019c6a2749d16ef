/*
 * EventQueue calls this on its single dispatch thread for each matching event.
 */
package com.obs.desktopclient.core.event;

public interface EventListener
{
    void handleEvent(Event e);
}
