/*
 * Shows a modal on-screen keypad dialog for typing a secret and copies the result into a
 * caller-supplied StringBuffer. The constructor builds the key grid through layoutKeys,
 * measureSpan and applyMinimumSizes, adds a read-only masked display, then blocks in setVisible
 * until the dialog closes. Each key press reaches actionPerformed, which edits the private entered
 * buffer and schedules run on the event thread; run briefly reveals the text through timer tasks
 * and then restores the mask. Only the OK command writes entered into the caller's target buffer.
 * Static fields (last position, dialog sizes, delayMs) are shared by every instance, and
 * createRow/createPanel build a button-and-label row that opens the keypad.
 */
package com.obs.desktopclient;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.geom.Rectangle2D;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import com.alvotec.TextUtil;

public class PasswordPanel
    extends JPanel
    implements ActionListener, Runnable, KeyEventDispatcher
{
    /**
     * Built once during class initialisation; it must stay declared above the layout arrays
     * because static initialisers run in textual order and those arrays read from it.
     */
    private static final String[] strings = decodeStrings();

    private static final Border raisedBorder = BorderFactory.createRaisedBevelBorder();
    private static final char maskChar = '*';

    /**
     * The plain layout is chosen only when networkMode equals strings[4] ignoring case; any other
     * value, including null, selects the masked layout.
     */
    private static final int MODE_PLAIN = 0;
    private static final int MODE_MASKED = 1;

    /**
     * Each inner array is a row of key labels; "" cells become buttons with empty labels, and null
     * cells get no component and may be covered by the span of a key to their left or above.
     */
    private static final String[][] keyLayoutPlain = new String[][] {
        {"", "", "", strings[28]},
        {"", "", "", null},
        {"", "", "", strings[3]},
        {strings[32], "", strings[22], null}, };

    /**
     * Row 0 has 15 cells, so each key is wideSize.width / 15 pixels wide, e.g. 640 / 15 = 42.
     */
    private static final String[][] keyLayoutMasked = new String[][] {
        {"", "", "", "", "", "", "", "", "", "", "", "", "", strings[26], null},
        {"", "", "", "", "", "", "", "", "", "", "", "", "", null, null},
        {strings[15], null, "", "", "", "", "", "", "", "", "", "", "", strings[18], null},
        {strings[16], null, null, "", "", "", "", "", "", "", "", "", "", null, null},
        {strings[20], null, strings[11], null, null, null, null, null, null, null, null, null, null, strings[22], null}
    };

    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * randomizePosition draws nextInt(MIN_OFFSET + MAX_OFFSET) = 0..199 and subtracts 100,
     * shifting each coordinate by -100..99.
     */
    private static final int MIN_OFFSET = 100;
    private static final int MAX_OFFSET = 100;
    /**
     * Previous dialog position, shared across instances so consecutive dialogs differ; -1 means no
     * dialog has been placed yet.
     */
    private static int lastX = -1;
    private static int lastY = -1;

    /**
     * Starting dialog sizes per layout; onDispose overwrites them with the last dialog size, so
     * the next dialog of that layout reopens at the size the user left.
     */
    static Dimension compactSize = new Dimension(450, 400);
    static Dimension wideSize = new Dimension(640, 400);

    private static final int DEFAULT_SPACING = 5;
    private static final int DEFAULT_DELAY = 1000;
    private static final int DEFAULT_PERIOD = 1000;

    /**
     * -1 means not yet loaded; createRow reads it from preferences, and the constructor falls back
     * to DEFAULT_DELAY if it is still unset.
     */
    private static int delayMs = -1;

    /**
     * entered is the working copy edited by key presses; target is the caller's buffer and is
     * written only when the OK command is pressed.
     */
    private volatile StringBuffer entered;
    private volatile StringBuffer target;

    JTextField display;
    JTextPane messagePane;

    private Timer timer;
    private JDialog dialog;
    ItemCallback listener;

    public static final int RESULT_OK = 0;
    public static final int RESULT_CANCEL = 1;

    /**
     * Set to RESULT_CANCEL in the constructor; only the OK branch of actionPerformed changes it to
     * RESULT_OK.
     */
    private volatile int result;
    final int layoutMode;

    /**
     * Modifier states, pushed to every StyledButton child via setState whenever one is toggled.
     */
    volatile boolean shiftOn;
    volatile boolean altOn;

    private static String[] decodeStrings()
    {
        // Fills 33 slots from two chunks; the second chunk continues at the index returned by the
        // first.
        final String[] table = new String[33];
        int count = 0;
        count = decodeChunk("", '\t', 17, table, count);
        decodeChunk("", '\u0016', 92, table, count);
        return table;
    }

    // Each chunk holds length-prefixed entries; the length of the first entry is passed in.
    private static int decodeChunk(
        final String data, final char firstLength, final int key,
        final String[] table, int count)
    {
        // pos starts at -1 and is incremented before each read, which skips the length character
        // that precedes every entry after the first. Example: with firstLength 9 the entry is
        // chars 0..8, pos becomes 9, charAt(9) gives the next length, and the next entry begins at
        // 10.
        final int total = data.length();
        char segmentLength = firstLength;
        int pos = -1;
        while (true)
        {
            pos++;
            final char[] chars = data.substring(pos, pos + segmentLength).toCharArray();
            for (int i = 0; i < chars.length; i++)
            {
                // The mask depends on the character's index within its entry, cycling through
                // seven values of xorMask.
                chars[i] = (char) (chars[i] ^ (key ^ xorMask(i % 7)));
            }
            table[count++] = new String(chars).intern();
            if ((pos += segmentLength) < total)
            {
                segmentLength = data.charAt(pos);
            }
            else
            {
                return count;
            }
        }
    }

    /**
     * Indices 0 to 5 map to fixed values and anything else to 27; decodeChunk only passes 0 to 6.
     */
    private static int xorMask(final int index)
    {
        switch (index)
        {
            case 0:
                return 7;
            case 1:
                return 71;
            case 2:
                return 44;
            case 3:
                return 54;
            case 4:
                return 39;
            case 5:
                return 123;
            default:
                return 27;
        }
    }

    /**
     * Because the dialog is modal, setVisible(true) at the end blocks until it closes, so when the
     * constructor returns, getResult and the target buffer already reflect the user's choice.
     */
    public PasswordPanel(
        final String networkMode, final Window parent,
        final String dialogTitle, final int length,
        final ItemCallback listener,
        final ImageIcon icon, final DataChannel settings,
        final BrandingConfig preferences, StringBuffer s)
    {
        // Copying s lets existing content be edited without touching the caller's buffer until OK.
        this.entered = new StringBuffer(s.toString());
        this.target = s;
        this.listener = listener;

        // A null argument falls back to the factory's stored value, and whatever is chosen is
        // stored back so the factory's shared state matches this dialog.
        final DataChannel settings0 = settings != null ? settings : SpinnerPanelFactory.getSettings();
        SpinnerPanelFactory.setSettings(settings0);
        final BrandingConfig preferences0 = preferences != null ? preferences : SpinnerPanelFactory.getPreferences();
        SpinnerPanelFactory.setPreferences(preferences0);
        final ImageIcon icon0 = icon != null ? icon : SpinnerPanelFactory.getIcon();
        SpinnerPanelFactory.setIcon(icon0);

        shiftOn = false;
        altOn = false;

        // Covers callers that never went through createRow.
        delayMs = delayMs < 0 ? DEFAULT_DELAY : delayMs;

        this.layoutMode =
            (networkMode != null && networkMode.equalsIgnoreCase(strings[4]))
                ? PasswordPanel.MODE_PLAIN
                : PasswordPanel.MODE_MASKED;

        Dimension size;
        switch (this.layoutMode)
        {
            case PasswordPanel.MODE_PLAIN:
                size = compactSize;
                layoutKeys(keyLayoutPlain, size);
                break;
            default:
                size = wideSize;
                layoutKeys(keyLayoutMasked, size);
        }

        // The message pane exists only when a listener is given; showMessage does nothing without
        // it.
        if (this.listener != null)
        {
            this.messagePane = createMessagePane();
        }
        this.display = createInputField(length);

        setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setBackground(Color.black);

        // While registered, this dispatcher receives every key event, and because dispatchKeyEvent
        // returns true, physical keys never reach any component.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        this.result = RESULT_CANCEL;

        // Only JFrame and JDialog parents are accepted; for any other parent the dispatcher is
        // removed before throwing so no stale registration remains, and a null parent fails at
        // parent.getClass().
        if (parent instanceof JFrame)
        {
            dialog = new JDialog((JFrame) parent, dialogTitle);
        }
        else if (parent instanceof JDialog)
        {
            dialog = new JDialog((JDialog) parent, dialogTitle);
        }
        else
        {
            KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
            throw new IllegalArgumentException(strings[29] + parent.getClass().getName());
        }

        dialog.setModal(true);
        dialog.getContentPane().setBackground(Color.black);
        dialog.addWindowListener(new DialogCloseListener(this));
        dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));

        final JLabel label = new JLabel(strings[5]);
        label.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        label.setHorizontalAlignment(SwingConstants.CENTER);
        label.setAlignmentX(JLabel.CENTER_ALIGNMENT);
        label.setForeground(Color.lightGray);

        dialog.getContentPane().add(label);
        dialog.getContentPane().add(display);

        if (this.messagePane != null)
        {
            dialog.getContentPane().add(this.messagePane);
            dialog.add(Box.createRigidArea(new Dimension(0, PasswordPanel.DEFAULT_SPACING)));
        }

        // The keypad is added last, so it sits below the label, the display and the optional
        // message pane.
        dialog.getContentPane().add(this);
        dialog.pack();
        // pack runs first so components are laid out, then the remembered size for this layout
        // overrides the packed size.
        dialog.setSize(size);
        dialog.setResizable(true);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.setLocationRelativeTo(parent);

        // Offsets the position centred on the parent so successive dialogs never open at the same
        // coordinates.
        Point p = randomizePosition(dialog.getLocation());
        dialog.setLocation(p);
        dialog.setVisible(true);
    }

    /**
     * layoutMode -1 matches no MODE_PLAIN case, so each switch on it takes its default branch.
     */
    private PasswordPanel()
    {
        this.layoutMode = -1;
    }

    private JTextField createInputField(final int length)
    {
        final ResizingTextField p = new ResizingTextField(this);
        p.setFont(p.getFont().deriveFont(Font.BOLD));
        // Read-only, so text changes only through the keypad; it starts with one mask character
        // per character already in entered.
        p.setEditable(false);
        p.setForeground(
            ColorUtils.lighten(
                Color.black, SpinnerPanelFactory.getSpinnerValue(),
                0.7f));

        p.setBackground(Color.black);
        p.setBorder(BorderFactory.createEmptyBorder());
        p.setText(TextUtil.padLeft("", maskChar, entered.length()));

        final boolean isPlain = this.layoutMode == PasswordPanel.MODE_PLAIN;
        new AutoSize(p, length, isPlain);
        return p;
    }

    private JTextPane createMessagePane()
    {
        JTextPane jtp = new MessageTextPane(this);
        jtp.setEditable(false);
        jtp.setOpaque(false);
        jtp.setBorder(BorderFactory.createEmptyBorder());

        StyledDocument sd = jtp.getStyledDocument();
        SimpleAttributeSet sas = new SimpleAttributeSet();
        StyleConstants.setAlignment(sas, StyleConstants.ALIGN_CENTER);
        StyleConstants.setForeground(sas, Color.red);
        StyleConstants.setBackground(sas, Color.black);
        sd.setParagraphAttributes(0, 0, sas, true);
        return jtp;
    }

    /**
     * The first call seeds lastX/lastY from the parent. Each loop redraws until the coordinate
     * differs from the previous dialog's. Example: parent.x 300 gives x in 200..399, never equal
     * to the last x.
     */
    private Point randomizePosition(final Point parent)
    {
        if (lastX == -1 && lastY == -1)
        {
            lastX = parent.x;
            lastY = parent.y;
        }

        int x = lastX;
        int y = lastY;

        while (x == lastX)
        {
            x = (parent.x + (random.nextInt(MIN_OFFSET + MAX_OFFSET)) - MIN_OFFSET);
        }

        while (y == lastY)
        {
            y = (parent.y + (random.nextInt(MIN_OFFSET + MAX_OFFSET)) - MAX_OFFSET);
        }

        lastX = x;
        lastY = y;

        return new Point(x, y);
    }

    /**
     * Builds the key grid from the given layout; null cells are covered by a neighbouring key.
     */
    private void layoutKeys(final String[][] keys, final Dimension size)
    {
        setLayout(new GridBagLayout());
        final Dimension buttonSize = new Dimension(0, 0);
        final Dimension minSize = new Dimension(0, 0);

        // Keys are square, with side equal to the dialog width divided by the column count.
        // Example, plain layout: 450 / 4 = 112, so the preferred grid size is 448 x 448 for four
        // rows.
        buttonSize.width = size.width / keys[0].length;
        buttonSize.height = buttonSize.width;

        setPreferredSize(
            new Dimension(
                buttonSize.width * keys[0].length,
                buttonSize.height * keys.length));

        final JComponent[][] list = new JComponent[keys.length][keys[0].length];

        for (int row = 0; row < keys.length; row++)
        {
            if (keys[row] == null) continue;
            for (int col = 0; col < keys[row].length; col++)
            {
                final String key = keys[row][col];
                if (key == null) continue;

                StyledButton btn = new StyledButton(key, this);

                GridBagConstraints gbc = new GridBagConstraints();
                gbc.gridx = col;
                gbc.gridy = row;
                gbc.fill = GridBagConstraints.BOTH;

                // Gives 1-pixel gaps between neighbouring keys and none on the outer edges of the
                // grid.
                int top = row == 0 ? 0 : 1;
                int left = col == 0 ? 0 : 1;

                gbc.insets = new Insets(
                    top,
                    left,
                    (row + 1 < keys.length) ? 1 : 0,
                    (col + 1 < keys[row].length) ? 1 : 0);

                final int gridwidth = measureSpan(keys, row, col, true);
                final int gridheight = measureSpan(keys, row, col, false);

                gbc.gridwidth = gridwidth;
                gbc.gridheight = gridheight;

                // Weight grows with span, capped at 10 cells (1.0). Example: strings[11] in the
                // masked bottom row spans columns 2 to 12, 11 cells, so its weightx is 1.0.
                gbc.weightx = (gridwidth > 10 ? 10 : gridwidth) * 0.1;
                gbc.weighty = (gridheight > 10 ? 10 : gridheight) * 0.1;

                btn.setPreferredSize(
                    new Dimension(
                        buttonSize.width * gridwidth,
                        buttonSize.height * gridheight));
                list[row][col] = btn;

                // Tracks the largest minimum size among single-character keys; applyMinimumSizes
                // later scales it by each key's span.
                if (StyledButton.isSingleChar(key))
                {
                    minSize.width = btn.getMinimumSize().width > minSize.width
                        ? btn.getMinimumSize().width
                        : minSize.width;

                    minSize.height = btn.getMinimumSize().height > minSize.height
                        ? btn.getMinimumSize().height
                        : minSize.height;
                }

                // The key labelled strings[22] is replaced by a spinner panel that borrows the
                // button's border; the unused button's listener is removed so it cannot fire.
                if (key.equals(strings[22]))
                {
                    final JPanel panel = SpinnerPanelFactory.buildSpinnerPanel(this, btn.getBorder());
                    panel.setPreferredSize(panel.getMinimumSize());
                    list[row][col] = panel;
                    add(panel, gbc);
                    btn.removeActionListener(this);
                }
                else
                {
                    add(btn, gbc);
                }
            }
        }

        applyMinimumSizes(list, keys, minSize);
        setBorder(raisedBorder);
    }

    /**
     * Single-character keys get minSize exactly; other keys get minSize multiplied by their spans.
     * Example: minSize 20 x 20 on a key two cells wide gives 40 x 20.
     */
    private void applyMinimumSizes(
        final JComponent[][] list, final String[][] keys, final Dimension minSize)
    {
        for (int row = 0; row < list.length; row++)
        {
            for (int col = 0; col < list[row].length; col++)
            {
                JComponent cell = list[row][col];
                if (cell == null) continue;
                final int xSpan =
                    StyledButton.isSingleChar(keys[row][col])
                        ? 1
                        : measureSpan(keys, row, col, true);
                final int ySpan =
                    StyledButton.isSingleChar(keys[row][col])
                        ? 1
                        : measureSpan(keys, row, col, false);

                cell.setMinimumSize(
                    new Dimension(
                        minSize.width * xSpan,
                        minSize.height * ySpan));
            }
        }
    }

    /**
     * Returns 0 when the row is missing, and 1 for single-character keys and strings[25].
     * Horizontally, it counts the key plus the consecutive null cells to its right. Example:
     * strings[15] in masked row 2 has a null at column 1 and "" at column 2, so its span is 2.
     */
    private int measureSpan(
        final String[][] keys, final int row, final int col, final boolean horizontal)
    {
        if (keys == null || keys.length <= row || keys[row] == null)
        {
            return 0;
        }

        if (StyledButton.isSingleChar(keys[row][col])
            || keys[row][col].equals(strings[25]))
        {
            return 1;
        }

        int span = 1;

        if (horizontal)
        {
            for (int i = col + 1; i < keys[row].length;)
            {
                if (keys[row][i] == null)
                {
                    i++;
                    span++;
                    continue;
                }

                break;
            }
        }
        else
        {
            // A row below counts only when the same column is null and the nearest non-null cell
            // to its left is a single character or strings[22]. Once a row fails, go stops the
            // loop. If no cell lies to the left, go keeps its previous value.
            boolean go = true;
            for (int i = row + 1; go && keys.length > i; i++)
            {
                if (keys[i].length <= col)
                {
                    break;
                }

                if (keys[i][col] != null)
                {
                    break;
                }

                for (int j = col - 1; j >= 0; j--)
                {
                    if (keys[i][j] == null)
                    {
                        continue;
                    }
                    go = StyledButton.isSingleChar(keys[i][j]) || keys[i][j].equals(strings[22]);
                    break;
                }

                if (go)
                {
                    span++;
                }
            }
        }

        return span;
    }

    /**
     * Unregisters the key dispatcher and remembers the dialog size before starting a daemon
     * cleanup thread, so that thread cannot keep the JVM alive.
     */
    final void onDispose()
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
        SpinnerPanelFactory.saveSpinnerValue();

        switch (this.layoutMode)
        {
            case PasswordPanel.MODE_PLAIN:
                compactSize = dialog.getSize();
                break;
            default:
                wideSize = dialog.getSize();
        }

        Thread thread = new CleanupThread(this, this.getClass().getName() + strings[24], this);
        thread.setDaemon(true);
        thread.start();
    }

    public int getResult()
    {
        return this.result;
    }

    /**
     * The OK command copies entered into target and closes the dialog. Modifier commands only
     * toggle state and return. Every other command edits entered, may notify the listener, and
     * then schedules run to refresh the display.
     */
    public void actionPerformed(final ActionEvent evt)
    {
        final String command = evt.getActionCommand();
        if (command.equals(strings[18]))
        {
            target.setLength(0);
            target.append(entered);
            this.result = RESULT_OK;
            dialog.setVisible(false);
            dialog.dispose();
            return;
        }

        else if (command.equals(strings[7]) || command.equals(strings[2]))
        {
            // modifier key toggle
            StyledButton button = (StyledButton) evt.getSource();
            if (command.equals(strings[7]))
            {
                shiftOn = !shiftOn;
                button.setActive(shiftOn);
            }
            else
            {
                altOn = !altOn;
                button.setActive(altOn);
            }
            // Only direct children are updated; the spinner panel is a JPanel, not a StyledButton,
            // and is skipped.
            for (int i = 0; i < getComponentCount(); i++)
            {
                if (getComponent(i) instanceof StyledButton)
                {
                    ((StyledButton) getComponent(i)).setState(shiftOn, altOn);
                }
            }
            return;
        }

        boolean fireChange = listener != null;

        if (command.equals(strings[20]))
        {
            // This command edits nothing and only suppresses the listener notification; the
            // display refresh below still runs.
            fireChange = false;
        }
        else if (command.equals(strings[0]))
        {
            entered.append(' ');
        }
        else if (command.equals(strings[26]))
        {
            // Deleting from an empty buffer is a no-op.
            if (entered.length() > 0)
            {
                entered.deleteCharAt(entered.length() - 1);
            }
        }
        else
        {
            entered.append(command);
        }

        // Shift applies to one key only: after a single-character key is pressed with shift on,
        // the shift button is clicked programmatically, which toggles it back off through the
        // modifier branch.
        if (shiftOn && (evt.getSource() instanceof StyledButton)
            && StyledButton.isSingleChar(command))
        {
            for (int i = 0, c = getComponentCount(); i < c; i++)
            {
                if (getComponent(i) instanceof StyledButton)
                {
                    StyledButton btn = (StyledButton) getComponent(i);
                    if (btn.getActionCommand().equals(strings[7]))
                    {
                        btn.doClick();
                        break;
                    }
                }
            }
        }

        if (fireChange)
        {
            listener.onItemAdded(this);
        }

        SwingUtilities.invokeLater(this);
    }

    public void run()
    {
        // Cancels the previous reveal so its pending tasks cannot overwrite the new text.
        if (this.timer != null)
        {
            this.timer.cancel();
            this.timer.purge();
        }

        if (this.display == null) return;

        final int length = this.display.getText() != null
            ? this.display.getText().length()
            : 0;

        // The display is longer after a deletion, so the correct number of mask characters is
        // shown at once with no reveal.
        if (length > this.entered.length())
        {
            this.display.setText(TextUtil.padLeft("", maskChar, entered.length()));
            return;
        }

        final String defaultString = TextUtil.padLeft("", maskChar, entered.length());
        final String text;

        if (length != entered.length())
        {
            // After a key is added, every character but the last is masked. Example: entered "ab"
            // with display "*" gives text "*b", which is later replaced by "**".
            text = TextUtil.padLeft("", maskChar, entered.length() - 1)
                + entered.substring(entered.length() - 1);
        }
        else if (length == 0)
        {
            return;
        }
        else
        {
            text = entered.toString();
        }

        // Equal lengths use the fixed DEFAULT_DELAY; after a new character, the configurable
        // delayMs applies, and 0 skips the reveal entirely.
        final int delay = (length == entered.length()) ? DEFAULT_DELAY : delayMs;

        if (delay == 0)
        {
            this.display.setText(defaultString);
            return;
        }

        final TimerTask task0 = new ShowTextTask(this, text);
        final TimerTask task1 = new SetTextTask(this, defaultString);

        this.timer = new Timer(strings[23], true);
        // The reveal task runs at once, and the mask task runs after the delay on the same daemon
        // timer.
        this.timer.schedule(task1, delay);
        this.timer.schedule(task0, 0L);
    }

    public String getText()
    {
        return entered.toString();
    }

    /**
     * Compares references, so only the exact buffer passed at construction matches, not one with
     * equal content.
     */
    public boolean isTarget(final StringBuffer buffer)
    {
        return this.target == buffer;
    }

    public void reset()
    {
    }

    public boolean dispatchKeyEvent(final KeyEvent e)
    {
        // Escape closes the dialog without touching target, so result stays RESULT_CANCEL.
        if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
        {
            dialog.setVisible(false);
            dialog.dispose();
        }
        return true;
    }

    /**
     * Off the event thread, the update is posted with invokeLater; on it, the colour is merged
     * into the existing paragraph attributes before the text is replaced.
     */
    public void showMessage(final String msg, Color color)
    {
        if (messagePane == null) return;

        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setForeground(attrs, color);

        if (SwingUtilities.isEventDispatchThread())
        {
            messagePane.getStyledDocument().setParagraphAttributes(0, 0, attrs, false);
            messagePane.setText(msg);
        }
        else
        {
            SwingUtilities.invokeLater(new MessageUpdater(this, attrs, msg));
        }
    }

    @Override
    protected void paintComponent(final Graphics g)
    {
        // Paints the gradient in place of the default background fill.
        GradientPaintUtil.paintComponentGradient(g, this, Color.black, StyledButton.whiteColor);
    }

    /**
     * Opens a small test frame with a button that shows the dialog.
     */
    public static void main(final String[] args)
    {
        // Shared buffer that each dialog opened from the demo button writes into.
        final StringBuffer b = new StringBuffer(100);
        final JFrame frame = new JFrame(strings[21]);
        frame.getContentPane().setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
        frame.getContentPane().add(new JLabel(strings[6]));
        final JTextField text = new JTextField(10);
        frame.getContentPane().add(text);

        SampleItemCallback listener = new SampleItemCallback();
        SpinnerPanelFactory.setIcon(new ImageIcon(strings[8]));
        final JButton btn = new JButton(strings[27]);

        btn.addActionListener(new OpenDialogsAction(frame, listener, b, text));
        frame.getContentPane().add(btn);

        frame.pack();
        frame.addWindowListener(new FrameCloseListener());
        final Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        frame.setLocation(
            (screenSize.width / 2) - (frame.getPreferredSize().width / 2),
            (screenSize.height / 2) - (frame.getPreferredSize().height / 2));
        frame.setVisible(true);
    }

    /**
     * On the first call, delayMs is loaded from the preferences setting strings[1]; a missing or
     * unparsable value leaves -1, which becomes DEFAULT_DELAY. Because the field is static, later
     * calls reuse that value.
     */
    public static JPanel createRow(
        final Window parent,
        final String networkMode,
        final JButton passwordButton,
        final JLabel label, final int length,
        final String dialogTitle,
        final BrandingConfig preferences,
        final ItemCallback listener, final DataChannel settings, final StringBuffer s)
    {
        if (delayMs == -1)
        {
            if (preferences != null)
            {
                try
                {
                    delayMs = Integer.parseInt(preferences.getSetting(strings[1]));
                }
                catch (Throwable t)
                {
                    // keep the current delay when the setting is missing or invalid
                }
            }
            delayMs = delayMs < 0 ? DEFAULT_DELAY : delayMs;
        }

        final JButton button = passwordButton == null ? new JButton() : passwordButton;
        final JLabel l = (label == null) ? new JLabel() : label;

        // The label is fixed to the width of length mask characters plus 10 pixels, so it keeps
        // its size as the text changes.
        final String maxString = TextUtil.padLeft("", maskChar, length);
        final FontMetrics fm = l.getFontMetrics(l.getFont());
        final Rectangle2D bounds = fm.getStringBounds(maxString, l.getGraphics());
        final Dimension size = new Dimension(bounds.getBounds().width + 10, bounds.getBounds().height);

        l.setMinimumSize(size);
        l.setPreferredSize(size);
        l.setMaximumSize(size);

        final ImageIcon icon = preferences == null ? null : new ImageIcon(preferences.getImageResource(strings[19]));

        // The button opens the keypad through OpenKeypadAction with all the configuration given
        // here.
        button.addActionListener(
            new OpenKeypadAction(
                networkMode, parent,
                dialogTitle, length, listener,
                icon, settings, preferences, s, l));

        final JPanel p = new JPanel(new BorderLayout(DEFAULT_SPACING * 2, 0));
        p.add(button, strings[17]);
        p.add(l, strings[12]);

        p.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        Insets i = p.getInsets();
        i.top = 0;
        i.right = 0;
        i.bottom = 0;
        i.left = 0;

        // Preferred width is the button width, plus the BorderLayout gap of DEFAULT_SPACING * 2 =
        // 10, plus the label width; height is the taller of the two.
        int width = button.getPreferredSize().width +
            (DEFAULT_SPACING * 2) + l.getPreferredSize().width;

        int height = Math.max(
            button.getPreferredSize().height,
            l.getPreferredSize().height);

        p.setPreferredSize(new Dimension(width, height));
        return p;
    }

    public static JPanel createPanel(
        final Window parent,
        final String networkMode, final JLabel label, final int length,
        final String dialogTitle,
        final BrandingConfig preferences,
        final ItemCallback listener,
        final DataChannel settings, final StringBuffer s)
    {
        String maxString;

        // The button text comes from preferences when they are given; otherwise it is chosen from
        // networkMode.
        if (preferences != null)
        {
            maxString = preferences.getString(strings[9], (Map) null);
        }
        else if (networkMode.equals(strings[13]))
        {
            maxString = strings[10];
        }
        else
        {
            maxString = strings[14];
        }

        ImageIcon openIcon = null;
        // An icon is loaded only when preferences are given, picked by whether networkMode equals
        // strings[4].
        if (preferences != null)
        {
            openIcon = networkMode.equals(strings[4])
                ? new ImageIcon(preferences.getImageResource(strings[30]))
                : new ImageIcon(preferences.getImageResource(strings[31]));
        }

        final JButton button = new JButton(maxString, openIcon);

        return createRow(
            parent,
            networkMode, button, label, length, dialogTitle,
            preferences, listener, settings, s);
    }

}
