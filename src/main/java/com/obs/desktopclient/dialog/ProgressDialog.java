/*
 * Shows a modal window with a status label, a progress bar and a cancel button that callers drive
 * through the getters. ProgressDialogDrain lets worker threads post status and progress, which are
 * applied later on the event thread. setProgressWidth re-packs the window and centres it again on
 * its owner.
 */
package com.obs.desktopclient.dialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A modal dialog with a status label, a progress bar and one button.
 */
public class ProgressDialog extends JDialog
{
	private final JLabel _label = new JLabel(" ");
	private final JProgressBar _progressBar = new JProgressBar();
	private final JButton _cancelButton = new JButton("Cancel");

	public ProgressDialog(Frame owner)
	{
		// Modal to its owner, so setVisible(true) blocks the calling thread until the dialog is
		// hidden.
		super(owner, true);
		// The window's close box does nothing, so only code can hide the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		panel.add(_label, BorderLayout.NORTH);
		panel.add(_progressBar, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(_cancelButton);
		panel.add(buttons, BorderLayout.SOUTH);
		// Hidden by default; a caller that supports cancelling shows it through getCancelButton.
		_cancelButton.setVisible(false);
		setContentPane(panel);
		pack();
		setLocationRelativeTo(owner);
	}

	public JLabel getLabel()
	{
		return _label;
	}

	public JButton getCancelButton()
	{
		return _cancelButton;
	}

	public void setProgressWidth(int width)
	{
		// Keeps the bar's current preferred height and changes only its width; pack then resizes
		// the dialog to fit.
		_progressBar.setPreferredSize(new Dimension(width, _progressBar.getPreferredSize().height));
		pack();
		setLocationRelativeTo(getOwner());
	}

	/**
	 * Passes status and progress from any thread to the dialog on the event thread. Made without a
	 * dialog, it drops them.
	 */
	public static class ProgressDialogDrain
	{
		private final ProgressDialog _dialog;

		public ProgressDialogDrain()
		{
			// With no dialog, update drops every change, so each call does nothing.
			this(null, null);
		}

		public ProgressDialogDrain(ProgressDialog dialog, Component parent)
		{
			_dialog = dialog;
		}

		public void setStatus(final String status)
		{
			update(new Runnable() {
				public void run() {
					_dialog.getLabel().setText(status);
				}
			});
		}

		public void setIndeterminate()
		{
			update(new Runnable() {
				public void run() {
					_dialog._progressBar.setIndeterminate(true);
				}
			});
		}

		public void setProgress(final long value, final long max)
		{
			update(new Runnable() {
				public void run() {
					_dialog._progressBar.setIndeterminate(false);
					_dialog._progressBar.setMaximum(1000);
					// Maps any long range onto a fixed 0 to 1000 scale: value 3 of max 4 gives
					// 3000 / 4 = 750. A max of zero or less shows 0.
					_dialog._progressBar.setValue(max > 0 ? (int) (value * 1000 / max) : 0);
				}
			});
		}

		private void update(Runnable change)
		{
			if (_dialog != null)
			{
				// Changes run later on the event thread, in the order they were posted.
				SwingUtilities.invokeLater(change);
			}
		}
	}
}
