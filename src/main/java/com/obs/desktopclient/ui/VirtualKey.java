/*
 * Builds one on-screen keyboard button that paints its own vertical gradient and shows its current
 * action command as its label. Each single-character key works out at construction what it types
 * plainly, with Shift, with Caps Lock and with both, and its label picks a colour group. Callers
 * then pass modifier state to modifierChanged, which swaps the command and gradient and repaints,
 * while updateModifierLaF recolours a key as an active or inactive modifier. The listener receives
 * whatever action command is current when the key is clicked.
 */
package com.obs.desktopclient.ui;

import com.obs.desktopclient.ui.utils.GradientUtils;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.plaf.metal.MetalButtonUI;

public class VirtualKey extends JButton {

    /**
     * Derived when the class loads from the look and feel's default button font, bold and 6 points
     * larger; a 12-point default gives 18 points.
     */
    static final Font   FONT_FOR_STD_KEYS                          = new JButton("W").getFont().deriveFont(Font.BOLD, new JButton("W").getFont().getSize() + 6.0f);
    /**
     * Four points below the standard-key font, so 14 points when that font is 18, and used for
     * multi-character labels such as Shift.
     */
    private static final Font FONT_FOR_SPECIAL_KEYS                        = new Font("Monospaced", Font.BOLD, FONT_FOR_STD_KEYS.getSize() - 4);

    private static final Color COLOR_STD_FG                                 = Color.black;
    /**
     * Standard keys fade from dark grey at the top to white, and the ACTIVE pair below turns the
     * bottom bright yellow once a modifier changes what the key types.
     */
    static final Color COLOR_STD_BG_WHEN_MODIFIER_INACTIVE_FROM    = Color.white.darker().darker().darker();
    static final Color COLOR_STD_BG_WHEN_MODIFIER_INACTIVE_TO      = Color.white;
    private static final Color COLOR_STD_BG_WHEN_MODIFIER_ACTIVE_FROM      = Color.white.darker().darker().darker();
    private static final Color COLOR_STD_BG_WHEN_MODIFIER_ACTIVE_TO        = Color.yellow.brighter().brighter().brighter();
    private static final Color COLOR_MODIFIER_FG_INACTIVE                  = Color.white;
    /**
     * Active and inactive modifier colours share the top colour and white text, so only the bottom
     * colour shows whether the modifier is on.
     */
    private static final Color COLOR_MODIFIER_BG_INACTIVE_FROM             = Color.yellow.darker().darker().darker().darker();
    private static final Color COLOR_MODIFIER_BG_INACTIVE_TO               = Color.yellow.darker().darker();
    private static final Color COLOR_MODIFIER_FG_ACTIVE                    = Color.white;
    private static final Color COLOR_MODIFIER_BG_ACTIVE_FROM               = Color.yellow.darker().darker().darker().darker();
    private static final Color COLOR_MODIFIER_BG_ACTIVE_TO                 = Color.yellow.brighter().brighter().brighter();
    private static final Color COLOR_UNMASK_FG                             = Color.white;
    /**
     * Used for every label that is neither one character nor a standard or modifier name, which
     * covers both Unmask and Contrast.
     */
    static final Color COLOR_UNMASK_BG_FROM                        = Color.red.darker().darker().darker();
    static final Color COLOR_UNMASK_BG_TO                          = Color.red.darker();

    private static final Border BORDER_COMPOUND                            = BorderFactory.createRaisedBevelBorder();

    /**
     * The HTML wraps the label onto two lines; being longer than one character, it counts as a
     * special key.
     */
    static final String ACTION_BACKSPACE                           = "<HTML>Back<BR>space</HTML>";
    static final String ACTION_UNMASK                              = "Unmask";
    static final String ACTION_SHIFT                               = "Shift";
    static final String ACTION_CAPSLOCK                            = "C/Lock";
    static final String ACTION_ENTER                               = "Enter";
    static final String ACTION_CONTRAST_DISPLAY_AREA               = "Contrast";
    static final String ACTION_SPACE                               = "Space Bar";

    private static final int    CHARACTERS_CASE_DELTA                   = ('a' - 'A');
    
    /**
     * Fixed at construction; for a null or multi-character label all four equal the label.
     */
    private final String _strActionStd;
    private final String _strActionShift;
    private final String _strActionCapslock;
    private final String _strActionShiftWCapslock;
    private Color _colorFG;
    private Color _colorBGFrom;
    private Color _colorBGTo;

    private VirtualKey() {
        // disabled
        _strActionStd = null;
        _strActionShift = null;
        _strActionCapslock = null;
        _strActionShiftWCapslock = null;
        setEnabled(false);
    }

