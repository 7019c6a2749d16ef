/*
 * Runs a three-step WiKID setup wizard in one frame, with card-layout panels for network
 * detection, credentials and registration. Each step hands off to the next: the credentials
 * listener copies the authenticated profile into the registration panel and switches to it. When
 * registration completes, the frame hides itself, which disposes it, and calls notifyAll on the
 * frame's monitor so a thread waiting on this object can continue. Every exit path asks for
 * confirmation and then ends the JVM. Proxy settings found during setup are stored in preferences
 * and pushed to the channel, the registration panel and the static WiKID communications settings.
 */
package com.obs.desktopclient.wikid;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.core.preferences.PreferencesManager;
import com.obs.desktopclient.setup.AutoDetectPanel;
import com.obs.desktopclient.setup.AutoDetectPanelParent;
import com.obs.desktopclient.setup.CredentialsPanel;
import com.obs.desktopclient.ui.PartialLineBorder;
import com.obs.desktopclient.utils.Environment;
import com.obs.utils.Logger;
import com.wikidsystems.client.wComms;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Wikid registration frame.
 * 
 * 
 */
public class TokenClientSetupFrame extends JFrame implements AutoDetectPanelParent {

    private JPanel _mainPanel;

    private CardLayout _cardLayout;
    private CredentialsPanel _credentialsPanel;
    private AutoDetectPanel _networkPanel;
    private WikidRegistrationPanel _registrationPanel;
    private WiKIDManager _wikid;
    
    private BrandingManager _branding;
    
    private DesktopChannel _channel;
    private PreferencesManager _clsPrefMgr;

    private static Logger LOG = new Logger(TokenClientSetupFrame.class.getName());
    
    /**
     * Constructs the TokenClientSetupFrame
     * 
     * @param channel The DesktopChannel used to obtain authentication credentials
     * @param wikid the WiKIDManager used to register WiKID
     * @param branding the BrandingManager to obtain all branded elements of the UI
     * @param clsPrefMgr the PreferencesManager used to store preferences
     */
    public TokenClientSetupFrame(DesktopChannel channel,
            final WiKIDManager wikid,
            final BrandingManager branding,
            final PreferencesManager clsPrefMgr) {
        
        // The frame title comes from the branding property TOKENCLIENT_NAME, which is also used as
        // the product name passed to the registration panel.
        super(branding.getProperty("TOKENCLIENT_NAME"));
        
        _channel = channel;
        _wikid = wikid;
        _branding = branding;
        _clsPrefMgr = clsPrefMgr;
        
        setIconImage(new ImageIcon(branding.loadImage("resources/tray-online.png")).getImage());
        
        // Integer.parseInt throws NumberFormatException if the branding value is missing or not a
        // number, so the frame cannot be built without these properties.
        int width = Integer.parseInt(branding.getProperty("SetupFrame.Width"));
        int height = Integer.parseInt(branding.getProperty("SetupFrame.Height"));
        setMinimumSize(new Dimension(width, height));
        pack(); // this needs to be done before locating relative
        setLocationRelativeTo(null);
        
        // Components are added after the frame has been positioned, so the initial centring uses
        // only the minimum size.
        initComponents(clsPrefMgr);

        // Must follow initComponents, because the card layout and panels are null until then.
        showNetworkPanel();
    }
    
    /**
     * Shows the network settings panel
     */
    public void showNetworkPanel() {
        _cardLayout.show(_mainPanel, "Network");
        _networkPanel.setStepNumber(1);
        _networkPanel.start();
        
        getRootPane().setDefaultButton(_networkPanel.getDefaultButton());
    }
    
    public void showCredentialsPanel() {
        // Removes the network card from the container, so the "Network" card can no longer be
        // shown after this step.
        _mainPanel.remove(_networkPanel);
        _cardLayout.show(_mainPanel, "Credentials");
        getRootPane().setDefaultButton(_credentialsPanel.getDefaultButton());
        _credentialsPanel.setStepNumber(2);
        _credentialsPanel.setFocus();
        
        pack();
    }
    
    /**
     * Show the WikidRegistrationPanel
     */
    public void showWikidRegistrationPanel() {
        int width = Integer.parseInt(_branding.getProperty("SetupFrame.Width"));;
        int height = Integer.parseInt(_branding.getProperty("SetupFrame.Height"));;

        // compensate for needed UI space on specific operating systems
        if (Environment.isLinux()) {
            // The offsets add to the base height. For example, a base of 400 with a Linux offset
            // of 40 gives a minimum height of 440, while other systems get no offset.
            height += Integer.parseInt(_branding.getProperty("SetupFrame.WikidLinuxHeightOffset"));
        } else if (Environment.isApple()) {
            height += Integer.parseInt(_branding.getProperty("SetupFrame.WikidMacHeightOffset"));
        }

        setMinimumSize(new Dimension(width, height));
        
        _registrationPanel.setStepNumber(3);
        _cardLayout.show(_mainPanel, "Wikid");
        
        pack();
    }
    
