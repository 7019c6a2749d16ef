/*
 * Draws a Swing menu item with a branded hover highlight on Windows. On other platforms it keeps
 * the look-and-feel's own UI. On Windows, updateUI installs a BasicMenuItemUI that paints the
 * highlight with HoverUtils.paintHover when the item is armed, selected as a menu, or under the
 * mouse. Otherwise it paints the normal background. The mouse handler sets the hover flag on enter
 * and clears it on exit and on release. The colour comes from the branding, which each constructor
 * stores before calling init().
 */
package com.obs.desktopclient.ui;

import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.ui.utils.HoverUtils;
import com.obs.desktopclient.utils.Environment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicMenuItemUI;

public class GlossyMenuItem extends JMenuItem
{
    /**
     * Set on mouse enter; cleared on exit and on release, with a repaint each time.
     */
    private boolean _isMouseOver = false;
    /**
     * Default highlight colour until init() loads the branded one.
     */
    private Color _hoverColor = HoverUtils.HOVER_COLOR;
    private BrandingManager _branding;
    
    /**
     * The branding must not be null, because init() dereferences it.
     */
    public GlossyMenuItem(BrandingManager branding)
    {
        super();
        this._branding = branding;
        init();
    }
    
    public GlossyMenuItem(BrandingManager branding, String text)
    {
        super(text);
        this._branding = branding;
        init();
    }

    public GlossyMenuItem(BrandingManager branding, String text, int mnemonic)
    {
        super(text, mnemonic);
        this._branding = branding;
        init();
    }

    public GlossyMenuItem(BrandingManager branding, Action action)
    {
        super(action);
        this._branding = branding;
        init();
    }

    public GlossyMenuItem(BrandingManager branding, Icon icon)
    {
        super(icon);
        this._branding = branding;
        init();
    }

    public GlossyMenuItem(BrandingManager branding, String text, Icon icon)
    {
        super(text, icon);
        this._branding = branding;
        init();
    }

    @Override
    public void updateUI() 
    {
        // avoid paint customization if we are not on Windows
        if (!Environment.isWindows())
        {
            // Outside Windows the standard UI is used and the hover flag is never changed.
            super.updateUI();
            return;
        }
        
        setUI(new BasicMenuItemUI() 
        {
            // paint hover effect on menu item selected
            @Override
            protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) 
            {
                ButtonModel model = menuItem.getModel();
                // Highlight when the item is armed, under the mouse, or a selected JMenu.
                // Otherwise the base UI paints the normal background.
                if (model.isArmed() || GlossyMenuItem.this._isMouseOver || ((menuItem instanceof JMenu) && model.isSelected()))
                {
                    // Draws the branded highlight instead of the default background.
                    HoverUtils.paintHover(g, menuItem, _hoverColor, true);
                }
                else
                {
                    super.paintBackground(g, menuItem, bgColor);
                }
            }
            // handle mouse hover event on this menu item.
            @Override
            protected MouseInputListener createMouseInputListener(JComponent c) 
            {
                return new MouseInputHandler() 
                {
                    // Unlike GlossyMenu, hover is tracked on every Windows theme, including
                    // classic.
                    public void mouseEntered(MouseEvent evt) 
                    {
                        super.mouseEntered(evt);
                        GlossyMenuItem.this._isMouseOver = true;
                        GlossyMenuItem.this.repaint();
                    }
                    
                    public void mouseExited(MouseEvent evt) 
                    {
                        super.mouseExited(evt);
                        GlossyMenuItem.this._isMouseOver = false;
                        GlossyMenuItem.this.repaint();
                    }
                    
                    // Clears the hover flag after a click, so the item returns to its normal look
                    // until the mouse enters again.
                    public void mouseReleased(MouseEvent e) 
                    {
                        super.mouseReleased(e);
                        GlossyMenuItem.this._isMouseOver = false;
                        GlossyMenuItem.this.repaint();
                    }
                };
            }
        });
    }
    
	/**
	 * Reads "HoverButton.HoverColor" from the branding and converts it with Stylizer.getColor, as
	 * GlossyMenu does.
	 */
	private void init()
	{
		// read the hover color from the branding
		_hoverColor = Stylizer.getColor(_branding.getProperty("HoverButton.HoverColor")); 
	}
}
