/*
 * Shows an auto-detect panel that tries network routes one at a time on a background thread until
 * one reaches the channel's server. The order is a direct connection, then the browser proxy list
 * parsed for https, then the same list parsed for http, then each system proxy for the server
 * address. Each try gets a TestPanel row, and its Swing updates are queued with invokeLater, while
 * the network tests and pauses stay off the event thread. The first settings that pass go to the
 * listener through onDetect, and if none pass an error dialog appears. The manual configuration
 * button stays disabled until detection ends either way, and settings saved in the manual dialog
 * are reported through onDetect too.
 */
package com.obs.desktopclient.proxy;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class ProxyDetectPanel extends JPanel
{
	private static Logger LOG = new Logger(ProxyDetectPanel.class.getName());
	
	private JFrame _parent;
	private BrandingManager _branding;
	/**
	 * Supplies the username and credentials copied onto settings parsed from the browser list, and
	 * is the starting point for the manual dialog. It is replaced by whatever that dialog saves.
	 */
	private ProxySettings _initialSettings;
	private DesktopChannel _channel;
	private ImageIcon _workingIcon;
	private ProxyDetectListener _listener;
	/**
	 * Raw browser proxy string; when it is null or blank, both browser tests are skipped as not
	 * configured.
	 */
	private String _proxyList;
	/**
	 * Vertical container that receives one TestPanel row per try; rows are added only from the
	 * event thread.
	 */
	private Box _box;
	private JButton _manualConfigurationButton;
	
	public ProxyDetectPanel(JFrame parent, DesktopChannel channel,ProxySettings initialSettings, BrandingManager branding, String proxyList, ProxyDetectListener listener, String header)
	{
		_parent = parent;
		_listener = listener;
		_channel = channel;
		_branding = branding;
		// Shown on each row while its test or skip is in progress.
		_workingIcon = new ImageIcon(branding.loadImage("resources/17anidot4a.gif"));
		_initialSettings = initialSettings;
		_proxyList = proxyList;
		initComponents(header);
	}
	
	/**
	 * Replaces the whole titled border, so it drops any border set earlier.
	 */
	public void setHeader(final String header)
	{
		setBorder(BorderFactory.createTitledBorder(header));
	}
	
	/**
	 * Each call starts a separate thread that adds its own rows to the same box, so the tests and
	 * one-second pauses never block the UI.
	 */
	public void start()
	{
		Thread autoDetectThread = new Thread(new Runnable() {
			public void run()
			{
				boolean passed = false;
				
				// check to see if we can access it directly
				final TestPanel directTest = new TestPanel("Testing Direct Connection...");
                // TestPanel's constructor queues the build of cmp first, and the event queue runs
                // runnables in order, so cmp already exists when this add runs.
                SwingUtilities.invokeLater(new Runnable(){public void run(){
                    _box.add(directTest.cmp);
                }});				
				
				ProxySettings direct = new ProxySettings();
				// With the proxy disabled, the test checks a plain direct connection.
				direct.setProxyEnabled(false);
				passed = directTest.test(direct);
				if(passed)
				{
					// Returning here stops every later try, so only the first settings that pass
					// are reported.
					onDetect(direct);
					return;
				}

				// next try the browser proxy settings (https)
				final TestPanel httpsBrowserTest = new TestPanel("Testing Browser Proxy Settings (https)...");
                SwingUtilities.invokeLater(new Runnable(){public void run(){
                    _box.add(httpsBrowserTest.cmp);
                }});
				
                if(_proxyList != null && _proxyList.trim().length() != 0)
                {
                    ProxySettings browserSettings = ProxyUtils.parseProxySettings("https", _proxyList);
                    // A null parse result is handled the same as an empty list: the row is marked
                    // as skipped.
                    if(browserSettings != null)
                    {
                        // The user's username and credentials from the initial settings are copied
                        // onto the parsed settings, so a proxy that needs authentication can pass.
                        browserSettings.setProxyUsername(_initialSettings.getProxyUsername());
                        browserSettings.setProxyCredentials(_initialSettings.getProxyCredentials());
                        
                        passed = httpsBrowserTest.test(browserSettings);
                        if(passed)
                        {
                            onDetect(browserSettings);
                            return;
                        }
                    }
                    else
                    {
                        httpsBrowserTest.skip("Not configured");
                    }
                }
                else
                    httpsBrowserTest.skip("Not configured");

                // next try the browser proxy settings (http)
                final TestPanel httpBrowserTest = new TestPanel("Testing Browser Proxy Settings (http)...");
                SwingUtilities.invokeLater(new Runnable(){public void run(){
                    _box.add(httpBrowserTest.cmp);
                }});
                
                if(_proxyList != null && _proxyList.trim().length() != 0)
                {
                    // Same steps as the https try, except the list is parsed for the http scheme.
                    ProxySettings browserSettings = ProxyUtils.parseProxySettings("http", _proxyList);
                    if(browserSettings != null)
                    {
                        browserSettings.setProxyUsername(_initialSettings.getProxyUsername());
                        browserSettings.setProxyCredentials(_initialSettings.getProxyCredentials());
                        
                        passed = httpBrowserTest.test(browserSettings);
                        if(passed)
                        {
                            onDetect(browserSettings);
                            return;
                        }
                    }
                    else
                    {
                        httpBrowserTest.skip("Not configured");
                    }
                }
                else
                    httpBrowserTest.skip("Not configured");
                
				// System proxies are looked up for the channel's server address and tried in list
				// order, each with its own row. An empty list goes straight to the failure dialog.
				List systemProxies = ProxyUtils.getSystemProxySettings(_channel.getServerAddress());
				Iterator systemProxyIterator = systemProxies.iterator();
				while(systemProxyIterator.hasNext())
				{
					final ProxySettings systemProxy = (ProxySettings)systemProxyIterator.next();
					final TestPanel systemProxyTest = new TestPanel("Testing System Proxy (" + systemProxy.getProxyHost() + ") ...");
	                SwingUtilities.invokeLater(new Runnable(){public void run(){
	                    _box.add(systemProxyTest.cmp);
	                }});
	                
    				passed = systemProxyTest.test(systemProxy);
    				if(passed)
    				{
    					onDetect(systemProxy);
    					return;
    				}
				}
				
				// Reached only when every try failed or was skipped. Enabling the button lets the
				// user fall back to manual settings.
				SwingUtilities.invokeLater(new Runnable() {
					public void run()
					{
						JOptionPane.showMessageDialog(ProxyDetectPanel.this, "Unable to detect proxy settings, please configure proxy settings manually", "Network Configuration", JOptionPane.ERROR_MESSAGE);
						_manualConfigurationButton.setEnabled(true);
					}
				});
			}
		});
		autoDetectThread.start();
	}

	/**
	 * Called from the detect thread and from the manual button's handler. The listener is always
	 * notified on the event thread, and the manual button is unlocked at the same time.
	 */
	private void onDetect(final ProxySettings proxySettings)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				_manualConfigurationButton.setEnabled(true);
				if(_listener != null)
					_listener.onDetect(proxySettings);
			}
		});
	}
	
	
	/**
	 * One status row for a single try. It is built hidden, shown with the working icon when its
	 * test or skip starts, and then labelled with the outcome.
	 */
	private class TestPanel
	{
		private JPanel cmp;
		private JLabel _workingLabel;
		
		public TestPanel(final String name)
		{
		    // The fields are assigned later on the event thread, so test and skip touch them only
		    // inside runnables queued after this one.
		    SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    cmp = new JPanel(new BorderLayout());
                    cmp.setBorder(BorderFactory.createEmptyBorder(8, 3, 8, 3));
                    
                    JLabel descriptionLabel = new JLabel(name);
                    cmp.add(descriptionLabel, BorderLayout.WEST);
                    
                    _workingLabel = new JLabel();
                    _workingLabel.setFont(_workingLabel.getFont().deriveFont(Font.BOLD));
                    cmp.add(_workingLabel, BorderLayout.EAST);
                    
                    cmp.setVisible(false);
                }
            });
		}
		
		/**
		 * Runs on the detect thread and blocks for the one-second pause plus the proxy test. The
		 * show step and the result step are queued in that order, and the row ends as green
		 * Success for true or red Failed for false.
		 */
		public boolean test(final ProxySettings proxySettings)
		{
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    _workingLabel.setIcon(_workingIcon);
                    cmp.setVisible(true);
                }
            });
			
            final boolean result = executeTest(proxySettings);
            
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    _workingLabel.setIcon(null);
                    if(result)
                    {
                        _workingLabel.setText("Success");
                        _workingLabel.setForeground(Color.green.darker());
                    }
                    else
                    {
                        _workingLabel.setText("Failed");
                        _workingLabel.setForeground(Color.red);
                    }
                }
            });
            
            return result;
		}

        /**
         * Shows the row with the working icon for about a second, then replaces the icon with the
         * given message in red. It reports no result, so the caller goes straight on to the next
         * try.
         */
        public void skip(final String message)
        {
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    _workingLabel.setIcon(_workingIcon);
                    cmp.setVisible(true);
                }
            });
            
            // sleep for one second to ensure that tests are visible for a brief amount of time
            try
            {
                Thread.sleep(1000);
            }
            catch (Exception err) { }
            
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    _workingLabel.setIcon(null);
                    _workingLabel.setText(message);
                    _workingLabel.setForeground(Color.red);
                }
            });
        }
		
		private boolean executeTest(ProxySettings proxySettings)
		{
		    // sleep for one second to ensure that tests are visible for a brief amount of time
		    try
		    {
		        Thread.sleep(1000);
		    }
		    catch (Exception err) { }
		    
			// testProxy returns an error text, and null counts as success. The value is logged at
			// debug level whether or not the test passed.
			String error = ProxyUtils.testProxy(proxySettings, _channel);
            LOG.debug("Got proxy test error: " + error);
            return error == null;
		}
	}
	
	/**
	 * Can fire more than once, for example on a detected setting and then again on a manual save
	 * made after the button was enabled.
	 */
	public static interface ProxyDetectListener
	{
		public void onDetect(ProxySettings proxySettings);
	}
	
	private void initComponents(String header)
	{
		setLayout(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder(header));
		
		// create the main panel
		JPanel mainPanel = new JPanel(new BorderLayout());
		mainPanel.setBorder(BorderFactory.createTitledBorder("Auto-Detect"));
		add(mainPanel, BorderLayout.CENTER);
		
		// add header
		JLabel headerLabel = new JLabel();
		headerLabel.setText("<HTML><table align=\"center\" width=\"100%\">" + 
				"<tr><td>The application is automatically detecting your network settings.  " + 
				"Based on the complexity of your network this could take a few minutes.</td></tr>" + 
				"</table></HTML>");
		headerLabel.setHorizontalAlignment(SwingConstants.CENTER);
		mainPanel.add(headerLabel, BorderLayout.NORTH);
		
		// add testing panel
		JPanel testingPanel = new JPanel(new BorderLayout());
		mainPanel.add(testingPanel, BorderLayout.CENTER);
		
        // Axis value 1 is BoxLayout.Y_AXIS, so the test rows stack top to bottom.
        _box = new Box(1);
        _box.setBorder(BorderFactory.createEmptyBorder(8, 30, 0, 30));
        testingPanel.add(_box, BorderLayout.NORTH);
		
		// add manual configuration panel
		JPanel manualConfigurationPanel = new JPanel(new FlowLayout());
		testingPanel.add(manualConfigurationPanel, BorderLayout.SOUTH);
		
		_manualConfigurationButton = new JButton("Manual Proxy Configuration");
		// Starts disabled. onDetect and the path where every try fails are what enable it.
		_manualConfigurationButton.setEnabled(false);
		_manualConfigurationButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				ProxyDialog dialog = new ProxyDialog(_parent, _branding, _channel, _initialSettings);
				dialog.setLocationRelativeTo(_parent);
				dialog.setVisible(true);
				if(dialog.isSaved())
				{
				    // A saved result replaces _initialSettings, so the next time the dialog opens
				    // it starts from these values, and the result is reported like a detected one.
				    _initialSettings = dialog.getProxySettings();
					onDetect(_initialSettings);
				}
			}
		});
		manualConfigurationPanel.add(_manualConfigurationButton);
	}

}
