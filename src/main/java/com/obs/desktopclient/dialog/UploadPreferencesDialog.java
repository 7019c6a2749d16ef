package com.obs.desktopclient.dialog;

import javax.swing.JDialog;

/**
 * The upload preferences dialog an upload plugin adds its settings panel to
 * (UploadPlugin.getPluginSettingsPanel).
 */
public class UploadPreferencesDialog extends JDialog
{
}
