/*
 * Carries an untyped collection of web links under the LoadWebLinksEvent key.
 */
package com.obs.desktopclient.core.event;

import java.util.ArrayList;
import java.util.Collection;

public class LoadWebLinksEvent implements Event
{
	public static final String EVENT_TYPE = "LoadWebLinksEvent";

	private Collection _webLinks;
	
	public LoadWebLinksEvent(Collection webLinks)
	{
		// A null argument becomes an empty ArrayList, so getWebLinks and toString never see null.
		_webLinks = (webLinks != null ? webLinks : new ArrayList());
	}
	
	public String getEventType()
	{
		return EVENT_TYPE;
	}
	
	public Collection getWebLinks()
	{
		return _webLinks;
	}
	
	public String toString()
	{
		return _webLinks.toString();
	}
}
