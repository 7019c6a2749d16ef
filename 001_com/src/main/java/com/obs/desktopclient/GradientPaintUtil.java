package com.obs.desktopclient;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;

/**
 * Paints gradient backgrounds for RoundedLabel.
 */
public final class GradientPaintUtil {

    /**
     * Fills the component's area with a top to bottom gradient from start to end, with corners
     * rounded by the arc sizes (0 for square corners). The previous paint is restored.
     */
    public static void paintGradient(Graphics graphics, Component component, int width, int height,
            Color start, Color end, int arcWidth, int arcHeight) {
        Graphics2D g2 = (Graphics2D) graphics;
        Paint paint = g2.getPaint();
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g2.setPaint(new GradientPaint(0, 0, start, 0, height, end));
        g2.fillRoundRect(0, 0, width, height, arcWidth, arcHeight);
        g2.setPaint(paint);
    }

    private GradientPaintUtil() {
    }
}
