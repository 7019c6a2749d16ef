/*
 * Lays out one confirmation step as a form. The form holds labels and a read-only field that start
 * hidden and an instructions box. When the bundle's content text contains one marker, it also
 * holds a block of input fields built from a bundle string. startVerification shows a progress
 * title and runs a LoginTask on a daemon thread. submit either sends an InstallAction holding the
 * entered field values on another daemon thread, or, when there are no fields, advances the
 * parent's model. finish saves the registration URL and reveals the hidden parts, or shows an
 * error state if anything fails. Static accessors let other classes read and set private state.
 * registration must be set before submit sends an action, and registrationInfo before finish.
 */
package com.obs.desktopclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

class ConfirmationPanel extends JPanel
{
    private JLabel statusLabel;
    private JLabel titleLabel;
    private JPanel fieldsPanel;
    private TextInput readOnlyField;
    private JLabel hintLabel;
    private MessageComponent instructionsBox;
    private String contentText;
    private FormSection fieldsContainer;
    private TextInput[] fields;
    private AuthSession registration;
    private RegistrationInfo registrationInfo;
    /**
     * Shared context that supplies the bundle, icon, buttons, model, settings and the identifiers
     * copied into the InstallAction.
     */
    final ClientContext2 parent;
    private static final String[] texts;
    
    public ConfirmationPanel(final ClientContext2 parent) {
        super(new BorderLayout());
        this.parent = parent;
        final FormSection formsection = new FormSection();
        formsection.setHorizontalGap(8);
        formsection.setVerticalGap(8);
        this.add((Component)formsection, ConfirmationPanel.texts[18]);
        // The substring checks below test this text to pick the instructions message and to decide
        // whether the input fields are built.
        this.contentText = parent.bundle.getString(ConfirmationPanel.texts[7], ConfirmationPanel.texts[19]);
        this.statusLabel = new JLabel(ConfirmationPanel.texts[1]);
        this.statusLabel.setVisible(false);
        formsection.addComponent((Component)this.statusLabel);
        // The constant 4 is SwingConstants.TRAILING for the horizontal alignment. On the next
        // lines, deriveFont(1) makes the font bold.
        this.titleLabel = new JLabel(ConfirmationPanel.texts[8], parent.icon, 4);
        this.titleLabel.setVisible(false);
        this.titleLabel.setFont(this.titleLabel.getFont().deriveFont(1));
        this.titleLabel.setForeground(Color.BLACK);
        formsection.addTrailingComponent(this.titleLabel);
        this.readOnlyField = new TextInput();
        this.hintLabel = new JLabel(ConfirmationPanel.texts[5]);
        // The value 0 is SwingConstants.CENTER.
        this.hintLabel.setVerticalAlignment(0);
        this.hintLabel.setVisible(false);
        formsection.addComponent((Component)this.hintLabel);
        this.fieldsPanel = new JPanel(new BorderLayout(4, 2));
        this.fieldsPanel.setVisible(false);
        formsection.addTrailingComponent(this.fieldsPanel);
        this.readOnlyField.setEditable(false);
        this.fieldsPanel.add((Component)this.readOnlyField, ConfirmationPanel.texts[17]);
        // Supplies the title and subtitle values that bundle.format fills into the instructions
        // message.
        final Map map = new HashMap();
        map.put(ConfirmationPanel.texts[10], parent.title);
        map.put(ConfirmationPanel.texts[21], parent.subtitle);
        String msgtxt = parent.bundle.format(ConfirmationPanel.texts[14], map);
        // When the content text contains the marker at index 13, message 11 replaces the default
        // message 14.
        if (this.contentText.indexOf(ConfirmationPanel.texts[13]) != -1) {
            msgtxt = parent.bundle.format(ConfirmationPanel.texts[11], map);
        }
        (this.instructionsBox = new MessageComponent(msgtxt)).setVisible(false);
        this.instructionsBox.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
        formsection.addFullWidthComponent((Component)this.instructionsBox);
        // Without the marker at index 15, fieldsContainer and fields stay null. In that case
        // submit just calls model.next().
        if (this.contentText.indexOf(ConfirmationPanel.texts[15]) != -1) {
            this.fieldsContainer = new FormSection();
            this.fieldsContainer.setVisible(false);
            formsection.addFullWidthComponent((Component)this.fieldsContainer);
            final String fieldsText = parent.bundle.findString(ConfirmationPanel.texts[6]);
            // A missing or blank field definition stops construction with a RuntimeException.
            if (fieldsText == null || fieldsText.trim().length() == 0) {
                throw new RuntimeException(ConfirmationPanel.texts[2]);
            }
            final String[] fields = fieldsText.split("");
            this.fields = new TextInput[fields.length];
            for (int f = 0; f < fields.length; ++f) {
                final TextInput field = new TextInput();
                // The field's name becomes the key for its value in submit, and it also forms the
                // label's bundle key below.
                field.setName(fields[f]);
                this.fields[f] = field;
                this.fieldsContainer.addComponent((Component)new JLabel(parent.bundle.getText(ConfirmationPanel.texts[22] + fields[f])));
                this.fieldsContainer.addTrailingComponent(field);
            }
            final MessageComponent label = new MessageComponent(parent.bundle.format(ConfirmationPanel.texts[4], (Map)null));
            label.setBorder(BorderFactory.createEmptyBorder(0, 12, 0, 0));
            this.fieldsContainer.addFullWidthComponent((Component)label);
        }
    }
    
