/*
 * Lays out components on a GridBagLayout panel as a two-column form, one row at a time. The parent
 * panel passed to each add method must already use the layout from getGridBagLayout, because each
 * add registers constraints with that layout and then adds the component without constraints.
 * addLeft, addCellMerged and addVerticalSpacer each open a new row, while addRight fills the next
 * column of the current row. Every add reuses one constraints object, so a value set by one call
 * carries into later calls unless it is overwritten.
 */
package com.obs.desktopclient.ui;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is a container class wrapping a JPanel's GridBagLayout logic.
 */
public class GridBagHelper
{
  private GridBagLayout _gridBag;
  private GridBagConstraints _c;
  /**
   * Both start at -1 so that the first row-opening call lands at column 0, row 0.
   */
  private int _x = -1;
  private int _y = -1;
  
  // Border configuration.
  private int _topMargin = 5;
  private int _bottomMargin = 5;
  private int _leftMargin = 5;
  private int _rightMargin = 5;
  
  // Indent configuration.
  private int _leftIndent = 24;
  private int _rightIndent = 24;
  
  // Anchor configuration.
  private int _leftAnchor = GridBagConstraints.NORTHEAST;
  private int _rightAnchor = GridBagConstraints.NORTHWEST;
  private int _mergedAnchor = GridBagConstraints.CENTER;
  
  /**
   * This is the constructor used to create a default instance of this class.
   */
  public GridBagHelper()
  {
    super();
    
    _gridBag = new GridBagLayout();
    _c = new GridBagConstraints();
    _c.anchor = GridBagConstraints.CENTER;
    _c.fill = GridBagConstraints.HORIZONTAL;
    _c.ipadx = 0;
    _c.ipady = 0;
    _c.insets = new Insets(_topMargin, _leftMargin, _bottomMargin, _rightMargin);
  }
  
  
  public GridBagLayout getGridBagLayout()
  {
    return _gridBag;
  }
  
  /**
   * Margin, indent and anchor setters only change values read by later add calls; components
   * already added keep their constraints, because setConstraints copies them.
   */
  public void setTopMargin(int topMargin)
  {
    _topMargin = topMargin;
  }
  
  public void setBottomMargin(int bottomMargin)
  {
    _bottomMargin = bottomMargin;
  }
  
  public void setLeftMargin(int leftMargin)
  {
    _leftMargin = leftMargin;
  }
  
  public void setRightMargin(int rightMargin)
  {
    _rightMargin = rightMargin;
  }
  
  public void setLeftIndent(int leftIndent)
  {
    _leftIndent = leftIndent;
  }
  
  public void setLeftAnchor(int leftAnchor)
  {
    _leftAnchor = leftAnchor;
  }
  
  public void setRightIndent(int rightIndent)
  {
    _rightIndent = rightIndent;
  }
  
  public void setRightAnchor(int rightAnchor)
  {
    _rightAnchor = rightAnchor;
  }
  
  public void setMergedAnchor(int mergedAnchor)
  {
    _mergedAnchor = mergedAnchor;
  }
  
  public void addRow(Component left, Component right, JPanel parent)
  {
    addLeft(left, parent);
    addRight(right, parent);
  }
  
  public void addRow(String left, Component right, JPanel parent)
  {
    addLeft(left, parent);
    addRight(right, parent);
  }
  
  public void addRow(String left, String right, JPanel parent)
  {
    addLeft(left, parent);
    addRight(right, parent);
  }
  
  public void addLeft(String toAdd, JPanel parent)
  {
    addLeft(new JLabel(toAdd), parent);
  }
  
  public void addLeft(Component toAdd, JPanel parent)
  {
    _x = 0;
    _y++;

    _c.gridx = _x;
    _c.gridy = _y;

    _c.anchor = _leftAnchor;
    // The left column puts the left indent on its outer edge instead of the left margin, and
    // addRight does the same with the right indent; with the defaults a left label gets insets 5,
    // 24, 5, 5.
    _c.insets = new Insets(_topMargin, _leftIndent, _bottomMargin, _rightMargin);
    // Extra width is split 0.1 to 0.9 between the left and right cells of a row, so the right
    // column grows about nine times as much.
    _c.weightx = 0.1;
    _c.weighty = 0d;
    _c.gridwidth = 1;
    _c.gridheight = 1;

    _gridBag.setConstraints(toAdd, _c);
    parent.add(toAdd);
  }
  
  public void addRight(String toAdd, JPanel parent)
  {
    addRight(new JLabel(toAdd), parent);
  }
  
  /**
   * Only the column advances: a second addRight after one addLeft lands at column 2, and an
   * addRight after a merged row lands at column 1 of that row.
   */
  public void addRight(Component toAdd, JPanel parent)
  {
    _x++;

    _c.gridx = _x;
    _c.gridy = _y;

    _c.anchor = _rightAnchor;
    _c.insets = new Insets(_topMargin, _leftMargin, _bottomMargin, _rightIndent);
    _c.weightx = 0.9;
    _c.weighty = 0d;
    _c.gridwidth = 1;
    _c.gridheight = 1;

    _gridBag.setConstraints(toAdd, _c);
    parent.add(toAdd);
  }
  
  public void addCellMerged(String toAdd, JPanel parent)
  {
    addCellMerged(new JLabel(toAdd), parent);
  }
  
  public void addCellMerged(Component toAdd, JPanel parent)
  {
    addCellMerged(toAdd, parent, GridBagConstraints.BOTH);
  }
  
  public void addCellMerged(Component toAdd, JPanel parent, int gridBagFill)
  {
    _x = 0;
    _y++;

    _c.gridx = _x;
    _c.gridy = _y;

    _c.anchor = _mergedAnchor;
    _c.insets = new Insets(_topMargin, _leftMargin, _bottomMargin, _rightMargin);
    _c.weightx = 1d;
    _c.weighty = 0d;
    _c.gridwidth = 2;
    _c.gridheight = 1;
    // This fill stays in the shared constraints, so later addLeft and addRight calls, which never
    // set fill, inherit it instead of the constructor's HORIZONTAL.
    _c.fill = gridBagFill;

    _gridBag.setConstraints(toAdd, _c);
    parent.add(toAdd);
  }
  
  /**
   * The caller's constraints are used as given, except that gridx and gridy are written into the
   * caller's object; the shared constraints are left unchanged.
   */
  public void addCellMerged(Component toAdd, JPanel parent, GridBagConstraints inC)
  {
    _x = 0;
    _y++;

    inC.gridx = _x;
    inC.gridy = _y;

    _gridBag.setConstraints(toAdd, inC);
    parent.add(toAdd);
  }
  
  public void addVerticalSpacer(Component spacerPanel, JPanel parent)
  {
    _x = 0;
    _y++;

    _c.gridx = _x;
    _c.gridy = _y;

    _c.anchor = GridBagConstraints.CENTER;
    _c.insets = new Insets(_topMargin, _leftMargin, _bottomMargin, _rightMargin);
    _c.weightx = 1d;
    // A weighty of 1 lets this spacer take the panel's spare height, which pushes the earlier rows
    // toward the top.
    _c.weighty = 1d;
    _c.gridwidth = 2;
    _c.gridheight = 1;
    _c.fill = GridBagConstraints.BOTH;

    _gridBag.setConstraints(spacerPanel, _c);
    parent.add(spacerPanel);
  }
}
