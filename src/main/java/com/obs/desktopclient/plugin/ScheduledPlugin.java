package com.obs.desktopclient.plugin;

import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.datamodel.SettingsKeyVO;

import java.util.Date;
import java.util.TimerTask;

/**
 * A service plugin with work to run on the client's plugin timer. DesktopClient schedules the task
 * at the start time (or after one interval when there is none), then every interval.
 */
public interface ScheduledPlugin
{
	/** The task to schedule for the service the key names, or null for none. */
	TimerTask getScheduledTask(DesktopClient client, SettingsKeyVO key);

	Date getStartTime();

	long getScheduledTaskInterval();
}
