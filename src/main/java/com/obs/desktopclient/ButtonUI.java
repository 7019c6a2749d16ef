/*
 * Metal button delegate tied to one StyledButton: the pressed state is painted by
 * GradientPaintUtil using that button's bottomColor, then its topColor.
 */
package com.obs.desktopclient;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.metal.MetalButtonUI;

class ButtonUI extends MetalButtonUI {
ButtonUI(StyledButton button) {
 this.button = button;
}

final StyledButton button;

@Override
protected void paintButtonPressed(Graphics graphics, AbstractButton abstractButton) {
  GradientPaintUtil.paintComponentGradient(graphics, abstractButton, button.bottomColor, button.topColor);
}

@Override
protected void paintText(Graphics graphics, JComponent component, Rectangle textRect, String text) {
  // The text Swing passes in is ignored, and the button's action command is drawn in textRect
  // instead.
  super.paintText(graphics, component, textRect, button.getActionCommand());
}


}
