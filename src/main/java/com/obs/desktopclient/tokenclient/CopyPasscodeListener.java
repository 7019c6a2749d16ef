/*
 * Handles a copy action by putting the passcode panel's current result on the system clipboard as
 * plain text, replacing whatever the clipboard held before.
 */
package com.obs.desktopclient.tokenclient;

import com.obs.desktopclient.PasscodePanel;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class CopyPasscodeListener implements ActionListener {
    final TokenClient tokenClient;
    final PasscodePanel passcodePanel;

    CopyPasscodeListener(TokenClient tokenClient, PasscodePanel passcodePanel) {
        this.tokenClient = tokenClient;
        this.passcodePanel = passcodePanel;
    }

    public void actionPerformed(ActionEvent e) {
        StringSelection stringSelection = new StringSelection(passcodePanel.getResult());
        Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
        // The selection is also passed as its own clipboard owner, since StringSelection
        // implements ClipboardOwner, so no separate owner object is needed.
        clipboard.setContents(stringSelection, stringSelection);
    }
}
