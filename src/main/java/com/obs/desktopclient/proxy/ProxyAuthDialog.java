/*
 * Collects a proxy user name and password in a small window. OK only hides the window, so
 * getUsername and getPassword can still read the typed values afterwards. Closing the window goes
 * through ClearOnCloseAdapter instead, and the package-level static accessors give that adapter
 * the two fields and the cancelled flag.
 */
package com.obs.desktopclient.proxy;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Asks for the proxy user name and password when the proxy settings hold none. Closing the window
 * clears both fields and counts as cancelled (ClearOnCloseAdapter).
 */
class ProxyAuthDialog extends JDialog {
    /**
     * Stays false unless setCancelled changes it; callers read it after the dialog is gone to tell
     * OK apart from closing.
     */
    boolean cancelled = false;
    private final JTextField _usernameField = new JTextField(20);
    private final JPasswordField _passwordField = new JPasswordField(20);

    ProxyAuthDialog() {
        setTitle("Proxy Authentication");
        // Closing disposes the window, and the adapter registered next runs on that close.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        addWindowListener(new ClearOnCloseAdapter(this));

        JPanel fields = new JPanel(new GridLayout(2, 2, 5, 5));
        fields.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        fields.add(new JLabel("Username:"));
        fields.add(_usernameField);
        fields.add(new JLabel("Password:"));
        fields.add(_passwordField);

        JButton ok = new JButton("OK");
        ok.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Only hides the dialog, so the typed values stay readable and cancelled keeps its
                // value.
                setVisible(false);
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(ok);

        getContentPane().add(fields, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(ok);
        pack();
        setLocationRelativeTo(null);
    }

    String getUsername() {
        return _usernameField.getText();
    }

    char[] getPassword() {
        // JPasswordField returns a new array on each call, which the caller may clear after use.
        return _passwordField.getPassword();
    }

    static JTextField usernameField(ProxyAuthDialog dialog) {
        return dialog._usernameField;
    }

    static JPasswordField passwordField(ProxyAuthDialog dialog) {
        return dialog._passwordField;
    }

    static boolean setCancelled(ProxyAuthDialog dialog, boolean cancelled) {
        // Assigns the flag and returns the value just assigned.
        return dialog.cancelled = cancelled;
    }
}
