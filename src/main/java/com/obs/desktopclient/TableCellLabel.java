/*
 * A table-cell label that, when marked highlighted, draws a grey gradient box sized from the
 * table's cell rectangle before the normal label painting; unhighlighted cells paint as a plain
 * JLabel. The table, row and column are fixed at construction and used only to look up that
 * rectangle.
 */
package com.obs.desktopclient;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JTable;

class TableCellLabel extends JLabel
{
    final TableCellOwner owner;
    final boolean highlighted;
    final JTable table;
    final int row;
    final int column;
    
    TableCellLabel(final TableCellOwner owner, final String text, final boolean highlighted, final JTable table, final int row, final int column) {
        super(text);
        this.owner = owner;
        this.highlighted = highlighted;
        this.table = table;
        this.row = row;
        this.column = column;
    }
    
    @Override
    public void paint(final Graphics graphics) {
        Color color = null;
        if (this.highlighted) {
            final int green = 178;
            // The highlight colour is a fixed mid grey with 178 in each channel.
            color = new Color(green, green, green);
        }
        if (color != null) {
            // Passing true includes intercell spacing, so the box can be slightly larger than the
            // label itself.
            final Rectangle cellRect = this.table.getCellRect(this.row, this.column, true);
            final Insets insets = new Insets(0, 0, 0, 0);
            // With zero insets, a 100×20 cell gives the rectangle (-2, -1, 102, 20). It starts 2
            // pixels left of and 1 pixel above the label's origin, so its left and top edges fall
            // outside the component and are clipped.
            final Rectangle rectangle = new Rectangle(insets.left - 2, insets.top - 1, (int)cellRect.getWidth() - insets.left - insets.right + 2, (int)cellRect.getHeight() - insets.top - insets.bottom);
            final Graphics2D graphics2D = (Graphics2D)graphics;
            // The gradient runs vertically from y = -1 down to y equal to the rectangle's height.
            // The top uses the grey lightened by factor 0.6 and the bottom the grey lightened by
            // 0.8.
            graphics2D.setPaint(new GradientPaint((int)rectangle.getX(), (int)rectangle.getY(), ColorUtils.lighten(color, 0.6), (int)rectangle.getX(), (int)rectangle.getHeight(), ColorUtils.lighten(color, 0.8)));
            graphics2D.fillRect((int)rectangle.getX(), (int)rectangle.getY(), (int)rectangle.getWidth(), (int)rectangle.getHeight());
            graphics2D.setColor(color);
            // drawRect covers width + 1 by height + 1 pixels, so the outline reaches one pixel
            // past the filled area on the right and bottom.
            graphics2D.drawRect((int)rectangle.getX(), (int)rectangle.getY(), (int)rectangle.getWidth(), (int)rectangle.getHeight());
        }
        // The label's own painting comes last so its text and icon are drawn on top of the
        // highlight.
        super.paint(graphics);
    }
}
