/*
 * Menu item that reads its background color from a MessageBundle and keeps a hovered flag that
 * HoverMouseHandler sets. Each constructor mirrors a JMenuItem constructor, stores the bundle and
 * then calls loadBackground, so a bad color value makes construction fail. updateUI installs
 * ThemedMenuItemUI only when Guard.isEnabled() is true. Because JMenuItem's constructor calls
 * updateUI, the UI is installed before the fields here are assigned.
 */
package com.obs.desktopclient;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public class ThemedMenuItem
    extends JMenuItem
{
    boolean hovered = false;
    /**
     * Starts as the highlight color and is replaced by the bundle value in every constructor.
     */
    Color background = HighlightPainter.highlightColor;
    private MessageBundle resources;
    private static final String resourceKey;
    
    static
    {
        char[] chars = "".toCharArray();

        for (int pos = 0; pos < chars.length; pos++)
        {
            int key;
            switch (pos % 7)
            {
                case 0: key = 120; break;
                case 1: key = 7; break;
                case 2: key = 40; break;
                case 3: key = 103; break;
                case 4: key = 31; break;
                case 5: key = 112; break;
                default: key = 81; break;
            }
            // Each char is XORed with a key picked by its position modulo 7, combined with the
            // constant 10, to build the bundle key.
            chars[pos] = (char) (chars[pos] ^ (10 ^ key));
        }

        resourceKey = new String (chars).intern();
    }

    public ThemedMenuItem (MessageBundle resources)
        throws Exception
    {
        this.resources = resources;
        loadBackground();
    }

    public ThemedMenuItem (MessageBundle resources, String text)
        throws Exception
    {
        super (text);
        this.resources = resources;
        loadBackground();
    }

    public ThemedMenuItem (MessageBundle resources, String text, int mnemonic)
        throws Exception
    {
        super (text, mnemonic);
        this.resources = resources;
        loadBackground();
    }

    public ThemedMenuItem (MessageBundle resources, Action action)
        throws Exception
    {
        super (action);
        this.resources = resources;
        loadBackground();
    }

    public ThemedMenuItem (MessageBundle resources, Icon icon)
        throws Exception
    {
        super (icon);
        this.resources = resources;
        loadBackground();
    }

    public ThemedMenuItem (MessageBundle resources, String text, Icon icon)
        throws Exception
    {
        super (text, icon);
        this.resources = resources;
        loadBackground();
    }

    public void updateUI()
    {
        if (!Guard.isEnabled())
        {    
            super.updateUI();
        }
        else
        {
            setUI (new ThemedMenuItemUI (this));
        }
    }

    private void loadBackground()
        throws Exception
    {
        // Parse errors and lookup failures propagate to the constructor that called this method.
        background = ColorParser.parse (resources.getValue (resourceKey));
    }
}
