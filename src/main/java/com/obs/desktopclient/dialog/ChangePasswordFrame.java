/*
 * Shows a modal dialog where the user types the old password once and the new password twice, each
 * through an EnhancedPasswordPanel that is handed a StringBuffer as its target. Pressing the save
 * button runs changePassword, which copies the three buffers, clears all input, checks the values
 * and then sends a ChangePasswordRequest through the DesktopChannel on a SwingWorker. Outcome
 * messages are shown in one shared label, always updated through SwingUtilities.invokeLater.
 * _isCancelled is the state callers read after the dialog hides: cancel, Esc and window closing
 * set it, and a successful change resets it to false.
 */
package com.obs.desktopclient.dialog;

import com.obs.channels.desktop.client.DesktopChannel;
import com.obs.channels.desktop.data.ChangePasswordRequest;
import com.obs.channels.desktop.data.DesktopChannelException;
import com.obs.channels.desktop.data.UserProfile;
import com.obs.desktopclient.core.audit.AuditEvent;
import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.event.EventQueue;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.core.preferences.PreferencesManager;
import com.obs.desktopclient.ui.BaseDialog;
import com.obs.desktopclient.ui.EnhancedPasswordPanel;
import com.obs.desktopclient.utils.SwingWorker;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class ChangePasswordFrame extends BaseDialog 
{
	/**
	 * Single status line shared by progress, error and match messages; its colour is set on each
	 * update (black, red or green).
	 */
	private JLabel _lblException;
	/**
	 * Target buffer handed to the old-password panel; changePassword reads the typed text from
	 * here, not from the panel.
	 */
	private StringBuffer _sbPWDOld;
	private StringBuffer _sbPWDNew;
	private StringBuffer _sbPWDNewVerify;
	private JLabel _lblDummyDisplayOfPWDOld;
	private JLabel _lblDummyDisplayOfPWDNew;
	private JLabel _lblDummyDisplayOfPWDNewVerify;
	private EnhancedPasswordPanel _pnlVKBDSetOldPWDInput;
	private EnhancedPasswordPanel _pnlVKBDSetNewPWDInput;
	private EnhancedPasswordPanel _pnlVKBDSetNewPWDVerify;
	
	private String _bankId;
	private String _principalId;
	private String _sessionId;
	private DesktopChannel _channel;
	private BrandingManager _branding;
	private EventQueue _queue;
	
	/**
	 * True unless the authorization type for the active mode equals "wikid", ignoring case. The
	 * secure-browser type is checked when prefs say secure-browser-only, otherwise the regular
	 * type; for example, secure-browser-only with a secure-browser type of "WIKID" gives false.
	 */
	public static boolean requiresPasswordChange(Preferences prefs, UserProfile profile) {
		boolean isSecureBrowserOnly = prefs.isSecureBrowserOnly();
		return (isSecureBrowserOnly && !"wikid".equalsIgnoreCase(profile.getSecureBrowserAuthorizationType()) || 
				!isSecureBrowserOnly && !"wikid".equalsIgnoreCase(profile.getAuthorizationType()));
	}
	
	private boolean _isCancelled = false;

	/**
	 * Both constructors store the same collaborators and then call init, so every field init and
	 * the listeners use is set before the UI is built.
	 */
	public ChangePasswordFrame(java.awt.Window parent, String bankId, String principalId, String sessionId, DesktopChannel channel, BrandingManager branding, EventQueue queue, PreferencesManager clsPrefMgr)
	{
		super(parent, null, branding, true);
		_bankId=bankId;
		_principalId=principalId;
		_sessionId=sessionId;
		_channel=channel;
		_branding=branding;
		_queue=queue;
		init(parent, clsPrefMgr);
	}
	
	public ChangePasswordFrame(JDialog parent, String bankId, String principalId, String sessionId, DesktopChannel channel, BrandingManager branding, EventQueue queue, PreferencesManager clsPrefMgr)
	{
		super(parent, null, branding, true);
		_bankId=bankId;
		_principalId=principalId;
		_sessionId=sessionId;
		_channel=channel;
		_branding=branding;
		_queue=queue;
		init(parent, clsPrefMgr);
	}	
	
	private void init(final java.awt.Window winParent, PreferencesManager clsPrefMgr)
	{
		try 
		{			
			setTitle("Change Password");
			addHeader("Change password");
			
			final JLabel lblOldPWDSection = new JLabel("Old Password");
			final JLabel lblNewPWDSection = new JLabel("New Password");
			
			final JLabel lblOldPWDInput = new JLabel("Please enter your old password");
			final JLabel lblNewPWDInput = new JLabel("Please enter your new password");
			final JLabel lblNewPWDVerify = new JLabel("Please re-enter your new password");
			
			_lblDummyDisplayOfPWDOld = new JLabel();
			_lblDummyDisplayOfPWDNew = new JLabel();
			_lblDummyDisplayOfPWDNewVerify = new JLabel();
			_lblException = new JLabel();
			
			final JButton btnSave = new JButton("Change Password");
			final JButton btnCancel = new JButton("Cancel");
			
			// Each buffer starts with capacity 50 and is reused across attempts; clearUserInput
			// empties it with setLength(0).
			_sbPWDOld =  new StringBuffer(50);
			_sbPWDNew =  new StringBuffer(50);
			_sbPWDNewVerify =  new StringBuffer(50);
			
			_pnlVKBDSetOldPWDInput = createVKBDSet(winParent, "Please enter your old password", _lblDummyDisplayOfPWDOld, clsPrefMgr, _sbPWDOld);
			// Clears the listener that createVKBDSet just attached, so finishing old-password
			// entry does not run the new-password match check.
			_pnlVKBDSetOldPWDInput.setListener(null);
			
			_pnlVKBDSetNewPWDInput = createVKBDSet(winParent, "Please enter your new password", _lblDummyDisplayOfPWDNew, clsPrefMgr, _sbPWDNew);
			_pnlVKBDSetNewPWDVerify = createVKBDSet(winParent, "Please re-enter your new password", _lblDummyDisplayOfPWDNewVerify, clsPrefMgr, _sbPWDNewVerify);
			
			final JPanel content = new JPanel();
			content.setLayout(null);
		
			setComponent(content);		
				
			// Layout is absolute (null layout), so sizes come from preferred sizes. The widest
			// prompt label sets the panel column: with a label width of 200, panels start at x=250
			// and the dialog width becomes 250 + panel width + 25.
			final int nCompHeight = _pnlVKBDSetNewPWDInput.getPreferredSize().height;
			final int nPnlWidth = _pnlVKBDSetNewPWDInput.getPreferredSize().width;
			final int nLblWidth = lblNewPWDVerify.getPreferredSize().width;
				
			final int nPnlXpos = 50 + nLblWidth;
			
			lblOldPWDSection.setBounds(25, 20, nLblWidth, nCompHeight);
			
			lblOldPWDInput.setBounds(45, 46, nLblWidth, nCompHeight);
			_pnlVKBDSetOldPWDInput.setBounds(nPnlXpos, 46, nPnlWidth, nCompHeight);	
			
			lblNewPWDSection.setBounds(25, 80, nLblWidth, nCompHeight);
			
			lblNewPWDInput.setBounds(45, 110, nLblWidth, nCompHeight);
			_pnlVKBDSetNewPWDInput.setBounds(nPnlXpos, 110, nPnlWidth, nCompHeight);
			
			lblNewPWDVerify.setBounds(45, 145, nLblWidth, nCompHeight);						
			_pnlVKBDSetNewPWDVerify.setBounds(nPnlXpos, 145, nPnlWidth, nCompHeight);
			
			final int nThisWidth = _pnlVKBDSetNewPWDVerify.getBounds().x + _pnlVKBDSetNewPWDVerify.getBounds().width + 25;
			
			setSize(nThisWidth, 330);
			
			content.add(lblOldPWDSection);
			
			content.add(lblOldPWDInput);
			
			content.add(lblNewPWDSection);
			
			content.add(lblNewPWDInput);
			content.add(lblNewPWDVerify);
				
			content.add(_pnlVKBDSetOldPWDInput);
			content.add(_pnlVKBDSetNewPWDInput);
			content.add(_pnlVKBDSetNewPWDVerify);
			
			btnSave.setBounds(217,202,158,26);
			content.add(btnSave);
			// Makes Enter in the dialog trigger the same changePassword path as clicking the
			// button.
			getRootPane().setDefaultButton(btnSave);
			btnSave.addActionListener(new ActionListener() 
			{
	
				public void actionPerformed(ActionEvent evt) 
				{
					changePassword();
				}
			});
			
			btnCancel.setBounds(110,202,95,26);
			content.add(btnCancel);
			btnCancel.addActionListener(new ActionListener() 
			{
	
				public void actionPerformed(ActionEvent evt) 
				{
					_isCancelled =true;
					setVisible(false);
				}
			});
			
			_lblException.setForeground(new Color(0, 0, 0));
			_lblException.setFont(_lblException.getFont().deriveFont(Font.BOLD));
			_lblException.setBounds(new Rectangle(129, 16, 272, 29));
			
			content.add(_lblException);
						
			setResizable(false);
	
			// Closing from the title bar counts as a cancel, like the Cancel button and Esc.
			addWindowListener(new WindowAdapter() 
			{
	
				public void windowClosing(WindowEvent e) 
				{
					_isCancelled =true;
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Esc hook from BaseDialog; marks the dialog cancelled before hiding it, so isCancelled
	 * reports true.
	 */
	protected void processReqEsc()
	{
		_isCancelled = true;
		setVisible(false);
	}

	public boolean isCancelled()
	{
		return _isCancelled;
	}

	private void changePassword()
	{
		// Text is copied out before clearUserInput empties the buffers. Every attempt, including a
		// rejected one, therefore requires all three values to be typed again.
		final String strPWDOld = _sbPWDOld.toString();
		final String strPWDNew = _sbPWDNew.toString();
		final String strPWDNewVerify = _sbPWDNewVerify.toString();
		
		clearUserInput();
		
		// Whitespace-only input counts as empty, so "   " fails with the all-fields message.
		if((strPWDOld==null || strPWDOld.trim().length()==0) ||
			(strPWDNew==null || strPWDNew.trim().length()==0) ||
			(strPWDNewVerify==null || strPWDNewVerify.trim().length()==0)
		)
		{
			changePasswordError("All fields are required.");
		}
		else
		{
			// The comparison uses the untrimmed values, so a trailing space in only one of the new
			// entries is a mismatch.
			if(!strPWDNew.equals(strPWDNewVerify))
			{
				changePasswordError("Your new passwords do not match.");
				return;
			}
			
			// The progress text is queued on the event thread before the worker starts, so it
			// appears while the server call runs.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run() 
				{
					_lblException.setForeground(Color.BLACK);
					_lblException.setText("Processing Change Password Request...");
				}
			});
			
			// Keeps a reference to the dialog for the anonymous SwingWorker, whose own this is the
			// worker; the success message box is parented to it.
			final ChangePasswordFrame THIS = this;
			SwingWorker worker = new SwingWorker()
			{
				// returns null on success, a non-null value on failure
				@Override
				public Object doInBackground()
				{
					try
					{
						// Runs off the event thread. On failure it posts the error itself and
						// falls through to return "", a non-null marker that done treats as
						// failure.
						_channel.changePassword(new ChangePasswordRequest(_sessionId, _bankId, _principalId, strPWDOld, strPWDNew, strPWDNewVerify));
						return null;
					} catch(DesktopChannelException clsDesktopChannelException) {
						// Server errors are turned into text through the branding message key
						// "Error." plus the exception's message code.
						changePasswordError(_branding.getMessage("Error." + clsDesktopChannelException.getMessageCode(), null));
					} catch(Throwable clsThrowable) {
						changePasswordError(clsThrowable.getMessage());
					}
					
					return "";
				}
	
				@Override
				protected void done()
				{
					boolean bServerCallSuccess = false;
					try 
					{
						// get() returns what doInBackground returned: null means the server
						// accepted the change.
						Object objServerCallRetVal = get();
						bServerCallSuccess = (objServerCallRetVal==null);
					} catch (Throwable clsThrowable) {
						bServerCallSuccess = true;
					}
					
					// On failure the error label was already set from the background thread, so
					// done only returns and the dialog stays open for another try.
					if(!bServerCallSuccess)
					{
						return;
					}
					
					JOptionPane.showMessageDialog(THIS, "Your password has been changed.", "Change Password", JOptionPane.INFORMATION_MESSAGE);

					_isCancelled = false;
					
					// The audit event is optional; with no queue the change still completes and
					// the dialog still hides.
					if(_queue != null) {
						AuditEvent audit = new AuditEvent();
						audit.setAction("Change Password");
						audit.setService("SYSTEM");
						audit.setType(0);
						audit.setDetails("Password changed by user");
						_queue.publishEvent(audit);
					}
					
					setVisible(false);
				}
			};
			worker.execute();
		}
	}
	
	/**
	 * Safe to call from any thread because the label update is queued on the event thread. The
	 * reason is wrapped in html so long messages wrap inside the fixed label bounds.
	 */
	private void changePasswordError(final String reason)
	{
		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() 
			{
				_lblException.setForeground(Color.RED);
				_lblException.setText("<html>" + reason + "</html>");
			}
		});
	}
	
	private EnhancedPasswordPanel createVKBDSet(java.awt.Window winParent, String strTitle, JLabel lblDummyMaskedInputDisplay, PreferencesManager clsPrefMgr, StringBuffer sbTarget)
	{
		// Each panel uses the AlphaNumericEnglish keyboard layout and a size value of 12, and
		// writes into its sbTarget.
		EnhancedPasswordPanel p = new EnhancedPasswordPanel(winParent, "AlphaNumericEnglish", lblDummyMaskedInputDisplay, 12, strTitle, _branding, clsPrefMgr, sbTarget);
		p.setListener(new EnhancedPasswordPanel.Listener() {
			
			public void observe(EnhancedPasswordPanel.ListenerEvent event) {}
			
			// Runs for both new-password panels, since the old-password panel's listener is
			// removed, and re-checks the two buffers as they stand.
			public void onFinish(int code, EnhancedPasswordPanel.ListenerEvent event) 
			{
				final String strPWDNew = _sbPWDNew.toString();
				final String strPWDNewVerify = _sbPWDNewVerify.toString();
				
				if(!strPWDNew.equals(strPWDNewVerify))
				{
					// A mismatch is reported only once the verify buffer holds text, so finishing
					// the first new entry alone shows no error. Two empty buffers compare equal
					// and take the match branch.
					if(strPWDNewVerify.length()>0)
					{
						changePasswordError("Your new passwords do not match.");
					}
				}
				else
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run() 
						{
							_lblException.setForeground(Color.green.darker());
							_lblException.setText("<html>New passwords match</html>");
						}
					});
				}
			}
		});
		
		return p;
	}
	
	/**
	 * Buffers are emptied at once on the calling thread, so changePassword's later checks and the
	 * panels see empty text right away. The visible labels and panels are reset later on the event
	 * thread.
	 */
	private void clearUserInput()
	{
		_sbPWDOld.setLength(0);
		_sbPWDNew.setLength(0);
		_sbPWDNewVerify.setLength(0);

		SwingUtilities.invokeLater(new Runnable()
		{
			public void run() 
			{
				_lblDummyDisplayOfPWDOld.setText("");
				_lblDummyDisplayOfPWDNew.setText("");
				_lblDummyDisplayOfPWDNewVerify.setText("");
				
				_pnlVKBDSetOldPWDInput.clearText();
				_pnlVKBDSetNewPWDInput.clearText();
				_pnlVKBDSetNewPWDVerify.clearText();
			}
		});
	}
}
