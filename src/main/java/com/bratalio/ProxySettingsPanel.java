/*
 * Builds a Swing panel with three mode radio buttons, a manual host, port and authentication form,
 * and a test button, and turns what is entered into ProxySettings. One static state, shared by
 * every instance, shapes much of the behaviour: getMaskValue yields 0x10 while the state is 0 and
 * 0 otherwise, and the constructor, collectProxies and setManualFieldsEnabled branch on that
 * value. The constructor seeds the controls from a provided ProxySettings. getProxySettings and
 * startTest both go through collectProxies, which reads the selected button's action command,
 * checks the form, and shows a dialog and returns null on bad input. startTest passes the
 * collected list to a ProxyTestTask on a new thread, and every label, command and message is read
 * from the strings table built in the static initializer.
 */
package com.bratalio;

import com.belriza.LogWrapper;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class ProxySettingsPanel extends JPanel {

    /**
     * Static, so it is shared by all panels: setting it changes how panels built afterwards are
     * laid out and how every panel collects proxies.
     */
    private static int state;
    private static final String[] strings;
    private static LogWrapper logger;

    static {
        // Starting in state 0 makes getMaskValue report 0x10, so the full form is built unless
        // setState is called before a panel is constructed.
        setState(0);
        // Both blocks write into this 28-entry array through one running index, and the code reads
        // strings[0] to strings[27]; more than 28 chunks in total would overrun it.
        String[] stringHolder = new String[28];
        int index = 0;

        // First packed block: length-prefixed chunks, mixed with 60
        String string = "";
        int stringLen = string.length();
        // Only the first chunk's length is given here; each later chunk's length is read from the
        // character just after the previous chunk.
        int chunkLen = '\u0018';
        int pos = -1;
        while (true) {
            // pos rests on a length character, so stepping past it lands on the chunk's first
            // character; on the first pass it moves from -1 to 0.
            pos++;
            char[] chars = string.substring(pos, pos + chunkLen).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                // The key cycles through seven values by the character's position within the
                // chunk, and the cycle restarts at every chunk.
                switch (j % 7) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 108;
                        break;
                    case 3:
                        key = 56;
                        break;
                    case 4:
                        key = 83;
                        break;
                    case 5:
                        key = 94;
                        break;
                    default:
                        key = 30;
                        break;
                }
                // Each character is XOR-ed with the cycle key combined with this block's constant
                // 60; XOR is its own inverse, so the same pair applied twice gives back the input.
                chars[j] = (char) (chars[j] ^ (60 ^ key));
            }
            // intern returns the pooled instance, so equal entries share one String object.
            stringHolder[index++] = new String(chars).intern();
            // pos moves to the character after the chunk; once that is at or past the end of the
            // packed text, the block is done.
            if ((pos += chunkLen) >= stringLen) {
                break;
            }
            chunkLen = string.charAt(pos);
        }

        // Second packed block: length-prefixed chunks, mixed with 107
        string = "";
        stringLen = string.length();
        // The second block has its own first-chunk length and uses constant 107, and it fills the
        // entries after those the first block wrote.
        chunkLen = '\u001c';
        pos = -1;
        while (true) {
            pos++;
            char[] chars = string.substring(pos, pos + chunkLen).toCharArray();
            for (int j = 0; j < chars.length; j++) {
                int key;
                switch (j % 7) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 19;
                        break;
                    case 2:
                        key = 108;
                        break;
                    case 3:
                        key = 56;
                        break;
                    case 4:
                        key = 83;
                        break;
                    case 5:
                        key = 94;
                        break;
                    default:
                        key = 30;
                        break;
                }
                chars[j] = (char) (chars[j] ^ (107 ^ key));
            }
            stringHolder[index++] = new String(chars).intern();
            if ((pos += chunkLen) >= stringLen) {
                break;
            }
            chunkLen = string.charAt(pos);
        }

        // The finished table is published to the final field once, after both blocks have run.
        strings = stringHolder;
        logger = new LogWrapper(ProxySettingsPanel.class.getName());
    }
    ProxySettings proxySettings;       // Proxy settings, or null if none have been set
    private ButtonGroup modeGroup;   // Buttons allowing for mode selection

    InputField2 hostField;        // Manual configuration proxy server host
    InputField2 portField;        // Manual configuration proxy server port
    JCheckBox authCheckBox;         // Whether proxy authentication is enabled
    InputField2 usernameField;    // PROXY username
    InputField passwordField;    // PROXY password
    JButton testButton;            // Press to test the proxy(s)

    /**
     * Assigned only while the state is 0; collectProxies asks it for the proxy source, and the
     * constructor uses the ctx parameter directly.
     */
    DataModel context;   // Client context

    public ProxySettingsPanel(ProxySettings provided, DataModel ctx) {

        // Initialize and set the layout
        super(new BorderLayout());

        // The null check, context assignment and titled border happen only in state 0.
        if (ProxySettingsPanel.getMaskValue() != 0) {
            if (null == provided) {
                throw new IllegalArgumentException(ProxySettingsPanel.strings[22]);
            }
            context = ctx;
            this.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(8, 8, 8, 8), BorderFactory
                            .createTitledBorder(ProxySettingsPanel.strings[0])));
        }

        // Assemble the top section
        final Box box = Box.createVerticalBox();
        // A table entry serves as the BorderLayout constraint, so it has to be one of that
        // layout's position names for add to accept it.
        add(box, ProxySettingsPanel.strings[4]);

        modeGroup = new ButtonGroup();

        final JRadioButton noneRadio = new JRadioButton(ProxySettingsPanel.strings[21],
                provided != null && provided.shouldUseDirectConnection());
        noneRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        noneRadio.setActionCommand(ProxySettingsPanel.strings[5]);
        noneRadio.addActionListener(new DirectModeListener(this));
        modeGroup.add(noneRadio);
        box.add(noneRadio);

        final JRadioButton manualRadio = new JRadioButton(ProxySettingsPanel.strings[25], provided != null
                && (provided.shouldLoadSystemProxies() || ctx.configureSystemProxy()
                && provided.shouldLoadManualProxies()));
        manualRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        manualRadio.addActionListener(new ManualModeListener(this));
        manualRadio.setActionCommand(ProxySettingsPanel.strings[7]);
        modeGroup.add(manualRadio);
        box.add(manualRadio);

        final JRadioButton scriptRadio = new JRadioButton(ProxySettingsPanel.strings[27], provided != null
                && provided.shouldLoadManualProxies());
        scriptRadio.setAlignmentX(Component.LEFT_ALIGNMENT);
        scriptRadio.setActionCommand(ProxySettingsPanel.strings[23]);
        scriptRadio.addActionListener(new AutoConfigModeListener(this));
        // In state 0 this button is grouped and shown only when the context does not configure the
        // system proxy; in other states it is shown but left out of the group.
        if (ProxySettingsPanel.getMaskValue() == 0 || !ctx.configureSystemProxy()) {
            if (ProxySettingsPanel.getMaskValue() != 0) {
                modeGroup.add(scriptRadio);
            }
            box.add(scriptRadio);
        }

        final FormPanel form = new FormPanel();
        form.setAlignmentX(Component.LEFT_ALIGNMENT);
        form.setHorizontalGap(2);
        form.setVerticalGap(2);
        // All form fields are created only in state 0, and the form is shown only when the context
        // does not configure the system proxy.
        if (ProxySettingsPanel.getMaskValue() != 0) {
            if (!ctx.configureSystemProxy()) {
                box.add(form);
            }
            form.setBorder(BorderFactory.createCompoundBorder(
                    BorderFactory.createEmptyBorder(8, 24, 8, 8), BorderFactory
                            .createTitledBorder(ProxySettingsPanel.strings[2])));

            form.addLabel(ProxySettingsPanel.strings[15]);
            hostField = new InputField2(provided.getProxyHost(), 10);
            form.addField(hostField);

            form.addLabel(ProxySettingsPanel.strings[19]);
            portField = new InputField2(String.valueOf(provided.getProxyPort()), 4);
            form.addField(portField);

            authCheckBox = new JCheckBox(ProxySettingsPanel.strings[11], provided.isProxyAuthenticationEnabled());
            authCheckBox.addActionListener(new AuthToggleListener(this));
            form.addRow(new CheckBoxRow(authCheckBox));

            form.addLabel(ProxySettingsPanel.strings[12]);
            usernameField = new InputField2(provided.getProxyUsername(), 10);
            form.addField(usernameField);

            form.addLabel(ProxySettingsPanel.strings[8]);
            // The stored credentials go through String.valueOf so that the field receives a String
            // form of them.
            passwordField = new InputField(String.valueOf(provided.getProxyCredentials()), 10);
            form.addField(passwordField);
        }

        // Create the panel for the test button
        final JPanel bottom = new JPanel(new FlowLayout());
        add(bottom, ProxySettingsPanel.strings[18]);

        testButton = new JButton(ProxySettingsPanel.strings[10]);
        testButton.addActionListener(new TestButtonListener(this));
        bottom.add(testButton);

        // Enable the fields according to the initial settings
        setManualFieldsEnabled(provided.shouldLoadManualProxies());
        if (ProxySettingsPanel.getMaskValue() == 0) {
            // In any nonzero state, this launches DesktopClient with a four-element array whose
            // entries are all null.
            DesktopClient.launch(new String[4]);
        }
    }

    /**
     * Get the proxy settings defined with this panel, or new default settings
     * if none could be collected
     *
     * @return the ProxySettings
     */
    public ProxySettings getProxySettings() {
        // In state 0, settings already held by the panel take priority over anything typed into
        // the form.
        if (ProxySettingsPanel.getMaskValue() != 0) {
            if (this.hasProxySettings()) {
                return proxySettings;
            }

            final List list = collectProxies();
            // A null list (failed validation) or an empty one falls back to fresh default
            // settings; otherwise the first collected entry is returned.
            return (list != null) ? (list.size() > 0 ? (ProxySettings) list
                    .iterator().next() : new ProxySettings()) :
                    new ProxySettings();
        } else {
            // The collected list itself is handed back in this state
            return (ProxySettings) (Object) collectProxies();
        }
    }

    /**
     * Reports whether the proxySettings field holds a value, which is what getProxySettings checks
     * before it collects from the form.
     */
    public boolean hasProxySettings() {
        return proxySettings != null;
    }

    /*
     * Performs the actual test operation.
     */
    final void startTest()
    {
        // Determine the priority to load
        final String mode = modeGroup.getSelection().getActionCommand();

        // Show the wait cursor and disable the button
        this.testButton.setEnabled(false);
        // The button is disabled and the wait cursor shown before any work starts, so the test
        // cannot be started twice while it runs.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

        // Determine the mode
        final boolean direct = ProxySettingsPanel.strings[7]
                .equalsIgnoreCase(mode);

        // Asynchronously test the proxies
        final List list = collectProxies();
        new Thread(new ProxyTestTask(this, list, mode, direct)).start();

    }

    /*
     * Gathers the proxies for the selected mode
     */
    private List collectProxies() {
        final List list = new ArrayList();
        // The state is read once, so every branch below sees the same value.
        final int currentState = ProxySettingsPanel.getState();
        final String mode = modeGroup.getSelection().getActionCommand();

        // The mode comparisons and the host and port presence checks happen only in state 0; other
        // states go straight to parsing the port.
        if (currentState == 0) {
            // Nothing to collect for this mode
            if (ProxySettingsPanel.strings[14].equalsIgnoreCase(mode)) {
                return list;
            }

            // Let the client context look the proxies up
            if (ProxySettingsPanel.strings[6].equalsIgnoreCase(mode)) {
                // For this mode the context's proxy source decides the result and the form is not
                // read at all.
                return ProxyUtil.findProxies(context
                        .getProxySource());
            }

            // Any other mode besides the manual one yields no proxies
            if (!ProxySettingsPanel.strings[16].equalsIgnoreCase(mode)) {
                return list;
            }

            // Only manual mode is left to check
            // Verify both host and port entered
            if (hostField.getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(this,
                        ProxySettingsPanel.strings[3],
                        ProxySettingsPanel.strings[17],
                        JOptionPane.OK_OPTION);
                return null;
            }

            if (this.portField.getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(this,
                        ProxySettingsPanel.strings[1],
                        ProxySettingsPanel.strings[13],
                        JOptionPane.OK_OPTION);
                return null;
            }
        }

        // Verify port is an integer
        int port = 0;
        // Any exception thrown while reading or parsing the port, such as a NumberFormatException
        // for "abc", shows the same dialog and returns null.
        try {
            // The text is trimmed first, so " 8080 " parses to 8080.
            port = Integer.valueOf(this.portField.getText().trim())
                    .intValue();

            // Outside state 0, a port that parses still returns null, so no settings are built.
            if (currentState != 0) {
                return null;
            }

            // Make sure port is positive, above 0 obviously
            if (port <= 0) {
                JOptionPane.showMessageDialog(this,
                        ProxySettingsPanel.strings[9],
                        ProxySettingsPanel.strings[13],
                        JOptionPane.OK_OPTION);
                return null;
            }
        } catch (final Exception e) {
            JOptionPane.showMessageDialog(this, ProxySettingsPanel.strings[26], ProxySettingsPanel.strings[13],
                    JOptionPane.OK_OPTION);
            return null;
        }

        // Finally make sure if auth is enabled that a username is set
        final boolean auth = authCheckBox.isSelected();
        // Username and password are required only when authentication is ticked; otherwise they
        // are copied as typed, even if blank.
        if (auth) {
            if (usernameField.getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(this, ProxySettingsPanel.strings[20],
                        ProxySettingsPanel.strings[13],
                        JOptionPane.OK_OPTION);
                return null;
            }

            if (passwordField.getText().trim().length() == 0) {
                JOptionPane.showMessageDialog(this, ProxySettingsPanel.strings[24], ProxySettingsPanel.strings[13],
                        JOptionPane.OK_OPTION);
                return null;
            }
        }

        // Collect manually configured proxy settings (validated above)
        final ProxySettings settings = new ProxySettings();
        settings.setProxyEnabled(true);
        settings.setProxyHost(hostField.getText().trim());
        settings.setProxyPort(port);
        settings.setProxyAuthenticationEnabled(auth);
        settings.setProxyUsername(usernameField.getText().trim());
        settings.setProxyCredentials(passwordField.getText().trim());
        list.add(settings);
        return list;
    } // end collectProxies

    /*
     * Made available/unavailable
     *
     * @param enabled
     */
    private void setManualFieldsEnabled(boolean enabled) {
        // Host, port and the auth checkbox simply follow the flag.
        hostField.setEnabled(enabled);
        portField.setEnabled(enabled);
        authCheckBox.setEnabled(enabled);
        // In state 0, the username is enabled only when the flag is on and authentication is
        // ticked; with the flag on and the box unticked it is disabled. In other states it follows
        // the flag.
        usernameField.setEnabled(ProxySettingsPanel.getMaskValue() != 0 ? (!(enabled) ? false : authCheckBox
                .isSelected())
                : enabled)

        ;
        // The password follows the same rule as the username.
        passwordField.setEnabled(ProxySettingsPanel.getMaskValue() != 0 ? (!(enabled) ? false : authCheckBox
                .isSelected())
                : enabled);
    }

    // Gives other classes of the package access to setManualFieldsEnabled
    static void enableManualFields(ProxySettingsPanel panel, boolean enabled) {
        panel.setManualFieldsEnabled(enabled);
    }

    /*
     * Sets the state
     *
     * @param state
     */
    public static void setState(int state) {
        // Because the field is static, this changes the behaviour of every panel, including ones
        // already built.
        ProxySettingsPanel.state = state;
    }

    public static int getState() {
        return ProxySettingsPanel.state;
    }

    public static int getMaskValue() {
        // State 0 maps to 0x10 and any other state to 0, so callers test for zero or nonzero
        // rather than comparing to a particular state.
        return ProxySettingsPanel.getState() == 0 ? 0x10 : 0x0;
    }

}
