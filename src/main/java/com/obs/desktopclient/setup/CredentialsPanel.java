/*
 * Collects a company id, a user id and a password or activation key, then authenticates them in a
 * SwingWorker and passes the resulting profile to a Listener. Both entry modes fill the shared
 * StringBuffer _sbPwd: the password panel is handed it, and in activation-key mode a custom
 * document mirrors each edit into it; login reads only that buffer. login validates the fields,
 * compares the ids with any saved in preferences, then calls the channel's setupUser. The worker's
 * done method shows errors, or runs a forced password change if needed and then calls
 * onAuthenticate.
 */
package com.obs.desktopclient.setup;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.SetupUserRequest;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.event.EventQueue;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.core.preferences.PreferencesManager;
import com.obs.desktopclient.dialog.ChangePasswordFrame;
import com.obs.desktopclient.ui.EnhancedPasswordPanel;
import com.obs.desktopclient.ui.JEncryptedTextField;
import com.obs.desktopclient.ui.WrappingJLabel;
import com.obs.desktopclient.utils.SwingWorker;
import com.obs.utils.Logger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * <p>Setup panel collecting the company id, user id and password (or activation key)
 * and authenticating the user with the server.</p>
 *
 */

public class CredentialsPanel extends javax.swing.JPanel
{
	private Window          _parent;
	private DesktopChannel _channel;
	private BrandingManager _branding;
	/**
	 * May be null; login then skips the saved-id check and the forced password change.
	 */
	private PreferencesManager _PrefMgr;
	    
	private String          _bankId;
	private String          _clientId;
	
	private Listener        _listener;
	/**
	 * Sent with the setup request; it stays 0 unless setClientType is called before login.
	 */
	private int				_clientType;

	private JButton         _loginButton;
	private JButton         _exitButton;
	
	private JLabel			_lblMaskedPwd;
	/**
	 * Holds the secret that login sends. clearUserInput empties it.
	 */
	private StringBuffer 	_sbPwd;
    private JEncryptedTextField _useridField;
	private JEncryptedTextField _compidField;
	private EnhancedPasswordPanel _vkbPanel;
	private JLabel          _instructionsLabel;

	/**
	 * Fixed at construction; selects the entry widget, the label text and the credential type sent
	 * to the server, and turns off the forced password change.
	 */
	private boolean _useActivationKey = false;
	// for non password entry
	private JEncryptedTextField _activationField;

	private static Logger LOG = new Logger(CredentialsPanel.class.getName());


	/** Creates new content panel
	 *
	 * @param parent The panel's parent
	 * @param channel The desktop channel
	 * @param branding The customer branding data
	 * @param listener The event listener
	 */
	public CredentialsPanel(
			Window parent, 
			DesktopChannel channel, 
			BrandingManager branding, 
			PreferencesManager clsPrefMgr, 
			String bankId, 
			String clientId, 
			Listener listener,
			boolean useActivationKey)
	{
		_parent = parent;
		_channel = channel;		
		_bankId = bankId;
		_clientId = clientId;
		_listener = listener;
		_branding = branding;
		_PrefMgr = clsPrefMgr;
		_useActivationKey = useActivationKey;

		// Every field is set first because building the widgets reads _branding, _parent, _PrefMgr
		// and _useActivationKey.
		initComponents();
	}

	public void setStepNumber(int step)
	{
		// Replaces the titled border set in initComponents with one that carries the real step
		// number.
		setBorder(new TitledBorder("Step " + step + " : Authentication"));
	}

	public JButton getDefaultButton()
	{
		return _loginButton;
	}

	public void setFocus()
	{
		_compidField.requestFocus();
	}

	public int getClientType()
	{
		return _clientType;
	}

	public void setClientType(int clientType)
	{
		this._clientType = clientType;
	}
	
	public void setExitText(String text)
	{
		_exitButton.setText(text);
	}
	
	/**
	 * Removes every existing listener first, including the default one that exits the process, so
	 * only the given listener fires.
	 */
	public void setExitAction(ActionListener listener)
	{
		ActionListener[] als = _exitButton.getActionListeners();
		for (int i = 0; i < als.length; i++)
		{
			_exitButton.removeActionListener(als[i]);
		}
		
		_exitButton.addActionListener(listener);
	}
	
