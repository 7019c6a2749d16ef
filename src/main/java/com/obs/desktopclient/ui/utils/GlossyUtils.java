/*
 * Fills a component's area with a vertical gradient from its own background brightened to that
 * background darkened, each by factor 0.9.
 */
package com.obs.desktopclient.ui.utils;

import java.awt.Component;
import java.awt.Graphics;

public class GlossyUtils {
    
    public static void paintBackground(final Graphics g, final Component c, final int width, final int height) {
        GradientUtils.paintBackground(g, c, width, height,
                                      ColorUtils.brighter(c.getBackground(), 0.9F), ColorUtils.darker(c.getBackground(), 0.9F),
                                      0, GradientUtils.VERTICAL);
    }

    private GlossyUtils() {
    }
}
