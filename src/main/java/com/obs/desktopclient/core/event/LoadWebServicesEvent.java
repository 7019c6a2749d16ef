/*
 * Carries an untyped collection of web services under the LoadWebServicesEvent key.
 */
package com.obs.desktopclient.core.event;

import java.util.ArrayList;
import java.util.Collection;

public class LoadWebServicesEvent implements Event
{
	public static final String EVENT_TYPE = "LoadWebServicesEvent";

	private Collection _webServices;
	
	public LoadWebServicesEvent(Collection webServices)
	{
		// A null argument becomes an empty ArrayList, so getWebServices and toString never see
		// null.
		_webServices = (webServices != null ? webServices : new ArrayList());
	}
	
	public String getEventType()
	{
		return EVENT_TYPE;
	}
	
	public Collection getWebServices()
	{
		return _webServices;
	}
	
	public String toString()
	{
		return _webServices.toString();
	}
}
