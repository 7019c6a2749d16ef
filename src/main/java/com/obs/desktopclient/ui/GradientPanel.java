package com.obs.desktopclient.ui;

import com.obs.desktopclient.ui.utils.GradientUtils;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that paints its background as a gradient from the start to the end colour, running in
 * the direction of GradientUtils (0 horizontal, 1 vertical, 2 diagonal) from the offset. When not
 * painted, it paints like a plain panel.
 */
public class GradientPanel extends JPanel
{
  private boolean _painted = true;
  private Color _startColor = Color.white;
  private Color _endColor = new Color(215, 219, 229);
  private int _offset = 0;
  private int _direction = GradientUtils.VERTICAL;

  public GradientPanel()
  {
    super();
  }

  public GradientPanel(boolean isDoubleBuffered)
  {
    super(isDoubleBuffered);
  }

  public GradientPanel(LayoutManager layout)
  {
    super(layout);
  }

  public GradientPanel(LayoutManager layout, boolean isDoubleBuffered)
  {
    super(layout, isDoubleBuffered);
  }

  public void setPainted(boolean painted)
  {
    _painted = painted;
    repaint();
  }

  public void setStartColor(Color startColor)
  {
    _startColor = startColor;
    repaint();
  }

  public void setEndColor(Color endColor)
  {
    _endColor = endColor;
    repaint();
  }

  public void setOffset(int offset)
  {
    _offset = offset;
    repaint();
  }

  public void setDirection(int direction)
  {
    _direction = direction;
    repaint();
  }

  protected void paintComponent(Graphics g)
  {
    if (_painted && isOpaque())
    {
      GradientUtils.paintBackground(g, this, getWidth(), getHeight(), _startColor, _endColor, _offset, _direction);
    }
    else
    {
      super.paintComponent(g);
    }
  }
}
