/*
 * Starts the standalone token client and shows its main window. `main` does the start-up in a
 * fixed order. It checks the Java version and sets the look and feel, then loads branding and
 * installer properties. It derives the encryption key, installs certificates and configures the
 * HTTP desktop channel. Only then does it decide between first-time setup and loading saved
 * preferences. The constructor builds the window around a `GeneratePasscodePanel`. Proxy changes
 * made in that window are written to three places: the preferences file, the channel, and the
 * static `wComms.proxy` field that `main` also sets.
 */
package com.obs.desktopclient.tokenclient;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.http.HttpDesktopChannel;
import com.obs.channels.desktop.http.ProxySettings;
import com.obs.desktopclient.core.CertificateManager;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.branding.ZipBrandingManager;
import com.obs.desktopclient.core.preferences.FilePreferencesManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.core.preferences.PreferencesManager;
import com.obs.desktopclient.proxy.ProxyDialog;
import com.obs.desktopclient.ui.PartialLineBorder;
import com.obs.desktopclient.utils.Environment;
import com.obs.desktopclient.wikid.GeneratePasscodePanel;
import com.obs.desktopclient.wikid.TokenClientSetupFrame;
import com.obs.desktopclient.wikid.WiKIDManager;
import com.obs.desktopclient.wikid.WiKIDStandaloneTokenEnvironment;
import com.obs.utils.DigestUtils;
import com.obs.utils.EasyX509TrustManager;
import com.obs.utils.EncryptionUtils;
import com.obs.utils.Logger;
import com.wikidsystems.client.wComms;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

import org.apache.log4j.PropertyConfigurator;

@SuppressWarnings("serial")
public class TokenClient extends JFrame
{
	private static Logger LOG = new Logger(TokenClient.class.getName());

