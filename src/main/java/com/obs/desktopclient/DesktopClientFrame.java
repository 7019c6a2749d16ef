/*
 * main builds the DesktopClient on the launching thread and then, on the Swing event thread, start
 * shows the setup wizard or, after an optional local login, the main window. The window's menus
 * call the client, its channel, upload manager, audit store and update manager directly from the
 * event thread. The constructor subscribes the window to six event types; handleEvent moves each
 * event onto the event thread, where show updates the status label, progress bar and transfer list
 * or opens a dialog. Closing the window and the Exit item both go through exit, which disconnects
 * and ends the process.
 */
package com.obs.desktopclient;

import com.obs.channels.desktop.data.DesktopContact;
import com.obs.channels.desktop.data.FileUpload;
import com.obs.channels.desktop.data.SFTSendService;
import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.DesktopClient.AuthenticationResponse;
import com.obs.desktopclient.core.DesktopStartupException;
import com.obs.desktopclient.core.audit.AuditEvent;
import com.obs.desktopclient.core.audit.AuditSearch;
import com.obs.desktopclient.core.event.ConnectionEvent;
import com.obs.desktopclient.core.event.ErrorEvent;
import com.obs.desktopclient.core.event.Event;
import com.obs.desktopclient.core.event.EventListener;
import com.obs.desktopclient.core.event.FileTransferCompleteEvent;
import com.obs.desktopclient.core.event.ProgressEvent;
import com.obs.desktopclient.core.event.StatusEvent;
import com.obs.desktopclient.core.event.UpdatesAvailableEvent;
import com.obs.desktopclient.core.file.FileSystemManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.dialog.ChangePasswordFrame;
import com.obs.desktopclient.proxy.ProxyDialog;
import com.obs.desktopclient.setup.SetupFrame;
import com.obs.desktopclient.ui.BaseTableHeaderRenderer;
import com.obs.desktopclient.ui.GlossyTableCellRenderer;
import com.obs.desktopclient.wikid.GeneratePasscodeDialog;
import com.obs.utils.Logger;
import com.obs.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The main window: connects and disconnects the client, shows its status, progress and finished
 * transfers from the event queue, sends files, shows the audit log, and opens the proxy, change
 * password, passcode, forgot PIN and update screens. main is the program's start, run by the launcher.
 */
public class DesktopClientFrame extends JFrame implements EventListener
{
	/**
	 * Used for startup failures in main and for failed saves of the proxy settings.
	 */
	private static Logger LOG = new Logger(DesktopClientFrame.class.getName());

	private final DesktopClient _client;
	private final JLabel _statusLabel = new JLabel("Disconnected");
	private final JProgressBar _progressBar = new JProgressBar();
	/**
	 * One line per finished transfer, appended in arrival order and never cleared.
	 */
	private final DefaultListModel _transfers = new DefaultListModel();

