package com.obs.desktopclient;

import com.obs.desktopclient.core.DesktopClient;
import com.obs.desktopclient.core.DesktopStartupException;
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
import com.obs.desktopclient.wikid.GeneratePasscodeDialog;
import com.obs.utils.Logger;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;

import javax.swing.AbstractAction;
import javax.swing.DefaultListModel;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The main window: connects and disconnects the client, shows its status, progress and finished
 * transfers from the event queue, and opens the proxy, change password, passcode and update
 * screens. main is the program's start, run by the launcher.
 */
public class DesktopClientFrame extends JFrame implements EventListener
{
	private static Logger LOG = new Logger(DesktopClientFrame.class.getName());

	private final DesktopClient _client;
	private final JLabel _statusLabel = new JLabel("Disconnected");
	private final JProgressBar _progressBar = new JProgressBar();
	private final DefaultListModel _transfers = new DefaultListModel();

	public DesktopClientFrame(DesktopClient client)
	{
		_client = client;
		setTitle(client.getPreferences().getFullName());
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
				_client.connect();
			}
		});
		fileMenu.add(new AbstractAction("Disconnect") {
			public void actionPerformed(ActionEvent e) {
				_client.disconnect();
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
				new ChangePasswordFrame(DesktopClientFrame.this, _client.getPreferences().getBankId(), _client.getPrincipalId(),
						_client.getSessionId(), _client.getChannel(), _client.getBrandingManager(), _client.getEventQueue(),
						_client.getPreferencesManager()).setVisible(true);
			}
		});
		toolsMenu.add(new AbstractAction("Generate Passcode...") {
			public void actionPerformed(ActionEvent e) {
				new GeneratePasscodeDialog(DesktopClientFrame.this, _client).setVisible(true);
			}
		});
		toolsMenu.add(new AbstractAction("Check for Updates") {
			public void actionPerformed(ActionEvent e) {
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
			_progressBar.setMaximum((int) Math.min(Integer.MAX_VALUE, Math.max(progress.getMaxValue(), 0)));
			_progressBar.setValue((int) Math.min(Integer.MAX_VALUE, progress.getValue()));
		}
		else if (e instanceof ErrorEvent)
		{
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

	private void exit()
	{
		_client.disconnect();
		dispose();
		System.exit(0);
	}

	/**
	 * Shows the setup wizard while the client is not configured, then the main window.
	 */
	static void start(final DesktopClient client)
	{
		final Runnable showMain = new Runnable() {
			public void run() {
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
			FileSystemManager.init(false);
			client = new DesktopClient();
		}
		catch (DesktopStartupException | IOException e)
		{
			LOG.fatal("Unable to start: " + e.getMessage(), e);
			JOptionPane.showMessageDialog(null, "Unable to start the application: " + e.getMessage(), "Application Error",
					JOptionPane.ERROR_MESSAGE);
			System.exit(1);
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				start(client);
			}
		});
	}
}
