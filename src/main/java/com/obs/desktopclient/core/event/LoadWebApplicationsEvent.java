/*
 * Carries an untyped collection of web applications under the LoadWebApplicationsEvent key.
 */
package com.obs.desktopclient.core.event;

import java.util.ArrayList;
import java.util.Collection;

public class LoadWebApplicationsEvent implements Event
{
	public static final String EVENT_TYPE = "LoadWebApplicationsEvent";

	private Collection _webApplications;
	
	public LoadWebApplicationsEvent(Collection webApplications)
	{
		// A null argument becomes an empty ArrayList, so getWebApplications and toString never see
		// null.
		_webApplications = (webApplications != null ? webApplications : new ArrayList());
	}
	
	public String getEventType()
	{
		return EVENT_TYPE;
	}
	
	public Collection getWebApplications()
	{
		return _webApplications;
	}
	
	public String toString()
	{
		return _webApplications.toString();
	}
}
