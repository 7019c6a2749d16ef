/*
 * Keyboard-style button. The constructor installs StyledButtonUI, turns off the standard fill, and
 * picks the text colour and a top and bottom background colour from the label. paintComponent
 * draws that gradient and then the normal button content over it. Single-character labels get the
 * bold font and three command strings prepared by abbreviate. setState swaps the action command
 * among those strings and the bare label and recolours to match. setActive switches any button
 * between two pairs of yellow tones, and the private constructor yields a disabled button with no
 * text.
 */
package com.obs.desktopclient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.border.Border;

/** Button painted with a two-colour background and a raised bevel border. */
public class StyledButton extends JButton {

    private static final String[] strings = new String[13];

    static {
        int count = decodeInto(strings, 0, "", 5, 53);
        decodeInto(strings, count, "", 6, 104);
    }

    /** Unpacks length-prefixed, XOR-masked chunks into the table and returns the next free index. */
    private static int decodeInto(String[] table, int index, String packed, int firstLength, int key) {
        int chunkLength = firstLength;
        int pos = -1;
        while (true) {
            pos++;
            char[] chars = packed.substring(pos, pos + chunkLength).toCharArray();
            for (int k = 0; k < chars.length; k++) {
                chars[k] = (char) (chars[k] ^ (key ^ maskAt(k)));
            }
            table[index++] = new String(chars).intern();
            if ((pos += chunkLength) < packed.length()) {
                chunkLength = packed.charAt(pos);
            } else {
                return index;
            }
        }
    }

    private static int maskAt(int position) {
        switch (position % 7) {
            case 0:
                return 12;
            case 1:
                return 52;
            case 2:
                return 117;
            case 3:
                return 118;
            case 4:
                return 1;
            case 5:
                return 30;
            default:
                return 28;
        }
    }

    /**
     * Bold and six points larger than the default JButton font. For example, a 12-point default
     * gives 18 points.
     */
    static final Font boldFont = new JButton("").getFont().deriveFont(Font.BOLD,
            new JButton("").getFont().getSize() + 6.f);
    /**
     * Four points below boldFont, so two above the default. With a 12-point default this is 14
     * points, in the family named by slot 2 of the table.
     */
    private static final Font smallFont = new Font(strings[2], Font.BOLD, boldFont.getSize() - 4);

    private static final Color blackColor = Color.black;

    /**
     * Color.darker scales each channel by 0.7 and truncates. White's 255 becomes 178, then 124,
     * then 86, giving a dark grey of (86, 86, 86).
     */
    static final Color whiteShadow = Color.white.darker().darker().darker();
    static final Color whiteColor = Color.white;
    /**
     * Built exactly like whiteShadow, so it holds the same (86, 86, 86).
     */
    private static final Color whiteDeepShadow = Color.white.darker().darker().darker();

    /**
     * Color.brighter leaves yellow's zero blue channel at zero because the other channels are
     * non-zero, and it caps red and green at 255. The result stays (255, 255, 0).
     */
    private static final Color yellowHighlight = Color.yellow.brighter().brighter().brighter();
    private static final Color whiteHover = Color.white;
    private static final Color yellowShadow = Color.yellow.darker().darker().darker().darker();
    private static final Color yellowDark = Color.yellow.darker().darker();

    private static final Color whiteActive = Color.white;
    private static final Color yellowDeepShadow = Color.yellow.darker().darker().darker().darker();
    private static final Color yellowBright = Color.yellow.brighter().brighter().brighter();
    private static final Color whiteBright = Color.white;

    /**
     * Red becomes (178, 0, 0) after one darker step, as in redDark, and (86, 0, 0) after three.
     * GradientPanel2 also paints with these two values.
     */
    static final Color redShadow = Color.red.darker().darker().darker();
    static final Color redDark = Color.red.darker();

    private static final Border raisedBorder = BorderFactory.createRaisedBevelBorder();

    /**
     * The values of these keys come from the string table. hoverKey and selectedKey use slots 3
     * and 7, the same entries abbreviate and the constructor compare against.
     */
    static final String enabledKey = strings[6];
    static final String focusKey = strings[9];
    static final String hoverKey = strings[3];
    static final String selectedKey = strings[7];
    static final String disabledKey = strings[12];
    static final String activeKey = strings[4];
    static final String idleKey = strings[1];

    private static final int buttonSize = 32;
    private final String text;
    private final String normalCommand;
    private final String altCommand;
    private final String defaultCommand;
    private Color currentTextColor;
    /**
     * Written by the constructor, setState and setActive, and read only by paintComponent.
     */
    Color topColor;
    Color bottomColor;

    /**
     * False for null and for any string whose length is not exactly one.
     */
    public static boolean isSingleChar(String string) {
        return string != null && string.length() == 1;
    }