    /**
     * Shows the status label and the progress title, then starts a LoginTask on a daemon thread so
     * it does not keep the JVM alive.
     */
    public void startVerification() {
        this.statusLabel.setVisible(true);
        this.titleLabel.setIcon(this.parent.icon);
        this.titleLabel.setText(ConfirmationPanel.texts[20]);
        this.titleLabel.setForeground(Color.BLACK);
        this.titleLabel.setVisible(true);
        // The secondary button's prior enabled state is captured before the button is disabled and
        // passed to the task.
        final boolean wastrayenabled = this.parent.secondaryButton.isEnabled();
        this.parent.secondaryButton.setEnabled(false);
        // The advanced value is read on the calling thread before the worker starts.
        final String advanced = this.parent.expandPanel.getValue();
        final Thread thread = new Thread(new LoginTask(this, advanced, wastrayenabled));
        thread.setDaemon(true);
        thread.start();
    }
    
    public void submit() {
        // fields is non-null only when the constructor built the input block.
        if (this.fields != null) {
            // Maps each field name to its current text. Duplicate names keep the value of the
            // later field.
            final Map responses = new HashMap();
            for (int f = 0; f < this.fields.length; ++f) {
                final TextInput field = this.fields[f];
                responses.put(field.getName(), field.getText());
            }
            final InstallAction action = new InstallAction();
            action.setBankId(this.parent.summary);
            action.setCompanyCode(this.parent.path);
            action.setUserName(this.parent.hint);
            // registration must already be set through the accessor, or this line throws.
            action.setRegistrationCode(this.registration.getRegistrationCode());
            action.setToken(this.registration.getToken());
            action.setConfirmationFields(responses);
            // All fields are disabled so their values cannot change while the action runs.
            final TextInput[] fields = this.fields;
            for (int count = fields.length, index = 0; index < count; ++index) {
                fields[index].setEnabled(false);
            }
            this.titleLabel.setText(ConfirmationPanel.texts[3]);
            this.titleLabel.setIcon(this.parent.icon);
            this.titleLabel.setForeground(Color.BLACK);
            // As in startVerification, the prior enabled state goes to the runnable along with the
            // action.
            final boolean wastrayenabled = this.parent.secondaryButton.isEnabled();
            this.parent.secondaryButton.setEnabled(false);
            final Thread thread = new Thread(new ActionRunnable(this, action, wastrayenabled));
            thread.setDaemon(true);
            thread.start();
        }
        else {
            this.parent.model.next();
        }
    }
    
