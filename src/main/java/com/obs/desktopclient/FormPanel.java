/*
 * A JPanel whose layout and row placement come from a FormLayout helper. Each add and set method
 * forwards to that helper and passes this panel as the target when something is added. addSection
 * is the only method that builds its own content: a nested panel with a bold title on the left and
 * a horizontal separator beside it, centred vertically, which is then added as one full-width row.
 */
package com.obs.desktopclient;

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
 * JPanel with FormLayout applied.
 */
public class FormPanel extends JPanel
{
    /**
     * One helper per panel: it supplies the layout installed in the constructor and receives every
     * add and setting call.
     */
    private FormLayout layoutHelper = new FormLayout();

    public FormPanel()
    {
        // Installs the helper's layout, so components added through the helper are arranged by
        // that same layout object.
        this.setLayout(this.layoutHelper.getLayout());
    }

    public void addPair(Component component1, Component component2)
    {
        this.layoutHelper.addLabeledRow(component1, component2, this);
    }

    public void addLabeledComponent(String text, Component component)
    {
        this.layoutHelper.addTextLabeledRow(text, component, this);
    }

    public void addLabeledText(String label1st, String label2nd)
    {
        this.layoutHelper.addTextRow(label1st, label2nd, this);
    }

    public void addComponent(Component component)
    {
        this.layoutHelper.addLabelRow(component, this);
    }

    public void addTrailingComponent(Component component)
    {
        this.layoutHelper.addFieldComponent(component, this);
    }

    public void addLabel(String labelText)
    {
        this.layoutHelper.addLabel(labelText, this);
    }

    public void addTrailingLabel(String labelText)
    {
        this.layoutHelper.addFieldText(labelText, this);
    }

    public void addFullWidthComponent(Component component)
    {
        this.layoutHelper.addFullWidth(component, this);
    }

    public void addWithConstraints(Component component, GridBagConstraints constraints)
    {
        this.layoutHelper.addWithConstraints(component, this, constraints);
    }

    public void addWithGridWidth(Component component, int gridWidth)
    {
        this.layoutHelper.addFullWidthRow(component, this, gridWidth);
    }

    /**
     * These setters pass each value to the helper setting named in the call, which can differ from
     * the setter's own name, for example setTopPadding sets the left inset and setRowGap sets the
     * field right inset.
     */
    public void setHorizontalGap(int gap)
    {
        this.layoutHelper.setTopInset(gap);
    }

    public void setVerticalGap(int gap)
    {
        this.layoutHelper.setBottomInset(gap);
    }

    public void setTopPadding(int padding)
    {
        this.layoutHelper.setLeftInset(padding);
    }

    public void setBottomPadding(int padding)
    {
        this.layoutHelper.setRightInset(padding);
    }

    public void setLeftPadding(int padding)
    {
        this.layoutHelper.setLabelLeftInset(padding);
    }

    public void setLabelAnchor(int anchor)
    {
        this.layoutHelper.setLabelAnchor(anchor);
    }

    public void setRowGap(int gap)
    {
        this.layoutHelper.setFieldRightInset(gap);
    }

    public void setFieldAnchor(int anchor)
    {
        this.layoutHelper.setFieldAnchor(anchor);
    }

    public void setAlignment(int alignment)
    {
        this.layoutHelper.setFullWidthAnchor(alignment);
    }

    /**
     * A bold title row with no extra component.
     */
    public void addSectionTitle(String text)
    {
        this.addSection(text, (JComponent) null);
    }

    /**
     * A section row showing only the given component, made bold, with no text.
     */
    public void addStandaloneComponent(JComponent component)
    {
        this.addSection((String) null, component);
    }

    public void addSection(String text, JComponent component)
    {
        JPanel panel = new JPanel();

        panel.setOpaque(false);
        panel.setLayout(new FlowLayout());
        panel.setAlignmentY(0.5f);
        panel.setAlignmentX(0.5f);

        // The component is added before the label, so when both are given it sits to the label's
        // left in the FlowLayout. Its font is made bold too.
        if (component != null)
        {
            component.setFont(component.getFont().deriveFont(Font.BOLD));
            panel.add(component);
        }

        if (text != null)
        {
            JLabel label = new JLabel(text);

            label.setFont(label.getFont().deriveFont(Font.BOLD));
            panel.add(label);
        }

        // This panel holds the title cell and a separator column side by side.
        JPanel panel2 = new JPanel();

        panel2.setOpaque(false);
        panel2.setLayout(new GridBagLayout());

        GridBagConstraints constraints = new GridBagConstraints();

        // labelled panel
        constraints.weightx = 0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.SOUTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        constraints.gridwidth = 1;
        // The title cell spans three rows and has weightx 0, so it keeps its width while the next
        // column takes all extra horizontal space.
        constraints.gridheight = 3;

        panel2.add(panel, constraints);

        // the rest
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        // Each of the next three cells ends its row, so glue, separator and glue stack in rows 0
        // to 2 of the second column, beside the title.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridheight = 1;

        JSeparator separator = new JSeparator();

        panel2.add(Box.createGlue(), constraints);

        // With weighty 0 the separator gets no extra height. The two glues share that height
        // equally, which keeps the separator level with the title's middle.
        constraints.weighty = 0;

        panel2.add(separator, constraints);

        constraints.weighty = 1.0;

        panel2.add(Box.createGlue(), constraints);

        // Added as a single full-width row, even when both arguments are null and the title panel
        // is empty.
        this.addFullWidthComponent(panel2);
    }
}
