/*
 * Panel that skips the default background fill and hands its painting to GradientPaintUtil with
 * StyledButton's two red tones, redShadow and redDark.
 */
package com.obs.desktopclient;

import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

final class GradientPanel2 extends JPanel {
    GradientPanel2(LayoutManager layout) {
        super(layout);
    }

    @Override
    protected void paintComponent(Graphics g) {
        GradientPaintUtil.paintComponentGradient(g, this, StyledButton.redShadow,
                StyledButton.redDark);
    }
}
