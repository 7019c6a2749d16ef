/*
 * A text pane whose minimum, preferred and maximum heights are all fixed at two lines of its
 * current font plus 10 pixels. Each width is the one JTextPane itself reports for that size.
 */
package com.obs.desktopclient;

import java.awt.Dimension;
import java.awt.FontMetrics;

import javax.swing.JTextPane;

class TwoLineTextPane extends JTextPane
{
    final CredentialsPanel owner;

    TwoLineTextPane(CredentialsPanel owner)
    {
        super();

        this.owner = owner;
    }

    private Dimension twoLineSize(int width)
    {
        FontMetrics metrics = this.getFontMetrics(this.getFont());
        // With a font height of 16, this gives 16 * 2 + 10 = 42 pixels.
        int height = metrics.getHeight() * 2 + 10;

        return new Dimension(width, height);
    }

    @Override
    public Dimension getMaximumSize()
    {
        return this.twoLineSize(super.getMaximumSize().width);
    }

    @Override
    public Dimension getPreferredSize()
    {
        return this.twoLineSize(super.getPreferredSize().width);
    }

    @Override
    public Dimension getMinimumSize()
    {
        return this.twoLineSize(super.getMinimumSize().width);
    }
}
