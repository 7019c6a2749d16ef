/*
 * A JPasswordField subclass whose five constructors mirror the superclass ones and call init after
 * construction. init has an empty body, so the field behaves like a plain JPasswordField.
 */
package com.obs.desktopclient;

import javax.swing.JPasswordField;
import javax.swing.text.Document;

public class CustomPasswordField extends JPasswordField
{
    public CustomPasswordField() {
        this.init();
    }
    
    public CustomPasswordField(final String text) {
        super(text);
        this.init();
    }
    
    public CustomPasswordField(final int columns) {
        super(columns);
        this.init();
    }
    
    public CustomPasswordField(final String text, final int columns) {
        super(text, columns);
        this.init();
    }
    
    public CustomPasswordField(final Document doc, final String text, final int columns) {
        super(doc, text, columns);
        this.init();
    }
    
    private void init() {
    }
}
