package com.obs.desktopclient.ui;

import com.obs.desktopclient.ui.utils.HoverUtils;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * This class is an arrow button that roll-over highlights on mouse entry.
 */
public class HoverArrowButton extends HoverButton {

    // The direction of the arrow button.
    private int _direction;

    // The object used to paint the arrow on the arrow button.
    private BasicArrowButton _arrowPainter = new BasicArrowButton(BasicArrowButton.SOUTH);

    /**
     * This is the default constructor used to create an instance of this class.
     *
     * @param direction The direction of the arrow.
     */
    public HoverArrowButton(int direction) {
        // updateUI already ran inside the JButton constructor. Fields are only read at paint time,
        // so they are set by then.
        super();
        init(direction);
    }

    /**
     * This is the constructor used to create an instance of this class.
     *
     * @param direction The direction of the arrow.
     * @param text The text of the button.
     */
    public HoverArrowButton(int direction, String text) {
        super(text);
        init(direction);
    }

    /**
     * This is the constructor used to create an instance of this class.
     *
     * @param direction The direction of the arrow.
     * @param action The action of the button.
     */
    public HoverArrowButton(int direction, Action action) {
        super(action);
        init(direction);
    }

    /**
     * This is the constructor used to create an instance of this class.
     *
     * @param direction The direction of the arrow.
     * @param icon The icon of the button.
     */
    public HoverArrowButton(int direction, Icon icon) {
        super(icon);
        init(direction);
    }

    /**
     * This is the constructor used to create an instance of this class.
     *
     * @param direction The direction of the arrow.
     * @param text The text of the button.
     * @param icon The icon of the button.
     */
    public HoverArrowButton(int direction, String text, Icon icon) {
        super(text, icon);
        init(direction);
    }

    /**
     * This method is overridden to install a user interface delegate for the JButton
     * component.
     */
    public void updateUI() {
        setUI(new BasicButtonUI() {

            /**
             * Paint the background and select its area using a gradient if the
             * component is enabled and we are hovering over it, otherwise paint the
             * background using the components defined background.
             */
            public void update(Graphics g, JComponent cmp) {
                g.getClipBounds();
                // While hovered, the hover colour is painted. Otherwise the plain background is
                // painted without a gradient. Plain HoverButton paints nothing in that case.
                if (isEnabled() && _isMouseOver) {
                    HoverUtils.paintHover(g, HoverArrowButton.this, _hoverColor, _paintGradient);
                }
                else {
                    // The fill uses cmp's own background colour.
                    HoverUtils.paintHover(g, cmp, cmp.getBackground(), false);
                }

                // Send the paint() method down to the super class
                super.paint(g, cmp);
            }

            /**
             * Override to paint arrow.
             */
            protected void paintIcon(Graphics g, JComponent c, Rectangle iconRect) {
                // Paint the default icon.
                super.paintIcon(g, c, iconRect);

                // Paint the arrow .
                _arrowPainter.paintTriangle(g, getWidth() - 11, getHeight() / 2 - 2, 4, _direction, true);
            }
        });
    }

    /**
     * Initializes the arrow direction and the border leaving room for the arrow. This is run by
     * all of the constructors.
     */
    private void init(int direction) {
        // Assign the local direction flag.
        this._direction = direction;

        // Modify the prefered width of the button.
        this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 16));
        // This overrides the false set by HoverButton's init. unhover sets it back to false on
        // every mouse exit or click.
        this.setOpaque(true);
    }
}
