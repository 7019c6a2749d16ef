/*
 * Builds the PIN-entry and passcode display panel and, once a PIN is submitted, turns it into a
 * WiKID passcode. The PIN typed into the virtual-keyboard password panel accumulates in a
 * StringBuffer that is shared with that panel. When the panel finishes with code 0,
 * generatePasscode reads and wipes that buffer, asks the WiKIDManager for a passcode and shows it.
 * An all-digit result is reported to the optional Listener, starts the expiry countdown and, if
 * enabled, opens the server URL for mutual authentication. Hiding the panel drops the listener and
 * clears the PIN and the displayed values.
 */
package com.obs.desktopclient.wikid;

import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.preferences.PreferencesManager;
import com.obs.desktopclient.ui.CounterLabel;
import com.obs.desktopclient.ui.EnhancedPasswordPanel;
import com.obs.desktopclient.ui.GridBagPanel;
import com.obs.desktopclient.utils.DesktopUtils;
import com.obs.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel to obtain user PIN to generate a passcode using WiKID
 * 
 */
public class GeneratePasscodePanel extends GridBagPanel {

    // PIN
    private JLabel _lblDummyMaskedPIN;
    /**
     * Holds the PIN digits. The same buffer is handed to the password panel, and generatePasscode
     * reads it and then empties it.
     */
    private StringBuffer _sbPIN;

    // Display panel
    private JLabel _passcodeLabel;
    /**
     * Counts down the passcode lifetime and calls back when it runs out, which blanks the
     * passcode.
     */
    private CounterLabel _ttlLabel;
    private JPanel _passcodePanel;

    /**
     * Virtual-keyboard PIN entry. Its finish event is the only path in this class that reaches
     * generatePasscode.
     */
    private EnhancedPasswordPanel _pnlVKBDSet;

    /**
     * May be null. Every callback site checks for null before using it.
     */
    private Listener _listener;
    
    /**
     * Opened in the browser after a numeric passcode, but only when mutual authentication is
     * enabled.
     */
    private String _serverURL;
    
    private WiKIDManager _wikid;

