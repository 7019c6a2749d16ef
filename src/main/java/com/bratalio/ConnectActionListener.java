/*
 * Handles an action event by asking the editor panel whether its input is valid. If it is, the
 * panel's controller connects; if not, an information dialog is shown, parented to the panel, with
 * a message and title taken from a string table that the static initializer builds once.
 */
package com.bratalio;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

/** Connects if the editor panel's check passes, otherwise shows an information dialog. */
class ConnectActionListener implements ActionListener {
    /**
     * Supplies both the validity check and the controller used to connect; it is set only by the
     * constructor.
     */
    final EditorPanel editorPanel;

    /** String constants, decoded once when the class is loaded. */
    private static final String[] strings;

    static {
        // Holds exactly two entries: index 0 is the dialog message and index 1 is its title.
        String[] decoded = new String[2];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        // Length of the first chunk. After each chunk, the char at the next position gives the
        // length of the following chunk, so the packed text alternates between a length prefix and
        // a chunk.
        char chunkLength = '9';
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                int mask;
                // The key for each char depends on its index within the chunk modulo 7, XORed with
                // a fixed constant, so keys repeat every seven chars and restart with each chunk.
                switch (k % 7) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 119;
                        break;
                    case 2:
                        mask = 50;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    case 4:
                        mask = 93;
                        break;
                    case 5:
                        mask = 3;
                        break;
                    default:
                        mask = 8;
                        break;
                }
                chars[k] = (char) (chars[k] ^ (102 ^ mask));
            }
            // Entries are stored in decoding order, so the order of chunks in the packed text
            // fixes each string's index.
            decoded[count++] = new String(chars).intern();
            if ((pos += chunkLength) < packedLength) {
                chunkLength = packed.charAt(pos);
            } else {
                break;
            }
        }
        strings = decoded;
    }

    ConnectActionListener(EditorPanel editorPanel) {
        this.editorPanel = editorPanel;
    }


    public void actionPerformed(ActionEvent e) {
        // The check is re-run on every event, so the dialog appears on each attempt while the
        // input stays invalid.
        if (editorPanel.isInputValid()) {
            editorPanel.controller.connect();
        } else {
            JOptionPane.showMessageDialog(editorPanel, strings[0], strings[1], JOptionPane.INFORMATION_MESSAGE);
        }
    }
}