    /*
     * Returns the label of a single-character button for the given command;
     * other labels are returned unchanged.
     */
    private String abbreviate(String command) {
        // Any label that is not a single character comes back unchanged. So does a null command or
        // one other than the strings in slots 3 and 7.
        if (text != null && isSingleChar(text)) {
            if (command == null)
                return text;
            else if (!command.equals(strings[3]) && !command.equals(strings[7]))
                return text;
            char ch = text.charAt(0);
            // For either accepted command, a lowercase ASCII letter is upper-cased by subtracting
            // 32. For example, 'a' (97) becomes 'A' (65).
            if (ch >= 'a' && ch <= 'z')
                return Character.toString((char) (text.charAt(0) - 32));
            else if (command.equals(strings[7]))
                return text;
            // Symbols and digits listed here map to fixed replacements. Any other character falls
            // through to the unchanged text.
            switch (ch) {
                case '`':
                    return "";
                case '[':
                    return "";
                case ']':
                    return "";
                case '=':
                    return "";
                case ';':
                    return "";
                case '\'':
                    return "";
                case ',':
                    return "";
                case '.':
                    return "";
                case '/':
                    return "";
                case '\\':
                    return "";
                case '0':
                    return "";
                case '1':
                    return "";
                case '2':
                    return "";
                case '3':
                    return "";
                case '4':
                    return "";
                case '5':
                    return "";
                case '6':
                    return "";
                case '7':
                    return "";
                case '8':
                    return "";
                case '9':
                    return "";
                case '-':
                    return "";
            }
        }
        return text;
    }

    /**
     * Leaves every colour, the font and the UI at their defaults and only disables the button.
     */
    private StyledButton() {
        text = null;
        normalCommand = null;
        altCommand = null;
        defaultCommand = null;
        setEnabled(false);
    }

    StyledButton(String t, ActionListener listener) {
        super(t);
        setUI(new StyledButtonUI(this));
        setOpaque(false);
        // With the standard fill off and the component non-opaque, the gradient from
        // paintComponent is the only background drawn.
        setContentAreaFilled(false);
        text = t;
        // Both strings are computed once here. For any label that is not a single character, both
        // equal the label itself.
        normalCommand = abbreviate(strings[0]);
        altCommand = abbreviate(strings[11]);
        // For a lowercase single letter the default command is the letter itself, and for every
        // other label it is the same as normalCommand.
        defaultCommand = text != null && isSingleChar(text) && text.charAt(0) >= 'a'
                && text.charAt(0) <= 'z' ? text : normalCommand;
        // With null text, no command, listener, font or colours are set, and setEnabled below
        // leaves the button disabled.
        if (text != null) {
            setActionCommand(text);
            addActionListener(listener);
            setFont(isSingleChar(text) ? boldFont : smallFont);
            // Single characters and three named labels get black text on white shades. Labels
            // equal to table slots 3 or 7 get white on dark yellow, and all others get white on
            // red.
            if (isSingleChar(text) || text.equals(strings[5]) || text.equals(strings[8])
                    || text.equals(strings[10])) {
                currentTextColor = blackColor;
                topColor = whiteShadow;
                bottomColor = whiteColor;
            } else {
                if (text.equals(strings[3]) || text.equals(strings[7])) {
                    currentTextColor = whiteHover;
                    topColor = yellowShadow;
                    bottomColor = yellowDark;
                } else {
                    currentTextColor = whiteBright;
                    topColor = redShadow;
                    bottomColor = redDark;
                }
            }
        }
        setBorder(raisedBorder);
        setFocusPainted(false);
        // The button is enabled exactly when it has a label.
        setEnabled(text != null);
        setForeground(currentTextColor);
    }

    void setState(boolean selected, boolean pressed) {
        // Only single-character buttons change state. For any other label the call does nothing.
        if (!isSingleChar(text))
            return;
        String s = null;
        // Both flags pick defaultCommand, selected alone picks normalCommand, pressed alone picks
        // altCommand, and neither restores the bare label. For "a", both flags give "a" again, so
        // the plain white pair returns.
        if (selected || pressed)
            s = selected && pressed ? defaultCommand : selected ? normalCommand : altCommand;
        else
            s = text;
        // If the command is already current, the method returns early and skips the recolour and
        // repaint.
        if (getActionCommand().equals(s))
            return;
        setActionCommand(s);
        // A command equal to the label keeps the white pair. Any other command gets
        // whiteDeepShadow over yellowHighlight.
        topColor = s.equals(text) ? whiteShadow : whiteDeepShadow;
        bottomColor = s.equals(text) ? whiteColor : yellowHighlight;
        repaint();
    }

    /**
     * The label is not checked, so this recolours any button. Active gives the deeper yellow
     * shadow over a bright yellow, and inactive gives the dark yellow pair that hover-style labels
     * start with.
     */
    void setActive(boolean active) {
        setForeground(active ? whiteActive : whiteHover);
        topColor = active ? yellowDeepShadow : yellowShadow;
        bottomColor = active ? yellowBright : yellowDark;
        repaint();
    }

    @Override
    protected void paintComponent(Graphics g) {
        // The gradient is drawn first so that super.paintComponent paints the label text over it.
        GradientPaintUtil.paintComponentGradient(g, this, topColor, bottomColor);
        super.paintComponent(g);
    }
}
