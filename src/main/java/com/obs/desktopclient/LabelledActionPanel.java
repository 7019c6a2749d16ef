/*
 * Header bar that puts a bold title label in one BorderLayout slot. When a listener is given, it
 * also adds an IconButton inside a transparent flow-layout panel in another slot. ColorParser
 * applies colours from the MessageBundle to the panel and to the label, twice each. The first pass
 * uses the plain label name, and the second uses that name plus a suffix from the string table.
 * The title stays empty until setTitle is called, and getTitle reads it back from the label.
 */
package com.obs.desktopclient;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class LabelledActionPanel extends BasePanel {

    private JLabel titleLabel;

    /**
     * Slots 0 and 3 are the BorderLayout constraints for the title and the button row. Slots 1 and
     * 2 are the key suffixes for the label and the panel.
     */
    private static final String[] strings = new String[4];

    static {
        int count = decodeInto(strings, 0, "", 4, 69);
        // The second pass starts at the index the first pass returned, so the two passes fill
        // adjacent slots.
        decodeInto(strings, count, "", 7, 40);
    }

    /** Unpacks length-prefixed, XOR-masked chunks into the table and returns the next free index. */
    private static int decodeInto(String[] table, int index, String packed, int firstLength, int key) {
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ maskAt(k)));
            }
            table[index++] = new String(chars).intern();
            if ((pos += chunkLength) < packed.length()) {
                chunkLength = packed.charAt(pos);
            } else {
                return index;
            }
        }
    }

    private static int maskAt(int position) {
        switch (position % 7) {
            case 0:
                return 71;
            case 1:
                return 20;
            case 2:
                return 2;
            case 3:
                return 107;
            case 4:
                return 14;
            case 5:
                return 127;
            default:
                return 50;
        }
    }

    public LabelledActionPanel(MessageBundle bundle, ActionListener listener, String labelName) {
        super(new BorderLayout(4, 4));
        // The border colour is taken from the background before ColorParser recolours the panel,
        // so it is a darker shade of the initial background.
        setBorder(new EdgeBorder(getBackground().darker(), 0, 0, 1, 0));
        ColorParser.applyColors(bundle, this, labelName);
        String panelId = labelName + strings[2];
        ColorParser.applyColors(bundle, this, panelId);
        titleLabel = new JLabel();
        titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        ColorParser.applyColors(bundle, titleLabel, labelName);
        ColorParser.applyColors(bundle, titleLabel, labelName + strings[1]);
        // Transparent so the panel's colours show through behind the title text.
        titleLabel.setOpaque(false);
        // Empty insets of 2, 4, 3 and 0 pixels for top, left, bottom and right.
        titleLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 3, 0));
        add(titleLabel, strings[0]);
        // With a null listener no button row is created, and the header shows only the title.
        if (listener != null) {
            JPanel buttonPanel = new JPanel(new FlowLayout());
            buttonPanel.setOpaque(false);
            add(buttonPanel, strings[3]);
            IconButton iconButton = new IconButton(bundle);
            iconButton.addActionListener(listener);
            buttonPanel.add(iconButton);
        }
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
    }

    public String getTitle() {
        return titleLabel.getText();
    }
}
