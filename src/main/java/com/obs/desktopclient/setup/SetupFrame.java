/*
 * Hosts the first-run setup wizard as a CardLayout deck of panels: network detection, an optional
 * credentials step, an optional WiKID registration step and the default download folder step.
 * Control moves forward through public show methods and listener callbacks. The credentials
 * listener authenticates, fetches the bank profile and re-initializes preferences before moving to
 * WiKID. WiKID completion saves interim preferences, installs the principal certificate and
 * changes the database boot password before the folder step. closeAfterPreferencesFinished marks
 * setup as configured, hides the frame (which disposes it) and runs the follow-up Runnable. The
 * _currentStep counter is shared by the show methods so that each panel title carries an
 * increasing step number.
 */
package com.obs.desktopclient.setup;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.data.BankProfile;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.SetupBankRequest;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.core.update.UpdateManager;
import com.obs.desktopclient.ui.PartialLineBorder;
import com.obs.desktopclient.ui.Stylizer;
import com.obs.desktopclient.utils.Environment;
import com.obs.desktopclient.wikid.WikidRegistrationPanel;
import com.obs.utils.EncryptionUtils;
import com.obs.utils.Logger;
import com.wikidsystems.client.wComms;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class SetupFrame extends JFrame implements AutoDetectPanelParent
{
	private Image _applicationIcon;
	private ImageIcon _bannerIcon;
	private JPanel _mainPanel;
	private CredentialsPanel _credentialsPanel;
        private AutoDetectPanel _networkPanel;
	private WikidRegistrationPanel _wikidPanel;
        private PreferencesPanel _prefPanel;

	/**
	 * Source of preferences, channel, branding, certificate, database and preference-manager
	 * services for every step.
	 */
	private DesktopClient _client;
	private CardLayout _cardLayout;
	/**
	 * Set by setProxySettings and persisted in saveDataAndShowPreferencesPanel.
	 */
	private ProxySettings _proxySettings;
	/**
	 * Extracted during authentication; it stays null if the credentials step is not built or if
	 * extraction fails.
	 */
	private X509Certificate _principalCertificate;

	/**
	 * Number the next shown panel will display; the show methods advance it as they go.
	 */
	private int _currentStep;
        /**
         * Run after setup completes; may be null.
         */
        private Runnable _next;

	private static Logger LOG = new Logger(SetupFrame.class.getName());

	public SetupFrame(DesktopClient client, Runnable next)
	{
		_client = client;
		_next = next;

		_currentStep = 1;

		// Both icons are loaded before initComponents because the branding label's height is taken
		// from the banner icon.
		_applicationIcon = new ImageIcon(_client.getBrandingManager().loadImage("resources/tray-online.png")).getImage();

		_bannerIcon = new ImageIcon(_client.getBrandingManager().loadImage("resources/bottom_banner.gif"));

		setIconImage(_applicationIcon);

		setTitle(_client.getPreferences().getFullName());

		try {
			initComponents();

                        // saveDataAndShowPreferencesPanel stores the step number reached, so a
                        // non-negative value means a previous run got past the earlier steps. The
                        // wizard then resumes at the folder step with the same number; a stored 5
                        // shows "Step 5" again.
                        if (_client.getPreferences().getPreferencesSetupStepNum() >= 0) {
                                _currentStep = _client.getPreferences().getPreferencesSetupStepNum();
                                showPreferencesPanel();
                        } else {
                                // Kick off setup process.
                                showNetworkPanel();
                        }
                } catch (Exception e) {
			// Any failure while building the panels is rethrown unchecked, keeping only its
			// message.
			throw new RuntimeException("Unable to determine ID: " + e.getMessage());
		}
	}

	/**
	 * Displays the credentials setup panel.  If the credentials panel is not available,
	 * the Wikid panel is shown instead.
	 */
	public void showCredentialsPanel()
	{
                // The network card is dropped from the deck, so it cannot be shown again in this
                // frame.
                _mainPanel.remove(_networkPanel);

                // The credentials panel exists only when initComponents found the stored
                // connection invalid; otherwise the flow goes straight to WiKID.
                if (_credentialsPanel != null) {
                        _cardLayout.show(_mainPanel, "Credentials");
                        // Post-increment: the panel shows the current number and the counter moves
                        // on; after network step 1, credentials shows 2.
                        _credentialsPanel.setStepNumber(_currentStep++);
                        getRootPane().setDefaultButton(_credentialsPanel.getDefaultButton());

                        _credentialsPanel.setFocus();
                        pack();
                } else {
                        showWikidRegistrationPanel();
                }
	}


        /**
         * Displays the network detection panel.
         */
        public void showNetworkPanel()
        {
                _cardLayout.show(_mainPanel, "Network");
                // A fresh run starts here, so the network step normally gets number 1.
                _networkPanel.setStepNumber(_currentStep++);
                _networkPanel.start();
                getRootPane().setDefaultButton(_networkPanel.getDefaultButton());
        }


	/**
	 * Saves interim preferences with configured false plus the step number, so an interrupted
	 * setup resumes at the folder step. The save, the certificate install and the password change
	 * each sit in their own try, so a failure is logged and the later stages and the folder panel
	 * still run.
	 */
	private void saveDataAndShowPreferencesPanel() {
		try {
                        Preferences preferences = _client.getPreferences();
                        preferences.setProperty("configured", Boolean.FALSE);
                        preferences.setProperty("preferences_setup_step_num", Integer.valueOf(_currentStep));
                        preferences.setProperty("defaultsavedirectory", _prefPanel.getDefaultSaveDirectory());
                        preferences.setProperty("reconnectdropedsession", Boolean.TRUE);
                        preferences.setProperty("proxysettings", _proxySettings);
                        // Reverses the setAllowSave(false) made in the credentials listener before
                        // the save.
                        _client.getPreferencesManager().setAllowSave(true);
                        _client.getPreferencesManager().save();
                } catch (Exception e) {
                        LOG.error("Error saving preferences: " + e.getMessage(), e);
                }

                try {
                        _client.getCertificateManager().installPrincipalCertificate(_principalCertificate);
                } catch (Exception e) {
                        LOG.error("Error installing principal certificate: " + e.getMessage(), e);
                }

                try {
                        // Runs after the principal certificate install and uses that certificate
                        // together with the protocol certificate.
                        _client.getDatabaseManager().changeBootPassword(_client.getCertificateManager().getProtocolCertificate(), _principalCertificate);
                } catch (Exception ex) {
                        LOG.error("Error changing database password: " + ex.getMessage(), ex);
                }

                showPreferencesPanel();
	}


	private void showPreferencesPanel()
	{
                // Secure-browser-only setups skip the folder step and complete setup at once.
                if (!_client.getPreferences().isSecureBrowserOnly()) {
                        _cardLayout.show(_mainPanel, "Preferences");
                        _prefPanel.setStepNumber(_currentStep++);
                        getRootPane().setDefaultButton(_prefPanel.getDefaultButton());

                        pack();
                } else {
                        closeAfterPreferencesFinished();
                }
	}

	/**
	 * Displays the Wikid registration panel.  If Wikid is not enabled, the preferences setup panel is shown instead.
	 */
	public void showWikidRegistrationPanel()
	{
		// With WiKID disabled, registration is skipped and the flow goes straight to saving and
		// the folder step.
		if (_client.getPreferences().isWikidEnabled()) {
                        // Set calculated registration info so that it is not calculated by panel.
                        _wikidPanel.setBankId(_client.getPreferences().getBankId());
                        _wikidPanel.setCompanyCode(_client.getPreferences().getCompanyId());
                        _wikidPanel.setUserName(_client.getPreferences().getUsername());

                        // Prepare panel.
                        _wikidPanel.setStepNumber(_currentStep);
                        // The counter advances by two, so if WiKID is step 3 the folder step
                        // becomes step 5.
                        _currentStep += 2;

                        // The minimum size comes from branding properties, with extra height on
                        // Linux or macOS; a missing or non-numeric property makes parseInt throw.
                        int width = Integer.parseInt(_client.getBrandingManager().getProperty("SetupFrame.Width"));
                        int height = Integer.parseInt(_client.getBrandingManager().getProperty("SetupFrame.Height"));
                        if (Environment.isLinux()) {
                                height += Integer.parseInt(_client.getBrandingManager().getProperty("SetupFrame.WikidLinuxHeightOffset"));
                        } else if (Environment.isApple()) {
                                height += Integer.parseInt(_client.getBrandingManager().getProperty("SetupFrame.WikidMacHeightOffset"));
                        }
                        setMinimumSize(new Dimension(width, height));

                        _cardLayout.show(_mainPanel, "Wikid");
                        pack();
		} else {
                        saveDataAndShowPreferencesPanel();
		}
	}

	/**
	 * Marks setup complete and stores the chosen folder. A save failure is only logged; the frame
	 * still hides and the follow-up still runs.
	 */
	public void closeAfterPreferencesFinished() {
		try {
                        Preferences preferences = _client.getPreferences();
                        preferences.setProperty("configured", Boolean.TRUE);
                        preferences.setProperty("defaultsavedirectory", _prefPanel.getDefaultSaveDirectory());
                        _client.getPreferencesManager().save();
		} catch (Exception e) {
			LOG.error("Error saving preferences: " + e.getMessage(), e);
		}

		// Hiding fires the componentHidden listener added in initComponents, which disposes the
		// frame.
		setVisible(false);

                if (_next != null) _next.run();
	}


	public DesktopClient getDesktopClient()
	{
		return _client;
	}

	/**
	 * True only for an explicit Yes; No or closing the dialog returns false.
	 */
	public boolean confirmExit()
	{
		return JOptionPane.showConfirmDialog(this, _client.getBrandingManager().getMessage("SetupFrame.ExitConfirmText"), _client.getBrandingManager().getMessage("SetupFrame.ExitConfirmTitle"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
	}

	public JFrame getDialogParent()
	{
		return this;
	}

	public DesktopChannel getChannel()
	{
		return _client.getChannel();
	}

	public Preferences getPreferences()
	{
		return _client.getPreferences();
	}

	public BrandingManager getBrandingManager()
	{
		return _client.getBrandingManager();
	}


	/**
	 * Spreads the proxy to the channel, the WiKID panel and the static wComms.proxy. The null
	 * check covers calls made before initComponents creates the WiKID panel, which is built after
	 * the network panel.
	 */
	public void setProxySettings(ProxySettings proxySettings)
	{
                _proxySettings = proxySettings;
                _client.getChannel().setProxySettings(proxySettings);

                if (_wikidPanel != null) {
                        _wikidPanel.setProxySettings(proxySettings);
                }

                wComms.proxy = proxySettings;
        }


	private void initComponents() throws Exception
	{
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent evt)
			{
				LOG.info("Window Closing");
				if (confirmExit()) {
					System.exit(0);
				}
			}
		});

                // Closing is left to the windowClosing listener above, which exits only after
                // confirmation.
                setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		JPanel mainPanel = new JPanel();
		mainPanel.add(new JLabel("Setup Progress"));

		JLabel brandingLabel = new JLabel();
		brandingLabel.setToolTipText("");
		brandingLabel.setIcon(_bannerIcon);
		brandingLabel.setOpaque(true);
		brandingLabel.setBackground(Color.white);
		Stylizer.stylize(_client.getBrandingManager(), brandingLabel, "BrandingPanel.Label");
		brandingLabel.setBorder(new PartialLineBorder(getBackground().darker(), 0, 0, 1, 0));
		// The height is the icon height plus one to make room for the one-pixel bottom line of the
		// PartialLineBorder; the width of 1 is irrelevant because the NORTH region stretches it.
		brandingLabel.setSize(new Dimension(1, _bannerIcon.getIconHeight() + 1));
		brandingLabel.setPreferredSize(new Dimension(1, _bannerIcon.getIconHeight() + 1));
		getContentPane().add(brandingLabel, BorderLayout.NORTH);


		_cardLayout = new CardLayout();
		_mainPanel = new JPanel(_cardLayout);
		_mainPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		getContentPane().add(_mainPanel, BorderLayout.CENTER);


                // The credentials card is built only when the stored connection is not valid.
                boolean needsAuthenticate = !_client.getPreferences().isValidConnection();

                _networkPanel = new AutoDetectPanel(this);
		_mainPanel.add(_networkPanel, "Network");

                if (needsAuthenticate) {
                        // One client id is generated here and used by both the credentials panel
                        // and the clientid preference written after authentication.
                        String clientId = Environment.generateClientIdentifier();

                        CredentialsPanel.Listener listener = new CredentialsPanel.Listener()
                        {
                                @Override
                                public void onAuthenticate(UserProfile profile)
                                {
                                        // This stays null if certificate extraction fails, in
                                        // which case the preferences are initialized with a null
                                        // key.
                                        byte[] encryptionKey = null;
                                        CertificateManager cm = _client.getCertificateManager();

                                        try {
                                                _principalCertificate = CertificateManager.extractCertificate(new ByteArrayInputStream(profile.getCertificate()));
                                                cm.setPrincipalCertificate(_principalCertificate);
                                                encryptionKey = EncryptionUtils.getEncryptionKeyFromCertificate(_principalCertificate);
                                                _client.getChannel().setAuthenticationEncryptionKey(encryptionKey);
                                        } catch (Exception ex) {
                                                LOG.error("Error saving principal certificate: " + ex.getMessage(), ex);
                                        }

                                        BankProfile bankProfile = null;

                                        try {
                                                LOG.info("Installed bank profile");
                                                // The returned profile may be null after a logged
                                                // failure; it is still stored, but the application
                                                // name and marketing URL are set only when it is
                                                // non-null.
                                                bankProfile = _client.getChannel().setup(new SetupBankRequest(_client.getPreferences().getBankId(), UpdateManager.getVersion(), profile.getPrincipalId()));
                                        } catch (DesktopChannelException e) {
                                                LOG.error("Error downloading bank profile: " + e.getMessageCode(), e);
                                        } catch (IOException e) {
                                                LOG.error("Error determining desktop version: " + e.getMessage(), e);
                                        }

                                        boolean secureBrowserOnly = false;

                                        try {
                                                FilePreferencesManager m = _client.getPreferencesManager();

                                                // Saving is disabled while preferences are
                                                // re-initialized with the certificate-derived key;
                                                // saveDataAndShowPreferencesPanel re-enables it.
                                                _client.getPreferencesManager().setAllowSave(false);

                                                m.initialize(encryptionKey, null);

                                                Preferences p = m.getPreferences();

                                                // Read from the freshly initialized preferences; it
                                                // stays false if initialization throws.
                                                secureBrowserOnly = p.isSecureBrowserOnly();

                                                p.setProperty("clientid", clientId);
                                                p.setProperty("clientidlegacy", false);
                                                p.setProperty("companyid", profile.getCompanyCode());
                                                p.setProperty("username", profile.getUserName());
                                                p.setProperty("authorization_type", profile.getAuthorizationType());
                                                p.setProperty("secure_browser_authorization_type", profile.getSecureBrowserAuthorizationType());
                                                p.setProperty("bankProfile", bankProfile);

                                                if (bankProfile != null) {
                                                        p.setProperty("initial_application_name", bankProfile.getBankName() + " " + bankProfile.getProductName());

                                                        _client.setMarketingURL(bankProfile.getMarketingURL(), bankProfile.getMarketingURLCertificateHashes());
                                                }
                                        } catch (Exception ex) {
                                                LOG.error("Error saving preferences: " + ex.getMessage(), ex);
                                        }

                                        _client.getChannel().addClientIdentification("isSecureBrowserOnly", String.valueOf(secureBrowserOnly));

                                        if (secureBrowserOnly) {
                                                // Load branding properties for secure browser.

                                                _client.getBrandingManager().loadProperties("default_mbrowser_branding.properties");
                                                _client.getBrandingManager().loadProperties("mbrowser_branding.properties");
                                        }

                                        // _wikidPanel is assigned later in initComponents, but
                                        // this listener runs only after the user authenticates, so
                                        // the panel exists by then.
                                        _wikidPanel.setWikidRegistrationAccessToken(profile.getWikidRegistrationAccessToken());

                                        SetupFrame.this.showWikidRegistrationPanel();
                                }
                        };

                        _credentialsPanel = new CredentialsPanel(this, _client.getChannel(), _client.getBrandingManager(), _client.getPreferencesManager(), _client.getPreferences().getBankId(), clientId, listener, _client.getPreferences().isActivationKeyEnabled());
                        _credentialsPanel.setClientType(_client.getPreferences().isSecureBrowserOnly() ? 2 : 0);
                        _credentialsPanel.setExitAction(new ActionListener()
                        {
                                public void actionPerformed(ActionEvent e) {
                                        if (confirmExit()) {
                                                System.exit(0);
                                        }
                                }
                        });

                        _mainPanel.add(_credentialsPanel, "Credentials");
                }


		// WiKID completion leads to the save-and-folder stage.
		WikidRegistrationPanel.Listener listener = new WikidRegistrationPanel.Listener()
		{
			public void onComplete()
			{
				saveDataAndShowPreferencesPanel();
			}
		};

		_wikidPanel = new WikidRegistrationPanel(this, listener, _client.getWikidManager(), _client.getChannel(), _client.getBrandingManager(), _client.getPreferences().getBankName(), _client.getPreferences().getProductName(), _client.getPreferencesManager(), _client.getPreferences().isSecureBrowserOnly() ? 2 : 0);
		_mainPanel.add(_wikidPanel, "Wikid");
                _wikidPanel.setExitAction(new ActionListener()
                {
                        public void actionPerformed(ActionEvent e) {
                                if (confirmExit()) {
                                        System.exit(0);
                                }
                        }
                });


		_prefPanel = new PreferencesPanel(this);
		_mainPanel.add(_prefPanel, "Preferences");

		// Base minimum size from branding properties; parseInt throws if either is missing or not
		// a number.
		String width = _client.getBrandingManager().getProperty("SetupFrame.Width");
                String height = _client.getBrandingManager().getProperty("SetupFrame.Height");
		setMinimumSize(new Dimension(Integer.parseInt(width), Integer.parseInt(height)));
                // A null reference centers the frame on the screen.
                setLocationRelativeTo(null);

                // Disposal is tied to hiding, so closeAfterPreferencesFinished releases the frame
                // through setVisible(false).
                addComponentListener(new ComponentAdapter()
                {
                        @Override
                        public void componentHidden(ComponentEvent e)
                        {
                                dispose();
                        }
                });
	}
}
