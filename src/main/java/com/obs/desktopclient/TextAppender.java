/*
 * Interface for a text sink that can test a StringBuffer for a match, expose its text and write
 * text in a given colour.
 */
package com.obs.desktopclient;

import java.awt.Color;

public interface TextAppender {
    boolean matches(StringBuffer text);

    String getText();

    void write(String text, Color color);
}
