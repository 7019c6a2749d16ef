/*
 * Shows a form where the user enters text into a shared buffer through a ButtonPanel; submit()
 * passes that text to the LicenseStore and shows the outcome in a large label on a black area. A
 * result that matches a stored pattern is sent to the listener, starts a countdown of
 * resolver.getMaxLength(), and may open the configured URL in a browser. setListener replays any
 * result already shown, and hiding the panel drops the listener and clears every text. A static
 * initializer fills the string table and creates the logger.
 */
package com.obs.desktopclient;

import com.alvotec.AppLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.net.URL;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class ConnectPanel
    extends FormPanel
{
    private JLabel statusLabel;
    /**
     * Handed to the ButtonPanel at construction; submit reads it as the text to resolve and
     * empties it, as does hiding the panel.
     */
    private StringBuffer inputBuffer;
    JLabel resultLabel;
    private ButtonPanel actionPanel;
    /**
     * Gets only results that match the pattern, plus a replay in setListener; setVisible(false)
     * sets it to null.
     */
    MessageListener listener;
    private JPanel contentPanel;
    private String url;
    private LicenseStore resolver;
    private CountdownLabel counterLabel;
    private static AppLog logger;

    public ConnectPanel (Window parent, MessageBundle bundle,
        LicenseStore resolver, DataChannel channel, String url)
    {
        this.resolver = resolver;
        this.url = url;

        setLeftPadding (4);
        setHorizontalGap (3);
        setVerticalGap (3);

        JPanel panel = new JPanel (new FlowLayout (FlowLayout.CENTER, 8, 8));
        addFullWidthComponent (panel);

        JLabel caption1 = new JLabel (strings[13]);
        caption1.setHorizontalAlignment (SwingConstants.CENTER);
        caption1.setVerticalAlignment (SwingConstants.CENTER);
        panel.add (caption1);

        statusLabel = new JLabel();
        inputBuffer = new StringBuffer();

        JButton altButton = new JButton (bundle.getText (strings[12], (Map) null),
            new ImageIcon (bundle.getResource (strings[10])));

        String prompt = bundle.getValue (strings[2]);
        // The ButtonPanel gets the same status label and input buffer that submit clears, so both
        // work on one set of objects.
        actionPanel = new ButtonPanel (parent, prompt, altButton,
            statusLabel, 12, strings[3], bundle, channel, inputBuffer);
        actionPanel.setPanelHandler (new ZeroStatusListener (this));
        actionPanel.setActionButton (new JButton (strings[4]));
        panel.add (actionPanel);

        JPanel wrapper = new JPanel (new BorderLayout());

        wrapper.setBorder (BorderFactory.createCompoundBorder (
            BorderFactory.createTitledBorder (strings[6]),
            BorderFactory.createEmptyBorder (2, 8, 8, 8)));

        addFullWidthComponent (wrapper);
        contentPanel = new JPanel (new BorderLayout());
        contentPanel.setBorder (BorderFactory.createEmptyBorder (12, 12, 12, 12));
        contentPanel.setBackground (Color.black);
        wrapper.add (contentPanel, strings[8]);

        // A single space rather than an empty text keeps the label's height, and setListener's
        // trim ignores it so it is never replayed.
        resultLabel = new JLabel (" ", JLabel.CENTER);
        resultLabel.setFont (resultLabel.getFont().deriveFont (Font.BOLD));
        // Derived from the bold font of the line above, so the label ends up bold at 36 points.
        resultLabel.setFont (resultLabel.getFont().deriveFont (36.0F));
        resultLabel.setForeground (Color.black);
        contentPanel.add (resultLabel, strings[15]);

        counterLabel = new CountdownLabel (strings[1], JLabel.CENTER);
        counterLabel.setFont (resultLabel.getFont().deriveFont (Font.BOLD));
        // This replaces the font set just above; it is derived from resultLabel's already bold
        // font, giving bold 12 points.
        counterLabel.setFont (resultLabel.getFont().deriveFont (12.0F));
        counterLabel.setForeground (Color.yellow);
        contentPanel.add (counterLabel, strings[7]);
    }

    final void submit()
    {
        try
        {
            // The wait cursor is set on the top-level window and is always restored in the finally
            // block, even when the lookup fails.
            getTopLevelAncestor().setCursor (Cursor.getPredefinedCursor (Cursor.WAIT_CURSOR));
            String text = inputBuffer.toString();

            // Input and status are cleared before decrypting, so a failing call does not leave the
            // old entry behind.
            inputBuffer.setLength (0);
            statusLabel.setText ("");
            actionPanel.clearText();

            // The countdown is stopped and the result blanked first, so a previous result is not
            // shown while the new one is computed.
            counterLabel.stop();
            resultLabel.setText (" ");

            String result = resolver.decrypt (text);

            if (result == null)
            {
                // A null from decrypt is shown as a fixed fallback text and is still checked
                // against the pattern below.
                result = strings[0];
            }

            resultLabel.setText (result);
            resultLabel.setForeground (Color.yellow);

            // Only a result matching this regular expression notifies the listener, starts the
            // countdown and may open the URL.
            if (result.matches (strings[14]))
            {
                if (listener != null)
                {
                    listener.onMessage (result);
                }

                int maxLength = resolver.getMaxLength();
                // ResultCallback gets this panel and is handed to the countdown, which runs for
                // resolver.getMaxLength().
                counterLabel.startCountdown (maxLength, new ResultCallback (this));
                logger.debug (strings[9] + url);

                if (resolver.isOfflineAllowed())
                {
                    // A malformed URL throws here and goes to the catch, which replaces the shown
                    // result with the red error text.
                    BrowserLauncher.open (new URL (url));
                }
            }
        }
        catch (Exception ex)
        {
            logger.error2 (strings[11] + ex.getMessage(), ex);
            // Any failure, from decrypt or later steps, overwrites the result with an error text
            // in red.
            resultLabel.setText (strings[5]);
            resultLabel.setForeground (Color.RED);
        }
        finally
        {
            getTopLevelAncestor().setCursor (Cursor.getPredefinedCursor (Cursor.DEFAULT_CURSOR));
        }
    }

    public String getResult()
    {
        // Returns the shown text: the " " placeholder, a result, the error text, or "" after
        // hiding.
        return resultLabel.getText();
    }

    public JButton getActionButton()
    {
        return actionPanel.getActiveButton();
    }

    public void reset()
    {
        actionPanel.clickMainButton();
    }

    public MessageListener getListener()
    {
        return listener;
    }

    public void setListener (MessageListener listener)
    {
        this.listener = listener;
        String text = resultLabel.getText();

        // A new listener at once receives a result already on screen, provided it is not blank
        // after trimming.
        if ((this.listener != null) && (text != null) && (text.trim().length() > 0))
        {
            this.listener.onMessage (text);
        }
    }

    public void setVisible (boolean visible)
    {
        super.setVisible (visible);

        // On hide the listener is dropped and all texts are cleared, so a later show starts empty
        // and sends nothing to an old listener.
        if (!visible)
        {
            listener = null;

            actionPanel.clearText();
            inputBuffer.setLength (0);
            statusLabel.setText ("");
            resultLabel.setText ("");
            counterLabel.setText ("");
        }
    }

    private static final String[] strings;

    static
    {
        String[] decoded = new String[16];
        int count = 0;

        String data = "";
        int dataLength = data.length();
        int segmentLength = 5;
        int offset = -1;

        // Every segment after the first is preceded by a char holding its length
        while (true)
        {
            // The first pass moves offset from -1 to 0; later passes step past the length char
            // read at the end of the previous pass.
            offset++;
            char[] chars = data.substring (offset, offset + segmentLength).toCharArray();

            for (int pos = 0; pos < chars.length; pos++)
            {
                int key;
                switch (pos % 7)
                {
                    case 0: key = 79; break;
                    case 1: key = 13; break;
                    case 2: key = 40; break;
                    case 3: key = 64; break;
                    case 4: key = 35; break;
                    case 5: key = 38; break;
                    default: key = 24; break;
                }
                // Each char is XORed with a key chosen by its position modulo 7, combined with
                // this pass's constant.
                chars[pos] = (char) (chars[pos] ^ (78 ^ key));
            }

            decoded[count++] = new String (chars).intern();

            if ((offset += segmentLength) >= dataLength)
            {
                break;
            }
            segmentLength = data.charAt (offset);
        }

        // The second pass keeps filling the same array through count, using its own start length
        // and constant.
        data = "";
        dataLength = data.length();
        segmentLength = 3;
        offset = -1;

        while (true)
        {
            offset++;
            char[] chars = data.substring (offset, offset + segmentLength).toCharArray();

            for (int pos = 0; pos < chars.length; pos++)
            {
                int key;
                switch (pos % 7)
                {
                    case 0: key = 79; break;
                    case 1: key = 13; break;
                    case 2: key = 40; break;
                    case 3: key = 64; break;
                    case 4: key = 35; break;
                    case 5: key = 38; break;
                    default: key = 24; break;
                }
                chars[pos] = (char) (chars[pos] ^ (15 ^ key));
            }

            decoded[count++] = new String (chars).intern();

            if ((offset += segmentLength) >= dataLength)
            {
                break;
            }
            segmentLength = data.charAt (offset);
        }

        strings = decoded;
        // The logger is created here, after the string table, as the last step of class
        // initialization.
        logger = new AppLog (ConnectPanel.class.getName());
    }
}
