package com.obs.desktopclient.proxy;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.ui.GridBagPanel;
import com.obs.desktopclient.ui.JEncryptedPasswordField;
import com.obs.desktopclient.ui.JEncryptedTextField;
import com.obs.desktopclient.ui.TitlePanel;
import com.obs.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;

/**
 * Panel that controls manual proxy settings
 * 
 */
public class ProxyPanel
	extends JPanel
{
	private DesktopChannel _channel;
	private ProxySettings _testedProxy;
	
	private ButtonGroup _proxySelector;
	private JEncryptedTextField _proxyHost;
	private JEncryptedTextField _proxyPort;
	private JCheckBox _proxyAuthentication;
	private JEncryptedTextField _proxyUsername;
	private JEncryptedPasswordField _proxyPassword;
	private JButton _testButton;

	private static Logger LOG = new Logger(ProxyPanel.class.getName());
	
	/**
	 * Creates a panel with the appropriate configuration controls. 
	 * 
	 * @param initialSettings Initial proxy settings
	 * @param channel The channel used for the connection tests
	 */
	public ProxyPanel(ProxySettings initialSettings, DesktopChannel channel) {
		// The null check runs after the superclass call because Java requires super() first. Every
		// later initialSettings access relies on it, and channel must also be non-null because
		// isForceSystemProxies() is called on it below.
		super(new BorderLayout());
		
		if (initialSettings == null) {
			throw new IllegalArgumentException("Must pass non-null initial proxy settings!");
		}
		_channel = channel;
		
		super.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(8, 8, 8, 8),
			BorderFactory.createTitledBorder("Configure Proxy Settings")
		));
		
		Box box = Box.createVerticalBox();
		add(box, BorderLayout.CENTER);
		
		_proxySelector = new ButtonGroup();
		
		// direct connection radio button
		JRadioButton directConnection = new JRadioButton("Connect directly", initialSettings == null ? false : initialSettings.shouldUseDirectConnection());
		directConnection.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		directConnection.setActionCommand("Direct");
		
		directConnection.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Changing the selection discards any earlier test result, so isTested() and
				// getProxySettings() describe only the current choice.
				_testedProxy = null;
				setManualSettingsEnabled(false);
			}
		});
		_proxySelector.add(directConnection);
		box.add(directConnection);
		
		// load proxies based on operating system settings radio button
		JRadioButton systemSettings = new JRadioButton("Use operating system proxy settings", initialSettings != null && (initialSettings.shouldLoadSystemProxies() || (channel.isForceSystemProxies() && initialSettings.shouldLoadManualProxies())));
		systemSettings.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		systemSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_testedProxy = null;
				setManualSettingsEnabled(false);
			}
		});
		systemSettings.setActionCommand("System");
		_proxySelector.add(systemSettings);
		box.add(systemSettings);
		
		// manually enter the proxy settings radio button
		JRadioButton manualSettings = new JRadioButton("Manually specify the proxy settings", initialSettings == null ? false : initialSettings.shouldLoadManualProxies());
		manualSettings.setAlignmentX(JRadioButton.LEFT_ALIGNMENT);
		manualSettings.setActionCommand("Manual");
		manualSettings.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				_testedProxy = null;
				setManualSettingsEnabled(true);
			}
		});
		// In forced mode the manual button is neither grouped nor displayed, so the "Manual"
		// action command can never be selected.
		if (!channel.isForceSystemProxies()) {
			_proxySelector.add(manualSettings);
			box.add(manualSettings);
		}

		// add the manual settings panel
		GridBagPanel manualSettingsPanel = new GridBagPanel();
		manualSettingsPanel.setAlignmentX(GridBagPanel.LEFT_ALIGNMENT);
		manualSettingsPanel.setTopMargin(2);
		manualSettingsPanel.setBottomMargin(2);
		// The manual fields below are still created in forced mode, because
		// setManualSettingsEnabled() and getSelectedProxySettings() always touch them.
		if (!channel.isForceSystemProxies()) {
			box.add(manualSettingsPanel);
		}		
		manualSettingsPanel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createEmptyBorder(8, 24, 8, 8),
			BorderFactory.createTitledBorder("Manual Proxy Settings")
		));
		manualSettingsPanel.addLeft("Proxy Server Host: ");
		_proxyHost = new JEncryptedTextField(initialSettings.getProxyHost(), 10);
		manualSettingsPanel.addRight(_proxyHost);
		
		manualSettingsPanel.addLeft("Proxy Server Port:");
		_proxyPort = new JEncryptedTextField(String.valueOf(initialSettings.getProxyPort()), 4);
		manualSettingsPanel.addRight(_proxyPort);
		
		_proxyAuthentication = new JCheckBox("Use Proxy Authentication", initialSettings.isProxyAuthenticationEnabled());
		_proxyAuthentication.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// _proxyHost.isEnabled() stands for "manual mode is active", so ticking the box
				// while another mode is selected leaves the credentials disabled.
				_proxyUsername.setEnabled(_proxyAuthentication.isSelected() && _proxyHost.isEnabled());
				_proxyPassword.setEnabled(_proxyAuthentication.isSelected() && _proxyHost.isEnabled());
			}
		});
		manualSettingsPanel.addCellMerged(new TitlePanel(_proxyAuthentication));
		
		manualSettingsPanel.addLeft("Proxy Server Username: ");
		_proxyUsername = new JEncryptedTextField(initialSettings.getProxyUsername(), 10);
		manualSettingsPanel.addRight(_proxyUsername);
		
		manualSettingsPanel.addLeft("Proxy Server Password:");
		_proxyPassword = new JEncryptedPasswordField(String.valueOf(initialSettings.getProxyCredentials()), 10);
		manualSettingsPanel.addRight(_proxyPassword);
		
		// the test button 
		JPanel buttonPanel = new JPanel(new FlowLayout());
		add(buttonPanel, BorderLayout.SOUTH);
		_testButton = new JButton("Test Proxy Settings");
		_testButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				test();
			}
		});
		buttonPanel.add(_testButton);
		
		// This must run after all five manual controls exist, since it enables or disables each of
		// them.
		setManualSettingsEnabled(initialSettings.shouldLoadManualProxies());

	}

	/**
	 * Returns the tested proxy settings from this panel. This may return
	 * an empty ProxySettings object to indicate the user selected a direct
	 * connection or no manual proxies are configured.
	 * 
	 * @return A ProxySettings object configured from this panel.
	 */
	public ProxySettings getProxySettings() {
		// if a test was run, use the selected proxy 
		if (_testedProxy != null) {
			return _testedProxy;
		}
		// if no test was run, find a proxy to return
		else {
			// Without a test, an invalid manual entry shows its error dialog and yields null.
			// Direct yields an empty list, and both cases return a fresh ProxySettings. For system
			// proxies only the first entry is returned.
			List proxies = getSelectedProxySettings();
			// if there is no proxy, return a new configuration 
			return (proxies != null && proxies.size() > 0) ? 
				 (ProxySettings)proxies.iterator().next() :
				 new ProxySettings();
		}
	}
	
	/**
	 * Returns <tt>true</tt> if a connection test was performed over the currently
	 * selected proxy configuration.
	 *  
	 * @return <tt>true</tt> if the current proxy settings were successfully tested, <tt>false</tt>
	 * if no connection test was performed.
	 */
	public boolean isTested() {
		return _testedProxy != null;
	}
	
	/**
	 * Implements the actions to test a proxy connection and
	 * updates the UI accordingly
	 */
	private void test() {
		// The selection and field values are read on the calling thread before the worker starts.
		// Only the connection tests run in the background.
		String selection = _proxySelector.getSelection().getActionCommand();
		
		// disable buttons and change mouse to busy
		_testButton.setEnabled(false);
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		
		// Only a system test copies the passing host, port and cleared credentials back into the
		// manual fields.
		final boolean isTest = "System".equalsIgnoreCase(selection);
		// This may show validation dialogs and return null, which sends the worker into the
		// "Manual" branch where nothing more is reported.
		final List proxies = getSelectedProxySettings();

		Runnable work = new Runnable() {
			// we will return a temporary proxy object to the
			// user that contains the usable proxy settings
			// as tested, in case they wish to save them
			private ProxySettings testedProxy;
			
			public void run() {
				try {
					String error = null;
					boolean passed = false;
					
					if (proxies != null && proxies.size() > 0) {
						Iterator i = proxies.iterator();
						// Proxies are tried in list order and the loop stops at the first one that
						// passes. If all fail, testedProxy holds the last one tried and error
						// holds its message.
						while (i.hasNext() && !passed) {
							// test the proxy itself
							testedProxy = (ProxySettings)i.next();
							error = ProxyUtils.testProxy(testedProxy, _channel);
							passed = error == null;
						}
						
						// if we found a valid proxy
						if (passed) {
							showMessage("Connection to " + 
								testedProxy.getProxyHost() + ":" + testedProxy.getProxyPort() + " successful", JOptionPane.INFORMATION_MESSAGE);
						}
						else {
							showMessage("Unable to establish proxy connection: " + error, JOptionPane.ERROR_MESSAGE);
						}
					}
					// no system or manual proxies, connect directly 
					else if ("Direct".equalsIgnoreCase(selection)) {
						testedProxy = new ProxySettings(); 
						testedProxy.setProxyEnabled(false);
						error = ProxyUtils.testProxy(testedProxy, _channel);
						passed = error == null;
						if (passed) {
							showMessage("Connection successful", JOptionPane.INFORMATION_MESSAGE);
						}
						else {
							showMessage("Unable to establish direct connection", JOptionPane.ERROR_MESSAGE);
						}						
					}
					// no proxy connection is possible
					else {
						if ("Manual".equalsIgnoreCase(selection)) {
							// already reported while reading the manual settings
						}
						else if ("System".equalsIgnoreCase(selection)) {
							showMessage("No system proxies configured", JOptionPane.ERROR_MESSAGE);
						}
					}
					
					// an alternate proxy connection passed, so
					// update the UI with the passing settings
					if (passed) {
						// The field updates are posted to the event thread. _testedProxy is set
						// only when a test passed, so isTested() stays false after a failure.
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								if (testedProxy != null && selection.equals(_proxySelector.getSelection().getActionCommand())) {
									_testedProxy = testedProxy;
									// set current proxy authentication
									_proxyAuthentication.setSelected(_testedProxy.isProxyAuthenticationEnabled());
									if (_testedProxy.isProxyAuthenticationEnabled()) {
										_proxyUsername.setText(_testedProxy.getProxyUsername());
										_proxyPassword.setText(_testedProxy.getProxyCredentials());
									}
									// no proxy authentication
									else {
										// A manual test keeps what the user typed. A system test
										// without authentication clears the stale username and
										// password.
										if (isTest) {
											_proxyUsername.setText("");
											_proxyPassword.setText("");
										}
									}
									// this was a system test, update the host
									if (isTest) {
										_proxyHost.setText(_testedProxy.getProxyHost());
										_proxyPort.setText(String.valueOf(_testedProxy.getProxyPort()));
									}
								}
							}
						});
					}
				}
				finally {
					// This runs in finally so the cursor and button are restored even if testProxy
					// throws.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() { 
							// restore the buttons
							setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)); 
							_testButton.setEnabled(true);
						}
					});
				}
			}
		};
		// The test runs on its own thread so the window keeps repainting while a connection
		// attempt blocks.
		new Thread(work).start();
	}
	
	/**
	 * Returns a list of the selected proxy settings for the authentication test.
	 * 
	 * @return A list containing 1 element, or more if the operating system proxy
	 * settings are selected, of the proxy settings to test; <tt>null</tt> if the
	 * manual settings are invalid.
	 */
	private List getSelectedProxySettings() {
		// Direct selection returns this empty list. A system selection replaces it with whatever
		// getSystemProxySettings returns.
		List proxies = new ArrayList();
		String selection = _proxySelector.getSelection().getActionCommand();
		if (!"Direct".equalsIgnoreCase(selection)) {
			// system connection
			if ("System".equalsIgnoreCase(selection)) {
				proxies = ProxyUtils.getSystemProxySettings(_channel.getServerAddress());
			}
			// manual connection or the current user selection contains
			// the manually configured settings
			else if ("Manual".equalsIgnoreCase(selection)) {
				// validate the manual settings
				if (_proxyHost.getText().trim().length() == 0) {
					JOptionPane.showMessageDialog(ProxyPanel.this, "No proxy host specified", "Proxy Configuration", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				if (_proxyPort.getText().trim().length() == 0) {
					JOptionPane.showMessageDialog(ProxyPanel.this, "No proxy port specified", "Proxy Configuration", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				int proxyPort = 0;
				try {
					// Non-numeric text such as "80a" throws and is caught below. "0" or "-1" parse
					// but are rejected here.
					proxyPort = Integer.valueOf(_proxyPort.getText().trim());
					if (proxyPort <= 0) {
						JOptionPane.showMessageDialog(ProxyPanel.this, "Invalid proxy port specified", "Proxy Configuration", JOptionPane.ERROR_MESSAGE);
						return null;
					}
				}
				catch (Exception ex) {
					JOptionPane.showMessageDialog(ProxyPanel.this, "Invalid proxy port specified", "Proxy Configuration", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				boolean proxyAuthenticaton = _proxyAuthentication.isSelected();					
				if (proxyAuthenticaton && _proxyUsername.getText().trim().length() == 0) {
					JOptionPane.showMessageDialog(ProxyPanel.this, "No proxy username specified", "Proxy Configuration", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				if (proxyAuthenticaton && _proxyPassword.getText().trim().length() == 0) {
					JOptionPane.showMessageDialog(ProxyPanel.this, "No proxy password specified", "Proxy Configuration", JOptionPane.ERROR_MESSAGE);
					return null;
				}
				ProxySettings proxy = new ProxySettings();
					proxy.setProxyEnabled(true);
					proxy.setProxyHost(_proxyHost.getText().trim());
					proxy.setProxyPort(proxyPort);
					proxy.setProxyAuthenticationEnabled(proxyAuthenticaton);
					// The username and password are copied even when authentication is off. The
					// enabled flag decides whether they apply.
					proxy.setProxyUsername(_proxyUsername.getText().trim());
					proxy.setProxyCredentials(_proxyPassword.getText().trim());
					proxies.add(proxy);
			}
		}
		return proxies;
	}

	/**
	 * Shows a proxy configuration message on the event thread.
	 */
	private void showMessage(final String message, final int messageType) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				JOptionPane.showMessageDialog(ProxyPanel.this, message, "Proxy Configuration", messageType);
			}
		});
	}

	/**
	 * Username and password are enabled only when manual mode is on and the authentication box is
	 * ticked.
	 */
	private void setManualSettingsEnabled(boolean enabled) {
		// enable-disable based on current selection
		_proxyHost.setEnabled(enabled);
		_proxyPort.setEnabled(enabled);
		_proxyAuthentication.setEnabled(enabled);
		_proxyUsername.setEnabled(enabled && _proxyAuthentication.isSelected());
		_proxyPassword.setEnabled(enabled && _proxyAuthentication.isSelected());
	}
}