    private static Logger LOG = new Logger(GeneratePasscodePanel.class.getName());
    
    
    /**
     * Constructs a PIN panel
     * 
     * @param winParent
     * @param brandingmgr
     * @param prefs
     */
    public GeneratePasscodePanel(Window winParent, BrandingManager brandingmgr,
            WiKIDManager wikid, PreferencesManager prefs, String serverURL) {
        
        _wikid = wikid;
        
        _serverURL = serverURL;
        
        setLeftIndent(4);
        setTopMargin(3);
        setBottomMargin(3);
        
        JPanel pinPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 8));
        addCellMerged(pinPanel);
        
        JLabel pinLabel = new JLabel("Enter PIN:");
        pinLabel.setHorizontalAlignment(SwingConstants.CENTER);
        pinLabel.setVerticalAlignment(SwingConstants.CENTER);
        pinPanel.add(pinLabel);

        // Creating the PIN data model elements.
        _lblDummyMaskedPIN = new JLabel();
        // Starts empty. It is filled through the password panel rather than by this class.
        _sbPIN = new StringBuffer();

        // Creating a virtual keyboard button to be passed to the password panel
        // which adds the necessary decoration if a layout is provided (i.e not null).
        JButton _btnVKBDLauncher = new JButton(
                brandingmgr.getMessage("Buttons.Common.VKBDLauncher", null),
                new ImageIcon(brandingmgr.loadImage("resources/keyboard.gif")));
        String strVKBDLayout = brandingmgr.getProperty("VirtualKeyboard.Layout");

        // Creating the header virtual keyboard password panel.
        _pnlVKBDSet = new EnhancedPasswordPanel(winParent,
                strVKBDLayout,
                _btnVKBDLauncher,
                _lblDummyMaskedPIN,
                12,
                "Enter PIN",
                brandingmgr,
                prefs, _sbPIN);
        // The code passed to onFinish gates generation: only 0 triggers generatePasscode, and any
        // other code leaves the display unchanged.
        _pnlVKBDSet.setListener(new EnhancedPasswordPanel.Listener() {
            public void observe(EnhancedPasswordPanel.ListenerEvent event) {}
            public void onFinish(int code, EnhancedPasswordPanel.ListenerEvent event) {
                if (code == 0) {
                    generatePasscode();
                }
            }
        });
        _pnlVKBDSet.setFinishedButton(new JButton("Generate"));
        
        pinPanel.add(_pnlVKBDSet);
        
        //************* Passcode ************
        JPanel passkeyPanel = new JPanel(new BorderLayout());
        passkeyPanel.setBorder(
                BorderFactory.createCompoundBorder(
                        BorderFactory.createTitledBorder("Passcode"),
                        BorderFactory.createEmptyBorder(2, 8, 8, 8)));
        addCellMerged(passkeyPanel);
        
        _passcodePanel = new JPanel(new BorderLayout());
        _passcodePanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
        _passcodePanel.setBackground(Color.black);
        
        passkeyPanel.add(_passcodePanel, BorderLayout.CENTER);
        
        // A single space rather than an empty string keeps the label's text height, so the layout
        // does not jump when a passcode appears.
        _passcodeLabel = new JLabel(" ", JLabel.CENTER);
        _passcodeLabel.setFont(_passcodeLabel.getFont().deriveFont(Font.BOLD));
        _passcodeLabel.setFont(_passcodeLabel.getFont().deriveFont(36f));
        // Black on the black panel keeps the placeholder invisible. generatePasscode switches the
        // colour to yellow.
        _passcodeLabel.setForeground(Color.black);
        _passcodePanel.add(_passcodeLabel, BorderLayout.CENTER);
        
        _ttlLabel = new CounterLabel("Passcode expires in {0} seconds", JLabel.CENTER);
        _ttlLabel.setFont(_passcodeLabel.getFont().deriveFont(Font.BOLD));
        // Both calls derive from the passcode label's font, which is already bold and 36pt. The
        // second call replaces the first, so the result is bold at 12pt.
        _ttlLabel.setFont(_passcodeLabel.getFont().deriveFont(12f));
        _ttlLabel.setForeground(Color.yellow);
        _passcodePanel.add(_ttlLabel, BorderLayout.SOUTH);
    }

    /*
     * Generates the passcode using WiKIDManager
     */
    private void generatePasscode() {
        try {
            // Shows a wait cursor during the blocking WiKID call. The finally block restores it on
            // every path.
            getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            
            // The PIN is copied out and then wiped from the buffer, masked label and entry field
            // before the WiKID call, so it is cleared even if that call throws.
            String pin = _sbPIN.toString();
            
            // clear pin
            _sbPIN.setLength(0);
            _lblDummyMaskedPIN.setText("");
            _pnlVKBDSet.clearText();
            _ttlLabel.reset();
            _passcodeLabel.setText(" ");
            
            String passcode = _wikid.generatePasskey(pin);
            // A null result is shown as "ERROR". That text fails the digits check below, so no
            // listener event, countdown or URL launch follows.
            if (passcode == null) {
                passcode = "ERROR";
            }
            
            _passcodeLabel.setText(passcode);
            _passcodeLabel.setForeground(Color.yellow);
            
            // Only an all-digit passcode counts as a success. For example, "483920" passes and
            // "ERROR" or an empty string does not.
            if (passcode.matches("\\d+")) {
                if (_listener != null) {
                    _listener.onPasscodeGenerate(passcode);
                }
                
                int ttl = _wikid.getPasskeyTTL();
                _ttlLabel.start(ttl, new CounterLabel.CounterCompletionListener() {
                    public void onCounterComplete() {
                        _passcodeLabel.setText(" ");
                        if (_listener != null) {
                            _listener.onPasscodeExpiration();
                        }
                    }
                });
                
                // Mutual Auth
                LOG.debug("Launching site from mutual authentication: " + _serverURL);
                // new URL throws MalformedURLException for an unparsable server URL. The catch
                // below then replaces the already shown passcode with a red "ERROR".
                if (_wikid.isMutualAuthenticationEnabled()) {
                    DesktopUtils.launchUrl(new URL(_serverURL));
                }
            }
            
        } catch(Exception e) {
            // Catches anything thrown while generating, including failures from the WiKID call
            // itself, not only mutual-authentication errors.
            LOG.error("Error in mutual authentication: " + e.getMessage(), e);
            _passcodeLabel.setText("ERROR");
            _passcodeLabel.setForeground(Color.RED);
        } finally {
            getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        }
    }
    
    /**
     * Returns the generated passcode
     * 
     * @return the generated passcode
     */
    public String getPasscode() {
        // Returns whatever the label shows: a single space before generation or after expiry,
        // "ERROR" on failure, or an empty string after the panel is hidden.
        return _passcodeLabel.getText();
    }
    
    /**
     * Returns the button whose action is triggered when the enter key is pressed
     * 
     * @return the default button for this panel
     */
    public JButton getDefaultButton() {
        return _pnlVKBDSet.getDefaultButton();
    }
    
    /**
     * Launches the PIN dialog if it exists
     */
    public void launchPINDialog() {
        _pnlVKBDSet.launchDialogIfExist();
    }

    /**
     * Returns the listener for this panel
     * 
     * @return the listener for this panel
     */
    public Listener getListener() {
        return _listener;
    }
    
    /**
     * Sets the listener to receive events from this panel
     * 
     * @param listener the listener to receive events from this panel
     */
    public void setListener(Listener listener) {
        _listener = listener;
        
        String passcode = _passcodeLabel.getText();
        // Replays the current passcode to a newly set listener. Any non-blank text qualifies, so
        // "ERROR" is delivered too, while the single-space placeholder is skipped.
        if (_listener != null && passcode != null && passcode.trim().length() > 0) {
            _listener.onPasscodeGenerate(passcode);
        }
    }
    
    /**
     * Sets whether this panel is visible or not
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // Hiding resets the panel: it drops the listener and wipes the PIN buffer and the
        // displayed texts, so reopening starts from a blank state.
        if (!visible) {
            _listener = null;
            _pnlVKBDSet.clearText();
            _sbPIN.setLength(0);
            _lblDummyMaskedPIN.setText("");
            _passcodeLabel.setText("");
            _ttlLabel.setText("");
        }
    }
    
    /**
     * Listener interface for events generated by this panel
     */
    public interface Listener {
        public void onPasscodeGenerate(String passcode);
        public void onPasscodeExpiration();
    }
}
