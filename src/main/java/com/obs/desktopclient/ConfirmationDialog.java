/*
 * Builds a resizable dialog that hosts a ConnectPanel form, wired to the context's data channel
 * and that channel's connection settings, plus an action panel with two buttons whose listeners
 * are given this dialog. Both constructors pass the parent and the context's resources to
 * BaseDialog, then call buildUi. buildUi sets the message and main component, sizes the dialog,
 * resets the form and places the dialog relative to the parent. getResult and setResult hand the
 * form's listener in and out, so they depend on buildUi having created the form. The texts table
 * is filled by the static block when the class loads, before any constructor runs.
 */
package com.obs.desktopclient;

import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;

public class ConfirmationDialog extends BaseDialog
{
    /**
     * Created once in buildUi; both result accessors go through it.
     */
    ConnectPanel   form;
    private ClientContext context;
    /**
     * Four entries: index 2 is the message, 1 and 0 are the button labels, and 3 is the caption
     * passed with the action panel.
     */
    private static final String[] texts;
    
    public ConfirmationDialog(JFrame parent, ClientContext context)
    {
        // The context must be non-null, because its resources are read here before the field is
        // assigned.
        super(parent, null, context.getResources(), false);
        this.context = context;
        this.buildUi(parent);
    }
    
    public ConfirmationDialog(JDialog parent, ClientContext context) {
        super(parent, null, context.getResources(), false);
        this.context = context;
        this.buildUi(parent);
    }
    
    private void buildUi(Window parent) {
        this.setResizable(true);
        this.showMessage(ConfirmationDialog.texts[2]);
        // The channel is read once, so the instance given to the form is the same one that
        // supplies the connection settings.
        final DataChannel channel = this.context.getChannel();
        this.form = new ConnectPanel(parent, this.context.getResources(), this.context.getOptions(), channel, channel.getConnection().getSettings());
        // This has to run after the form exists, since the form supplies the button that becomes
        // the root pane's default button.
        this.getRootPane().setDefaultButton(this.form.getActionButton());
        this.setMainComponent(this.form);
        final JPanel actionpanel = new JPanel();
        actionpanel.setOpaque(false);
        final JButton morebutton = new JButton(ConfirmationDialog.texts[1]);
        morebutton.addActionListener(new MoreButtonListener(this));
        actionpanel.add(morebutton);
        final JButton backButton = new JButton(ConfirmationDialog.texts[0]);
        backButton.addActionListener(new BackButtonListener(this));
        actionpanel.add(backButton);
        this.addPanel(actionpanel, ConfirmationDialog.texts[3]);
        // The fixed 454 by 302 size is set before setLocationRelativeTo, so the placement uses the
        // final size.
        this.setSize(454, 302);
        this.form.reset();
        this.setLocationRelativeTo(parent);
    }
    
    public MessageListener getResult()
    {
        return this.form.getListener();
    }
    
    public void setResult(final MessageListener result)
    {
        this.form.setListener(result);
    }
    
    // Decodes the packed, XOR-masked string table.
    static {
        final int[] masks = {127, 13, 25, 24, 47, 93, 39};
        final String[] decoded = new String[4];
        int count = 0;
        final String packed = "";
        final int packedLength = "".length();
        int chunkLength = 5;
        int position = -1;
        // Each pass moves one past the current position and decodes a chunk of chunkLength
        // characters starting there. The character right after the chunk gives the next chunk's
        // length. For example, the first chunk covers 0 to 4, position becomes 5, charAt(5) is the
        // next length, and the next chunk starts at 6.
        while (true) {
            ++position;
            final char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; ++k) {
                // Each character is XORed with 70 combined with a mask chosen cyclically by k % 7,
                // so masks repeat every seven characters.
                chars[k] = (char)(chars[k] ^ (70 ^ masks[k % 7]));
            }
            decoded[count++] = new String(chars).intern();
            if ((position += chunkLength) >= packedLength) {
                break;
            }
            chunkLength = packed.charAt(position);
        }
        // The second run keeps count going, so its entries follow the first run's entries in the
        // same four-slot array. It uses a first chunk length of 17 and the base value 127.
        final String packed2 = "";
        final int packedLength2 = "".length();
        int chunkLength2 = 17;
        int position2 = -1;
        while (true) {
            ++position2;
            final char[] chars = packed2.substring(position2, position2 + chunkLength2).toCharArray();
            for (int k = 0; k < chars.length; ++k) {
                chars[k] = (char)(chars[k] ^ (127 ^ masks[k % 7]));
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
