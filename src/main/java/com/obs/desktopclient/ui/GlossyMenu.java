/*
 * Draws a Swing menu with a branded gradient and hover highlight on Windows. On other platforms
 * the look-and-feel's own menu UI is used. On Windows, updateUI installs a BasicMenuUI. Its
 * paintBackground draws a gradient from the menu's background, or from the hover colour when the
 * menu is armed, selected or under the mouse. Its mouse handler sets that hover flag. The hover
 * colour is read from the branding in init(), which each constructor runs after storing the
 * BrandingManager.
 */
package com.obs.desktopclient.ui;

import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.ui.utils.ColorUtils;
import com.obs.desktopclient.ui.utils.GradientUtils;
import com.obs.desktopclient.ui.utils.HoverUtils;
import com.obs.desktopclient.utils.Environment;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.ButtonModel;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MouseInputListener;
import javax.swing.plaf.basic.BasicMenuUI;

/**
 * JMenu subclass that supports glossy/hover background paint.
 */
public class GlossyMenu extends JMenu
{
    
    /**
     * Set only by the mouse handler, and not on classic Windows, where it stays false.
     */
    private boolean _isMouseOver;
    /**
     * Default hover colour until init() replaces it with the branded one.
     */
    private Color _hoverColor = HoverUtils.HOVER_COLOR;
    private BrandingManager _branding;
    
    /**
     * The branding must not be null: init() reads a property from it.
     */
    public GlossyMenu(BrandingManager branding) 
    {
        super();
        this._branding = branding;
        init();
    }

    public GlossyMenu(BrandingManager branding, String text)
    {
        super(text);
        this._branding = branding;
        init();
    }

    public GlossyMenu(BrandingManager branding, String text, boolean tearOff) 
    {
        super(text, tearOff);
        this._branding = branding;
        init();
    }

    public GlossyMenu(BrandingManager branding, Action action)
    {
        super(action);
        this._branding = branding;
        init();
    }
    
    @Override
    public void updateUI() 
    {
        // avoid paint customization if we are not on Windows
        if (!Environment.isWindows())
        {
            // Uses the look-and-feel's standard menu UI with no custom painting or hover tracking.
            super.updateUI();
            return;
        }
        
        setUI(new BasicMenuUI() 
        {
            // paint default background
            @Override
            protected void paintBackground(Graphics g, JMenuItem menuItem, Color bgColor) 
            {
                ButtonModel model = menuItem.getModel();
                
                // default colors
                Color c = menuItem.getBackground();
                // Idle gradient runs from a brighter to a darker shade of the menu's own
                // background.
                Color start = ColorUtils.brighter(c, 0.9f);
                Color end 	= ColorUtils.darker(c, 0.9f);

                // updated colors when mouse hovers on this button
                if (model.isArmed() || _isMouseOver || ((menuItem instanceof JMenu) && model.isSelected()))
                {
                    c = _hoverColor;                    
                    // Hover gradient uses two brighter shades of the hover colour, so the
                    // highlight is lighter than the idle gradient.
                    start 	= ColorUtils.brighter(c, 0.6f);
                    end 	= ColorUtils.brighter(c, 0.8f);
                }
                                
                GradientUtils.paintBackground(g, menuItem, menuItem.getWidth(), menuItem.getHeight(), start, end, 0, 1);
            }
            // handle mouse hover event on this button
            @Override
            protected MouseInputListener createMouseInputListener(JComponent c) 
            {
                return new MouseInputHandler() 
                {
                    @Override
                    public void mouseEntered(MouseEvent evt) 
                    {
                        super.mouseEntered(evt);
                        // On classic Windows the flag is never set, so only armed or selected
                        // states are highlighted.
                        if (!Environment.isClassicWindows())
                        {
                            // Repaints so the hover gradient shows on entry; the exit handler does
                            // the same to remove it.
                            GlossyMenu.this._isMouseOver = true;
                            GlossyMenu.this.repaint();                            
                        }
                    }
                    @Override
                    public void mouseExited(MouseEvent evt) 
                    {
                        super.mouseExited(evt); 
                        if (!Environment.isClassicWindows())
                        {
                            GlossyMenu.this._isMouseOver = false;
                            GlossyMenu.this.repaint();
                        }
                    }
                };
            }
        });
    }
    
	/**
	 * Replaces the default hover colour with the "HoverButton.HoverColor" branding property,
	 * converted by Stylizer.getColor.
	 */
	private void init()
	{
		// read the hover color from the branding
		_hoverColor = Stylizer.getColor(_branding.getProperty("HoverButton.HoverColor")); 
	}
}
