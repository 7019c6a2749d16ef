package com.obs.desktopclient.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

/**
 * Border with a separately sized strip per side. A side with a null color uses the shared color. A
 * side of zero or negative thickness is not painted.
 */
public class PartialLineBorder implements Border {

    private Color _color;
    private Color _topColor;
    private Color _bottomColor;
    private Color _leftColor;
    private Color _rightColor;
    private int _top;
    private int _left;
    private int _bottom;
    private int _right;

    public PartialLineBorder(Color color, int top, int left, int bottom, int right) {
        _color = color;
        _top = top;
        _left = left;
        _bottom = bottom;
        _right = right;
    }

    /**
     * Returns the top color of the border.
     * 
     * @return the top color of the border
     */
    public Color getTopColor() {
        return _topColor;
    }

    /**
     * Sets the top color of the border.
     * 
     * @param topColor the top color of the border
     */
    public void setTopColor(Color topColor) {
        _topColor = topColor;
    }

    /**
     * Returns the bottom color of the border.
     * 
     * @return the bottom color of the border
     */
    public Color getBottomColor() {
        return _bottomColor;
    }

    /**
     * Sets the bottom color of the border.
     * 
     * @param bottomColor the bottom color of the border
     */
    public void setBottomColor(Color bottomColor) {
        _bottomColor = bottomColor;
    }

    /**
     * Returns the left color of the border.
     * 
     * @return the left color of the border
     */
    public Color getLeftColor() {
        return _leftColor;
    }

    /**
     * Sets the left color of the border.
     * 
     * @param leftColor the left color of the border
     */
    public void setLeftColor(Color leftColor) {
        _leftColor = leftColor;
    }

    /**
     * Returns the right color of the border.
     * 
     * @return the right color of the border
     */
    public Color getRightColor() {
        return _rightColor;
    }

    /**
     * Sets the right color of the border.
     * 
     * @param rightColor the right color of the border
     */
    public void setRightColor(Color rightColor) {
        _rightColor = rightColor;
    }

    /**
     * This always reports opaque, whichever sides are actually drawn.
     */
    public boolean isBorderOpaque() {
        return true;
    }

    public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
        // Drawing below uses border-local coordinates. The translate back at the end must stay the
        // last step.
        g.translate(x, y);

        // Top
        g.setColor((_topColor != null) ? _topColor : _color);
        if (_top > 0) {
            g.fillRect(0, 0, width, _top);
        }
        // Bottom
        g.setColor((_bottomColor != null) ? _bottomColor : _color);
        if (_bottom > 0) {
            g.fillRect(0, height - _bottom, width, _bottom);
        }
        // Left
        g.setColor((_leftColor != null) ? _leftColor : _color);
        // Left and right strips span the full height, so they paint over the corners already
        // filled by top and bottom. The side colors therefore win at the corners.
        if (_left > 0) {
            g.fillRect(0, 0, _left, height);
        }
        // Right
        g.setColor((_rightColor != null) ? _rightColor : _color);
        if (_right > 0) {
            g.fillRect(width - _right, 0, _right, height);
        }

        g.translate(-x, -y);
    }

    /**
     * The insets equal the side thicknesses, so content is laid out inside the painted strips.
     */
    public Insets getBorderInsets(Component c) {
        return new Insets(_top, _left, _bottom, _right);
    }

}
