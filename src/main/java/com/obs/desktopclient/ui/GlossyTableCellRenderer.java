package com.obs.desktopclient.ui;

import com.obs.desktopclient.ui.utils.ColorUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Rectangle;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * This class is a simple table cell renderer that formats dates and paints a gradient
 * behind selected cells.
 */
public class GlossyTableCellRenderer extends DefaultTableCellRenderer
{
  // This is the default constructor.
  public GlossyTableCellRenderer()
  {
    super();
  }

  /**
   * This method is overridden to return a cell renderer component that paints itself and then
   * sends the paint() method down to its superclass.
   */
  public Component getTableCellRendererComponent(final JTable table, Object value,
      final boolean isSelected, final boolean hasFocus,
      final int row, final int column)
  {
    String stringValue = null;
    
    if(value instanceof Date)
    {
      // A new formatter is made on each call, so no instance is shared between threads. The
      // pattern gives a two-digit month, day, four-digit year and 24-hour time.
      SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
      stringValue = dateFormat.format((Date)value);
    }
    else
    {
      // A null cell value is shown as the text "null".
      stringValue = String.valueOf(value);
    }
    
    // A new label is built for every cell rather than reusing this renderer. The anonymous
    // subclass keeps the final isSelected, row and column for painting.
    JLabel label = new JLabel(stringValue)
    {
      public void paint(Graphics g)
      {
        Color color = null;
        // Only selected cells get the gradient. Other cells paint only the label.
        if(isSelected)
          color = new Color(178, 178, 178);

        if(color != null)
        {
          // Only the width and height of the cell rectangle are used. For a 100x20 cell the
          // rectangle is (-2, -1, 102, 20).
          Rectangle bounds = table.getCellRect(row, column, true);
          Insets insets = new Insets(0, 0, 0, 0);

          // Create the cell rectangle object.
          Rectangle r = new Rectangle(insets.left - 2, insets.top - 1,
              (int)bounds.getWidth() - insets.left - insets.right + 2,
              (int)bounds.getHeight() - insets.top - insets.bottom);

          // Draw the cell rect.
          Graphics2D g2 = (Graphics2D)g;
          // The gradient runs from the top edge down to y = height, between two brightened
          // versions of the selection grey.
          g2.setPaint(new GradientPaint(
              (int)r.getX(), (int)r.getY(),
              ColorUtils.brighter(color, 0.6d),
              (int)r.getX(), (int)r.getHeight(),
              ColorUtils.brighter(color, 0.8d)));

          g2.fillRect((int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight());
          g2.setColor(color);
          g2.drawRect((int)r.getX(), (int)r.getY(), (int)r.getWidth(), (int)r.getHeight());
        }

        // Handle the rest of the base highlighting.
        super.paint(g);
      }
    };
    
    // This gives 4 pixels of left padding before the text.
    label.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));

    return label;
  }
}
