/*
 * Fills areas with two-colour linear gradients through Graphics2D: a component-sized area or a
 * given rectangle in a chosen direction, a component's full bounds top to bottom, or a rounded
 * rectangle. In both paintBackground methods the gradient ends at the area's bottom-right corner
 * and offset shifts its start.
 */
package com.obs.desktopclient.ui.utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;

public class GradientUtils {
    
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int DIAGONAL = 2;

    /**
     * Only the clip is filled when one is set, but the endpoints come from width and height, so a
     * partial repaint continues the same gradient as a full one.
     */
    public static void paintBackground(final Graphics g, final Component c, final int width, final int height,
                                         final Color start, final Color end, final int offset, final int dir ) {
        final Graphics2D g2 = (Graphics2D)g;
        final Rectangle clip = g2.getClipBounds();

        int x = 0, y = 0, w, h;
        if (clip != null) {
            x = clip.x;
            y = clip.y;
            w = clip.width;
            h = clip.height;
        } else {
            w = width;
            h = height;
        }

        // VERTICAL runs from (width, offset) to (width, height), so colour changes only with y;
        // HORIZONTAL starts at (offset, height), DIAGONAL at (offset, offset), and any other dir
        // at (0, 0).
        int gpx = 0, gpy = 0;
        if (dir == HORIZONTAL) {
            gpx = offset;
            gpy = height;
        } else if (dir == VERTICAL) {
            gpx = width;
            gpy = offset;
        } else if (dir == DIAGONAL) {
            gpx = offset;
            gpy = offset;
        }

        g2.setPaint(new GradientPaint(gpx, gpy, start, width, height, end));
        g2.fillRect(x, y, w, h);
    }
    
        /**
         * Anchors the gradient to r's own origin and size and restores the previous paint after
         * the fill.
         */
        public static void paintBackground(final Graphics g, final Rectangle r,
                                         final Color start, final Color end,
                                         final int offset, final int dir ) {
        final Graphics2D g2 = (Graphics2D)g;
        final Paint paint = g2.getPaint();
        
        int x = 0, y = 0, w, h;
        x = r.x;
        y = r.y;
        w = r.width;
        h = r.height;

        int gpx = 0;
        int gpy = 0;
        
        if (dir == HORIZONTAL) {
            gpx = offset;
            gpy = h;
        } else if (dir == VERTICAL) {
            gpx = w;
            gpy = offset;
        } else if (dir == DIAGONAL) {
            gpx = offset;
            gpy = offset;
        }

        // E.g. r = (10, 20, 100, 50), VERTICAL, offset 0 runs from (110, 20) to (110, 70).
        g2.setPaint(new GradientPaint(x + gpx, y + gpy, start, x + w, y + h, end));
        g2.fillRect(x, y, w, h);
        g2.setPaint(paint);
    }
    
    /**
     * Fills the whole component, ignoring any clip; the x of 20 is equal at both ends, so only y
     * matters, and acyclic mode holds the end colours beyond 0 and nHeight.
     */
    public static void paintComponentBGVerticaly(final Graphics clsGraphics, final Component clsComponent, final Color colorBGFrom, final Color colorBGTo) {
        final Graphics2D clsGraphics2D = (Graphics2D)clsGraphics;
        final int nWidth = clsComponent.getWidth();
        final int nHeight = clsComponent.getHeight();
        final GradientPaint clsPaintGradient = new GradientPaint(20F, 0F, colorBGFrom, 
                                     20F, nHeight, colorBGTo,
                                     false);
        final Paint clsPaintOrig = clsGraphics2D.getPaint();
        clsGraphics2D.setPaint(clsPaintGradient);
        clsGraphics2D.fillRect(0, 0, nWidth, nHeight);
        clsGraphics2D.setPaint(clsPaintOrig);
    }
    
    /**
     * Fills the component's area with a top to bottom gradient, with corners rounded by the arc
     * sizes (0 for square corners). The previous paint is restored afterwards.
     */
    public static void paintGradient(final Graphics g, final Component c, final int width, final int height,
                                     final Color start, final Color end, final int arcWidth, final int arcHeight) {
        final Graphics2D g2 = (Graphics2D)g;
        final Paint paint = g2.getPaint();
        g2.setPaint(new GradientPaint(0, 0, start, 0, height, end));
        g2.fillRoundRect(0, 0, width, height, arcWidth, arcHeight);
        g2.setPaint(paint);
    }

        private GradientUtils() {
    }

}
