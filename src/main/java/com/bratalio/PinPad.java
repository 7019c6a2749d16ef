/*
 * Shows a modal on-screen keypad dialog that collects a typed value, shows it masked, and copies
 * it into a caller-supplied buffer only when the value is accepted. The static factory methods
 * build a button-and-label panel and hand the caller's settings to a button listener. The
 * constructor builds the key grid from one of two label tables, adds the display and an optional
 * message pane, registers itself as a global key dispatcher and shows the dialog. Because the
 * dialog is modal, the constructor blocks until the dialog closes. Each key press goes to
 * actionPerformed, which edits the typed buffer, may notify the callback, and then queues run on
 * the event thread. run briefly reveals the newest character and then masks it again with timer
 * tasks. finish unregisters the dispatcher, stores the dialog size for its layout in a static
 * field, and starts a daemon close thread. The masking delay, the last dialog position and both
 * remembered sizes are static, so all instances share them.
 */
package com.bratalio;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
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
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import com.belriza.Environment;

public class PinPad extends JPanel implements ActionListener, Runnable,
		KeyEventDispatcher {

	/**
	 * Table of every label, command and key string used below, built once when the class loads.
	 * Code refers to its entries by index only, so changing the order of the table changes which
	 * key does what.
	 */
	private static final String[] strings = compile("", new String[33]);

	private static final Border bevelBorder = BorderFactory
			.createRaisedBevelBorder();

	/* a buffer containing result of user typing (no mask) */
	private volatile StringBuffer typed;

	/* external buffer refernece for result storage */
	private volatile StringBuffer result;

	/* text field for display of masked user type */
	JTextField display;

	/* masking character for display */
	private static final char maskChar = '*';

	/* masking timer */
	private Timer clearTimer;

	/* layout variations */
	private static final int LAYOUT_COMPACT = 0;
	private static final int LAYOUT_FULL = 1;

	/**
	 * Four rows of four cells. A null marks a cell covered by a key to its left or above it;
	 * spanCells reads these nulls to work out how many grid cells each key spans.
	 */
	private static final String[][] compactKeys = {
			{ "", "", "", strings[26] },
			{ "", "", "", null },
			{ "", "", "", strings[31] },
			{ strings[10], "", strings[30], null } };

	/**
	 * Five rows of fifteen cells, using the same null-as-span rule as the compact table.
	 */
	private static final String[][] fullKeys = {
			{ "", "", "", "", "", "", "", "", "", "", "", "", "",
					strings[26], null },
			{ "", "", "", "", "", "", "", "", "", "", "", "", "", null,
					null },
			{ strings[5], null, "", "", "", "", "", "", "", "", "", "", "",
					strings[31], null },
			{ strings[8], null, null, "", "", "", "", "", "", "", "", "", "",
					null, null },
			{ strings[10], null, strings[6], null, null, null, null, null,
					null, null, null, null, null, strings[30], null } };

	/**
	 * Used only by jitter to offset where each new dialog appears.
	 */
	private static final Random random = new Random(System.currentTimeMillis());

	private static final int defaultWidth = 100;

	private static final int defaultHeight = 100;

	/**
	 * The position jitter chose last time, shared by all instances. Both stay at -1 until the
	 * first dialog is placed.
	 */
	private static int lastX = -1;
	private static int lastY = -1;

	/* dialog sizes per layout, kept between uses */
	static Dimension compactSize = new Dimension(450, 400);
	/**
	 * finish overwrites the field for the current layout with the dialog's size when it closes, so
	 * the next dialog opens at the size the user left it.
	 */
	static Dimension fullSize = new Dimension(640, 400);

	private static final int defaultColumns = 5;

	/* default masking delay value in ms */
	private static final int DEFAULT_DELAY = 1000;

	/* reset masking delay value in ms */
	private static final int RESET_DELAY = 1000;

	/* current value of masking delay */
	private static int delay = -1;

	/* dialog for keypad */
	private JDialog dialog;

	/* callback for user typing handling */
	PinCallback callback;

	/* dialog result after the typed value was accepted */
	public static final int RESULT_OK = 0;

	/* dialog result when closed without accepting */
	public static final int RESULT_CANCEL = 1;

	/* result of user typing after dialog closes */
	private volatile int status;

	/* separate message output text pane */
	JTextPane messagePane;

	/* current layout mode */
	final int layoutMode;

	/* current upper-case mode */
	volatile boolean upperCase;

	/* current 'symbols' keypad layout */
	volatile boolean symbols;

	/**
	 * Picks the button text and icon, then hands everything to createButtonPanel. With a
	 * translator, the text is the translator's text for the index-29 key; without one, the text is
	 * one of two fixed labels depending on whether mode equals the index-20 entry. An icon is
	 * created only when a translator is present, and it is also chosen by mode. mode is compared
	 * on both paths, so it must not be null.
	 */
	public static JPanel createPanel(
			Window parent,
			String mode,
			JLabel display,
			final int maxLength,
			String title,
			ResourceSource translator,
			PinCallback callback,
			ConfigSource conf,
			StringBuffer output) {
		String buttonText;
		try {
			if (translator != null) {
				buttonText = translator.getText(strings[29], (Map) null);
			} else if (mode.equals(strings[20])) {
				buttonText = strings[12];
			} else {
				buttonText = strings[23];
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}

		ImageIcon icon = null;
		if (translator != null)
			try {
				if (mode.equals(strings[20]))
					icon = new ImageIcon(translator
							.getResourceUrl(strings[21]));
				else
					icon = new ImageIcon(translator
							.getResourceUrl(strings[15]));
			} catch (IllegalArgumentException e) {
				throw e;
			}

		JButton button = new JButton(buttonText, icon);

		return createButtonPanel(parent, mode, button, display, maxLength,
				title, translator, callback, conf, output);
	}

	public static JPanel createButtonPanel(
			Window parent,
			String mode,
			JButton button,
			JLabel display,
			final int maxLength,
			String title,
			ResourceSource translator,
			PinCallback callback,
			ConfigSource conf,
			StringBuffer output) {
		// -1 means the delay is not yet set. It is resolved once per class, on the first call, and
		// every later pad keeps that value.
		if (delay == -1) {
			if (translator != null)
				try {
					delay = Integer.parseInt(translator
							.getProperty(strings[17]));
				} catch (Throwable t) {
					// keep the default when the property is missing or invalid
				}
			// A negative value covers both a property that failed to parse, which leaves -1, and a
			// negative property value. For example, "250" gives 250 ms, while "-5" or a missing
			// property gives 1000 ms.
			if (delay < 0)
				delay = DEFAULT_DELAY;
		}

		button = (button != null ? button : new JButton());
		display = (display != null ? display : new JLabel());

		JLabel label = display;
		// The label is fixed to the width of maxLength mask characters plus 10 px. Setting the
		// same minimum, preferred and maximum size stops its width from changing as the text
		// changes.
		String stringMask = Environment.repeat("", maskChar, maxLength);
		Rectangle2D size = label.getFontMetrics(label.getFont())
				.getStringBounds(stringMask, label.getGraphics());
		Dimension labelSize = new Dimension(size.getBounds().width + 10, size
				.getBounds().height);
		label.setMinimumSize(labelSize);
		label.setPreferredSize(labelSize);
		label.setMaximumSize(labelSize);

		ImageIcon icon = null;
		if (translator != null)
			icon = new ImageIcon(translator
					.getResourceUrl(strings[14]));

		// The listener receives the shared label and the caller's output buffer along with every
		// argument the PinPad constructor takes.
		PinButtonListener listener = new PinButtonListener(mode,
				parent, title, maxLength, callback, icon, conf,
				translator, output, label);
		button.addActionListener(listener);

		JPanel result = new JPanel(new BorderLayout(10, 0));
		result.add(button, strings[4]);
		result.add(label, strings[0]);

		result.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));

		Insets panelInsets = result.getInsets();
		panelInsets.top = 0;
		panelInsets.right = 0;
		panelInsets.bottom = 0;
		panelInsets.left = 0;

		// Width is the button plus the 10 px gap the BorderLayout puts between its parts, plus the
		// label. Height is the taller of the two. For example, a 80 px button and a 60 px label
		// give 150 px.
		int width = button.getPreferredSize().width + 10
				+ label.getPreferredSize().width;
		int height = Math.max(button.getPreferredSize().height, label
				.getPreferredSize().height);

		result.setPreferredSize(new Dimension(width, height));

		return result;
	}

	/**
	 * The final layoutMode field must be assigned in every constructor, so -1 marks a pad that was
	 * never laid out.
	 */
	private PinPad() {
		layoutMode = -1;
	}

	/**
	 * output must not be null, because typed starts as a copy of its current contents. Any
	 * existing text therefore shows up as mask characters and can be edited. parent must be a
	 * JFrame or a JDialog.
	 */
	public PinPad(final String mode, Window parent, String title,
			final int maxLength, PinCallback callback, ImageIcon icon,
			ConfigSource config, ResourceSource translator,
			final StringBuffer output) {
		super();
		typed = new StringBuffer(output.toString());
		result = output;
		this.callback = callback;
		try {
			// These calls replace GuiHelper's shared settings for this pad. finish later calls
			// GuiHelper.release().
			GuiHelper.setConfig((config != null ? config : GuiHelper
					.defaultConfig()));
			GuiHelper
					.setTranslator((translator != null ? translator
							: GuiHelper.defaultTranslator()));
			GuiHelper
					.setIcon((icon != null ? icon : GuiHelper.defaultIcon()));
			upperCase = symbols = false;
			// Covers pads built without going through createButtonPanel, which would otherwise
			// leave the delay at -1.
			delay = (delay >= 0 ? delay : DEFAULT_DELAY);
			// The compact layout is used only when mode equals the index-2 entry, ignoring case. A
			// null mode or any other value selects the full layout.
			layoutMode = (mode != null && mode.equalsIgnoreCase(strings[2]) ? LAYOUT_COMPACT
					: LAYOUT_FULL);
			String[][] keyLabels = null;
			Dimension preferredSize = null;
			switch (layoutMode) {
			case LAYOUT_COMPACT:
				keyLabels = compactKeys;
				preferredSize = compactSize;
				break;
			default:
				keyLabels = fullKeys;
				preferredSize = fullSize;
			}
			layoutKeys(keyLabels, preferredSize);
			try {
				// A message pane exists only when there is a callback, so showMessage does nothing
				// for pads without one.
				if (this.callback != null)
					messagePane = createMessagePane();
			} catch (IllegalArgumentException e) {
				throw e;
			}
			try {
				display = createDisplay(maxLength);
				this.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
				this.setBackground(Color.black);
				// The dispatcher is registered before the parent check. When the check fails, the
				// dispatcher is removed again before the exception is thrown, so a rejected parent
				// leaves no dispatcher behind.
				KeyboardFocusManager.getCurrentKeyboardFocusManager()
						.addKeyEventDispatcher(this);
				// Cancel is the default. Only the accept command in actionPerformed changes it to
				// OK.
				status = RESULT_CANCEL;
				if (parent instanceof JFrame)
					dialog = new JDialog((JFrame) parent, title);
				else if (parent instanceof JDialog)
					dialog = new JDialog((JDialog) parent, title);
				else {
					KeyboardFocusManager.getCurrentKeyboardFocusManager()
							.removeKeyEventDispatcher(this);
					throw new IllegalArgumentException(strings[1]
							+ parent.getClass().getName());
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			dialog.setModal(true);
			dialog.getContentPane().setBackground(Color.black);
			dialog.addWindowListener(new DialogCloseListener(this));
			dialog.getContentPane().setLayout(
					new BoxLayout(dialog.getContentPane(),
							BoxLayout.Y_AXIS));
			JLabel tutorialLabel = new JLabel(strings[22]);
			tutorialLabel
					.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
			tutorialLabel.setHorizontalAlignment(JLabel.CENTER);
			tutorialLabel.setAlignmentX(Box.CENTER_ALIGNMENT);
			tutorialLabel.setForeground(Color.lightGray);
			try {
				dialog.getContentPane().add(tutorialLabel);
				dialog.getContentPane().add(display);
				if (messagePane != null) {
					dialog.getContentPane().add(messagePane);
					// On a JDialog, add goes to the content pane, so this places a 5 px spacer
					// below the message pane.
					dialog.add(Box.createRigidArea(new Dimension(0, 5)));
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			dialog.getContentPane().add(this);
			dialog.pack();
			// Replaces the packed size with the size remembered for this layout.
			dialog.setSize(preferredSize);
			dialog.setResizable(true);
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setLocationRelativeTo(parent);
			dialog.setLocation(jitter(dialog.getLocation()));
			// The dialog is modal, so this call blocks until the dialog is hidden or disposed.
			dialog.setVisible(true);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * The display starts with one mask character for each character already in typed. run works
	 * out what changed by comparing the display's text length with typed, so the two must start
	 * out equal.
	 */
	private JTextField createDisplay(int maxLength) {
		JTextField display = new MaskedField(this);
		try {
			display.setFont(display.getFont().deriveFont(Font.BOLD));
			display.setEditable(false);
			display.setForeground(ColorUtils.blend(Color.black, GuiHelper
					.accentColor(), 0.7F));
			display.setBackground(Color.black);
			display.setBorder(BorderFactory.createEmptyBorder());
			display.setText(Environment
					.repeat("", maskChar, typed.length()));
		} catch (IllegalArgumentException e) {
			throw e;
		}
		new FieldLimiter(display, maxLength,
				layoutMode == LAYOUT_COMPACT);
		return display;
	}

	/**
	 * Sets the paragraph to centred red text on black, replacing any existing attributes.
	 * showMessage later merges in only a new foreground colour, so the centring stays.
	 */
	private JTextPane createMessagePane() {
		JTextPane messagePane = new MessagePane(this);
		messagePane.setEditable(false);
		messagePane.setOpaque(false);
		messagePane.setBorder(BorderFactory.createEmptyBorder());
		StyledDocument doc = messagePane.getStyledDocument();
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_CENTER);
		StyleConstants.setForeground(attrs, Color.red);
		StyleConstants.setBackground(attrs, Color.black);
		doc.setParagraphAttributes(0, 0, attrs, true);
		return messagePane;
	}

	/**
	 * On the first call, the given point is recorded as the last position. Each coordinate is then
	 * redrawn until it differs from the last one, so consecutive dialogs never share an x or a y.
	 * Each offset lies between -100 and +99. For example, an original x of 300 with nextInt 150
	 * gives 350.
	 */
	private Point jitter(Point original) {
		try {
			if (lastX == -1)
				if (lastY == -1) {
					lastX = original.x;
					lastY = original.y;
				}
			int jitterX = lastX;
			int jitterY = lastY;
			while (jitterX == lastX)
				jitterX = original.x + random.nextInt(200) - 100;
			while (jitterY == lastY)
				jitterY = original.y + random.nextInt(200) - 100;
			lastX = jitterX;
			lastY = jitterY;
			return new Point(jitterX, jitterY);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * Cells are square, and their width is the base width divided by the number of columns.
	 * Compact: 450/4 = 112, giving a preferred size of 448 x 448 for 4 rows. Full: 640/15 = 42,
	 * giving 630 x 210 for 5 rows.
	 */
	private void layoutKeys(String[][] keyLabels, Dimension baseCellSize) {
		setLayout(new GridBagLayout());
		Dimension buttonCellSize = new Dimension(0, 0);
		Dimension buttonMinSize = new Dimension(0, 0);
		buttonCellSize.width = baseCellSize.width / keyLabels[0].length;
		buttonCellSize.height = buttonCellSize.width;
		this.setPreferredSize(new Dimension(buttonCellSize.width
				* keyLabels[0].length, buttonCellSize.height
				* keyLabels.length));
		// Parallel to keyLabels. Entries stay null wherever a cell has no component of its own.
		JComponent buttons[][] = new JComponent[keyLabels.length][keyLabels[0].length];
		for (int r = 0; r < keyLabels.length; r++) {
			try {
				if (keyLabels[r] == null) {
					continue;
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			for (int c = 0; c < keyLabels[r].length; c++) {
				String label = keyLabels[r][c];
				try {
					if (label == null)
						continue;
				} catch (IllegalArgumentException e) {
					throw e;
				}
				KeyButton button = new KeyButton(label, this);
				GridBagConstraints constraints = new GridBagConstraints();
				try {
					constraints.gridx = c;
					constraints.gridy = r;
					constraints.fill = GridBagConstraints.BOTH;
					// Adds a 1 px gap only on inner sides, so keys on the outer edge sit flush
					// with the bevel border. For example, the top-left key gets insets of 0, 0, 1,
					// 1.
					constraints.insets = new Insets((r == 0 ? 0 : 1),
							(c == 0 ? 0 : 1),
							(r + 1 >= keyLabels.length ? 0 : 1),
							(c + 1 >= keyLabels[r].length ? 0 : 1));
				} catch (IllegalArgumentException e) {
					throw e;
				}
				int gridwidth = spanCells(keyLabels, r, c, true);
				int gridheight = spanCells(keyLabels, r, c, false);
				constraints.gridwidth = gridwidth;
				constraints.gridheight = gridheight;
				// Weight grows with span and is capped at 10 cells. A key spanning 3 cells gets
				// 0.3.
				constraints.weightx = 0.1 * (gridwidth > 10 ? 10 : gridwidth);
				constraints.weighty = 0.1 * (gridheight > 10 ? 10
						: gridheight);
				button.setPreferredSize(new Dimension(buttonCellSize.width
						* gridwidth, buttonCellSize.height * gridheight));
				buttons[r][c] = button;
				// The base minimum size is the largest minimum size of any narrow key. Wider keys
				// scale it later in applyMinimumSizes.
				if (KeyButton.isNarrowKey(label)) {
					buttonMinSize.width = (button.getMinimumSize().width > buttonMinSize.width ? button
							.getMinimumSize().width
							: buttonMinSize.width);
					buttonMinSize.height = (button.getMinimumSize().height > buttonMinSize.height ? button
							.getMinimumSize().height
							: buttonMinSize.height);
				}
				// The key for the index-28 label is replaced in the grid by a wrapper panel. Its
				// action listener is removed so it no longer acts as a key. Because it is not a
				// KeyButton, relabelling and the upper-case release in actionPerformed skip it.
				if (label.equals(strings[28])) {
					JPanel wrapper = GuiHelper.createWrappedPanel(this, button
							.getBorder());
					wrapper.setPreferredSize(wrapper.getMinimumSize());
					buttons[r][c] = wrapper;
					add(wrapper, constraints);
					button.removeActionListener(this);
				} else {
					add(button, constraints);
				}
			}
		}
		// This must run after every key is placed, because the base minimum size is only known
		// once all narrow keys have been measured.
		applyMinimumSizes(buttons, keyLabels, buttonMinSize);
		this.setBorder(bevelBorder);
	}

	/**
	 * Narrow keys get the base minimum size. Other keys get the base size multiplied by their
	 * span. For example, a 30 x 30 base and a key two cells wide give 60 x 30.
	 */
	private void applyMinimumSizes(JComponent[][] buttons,
			String[][] keyLabels, Dimension baseMinSize) {
		int gridwidth = 0;
		int gridheight = 0;
		JComponent button = null;
		for (int r = 0; r < buttons.length; r++) {
			for (int c = 0; c < buttons[r].length; c++) {
				button = buttons[r][c];
				try {
					if (button == null)
						continue;
				} catch (IllegalArgumentException e) {
					throw e;
				}
				gridwidth = KeyButton.isNarrowKey(keyLabels[r][c]) ? 1
						: spanCells(keyLabels, r, c, true);
				gridheight = KeyButton.isNarrowKey(keyLabels[r][c]) ? 1
						: spanCells(keyLabels, r, c, false);
				button.setMinimumSize(new Dimension(baseMinSize.width
						* gridwidth, baseMinSize.height * gridheight));
			}
		}
	}

	/**
	 * Returns 0 when the row is missing, and 1 for narrow keys and for the index-30 key.
	 * Horizontal spans count the nulls directly to the right. Vertical spans count the nulls
	 * directly below, but only while the nearest key to the left of each null is narrow or the
	 * index-30 key. When there is no key to the left, the previous result carries on. For example,
	 * a wide key with one null to its right spans 2 columns.
	 */
	private int spanCells(String[][] keyLabels, int row, int col,
			boolean horizontal) {
		try {
			if (keyLabels == null || keyLabels.length <= row
					|| keyLabels[row] == null)
				return 0;
			if (KeyButton.isNarrowKey(keyLabels[row][col])
					|| keyLabels[row][col].equals(strings[30]))
				return 1;
			int result = 1;
			if (horizontal) {
				for (int c = col + 1; c < keyLabels[row].length
						&& keyLabels[row][c] == null; c++)
					result++;
			} else {
				boolean found = true;
				for (int r = row + 1; found && keyLabels.length > r
						&& keyLabels[r].length > col
						&& keyLabels[r][col] == null; r++) {
					/* the nearest key to the left decides whether the span continues */
					int c = col - 1;
					while (c >= 0 && keyLabels[r][c] == null)
						c--;
					if (c >= 0) {
						found = KeyButton.isNarrowKey(keyLabels[r][c])
								|| keyLabels[r][c].equals(strings[30]);
					}
					if (found)
						result++;
				}
			}
			return result;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * The dispatcher is removed first, so key events stop being consumed as soon as closing
	 * starts. The size is saved before the close thread starts. That thread is a daemon, so it
	 * cannot keep the JVM alive.
	 */
	final void finish() {
		try {
			KeyboardFocusManager.getCurrentKeyboardFocusManager()
					.removeKeyEventDispatcher(this);
			GuiHelper.release();
			switch (layoutMode) {
			case LAYOUT_COMPACT:
				compactSize = dialog.getSize();
				break;
			default:
				fullSize = dialog.getSize();
			}
			Thread close = new CloseThread(this, this.getClass().getName()
					+ strings[11], this);
			close.setDaemon(true);
			close.start();
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * RESULT_CANCEL unless the accept command ran.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * The index-19 command accepts: it replaces the contents of the caller's buffer with typed,
	 * sets OK, and closes the dialog. The index-27 and index-16 commands toggle a mode: a command
	 * equal to the index-8 entry flips upper case, and any other flips symbols. Every KeyButton
	 * placed directly in this panel is then relabelled. Toggles return early, so they neither
	 * notify the callback nor queue the masking step.
	 */
	public void actionPerformed(ActionEvent event) {
		try {
			String command = event.getActionCommand();
			if (command.equals(strings[19])) {
				result.setLength(0);
				result.append(typed);
				status = RESULT_OK;
				dialog.setVisible(false);
				dialog.dispose();
				return;
			} else if (command.equals(strings[27])
					|| command.equals(strings[16])) {
				KeyButton source = (KeyButton) event.getSource();
				if (command.equals(strings[8]))
					source.setActive(upperCase = !upperCase);
				else
					source.setActive(symbols = !symbols);
				for (int i = 0, size = getComponentCount(); i < size; i++) {
					if (getComponent(i) instanceof KeyButton)
						((KeyButton) getComponent(i)).updateLabels(upperCase,
								symbols);
				}
				return;
			}
			// The callback runs after every edit except the index-24 command, which leaves typed
			// unchanged. Index 25 appends a space. Index 18 deletes the last character, and does
			// nothing when typed is empty. Any other command appends its own text.
			boolean doCallback = callback != null;
			if (command.equals(strings[24]))
				doCallback = false;
			else if (command.equals(strings[25]))
				typed.append(' ');
			else if (command.equals(strings[18])) {
				if (typed.length() > 0)
					typed.deleteCharAt(typed.length() - 1);
			} else {
				typed.append(command);
			}
			// Upper case is one-shot. After a narrow key, the first KeyButton whose command is the
			// index-8 entry is clicked programmatically, which runs actionPerformed again for that
			// key. Setting i past size ends the search after that first match.
			if (upperCase) {
				if (event.getSource() instanceof KeyButton) {
					/* upper case is released after one key */
					if (KeyButton.isNarrowKey(command)) {
						for (int i = 0, size = getComponentCount(); i < size; i++) {
							if (getComponent(i) instanceof KeyButton) {
								if (((KeyButton) getComponent(i))
										.getActionCommand().equals(
												strings[8])) {
									((KeyButton) getComponent(i)).doClick();
									i = size + 1;
								}
							}
						}
					}
				}
			}
			if (doCallback)
				callback.onChange(this);
			// Queues run to start after this event finishes, so the display is updated from the
			// state this event produced.
			SwingUtilities.invokeLater(this);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * Any earlier timer is cancelled first, so a pending remask from a previous key cannot
	 * overwrite the new text. If typed got shorter, everything is masked at once. If typed got
	 * longer, everything except the newest character is masked, for example "**c" after "ab"
	 * becomes "abc". If the length is unchanged and non-zero, the whole plain value is shown. A
	 * delay of 0 skips the reveal entirely.
	 */
	public void run() {
		try {
			TimerTask task = null;
			try {
				if (clearTimer != null) {
					clearTimer.cancel();
					clearTimer.purge();
				}
			} catch (IllegalArgumentException e) {
				throw e;
			}
			if (display == null)
				return;
			int oldLength = 0;
			try {
				oldLength = display.getText() != null ? display.getText()
						.length() : 0;
			} catch (IllegalArgumentException e) {
				throw e;
			}
			if (oldLength > typed.length()) {
				display.setText(Environment.repeat("", maskChar,
						typed.length()));
				return;
			}
			String clearString = Environment.repeat("", maskChar, typed
					.length());
			String maskString = null;
			if (oldLength == typed.length()) {
				if (oldLength == 0)
					return;
				maskString = typed.toString();
			} else {
				maskString = Environment.repeat("", maskChar,
						typed.length() - 1)
						+ typed.substring(typed.length() - 1);
			}
			int showDelay = oldLength == typed.length() ? RESET_DELAY
					: delay;
			if (showDelay == 0) {
				display.setText(clearString);
				return;
			}
			// Both tasks run in order on the same timer thread: the reveal at 0 ms, then the mask
			// after showDelay. The timer is a daemon.
			TimerTask show = new ShowTask(this, maskString);
			task = new MaskTask(this, clearString);
			clearTimer = new Timer(strings[13], true);
			clearTimer.schedule(task, showDelay);
			clearTimer.schedule(show, 0);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	/**
	 * The unmasked value, for callbacks that need to check what was typed.
	 */
	public String getTyped() {
		return typed.toString();
	}

	/**
	 * Compares identity rather than contents, so it is true only for the exact buffer passed to
	 * the constructor.
	 */
	public boolean usesBuffer(StringBuffer buffer) {
		try {
			return result == buffer;
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	public void refresh() {
	}

	/**
	 * Returning true consumes every key event in the application while this pad is registered.
	 * Escape closes the dialog without touching the caller's buffer, so the status stays cancel.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		try {
			if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
				dialog.setVisible(false);
				dialog.dispose();
			}
		} catch (IllegalArgumentException e) {
			throw e;
		}
		return true;
	}

	/**
	 * Does nothing when there is no message pane. On the event thread the text is updated
	 * directly; from any other thread the update is handed to the event thread. The colour is
	 * merged in rather than replacing the attributes, which keeps the centring.
	 */
	public void showMessage(String message, Color color) {
		try {
			if (messagePane == null)
				return;
			SimpleAttributeSet attrs = new SimpleAttributeSet();
			StyleConstants.setForeground(attrs, color);
			if (SwingUtilities.isEventDispatchThread()) {
				StyledDocument doc = messagePane.getStyledDocument();
				doc.setParagraphAttributes(0, 0, attrs, false);
				messagePane.setText(message);
				return;
			}
			TextUpdater updater = new TextUpdater(this, attrs, message);
			SwingUtilities.invokeLater(updater);
		} catch (IllegalArgumentException e) {
			throw e;
		}
	}

	@Override
	protected void paintComponent(Graphics g) {
		// Paints the textured black background itself instead of calling the default component
		// painting.
		BackgroundPainter.paintBackground(g, this, Color.black, KeyButton.texture);
	}

	/**
	 * A small demo: a frame with a label, a text field and a button, with the button wired to a
	 * listener that shares a 100-character result buffer. The frame is centred on the screen from
	 * its preferred size. The local strings variable shadows the static table.
	 */
	public static void main(String[] args) {
		StringBuffer result = null;
		JFrame frame = null;
		JButton showButton = null;
		String[] strings = PinPad.strings;
		result = new StringBuffer(100);
		frame = new JFrame(strings[7]);
		frame.getContentPane().setLayout(
				new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS));
		frame.getContentPane().add(new JLabel(strings[32]));
		JTextField clearText = new JTextField(10);
		frame.getContentPane().add(clearText);
		ResultHolder holder = new ResultHolder();
		GuiHelper.setIcon(new ImageIcon(strings[9]));
		showButton = new JButton(strings[3]);
		showButton.addActionListener(new MainButtonListener(frame, holder,
				result, clearText));
		frame.getContentPane().add(showButton);
		frame.pack();
		frame.addWindowListener(new ExitWindowListener());
		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		frame
				.setLocation(screen.width / 2
						- frame.getPreferredSize().width / 2, screen.height
						/ 2 - frame.getPreferredSize().height / 2);
		frame.setVisible(true);
	}

	/*
	 * Unpacks two xor-masked string tables; every entry after the first is
	 * preceded by a character holding its length.
	 */
	private static final String[] compile(String array, String[] list) {
		// offset starts at -1 and is incremented at the top of every pass. The first pass
		// therefore reads from position 0, and each later pass steps over the length character
		// that offset was left on. Each character is XORed with the seed combined with one of
		// seven fixed masks, chosen by its position modulo 7. When the first table runs out,
		// parsing restarts on the second table with its own first length and seed. The second
		// table's entries continue filling the same array. Every entry is interned.
		int index = 0;
		int size = array.length();
		int length = 6;
		int seed = 97;
		boolean second = false;
		int offset = -1;
		while (true) {
			offset++;
			char[] chars = array.substring(offset, offset + length)
					.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int mask;
				switch (i % 7) {
				case 0:
					mask = 122;
					break;
				case 1:
					mask = 92;
					break;
				case 2:
					mask = 63;
					break;
				case 3:
					mask = 52;
					break;
				case 4:
					mask = 20;
					break;
				case 5:
					mask = 1;
					break;
				default:
					mask = 116;
					break;
				}
				chars[i] = (char) (chars[i] ^ (seed ^ mask));
			}
			list[index++] = new String(chars).intern();
			if ((offset += length) < size) {
				length = array.charAt(offset);
			} else if (!second) {
				second = true;
				array = "";
				size = array.length();
				length = 5;
				seed = 70;
				offset = -1;
			} else {
				return list;
			}
		}
	}
}
