/*
 * Handles a button press by prompting for a new value for the owning EditorPanel. An accepted
 * value is written back into the panel and shown in its label after the prefix. The save button is
 * then enabled, the pressed button is darkened to blue, and the panel is repainted. A null prompt
 * result leaves everything unchanged.
 */
package com.bratalio;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

class ValueEditListener implements ActionListener
{
    final EditorPanel owner;
    final JButton button;
    private final static String prefix;

    static
    {
        char[] ch = "".toCharArray();
        for (int i = 0; i < ch.length; i++)
        {
            ch[i] = (char) (ch[i] ^ (49 ^ (i % 7 == 0 ? 24 : i % 7 == 1 ? 107 : i % 7 == 2 ? 117 : i % 7 == 3 ? 40 : i % 7 == 4 ? 82 : i % 7 == 5 ? 65 : 28)));
        }
        prefix = new String(ch).intern();
    }

    ValueEditListener(EditorPanel owner, JButton button)
    {
        this.owner = owner;
        this.button = button;
    } // end of ValueEditListener(..)

    public void actionPerformed(ActionEvent e)
    {
        // A null result is treated as cancel.
        String value = Bootstrap.promptValue(owner, owner.value);

        if (value == null)
        {
            return;
        }

        owner.value = value;
        owner.label.setText(prefix+owner.value);
        // Saving is enabled for any non-null result, even one equal to the old value.
        owner.saveButton.setEnabled(true);
        button.setForeground(Color.blue.darker());
        owner.repaint();
    } // end of actionPerformed(..)

} // end of class ValueEditListener
