/*
 * A gradient panel whose start and end colours are always derived from whatever background is set.
 * On construction it reads its background from UIManager under a key built at class load. The
 * setBackground override keeps the two gradient colours tied to that background.
 */
package com.obs.desktopclient;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.UIManager;

public class BasePanel extends GradientPanel
{
    private static final String backgroundKey;
    
    static {
        // Each character of the literal is XORed with 17 ^ key[j % 7], and the result is interned
        // as the UIManager lookup key.
        final int[] key = { 64, 30, 121, 111, 26, 45, 123 };
        final char[] charArray = "".toCharArray();
        for (int j = 0; j < charArray.length; ++j) {
            charArray[j] ^= (char)(17 ^ key[j % 7]);
        }
        backgroundKey = new String(charArray).intern();
    }
    
    public BasePanel() {
        this.initialize();
    }
    
    public BasePanel(final boolean b) {
        super(b);
        this.initialize();
    }
    
    public BasePanel(final LayoutManager layoutManager) {
        super(layoutManager);
        this.initialize();
    }
    
    public BasePanel(final LayoutManager layoutManager, final boolean b) {
        super(layoutManager, b);
        this.initialize();
    }
    
    private void initialize() {
        super.setArcWidth(0);
        super.setArcHeight(1);
        // This goes through the override below, so the gradient colours are recomputed from the
        // UIManager colour, which is null if the key has no entry.
        this.setBackground(UIManager.getColor(BasePanel.backgroundKey));
    }
    
    /**
     * Swing can call this override while the superclass constructor is still running, during
     * look-and-feel colour installation, so it may run before initialize.
     */
    @Override
    public void setBackground(final Color color) {
        super.setBackground(color);
        // The same factor 0.9 is used for both ends: lightened for the start colour and darkened
        // for the end colour.
        super.setStartColor(ColorUtils.lighten(color, 0.8999999761581421));
        super.setEndColor(ColorUtils.darken(color, 0.8999999761581421));
    }
}
