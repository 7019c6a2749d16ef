/*
 * Walks a user through registering a new authentication token in two steps inside a Swing panel.
 * The first step tests the server connection on a background thread, then collects a token name
 * and a PIN typed twice; Next is enabled only while the two PINs pass branding-configured length
 * and format rules and match. Pressing Next switches to the registration step, which creates and
 * registers a token through the WiKIDManager and sends a TokenRegistrationRequest over the
 * DesktopChannel. Depending on the branding mode, it then either shows a registration code or asks
 * for confirmation fields, which the next press of Next posts. Bank id, company code, user name,
 * replaced token and access token must be set through the setters before registration starts,
 * because the request is built from those fields; the Listener is told when the flow ends.
 */
package com.obs.desktopclient.wikid;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.TokenRegistrationConfirmationRequest;
import com.obs.channels.desktop.data.TokenRegistrationRequest;
import com.obs.channels.desktop.data.TokenRegistrationResponse;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.preferences.PreferencesManager;
import com.obs.desktopclient.ui.EnhancedPasswordPanel;
import com.obs.desktopclient.ui.GridBagPanel;
import com.obs.desktopclient.ui.JEncryptedTextField;
import com.obs.desktopclient.ui.WrappingJLabel;
import com.obs.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * Holds the caller-supplied request fields and both step panels; all UI work runs on the event
 * thread, and network calls run on daemon threads whose results are handed back with
 * SwingUtilities.invokeLater.
 */
public class WikidRegistrationPanel extends JPanel {
    
	/**
	 * onComplete is always called on the event thread: after a confirmation succeeds, after
	 * certain confirmation error codes, or at once on a confirming press of Next when no
	 * confirmation fields exist.
	 */
	public interface Listener {
        public void onComplete();
    }
	
    private Listener _listener;
    private WiKIDManager _wikid;
    private BrandingManager _branding;
    /**
     * Only stored here and returned by getProxySettings; nothing else in this panel reads it.
     */
    private ProxySettings _proxySettings;
    private PreferencesManager _preferences;
    private DesktopChannel _channel;
    
    
    private String _bankName;
    private String _productName;
    /**
     * Bank id, company code and user name go into both the registration request and the
     * confirmation request; the replaced token goes only into the registration request.
     */
    private String _bankId;
    private String _companyCode;
    private String _userName;
    private String _replacedToken;
    
    /**
     * Current step shown in the border title; only the Next handler advances it, by one from
     * whatever value setStepNumber last stored.
     */
    private int _stepNumber;
    private PinPanel _pinPanel;
    private RegistrationPanel _registrationPanel;
    private JPanel _errorPanel;
    private Window _parent;
    /**
     * One animated icon shared by the connection-test label and the registering label while
     * background work runs.
     */
    private ImageIcon _workingIcon;
    private JButton _continueButton;
    /**
     * Text for the Next button once the PIN step is left; getContinueText ignores it while the PIN
     * panel is visible.
     */
    private String _continueText = "Next";
    private JButton _exitButton;
    /**
     * Passed unchanged into the registration request; getWikidRegistrationAccessToken returns the
     * same array reference that was stored.
     */
    private byte[] _wikidRegistrationAccessToken;
    private final int _clientType;
    
    private static Logger LOG = new Logger(WikidRegistrationPanel.class.getName());
        
