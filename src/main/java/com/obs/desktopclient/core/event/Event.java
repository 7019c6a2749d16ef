/*
 * The string from getEventType selects which EventQueue listeners receive the event.
 */
package com.obs.desktopclient.core.event;

public interface Event
{
    String getEventType();
}
