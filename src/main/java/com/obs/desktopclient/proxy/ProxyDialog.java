/*
 * Dialog that places a ProxyPanel between a header and a Save/Close footer and records which
 * button dismissed it. Callers show it, then check isSaved and, if it is true, read
 * getProxySettings, which takes the panel's current values. Save asks for confirmation when the
 * panel reports that its settings were not tested.
 */
package com.obs.desktopclient.proxy;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.ui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class ProxyDialog extends BaseDialog
{
	/**
	 * Starts false; it becomes true only after Save, once any confirmation has been given, and
	 * Close sets it back to false.
	 */
	private boolean _isSaved;
	private DesktopChannel _channel;
	private ProxyPanel _proxyPanel;
	
	public ProxyDialog(Frame owner, BrandingManager branding, DesktopChannel channel, ProxySettings initialSettings)
	{
		super(owner, null, branding, true);
		_channel = channel;
		init(initialSettings);
	}
	
	public ProxyDialog(JDialog owner, BrandingManager branding, DesktopChannel channel, ProxySettings initialSettings)
	{
		super(owner, null, branding, true);
		_channel = channel;
		init(initialSettings);
	}

	public boolean isSaved()
	{
		return _isSaved;
	}
	
	/**
	 * Reads the panel's current values, so it returns whatever was entered even after Close; check
	 * isSaved first.
	 */
	public ProxySettings getProxySettings()
	{
		return _proxyPanel.getProxySettings();
	}
	
	private void init(ProxySettings initialSettings)
	{
		addHeader("Proxy Configuration");
		
		_proxyPanel = new ProxyPanel(initialSettings, _channel);
		getContentPane().add(_proxyPanel);
		
		JPanel buttonPanel = new JPanel(new FlowLayout());
        JButton saveButton = new JButton("Save");
        saveButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
            	// if they didn't test the proxy settings, warn them
            	if(!_proxyPanel.isTested())
            	{
            		int result = JOptionPane.showConfirmDialog(ProxyDialog.this, "The selected proxy settings were not tested, are you sure you want to save changes?", "Proxy Configuration", JOptionPane.YES_NO_OPTION);
            		// Any answer other than Yes, including closing the confirm box, leaves the
            		// dialog open and unsaved.
            		if(result != JOptionPane.YES_OPTION)
            			return;
            	}
            	
                _isSaved = true;
                // The dialog is only hidden, so its panel still holds the values for
                // getProxySettings.
                ProxyDialog.this.setVisible(false);
            }
        });
        buttonPanel.add(saveButton);
        
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e)
            {
                _isSaved = false;
                ProxyDialog.this.setVisible(false);
            }
        });
        buttonPanel.add(closeButton);
        
        addFooter(buttonPanel, BorderLayout.CENTER);
        // pack sizes the dialog to fit the header, panel and footer before resizing is turned off.
        pack();
        
        setResizable(false);
	}
}
