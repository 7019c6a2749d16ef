/*
 * A setup wizard step that asks the user to pick a default download folder and allows finishing
 * only once one is chosen. The Select button opens a directory chooser through
 * Environment.chooseDirectory, keeps the returned path, shows it in the label and enables Finish.
 * Finish hands control back to the owning SetupFrame, which reads the path through
 * getDefaultSaveDirectory. Cancel asks the frame to confirm and then ends the JVM.
 */
package com.obs.desktopclient.setup;

import com.obs.desktopclient.ui.WrappingJLabel;
import com.obs.desktopclient.utils.Environment;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PreferencesPanel extends JPanel
{
	/**
	 * Owning wizard frame, used for exit confirmation and to complete setup once a folder is
	 * chosen.
	 */
	private SetupFrame _frame;

	/**
	 * Null until the user picks a folder; settingsValid reports null or empty as not set.
	 */
	private String _defaultSaveDirectory;
	private JLabel _downloadDirectoryLabel;
	private JButton _finishButton;

	public PreferencesPanel(SetupFrame frame)
	{
		_frame = frame;

		initComponents();
	}

	/**
	 * Replaces the "Step X" placeholder title set in initComponents; for example, step 5 gives
	 * "Step 5 : Select Default Download Folder".
	 */
	public void setStepNumber(int step)
	{
		setBorder(BorderFactory.createTitledBorder("Step " + step + " : Select Default Download Folder"));
	}

	public boolean settingsValid()
	{
		if (_defaultSaveDirectory == null || _defaultSaveDirectory.equalsIgnoreCase("")) return false;
		return true;
	}

	public String getDefaultSaveDirectory()
	{
		return _defaultSaveDirectory;
	}

	/**
	 * SetupFrame installs this as the root pane default button, so Enter triggers Finish.
	 */
	public JButton getDefaultButton()
	{
		return _finishButton;
	}

	private void initComponents()
	{
		setLayout(new BorderLayout());

		setBorder(BorderFactory.createTitledBorder("Step X : Select Default Download Folder"));

		WrappingJLabel descriptionLabel = new WrappingJLabel();
		descriptionLabel.setText("<HTML>This application allows you to send and receive files to and from the bank. To begin, you will need to select a folder where all files received from the bank should be stored by default. Once you are logged in, you will be able to change this folder and create more folders as necessary.</HTML>");
		descriptionLabel.setHorizontalAlignment(SwingConstants.CENTER);
		descriptionLabel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		add(descriptionLabel, BorderLayout.NORTH);


		JPanel contentPanel = new JPanel();
		contentPanel.setLayout(new BorderLayout());
		contentPanel.setBorder(BorderFactory.createEmptyBorder());
		add(contentPanel, BorderLayout.CENTER);


		JPanel directoryPanel = new JPanel(new BorderLayout());
		directoryPanel.setBorder(BorderFactory.createEmptyBorder(16, 8, 16, 8));
		contentPanel.add(directoryPanel, BorderLayout.NORTH);

		_downloadDirectoryLabel = new JLabel();
                _downloadDirectoryLabel.setText("<HTML>Default Download Folder : Not Set</HTML>");
		directoryPanel.add(_downloadDirectoryLabel);

		final JButton changeDirectoryButton = new JButton("Select");
		changeDirectoryButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The current folder is passed as the chooser's starting point; a null result (no
				// selection) leaves the path, label and buttons unchanged.
				String path = Environment.chooseDirectory(PreferencesPanel.this, _defaultSaveDirectory);
				if (path != null) {
					_defaultSaveDirectory = path;
					_downloadDirectoryLabel.setText("Default Download Folder : " + _defaultSaveDirectory);
					_finishButton.setEnabled(true);
					changeDirectoryButton.setForeground(Color.blue.darker());
					repaint();
				}
			}
		});

		JPanel changeDirectoryPanel = new JPanel();
		changeDirectoryPanel.add(changeDirectoryButton);
		directoryPanel.add(changeDirectoryPanel, BorderLayout.EAST);


		// Cancel is marked not default-capable so that Enter never reaches it instead of Finish.
		JButton exitButton = new JButton("Cancel");
		exitButton.setDefaultCapable(false);
		exitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				if (_frame.confirmExit()) {
					// Exits the whole application, not just the wizard.
					System.exit(0);
				}
			}
		});

		// Finish starts disabled and is enabled only after a successful selection; the listener
		// still re-checks settingsValid before completing.
		_finishButton = new JButton("Finish");
		_finishButton.setEnabled(false);
		_finishButton.setDefaultCapable(true);
		_finishButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt)
			{
				if (settingsValid()) {
					_frame.closeAfterPreferencesFinished();
				} else {
					JOptionPane.showMessageDialog(PreferencesPanel.this, "Please ensure you have selected a default download folder", "No Download Folder Selected", JOptionPane.INFORMATION_MESSAGE);
				}
			}
		});

		JPanel buttonPanel = new JPanel();

		buttonPanel.add(exitButton);
		// A label of blanks acts as a spacer between Cancel and Finish in the panel's default flow
		// layout.
		buttonPanel.add(new JLabel("                    "));
		buttonPanel.add(_finishButton);

		add(buttonPanel, BorderLayout.SOUTH);
	}
}
