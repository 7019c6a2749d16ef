/*
 * Keeps each size query's width from the JTextField superclass and replaces the height with a
 * share of the surrounding frame's height. The height is taken after subtracting the
 * PasswordPanel's message pane plus 5 pixels when that pane exists. Until the field is in a
 * window, it uses one of PasswordPanel's fixed sizes.
 */
package com.obs.desktopclient;

import java.awt.Dimension;

import javax.swing.JTextField;

/** Text field whose height is a share of its window's height. */
class ResizingTextField extends JTextField {
    final PasswordPanel owner;

    ResizingTextField(PasswordPanel p) {
        owner = p;
    }

    private Dimension computeSize(int computedWidth) {
        // A layoutMode of 0 selects compactSize, and any other value selects wideSize.
        Dimension frameSize =
                getTopLevelAncestor() != null ? getTopLevelAncestor().getSize()
                        : owner.layoutMode == 0 ? PasswordPanel.compactSize
                                : PasswordPanel.wideSize;
        int messageHeight =
                owner.messagePane != null ? owner.messagePane.getPreferredSize().height + 5 : 0;
        int frameHeight = frameSize.height - messageHeight;
        // The division is integer before the scaling. A frame height of 600 gives 60, times 3.5,
        // so 210, and a height of 605 also gives 210.
        int computedHeight = (int) ((frameHeight / 10) * 3.5);
        return new Dimension(computedWidth, computedHeight);
    }

    @Override
    public Dimension getMaximumSize() {
        return computeSize(super.getMaximumSize().width);
    }

    @Override
    public Dimension getPreferredSize() {
        return computeSize(super.getPreferredSize().width);
    }

    @Override
    public Dimension getMinimumSize() {
        return computeSize(super.getMinimumSize().width);
    }
}