    VirtualKey(final String strAction, final ActionListener clsActionListener) {
        super(strAction);
        setUI(new VirtualKeyUI());
        // With opacity and content fill off, the default button background does not cover the
        // gradient drawn in paintComponent.
        setOpaque(false);
        setContentAreaFilled(false);

        _strActionStd = strAction;
        // _strActionStd must already be assigned, since computeActionCmdForModifier reads it.
        _strActionShift = computeActionCmdForModifier(ACTION_SHIFT);
        _strActionCapslock = computeActionCmdForModifier(ACTION_CAPSLOCK);
        // With both modifiers a lowercase letter stays lowercase because Shift undoes Caps Lock,
        // so "a" stays "a", while "1" takes its Shift result "!".
        _strActionShiftWCapslock = ( _strActionStd != null
                                     && isStdKey(_strActionStd) 
                                     && _strActionStd.charAt(0) >= 'a' && _strActionStd.charAt(0) <= 'z'
                                     ? _strActionStd : _strActionShift );
        // A null label leaves the key without command, listener, font or colours, and it is
        // disabled below.
        if ( _strActionStd != null ) {
            setActionCommand(_strActionStd);
            addActionListener(clsActionListener);
            setFont(isStdKey(_strActionStd) ? FONT_FOR_STD_KEYS : FONT_FOR_SPECIAL_KEYS);
            if ( isStdKey(_strActionStd)
                 || _strActionStd.equals(ACTION_BACKSPACE)
                 || _strActionStd.equals(ACTION_ENTER)
                 || _strActionStd.equals(ACTION_SPACE)) {
                _colorFG = COLOR_STD_FG;
                _colorBGFrom = COLOR_STD_BG_WHEN_MODIFIER_INACTIVE_FROM;
                _colorBGTo = COLOR_STD_BG_WHEN_MODIFIER_INACTIVE_TO;
            } else if ( _strActionStd.equals(ACTION_SHIFT)
                        || _strActionStd.equals(ACTION_CAPSLOCK) ) {
                _colorFG = COLOR_MODIFIER_FG_INACTIVE;
                _colorBGFrom = COLOR_MODIFIER_BG_INACTIVE_FROM;
                _colorBGTo = COLOR_MODIFIER_BG_INACTIVE_TO;
            } else {
                // unmask
                _colorFG = COLOR_UNMASK_FG;
                _colorBGFrom = COLOR_UNMASK_BG_FROM;
                _colorBGTo = COLOR_UNMASK_BG_TO;
            }
        }
        setBorder(BORDER_COMPOUND);
        setFocusPainted(false);
        setEnabled(_strActionStd != null);
        setForeground(_colorFG);
    }
    
    /**
     * True only for non-null labels of exactly one character, the only keys whose command follows
     * the modifiers.
     */
    public static boolean isStdKey(final String strActionStd) {
        return (strActionStd != null && strActionStd.length() == 1);
    }
    
    /**
     * Examples: "a" with Shift or Caps Lock gives "A"; "1" with Caps Lock stays "1"; "1" with
     * Shift gives "!"; "A" with Shift falls through to the default branch unchanged.
     */
    private String computeActionCmdForModifier(final String strModifierActionCmd) {
        // 1) para tecla nula
        if ( _strActionStd == null ) {
            return _strActionStd;
        }
        
        // 2) se não for uma tecla padrão
        if ( ! isStdKey(_strActionStd) ) {
            return _strActionStd;
        }
        
        // 2.1) se o parâmetro for nulo, só se pode retornar o valor padrão
        if ( strModifierActionCmd == null ) {
            return _strActionStd;
        }
        
        // 3) da mesma forma, se o modificador a considerar não for SHIFT ou CAPSLOCK
        //    não há nada a fazer! (Apenas por precaução ;)
        if ( ( ! strModifierActionCmd.equals(ACTION_SHIFT) ) && ( ! strModifierActionCmd.equals(ACTION_CAPSLOCK) ) ) {
            return _strActionStd;
        }
        
        // 4) se o modificador é relevante, e a letra for alfabética minúscula
        final char ch = _strActionStd.charAt(0);
        // Subtracting CHARACTERS_CASE_DELTA (32) maps 'a'..'z' onto 'A'..'Z', e.g. 'q' (113)
        // becomes 'Q' (81).
        if ( ( ch >= 'a' ) && ( ch <= 'z' ) ) {
            // 4.1) converte para letra maiúscula
            return Character.toString( (char)(ch - CHARACTERS_CASE_DELTA) );
        }
        
        // 5) se o caps lock for relevante, a tecla sem deslocamento
        if ( strModifierActionCmd.equals(ACTION_CAPSLOCK)) {
            return _strActionStd;
        }
        
        // 6) neste ponto, ou a letra é maiúscula ou não é alfabética, 
        //    só se tiver o "shift" será válida
        switch (ch) {
            // Each digit or punctuation key maps to the symbol on the same key of a US-style
            // layout; any character not listed comes back as it is.
            case '`'      : return "~";
            case '1'      : return "!";
            case '2'      : return "@";
            case '3'      : return "#";
            case '4'      : return "$";
            case '5'      : return "%";
            case '6'      : return "^";
            case '7'      : return "&";
            case '8'      : return "*";
            case '9'      : return "(";
            case '0'      : return ")";
            case '-'      : return "_";
            case '='      : return "+";
            case '['      : return "{";
            case ']'      : return "}";
            case '\\'     : return "|";
            case ';'      : return ":";
            case '\''     : return "\"";
            case ','      : return "<";
            case '.'      : return ">";
            case '/'      : return "?";
            default       : return _strActionStd;
        }
    }
    
