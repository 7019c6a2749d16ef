/*
 * A JLabel that paints its own text and, when a positive value and maximum are set, a filled bar
 * behind that text. setValue stores the pair and repaints; clearValue sets the value back to -1,
 * which switches the bar off. paintComponent fills the background, then the bar and its outline,
 * then draws the text, cutting it short with "..." when it is wider than the label.
 */
package com.obs.desktopclient.ui;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

public class ProgressLabel extends JLabel {

	// ---------------------------------------------------------------
	// Member Variables
	// ---------------------------------------------------------------
	
	private int _value = -1;
	private int _maximum = 100;
	private Color _progressColor = Color.cyan;
	/**
	 * Read from the label's background once, at construction, so a later setBackground does not
	 * change the outline color.
	 */
	private Color _progressBorderColor = getBackground().darker();
	private Color _progressBackgroundColor = Color.white;

	// ---------------------------------------------------------------
	// Constructors
	// ---------------------------------------------------------------

	public ProgressLabel() {
		super();
	}

	public ProgressLabel(String text) {
		super(text);
	}

	public ProgressLabel(String text, int horizontalAlignment) {
		super(text, horizontalAlignment);
	}

	// ---------------------------------------------------------------
	// Public Methods
	// ---------------------------------------------------------------

	/**
	 * Paints the label component.
	 */
	@Override
	public void paintComponent(Graphics g) {
		// With a clip set, the background fills cover only the clip rectangle; without one they
		// cover the whole label from its origin.
		Rectangle clip = g.getClipBounds();
		int x = 0;
		int y = 0;
		int w = 0;
		int h = 0;
		
		if (clip != null) {
			x = clip.x;
			y = clip.y;
			w = clip.width;
			h = clip.height;
		} else {
			w = getWidth();
			h = getHeight();
		}
		
		// The bar is drawn only when both numbers are positive, so a cleared value of -1 or a zero
		// maximum skips it and the division below never sees a zero maximum.
		if ((_value > 0) && (_maximum > 0)) {
			// Draw the background for the highlighted area being loaded
			g.setColor(_progressBackgroundColor);
			g.fillRect(x, y, w, h);
			
			// Draw the loaded area progress
			int progress = (int) (((float) getWidth()) * (((float) _value) / ((float) _maximum)));
			// The bar width is the label width scaled by value/maximum, e.g. width 200, value 30,
			// maximum 120 gives 50 pixels; the fill starts at the left edge whatever the
			// alignment.
			g.setColor(_progressColor);
			g.fillRect(0, 0, progress, getHeight());
			
			// Draw the border
			g.setColor(_progressBorderColor);
			// One less than the size, so the one-pixel outline stays inside the label.
			g.drawRect(0, 0, getWidth() - 1, getHeight() - 1);
		} else {
			// Without a bar, a label that is not opaque paints no background and leaves its parent
			// showing behind the text.
			if (isOpaque()) {
				// Draw the background for the not highlighted area
				g.setColor(getBackground());
				g.fillRect(x, y, w, h);
			}
		}
		
		// Draw the text of the label
		g.setColor(getForeground());
		String str = getText();
		if (str != null) {
			FontMetrics fm = g.getFontMetrics();
			int strWidth = SwingUtilities.computeStringWidth(fm, str);
			
			// Fix the width if the string is too long for the label
			if (strWidth > getWidth()) {
				int ellipsesWidth = SwingUtilities.computeStringWidth(fm, "...");
				// Drops one character at a time until the text plus "..." fits, but keeps at least
				// one character, so a very narrow label can still overflow.
				while ((strWidth > (getWidth() - ellipsesWidth)) && (str.length() > 1)) {
					// Chop off the last character and check again
					str = str.substring(0, str.length() - 1);
					strWidth = SwingUtilities.computeStringWidth(fm, str);
				}
				
				// Append the ellipses to the shortened text
				str += "...";
				strWidth = SwingUtilities.computeStringWidth(fm, str);
			}
			
			int strx = 0;
			if (super.getHorizontalAlignment() == LEFT) { 
				strx = 4;
			} else if (super.getHorizontalAlignment() == CENTER) {
				// Centers the text, then shifts it 2 pixels right, e.g. width 100 and text width
				// 40 gives 30 + 2 = 32. Alignments other than LEFT, CENTER and RIGHT leave it at
				// 0.
				strx = (int) ((0.5 * ((double) getWidth())) - (0.5 * ((double) strWidth))) + 2;
			} else if (super.getHorizontalAlignment() == RIGHT) {
				strx = getWidth() - strWidth - 2;
			}
			// The baseline sits a fixed 3 pixels above the bottom edge, whatever the font height.
			int stry = getHeight() - 3; 
			g.drawString(str, strx, stry);
		}
	}
	
	public void clearValue() {
		_value = -1;
		// updateComponentTreeUI reinstalls the UI delegate and revalidates before repainting, so
		// the label is redrawn without the bar.
		SwingUtilities.updateComponentTreeUI(this);
	}

	public void setValue(int value, int maximum) {
		_value = value;
		_maximum = maximum;
		super.repaint();
	}
	
	/**
	 * These color setters do not repaint; a new color shows on the next paint.
	 */
	public void setProgressColor(Color c) {
		_progressColor = c;
	}
	
	public void setProgressBorderColor(Color c) {
		_progressBorderColor = c;
	}
	
	public void setProgressBackgroundColor(Color c) {
		_progressBackgroundColor = c;
	}
}
