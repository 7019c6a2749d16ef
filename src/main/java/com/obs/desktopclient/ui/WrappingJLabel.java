package com.obs.desktopclient.ui;

import java.awt.Dimension;
import java.util.Locale;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * A label that lets HTML text wrap to the width the layout gives it.
 */
public class WrappingJLabel extends JLabel {
    
    public WrappingJLabel() {
        super();
    }

    public WrappingJLabel(Icon image) {
        super(image);
    }

    public WrappingJLabel(Icon image, int horizontalAlignment) {
        super(image, horizontalAlignment);
    }

    public WrappingJLabel(String text) {
        super(text);
    }

    public WrappingJLabel(String text, int horizontalAlignment) {
        super(text, horizontalAlignment);
    }

    public WrappingJLabel(String text, Icon icon, int horizontalAlignment) {
        super(text, icon, horizontalAlignment);
    }
    
    /**
     * Reporting a width of 1 for HTML text leaves the width to the layout manager. The height is
     * still the unwrapped one.
     */
    @Override
    public Dimension getPreferredSize() {
        // if the supplied text's encapsulated in HTML tags, return a width of 1
        String strTmp = getText();
        if ( strTmp == null ) {
            return super.getPreferredSize();
        }
        // A fixed locale keeps "<HTML>" matching even in locales where lowercasing 'I' does not
        // give 'i'.
        strTmp = strTmp.trim().toLowerCase(Locale.ENGLISH);
        if ( strTmp.startsWith("<html>") && strTmp.endsWith("</html>") ) {
            // signal to the layout manager that it prefers to be no wider than 1 pixel
            return new Dimension(1, super.getPreferredSize().height);
        } else {
            return super.getPreferredSize();
        }
    }
    
}
