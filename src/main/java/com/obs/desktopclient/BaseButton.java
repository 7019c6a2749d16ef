/*
 * A Swing button that swaps in its own BaseButtonUI delegate and starts out transparent, with a
 * hover listener and an action listener attached. Each constructor sets the painting, filled and
 * highlight fields and then calls init, whose disablePainting call leaves painting false and the
 * button not opaque. The package-level enablePainting and disablePainting flip the painting flag
 * and refresh the UI through SwingUtilities.updateComponentTreeUI, which calls updateUI and so
 * installs a new BaseButtonUI each time.
 */
package com.obs.desktopclient;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class BaseButton extends JButton
{
    /**
     * Every constructor sets this true, but init then calls disablePainting, so a newly built
     * button holds false here.
     */
    protected boolean painting;
    protected boolean filled;
    protected Color highlightColor;
    
    public BaseButton() {
        this.painting = true;
        this.filled = true;
        // The shared static default is read once per button, so a later setHighlightColor affects
        // only this instance.
        this.highlightColor = HighlightPainter.highlightColor;
        this.init();
    }
    
    public BaseButton(final String s) {
        super(s);
        this.painting = true;
        this.filled = true;
        this.highlightColor = HighlightPainter.highlightColor;
        this.init();
    }
    
    public BaseButton(final Action a) {
        super(a);
        this.painting = true;
        this.filled = true;
        this.highlightColor = HighlightPainter.highlightColor;
        this.init();
    }
    
    public BaseButton(final Icon icon) {
        super(icon);
        this.painting = true;
        this.filled = true;
        this.highlightColor = HighlightPainter.highlightColor;
        this.init();
    }
    
    public BaseButton(final String s, final Icon icon) {
        super(s, icon);
        this.painting = true;
        this.filled = true;
        this.highlightColor = HighlightPainter.highlightColor;
        this.init();
    }
    
    public Color getHighlightColor() {
        return this.highlightColor;
    }
    
    public void setHighlightColor(final Color highlightColor) {
        this.highlightColor = highlightColor;
    }
    
    public boolean isFilled() {
        return this.filled;
    }
    
    public void setFilled(final boolean filled) {
        this.filled = filled;
    }
    
    @Override
    public void updateUI() {
        // JButton's own constructor calls updateUI before this class's field assignments run, so
        // the first BaseButtonUI sees painting and filled false and highlightColor null.
        this.setUI(new BaseButtonUI(this));
    }
    
    private void init() {
        this.setFocusPainted(false);
        this.setOpaque(false);
        this.setBorderPainted(true);
        this.setBackground(Color.white);
        // 0 is SwingConstants.CENTER.
        this.setVerticalAlignment(0);
        this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        this.disablePainting();
        super.addMouseListener(new HoverAdapter(this));
        super.addActionListener(new ButtonActionListener(this));
    }
    
    final void enablePainting() {
        this.painting = true;
        // This first refresh rebuilds the delegate with painting true, and opacity is turned on
        // only for an enabled, visible button, followed by a second refresh so the new delegate
        // sees the opaque state.
        SwingUtilities.updateComponentTreeUI(this);
        if (this.isEnabled() && this.isVisible()) {
            this.setOpaque(true);
            SwingUtilities.updateComponentTreeUI(this);
        }
    }
    
    final void disablePainting() {
        this.painting = false;
        // Here the refresh comes before opacity is cleared, and no second refresh follows.
        SwingUtilities.updateComponentTreeUI(this);
        this.setOpaque(false);
    }
}
