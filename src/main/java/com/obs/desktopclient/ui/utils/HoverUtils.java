package com.obs.desktopclient.ui.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * 
 * 
 *         <p>
 *         <code> HoverUtils</code> paints the highlighted box of a hovered component
 */
public class HoverUtils {

	public static final Color HOVER_COLOR = new Color(113,136,255);

	/**
	 * Paints a box given graphics, component, and bg color
	 * 
	 * @param g
	 *            graphics
	 * @param c
	 *            component
	 * @param bgColor
	 *            background color
	 * @param useGradient
	 *            true if the background uses gradients
	 */
	public static void paintHover(Graphics g, Component c, Color bgColor,
			boolean useGradient) {
		paintBoxIn(g, new Rectangle(0, 0, c.getWidth(), c.getHeight()),
				bgColor, useGradient);
	}

	/**
	 * Paints a box defined by the rectangle
	 * 
	 * @param g
	 *            graphics
	 * @param r
	 *            rectangle
	 * @param bgColor
	 *            background color
	 * @param useGradient
	 *            true if the background uses gradients
	 */
	public static void paintBoxIn(Graphics g, Rectangle r, Color bgColor,
			boolean useGradient) {
		Color color = g.getColor();
		if (useGradient) {
			GradientUtils
					.paintBackground(
							g,
							r,
							ColorUtils.brighter(bgColor, .6f),
							ColorUtils.brighter(bgColor, .8f),
							0, 1);
			g.setColor(bgColor);
			g.drawRect((int) r.getX(), (int)r.getY(),
					(int) r.getWidth() - 1, (int) r.getHeight() -1);
		} else {
			g.setColor(bgColor);
			g.fillRect((int) r.getX(), (int)r.getY(),
					(int) r.getWidth(), (int) r.getHeight());
		}
		g.setColor(color);
	}

	/**
	 * Disables default constructor
	 */
	private HoverUtils() {
	}

}
