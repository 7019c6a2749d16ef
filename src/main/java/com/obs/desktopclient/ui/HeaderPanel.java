package com.obs.desktopclient.ui;

import com.obs.desktopclient.core.branding.BrandingManager;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This class is a container representing a header bar for key components.
 */
public class HeaderPanel extends GlossyPanel {

    private JLabel _headingLabel;

    /**
     * This is the constructor used to create an instance of the
     * HeaderPanel.
     *
     * @param brandingManager the branding used for display.
     */
    public HeaderPanel(BrandingManager brandingManager, final ActionListener closeActionListener, String stylePrefix) {
        super(new BorderLayout(4, 4));
        // The border colour is read before Stylizer runs. It is therefore derived from the initial
        // background, not from a styled one.
        this.setBorder(new PartialLineBorder(this.getBackground().darker(), 0, 0, 1, 0));

        // Apply formatting.
        Stylizer.stylize(brandingManager, this, stylePrefix);
        // The generic prefix is applied first and ".Header" second, so header-specific values are
        // set last.
        Stylizer.stylize(brandingManager, this, stylePrefix + ".Header");

        // Create and style the heading label.
        _headingLabel = new JLabel();
        // Bold is set before stylizing, so a font applied by Stylizer replaces it.
        _headingLabel.setFont(_headingLabel.getFont().deriveFont(Font.BOLD));
        Stylizer.stylize(brandingManager, _headingLabel, stylePrefix);
        Stylizer.stylize(brandingManager, _headingLabel, stylePrefix + ".Header");

        // Configure the label.
        _headingLabel.setOpaque(false);
        _headingLabel.setBorder(BorderFactory.createEmptyBorder(2, 4, 3, 0));
        this.add(_headingLabel, BorderLayout.WEST);

        // The close button area exists only when a listener is given. Otherwise the heading has
        // the bar to itself.
        if (closeActionListener != null) {
            JPanel headingRightPanel = new JPanel(new FlowLayout());
            headingRightPanel.setOpaque(false);
            this.add(headingRightPanel, BorderLayout.EAST);

            CloseButton closeButton = new CloseButton(brandingManager);
            closeButton.addActionListener(closeActionListener);
            headingRightPanel.add(closeButton);
        }
    }

    /**
     * This method allows the heading text displayed by the HeaderPanel to be updated.
     */
    public void setHeading(String text) {
        this._headingLabel.setText(text);
    }

    /**
     * This method allows the heading text displayed by the HeaderPanel to be retrieved.
     */
    public String getHeading() {
        return this._headingLabel.getText();
    }
}
