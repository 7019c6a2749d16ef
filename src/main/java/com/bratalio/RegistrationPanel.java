package com.bratalio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * This panel handles the registration procedure.
 * Its structure:
 * <ul>
 * <li>A status line, which shows progress messages and errors.
 * <li>The input fields for the registration code and, depending on the
 * mode, the confirmation fields the user must fill in.
 * </ul>
 */
class RegistrationPanel
    extends JPanel {
    //The label shown once the registration has been started
    private JLabel infoLabel;

    //The status line, showing progress and errors
    private JLabel statusLabel;

    //The panel which holds the registration code field
    private JPanel fieldsPanel;

    //Just, where the registration code will be placed
    private InputField registrationField;

    //The action hint
    private JLabel hintLabel;

    //The message shown below the fields, also used for the error text
    private HeaderLabel messageArea;

    //Which registration mode?
    private String mode;

    //Where the confirmation fields are located
    private SectionPanel confirmPanel;

    //All input fields, where the user enters his data for the confirmation
    private InputField[] inputFields;

    //The credentials for us to complete the registration. They provide
    //the registration code and the token
    private Credentials credentials;

    //The registration information. It provides the registration URL
    private RegistrationInfo registrationInfo;

    final ClientContext owner;

    //Key used to decode the message table
    private static final int[] XOR_KEY = {14, 48, 100, 21, 103, 6, 66};

    //The decoded message table
    private static final String[] STRINGS;

    static {
        final String[] decoded = new String[23];
        int count = 0;
        count = decodeBlob(decoded, count, "", '\'', 69);
        decodeBlob(decoded, count, "", '\u0012', 6);
        STRINGS = decoded;
    }

    /**
     * Decodes the length-prefixed parts of an encoded blob into the table,
     * starting at the given index, and returns the next free index.
     */
    private static int decodeBlob(final String[] out, int count, final String blob,
                                  final int firstLength, final int seed)
    {
        int partLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            final char[] chars = blob.substring(pos, pos + partLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (seed ^ XOR_KEY[k % 7]));
            }
            out[count++] = new String(chars).intern();
            pos += partLength;
            if (pos >= blob.length()) {
                return count;
            }
            partLength = blob.charAt(pos);
        }
    }

    /**
     * Constructor in ClientContext is just the owner of the form:
     */
    public RegistrationPanel(final ClientContext owner)
    {
        super(new BorderLayout());
        this.owner = owner;

        final SectionPanel topPanel = new SectionPanel();
        topPanel.setColumnGap(8);
        topPanel.setRowGap(8);
        this.add(topPanel, STRINGS[14]);

        mode = owner.messages.getString(STRINGS[0], STRINGS[12]);

        infoLabel = new JLabel(STRINGS[8]);
        infoLabel.setVisible(false);

        topPanel.addLabel(infoLabel);
        statusLabel = new JLabel(STRINGS[4],
                                 owner.icon, JLabel.RIGHT);
        statusLabel.setVisible(false);
        statusLabel.setFont(statusLabel.getFont().deriveFont(Font.BOLD));
        statusLabel.setForeground(Color.BLACK);

        topPanel.addField(statusLabel);

        // OK, and here are the contents for the main input panel where the
        // user will enter the information that is needed for this process.
        registrationField = new InputField();

        this.hintLabel = new JLabel(STRINGS[21]);
        this.hintLabel.setVerticalAlignment(SwingConstants.CENTER);
        this.hintLabel.setVisible(false);
        topPanel.addLabel(this.hintLabel);

        fieldsPanel = new JPanel(new BorderLayout(4,2));
        fieldsPanel.setVisible(false);
        topPanel.addField(fieldsPanel);

        registrationField.setEditable(false);

        fieldsPanel.add(registrationField, STRINGS[19]);

        final Map map = new HashMap();
        map.put(STRINGS[5], owner.userText);
        map.put(STRINGS[6], owner.bankText);

        String label;

        label = owner.messages.format(STRINGS[15], map);
        // Some modes use an alternative message text.
        if (mode.indexOf(STRINGS[22]) != -1) {
            label = owner.messages.format(STRINGS[7], map);
        }
        this.messageArea = new HeaderLabel(label);
        messageArea.setVisible(false);
        messageArea.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
        topPanel.addRow(messageArea);

        // The value of the mode variable tells whether confirmation fields
        // are needed:
        if (mode.indexOf(STRINGS[16]) != -1) {
            confirmPanel = new SectionPanel();
            confirmPanel.setVisible(false);
            topPanel.addRow(confirmPanel);

            String names = owner.messages.lookup(STRINGS[3]);

            if ((names == null) || (names.trim().length() == 0)) {
                throw new RuntimeException(STRINGS[10]);
            }

            final String[] fieldNames = names.split("");
            inputFields = new InputField[fieldNames.length];

            for (int j=0; j < fieldNames.length; j++) {
                final InputField field = new InputField();
                field.setName(fieldNames[j]);
                inputFields[j] = field;
                confirmPanel.addLabel(new JLabel(owner.messages.translate(STRINGS[11] + fieldNames[j])));
                confirmPanel.addField(field);
            }

            HeaderLabel headerLabel =
                new HeaderLabel(owner.messages.format(STRINGS[13], null));
            headerLabel.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
            confirmPanel.addRow(headerLabel);
        }
    }

    public void startRequest()
    {
        infoLabel.setVisible(true);

        statusLabel.setIcon(owner.icon);
        statusLabel.setText(STRINGS[18]);
        statusLabel.setForeground(Color.BLACK);
        statusLabel.setVisible(true);

        final boolean enableSubButton = owner.submitButton.isEnabled();
        owner.submitButton.setEnabled(false);

        final String chipUserID = owner.passwordField.getValue();

        Thread vr = new Thread(new VerifyTask(this, chipUserID, enableSubButton));
        vr.setDaemon(true);
        vr.start();
    }

    public void submit()
    {
        if (inputFields != null) {
            // Build the fields first:

            final Map fields = new HashMap();

            for (int j=0; j<inputFields.length; j++) {
                final InputField field = inputFields[j];
                fields.put(field.getName(), field.getText());
            }

            final RegistrationRequest req = new RegistrationRequest();
            req.setBankId(owner.bankId);
            req.setCompanyCode(owner.companyCode);
            req.setUserName(owner.userName);
            req.setRegistrationCode(credentials.getRegistrationCode());
            req.setToken(credentials.getToken());
            req.setConfirmationFields(fields);

            for (final InputField field : inputFields) {
                field.setEnabled(false);
            }

            this.statusLabel.setText(STRINGS[1]);
            this.statusLabel.setIcon(owner.icon);
            this.statusLabel.setForeground(Color.BLACK);

            final boolean enableSubButton = this.owner.submitButton.isEnabled();

            this.owner.submitButton.setEnabled(false);

            final Thread update = new Thread(new UpdateTask(this, req, enableSubButton));
            update.setDaemon(true);
            update.start();
        } else {
            this.owner.navigator.showNext();
        }
    }

    public void finish()
    {
        // At this point we have the registration Info which will be
        // used to complete the registration:
        try {
            // If a browser is available, hand the registration URL to it:
            if (owner.browser != null) {
                owner.browser.getOpener()
                    .open(STRINGS[9], registrationInfo.getRegistrationUrl());
            }

            if (hintLabel != null) {
                hintLabel.setVisible(true);
            }

            if (fieldsPanel != null) {
                fieldsPanel.setVisible(true);
            }

            owner.submitButton.setEnabled(true);
            owner.cancelButton.setEnabled(true);
        } catch (Throwable t) {

            ClientContext.log.error(STRINGS[20]
                                    + t.getMessage(), t);
            this.statusLabel.setText(STRINGS[2]);
            this.statusLabel.setForeground(Color.red);

            this.messageArea.setText(this.owner.messages
                                     .format(STRINGS[17],
                                        null));

            if (this.hintLabel != null) {
                this.hintLabel.setVisible(false);
            }

            if (this.fieldsPanel != null) {
                this.fieldsPanel.setVisible(false);
            }

            this.messageArea.setVisible(true);

            this.owner.submitButton.setEnabled(false);
        }

        this.owner.updateView();
    }

    static Credentials setCredentials(RegistrationPanel panel, Credentials credentials) {
        panel.credentials = credentials;
        return credentials;
    }

    static Credentials getCredentials(RegistrationPanel panel) {
        return panel.credentials;
    }

    static RegistrationInfo setRegistrationInfo(RegistrationPanel panel, RegistrationInfo registrationInfo) {
        panel.registrationInfo = registrationInfo;
        return registrationInfo;
    }

    static InputField getRegistrationField(RegistrationPanel panel) {
        return panel.registrationField;
    }

    static JLabel getStatusLabel(RegistrationPanel panel) {
        return panel.statusLabel;
    }

    static HeaderLabel getMessageArea(RegistrationPanel panel) {
        return panel.messageArea;
    }

    static String getMode(RegistrationPanel panel) {
        return panel.mode;
    }

    static SectionPanel getConfirmPanel(RegistrationPanel panel) {
        return panel.confirmPanel;
    }

    static InputField[] getInputFields(RegistrationPanel panel) {
        return panel.inputFields;
    }

    static JLabel getHintLabel(RegistrationPanel panel) {
        return panel.hintLabel;
    }

    static JPanel getFieldsPanel(RegistrationPanel panel) {
        return panel.fieldsPanel;
    }
}