	public DesktopClientFrame(DesktopClient client)
	{
		_client = client;
		setTitle(client.getPreferences().getFullName());
		// Hands the close button to exit(), so closing the window disconnects and ends the process
		// instead of just hiding the frame.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.add(new AbstractAction("Connect") {
			public void actionPerformed(ActionEvent e) {
				// Called from the event thread; the status label changes only when
				// ConnectionEvents arrive.
				_client.connect();
			}
		});
		fileMenu.add(new AbstractAction("Disconnect") {
			public void actionPerformed(ActionEvent e) {
				_client.disconnect();
			}
		});
		fileMenu.add(new AbstractAction("Send File...") {
			public void actionPerformed(ActionEvent e) {
				sendFile();
			}
		});
		fileMenu.addSeparator();
		fileMenu.add(new AbstractAction("Exit") {
			public void actionPerformed(ActionEvent e) {
				exit();
			}
		});
		JMenu toolsMenu = new JMenu("Tools");
		toolsMenu.add(new AbstractAction("Proxy Settings...") {
			public void actionPerformed(ActionEvent e) {
				showProxyDialog();
			}
		});
		toolsMenu.add(new AbstractAction("Change Password...") {
			public void actionPerformed(ActionEvent e) {
				// The session and principal ids are read when the item is chosen, not when the
				// menu was built.
				new ChangePasswordFrame(DesktopClientFrame.this, _client.getPreferences().getBankId(), _client.getPrincipalId(),
						_client.getSessionId(), _client.getChannel(), _client.getBrandingManager(), _client.getEventQueue(),
						_client.getPreferencesManager()).setVisible(true);
			}
		});
		// Checked once while the window is built; changing the preference later does not add or
		// remove these two items.
		if (client.getPreferences().isWikidEnabled())
		{
			toolsMenu.add(new AbstractAction("Generate Passcode...") {
				public void actionPerformed(ActionEvent e) {
					new GeneratePasscodeDialog(DesktopClientFrame.this, _client).setVisible(true);
				}
			});
			toolsMenu.add(new AbstractAction("Forgot PIN...") {
				public void actionPerformed(ActionEvent e) {
					// The confirmation is shown as soon as forgotPin returns; no result is
					// checked.
					_client.forgotPin();
					JOptionPane.showMessageDialog(DesktopClientFrame.this, "The request to reset your PIN was sent to the bank.", getTitle(),
							JOptionPane.INFORMATION_MESSAGE);
				}
			});
		}
		toolsMenu.add(new AbstractAction("Audit Log...") {
			public void actionPerformed(ActionEvent e) {
				showAuditLog();
			}
		});
		toolsMenu.add(new AbstractAction("Check for Updates") {
			public void actionPerformed(ActionEvent e) {
				// show answers "No updates are available." only for events marked user-initiated.
				_client.checkUpdates(true);
			}
		});
		menuBar.add(fileMenu);
		menuBar.add(toolsMenu);
		setJMenuBar(menuBar);

		JPanel statusPanel = new JPanel(new BorderLayout(5, 0));
		statusPanel.add(_statusLabel, BorderLayout.CENTER);
		statusPanel.add(_progressBar, BorderLayout.EAST);
		getContentPane().add(new JScrollPane(new JList(_transfers)), BorderLayout.CENTER);
		getContentPane().add(statusPanel, BorderLayout.SOUTH);
		setSize(500, 350);
		setLocationRelativeTo(null);

		// show has one branch for each of these six types and ignores anything else.
		String[] eventTypes = {ConnectionEvent.EVENT_TYPE, StatusEvent.EVENT_TYPE, ProgressEvent.EVENT_TYPE, ErrorEvent.EVENT_TYPE,
				FileTransferCompleteEvent.EVENT_TYPE, UpdatesAvailableEvent.EVENT_TYPE};
		for (String eventType : eventTypes)
		{
			client.getEventQueue().addEventListener(eventType, this);
		}
	}

	/**
	 * Called on the event queue's thread; the window is changed on the event thread.
	 */
	public void handleEvent(final Event e)
	{
		// invokeLater runs updates in the order events arrived, and this method returns at once,
		// without waiting for any dialog to close.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				show(e);
			}
		});
	}

	private void show(Event e)
	{
		if (e instanceof ConnectionEvent)
		{
			// Indexed by the status: 3 shows "Signed in", and a status outside 0 to 5 blanks the
			// label.
			String[] states = {"Disconnected", "Connected", "Connecting...", "Signed in", "Connection timed out", "Sign in again"};
			int status = ((ConnectionEvent) e).getStatus();
			_statusLabel.setText(status >= 0 && status < states.length ? states[status] : "");
		}
		else if (e instanceof StatusEvent)
		{
			_statusLabel.setText(((StatusEvent) e).getMessage());
		}
		else if (e instanceof ProgressEvent)
		{
			ProgressEvent progress = (ProgressEvent) e;
			// Both are capped at Integer.MAX_VALUE before the int cast, so a total of 5000000000
			// shows as 2147483647 rather than wrapping; a negative maximum is raised to 0.
			_progressBar.setMaximum((int) Math.min(Integer.MAX_VALUE, Math.max(progress.getMaxValue(), 0)));
			_progressBar.setValue((int) Math.min(Integer.MAX_VALUE, progress.getValue()));
		}
		else if (e instanceof ErrorEvent)
		{
			// The dialog is modal, but Swing keeps dispatching queued events while it is open, so
			// several error dialogs can stack.
			JOptionPane.showMessageDialog(this, ((ErrorEvent) e).getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
		}
		else if (e instanceof FileTransferCompleteEvent)
		{
			FileTransferCompleteEvent transfer = (FileTransferCompleteEvent) e;
			_transfers.addElement((transfer.getDirection() == FileTransferCompleteEvent.UPLOAD ? "Uploaded " : "Downloaded ")
					+ transfer.getFileName() + " (" + transfer.getFileSize() + " bytes)");
		}
		else if (e instanceof UpdatesAvailableEvent)
		{
			UpdatesAvailableEvent updates = (UpdatesAvailableEvent) e;
			// Asks only when the status says to notify; a "No" answer reaches the else branch,
			// whose condition then fails, so nothing more is shown.
			if (updates.getUpdateStatus().isNotify() && JOptionPane.showConfirmDialog(this, "Updates are available. Install them now?",
					getTitle(), JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				_client.getUpdateManager().updateApplication(this);
			}
			else if (updates.isUserInitiated() && !updates.getUpdateStatus().isNotify())
			{
				JOptionPane.showMessageDialog(this, "No updates are available.", getTitle(), JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	private void showProxyDialog()
	{
		ProxyDialog dialog = new ProxyDialog(this, _client.getBrandingManager(), _client.getChannel(), _client.getPreferences().getProxySettings());
		dialog.setVisible(true);
		if (dialog.isSaved())
		{
			// Stored in the preferences, then set on the live channel so the next request uses
			// them, then written out; a failed save is only logged, and the channel keeps the new
			// settings.
			_client.getPreferences().setProperty(Preferences.PROXY_SETTINGS, dialog.getProxySettings());
			_client.getChannel().setProxySettings(dialog.getProxySettings());
			try
			{
				_client.getPreferencesManager().save();
			}
			catch (IOException ex)
			{
				LOG.error("Error saving proxy settings: " + ex.getMessage(), ex);
			}
		}
	}

	/**
	 * Sends a chosen file or folder to one of the user's contacts or SFT send services, filled as
	 * UploadManager's watched folders fill an upload.
	 */
	private void sendFile()
	{
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION)
		{
			return;
		}
		// Insertion order puts contacts before services, and putIfAbsent keeps the first of two
		// entries with the same label, so two services both named "Reports" show once and the
		// first is used.
		Map<String, Object> destinations = new LinkedHashMap<String, Object>();
		if (_client.getContacts() != null)
		{
			for (Object contact : _client.getContacts())
			{
				// Labelled with the principal id as it stands, so a null id shows as "Contact
				// null".
				destinations.putIfAbsent("Contact " + ((DesktopContact) contact).getPrincipalId(), contact);
			}
		}
		if (_client.getSFTSendServices() != null)
		{
			for (Object service : _client.getSFTSendServices().values())
			{
				destinations.putIfAbsent(((SFTSendService) service).getServiceName(), service);
			}
		}
		// With no entries, names[0] below would fail, so it returns here instead.
		if (destinations.isEmpty())
		{
			JOptionPane.showMessageDialog(this, "There is no contact or send service to send a file to.", getTitle(), JOptionPane.WARNING_MESSAGE);
			return;
		}
		Object[] names = destinations.keySet().toArray();
		Object name = JOptionPane.showInputDialog(this, "Send " + chooser.getSelectedFile().getName() + " to:", getTitle(),
				JOptionPane.QUESTION_MESSAGE, null, names, names[0]);
		// null means the choice dialog was cancelled.
		if (name == null)
		{
			return;
		}
		// The chosen label is looked up again to get the contact or service object back.
		Object destination = destinations.get(name);
		FileUpload upload = new FileUpload();
		if (destination instanceof DesktopContact)
		{
			// Contacts use the SHARE service with the receiver's principal id; send services use
			// SFTSEND with their own service id as the data type.
			upload.setServiceId("SHARE");
			upload.setReceivingPrincipalId(((DesktopContact) destination).getPrincipalId());
		}
		else
		{
			upload.setServiceId("SFTSEND");
			upload.setDataType(((SFTSendService) destination).getServiceId());
		}
		// The chosen file or folder is passed beside the upload, which carries only service,
		// receiver or data type.
		_client.getUploadManager().submitFileUpload(chooser.getSelectedFile(), upload);
	}

	/**
	 * The user's audit rows, newest first, filtered by file name.
	 */
	private void showAuditLog()
	{
		// Starts with no rows; the search listener fills the model.
		final DefaultTableModel rows = new DefaultTableModel(new String[] {"Time", "Action", "Service", "File Name", "Direction", "Details"}, 0);
		final JTextField fileName = new JTextField(15);
		ActionListener search = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				AuditSearch criteria = new AuditSearch();
				criteria.setFileName(fileName.getText());
				// Clears the old rows first, so each search replaces the table instead of adding
				// to it.
				rows.setRowCount(0);
				for (AuditEvent event : _client.getAuditDAO().searchAuditEvents(criteria))
				{
					String file = StringUtils.nullStringTo(event.getFileName(), "");
					// Rows without a file name get empty file and direction cells; any direction
					// other than RECEIVE_DIRECTION shows as Sent.
					String direction = event.getFileName() == null ? "" : event.getDirection() == AuditEvent.RECEIVE_DIRECTION ? "Received" : "Sent";
					// The timestamp is taken as milliseconds since the epoch, as Date expects.
					rows.addRow(new Object[] {new Date(event.getTimestamp()), event.getAction(), event.getService(), file, direction,
							event.getDetails()});
				}
			}
		};
		JTable table = new JTable(rows);
		table.setDefaultRenderer(Object.class, new GlossyTableCellRenderer());
		table.getTableHeader().setDefaultRenderer(new BaseTableHeaderRenderer());
		JButton searchButton = new JButton("Search");
		searchButton.addActionListener(search);
		// Pressing Enter in the field runs the same search as the button.
		fileName.addActionListener(search);
		JPanel filterPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		filterPanel.add(new JLabel("File name:"));
		filterPanel.add(fileName);
		filterPanel.add(searchButton);
		// Fills the table once with the field still empty; the listener ignores its event, so null
		// is passed.
		search.actionPerformed(null);

		JDialog dialog = new JDialog(this, "Audit Log", true);
		dialog.getContentPane().add(filterPanel, BorderLayout.NORTH);
		dialog.getContentPane().add(new JScrollPane(table), BorderLayout.CENTER);
		dialog.setSize(700, 400);
		dialog.setLocationRelativeTo(this);
		// The dialog is modal, so this call returns only after it closes.
		dialog.setVisible(true);
	}

	private void exit()
	{
		// Disconnect runs first, then the window is disposed and System.exit(0) ends the process
		// even if other non-daemon threads are still running.
		_client.disconnect();
		dispose();
		System.exit(0);
	}

	/**
	 * Asks for the company id, user id and password until the client accepts them; false when the
	 * user cancels.
	 */
	private static boolean login(DesktopClient client)
	{
		JTextField companyId = new JTextField(15);
		JTextField userId = new JTextField(15);
		JPasswordField password = new JPasswordField(15);
		JPanel panel = new JPanel(new GridLayout(3, 2, 5, 5));
		panel.add(new JLabel("Company ID:"));
		panel.add(companyId);
		panel.add(new JLabel("User ID:"));
		panel.add(userId);
		panel.add(new JLabel("Password:"));
		panel.add(password);
		String title = client.getPreferences().getFullName();
		// The same panel is shown each time, so the company and user ids stay filled in after a
		// rejection; only the password is cleared.
		while (JOptionPane.showConfirmDialog(null, panel, title, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
		{
			AuthenticationResponse response = client.authenticate(companyId.getText(), userId.getText(), new String(password.getPassword()),
					client.getPreferences().getAuthorizationType());
			if (response.authenticated)
			{
				return true;
			}
			// Shows the client's error text, and the loop asks again.
			JOptionPane.showMessageDialog(null, response.error, title, JOptionPane.ERROR_MESSAGE);
			password.setText("");
		}
		return false;
	}

	/**
	 * Shows the setup wizard while the client is not configured, then the main window, after a
	 * local login where the preferences require one.
	 */
	static void start(final DesktopClient client)
	{
		// Passed to SetupFrame when setup is needed, so the main window appears only once setup
		// runs it; a cancelled login ends the process with status 0.
		final Runnable showMain = new Runnable() {
			public void run() {
				if (client.getPreferences().isLocalLoginRequired() && !login(client))
				{
					System.exit(0);
				}
				new DesktopClientFrame(client).setVisible(true);
			}
		};
		if (client.getPreferences().isConfigured())
		{
			showMain.run();
		}
		else
		{
			new SetupFrame(client, showMain).setVisible(true);
		}
	}

	/**
	 * A failed installation check or file system start ends the program with its message shown.
	 */
	public static void main(String[] args)
	{
		final DesktopClient client;
		try
		{
			// The file system is started first, before the DesktopClient is built; a failure in
			// either lands in the catch below.
			FileSystemManager.init(false);
			client = new DesktopClient();
		}
		catch (DesktopStartupException | IOException e)
		{
			LOG.fatal("Unable to start: " + e.getMessage(), e);
			JOptionPane.showMessageDialog(null, "Unable to start the application: " + e.getMessage(), "Application Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			// Java's definite-assignment rule needs it: System.exit is an ordinary call, so
			// without this return client would not count as assigned below.
			return;
		}
		// Startup ran on the launching thread; all Swing work, including the setup wizard and the
		// login prompt, starts on the event thread from here.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				start(client);
			}
		});
	}
}
