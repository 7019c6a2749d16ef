/*
 * Builds a transparent panel that holds a virtual-keyboard set created by
 * VirtualKBD.createVKBDSet. That set includes a launcher button, which is either supplied or
 * created from branding. The keyboard reads and writes the caller's StringBuffer and reports
 * through a VirtualKBDObserver. That observer re-posts each callback to the Swing event thread and
 * forwards it to the panel's Listener as observe() or onFinish(), with a ListenerEvent built for
 * that keyboard. Methods that work on a text field, finished button and private buffer check
 * _field first. The constructors shown set _field to null, so those methods take their
 * virtual-keyboard branch.
 */
package com.obs.desktopclient.ui;

import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.preferences.PreferencesManager;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

public class EnhancedPasswordPanel extends JPanel
{

    //------
    //--- 1. Variables
    //------

    private Listener _listener = null;

    // textfield (if VKB isn't used)
    private final JEncryptedPasswordField _field;
    /**
     * Label that shows the masked input; it may be null, and clearText() checks for that.
     */
    private final JLabel _lblMaskedOutputDisplay;
    // VKB launcher (always used)
    private final JButton _btnVKBDLauncher;

    /**
     * Caller's buffer, shared with the virtual keyboard. finish() overwrites it and clearText()
     * empties it.
     */
    private final StringBuffer _sbInOutput;

    private JButton _finishedButton = null;
    /**
     * Holds typed text in text-field mode; finish() copies it into _sbInOutput.
     */
    private final StringBuffer _privateBuffer;
    /**
     * finish() returns at once while this is true, so one Enter press cannot submit twice.
     */
    private boolean _finished = true;
    /**
     * Only stored and returned by the accessors here.
     */
    private boolean _focusLostFinish = true;

    //------
    //--- 2. Constructors
    //------

    /** Constructor using a default VKB launcher */
    public EnhancedPasswordPanel(Window winToModal, String strVKBDLayout, JLabel lblMaskedOutputDisplay,
            int nDisplaySizeInCharsCount, String strVKBDPopupTitle, BrandingManager clsBrandingMgr,
            PreferencesManager clsPrefMgr, StringBuffer sbInOutput)
    {
        // Passes a null launcher so the main constructor builds the default one.
        this(winToModal, strVKBDLayout, null, lblMaskedOutputDisplay,
                nDisplaySizeInCharsCount, strVKBDPopupTitle, clsBrandingMgr,
                clsPrefMgr, sbInOutput);
    }

