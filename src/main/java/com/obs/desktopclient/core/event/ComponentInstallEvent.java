/*
 * Carries one component name string, set once in the constructor, to listeners registered under
 * the ComponentInstall key.
 */
package com.obs.desktopclient.core.event;

public class ComponentInstallEvent implements Event
{
    public static final String EVENT_TYPE = "ComponentInstall";

    private String _name;

    public ComponentInstallEvent(String name)
    {
        this._name = name;
    }

    public String getEventType()
    {
        return EVENT_TYPE;
    }

    public String getName()
    {
        return this._name;
    }
}