	/** Creates a new instance of TokenClient */
	public TokenClient(final WiKIDManager wikid,
			final BrandingManager branding, final DesktopChannel channel,
			final PreferencesManager prefs)
	{
		// The window title, icon and banner come from the branding archive, so every visible name
		// here is set by branding properties rather than code.
		super(branding.getProperty("TOKENCLIENT_NAME"));
		this.setIconImage(new ImageIcon(branding
				.loadImage("resources/tray-online.png")).getImage());

		JLabel brandingLabel = new JLabel();
		brandingLabel.setHorizontalTextPosition(SwingConstants.LEFT);
		brandingLabel.setBorder(new PartialLineBorder(getBackground()
				.darker(), 0, 0, 1, 0));
		this.setBackground(Color.white);
		brandingLabel.setIcon(new ImageIcon(branding
				.loadImage("resources/bottom_banner.gif")));
		this.getContentPane().add(brandingLabel, BorderLayout.NORTH);

		final GeneratePasscodePanel passcodePanel = new GeneratePasscodePanel(
				this, branding, wikid, null, branding.getProperty("SERVER_URL"));

		this.getRootPane().setDefaultButton(passcodePanel.getDefaultButton());
		// Added without a constraint, so BorderLayout puts the passcode panel in CENTER, between
		// the banner (NORTH) and the buttons (SOUTH).
		getContentPane().add(passcodePanel);

		JPanel buttonPanel = new JPanel();
		buttonPanel.setOpaque(true);

		JButton copyButton = new JButton("Copy");
		copyButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Copies whatever `getPasscode` returns at click time; the same `StringSelection`
				// serves as both contents and clipboard owner.
				StringSelection code = new StringSelection(passcodePanel
						.getPasscode());
				Toolkit.getDefaultToolkit().getSystemClipboard().setContents(
						code, code);
			}
		});
		buttonPanel.add(copyButton);

		JButton proxySettingsButton = new JButton("Proxy Configuration");
		proxySettingsButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				ProxyDialog dialog = new ProxyDialog(TokenClient.this,
						branding, channel, prefs.getPreferences()
								.getProxySettings());
				dialog.setLocationRelativeTo(TokenClient.this);
				dialog.setVisible(true);
				// `isSaved` is read only after `setVisible(true)` returns; cancelling leaves all
				// proxy settings unchanged.
				if (dialog.isSaved())
				{
					// Set the proxy settings in the configuration and the wikid
					// channel
					try
					{
						ProxySettings proxySettings = dialog
								.getProxySettings();
						prefs.getPreferences().setProperty(
								"proxysettings",
								proxySettings);
						// Saving comes before the channel and `wComms` updates, so an
						// `IOException` here skips both and the running connections keep their old
						// proxy.
						prefs.save();
						channel.setProxySettings(proxySettings);

						// To get the proxy settings to wComms as well
						// we'll
						// need to update them here also
						wComms.proxy = proxySettings;
					}
					catch (IOException ex)
					{
						LOG
								.error("Error saving proxy settings: "
										+ ex.getMessage(), ex);
					}
				}
			}
		});
		buttonPanel.add(proxySettingsButton);

		JButton closeButton = new JButton("Close");
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Ends the whole JVM, just as `EXIT_ON_CLOSE` does for the window's close box.
				System.exit(0);
			}
		});
		buttonPanel.add(closeButton);

		this.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setResizable(false);

		String width = branding.getProperty("TokenClient.Width");
		String height = branding.getProperty("TokenClient.Height");
		// Width and height must be numeric branding properties; a missing or non-numeric value
		// throws `NumberFormatException`, which reaches `main`'s outer catch and is logged as
		// fatal.
		this.setSize(Integer.parseInt(width), Integer.parseInt(height));
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}

	/**
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args)
	{
		try
		{
			LOG.info("Starting token client");
			int javaVersion = Environment.getJavaVersion();
			// Any reported version below 15000 shows the error dialog and exits with status 1
			// before anything else is loaded.
			if (javaVersion < 15000)
			{
				JOptionPane
						.showMessageDialog(
								new JFrame(),
								"Java version 5.0 or greater is required to run this application!",
								"Token Client", JOptionPane.ERROR_MESSAGE);
				System.exit(1);
			}

			if (!Environment.isLinux())
			{
				try
				{
					// A failure to set the system look and feel is ignored and the default Swing
					// look is kept; Linux always keeps the default.
					UIManager.setLookAndFeel(UIManager
							.getSystemLookAndFeelClassName());
				}
				catch (Exception e)
				{
				}
			}

			// Limits the protocols that HTTPS connections may negotiate, and is set before any
			// channel is created.
			System.setProperty("https.protocols", "TLSv1,TLSv1.1,TLSv1.2");

			// The path is relative to the working directory, so the client must be started from
			// its install folder.
			File brandingFile = new File("lib/BRANDING.zip");
			ZipBrandingManager branding = new ZipBrandingManager(brandingFile);
			branding.initialize();
			branding.loadProperties("installer.properties");

			InputStream installpropStream = null;
			try
			{
				System.setProperty("com.jacob.autogc", "true");
				installpropStream = new ByteArrayInputStream(branding
						.loadResource("installer.properties"));
				// Merges `installer.properties` into the system properties, after which log4j is
				// configured from the classpath; any failure here is only printed and start-up
				// continues.
				System.getProperties().load(installpropStream);
				PropertyConfigurator.configure(TokenClient.class
						.getClassLoader().getResource("log4j.properties"));
			}
			catch (Exception e)
			{
				System.err.println(e.getMessage());
				e.printStackTrace();
			}
			finally
			{
				if (installpropStream != null)
				{
					try
					{
						installpropStream.close();
					}
					catch (Exception e)
					{
					}
				}
			}

			byte[] encryptionKey = null;

			try
			{
				// The key comes from the protocol certificate and is later given both to the
				// channel and to the preferences manager, so the stored preferences depend on that
				// certificate.
				encryptionKey = EncryptionUtils
						.getEncryptionKeyFromCertificate(CertificateManager
								.extractProtocolCertificate());
			}
			catch (CertificateEncodingException ex)
			{
				LOG.fatal("Error generating encryption key, exiting! "
						+ ex.getMessage(), ex);
				System.exit(1);
			}

			if ("true".equalsIgnoreCase(branding
					.getProperty("ALLOW_SELF_SIGNED_CERT")))
			{
				LOG.info("Installing SSL Certificate");
				try
				{
					// The keystore file is named after `SHORT_TOKENCLIENT_NAME` with ".ks" and
					// placed in the working directory; certificates are installed only when
					// `SSL_CERTIFICATE` is non-blank Base64, and errors are logged without
					// stopping start-up.
					CertificateManager certificateManager = new CertificateManager(
							false);
					certificateManager.setDirectory(new File("."));
					certificateManager.setFileName(branding
							.getProperty("SHORT_TOKENCLIENT_NAME") + ".ks");

					String sslCertificate = branding
							.getProperty("SSL_CERTIFICATE");
					if (sslCertificate != null
							&& sslCertificate.trim().length() > 0)
					{
						byte[] decodedKeystore = DigestUtils
								.decodeBase64(sslCertificate);
						certificateManager
								.installCertificates(CertificateManager
										.extractSSLCertificates(new ByteArrayInputStream(
												decodedKeystore)));
					}

					certificateManager.initialize();
				}
				catch (Exception ex)
				{
					LOG.error("Error installing website certificates: "
							+ ex.getMessage(), ex);
				}
			}

			final com.obs.channels.desktop.http.HttpDesktopChannel channel = new HttpDesktopChannel(
					false);
			channel.setConnectEncryptionKey(encryptionKey);
			// The channel URL is `SERVER_URL` plus "/desktopchannel"; the passcode panel receives
			// the bare `SERVER_URL`.
			channel.setUrl(branding.getProperty("SERVER_URL")
					+ "/desktopchannel");

			/* Check if server use SSL with self-signed certificate. */
			String serverAddress = channel.getServerAddress();
			// Only servers whose address matches this pattern get the custom TLS context, and it
			// is shared with `wComms` through its static field so both connection paths behave the
			// same.
			if (serverAddress.matches(".+\\.cc\\.tokenhost\\.example/desktopchannel"))
			{
				LOG.info("Use Easy SSL context");
				final TrustManager[] easyTrustManager = new TrustManager[]
				{ new EasyX509TrustManager(null) };
				SSLContext sslContext = SSLContext.getInstance("TLS");
				sslContext.init(null, easyTrustManager, null);
				channel.setSslContext(sslContext);
				wComms.sslContext = sslContext;
			}

			LOG.info("Properties: " + branding.getProperties());
			final FilePreferencesManager manager = new FilePreferencesManager(
					false);
			manager.setConfigurationDirectory(new File("."));

			WiKIDStandaloneTokenEnvironment env = new WiKIDStandaloneTokenEnvironment(
					branding);
			final WiKIDManager wikid = new WiKIDManager(env);

			boolean isRegistered = wikid.isWikidRegistered();

			// Unregistered means first run. It starts with the proxy turned off, then wipes and
			// re-creates the preferences with default values before the setup frame opens.
			if (!isRegistered)
			{
				ProxySettings proxySettings = new ProxySettings();
				proxySettings.setProxyEnabled(false);
				wComms.proxy = proxySettings;
				channel.setProxySettings(proxySettings);

				// `reset` must come before `initialize` so the new preferences are written under
				// the current encryption key.
				manager.reset();
				manager.initialize(encryptionKey, null);

				final Preferences prefs = manager.getPreferences();
				prefs.setProperty("bankid", branding
						.getProperty("BANKID"));
				prefs.setProperty("secure_browser_only",
						false);
				prefs.setProperty("activation_key_enable", false);
				prefs.setProperty("proxysettings",
						proxySettings);
				manager.save();

				// we have to do the setup
				TokenClientSetupFrame setupFrame = new TokenClientSetupFrame(
						channel, wikid, branding, manager);

				setupFrame.setLocationRelativeTo(null);
				setupFrame.setVisible(true);

				// Blocks the main thread on the setup frame's monitor until some thread calls
				// `notify` on that frame; an interrupt only logs a warning and start-up goes on.
				synchronized (setupFrame)
				{
					try
					{
						setupFrame.wait();
					}
					catch (InterruptedException e)
					{
						LOG.warn("Interrupted waiting for setup: "
								+ e.getMessage(), e);
					}
				}

				// Saves a second time so that any changes the setup frame made to `manager` are
				// stored.
				manager.save();
			}
			else
			{
				manager.initialize(encryptionKey, null);
				// For a registered token the saved proxy settings are applied to both `wComms` and
				// the channel, matching what the proxy dialog does later.
				wComms.proxy = manager.getPreferences().getProxySettings();
				channel.setProxySettings(wComms.proxy);
			}

			new TokenClient(wikid, branding, channel,
					manager);
		}
		catch (Exception ex)
		{
			// Start-up failures are only logged; the JVM is not exited here, so windows already on
			// screen stay open.
			LOG.fatal("Error starting token client: " + ex.getMessage(), ex);
		}
	}
}