    /**
     * The active gradient is used whenever the chosen command differs from the plain one, so with
     * Caps Lock on "a" turns yellow as "A" while "1" keeps the plain look.
     */
    void modifierChanged(boolean bModifierShiftIsSet, boolean bModifierCapslockIsSet) {
        // 1) se não for uma tecla padrão, não há nada a fazer!
        if ( ! isStdKey(_strActionStd) ) {
            return;
        }
        
        // 2) determina o action command a usar
        String strActionCmdToBeUsed = null;
        if ( ! ( bModifierShiftIsSet || bModifierCapslockIsSet ) ) {
            strActionCmdToBeUsed = _strActionStd;
        } else if ( bModifierShiftIsSet && bModifierCapslockIsSet ) {
            strActionCmdToBeUsed = _strActionShiftWCapslock;
        } else if ( bModifierShiftIsSet ) {
            strActionCmdToBeUsed = _strActionShift;
        } else {
            strActionCmdToBeUsed = _strActionCapslock;
        }
        
        // 3) se já está definido deste modo, não há nada para alterar
        if ( getActionCommand().equals(strActionCmdToBeUsed) ) {
            return;
        }
        
        // 4) atualiza o action command
        setActionCommand(strActionCmdToBeUsed);
        _colorBGFrom = ( strActionCmdToBeUsed.equals(_strActionStd) ?
                         COLOR_STD_BG_WHEN_MODIFIER_INACTIVE_FROM : 
                         COLOR_STD_BG_WHEN_MODIFIER_ACTIVE_FROM );
        _colorBGTo = ( strActionCmdToBeUsed.equals(_strActionStd) ?
                         COLOR_STD_BG_WHEN_MODIFIER_INACTIVE_TO : 
                         COLOR_STD_BG_WHEN_MODIFIER_ACTIVE_TO );
        
        // 5) força atualização da janela
        repaint();
    }
    
    /**
     * Changes only colours, never the action command, and applies to whatever key it is called on.
     */
    void updateModifierLaF(boolean bModifierIsSet) {
        // 1) atualiza o foreground
        setForeground( bModifierIsSet ? 
                       COLOR_MODIFIER_FG_ACTIVE : 
                       COLOR_MODIFIER_FG_INACTIVE );
        
        // 2) atualiza o background
        _colorBGFrom = ( bModifierIsSet ? 
                         COLOR_MODIFIER_BG_ACTIVE_FROM : 
                         COLOR_MODIFIER_BG_INACTIVE_FROM );
        _colorBGTo = ( bModifierIsSet ? 
                         COLOR_MODIFIER_BG_ACTIVE_TO   : 
                         COLOR_MODIFIER_BG_INACTIVE_TO );
        
        // 3) força atualização da janela
        repaint();
    }

    /**
     * The gradient goes down first and the superclass then draws text and border over it.
     */
    @Override
    protected void paintComponent(final Graphics clsGraphics) {
        GradientUtils.paintComponentBGVerticaly(clsGraphics, this, _colorBGFrom, _colorBGTo);
        super.paintComponent(clsGraphics);
    }
    
    /**
     * Non-static, so it reads the enclosing key's colours and action command, not those of the
     * button passed in.
     */
    class VirtualKeyUI extends MetalButtonUI {
        @Override
        protected void paintButtonPressed(Graphics g, AbstractButton b) {
            GradientUtils.paintComponentBGVerticaly(g, b, _colorBGTo, _colorBGFrom);
        }
        
        @Override
        protected void paintText(Graphics clsGraphics, JComponent clsJComp, Rectangle rectText, String strText) {
            super.paintText(clsGraphics, clsJComp, rectText, getActionCommand());
        }
    };
}
