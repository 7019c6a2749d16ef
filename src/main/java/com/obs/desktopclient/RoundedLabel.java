/*
 * A JLabel that can paint a rounded background behind its text and icon. Each constructor passes
 * its arguments to JLabel and then makes the label non-opaque. When rounding is on, the fill
 * color, border color and arc sizes go to GradientUtils before the normal label painting.
 */
package com.obs.desktopclient;

import com.obs.desktopclient.ui.utils.GradientUtils;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.JLabel;

public class RoundedLabel extends JLabel {

   /**
    * Off by default, so the label paints like a plain transparent JLabel until this is set.
    */
   private boolean rounded;
   private Color fillColor = Color.white;
   private Color borderColor = new Color(215, 219, 229);
   /**
    * Both arc sizes start at zero and are passed to GradientUtils unchanged.
    */
   private int arcWidth = 0;
   private int arcHeight = 0;

   public RoundedLabel(String text, Icon icon, int horizontalAlignment) {
      super(text, icon, horizontalAlignment);
      this.init();
   }

   public RoundedLabel(String text, int horizontalAlignment) {
      super(text, horizontalAlignment);
      this.init();
   }

   public RoundedLabel(String text) {
      super(text);
      this.init();
   }

   public RoundedLabel(Icon icon, int horizontalAlignment) {
      super(icon, horizontalAlignment);
      this.init();
   }

   public RoundedLabel(Icon icon) {
      super(icon);
      this.init();
   }

   public RoundedLabel() {
      this.init();
   }

   public boolean getRounded() {
      return this.rounded;
   }

   public void setRounded(boolean rounded) {
      this.rounded = rounded;
   }

   public Color getFillColor() {
      return this.fillColor;
   }

   public void setFillColor(Color fillColor) {
      this.fillColor = fillColor;
   }

   public Color getBorderColor() {
      return this.borderColor;
   }

   public void setBorderColor(Color borderColor) {
      this.borderColor = borderColor;
   }

   public int getArcWidth() {
      return this.arcWidth;
   }

   public void setArcWidth(int arcWidth) {
      this.arcWidth = arcWidth;
   }

   public int getArcHeight() {
      return this.arcHeight;
   }

   public void setArcHeight(int arcHeight) {
      this.arcHeight = arcHeight;
   }

   @Override
   protected void paintComponent(Graphics graphics) {
      // The rounded background is painted first so that super.paintComponent draws the text and
      // icon on top of it.
      if(this.rounded) {
         int width = this.getWidth();
         int height = this.getHeight();
         GradientUtils.paintGradient(graphics, this, width, height, this.fillColor, this.borderColor, this.arcWidth, this.arcHeight);
      }

      super.paintComponent(graphics);
   }

   private void init() {
      // Making the label non-opaque keeps Swing from filling the full rectangle, so only the
      // rounded shape covers the parent.
      this.setOpaque(false);
   }
}
