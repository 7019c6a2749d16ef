package com.obs.desktopclient.schedule;

import com.obs.desktopclient.core.DesktopClient;

/**
 * The client's schedule, made with the client (DesktopClient.getScheduleManager). Scheduled
 * plugins run on the client's own plugin timer.
 */
public class ScheduleManager
{
	private final DesktopClient _client;

	public ScheduleManager(DesktopClient client)
	{
		_client = client;
	}
}
