/*
 * Paints a panel's background as a gradient from startColor to endColor, with arc sizes passed
 * along, by handing the work to GradientPaintUtil, or falls back to normal JPanel painting when
 * customPaint is off. The setters only store values and call no repaint, so a change shows on the
 * next paint.
 */
package com.obs.desktopclient;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * 
 * <p><code>GradientPanel</code> is a panel that paints a gradient background</p>
 * 
 */
public class GradientPanel extends JPanel {

	private boolean customPaint = true;

	private Color startColor = Color.white;

	private Color endColor = new Color(215, 219, 229);

	private int arcWidth = 0;

	private int arcHeight = 0;
	 
    public GradientPanel() {
		super();
    }

    public GradientPanel(final boolean isDoubleBuffered) {
		super(isDoubleBuffered);
    }

    public GradientPanel(final LayoutManager layout) {
		super(layout);
    }

    public GradientPanel(final LayoutManager layout,
			final boolean isDoubleBuffered) {
		super(layout, isDoubleBuffered);
	}

    public boolean isCustomPaint() {
		return customPaint;
	}

	public void setCustomPaint(boolean customPaint) {
		this.customPaint = customPaint;
	}

	public Color getStartColor() {
		return startColor;
	}

	public void setStartColor(Color startColor) {
		this.startColor = startColor;
	}

	public Color getEndColor() {
		return endColor;
	}

	public void setEndColor(Color endColor) {
		this.endColor = endColor;
	}

	public int getArcWidth() {
		return arcWidth;
	}

	public void setArcWidth(int arcWidth) {
		this.arcWidth = arcWidth;
	}

	public int getArcHeight() {
		return arcHeight;
	}

	public void setArcHeight(int arcHeight) {
		this.arcHeight = arcHeight;
	}

	/**
     * Paints this component
     */
	@Override
    protected void paintComponent(final Graphics graphics) {
		// When true, super.paintComponent is not called, so the UI delegate's own background fill
		// is skipped and the gradient covers the full width and height.
		if (customPaint) {
			GradientPaintUtil.paintGradient(graphics, this, this.getWidth(), this
					.getHeight(), 
					startColor, endColor, arcWidth, arcHeight);
		} else {
			super.paintComponent(graphics);
		}
	}
}
