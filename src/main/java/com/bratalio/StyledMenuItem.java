/*
 * Gives a Swing menu item a color read from the Translator's resources and parsed into a Color,
 * and swaps in StyledMenuItemUI when Platform reports a custom theme. Each of the six constructors
 * stores the bundle first, then calls loadColor, which needs it.
 */
package com.bratalio;

import java.awt.Color;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JMenuItem;

public class StyledMenuItem extends JMenuItem
{
    private static final String resourceKey;

    // decode the packed resource key
    static
    {
        char[] chars = "".toCharArray();
        // Each char is XORed with 51 combined with a mask picked by its position modulo 7, so the
        // masks repeat every seven chars.
        for (int k = 0; k < chars.length; k++)
        {
            int mask;
            switch (k % 7)
            {
                case 0:
                    mask = 90;
                    break;
                case 1:
                    mask = 96;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 77;
                    break;
                case 4:
                    mask = 118;
                    break;
                case 5:
                    mask = 67;
                    break;
                default:
                    mask = 74;
                    break;
            }
            chars[k] = (char) (chars[k] ^ (51 ^ mask));
        }
        resourceKey = new String(chars).intern();
    }

    private Translator resourceBundle;
	public StyledMenuItem(Translator rb) throws Exception
	{
		super();
		resourceBundle = rb;
		loadColor();
	}
	boolean enabled = false;

	public StyledMenuItem(Translator rb, String text) throws Exception
	{
		super(text);
		resourceBundle = rb;
		loadColor();
	}
	public StyledMenuItem(Translator rb, String text, int keycode) throws Exception
	{
		super(text, keycode);
		resourceBundle = rb;
		loadColor();
	}
	public StyledMenuItem(Translator rb, Action a) throws Exception
	{
		super(a);
		resourceBundle = rb;
		loadColor();
	}
	public StyledMenuItem(Translator rb, Icon icon) throws Exception
	{
		super(icon);
		resourceBundle = rb;
		loadColor();
	}
	public StyledMenuItem(Translator rb, String text, Icon icon) throws Exception
	{
		super(text,icon);
		resourceBundle = rb;
		loadColor();
	}
	
	@Override
	public void updateUI()
	{
		// Without the custom theme the look-and-feel's standard UI stays; otherwise a
		// StyledMenuItemUI bound to this item is set.
		if (!Platform.usesCustomTheme())
		{
			super.updateUI();
		}
		else
		{
			setUI(new StyledMenuItemUI(this));
		}
	}
	/**
	 * Set before any constructor body runs, and loadColor then replaces it.
	 */
	Color color = Theme.defaultColor;
	private void loadColor() throws Exception
	{
		// Any exception from getString or ColorParser.parse escapes through every constructor.
		color = ColorParser.parse(resourceBundle.getString(resourceKey));
	}
}