    /**
     * Builds all the UI up front: both step panels exist, but only the PIN panel starts visible,
     * and the registration and error panels stay hidden until background tasks report. The
     * connection test does not start here but in setVisible(true).
     */
    public WikidRegistrationPanel( Window jframeOwner, Listener listener, WiKIDManager wikid, DesktopChannel channel, BrandingManager branding, String bankName, String productName, PreferencesManager preferences, int clientType) {
        super(new BorderLayout());
        _parent = jframeOwner;
        _clientType = clientType;                
        _listener = listener;
        _wikid = wikid;
        _productName = productName;
        _bankName = bankName;
        _branding = branding;
        _preferences = preferences;
        _channel = channel;
        // Loaded once and reused, so both progress labels show the same animation.
        _workingIcon = new ImageIcon(_branding.loadImage("resources/17anidot4a.gif"));
    
        Map messageParameters = new HashMap();
        messageParameters.put("BANK_NAME", _bankName);
        messageParameters.put("PRODUCT_NAME", _productName);
        // STEP_NUMBER is a literal X here, so the first title has no real step until setStepNumber
        // replaces the border.
        messageParameters.put("STEP_NUMBER", "X");        
        setBorder(BorderFactory.createTitledBorder(_branding.getMessage("WikidRegistrationPanel.BorderTitle", messageParameters)));
        
        GridBagPanel mainPanel = new GridBagPanel();
        mainPanel.setTopMargin(8);
        mainPanel.setBottomMargin(8);
        
        WrappingJLabel descriptionLabel = new WrappingJLabel();
        descriptionLabel.setText(_branding.getMessage("WikidRegistrationPanel.Description", messageParameters));
                
        // The description, PIN panel, registration panel and error panel are stacked in this order
        // as merged cells; after Next, the PIN panel is hidden and the registration panel shown in
        // its place.
        mainPanel.addCellMerged(descriptionLabel);
        
        _pinPanel = new PinPanel();
        mainPanel.addCellMerged(_pinPanel);
        
        _registrationPanel = new RegistrationPanel();
        _registrationPanel.setVisible(false);
        mainPanel.addCellMerged(_registrationPanel);
        
        _errorPanel = new JPanel(new BorderLayout());
        _errorPanel.setBorder(BorderFactory.createEmptyBorder(8, 24, 24, 24));
        _errorPanel.setVisible(false);
        
        // A read-only, transparent text area with a label's font is used instead of a label so the
        // long connection error wraps at word boundaries.
        JTextArea error = new JTextArea();
        error.setWrapStyleWord(true);
        error.setLineWrap(true);
        error.setEditable(false);
        error.setFont(new JLabel().getFont());
        error.setOpaque(false);
        // Shown only when detect fails, in red, below both step panels.
        error.setText(_branding.getMessage("WikidRegistrationPanel.ConnectionError", null));
        error.setForeground(Color.red);
        _errorPanel.add(error);
        
        mainPanel.addCellMerged(_errorPanel);
        
        add(mainPanel, BorderLayout.NORTH);
        
        JPanel buttonPanel = new JPanel();
        add(buttonPanel, BorderLayout.SOUTH);
        
        // The default Cancel action ends the whole JVM; setExitAction removes this listener and
        // installs another.
        _exitButton = new JButton("Cancel");
        _exitButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                System.exit(0);
            }
        });
        buttonPanel.add(_exitButton);
        
        JPanel spacer = new JPanel();
        // An empty 80-pixel right border keeps Cancel and Next apart in the button row.
        spacer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 80));
        buttonPanel.add(spacer);
                
        _continueButton = new JButton("Next");
        // Stays disabled until the PIN validator reports two matching PINs that pass every rule.
        _continueButton.setEnabled(false);
        _continueButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // The first press, with the PIN panel still visible, switches to the registration
                // panel, advances the step and starts registration. Every later press posts the
                // confirmation. Registration disables Next while it runs and leaves it disabled on
                // failure, so the second branch is reached only after registration has reported
                // success.
                if (_pinPanel.isVisible()) {
                    _pinPanel.setVisible(false);
                    _registrationPanel.setVisible(true);
                    // The pre-increment stores and shows the new value; for example, if
                    // setStepNumber(2) was called earlier, the registration title reads step 3.
                    setStepNumber(++_stepNumber, "WikidRegistrationPanel.RegistrationBorderTitle");
                    _registrationPanel.generateRegistration();
                } else {
                    _registrationPanel.postTokenConfirmation();
                }
            }
        });
        buttonPanel.add(_continueButton);
    }
    
            
    /**
     * Public form uses the default border key, the one used for the PIN step title.
     */
    public void setStepNumber(int step) {
        setStepNumber(step, "WikidRegistrationPanel.BorderTitle");     
    }
    
    /**
     * Each call with true starts a new connection test thread; hiding the panel starts nothing.
     */
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) _pinPanel.detect();
    }
    
    /**
     * Stores the text and relabels the button at once, but while the PIN panel is visible the
     * button keeps showing Next.
     */
    public void setContinueText(String text) {
        _continueText = text;
        _continueButton.setText(getContinueText());
    }    
    
    public byte[] getWikidRegistrationAccessToken() {
        return _wikidRegistrationAccessToken;
    }


    public void setWikidRegistrationAccessToken(
            byte[] wikidRegistrationAccessToken) {
        _wikidRegistrationAccessToken = wikidRegistrationAccessToken;
    }


    /**
     * Next is forced during the PIN step; after that, the caller-chosen text set by
     * setContinueText is used.
     */
    private String getContinueText() {
        if (_pinPanel.isVisible())
            return "Next";
        return _continueText;
    }


    public void setExitText(String text) {
        _exitButton.setText(text);
    }
    
    /**
     * Every current listener, including the default exit, is removed so that only the given
     * listener runs on Cancel.
     */
    public void setExitAction(ActionListener listener) {
        ActionListener[] als = _exitButton.getActionListeners();
        for( int i = 0; i < als.length; i++) {
            _exitButton.removeActionListener(als[i]);
        }
        
        _exitButton.addActionListener(listener);
        
    }
    
    public String getReplacedToken() {
        return _replacedToken;
    }
    
    public void setReplacedToken(String replacedToken) {
        _replacedToken = replacedToken;
    }
    
    public ProxySettings getProxySettings() {
        return _proxySettings;
    }
    
    public void setProxySettings(ProxySettings proxySettings) {
        _proxySettings = proxySettings;
    }
    
    public String getBankId() {
        return _bankId;
    }
    
    public void setBankId(String bankId) {
        _bankId = bankId;
    }
    
    public String getCompanyCode() {
        return _companyCode;
    }
    
    public void setCompanyCode(String companyCode) {
        _companyCode = companyCode;
    }
    
    public String getUserName() {
        return _userName;
    }
    
    public void setUserName(String userName) {
        _userName = userName;
    }
    
    /**
     * Queues pack() on the event thread so the window is resized after the visibility changes made
     * by the caller in the current event have been applied.
     */
    private void packParent() {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                _parent.pack(); 
            }
        });
    }
    
    /**
     * Rebuilds the titled border with the step number as text, so step 3 sets STEP_NUMBER to "3";
     * it also stores the step so the Next handler can increment from it.
     */
    private void setStepNumber(int step, String borderKey) {
        _stepNumber = step;
        Map messageParameters = new HashMap();
        messageParameters.put("BANK_NAME", _bankName);
        messageParameters.put("PRODUCT_NAME", _productName);
        messageParameters.put("STEP_NUMBER", String.valueOf(step));        
        setBorder(BorderFactory.createTitledBorder(_branding.getMessage(borderKey, messageParameters)));        
    }
    
    /**
     * First step: a connection status line, then, once detect succeeds, a token name field and two
     * PIN entry panels that share one validating listener. The password panels write the typed
     * PINs into the two StringBuffers, which the listener and getPIN read.
     */
    private class PinPanel extends JPanel {
        private JLabel _detectLabel;
        private JEncryptedTextField _nameField;
        private JLabel _sbPINInputLabel;
        private JLabel _sbPINVerifyLabel;
        /**
         * Buffers handed to the password panels; the validator tells events apart by which of
         * these buffers an event belongs to.
         */
        private StringBuffer _sbPINInput;
        private StringBuffer _sbPINVerify;
        private GridBagPanel _mainPanel;
        private JTextPane _txtpaneNotification;
               
        public PinPanel() {
            super(new BorderLayout());            
            GridBagPanel topPanel = new GridBagPanel();
            topPanel.setBottomMargin(16);
            add(topPanel, BorderLayout.NORTH);
            
            // Status row: fixed text on the left, and on the right a bold label that detect
            // changes from Testing to OK or to failed.
            topPanel.addLeft("Connecting to Authentication Server...");
            _detectLabel = new JLabel("Testing...", _workingIcon, JLabel.RIGHT);
            _detectLabel.setFont(_detectLabel.getFont().deriveFont(Font.BOLD));
            topPanel.addRight(_detectLabel);
            
            
            // The whole PIN form stays hidden until the connection test succeeds.
            _mainPanel = new GridBagPanel();
            _mainPanel.setBorder(BorderFactory.createTitledBorder(null, _branding.getMessage("WikidRegistrationPanel.PinTitle", null), TitledBorder.LEADING, TitledBorder.BELOW_TOP));
            _mainPanel.setTopMargin(2);            
            _mainPanel.setVisible(false);
            add(_mainPanel, BorderLayout.CENTER);
            
            WrappingJLabel pinLabel = new WrappingJLabel(_branding.getMessage("WikidRegistrationPanel.PinDescription", null));            
            // The bottom margin is raised to 10 only for the description cell, then set back to 2
            // for the rest.
            _mainPanel.setBottomMargin(10);
            _mainPanel.addCellMerged(pinLabel);
            _mainPanel.setBottomMargin(2);
                        
            Map messageParameters = new HashMap();
            messageParameters.put("PRODUCT_NAME", _productName);
            
            JLabel nameLabel = new JLabel(_branding.getMessage("WikidRegistrationPanel.SelectPinName", messageParameters));
            // The left margin is switched between 24 and 48 before each add: labels are added at
            // 24 and their inputs at 48.
            _mainPanel.setLeftMargin(24);
            _mainPanel.addCellMerged(nameLabel);
            
            JPanel namePanel = new JPanel(new BorderLayout());
            
            // Read by getTokenName when registration starts.
            _nameField = new JEncryptedTextField();
            
            _mainPanel.setLeftMargin(48);                     
            namePanel.add(_nameField);
            
            
            String example = _branding.getMessage("WikidRegistrationPanel.SelectPinNameExample", null);
            
            // The example label is added only when the branding message exists and is not blank.
            if (example != null && example.trim().length() > 0 ) {
                JLabel exampleLabel = new JLabel(example);
                exampleLabel.setBorder(BorderFactory.createEmptyBorder( 0, 8, 0, 4));
                namePanel.add(exampleLabel, BorderLayout.EAST);
            }
            _mainPanel.addCellMerged(namePanel);
            
            
            // The same layout string is passed to both password panels.
            String strVKBDLayout = _branding.getProperty("VirtualKeyboard.Layout");
            
            
            // One listener instance serves both password panels; it tells them apart by the buffer
            // each event belongs to.
            EnhancedPasswordPanel.Listener listener = createPasswordPanelListenerForPINs();
                        

            _sbPINInput = new StringBuffer(20);
            _sbPINInputLabel = new JLabel();
            final EnhancedPasswordPanel pnlVKBDSetInput = new EnhancedPasswordPanel(_parent, strVKBDLayout, new JLabel(), 12, "Enter PIN", _branding, _preferences, _sbPINInput);

            pnlVKBDSetInput.setListener(listener);
            // The message key gets a .VirtualKeyboard suffix when the panel reports
            // virtual-keyboard input, so the branding can give different instructions.
            JLabel enterLabel = new JLabel(_branding.getMessage("WikidRegistrationPanel.EnterPin" + (pnlVKBDSetInput.isVirtualKeyboard() ? ".VirtualKeyboard" : ""), null));
            _mainPanel.setLeftMargin(24);
            _mainPanel.addCellMerged(enterLabel);
            JPanel enterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0) );
            enterPanel.add(pnlVKBDSetInput);
            enterPanel.add(_sbPINInputLabel);
            _mainPanel.setLeftMargin(48);
            _mainPanel.addCellMerged(enterPanel);
            
            
            // Mirrors the first PIN entry but writes into _sbPINVerify; its side label shows OK
            // only when both PINs match.
            _sbPINVerify = new StringBuffer(20);
            _sbPINVerifyLabel = new JLabel();
            final EnhancedPasswordPanel pnlVKBDSetVerify = new EnhancedPasswordPanel(_parent, strVKBDLayout, new JLabel(), 12, "Verify PIN", _branding, _preferences, _sbPINVerify);
            pnlVKBDSetVerify.setListener(listener);
            JLabel verifyLabel = new JLabel(_branding.getMessage("WikidRegistrationPanel.VerifyPin" + (pnlVKBDSetVerify.isVirtualKeyboard() ? ".VirtualKeyboard" : ""), null));
            _mainPanel.setLeftMargin(24);
            _mainPanel.addCellMerged(verifyLabel);
            JPanel verifyPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0) );
            verifyPanel.add(pnlVKBDSetVerify);
            verifyPanel.add(_sbPINVerifyLabel);
            _mainPanel.setLeftMargin(48);
            _mainPanel.addCellMerged(verifyPanel);

                        
            JLabel registerLabel = new JLabel(_branding.getMessage("WikidRegistrationPanel.RegisterPin", null));
            _mainPanel.setLeftMargin(24);
            _mainPanel.addCellMerged(registerLabel);

            // Read-only pane where the validator writes its coloured status message.
            _txtpaneNotification = initTextpane();
            _mainPanel.addCellMerged(_txtpaneNotification);
        }
        
            
        public String getTokenName() {
            return _nameField.getText();
        }
        
        /**
         * Returns the first PIN untrimmed, while the validator compares trimmed values.
         */
        public String getPIN() {
            return _sbPINInput.toString();
        }
        
        
        /**
         * Tests the connection on a daemon thread so the event thread is never blocked, then
         * applies the outcome on the event thread. Success reveals the PIN form and makes Next the
         * default button, though it stays disabled until the PINs match. Any exception shows the
         * error panel and keeps Next disabled.
         */
        public void detect() {
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
                        _wikid.testConnection();
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _detectLabel.setText("Connection OK");
                                _detectLabel.setForeground(Color.green.darker());
                                _detectLabel.setIcon(null);
                                _mainPanel.setVisible(true);
                                _nameField.requestFocus();
                                // Making Next the root pane's default button lets Enter trigger it
                                // once validation enables it.
                                getRootPane().setDefaultButton(_continueButton);
                                packParent();
                            }
                        });
                    } catch(Exception e) {
                        LOG.error("Error in wikid connect", e);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _detectLabel.setText("Cannot connect to Auth Server");
                                _detectLabel.setForeground(Color.red);
                                _detectLabel.setIcon(null);
                                _continueButton.setEnabled(false);
                                _errorPanel.setVisible(true);                                                             
                                packParent();
                            }
                        });
                    }
                }
            });
            // A daemon thread does not keep the JVM alive if the window closes while the test is
            // still running.
            t.setDaemon(true);
            t.start();
        }
        
        

        //----------------------------------------------
        //----------------------------------------------
        //-- Listener-Impl
        //----------------------------------------------
        //----------------------------------------------
        private EnhancedPasswordPanel.Listener createPasswordPanelListenerForPINs() {
            
            
            //-- the minimum length of PIN.
            int nPINMinLen = -1;
            
            //-- the maximum length of PIN.
            //--   0 or less: no limitation
            int nPINMaxLen = -1;
            
            //-- the regular expression the PIN should match.
            //== null: no limitation
            String strPINFormat = null;
            
            
            //============================
            //== the format of PIN
            //----------------------------
            strPINFormat = _branding.getMessage("PIN.Format", null);
            // An empty format message means no format rule, the same as a missing one.
            if (strPINFormat != null && strPINFormat.length() == 0) {
                strPINFormat = null;
            }
            
            
            nPINMinLen = -1;
            // A missing, blank or unparseable value leaves -1, which counts as unset below; any
            // Throwable from parsing is swallowed.
            String strPINMinLen = _branding.getMessage("PIN.MinLen", null);
            if (strPINMinLen != null && strPINMinLen.trim().length() > 0 ) {
                try {
                    nPINMinLen = Integer.parseInt(strPINMinLen.trim());
                } catch (Throwable clsThrowable) {
                    nPINMinLen = -1;
                }
            }
            
            nPINMaxLen = -1;
            // The maximum is read the same way as the minimum: a bad or missing value gives -1.
            String strPINMaxLen = _branding.getMessage("PIN.MaxLen", null);
            if (strPINMaxLen != null && strPINMaxLen.trim().length() > 0 ) {
                try {
                    nPINMaxLen = Integer.parseInt(strPINMaxLen.trim());
                } catch (Throwable clsThrowable) {
                    nPINMaxLen = -1;
                }
            }
            //==================================
            //== A minimum below 1 falls back to the default of 6.
            //----------------------------------
            nPINMinLen = (nPINMinLen >= 1 ? nPINMinLen : 6);
            
            //==================================
            //== A maximum of zero is kept; any other maximum below the minimum
            //== is raised to the larger of the minimum and 12.
            //----------------------------------
            if (nPINMaxLen == 0 || nPINMaxLen >= nPINMinLen) {
            } else {
                // A maximum below the minimum becomes the larger of the minimum and 12. For
                // example, min 8 and max 5 give 12, and min 14 and max 10 give 14. An unset
                // maximum (-1) also falls here, so with the default minimum of 6 the limit becomes
                // 12. Only an explicit 0 means no upper limit.
                nPINMaxLen = Math.max(nPINMinLen, 12);
            }

            
            // Final copies so the anonymous listener below can capture the computed rules.
            final String strPINFormatFinal = strPINFormat;
            final int nPINMinLenFinal = nPINMinLen;
            final int nPINMaxLenFinal = nPINMaxLen;
            
            EnhancedPasswordPanel.Listener listener = new EnhancedPasswordPanel.Listener() {
                // onFinish validates against the stored buffers after the dialog closes; observe
                // validates against the live input on each change and also posts to the panel's
                // message board.
                public void onFinish(int code, EnhancedPasswordPanel.ListenerEvent event) {
                    validatePINs(event, true);
                }
                
                public void observe(EnhancedPasswordPanel.ListenerEvent event) {
                    validatePINs(event, false);
                }
                
                // Only the first matching case sets the message, in this order: both PINs empty,
                // too short, too long, format mismatch, PINs differ, PINs match. Length and format
                // are checked only on the PIN being edited. For example, with a minimum of 6,
                // typing "1234" gives the too-short message in blue. Typing "123456" while the
                // other PIN is empty lands in the differ branch with no message, but marks the
                // current PIN as acceptable.
                private void validatePINs(EnhancedPasswordPanel.ListenerEvent event, boolean bDlgDismissed) {
                    //==============================
                    //-- retrieve the current and the other input PINs
                    //------------------------------
                    String strCurrentUserInput = (bDlgDismissed ? (
                                    ((event.isOriginalInOutput(PinPanel.this._sbPINInput)) ? PinPanel.this._sbPINInput.toString().trim() : 
                                                                                             PinPanel.this._sbPINVerify.toString().trim()) 
                                                                ) : event.getCurrentUserInput().trim());
                    // The other value always comes from the buffer not being edited: the verify
                    // buffer for events from the input panel, and the input buffer otherwise.
                    String strOtherPINValue = ( event.isOriginalInOutput(PinPanel.this._sbPINInput) ? PinPanel.this._sbPINVerify.toString().trim():
                                                                                                      PinPanel.this._sbPINInput.toString().trim());
                    
                    //== message as well as text-color
                    String strMsg = null;
                    //== the color of (dashboard) message board
                    Color colorMsgFG = Color.red;
                    // Colour for the password panel's own message board; rule violations use cyan
                    // there and blue in the notification pane.
                    Color dashColorMsgFG = Color.red;
                    
                    //== look to see if current PIN matches the other PIN
                    boolean good = false;
                    
                    
                    // True when the edited PIN passed the length and format checks, even if the
                    // two PINs differ; it drives the OK label beside the first PIN.
                    boolean currentGood = false;
                    // With nothing typed in either field, the message is cleared and Next stays
                    // disabled.
                    if (strCurrentUserInput.length() == 0 && strOtherPINValue.length() == 0) {
                        //== no message needs to be displayed, both of current and other PINs are empty
                        strMsg = "";
                    } else if (strCurrentUserInput.length() < nPINMinLenFinal) {
                        colorMsgFG = Color.blue;
                        dashColorMsgFG = Color.cyan;
                        strMsg = _branding.getMessage("PIN.LEN_TOO_SHORT", null);
                    } else if (nPINMaxLenFinal > 0 && strCurrentUserInput.length() > nPINMaxLenFinal) {
                        colorMsgFG = Color.blue;
                        dashColorMsgFG = Color.cyan;
                        strMsg = _branding.getMessage("PIN.LEN_TOO_LONG", null);
                    } else if (strPINFormatFinal != null && ! strCurrentUserInput.matches(strPINFormatFinal)) {
                        colorMsgFG = Color.blue;
                        dashColorMsgFG = Color.cyan;
                        // String.matches requires the whole trimmed PIN to match the pattern, not
                        // just a part of it.
                        strMsg = _branding.getMessage("PIN.FORMAT_MISMATCH", null);
                    } else if (!strCurrentUserInput.equals(strOtherPINValue)) {
                        //== mismatched
                        currentGood = true;
                        // A difference is not reported while one side is still empty, so the user
                        // is not warned before typing the second PIN.
                        if (strCurrentUserInput.length() == 0 || strOtherPINValue.length() == 0) {
                            //== mismatched, but do not show the failure, as the second PIN is not input by user yet
                            strMsg = "";
                        } else {
                            colorMsgFG = Color.red;
                            dashColorMsgFG = Color.red;
                            strMsg = _branding.getMessage("PIN.PINS_MATCH_FAILURE", null);
                        }
                    } else {
                        //== PINs match
                        strMsg = _branding.getMessage("PIN.PINS_MATCH_SUCCESS", null);
                        colorMsgFG = Color.green.darker();
                        dashColorMsgFG = Color.green;
                        // Only this branch enables Next.
                        good = true;
                        currentGood = true;
                    }
                    
                    // With replace set to false, only the foreground colour is merged into the
                    // first paragraph's attributes, keeping the centred bold style set in
                    // initTextpane.
                    MutableAttributeSet clsMutableAttributeSet = new SimpleAttributeSet();
                    StyleConstants.setForeground(clsMutableAttributeSet, colorMsgFG);
                    PinPanel.this._txtpaneNotification.getStyledDocument().setParagraphAttributes(0, 0, clsMutableAttributeSet, false);
                    PinPanel.this._txtpaneNotification.setText(strMsg);
                    
                    
                    // Next follows the latest validation result, so editing either PIN after a
                    // match disables it again.
                    _continueButton.setEnabled(good);
                    if (good) {
                        _sbPINVerifyLabel.setText("OK");
                        _sbPINVerifyLabel.setFont(_sbPINVerifyLabel.getFont().deriveFont(Font.BOLD));
                        _sbPINVerifyLabel.setForeground(Color.green.darker());
                        
                        _sbPINInputLabel.setText("OK");
                        _sbPINInputLabel.setFont(_sbPINInputLabel.getFont().deriveFont(Font.BOLD));
                        _sbPINInputLabel.setForeground(Color.green.darker());
                    } else {
                        // On any non-match the verify label is cleared. The input label shows OK
                        // for input-panel events that passed the rules and is cleared for other
                        // input-panel events; verify-panel events leave it unchanged.
                        _sbPINVerifyLabel.setText("");
                        if (event.isOriginalInOutput(PinPanel.this._sbPINInput) && currentGood) {
                            _sbPINInputLabel.setText("OK");
                            _sbPINInputLabel.setFont(_sbPINInputLabel.getFont().deriveFont(Font.BOLD));
                            _sbPINInputLabel.setForeground(Color.green.darker());
                        } else if (event.isOriginalInOutput(PinPanel.this._sbPINInput)) {
                            _sbPINInputLabel.setText("");
                        }
                    }
                    
                    // The message board is updated only for live observations, not after the
                    // dialog has been dismissed.
                    if (! bDlgDismissed) {
                        event.postOnMsgBoard(strMsg, dashColorMsgFG);
                    }
                }
            };
            
            return listener;
        } //--- end of createPasswordPanelListenerForPINs --- //
       


        /**
         * The height is fixed at two text rows plus 5 pixels per row, whatever the content; for
         * example, a 16-pixel font height gives 16*2 + 5*2 = 42 pixels. The width comes from the
         * superclass, and the same height is returned as minimum, preferred and maximum, so the
         * layout reserves the space even when the message is empty.
         */
        private JTextPane initTextpane() {
            int nNumRows = 2;
            JTextPane clsJTextPane = new JTextPane() {
                private Dimension calcSelfSize(int nWidth) {
                    int nRowHeight = this.getFontMetrics(this.getFont()).getHeight();
                    return new Dimension(nWidth, (nRowHeight * nNumRows + 5 * nNumRows));
                }
                public Dimension getMaximumSize()
                {
                    return calcSelfSize(super.getMaximumSize().width);
                }
                public Dimension getPreferredSize()
                {
                    return calcSelfSize(super.getPreferredSize().width);
                }
                public Dimension getMinimumSize()
                {
                    return calcSelfSize(super.getMinimumSize().width);
                }
            };
                
            clsJTextPane.setEditable(false);
            clsJTextPane.setOpaque(false);
            clsJTextPane.setBorder(BorderFactory.createEmptyBorder());
            
            MutableAttributeSet clsMutableAttributeSet = new SimpleAttributeSet();
            StyleConstants.setAlignment(clsMutableAttributeSet, StyleConstants.ALIGN_CENTER);
            StyleConstants.setForeground(clsMutableAttributeSet, Color.red);
            StyleConstants.setBold(clsMutableAttributeSet, true);
            StyledDocument clsStyledDoc = clsJTextPane.getStyledDocument();
            // With replace set to true, the default paragraph style becomes centred, red and bold
            // before any text is set.
            clsStyledDoc.setParagraphAttributes(0, 0, clsMutableAttributeSet, true);

            return clsJTextPane;
        } //--- end of initTextpane() --- //
        
        

    } //--- end of PinPanel --- //

    /**
     * Second step. generateRegistration creates and registers a token and sends the request to the
     * server; postTokenConfirmation handles the following press of Next. _mode decides whether the
     * registration code row is shown (through handleTokenRegistration) or confirmation fields are
     * collected.
     */
    private class RegistrationPanel extends JPanel {
        private JLabel _registrationInProgressLabel;
        private JLabel _registeringLabel;
        private JPanel _registrationPanel;
        private JEncryptedTextField _registrationCode;
        private JLabel _registrationLabel;
        private WrappingJLabel _instructionsLabel;
        /**
         * Any mode string containing INLINE selects the confirmation-field flow; the default from
         * branding is CODE.
         */
        private String _mode;
        
        private GridBagPanel _registrationConfirmationPanel;
        private JEncryptedTextField[] _registrationConfirmationFields;
        /**
         * Written by the background thread in generateRegistration; postTokenConfirmation reuses
         * the request's registration code and token, so it relies on a prior successful
         * registration.
         */
        private TokenRegistrationRequest _request;
        private TokenRegistrationResponse _response;
        
        public RegistrationPanel() {
            super(new BorderLayout());
            
            GridBagPanel mainPanel = new GridBagPanel();
            mainPanel.setTopMargin(8);
            mainPanel.setBottomMargin(8);
            add(mainPanel, BorderLayout.CENTER);
            
            _mode = _branding.getProperty("WikidRegistrationPanel.RegistrationMode", "CODE");
            
            _registrationInProgressLabel = new JLabel("Registering PIN with Authentication Server...");
            // Progress labels stay hidden until generateRegistration starts.
            _registrationInProgressLabel.setVisible(false);
            mainPanel.addLeft(_registrationInProgressLabel);
            
            _registeringLabel = new JLabel("Registering...", _workingIcon, JLabel.RIGHT);
            _registeringLabel.setVisible(false);
            _registeringLabel.setFont(_registeringLabel.getFont().deriveFont(Font.BOLD));
            _registeringLabel.setForeground(Color.black);
            mainPanel.addRight(_registeringLabel);
        
            _registrationCode = new JEncryptedTextField();
            
            _registrationLabel = new JLabel("Registration Code:");
            _registrationLabel.setVerticalAlignment(JLabel.CENTER);
            _registrationLabel.setVisible(false);
            mainPanel.addLeft(_registrationLabel);

            _registrationPanel = new JPanel(new BorderLayout(4, 2));
            _registrationPanel.setVisible(false);
            mainPanel.addRight(_registrationPanel);
          
            // Read-only: it only displays the code returned by registerToken, and its row is shown
            // by handleTokenRegistration in the non-inline flow.
            _registrationCode.setEditable(false);        
            _registrationPanel.add(_registrationCode, BorderLayout.CENTER);
            
            Map messageParameters = new HashMap();
            messageParameters.put("BANK_NAME", _bankName);
            messageParameters.put("PRODUCT_NAME", _productName);
            String instructions = _branding.getMessage("WikidRegistrationPanel.RegistrationInstructions", messageParameters);            
            // Inline instructions replace the default ones whenever the mode contains INLINE.
            if (_mode.indexOf("INLINE") != -1) {
                instructions = _branding.getMessage("WikidRegistrationPanel.InlineRegistrationInstructions", messageParameters);                            
            }
            
            _instructionsLabel = new WrappingJLabel(instructions);
            _instructionsLabel.setVisible(false);
            _instructionsLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));        
            mainPanel.addCellMerged(_instructionsLabel);
            
            if (_mode.indexOf("INLINE") != -1) {
                _registrationConfirmationPanel = new GridBagPanel();
                _registrationConfirmationPanel.setVisible(false);
                mainPanel.addCellMerged(_registrationConfirmationPanel);
                                
                // A comma-separated list of field names. Each name becomes a text field's name,
                // which postTokenConfirmation uses as a map key, and the suffix of its label's
                // message key. For example, "a,b" yields two fields labelled by
                // WikidRegistrationPanel.a and WikidRegistrationPanel.b. split does not trim, so
                // spaces stay in the names.
                String inlineRegistrationFieldsString = _branding.getProperty("WikidRegistrationPanel.RegistrationConfirmationFields");
                if (inlineRegistrationFieldsString == null || inlineRegistrationFieldsString.trim().length() == 0) {
                    // In inline mode, a missing or blank list makes construction throw, so the
                    // enclosing WikidRegistrationPanel constructor fails too.
                    throw new RuntimeException("INLINE registration configured but no confirmation fields specified!");
                }
                
                String[] inlineRegistrationFields = inlineRegistrationFieldsString.split(",");
                _registrationConfirmationFields = new JEncryptedTextField[inlineRegistrationFields.length];
                for (int i = 0; i < inlineRegistrationFields.length; i++) {
                    JEncryptedTextField text = new JEncryptedTextField();
                    text.setName(inlineRegistrationFields[i]);
                    _registrationConfirmationFields[i] = text;
                    _registrationConfirmationPanel.addLeft(new JLabel(_branding.getMessage("WikidRegistrationPanel." + inlineRegistrationFields[i])));
                    _registrationConfirmationPanel.addRight(text);
                }
                
                WrappingJLabel questionsExplanationLabel = new WrappingJLabel(_branding.getMessage("WikidRegistrationPanel.QuestionsExplanation", null));
                questionsExplanationLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));        
                _registrationConfirmationPanel.addCellMerged(questionsExplanationLabel);
            }
                                    
        }
        
            
    
        
        /**
         * On the event thread, it shows progress, disables Next and captures the token name. A
         * daemon thread then deletes the existing token, generates a new one, registers it with
         * the PIN to obtain a registration code, and sends the request. On success, Next returns
         * to its previous state; on any Throwable, it stays disabled.
         */
        public void generateRegistration() {
            _registrationInProgressLabel.setVisible(true);
            _registeringLabel.setIcon(_workingIcon);
            _registeringLabel.setText("Registering...");
            _registeringLabel.setForeground(Color.black);
            _registeringLabel.setVisible(true);
            // Normally true, because this is reached from a press of Next; it is restored after
            // success.
            final boolean wasContinueEnabled = _continueButton.isEnabled();
            _continueButton.setEnabled(false);
            // The token name is read here on the event thread, before the worker starts.
            final String tokenName = _pinPanel.getTokenName();
            Thread t = new Thread(new Runnable() {
                public void run() {
                    try {
						// The three manager calls run in this order; the string registerToken
						// returns is the registration code that is shown or sent back for
						// confirmation.
						_wikid.deleteToken();
                        _wikid.generateToken();
                        
                        final String registrationCode = _wikid.registerToken(_pinPanel.getPIN());
                        String token = _wikid.getTokenID();

                        _request = new TokenRegistrationRequest();

                        _request.setBankId(_bankId);
                        _request.setCompanyCode(_companyCode);
                        _request.setUserName(_userName);
                        _request.setRegistrationCode(registrationCode);
                        _request.setToken(token);
                        _request.setTokenName(tokenName);
                        _request.setReplacedToken(_replacedToken);
                        _request.setWikidRegistrationAccessToken(_wikidRegistrationAccessToken);
                        // The response is kept so that handleTokenRegistration can store its
                        // registration URL.
                        _response = _channel.registerToken(_request);
                        
                        
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _registrationCode.setText(registrationCode);
                                getRootPane().setDefaultButton(_continueButton);
                                
                                _registeringLabel.setText("User Registered");
                                _registeringLabel.setIcon(null);
                                _registeringLabel.setForeground(Color.green.darker());
                                
                                _instructionsLabel.setVisible(true);
                                // The PIN panel is hidden by now, so this picks up the caller's
                                // continue text.
                                _continueButton.setText(getContinueText());
                                _continueButton.setEnabled(wasContinueEnabled);
                                
                                // This is the same substring test as the indexOf checks in the
                                // constructor, so the confirmation panel and fields exist in this
                                // branch.
                                if (_mode.contains("INLINE")) {
                                    _registrationConfirmationPanel.setVisible(true);
                                    if (_registrationConfirmationFields.length > 0) {
                                        _registrationConfirmationFields[0].requestFocus();
                                    }
                                    
                                } else {
                                    // In the non-inline flow, the code row is revealed and both
                                    // buttons are enabled right away.
                                    handleTokenRegistration();                                    
                                }
                                packParent();
                            }
                        });
                    
                    } catch(final Throwable t) {
                        LOG.error("Error performing registration: " + t.getMessage(), t);
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                _registeringLabel.setText("Error");
                                _registeringLabel.setForeground(Color.red);
                                _registeringLabel.setIcon(null);
                                
                                _instructionsLabel.setText(_branding.getMessage("WikidRegistrationPanel.RegistrationError", null));
                                _instructionsLabel.setForeground(Color.red);
                                  
                                if (_registrationLabel != null) _registrationLabel.setVisible(false);
                                if (_registrationPanel != null) _registrationPanel.setVisible(false);
                                _instructionsLabel.setVisible(true);
                                _continueButton.setEnabled(false);
                                _continueButton.setText(getContinueText());
                                packParent();
                            }
                        });
                        
                    }
                }
            });
            t.setDaemon(true);
            t.start();
        }
        
        /**
         * Runs on the event thread from the Next handler. With confirmation fields, it collects
         * each field's name and text into a map, sends them with the stored registration code and
         * token on a daemon thread, and handles the returned error codes. Without confirmation
         * fields, it calls onComplete at once.
         */
        public void postTokenConfirmation() {
            if (_registrationConfirmationFields != null) {
                Map confirmation = new HashMap();
                for (int i = 0; i < _registrationConfirmationFields.length; i++) {
                    JEncryptedTextField text = _registrationConfirmationFields[i];
                    // Fields sharing a name collapse to one map entry, and the later field's text
                    // wins.
                    confirmation.put(text.getName(), text.getText());
                }
                                
                final TokenRegistrationConfirmationRequest trcr = new TokenRegistrationConfirmationRequest();
                trcr.setBankId(_bankId);
                trcr.setCompanyCode(_companyCode);
                trcr.setUserName(_userName);
                trcr.setRegistrationCode(_request.getRegistrationCode());
                trcr.setToken(_request.getToken());
                trcr.setConfirmationFields(confirmation);
                
                // Fields are disabled while the request runs and re-enabled whichever way it ends.
                for (JEncryptedTextField f : _registrationConfirmationFields) {
                    f.setEnabled(false);
                }
                
                _registeringLabel.setText("Confirming...");
                _registeringLabel.setIcon(_workingIcon);
                _registeringLabel.setForeground(Color.BLACK);
                final boolean wasContinueEnabled = _continueButton.isEnabled();
                _continueButton.setEnabled(false);
                
                Thread t = new Thread(new Runnable() {
                    public void run() {
                    
                        try {
                            _channel.confirmTokenRegistration(trcr);
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    for (JEncryptedTextField f : _registrationConfirmationFields) {
                                        f.setEnabled(true);
                                    }                                
                                    _registeringLabel.setText("Confirmed");
                                    _registeringLabel.setIcon(null);
                                    _registeringLabel.setForeground(Color.green.darker());
                                    _continueButton.setEnabled(wasContinueEnabled);
                                    _listener.onComplete();
                                }
                            });
                        } catch (DesktopChannelException e1) {
                            // Only DesktopChannelException is handled here, and only its message
                            // code is logged.
                            LOG.error("Error in token registration: " + e1.getMessageCode());
                                                       
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    for (JEncryptedTextField f : _registrationConfirmationFields) {
                                        f.setEnabled(true);
                                    }                                
                                    _registeringLabel.setText("Error");
                                    _registeringLabel.setIcon(null);
                                    _registeringLabel.setForeground(Color.red);
                                    _continueButton.setEnabled(wasContinueEnabled);
                                    String title = _branding.getMessage("WikidRegistrationPanel.DialogTitle");
                                    
                                    // ALREADY_REGISTERED, ATTEMPTS_EXCEEDED and NO_FIELDS end the
                                    // flow through onComplete once the modal dialog closes.
                                    // ATTEMPT_FAILED and any other code only show a dialog,
                                    // leaving the fields and Next enabled so the user can correct
                                    // the values and press Next again.
                                    if ("REGISTRATION_ALREADY_REGISTERED".equals(e1.getMessageCode())) { 
                                        JOptionPane.showMessageDialog(WikidRegistrationPanel.this, _branding.getMessage("WikidRegistrationPanel.AlreadyRegistered"), title, JOptionPane.INFORMATION_MESSAGE);
                                        _listener.onComplete();

                                    } else if ("REGISTRATION_ATTEMPTS_EXCEEDED".equals(e1.getMessageCode())) {
                                        JOptionPane.showMessageDialog(WikidRegistrationPanel.this, _branding.getMessage("WikidRegistrationPanel.RegistrationExceeded"), title, JOptionPane.ERROR_MESSAGE);
                                        _listener.onComplete();
                                    } else if ("REGISTRATION_ATTEMPT_FAILED".equals(e1.getMessageCode()))
                                    {
                                        JOptionPane.showMessageDialog(WikidRegistrationPanel.this, _branding.getMessage("WikidRegistrationPanel.RegistrationFailed"), title, JOptionPane.ERROR_MESSAGE);    
                                        
                                    }  else if ("REGISTRATION_NO_FIELDS".equals(e1.getMessageCode()))
                                    {
                                        JOptionPane.showMessageDialog(WikidRegistrationPanel.this, _branding.getMessage("WikidRegistrationPanel.RegistrationNoFields"), title, JOptionPane.ERROR_MESSAGE);    
                                        _listener.onComplete();
                                        
                                    } else {
                                        JOptionPane.showMessageDialog(WikidRegistrationPanel.this, _branding.getMessage("WikidRegistrationPanel.RegistrationPostError"), title, JOptionPane.ERROR_MESSAGE);    
                                    }
                                }
                            });
                        
                        }
                    }
                });
                t.setDaemon(true);
                t.start();

            } else {
                // Non-inline flow: the registration code was already shown, so this press of Next
                // simply finishes.
                _listener.onComplete();
            }
        }
        
        /**
         * Called on the event thread after a successful non-inline registration. It saves the
         * server's registration URL in the preferences, which is skipped when no
         * PreferencesManager was given, then shows the code row and enables both buttons. Any
         * Throwable in these steps switches to the error display instead.
         */
        public void handleTokenRegistration() {
            try
            {
                // Store the registration URL in the preferences
                if (_preferences != null)
                    _preferences.getPreferences().setProperty("registration_url", _response.getRegistrationUrl());
                                                                 
                 if (_registrationLabel != null) _registrationLabel.setVisible(true);
                 if (_registrationPanel != null) _registrationPanel.setVisible(true);                                
                 _continueButton.setEnabled(true);
                 // The exit button is enabled explicitly here, together with Next.
                 _exitButton.setEnabled(true);
            }
            catch(Throwable t)
            {
                LOG.error("Error performing registration: " + t.getMessage(), t);
                
                _registeringLabel.setText("Error");
                _registeringLabel.setForeground(Color.red);
                
                _instructionsLabel.setText(_branding.getMessage("WikidRegistrationPanel.RegistrationError", null));
                
                if (_registrationLabel != null) _registrationLabel.setVisible(false);
                if (_registrationPanel != null) _registrationPanel.setVisible(false);
                // Instructions stay visible in the error case but now carry the registration error
                // message.
                _instructionsLabel.setVisible(true);
                _continueButton.setEnabled(false);
            }
            
            // The parent is packed in both branches so the window fits whichever rows are now
            // visible.
            packParent();
        }
    }
    

}