	public void setInstructions(String text)
	{
		_instructionsLabel.setText(text);
	}
	

	/**
	 * Runs on the event thread. It disables Next and shows a wait cursor, then does the server
	 * work in a SwingWorker, whose done method restores both in its finally block whatever the
	 * outcome.
	 */
	private void login()
	{
		// quick validation
		if (entriesValid())
		{
			getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			_loginButton.setEnabled(false);

			final String password = _sbPwd.toString();
			// The branding property defaults to true; any other value lower-cases both the typed
			// ids and the saved ids in the English locale, so ACME and acme then compare equal.
			boolean caseSensitive = "true".equalsIgnoreCase(_branding.getProperty("LoginFrame.CaseSensitive", "true"));
			final String companyId = caseSensitive ? _compidField.getText() : _compidField.getText().toLowerCase(Locale.ENGLISH);
			final String userId = caseSensitive ? _useridField.getText() : _useridField.getText().toLowerCase(Locale.ENGLISH);
			
			// check the preferences
			Preferences prefs = _PrefMgr != null ? _PrefMgr.getPreferences() : null;
			String prefsCompany = null;
			String prefsUsername = null;
			if (prefs != null)
			{
				prefsCompany = prefs.getCompanyId();
				prefsUsername = prefs.getUsername();
				if (!caseSensitive)
				{
					if (prefsCompany != null)
						prefsCompany = prefsCompany.toLowerCase(Locale.ENGLISH);
					
					if (prefsUsername != null)
						prefsUsername = prefsUsername.toLowerCase(Locale.ENGLISH);
				}
			}
			
			// Copied into final locals so the anonymous worker can read them.
			final String checkCompany = prefsCompany;
			final String checkUsername = prefsUsername;

			// set up & run the worker
			new SwingWorker()
			{
				// Returns a failure as a DesktopChannelException instead of throwing it, so done
				// can tell it apart from other errors that get() wraps.
				protected Object doInBackground() throws Exception
				{
					try
					{
						// A user id, then a company id, that differs from the one saved in
						// preferences fails without contacting the server, after a 2 second pause,
						// with the code PASSWORD_VALIDATION_ERROR. A null saved value skips that
						// check.
						if (checkUsername != null && !userId.equals(checkUsername))
						{
							// delay before reporting the failure
							try { Thread.sleep(2000); } catch (InterruptedException ex) { }

							// report a validation failure
							return new DesktopChannelException("PASSWORD_VALIDATION_ERROR");
						}

						else if (checkCompany != null && !companyId.equals(checkCompany))
						{
							// delay before reporting the failure
							try { Thread.sleep(2000); } catch (InterruptedException ex) { }

							// report a validation failure
							return new DesktopChannelException("PASSWORD_VALIDATION_ERROR");
						}
						else
							return _channel.setupUser(
									new SetupUserRequest(_bankId, companyId, userId, password, _useActivationKey ? "desktop_activation_key" : "password", _clientId, _channel.getClientIdentification(), _clientType));

					}
					catch (DesktopChannelException ex)
					{
						return ex;
					}
				}

				// Runs on the event thread once doInBackground ends.
				protected void done()
				{
					try
					{
						Object profileResult = get();
						// Rethrows a returned exception so the catch blocks below handle it; a
						// DesktopChannelException reaches the first catch, any other the second.
						if (profileResult instanceof Exception)
							throw (Exception)profileResult;
						
						UserProfile profile = (UserProfile)profileResult;
						
						// A forced change applies only when the client id is not TOKENCLIENT
						// (ignoring case), password mode is in use, the profile demands it and
						// preferences exist.
						if (!"TOKENCLIENT".equalsIgnoreCase(_clientId) && !_useActivationKey && profile.isForcePasswordChange() && _PrefMgr != null)
						{
							if (ChangePasswordFrame.requiresPasswordChange(_PrefMgr.getPreferences(), profile))
							{
								// The loop leaves only when the frame reports it was not
								// cancelled, or when the user confirms cancelling and the process
								// exits; a No answer reopens a fresh frame.
								while (true)
								{
									ChangePasswordFrame frame = new ChangePasswordFrame((Window)_parent, profile.getBankId(), profile.getPrincipalId(), profile.getSessionId(), (DesktopChannel) _channel, (BrandingManager) _branding, (EventQueue) null, (PreferencesManager) _PrefMgr);
									frame.setLocationRelativeTo(CredentialsPanel.this);
									frame.setVisible(true);

									if (!frame.isCancelled())
										break;

									int result = JOptionPane.showConfirmDialog(
										CredentialsPanel.this,
										"Exiting this dialog will cancel the setup process. Are you sure you want to cancel?",
										"Change Password",
										JOptionPane.YES_NO_OPTION);

									if (result == JOptionPane.YES_OPTION)
										System.exit(0);
								}
							}
						}
					
						_listener.onAuthenticate(profile);
					} 
					catch (DesktopChannelException ex)
					{
						LOG.warn("Authentication failure: " + ex.getMessageCode());
						// Message text comes from branding under Error. plus the code, for example
						// Error.PASSWORD_VALIDATION_ERROR.
						String error = _branding.getMessage("Error." + ex.getMessageCode(), null);

						JOptionPane.showMessageDialog(CredentialsPanel.this, error, "Authentication Failure", JOptionPane.ERROR_MESSAGE);
						// A failed authentication clears all input; the other errors below are
						// logged and reported, and leave the input in place.
						clearUserInput();
					}
					catch (Exception ex)
					{
						// Handles errors other than a DesktopChannelException, such as the wrapper
						// get() throws when the worker itself throws.
						LOG.error("Error handling login: " + ex.getMessage(), ex);
						JOptionPane.showMessageDialog(CredentialsPanel.this, "An error occurred during authentication. Please try again.", "Authentication Failure", JOptionPane.ERROR_MESSAGE);
					}
					finally
					{
						getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						_loginButton.setEnabled(true);
					}
				}
			}.execute();
		}

		else JOptionPane.showMessageDialog(
				this,
				"Please ensure you have valid entries for all fields.",
				"Validation Error",
				JOptionPane.ERROR_MESSAGE);
	}


