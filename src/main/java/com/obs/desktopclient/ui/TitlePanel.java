package com.obs.desktopclient.ui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * Heads a group of fields: the title component followed by a line to the right edge.
 */
public class TitlePanel extends JPanel
{
  public TitlePanel(JComponent title)
  {
    super(new BorderLayout(5, 0));
    setOpaque(false);
    add(title, BorderLayout.WEST);
    JPanel line = new JPanel(new BorderLayout());
    line.setOpaque(false);
    line.setBorder(BorderFactory.createEmptyBorder(title.getPreferredSize().height / 2, 0, 0, 0));
    line.add(new JSeparator(), BorderLayout.NORTH);
    add(line, BorderLayout.CENTER);
  }
}
