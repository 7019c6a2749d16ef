/*
 * Places Swing components in a two-column GridBagLayout form and tracks the current row and
 * column, so callers only add rows in order. A label row starts a new row in column 0, and field
 * components fill the next column on that row. Full-width rows and expanding rows span both
 * columns. One GridBagConstraints object is changed and reused for every add. The target panel
 * must use getLayout() as its layout manager, because components are added without constraints and
 * only this layout holds them.
 */
package com.obs.desktopclient;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class FormLayout {
  public GridBagLayout getLayout() {
    return layout;
  }
  
  private GridBagLayout layout;
  private GridBagConstraints constraints;
  /**
   * These insets are read each time a component is added, so the setters only affect components
   * added afterwards.
   */
  private int topInset = 5;
  private int bottomInset = 5;
  private int leftInset = 5;
  private int rightInset = 5;
  /**
   * Both start at -1, so the first row added lands at row 0.
   */
  private int column = -1;
  private int row = -1;
  private int labelLeftInset = 24;
  private int fieldRightInset = 24;
  /**
   * These are GridBagConstraints anchor constants: 12 is NORTHEAST, 18 is NORTHWEST and 10 is
   * CENTER.
   */
  private int labelAnchor = 12;
  private int fieldAnchor = 18;
  private int fullWidthAnchor = 10;
  
  public FormLayout() {
    layout = new GridBagLayout();
    constraints = new GridBagConstraints();
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.ipadx = 0;
    constraints.ipady = 0;
    constraints.insets = new Insets(topInset, leftInset, bottomInset, rightInset);
  }
  
  public void setTopInset(int topInset) {
    this.topInset = topInset;
  }
  public void setBottomInset(int bottomInset) {
    this.bottomInset = bottomInset;
  }
  public void setLeftInset(int leftInset) {
    this.leftInset = leftInset;
  }
  public void setRightInset(int rightInset) {
    this.rightInset = rightInset;
  }
  public void setLabelLeftInset(int labelLeftInset) {
    this.labelLeftInset = labelLeftInset;
  }
  public void setLabelAnchor(int labelAnchor) {
    this.labelAnchor = labelAnchor;
  }
  public void setFieldRightInset(int fieldRightInset) {
    this.fieldRightInset = fieldRightInset;
  }
  public void setFieldAnchor(int fieldAnchor) {
    this.fieldAnchor = fieldAnchor;
  }
  public void setFullWidthAnchor(int fullWidthAnchor) {
    this.fullWidthAnchor = fullWidthAnchor;
  }
  
  public void addLabeledRow(Component label, Component field, JPanel panel) {
    addLabelRow(label, panel);
    addFieldComponent(field, panel);
  }
  public void addTextLabeledRow(String text, Component field, JPanel panel) {
    addLabel(text, panel);
    addFieldComponent(field, panel);
  }
  public void addTextRow(String text, String fieldText, JPanel panel) {
    addLabel(text, panel);
    addFieldText(fieldText, panel);
  }
  public void addLabel(String text, JPanel panel) {
    addLabelRow(new JLabel(text), panel);
  }
  public void addLabelRow(Component component, JPanel panel) {
    column = 0;
    // Example: addTextLabeledRow followed by addTextRow puts the first label at (0,0) and its
    // field at (1,0), then the next pair at (0,1) and (1,1).
    ++row;
    constraints.gridx = column;
    constraints.gridy = row;
    constraints.anchor = labelAnchor;
    constraints.insets = new Insets(topInset, labelLeftInset, bottomInset, rightInset);
    // With 0.1 here and 0.9 for fields, spare width is split one to nine between the two columns.
    constraints.weightx = 0.1;
    constraints.weighty = 0.0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    layout.setConstraints(component, constraints);
    panel.add(component);
  }
  
  public void addFieldText(String text, JPanel panel) {
    addFieldComponent(new JLabel(text), panel);
  }
  
  public void addFieldComponent(Component component, JPanel panel) {
    // The column advances from its current value, so a second field added on the same row goes to
    // column 2.
    ++column;
    constraints.gridx = column;
    constraints.gridy = row;
    constraints.anchor = fieldAnchor;
    constraints.insets = new Insets(topInset, leftInset, bottomInset, fieldRightInset);
    constraints.weightx = 0.9;
    constraints.weighty = 0.0;
    constraints.gridwidth = 1;
    constraints.gridheight = 1;
    layout.setConstraints(component, constraints);
    panel.add(component);
  }
  
  public void addFullWidthText(String text, JPanel panel) {
    addFullWidth(new JLabel(text), panel);
  }
  
  public void addFullWidth(Component component, JPanel panel) {
    addFullWidthRow(component, panel, GridBagConstraints.BOTH);
  }
  
  public void addFullWidthRow(Component component, JPanel panel, int fill) {
    column = 0;
    ++row;
    constraints.gridx = column;
    constraints.gridy = row;
    constraints.anchor = fullWidthAnchor;
    constraints.insets = new Insets(topInset, leftInset, bottomInset, rightInset);
    constraints.weightx = 1.0;
    constraints.weighty = 0.0;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    // Label rows and field rows never reset fill, so they inherit the value set here until another
    // full-width or expanding row changes it.
    constraints.fill = fill;
    layout.setConstraints(component, constraints);
    panel.add(component);
  }
  public void addWithConstraints(Component component, JPanel panel, GridBagConstraints c) {
    column = 0;
    ++row;
    // Only gridx and gridy of the caller's constraints are overwritten; every other setting comes
    // from c, and the shared constraints stay untouched.
    c.gridx = column;
    c.gridy = row;
    layout.setConstraints(component, c);
    panel.add(component);
  }
  
  public void addExpandingRow(Component component, JPanel panel) {
    column = 0;
    ++row;
    constraints.gridx = column;
    constraints.gridy = row;
    constraints.anchor = GridBagConstraints.CENTER;
    constraints.insets = new Insets(topInset, leftInset, bottomInset, rightInset);
    constraints.weightx = 1.0;
    // weighty 1.0 lets this row take spare vertical space, unlike the other row types, which all
    // use 0.
    constraints.weighty = 1.0;
    constraints.gridwidth = 2;
    constraints.gridheight = 1;
    constraints.fill = GridBagConstraints.BOTH;
    layout.setConstraints(component, constraints);
    panel.add(component);
  }
}
