package com.obs.desktopclient.ui;

import com.obs.desktopclient.ui.utils.ColorUtils;

import java.awt.Color;
import java.awt.LayoutManager;

import javax.swing.UIManager;

/**
 * This class accepts a base color for the JPanel.  The setBackground method is
 * overridden to set the gradient based on lightened and darkened versions of the
 * base color.  The gradient setting is defaulted to direction 1 at an offset of 0.
 */
public class GlossyPanel extends GradientPanel
{
  /**
   * Every constructor ends with init, so the gradient offset, direction and colours are set
   * however the panel is built.
   */
  public GlossyPanel()
  {
    super();
    init();
  }

  public GlossyPanel(boolean isDoubleBuffered)
  {
    super(isDoubleBuffered);
    init();
  }

  public GlossyPanel(LayoutManager layout)
  {
    super(layout);
    init();
  }

  public GlossyPanel(LayoutManager layout, boolean isDoubleBuffered)
  {
    super(layout, isDoubleBuffered);
    init();
  }

  private void init()
  {
    super.setOffset(0);
    super.setDirection(1);
    // This goes through the overridden setBackground, so the gradient ends come from the
    // look-and-feel button colour.
    this.setBackground(UIManager.getColor("Button.background"));
  }

  public void setBackground(Color bg)
  {
    super.setBackground(bg);
    // Each background change rebuilds both gradient ends from the new colour. Any earlier
    // setStartColor or setEndColor value is replaced.
    super.setStartColor(ColorUtils.brighter(bg, 0.9f));
    super.setEndColor(ColorUtils.darker(bg, 0.9f));
  }
}
