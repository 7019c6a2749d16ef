package com.obs.desktopclient.fixupgrade;

import com.obs.desktopclient.core.DesktopClient;

/**
 * Corrects an installer update descriptor before the client acts on it. An installation without
 * this class uses the descriptor as the server sent it (DesktopClient.doCheckInstallUpdates).
 */
public class UpgradeFixer
{
	/**
	 * Returns the corrected descriptor, or null where it needs no correction.
	 */
	public static String fix(DesktopClient client, String updateDescriptor)
	{
		return null;
	}
}
