package com.obs.desktopclient.wikid;

import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.preferences.PreferencesManager;
import com.obs.desktopclient.ui.BaseDialog;

import java.awt.BorderLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Dialog to obtain user PIN to generate a passcode using WiKID
 * 
 */
public class GeneratePasscodeDialog extends BaseDialog {
    private GeneratePasscodePanel _passcodePanel;
    
    private DesktopClient _client;

    /**
     * Constructs a generate passcode dialog
     * 
     * @param parent the parent frame for this dialog
     * @param client the desktop client
     */
    public GeneratePasscodeDialog(JFrame parent, DesktopClient client) {
        super(parent, null, client.getBrandingManager(), false);
        _client = client;
        init(parent);
    }

    /**
     * Constructs a generate passcode dialog
     * 
     * @param parent the parent dialog for this dialog
     * @param client the desktop client
     */
    public GeneratePasscodeDialog(JDialog parent, DesktopClient client) {
        super(parent, null, client.getBrandingManager(), false);
        _client = client;
        init(parent);
    }
    
    /**
     * Shared by both constructors. The parent window is used both as the owner of the PIN entry
     * dialog and for centring this dialog.
     */
    private void init(Window winParent) {
        setResizable(true);
        
        addHeader("Generate Passcode");
        
        PreferencesManager prefs = _client.getPreferencesManager();
        _passcodePanel = new GeneratePasscodePanel(winParent,
                _client.getBrandingManager(),
                _client.getWikidManager(),
                prefs,
                prefs.getPreferences().getServerUrl());

        // Makes Enter trigger the password panel's action.
        getRootPane().setDefaultButton(_passcodePanel.getDefaultButton());
        
        setComponent(_passcodePanel);
        
        JPanel buttonPanel = new JPanel();
        buttonPanel.setOpaque(false);
        
        JButton copyButton = new JButton("Copy");
        copyButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Copies the label text exactly as shown. That can be "ERROR", the single-space
                // placeholder, or an empty string, not only a digit passcode.
                StringSelection code = new StringSelection(_passcodePanel.getPasscode());
                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(code, code);
            }
        });
        buttonPanel.add(copyButton);
        
        JButton closeButton = new JButton("Close");
        closeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog. Hiding a window does not call the panel's own
                // setVisible(false), so the PIN, passcode and listener are kept.
                setVisible(false);
            }
        });
        buttonPanel.add(closeButton);
        
        addFooter(buttonPanel, BorderLayout.CENTER);

        setSize(454, 302);
        
        // Opens the PIN entry dialog while the constructor runs, if the password panel has one.
        // This happens before this dialog is positioned or shown by the caller.
        _passcodePanel.launchPINDialog();

        setLocationRelativeTo(winParent);
    }
    
    /**
     * Returns the listener for this dialog
     * 
     * @return the listener for this dialog
     */
    public GeneratePasscodePanel.Listener getListener() {
        return _passcodePanel.getListener();
    }
    
    /**
     * Sets the listener to receive events from this panel
     * 
     * @param listener the listener to receive events from this panel
     */
    public void setListener(GeneratePasscodePanel.Listener listener) {
        // Setting a listener immediately replays any passcode the panel is already showing.
        _passcodePanel.setListener(listener);
    }
}
