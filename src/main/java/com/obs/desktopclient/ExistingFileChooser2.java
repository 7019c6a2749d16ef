/*
 * A file chooser that approves a selection only when it is null or names a file that already
 * exists. For any other choice it shows an error dialog over the given parent component and stays
 * open. The dialog's text and title come from a static table that is decoded once, when the class
 * loads.
 */
package com.obs.desktopclient;

import java.awt.Component;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileSystemView;

final class ExistingFileChooser2 extends JFileChooser
{
    final Component parent;
    private static final String[] messages;

    // the messages are stored XOR-encoded in length-prefixed chunks
    static
    {
        String packed = "";
        int[] keys = {66, 112, 93, 25, 4, 58, 29};
        String[] decoded = new String[2];
        int count = 0;
        int index = -1;
        // The first chunk's length is this character's value, and each later length is the
        // character just past the previous chunk, which the increment at the top of the loop then
        // skips.
        int chunkLength = '\'';

        while (true)
        {
            index++;

            char[] chars = packed.substring(index, index + chunkLength).toCharArray();

            for (int position = 0; position < chars.length; position++)
            {
                // Each char is XOR'd with 43 ^ keys[position % 7], so the key repeats every seven
                // chars, and position 8 uses keys[1].
                chars[position] = (char) (chars[position] ^ (43 ^ keys[position % 7]));
            }

            decoded[count++] = new String(chars).intern();

            index += chunkLength;

            if (index >= packed.length())
            {
                break;
            }

            chunkLength = packed.charAt(index);
        }

        messages = decoded;
    }

    ExistingFileChooser2(FileSystemView fileSystemView, Component parent)
    {
        super(fileSystemView);

        this.parent = parent;
    }

    @Override
    public void approveSelection()
    {
        if ((getSelectedFile() == null) || getSelectedFile().exists())
        {
            super.approveSelection();
        }
        else
        {
            // Because super.approveSelection is not called here, the chooser stays open.
            // messages[0] is the dialog's text and messages[1] its title.
            JOptionPane.showMessageDialog(this.parent, messages[0], messages[1], JOptionPane.ERROR_MESSAGE, null);
        }
    }
}