    /** Constructor with a given VKB launcher (a default one is created if null) */
    public EnhancedPasswordPanel(final Window winToModal, String strVKBDLayout, JButton btnVKBDLauncher, final JLabel lblMaskedOutputDisplay,
            int nDisplaySizeInCharsCount, String strVKBDPopupTitle, BrandingManager clsBrandingMgr,
            PreferencesManager clsPrefMgr, final StringBuffer sbInOutput) {

        super();
        setOpaque(false);
        // Leading alignment with no gaps keeps the keyboard set flush at the panel's start.
        setLayout(new FlowLayout(FlowLayout.LEADING, 0, 0));

        // assignments
        this._lblMaskedOutputDisplay = lblMaskedOutputDisplay;
        this._sbInOutput = sbInOutput;

        // no text field is used
        this._field = null;
        this._privateBuffer = null;


        // construct and add virtual keyboard + optional launcher
        VirtualKBDObserver observer = new VirtualKBDObserver() {
            @Override
            public void observe(final VirtualKBD vkbd) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        notNullGetListener().observe(getCurrentEvent(vkbd));
                    }
                });
            }

            @Override
            public void onClose(final VirtualKBD vkbd) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Dismiss code 0 becomes FINISHED_CODE_SUBMIT; any other code becomes
                        // FINISHED_CODE_ABORT.
                        notNullGetListener().onFinish((vkbd.getDismissCode() == 0) ? Listener.FINISHED_CODE_SUBMIT : Listener.FINISHED_CODE_ABORT, getCurrentEvent(vkbd));
                    }
                });
            }
        };
        if (btnVKBDLauncher == null)
        {
            // Text comes from the branding key when a BrandingManager is given, else from the
            // layout name. Both this path and the icon path call strVKBDLayout.equals, so the
            // layout must not be null.
            String strVKBDLauncherText = clsBrandingMgr != null ?
                    clsBrandingMgr.getMessage( "Buttons.Common.VKBDLauncher",null) :
                        strVKBDLayout.equals("Numeric") ? "M-Secure Keypad" : "M-Secure Keyboard";

                    // Without branding the launcher has no icon; with branding the icon follows
                    // the same "Numeric" test as the text.
                    ImageIcon imageiconVKBDLauncher = null;
                    if (clsBrandingMgr != null)
                        if (strVKBDLayout.equals("Numeric"))
                            imageiconVKBDLauncher = new ImageIcon(clsBrandingMgr.loadImage("resources/keypad.gif"));
                        else
                            imageiconVKBDLauncher =  new ImageIcon(clsBrandingMgr.loadImage("resources/keyboard.gif"));

                    this._btnVKBDLauncher = new JButton(strVKBDLauncherText, imageiconVKBDLauncher);}
        else
        {
            this._btnVKBDLauncher = btnVKBDLauncher;
        }

        // The shared buffer, masked label and observer go to the keyboard set, so keyboard input
        // reaches _sbInOutput and the Listener.
        JPanel virtKeyboard = VirtualKBD.createVKBDSet(winToModal, strVKBDLayout, _btnVKBDLauncher, lblMaskedOutputDisplay, nDisplaySizeInCharsCount, strVKBDPopupTitle, clsBrandingMgr, observer, clsPrefMgr, sbInOutput);
        virtKeyboard.setOpaque(false);
        this.add(virtKeyboard);
    }

    /**
     * Builds a view for the Listener. Without a field it asks the keyboard for the input and
     * buffer identity; with a field it uses the private buffer and compares buffer references. A
     * null keyboard, as passed by finish(), makes postOnMsgBoard do nothing.
     */
    private ListenerEvent getCurrentEvent(final VirtualKBD vkbd) {
        return new ListenerEvent() {
            @Override
            public boolean isOriginalInOutput(StringBuffer sbInQuestion) {
                return _field != null ? _sbInOutput == sbInQuestion : vkbd.isOriginalInOutput(sbInQuestion);
            }

            @Override
            public String getCurrentUserInput() {
                return _field != null ? _privateBuffer.toString() : vkbd.getCurrentUserInput();
            }

            @Override
            public void postOnMsgBoard(String strMsg, Color colorFG) {
                if (vkbd != null)
                        vkbd.postOnMsgBoard(strMsg, colorFG);
            }
        };
    }

    //------
    //--- 4. Methods
    //------

    //--- i. Getters

    /**
     * @return the FinishedButton
     */
    public JButton getFinishedButton() {
        return _finishedButton;
    }

    /**
     * @param finishedButton the FinishedButton to set
     */
    public void setFinishedButton(JButton finishedButton) {
        // Swaps the button only in text-field mode and only if it changed. Each newly set button
        // gets a listener that focuses the field and calls finish().
        JButton oldButton = this._finishedButton;
        this._finishedButton = finishedButton;

        if (_field != null && oldButton != finishedButton) {
            if (oldButton != null)
                this.remove(oldButton);
            if (finishedButton != null) {
                this.add(finishedButton);
                finishedButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        _field.requestFocus();
                        finish();
                    }
                });
            }
        }
    }

    /**
     * @return the BaselineResizeBehavior
     */
    @Override
    public BaselineResizeBehavior getBaselineResizeBehavior() {
        // Reports the launcher's baseline behaviour when there is no field, so baseline layouts
        // align the panel by its button.
        if (this._field == null)
            return this._btnVKBDLauncher.getBaselineResizeBehavior();

        return _field.getBaselineResizeBehavior();
    }

    /**
     * @return the Baseline
     */
    @Override
    public int getBaseline(int width, int height) {
        if (this._field == null)
            return this._btnVKBDLauncher.getBaseline(width, height);

        return _field.getBaseline(width, height);
    }

    // this can be called only when the field is used.
    private void finish()
    {
        // Checked before anything else, so repeated activation returns before the mode check
        // below.
        if (_finished) {
            // prevents double "enter" activation
            return;
        }
        _finished = true;

        if (this._field == null)
            throw new IllegalStateException();

        // Replaces the shared buffer's contents with the private buffer before the Listener is
        // told to submit.
        _sbInOutput.setLength(0);
        _sbInOutput.append(_privateBuffer);

        notNullGetListener().onFinish(Listener.FINISHED_CODE_SUBMIT, getCurrentEvent(null));
    }

    private Listener notNullGetListener() {
        // Returns a new do-nothing Listener when none is set, so callers can notify without a null
        // check.
        return this._listener == null ? new Listener() {
            @Override
            public void observe(ListenerEvent event) { }

            @Override
            public void onFinish(int code, ListenerEvent event) { }
        } : _listener;
    }

    /**
     * @return the Listener
     */
    public Listener getListener() {
        return _listener;
    }

    /**
     * @param listener the Listener to set
     */
    public void setListener(Listener listener) {
        this._listener = listener;
    }

    // clear the text of the field/display-label
    public void clearText() {
        if (this._field != null) {
            // Saves _finished and restores it after setText, so clearing leaves the flag as it
            // was.
            boolean lastFinished = this._finished;
            this._field.setText("");
            _privateBuffer.setLength(0);
            this._finished = lastFinished;
        }
        else if(this._lblMaskedOutputDisplay != null)
            _lblMaskedOutputDisplay.setText("");

        // The shared buffer is emptied in both modes, after the field or label is cleared.
        this._sbInOutput.setLength(0);
    }

    // get the default button (the one connected to command-enter)
    public JButton getDefaultButton() {
        // The finished button in text-field mode, otherwise the launcher.
        if (_field != null)
            return _finishedButton;
        else
            return _btnVKBDLauncher;
    }

    // move the focus to the field, if possible
    public void requestFocusInWindowForField() {
        if (this._field != null)
            this._field.requestFocusInWindow();
        else
            this._btnVKBDLauncher.requestFocusInWindow();
    }

    // activate the dialog right away, if possible
    public void launchDialogIfExist() {
        // In keyboard mode, fires the launcher as if it had been pressed.
        if (this._field == null & this._btnVKBDLauncher != null)
            this._btnVKBDLauncher.doClick();
    }

    // is the control currently defined as a virtual keyboard
    public boolean isVirtualKeyboard() {
        return this._field == null;
    }

    public boolean isFocusLostFinish() {
        return _focusLostFinish;
    }

    public void setFocusLostFinish(boolean focusLostFinish) {
        this._focusLostFinish = focusLostFinish;
    }


    //--- ii. Others

    @Override
    public void setEnabled(boolean enabled)
    {
        // Passes the state on to each child control present, then to the panel itself.
        if (this._field != null)
        {
            this._field.setEnabled(enabled);
        }
        if(this._finishedButton != null)
        {
            this._finishedButton.setEnabled(enabled);
        }
        if(this._btnVKBDLauncher != null)
        {
            this._btnVKBDLauncher.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    //------
    //--- 5. Inner classes
    //------

    public interface ListenerEvent {
        public boolean isOriginalInOutput(StringBuffer sbInQuestion);
        public String getCurrentUserInput();
        public void postOnMsgBoard(String strMsg, Color colorFG);
    }

    /**
     * Receives keyboard updates through observe() and the end of input through onFinish(), with a
     * FINISHED_CODE_* value.
     */
    public interface Listener {
        public static final int FINISHED_CODE_SUBMIT = 0;
        public static final int FINISHED_CODE_ABORT = 1;

        public void observe(ListenerEvent event);
        public void onFinish(int code, ListenerEvent event);
    }

    /**
     * Password field that takes over its own key-binding dispatch so Enter can end input through
     * finish().
     */
    private final class EnhancedPasswordField extends JEncryptedPasswordField {

        public EnhancedPasswordField(int columns) {
            super(columns);
        }

        /**
         * Gives access to TextAction's protected getFocusedComponent() to learn which text
         * component has focus.
         */
        class FooAction extends TextAction {
            public FooAction() {
                super("foo");
            }
            public void actionPerformed(ActionEvent e) { }
            public JTextComponent getFocusedCmp() {
                return getFocusedComponent();
            }
        }

        @Override
        protected boolean processKeyBinding(final KeyStroke ks, final KeyEvent e, final int condition, final boolean pressed)
        {
            InputMap map = getInputMap(condition);
            ActionMap am = getActionMap();
            // Without an input map, an action map or an enabled field, the key is reported as not
            // handled.
            if (!((map == null) || (am == null) || !isEnabled()))
            {
                Object binding = map.get(ks);
                final Action action = (binding == null) ? null : am.get(binding);
                if (action != null)
                {
                    // handle in here the notify-field-accept fix
                    Object name = action.getValue("Name");
                    // When the bound action is "notify-field-accept" and this field has focus,
                    // runs finish() instead of that action. Returning false reports the key as
                    // unhandled to Swing.
                    if (name != null && name.equals("notify-field-accept") && new FooAction().getFocusedCmp() == this) {
                        finish();
                        return false;
                    }
                    // All other bound actions are dispatched as JComponent normally does.
                    return SwingUtilities.notifyAction(action, ks, e, this, e.getModifiers());
                }
            }
            return false;
        }
    }

}
