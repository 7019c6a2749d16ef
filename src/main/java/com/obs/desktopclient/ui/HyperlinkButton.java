package com.obs.desktopclient.ui;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;

/**
 * This class is a JLabel that can act as a hyperlink button.
 */
public class HyperlinkButton extends JLabel {
    // The variable used to determine if this button should be underlined.

    private boolean _underline = true;
    // The set of hyperlink listeners to notify when a HyperlinkButton is
    // clicked.

    private List _hyperlinkListeners = new ArrayList();

    /**
     * This the constructor used to create a new hyperlink button.
     *
     * @param text The text of the hyperlink button.
     */
    public HyperlinkButton(String text) {
        super(text);
        this.setForeground(Color.blue);

        this.setOpaque(false);
        this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        super.addMouseListener(new MouseAdapter() {

            public void mouseClicked(MouseEvent e) {
                // The event keeps the mouse event's id, not ACTION_PERFORMED. Its command is the
                // click count, so a double click sends "1" and then "2".
                ActionEvent event = new ActionEvent(e.getSource(), e.getID(),
                        String.valueOf(e.getClickCount()), e.getWhen(), e.getModifiers());

                // This uses the same lock as addActionListener and removeActionListener. The lock
                // is reentrant and the list is iterated directly, so a listener must not add or
                // remove listeners from within actionPerformed.
                synchronized (HyperlinkButton.this) {
                    Iterator i = _hyperlinkListeners.iterator();
                    while (i.hasNext()) {
                        ((ActionListener) i.next()).actionPerformed(event);
                    }
                }
            }

            public void mouseEntered(MouseEvent e) {
                e.getComponent().setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }

            public void mouseExited(MouseEvent e) {
                // A null cursor makes the label use its parent's cursor again.
                e.getComponent().setCursor(null);
            }
        });
    }

    /**
     * This method returns true if the button should be underlined.
     *
     * @return True if the button should be underlined.
     */
    public boolean isUnderline() {
        return this._underline;
    }

    /**
     * This method sets the flag used to determine if the button should be underlined.
     *
     * @param underline The flag used to determine if the button should be underlined.
     */
    public void setUnderline(boolean underline) {
        this._underline = underline;
    }

    /**
     * This method is used to monitor a hyperlink button for mouse click actions.
     *
     * @param listener The action listener to monitor this hyperlink button.
     */
    public synchronized void addActionListener(ActionListener listener) {
        // Duplicates are kept, and a listener added twice is notified twice. remove drops one
        // occurrence per call.
        this._hyperlinkListeners.add(listener);
    }

    /**
     * This method is used to remove a hyperlink listener from monitoring this
     * hyperlink button.
     *
     * @param listener The action listener monitoring this hyperlink button.
     */
    public synchronized void removeActionListener(ActionListener listener) {
        this._hyperlinkListeners.remove(listener);
    }

    /**
     * This method is overridden to paint the hyperlink button.
     *
     * @param g The AWT context needed to paint the hyperlink button.
     */
    public void paint(Graphics g) {
        // Paint the label.
        super.paint(g);

        // Paint the underline.
        String text = this.getText();
        // Null, empty or whitespace-only text gets no underline.
        if (this._underline && text != null && text.trim().length() > 0) {
            FontMetrics fm = g.getFontMetrics();
            int width = fm.stringWidth(text);
            int height = fm.getHeight();
            Insets insets = this.getInsets();
            // The translate is not undone. The line is offset by the top and left insets.
            g.translate(insets.left, insets.top);

            int start = 0;
            int end = 0;

            int totalWidth = getWidth();
            // Padding uses the full width with insets ignored. Width 200 and text 80 give padding
            // 60.
            int padding = (totalWidth - width) / 2;

            // Determine the alignment.
            int align = getHorizontalAlignment();
            // For width 200 and text 80, LEFT spans 0..79, CENTER 59..138 and RIGHT 119..200. Any
            // other alignment leaves a line from 0 to 0.
            if (align == LEFT || align == LEADING) {
                // Calculate the extents.
                start = 0;
                end = width - 1;
            }
            else if (align == CENTER) {
                // Calculate the extents.
                start = padding - 1;
                end = totalWidth - padding - 2;
            }
            else if (align == RIGHT || align == TRAILING) {
                // Calculate the extents.
                start = totalWidth - width - 1;
                end = totalWidth;
            }

            // Determine the vertical offset of the text within the label.
            int yOffset = 0;
            int valign = getVerticalAlignment();
            int availHeight = getHeight() - insets.top - insets.bottom;
            if (valign == CENTER) {
                yOffset = (availHeight - height) / 2;
            }
            else if (valign == BOTTOM) {
                yOffset = availHeight - height;
            }

            // Draw the underline.
            g.drawLine(start, yOffset + height - 2, end, yOffset + height - 2);
        }
    }
}
