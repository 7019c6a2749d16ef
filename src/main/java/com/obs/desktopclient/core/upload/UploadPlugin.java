package com.obs.desktopclient.core.upload;

import com.obs.desktopclient.DesktopClientFrame;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.dialog.UploadPreferencesDialog;
import com.obs.scraper.Parameter;

import java.util.Map;

import javax.swing.JPanel;

/**
 * A plugin that provides data and settings for uploads.
 */
public interface UploadPlugin
{
	/**
	 * Returns the UI for the plugin. This will be rendered as a panel in the
	 * preferences dialog.
	 * 
	 * @param prefsDialog
	 *            The Preferences Dialog from where the Plugin UI will be
	 *            rendered.
	 * @param clsClientFrame
	 *            The client frame
	 * @return The panel to be rendered for the Plugin Settings
	 * @see com.obs.desktopclient.dialog.UploadPreferencesDialog
	 */
	public JPanel getPluginSettingsPanel(UploadPreferencesDialog prefsDialog, DesktopClientFrame clsClientFrame);
	
	/**
	 * Sets the service id of the plugin.
	 * @param pid
	 */
	public void setPluginServiceId(String pid);
	
	/**
	 * This method sets the datatype id to be uploaded
	 * @param datatype
	 */
	public void setPluginDatatype(String datatype);
	
	/**
	 * This method sets additional information about the datatype
	 * @param datatypeName human-readable name about the datatype to be uploaded 
	 */
	public void setDatatypeName(String datatypeName);
	
	/**
	 * Returns the datatype to upload 
	 * @return datatype to be uploaded
	 */
	public String getPluginDatatype(); 
	
	/**
	 * Returns additional information about the datatype
	 * @return human-readable name about the datatype to be uploaded
	 */
	public String getDatatypeName(); 	
	
	/**
	 * Returns preferences to be saved (or <code>null</code> if no preferences to
	 * be saved).
	 * @return prefs to store as key value pair or <code>null</code>
	 */
	public Map getPluginPreferences(DesktopClient clsDesktopDesktopClient);

	/**
	 * Returns necessary parameters (read only format) where the plugin has stored its values
	 * @return parameters (immutable) in Key-Value format
	 */
	public Map getUploadParameters();

	/**
	 * Does the Plugin support automated upload?
	 * @return true if automated upload is supported by the plugin
	 */
	public boolean allowAutomatedUpload();
	
	/**
	 * Does the Plugin support manual upload?
	 * 
	 * @return true if manual upload is supported by the plugin
	 */
	public boolean allowManualUpload();

	/**
	 * This method returns a list of inputs from the client.
	 * 
	 * @return an array with the inputs or null if no inputs are required
	 */
	public Parameter[] getClientParameters();
	
	/**
	 * Returns a String instructing the user as to the steps he should take to upload
	 * using the Plugin successfully. The String may contain html formatting.
	 * 
	 * @return Instructions or <code>null</code> if there are no instructions to the user.
	 */
	public String getInstructions();	
}
