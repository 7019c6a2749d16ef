/*
 * A panel whose two shade levels are derived from its background colour. Every constructor ends in
 * initPanel, which takes the background from the look-and-feel colour under backgroundKey. The
 * overridden setBackground then stores a lightened shade and a darkened alternate shade through
 * the base class.
 */
package com.bratalio;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.UIManager;

public class TintedPanel extends BasePanel
{
    private static final String backgroundKey;

    /**
     * The key is computed once per class load by XORing each character with a key that repeats
     * every 7 positions.
     */
    static
    {
        char[] ch = "".toCharArray();
        for (int i = 0; i < ch.length; i++)
        {
            ch[i] = (char) (ch[i] ^ (98 ^ (i % 7 == 0 ? 85 : i % 7 == 1 ? 102 : i % 7 == 2 ? 17 : i % 7 == 3 ? 102 : i % 7 == 4 ? 9 : i % 7 == 5 ? 33 : 93)));
        }
        backgroundKey = new String(ch).intern();
    }

    public TintedPanel() { initPanel();}

    public TintedPanel(boolean isDoubleBuffered)
    {
        super(isDoubleBuffered);
        
        initPanel();
    }

    public TintedPanel(LayoutManager layout) { super(layout); initPanel();}

    public TintedPanel(LayoutManager layout, boolean isDoubleBuffered)
    {
        super(layout, isDoubleBuffered);
        
        initPanel();
    }

    private void initPanel()
    {
        // The setBackground call below sets both levels again from the chosen colour.
        super.setShadeLevel(0);
        super.setAltShadeLevel(1);
        
        setBackground(UIManager.getColor(backgroundKey));
    }

    /**
     * This setBackground(color) method generates the light and dark shade levels from
     * this color.
     *
     * @param background java.awt.Color
     */
    @Override
    public void setBackground(Color background)
    {
        super.setBackground(background);
        // Both shades use the same factor, which is 0.9f widened to double. lighten gives the main
        // shade and darken gives the alternate shade.
        super.setShadeLevel(ColorUtils.lighten(background, 0.8999999761581421));
        super.setAltShadeLevel(ColorUtils.darken(background, 0.8999999761581421));
    }

} // end of class TintedPanel