	/**
	 * Empties the shared buffer at once and queues the widget resets on the event thread; the
	 * activation field is cleared even in password mode, where it is not shown.
	 */
	private void clearUserInput()
	{
		_sbPwd.setLength(0);
		SwingUtilities.invokeLater(
			new Runnable()
			{
				public void run()
				{
					_vkbPanel.clearText();
					_compidField.setText("");
					_useridField.setText("");
					_lblMaskedPwd.setText("");
					_activationField.setText("");
				}
			});
	}

	/**
	 * Needs a non-empty user id and company id and a buffer that is not all whitespace. The ids
	 * are not trimmed, so a single space passes, while a password of spaces fails.
	 */
	private boolean entriesValid()
	{
		if (_useridField.getText() == null || _useridField.getText().length() == 0)
		{
			return false;
		}

		else if (_compidField.getText() == null || _compidField.getText().length() == 0)
		{
    		return false;
		}

		else
		{
			String s = _sbPwd.toString();
			if (s.trim().length() == 0)        // blank password
			{
				return false;
			}

			else return true;
		}
	}

	private void initComponents()
	{
		setLayout(new BorderLayout());
		
		setBorder(BorderFactory.createTitledBorder("Step X : Authentication"));

		JPanel topPanel = new JPanel();
		topPanel.setLayout(new BorderLayout());
		topPanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 16, 4));
		add(topPanel, BorderLayout.NORTH);

		_instructionsLabel = new WrappingJLabel(_branding.getMessage("CredentialsPanel.Instructions"));
		_instructionsLabel.setHorizontalAlignment(JLabel.CENTER);
		topPanel.add(_instructionsLabel, BorderLayout.CENTER);

		JLabel compidFieldLabel = new JLabel(_branding.getMessage("CredentialsPanel.CompanyId"));
		_compidField = new JEncryptedTextField();
		_compidField.setColumns(12);
		_compidField.setName("CredentialsCompanyID");

		JLabel useridField = new JLabel(_branding.getMessage("CredentialsPanel.UserId"));
		_useridField = new JEncryptedTextField();
		_useridField.setColumns(12);
		_useridField.setName("CredentialsUserID");
		
		JLabel            pwFieldLabel = new JLabel(_branding.getMessage(_useActivationKey ? "CredentialsPanel.Credentials.ActivationKey" : "CredentialsPanel.Credentials"));
		_lblMaskedPwd  = new JLabel();
		_sbPwd = new StringBuffer(20);

		// Built in both modes but shown only when no activation key is used; it is handed _sbPwd,
		// the buffer login reads the password from.
		_vkbPanel = new EnhancedPasswordPanel(_parent,"AlphaNumericEnglish",_lblMaskedPwd,12, _branding.getMessage("CredentialsPanel.Credentials"), _branding, _PrefMgr, _sbPwd); 

		_activationField = new JEncryptedTextField();
		
		Component pwField;
		if (_useActivationKey)
		{
			// Width comes from branding property ActivationKeyField.Length, default 30 columns; a
			// non-numeric value makes Integer.parseInt throw from the constructor.
			_activationField.setColumns(Integer.parseInt(_branding.getProperty("ActivationKeyField.Length", "30")));
			_activationField.setFont(new Font("Monospaced", Font.BOLD,_activationField.getFont().getSize() + 2));
			_activationField.setName("CredentialsActivationKey");
			// mirror the field's contents into the password buffer
			_activationField.setDocument(new PlainDocument()
			{
				public void insertString(int offs, String str, AttributeSet a) throws BadLocationException
				{
					super.insertString(offs, str, a);
					_sbPwd.insert(offs, str);
				}
		
				public void remove(int offs, int len) throws BadLocationException
				{
					super.remove(offs, len);
					_sbPwd.delete(offs, offs + len);
				}
			});
			pwField = _activationField;
		}
		else
			pwField = _vkbPanel;
		
		JPanel entryPanel = new JPanel();
		entryPanel.setBorder(
				javax.swing.BorderFactory.createCompoundBorder(
						javax.swing.BorderFactory.createTitledBorder(null, "Please enter your credentials", TitledBorder.LEADING, TitledBorder.BELOW_TOP),
						javax.swing.BorderFactory.createEmptyBorder(60, 48, 0, 48) ));

		compidFieldLabel.setHorizontalAlignment(SwingConstants.TRAILING);
		useridField.setHorizontalAlignment(SwingConstants.TRAILING);
		pwFieldLabel.setHorizontalAlignment(SwingConstants.TRAILING);

		GroupLayout entryPanelLayout = new GroupLayout(entryPanel);
		entryPanel.setLayout(entryPanelLayout);
		entryPanelLayout.setHorizontalGroup(
				entryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(entryPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(entryPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
								.addComponent(pwFieldLabel)
								.addComponent(useridField)
								.addComponent(compidFieldLabel))
								.addGap(18, 18, 18)
								.addGroup(entryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(_useridField, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
										.addComponent(_compidField, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)
										.addComponent(pwField, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE))
										.addContainerGap()));
		// Gives the three labels one width so the fields line up in one column.
		entryPanelLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] {compidFieldLabel, pwFieldLabel, useridField});
		entryPanelLayout.setVerticalGroup(
				entryPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(entryPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(entryPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(compidFieldLabel)
								.addComponent(_compidField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addGap(30, 30, 30)
								.addGroup(entryPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
										.addComponent(useridField)
										.addComponent(_useridField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addGap(30, 30, 30)
										.addGroup(entryPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(pwFieldLabel)
												.addComponent(pwField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addContainerGap()));
		add(entryPanel, BorderLayout.CENTER);

		_exitButton = new JButton("Cancel");
		// This default Cancel ends the process; setExitAction can replace it.
		_exitButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				System.exit(0);
			}
		});

		_loginButton = new JButton("Next");
		// Next starts login, which checks the entries before any server call.
		_loginButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent evt)
			{
				login();
			}
		});
    
		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.add(_exitButton);
		buttonPanel.add(new JLabel("                 "));
		buttonPanel.add(_loginButton);
		add(buttonPanel, BorderLayout.SOUTH);
	}

	public interface Listener
	{
		public void onAuthenticate(UserProfile profile);
	}

}