    /**
     * Shows a confirm exit dialog
     * 
     * @return true if the user confirmed they want to exit; false otherwise
     */
    public boolean confirmExit() {
        return JOptionPane.showConfirmDialog(this,
                _branding.getMessage("SetupFrame.ExitConfirmText"),
                _branding.getMessage("SetupFrame.ExitConfirmTitle"),
                JOptionPane.YES_NO_OPTION,
                JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
    }
    
    /**
     * @see AutoDetectPanelParent#getDialogParent()
     */
    public JFrame getDialogParent() {
        return this;
    }
    
    /**
     * @see AutoDetectPanelParent#getChannel()
     */
    public DesktopChannel getChannel() {
        return _channel;
    }
    
    /**
     * @see AutoDetectPanelParent#getPreferences()
     */
    public Preferences getPreferences() {
        return _clsPrefMgr.getPreferences();
    }

    /**
     * @see AutoDetectPanelParent#getBrandingManager()
     */
    public BrandingManager getBrandingManager() {
        return _branding;
    }
    
    /**
     * @see AutoDetectPanelParent#setProxySettings(ProxySettings)
     */
    public void setProxySettings(ProxySettings proxySettings) {
        // Persists the settings under "proxysettings" before applying them to the live
        // connections.
        getPreferences().setProperty("proxysettings", proxySettings);

        // during initial setup, set proxy settings in our channel
        _channel.setProxySettings(proxySettings);
        
        // The network panel is created before the registration panel in initComponents, so a call
        // arriving before that point finds this field null.
        if (_registrationPanel != null) {
            _registrationPanel.setProxySettings(proxySettings);
        }
        // the WiKID communication classes keep their own copy of the proxy settings
        wComms.proxy = proxySettings;
    }

    /**
     * Initialize this frame's elements
     * 
     * @param clsPrefMgr the PreferencesManager to store preferences to
     */
    private void initComponents(PreferencesManager clsPrefMgr) {
        JLabel brandingLabel = new JLabel();

        // Together with DO_NOTHING_ON_CLOSE, closing the window only ends the program when the
        // user confirms. Declining leaves the frame open.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent evt) {
                if (confirmExit()) {
                    System.exit(0);
                }
            }
        });
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        setResizable(false);

        ImageIcon bannerIcon = new ImageIcon(_branding
                .loadImage("resources/bottom_banner.gif"));

        brandingLabel.setIcon(bannerIcon);
        brandingLabel.setBorder(new PartialLineBorder(this.getBackground()
                .darker(), 0, 0, 1, 0));
        brandingLabel.setBackground(Color.white);
        brandingLabel.setOpaque(true);
        // The label is one pixel taller than the banner image. Its width of 1 does not matter
        // because the NORTH slot of a BorderLayout stretches it to the frame width.
        brandingLabel.setSize(new Dimension(1, bannerIcon.getIconHeight() + 1));
        brandingLabel.setPreferredSize(new Dimension(1, bannerIcon
                .getIconHeight() + 1));
        getContentPane().add(brandingLabel, BorderLayout.NORTH);

        final String bankId = _branding.getProperty("BANKID");
        final String productName = _branding.getProperty("TOKENCLIENT_NAME");
        final String bankName = _branding.getProperty("BANK_NAME");

        CredentialsPanel.Listener credentialsListnener = new CredentialsPanel.Listener() {
            // Copies the company code, user name and registration access token from the
            // authenticated profile before switching, so the registration step has what it needs
            // when it appears.
            public void onAuthenticate(UserProfile profile) {
                _registrationPanel.setCompanyCode(profile.getCompanyCode());
                _registrationPanel.setUserName(profile.getUserName());
                _registrationPanel.setWikidRegistrationAccessToken(profile
                        .getWikidRegistrationAccessToken());
                showWikidRegistrationPanel();
            }
        };

        /*
         * listener to handle wikid registration completion
         */
        WikidRegistrationPanel.Listener registrationListener = new WikidRegistrationPanel.Listener() {
            public void onComplete() {
                // Hiding fires the componentHidden listener added below, which disposes the frame.
                setVisible(false);
                
                // notifyAll may only be called while holding the frame's monitor, so it wakes any
                // thread that waits on this frame until setup finishes.
                synchronized (TokenClientSetupFrame.this) {
                    TokenClientSetupFrame.this.notifyAll();                    
                }
            }
        };

        /* create center window positionable layout, and add to window */
        _cardLayout = new CardLayout();
        _mainPanel = new JPanel(_cardLayout);
        _mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
        getContentPane().add(_mainPanel, BorderLayout.CENTER);

        _networkPanel = new AutoDetectPanel(this);
        _mainPanel.add(_networkPanel, "Network");

        _credentialsPanel = new CredentialsPanel(this, _channel, _branding,
                clsPrefMgr, bankId, "TOKENCLIENT", credentialsListnener,
                "true".equals(_branding
                        .getProperty("TOKENCLIENT_ACTIVATION_KEY_ENABLE")));
        _credentialsPanel.setClientType(1);
        _credentialsPanel.setExitAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (confirmExit()) {
                    System.exit(0);
                }
            }
        });
        _mainPanel.add(_credentialsPanel, "Credentials");
        
        /* create, position, and display registration interaction screen */
        _registrationPanel = new WikidRegistrationPanel(this,
                                                        registrationListener,
                                                        _wikid,
                                                        _channel,
                                                        _branding,
                                                        bankName,
                                                        productName,
                                                        clsPrefMgr,
                                                        1);

        _registrationPanel.setBankId(bankId);
        _registrationPanel.setExitAction(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (confirmExit()) {
                    System.exit(0);
                }
            }
        });
        _mainPanel.add(_registrationPanel, "Wikid");

        // Any hide, not only the one after registration completes, disposes the frame and releases
        // its native resources.
        addComponentListener(new ComponentAdapter() {
            public void componentHidden(ComponentEvent e) {
                dispose();
            }
        });
    }
}
