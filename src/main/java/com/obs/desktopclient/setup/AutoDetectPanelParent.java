/*
 * Declares what a setup window must give AutoDetectPanel: the dialog parent, channel, preferences
 * and branding it builds with, plus callbacks for detected settings, moving on and confirming
 * exit.
 */
package com.obs.desktopclient.setup;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.preferences.Preferences;

import javax.swing.JFrame;

public interface AutoDetectPanelParent
{
	public void setProxySettings(ProxySettings proxySettings);
	public void showCredentialsPanel();
	
	public boolean confirmExit();
	
	public JFrame getDialogParent(); 
	public DesktopChannel getChannel();
	public Preferences getPreferences();
	public BrandingManager getBrandingManager();
}
