package com.obs.desktopclient.ui;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

/**
 * This class is a container class wrapping a JPanel's GridBagLayout logic.
 */
public class GridBagPanel extends JPanel
{
  // The object used to lay out label/rightComponent pairs.
  private GridBagHelper _gridBagHelper;

  /**
   * This is the constructor used to create a default instance of this class.
   */
  public GridBagPanel()
  {
    super();

    // Initialize the gridBagHelper.
    _gridBagHelper = new GridBagHelper();

    // This must be the helper's own layout. The helper registers constraints on it and adds
    // components without constraints.
    this.setLayout(_gridBagHelper.getGridBagLayout());
  }

  /**
   * This method is used to add a left, right group of components to this panel.
   */
  public void addRow(Component left, Component right)
  {
    // Add the row.
    _gridBagHelper.addRow(left, right, this);
  }

  /**
   * This method is used to add a left, right group of components to this panel.
   */
  public void addRow(String left, Component right)
  {
    // Add the row.
    _gridBagHelper.addRow(left, right, this);
  }

  /**
   * This method is used to add a left, right group of components to this panel.
   */
  public void addRow(String left, String right)
  {
    // Add the row.
    _gridBagHelper.addRow(left, right, this);
  }

  /**
   * This method is used to directly add a component to the left column.
   */
  public void addLeft(Component toAdd)
  {
    // addLeft always starts a new row. addRight without a preceding addLeft lands beside whatever
    // was added last.
    _gridBagHelper.addLeft(toAdd, this);
  }

  /**
   * This method is used to directly add a component to the right column.
   */
  public void addRight(Component toAdd)
  {
    _gridBagHelper.addRight(toAdd, this);
  }

  /**
   * This method is used to directly add a component to the left column.
   */
  public void addLeft(String toAdd)
  {
    _gridBagHelper.addLeft(toAdd, this);
  }

  /**
   * This method is used to directly add a component to the right column.
   */
  public void addRight(String toAdd)
  {
    _gridBagHelper.addRight(toAdd, this);
  }

  /**
   * This method is used to insert a component into the next row of this panel.
   */
  public void addCellMerged(Component toAdd)
  {
    _gridBagHelper.addCellMerged(toAdd, this);
  }

  /**
   * This method is used to insert a component into the next row of this panel.
   */
  public void addCellMerged(Component toAdd, GridBagConstraints c)
  {
    // The gridx and gridy of c are overwritten with the next row position.
    _gridBagHelper.addCellMerged(toAdd, this, c);
  }

  /**
   * This method is used to insert a component into the next row of this panel.
   */
  public void addCellMerged(Component toAdd, int gridBagFill)
  {
    _gridBagHelper.addCellMerged(toAdd, this, gridBagFill);
  }

  /**
   * This method is used to set the topMargin padding width (in pixels).
   */
  public void setTopMargin(int topMargin)
  {
    // Margin, indent and anchor changes only apply to rows added after the call.
    _gridBagHelper.setTopMargin(topMargin);
  }

  /**
   * This method is used to set the bottomMargin padding width (in pixels).
   */
  public void setBottomMargin(int bottomMargin)
  {
    _gridBagHelper.setBottomMargin(bottomMargin);
  }

  /**
   * This method is used to set the leftMargin padding width (in pixels).
   */
  public void setLeftMargin(int leftMargin)
  {
    _gridBagHelper.setLeftMargin(leftMargin);
  }

  /**
   * This method is used to set the rightMargin padding width (in pixels).
   */
  public void setRightMargin(int rightMargin)
  {
    _gridBagHelper.setRightMargin(rightMargin);
  }

  /**
   * This method is used to set the leftIndent padding width (in pixels).
   */
  public void setLeftIndent(int leftIndent)
  {
    _gridBagHelper.setLeftIndent(leftIndent);
  }

  /**
   * This method is used to set the anchor of the left column.
   */
  public void setLeftAnchor(int leftAnchor)
  {
    _gridBagHelper.setLeftAnchor(leftAnchor);
  }

  /**
   * This method is used to set the rightIndent padding width (in pixels).
   */
  public void setRightIndent(int rightIndent)
  {
    _gridBagHelper.setRightIndent(rightIndent);
  }

  /**
   * This method is used to set the anchor of the right column.
   */
  public void setRightAnchor(int rightAnchor)
  {
    _gridBagHelper.setRightAnchor(rightAnchor);
  }
  /**
   * This method is used to set the anchor of merged cells.
   */
  public void setMergedAnchor(int mergedAnchor)
  {
    _gridBagHelper.setMergedAnchor(mergedAnchor);
  }

  /**
   * This method is used to add a new group name that styles all following elements in a nice
   * separator.
   * @param name The name of the separating group label.
   */
  public void addGroup(String name)
  {
    // A null component means only the bold name label is shown before the separator.
    addGroup(name, null);
  }

  /**
   * This method is used to add a new group component that styles all following elements in
   * a nice separator.
   * @param component The component of the separating group label.
   */
  public void addGroup(JComponent component)
  {
    // A null name means only the given component is shown before the separator.
    addGroup(null, component);
  }

  /**
   * This method is used to add a new group component that styles all following elements in
   * a nice separator.
   * @param name The name of the separating group label (optional, may be null).
   * @param component The component of the separating group label (optional, may be null).
   */
  public void addGroup(String name, JComponent component)
  {
    // Create the delimiter structure.
    JPanel groupPanel = new JPanel();
    groupPanel.setOpaque(false);
    groupPanel.setLayout(new FlowLayout());
    groupPanel.setAlignmentY(0.5f);
    groupPanel.setAlignmentX(0.5f);

    // The caller's component is changed in place: its font becomes bold. It is added before the
    // name label, so it appears to the left of it.
    if(component != null)
    {
      // Update the component's properties.
      component.setFont(component.getFont().deriveFont(Font.BOLD));
      groupPanel.add(component);
    }

    // If both arguments are null, the group panel stays empty and only the separator line is
    // shown.
    if(name != null)
    {
      // Create the delimiting label.
      JLabel label = new JLabel(name);
      label.setFont(label.getFont().deriveFont(Font.BOLD));
      groupPanel.add(label);
    }

    // Create the panel that lays out the all the components.
    JPanel panel = new JPanel();
    panel.setOpaque(false);
    panel.setLayout(new GridBagLayout());

    // Add the left component first.
    GridBagConstraints gbc = new GridBagConstraints();
    // weightx 0 keeps the label column at its preferred width, so the separator column takes all
    // extra width.
    gbc.weightx = 0d;
    gbc.weighty = 1d;
    gbc.anchor = GridBagConstraints.SOUTHWEST;
    gbc.fill = GridBagConstraints.BOTH;
    gbc.gridwidth = 1;
    // Spanning 3 rows matches the glue, separator and glue stacked beside it.
    gbc.gridheight = 3;
    panel.add(groupPanel, gbc);

    // Add the separator next.
    gbc.weightx = 1d;
    gbc.weighty = 1d;
    // REMAINDER ends the row after each of the three right-hand components, so they stack
    // vertically in the second column.
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    gbc.gridheight = 1;
    JSeparator separator = new JSeparator();

    // Add the top glue component.
    panel.add(Box.createGlue(), gbc);

    // Add the separator.
    gbc.weighty = 0d;
    // The separator has zero vertical weight, so the glue above and below share the extra height
    // equally. This centres the line beside the label.
    panel.add(separator, gbc);

    // Add the bottom glue component.
    gbc.weighty = 1d;
    panel.add(Box.createGlue(), gbc);

    // Add the panel to this JPanel.
    addCellMerged(panel);
  }
}
