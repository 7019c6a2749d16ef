/*
 * Handles the browse button. It opens a directory chooser that starts at the frame's current path.
 * When a directory is picked it stores that path in the frame, shows it after a fixed prefix in
 * the path label, enables the frame's action button, turns this button's text dark blue and
 * repaints. Cancelling changes nothing.
 */
package com.obs.desktopclient;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class BrowseAction implements ActionListener
{
    final MainFrame frame;
    final JButton button;
    private static final String prefix;
    
    static {
        // The prefix is built the same way as other keys in this package, with each character
        // XORed with 61 ^ key[j % 7].
        final int[] key = { 124, 16, 13, 75, 33, 126, 120 };
        final char[] charArray = "".toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            charArray[j] ^= (char)(61 ^ key[j % 7]);
        }
        prefix = new String(charArray).intern();
    }
    
    BrowseAction(final MainFrame frame, final JButton button) {
        this.frame = frame;
        this.button = button;
    }
    
    @Override
    public void actionPerformed(final ActionEvent actionEvent) {
        final String directory = PathUtil.chooseDirectory(this.frame, this.frame.path);
        // A null result means the chooser was dismissed, so the path, label and buttons keep their
        // earlier state.
        if (directory != null) {
            this.frame.path = directory;
            this.frame.pathLabel.setText(BrowseAction.prefix + this.frame.path);
            this.frame.actionButton.setEnabled(true);
            this.button.setForeground(Color.blue.darker());
            this.frame.repaint();
        }
    }
}