    /**
     * On success, this saves the registration URL when settings exist, shows the hint label and
     * the read-only field panel, and enables both buttons.
     */
    public void finish() {
        try {
            if (this.parent.settings != null) {
                // If registrationInfo was never set, the resulting exception lands in the catch
                // below and produces the error state.
                this.parent.settings.getPreferences().setValue(ConfirmationPanel.texts[12], this.registrationInfo.getRegistrationUrl());
            }
            if (this.hintLabel != null) {
                this.hintLabel.setVisible(true);
            }
            if (this.fieldsPanel != null) {
                this.fieldsPanel.setVisible(true);
            }
            this.parent.secondaryButton.setEnabled(true);
            this.parent.primaryButton.setEnabled(true);
        }
        catch (Throwable t) {
            ClientContext2.logger.error(ConfirmationPanel.texts[0] + t.getMessage(), t);
            this.titleLabel.setText(ConfirmationPanel.texts[9]);
            this.titleLabel.setForeground(Color.red);
            this.instructionsBox.setText(this.parent.bundle.format(ConfirmationPanel.texts[16], (Map)null));
            if (this.hintLabel != null) {
                this.hintLabel.setVisible(false);
            }
            if (this.fieldsPanel != null) {
                this.fieldsPanel.setVisible(false);
            }
            this.instructionsBox.setVisible(true);
            this.parent.secondaryButton.setEnabled(false);
        }
        // Runs after either outcome, so the parent's state reflects the visibility changes made
        // above.
        this.parent.refreshState();
    }
    
    /**
     * The static accessors expose private fields to other classes. Each setter returns the value
     * it just assigned.
     */
    static AuthSession access$002(final ConfirmationPanel panel, final AuthSession session) {
        return panel.registration = session;
    }
    
    static AuthSession access$000(final ConfirmationPanel panel) {
        return panel.registration;
    }
    
    static RegistrationInfo access$102(final ConfirmationPanel panel, final RegistrationInfo info) {
        return panel.registrationInfo = info;
    }
    
    static TextInput access$200(final ConfirmationPanel panel) {
        return panel.readOnlyField;
    }
    
    static JLabel access$300(final ConfirmationPanel panel) {
        return panel.titleLabel;
    }
    
    static MessageComponent access$400(final ConfirmationPanel panel) {
        return panel.instructionsBox;
    }
    
    static String access$500(final ConfirmationPanel panel) {
        return panel.contentText;
    }
    
    static TextInput[] access$600(final ConfirmationPanel panel) {
        return panel.fields;
    }
    
    static JLabel access$700(final ConfirmationPanel panel) {
        return panel.hintLabel;
    }
    
    static FormSection access$800(final ConfirmationPanel panel) {
        return panel.fieldsContainer;
    }
    
    static JPanel access$900(final ConfirmationPanel panel) {
        return panel.fieldsPanel;
    }
    
    // Decodes the packed, XOR-masked string table.
    static {
        // Same decoding scheme as ConfirmationDialog, here filling 23 entries. The first run
        // starts with a 31-character chunk and base value 29. The second starts with 12 and base
        // value 102.
        final int[] masks = {55, 1, 35, 69, 120, 101, 64};
        final String[] decoded = new String[23];
        int count = 0;
        final String packed = "";
        final int packedLength = "".length();
        int chunkLength = 31;
        int position = -1;
        while (true) {
            ++position;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; ++k) {
                chars[k] = (char)(chars[k] ^ (29 ^ masks[k % 7]));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        final String packed2 = "";
        final int packedLength2 = "".length();
        int chunkLength2 = 12;
        int position2 = -1;
        while (true) {
            ++position2;
            final char[] chars = packed2.substring(position2, position2 + chunkLength2).toCharArray();
            for (int k = 0; k < chars.length; ++k) {
                chars[k] = (char)(chars[k] ^ (102 ^ masks[k % 7]));
            }
            decoded[count++] = new String(chars).intern();
            if ((position2 += chunkLength2) >= packedLength2) {
                break;
            }
            chunkLength2 = packed2.charAt(position2);
        }
        texts = decoded;
    }
}
