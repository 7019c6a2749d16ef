package com.obs.desktopclient.ui;

import com.obs.desktopclient.ui.utils.HoverUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicButtonUI;

/**
 * This class is a button that roll-over highlights on mouse entry.
 */
public class HoverButton extends JButton {

    // The color of the the hover selection.
    protected Color _hoverColor = HoverUtils.HOVER_COLOR;

    // The is mouse over icon flag.
    protected boolean _isMouseOver = true;

    // The flag used to determine if the rollover should be painted as a gradient.
    protected boolean _paintGradient = true;

    /**
     * This is the default constructor used to create an instance of this class.
     */
    public HoverButton() {
        super();
        init();
    }

    /**
     * This is the constructor used to create an instance of this class.
     *
     * @param text The text of the button.
     */
    public HoverButton(String text) {
        super(text);
        init();
    }

    /**
     * This is the constructor used to create an instance of this class.
     *
     * @param a The action of the button.
     */
    public HoverButton(Action a) {
        super(a);
        init();
    }

    /**
     * This is the constructor used to create an instance of this class.
     *
     * @param icon The icon of the button.
     */
    public HoverButton(Icon icon) {
        super(icon);
        init();
    }

    /**
     * This is the constructor used to create an instance of this class.
     *
     * @param text The text of the button.
     * @param icon The icon of the button.
     */
    public HoverButton(String text, Icon icon) {
        super(text, icon);
        init();
    }

    /**
     * This method returns the hover color.
     * @return The hover color.
     */
    public Color getHoverColor() {
        return _hoverColor;
    }

    /**
     * This method sets the hover color.
     * @param hoverColor The new hover color.
     */
    public void setHoverColor(Color hoverColor) {
        this._hoverColor = hoverColor;
    }

    /**
     * This method returns the paint gradient flag.
     * @return The paint gradient flag.
     */
    public boolean isPaintGradient() {
        return _paintGradient;
    }

    /**
     * This method sets the paint gradient flag.
     * @param paintGradient The new paint gradient flag.
     */
    public void setPaintGradient(boolean paintGradient) {
        this._paintGradient = paintGradient;
    }

    /**
     * This method is overridden to install a user interface delegate for the JButton
     * component.
     */
    public void updateUI() {
        // hover and unhover call updateComponentTreeUI, which runs this again. Each mouse enter,
        // exit or click therefore installs a new delegate.
        setUI(new BasicButtonUI() {

            /**
             * Paint the background using a gradient if the component is enabled and
             * we are hovering over it.
             */
            public void update(Graphics g, JComponent cmp) {
                // This replaces ComponentUI.update, so no default background fill happens. Outside
                // a hover, only text and icon are painted.
                if (isEnabled() && _isMouseOver) {
                    HoverUtils.paintHover(g, HoverButton.this, _hoverColor, _paintGradient);
                }

                // Text and icon are painted after the hover fill so they stay on top of it.
                super.paint(g, cmp);
            }
        });
    }

    /**
     * This method performs all of the initialization for the button.
     */
    private void init() {
        this.setFocusPainted(false);

        this.setOpaque(false);
        this.setBorderPainted(true);
        this.setBackground(Color.white);
        this.setVerticalAlignment(SwingConstants.CENTER);

        this.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // The mouse-over flag starts as true. This clears it and the opacity before the first
        // paint.
        this.unhover();

        super.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent e) {
                hover();
            }

            public void mouseExited(MouseEvent e) {
                unhover();
            }
        });

        // A click clears the hover even though the pointer is still over the button. The highlight
        // returns only on the next mouseEntered.
        super.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                unhover();
            }
        });
    }

    /**
     * This method performs all of the graphic updates necessary for the hover effect.
     */
    private void hover() {
        this._isMouseOver = true;
        // The flag is set even for disabled or hidden buttons. update still checks isEnabled
        // before painting the hover.
        SwingUtilities.updateComponentTreeUI(this);

        // Opacity is only turned on for enabled, visible buttons, and the delegate is refreshed
        // again to show it.
        if (this.isEnabled() && this.isVisible()) {
            this.setOpaque(true);
            SwingUtilities.updateComponentTreeUI(this);
        }
    }

    /**
     * This method performs all of the graphic updates necessary to remove the hover effect.
     */
    private void unhover() {
        this._isMouseOver = false;
        SwingUtilities.updateComponentTreeUI(this);
        // Opacity is cleared after the delegate refresh, so the refresh runs while the button is
        // still opaque.
        this.setOpaque(false);
    }
}
