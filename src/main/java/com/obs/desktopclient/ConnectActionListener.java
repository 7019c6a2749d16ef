/*
 * Responds to an action from MainFrame. When the window reports valid input, it asks the window's
 * controller to connect; otherwise it shows an information dialog whose message and title come
 * from the str table, which the static initializer fills when the class loads.
 */
package com.obs.desktopclient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

class ConnectActionListener implements
ActionListener {

    final MainFrame window;

    ConnectActionListener(final MainFrame window) {
        this.window = window;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {

        // No connection attempt is made from this listener unless validation passes.
        if (window.isInputValid()) {
            window.controller.connect();
        } else {
            // Arguments are the parent, the message str[0], the title str[1] and the message type;
            // the call blocks until the dialog is dismissed.
            JOptionPane.showMessageDialog(
                    window, str[0],
                    str[1],
                    JOptionPane.INFORMATION_MESSAGE);
        }

    }

    private static final String[] str;

    // Decodes the string table.
    static {
        final String[] strings = new String[2];
        int count = 0;

        final String encoded = "";
        final int encodedLength = encoded.length();
        char chunkLength = '9';
        int pos = -1;
        // Each pass takes chunkLength chars from pos; the char after a chunk holds the next
        // chunk's length, and pos++ steps over it.
        while (true) {
            pos++;
            final char[] chars = encoded.substring(pos, pos + chunkLength).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                final int key;
                switch (j % 7) {
                    case 0: key = 6; break;
                    case 1: key = 88; break;
                    case 2: key = 57; break;
                    case 3: key = 85; break;
                    case 4: key = 73; break;
                    case 5: key = 16; break;
                    default: key = 73; break;
                }
                chars[j] = (char) (chars[j] ^ (53 ^ key));
            }
            strings[count++] = new String(chars).intern();
            if ((pos += chunkLength) >= encodedLength) {
                break;
            }
            chunkLength = encoded.charAt(pos);
        }

        str = strings;
    }
}
