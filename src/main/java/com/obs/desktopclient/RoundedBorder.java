/*
 * Paints a rounded frame into a component's insets. Each corner first gets a square in the outer
 * color, and then a quarter-disc and the four edge strips in the fill color go over it. When the
 * thickness is positive, outline arcs and edge bars in the line color are drawn on top. The insets
 * match this geometry: the thickness above and below, and the radius on the left and right.
 */
package com.obs.desktopclient;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.Border;

public class RoundedBorder implements Border {
   private final Color outerColor;
   private final Color lineColor;
   private final Color fillColor;
   private final int radius;
   private final int thickness;

   public RoundedBorder(Color outerColor, Color lineColor, Color fillColor, int radius, int thickness) {
      this.outerColor = outerColor;
      this.lineColor = lineColor;
      this.fillColor = fillColor;
      this.radius = radius;
      this.thickness = thickness;
   }

   public void paintBorder(Component component, Graphics graphics, int x, int y, int width, int height) {
      // Drawing happens on a copy of the graphics context, so the stroke and color changes stay
      // off the caller's context. All coordinates are relative to 0,0 rather than the x and y
      // arguments.
      Graphics2D g2 = (Graphics2D)graphics.create();
      RenderingHints oldHints = g2.getRenderingHints();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      int diameter = this.radius * 2;
      // Corner squares behind the rounded arcs
      g2.setColor(this.outerColor);
      // Each square is radius by radius and sits flush with one corner of the width-by-height
      // area.
      g2.fillRect(0, 0, this.radius, this.radius);
      g2.fillRect(width - this.radius, 0, this.radius, this.radius);
      g2.fillRect(0, height - this.radius, this.radius, this.radius);
      g2.fillRect(width - this.radius, height - this.radius, this.radius, this.radius);
      int left = 0;
      int top = 0;
      // The arc origins are placed so that a diameter-wide arc ends on the last pixel. For
      // example, with width 100 and radius 8, the diameter is 16 and right is 83, so the arc
      // covers 83 to 99.
      int right = width - diameter - 1;
      int bottom = height - diameter - 1;
      int arcSize = diameter;
      int edgeWidth = width - diameter;
      int edgeHeight = height - diameter;
      g2.setColor(this.fillColor);
      // The angles 90, 0, 180 and 270 with a 90-degree extent select the top-left, top-right,
      // bottom-left and bottom-right quadrants in that order.
      g2.fillArc(left, top, arcSize, arcSize, 90, 90);
      g2.fillArc(right, top, arcSize, arcSize, 0, 90);
      g2.fillArc(left, bottom, arcSize, arcSize, 180, 90);
      g2.fillArc(right, bottom, arcSize, arcSize, 270, 90);
      // The edge strips run from radius to width minus radius. With width 100 and radius 8, that
      // is 84 pixels starting at x 8.
      g2.fillRect(this.radius, 0, edgeWidth, this.radius);
      g2.fillRect(this.radius, height - this.radius, edgeWidth, this.radius);
      g2.fillRect(0, this.radius, this.radius, edgeHeight);
      g2.fillRect(width - this.radius, this.radius, this.radius, edgeHeight);
      // A zero or negative thickness skips the whole outline, leaving only the filled frame.
      if(this.thickness > 0) {
         g2.setColor(this.lineColor);
         g2.setStroke(new BasicStroke(this.thickness));
         // The stroke is centered on its path, so arcs are inset by half the thickness and shrunk
         // by the full thickness. This keeps the line inside the same box as the fill.
         int half = this.thickness / 2;
         int lineArcSize = diameter - this.thickness;
         int lineLeft = half;
         int lineRight = width - diameter + half;
         int lineTop = half;
         int lineBottom = height - diameter + half;
         g2.drawArc(lineLeft, lineTop, lineArcSize, lineArcSize, 90, 90);
         g2.drawArc(lineRight, lineTop, lineArcSize, lineArcSize, 0, 90);
         g2.drawArc(lineLeft, lineBottom, lineArcSize, lineArcSize, 180, 90);
         g2.drawArc(lineRight, lineBottom, lineArcSize, lineArcSize, 270, 90);
         int bottomEdge = height - this.thickness;
         int topEdge = 0;
         int leftEdge = 0;
         int rightEdge = width - this.thickness;
         // The straight edges are solid bars, one thickness deep, flush with each side, instead of
         // stroked lines.
         g2.fillRect(this.radius, topEdge, edgeWidth, this.thickness);
         g2.fillRect(this.radius, bottomEdge, edgeWidth, this.thickness);
         g2.fillRect(leftEdge, this.radius, this.thickness, edgeHeight);
         g2.fillRect(rightEdge, this.radius, this.thickness, edgeHeight);
      }

      g2.setRenderingHints(oldHints);
   }

   public Insets getBorderInsets(Component component) {
      // The side insets equal the radius, so the label content clears the rounded corners.
      return new Insets(this.thickness, this.radius, this.thickness, this.radius);
   }

   public boolean isBorderOpaque() {
      // The corners can show the parent behind them, so the border is not reported as opaque.
      return false;
   }
}
