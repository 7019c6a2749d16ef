/*
 * Hosts a ProxyDetectPanel as the network-settings step of setup and puts Cancel and Next buttons
 * below it. While building, it pulls the dialog parent, channel, saved proxy settings, proxy list
 * and branding from the AutoDetectPanelParent, so the parent must already supply those when the
 * constructor runs. Next stays disabled until the detect panel calls onDetect, which hands the
 * settings to the parent. Next then asks the parent to show the credentials panel.
 */
package com.obs.desktopclient.setup;

import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.proxy.ProxyDetectPanel;
import com.obs.utils.Logger;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * <p>Setup panel that detects the network (proxy) settings and lets the user
 * continue to the credentials step.</p>
 *
 */

public class AutoDetectPanel extends JPanel implements ProxyDetectPanel.ProxyDetectListener
{
    private AutoDetectPanelParent _frame;

    private ProxyDetectPanel _proxyDetectPanel;
    private JButton _continueButton;
    private JButton _exitButton;

    private static Logger LOG = new Logger(AutoDetectPanel.class.getName());

    /**
     * Creates new auto detect panel
     *
     * @param frame The parent frame
     */
    public AutoDetectPanel(AutoDetectPanelParent frame)
    {
        _frame = frame;

        initComponents();

        _exitButton.setEnabled(true);
        // Next is enabled only in onDetect, so the user cannot move on before settings exist.
        _continueButton.setEnabled(false);
    }

    public JButton getDefaultButton()
    {
        return _continueButton;    
    }
    
    /**
     * Starts detection in the detect panel, which reports back through onDetect.
     */
    public void start()
    {
        _proxyDetectPanel.start();
    }
    
    public void setStepNumber(int stepNumber)
    {
        _proxyDetectPanel.setHeader("Step " + stepNumber + " : Network Settings");
    }

    /**
     * Stores the settings on the parent before enabling Next, so they are in place before
     * showCredentialsPanel can run.
     */
    public void onDetect(ProxySettings proxySettings)
    {

    	_frame.setProxySettings(proxySettings);

    	_continueButton.setEnabled(true);
    	_exitButton.setEnabled(true);
	}


    private void initComponents()
    {
        setLayout(new BorderLayout());

    	// setStepNumber later replaces this header with the numbered one.
    	_proxyDetectPanel = new ProxyDetectPanel(
    			_frame.getDialogParent(),
    			_frame.getChannel(),
    			_frame.getPreferences().getProxySettings(),
    			_frame.getBrandingManager(),
    			_frame.getPreferences().getProxyList(),
    			this,
    			"Step X  : Network Settings");

        add(_proxyDetectPanel, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel(new FlowLayout());

        _exitButton = new JButton("Cancel");
        _exitButton.setFocusable(false);
        _exitButton.setDefaultCapable(false);
        _exitButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
            	// Ends the whole process only when the parent's confirmation returns true;
            	// otherwise nothing changes.
            	if (_frame.confirmExit())
            		System.exit(0);
            }
        });
        buttonPanel.add(_exitButton);
        buttonPanel.add(new JLabel("                     "));

        _continueButton = new JButton("Next");
        _continueButton.setDefaultCapable(true);
        _continueButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                _frame.showCredentialsPanel();
            }
        });
        buttonPanel.add(_continueButton);
        add(buttonPanel, BorderLayout.SOUTH);
     }

}
