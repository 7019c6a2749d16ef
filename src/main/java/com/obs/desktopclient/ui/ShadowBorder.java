/*
 * A Swing border that draws a drop shadow along the right and bottom edges and a dark outline
 * around the area inside it. The colors come from the given color or, when none was given, from
 * the component's background at paint time. The shadow strips use a darker shade, and the outline
 * uses that shade darkened once more.
 */
package com.obs.desktopclient.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.Border;

public class ShadowBorder implements Border {

	// ---------------------------------------------------------------
	// Member Variables
	// ---------------------------------------------------------------

	private int _width;
	private Color _color;

	// ---------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------

	public ShadowBorder(int width) {
		this(width, null);
	}

	public ShadowBorder(int width, Color color) {
		_width = width;
		_color = color;
	}

	// ---------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------

	public boolean isBorderOpaque() {
		return false;
	}

	public Insets getBorderInsets(Component c) {
		// One pixel on the top and left for the outline; the shadow width plus that pixel on the
		// bottom and right.
		return new Insets(1, 1, _width + 1, _width + 1);
	}

	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		g.translate(x, y);

		Color color = _color;
		if (color == null) {
			color = c.getBackground();
		}

		g.setColor(color);
		// Both strips are first filled in the base color. The darker fills below start one shadow
		// width in, so the top-right and bottom-left squares keep the base color, e.g. with width
		// 4 these are 4-pixel squares.
		g.fillRect(width - _width, 0, _width, height);
		g.fillRect(0, height - _width, width, _width);

		g.setColor(color.darker().darker());
		g.drawRect(0, 0, width - _width - 1, height - _width - 1);

		g.setColor(color.darker());
		g.fillRect(width - _width, _width, _width, height - _width);
		g.fillRect(_width, height - _width, width - _width, _width);

		g.translate(-x, -y);
	}
}
