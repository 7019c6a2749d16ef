package com.obs.desktopclient.ui;

import com.obs.desktopclient.core.branding.BrandingManager;
import com.obs.desktopclient.core.preferences.Preferences;
import com.obs.desktopclient.core.preferences.PreferencesManager;
import com.obs.desktopclient.ui.utils.ColorUtils;
import com.obs.desktopclient.ui.utils.GradientUtils;
import com.obs.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Rectangle2D;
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
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

@SuppressWarnings("serial")
public class VirtualKBD
		extends JPanel
		implements	ActionListener,
					Runnable,
					KeyEventDispatcher {

	//
	// Local members
	//
	private volatile StringBuffer _sbUserInputLocal;
	private volatile StringBuffer _sbUserInOutput;
	private JTextField _tfDisplay;
	private JTextPane _tpObserverMsgBoard;
	private Timer _clsTimer;
	private JDialog _jDlg;
	private VirtualKBDObserver _VKBDObserver;
	public static final int DISMISS_CODE_SUBMIT = 0;
	public static final int DISMISS_CODE_ABORT = 1;
	private volatile int _nDismissCode;
	private final int _nVKBDLayout;

	//
	// Modifiers (shift & capslock)
	//
	private volatile boolean _bModifierShiftIsSet;
	private volatile boolean _bModifierCapslockIsSet;

	//
	// Constants
	//
	private final static Border BORDER_COMPOUND;
	static {
		BORDER_COMPOUND = BorderFactory.createRaisedBevelBorder();
	}

	private static final char CHAR_MASK = '*';

	private static final int VKBD_LAYOUT_NUMERIC = 0;
	private static final int VKBD_LAYOUT_ALPHANUM_ENGLISH = 1;

	/**
	 * Each cell is an action command. A null cell is taken by the key to its left, or by the key
	 * above it. The first row's length sets the column count, and no row may be longer, or
	 * arrComponents indexing in layoutVKBD fails.
	 */
	private static final String[][] VKBD_LAYOUT_NUMERIC_DEF = { 
																	 { "7",				"8",				"9"			, "<HTML>Back<BR>space</HTML>" },
																	 { "4",				"5",				"6"			, null },
																	 { "1",				"2",				"3"			, "Enter" },
																	 { "Unmask",		"0",				"Contrast"	, null } 
															   };
	/**
	 * In this table the row length of 15 gives the column count, so with the default 640-wide
	 * dialog each standard key is 640 / 15 = 42 px square.
	 */
	private static final String[][] VKBD_LAYOUT_ALPHANUM_ENGLISH_DEF = {
																			// standard keyboard
																			{ "`",				"1",				"2",				"3",				"4",				"5",				"6",				"7",				"8",				"9",				"0",				"-",				"=",				"<HTML>Back<BR>space</HTML>",		null },
	 																		{ "q",				"w",				"e",				"r",				"t",				"y",				"u",				"i",				"o",				"p",				"[",				"]",				"\\",				null,				null },
	 																		{ "C/Lock",			null,				"a",				"s",				"d",				"f",				"g",				"h",				"j",				"k",				"l",				";",				"'",				"Enter",			null },
	 																		{ "Shift",			null,				null,				"z",				"x",				"c",				"v",				"b",				"n",				"m",				",",				".",				"/",				null,				null },
																			{ "Unmask",			null,				"Space Bar",		null,				null,				null,				null,				null,				null,				null,				null,				null,				null,				"Contrast",			null }
	 																   };

	//
	// Randomization
	//
	private final static Random randomGen;
	private final static int NUM_RANDOM_LIMIT_X;
	private final static int NUM_RANDOM_LIMIT_Y;
	private static int NUM_RANDOM_LAST_USED_LOCATION_X;
	private static int NUM_RANDOM_LAST_USED_LOCATION_Y;
	static {
		randomGen = new Random(System.currentTimeMillis());
		NUM_RANDOM_LIMIT_X = 100;
		NUM_RANDOM_LIMIT_Y = 100;
		NUM_RANDOM_LAST_USED_LOCATION_X = -1;
		NUM_RANDOM_LAST_USED_LOCATION_Y = -1;
	}

	//
	// Last used dialog sizes, separated by vkeyboard layout type 
	//
	private static Dimension DIM_LAST_DLG_SIZE_NUMERIC;
	private static Dimension DIM_LAST_DLG_SIZE_ALPHANUM_ENG;
	static {
		DIM_LAST_DLG_SIZE_NUMERIC 			= new Dimension(450, 400);
		DIM_LAST_DLG_SIZE_ALPHANUM_ENG		= new Dimension(640, 400);
	}

	//
	// Misc constants
	//
	private static final int NUM_SPACER_HEIGHT = 5;

	private static final int UNMASK_DELAY_ALLINPUT_DEF = 1000;
	private static final int UNMASK_DELAY_NEWINPUT_DEF = 1000;
	private static int UNMASK_DELAY_NEWINPUT_CFG;
	static {
		UNMASK_DELAY_NEWINPUT_CFG = -1;
	}

	public static JPanel createVKBDSet(	Window						winToModal,
										String 						strVKBDLayout,
										JLabel 						lblMaskedOutputDisplay,
										int 						nDisplaySizeInCharsCount,
										String 						strVKBDPopupTitle,
										BrandingManager 			clsBrandingMgr,
										VirtualKBDObserver 			VKBDObserver,
										PreferencesManager 			clsPrefMgr,
										StringBuffer 				sbInOutput) {

		//
		// Prepare arguments
		//
		String strVKBDLauncherText = clsBrandingMgr != null ? clsBrandingMgr.getMessage("Buttons.Common.VKBDLauncher", null) : (strVKBDLayout.equals("Numeric") ? "M-Secure Keypad" : "M-Secure Keyboard");
		ImageIcon imageiconVKBDLauncher = null;
		if (clsBrandingMgr != null) {
			//
			// Layout dependant image icon
			//
			if (strVKBDLayout.equals("Numeric")) {
				//
				// Load branded image resource - numeric vkbd
				//
				imageiconVKBDLauncher = new ImageIcon(clsBrandingMgr.loadImage("resources/keypad.gif"));
			} else {
				//
				// Load branded image resource - non-numeric vkbd
				//
				imageiconVKBDLauncher = new ImageIcon(clsBrandingMgr.loadImage("resources/keyboard.gif"));
			}
		}

		//
		// Return a panel containing vkbd launcher and user input representation controls
		//
		return createVKBDSet(	winToModal,
								strVKBDLayout, 
								new JButton(strVKBDLauncherText, imageiconVKBDLauncher), 
								lblMaskedOutputDisplay, 
								nDisplaySizeInCharsCount, 
								strVKBDPopupTitle, 
								clsBrandingMgr, 
								VKBDObserver, 
								clsPrefMgr, 
								sbInOutput
							);
	}						

	public static JPanel createVKBDSet(	Window						winToModal,
										String 						strVKBDLayout,
										JButton						btnVKBDLauncher,
										JLabel 						lblMaskedOutputDisplay,
										int 						nDisplaySizeInCharsCount,
										String 						strVKBDPopupTitle,
										BrandingManager				clsBrandingMgr,
										VirtualKBDObserver 			VKBDObserver,
										PreferencesManager 			clsPrefMgr,
										StringBuffer				sbInOutput) {
	
		//
		// Read the unmask delay for new input from the branding properties (only once)
		//
		if (VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG == -1) {
			if (clsBrandingMgr != null) {
				try {
					VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG = Integer.parseInt(clsBrandingMgr.getProperty("VirtualKeyboard.UnmaskDelay.NewInput"));
				} catch (Throwable t) {}
			}
			VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG = (VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG < 0 ? VirtualKBD.UNMASK_DELAY_NEWINPUT_DEF : VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG);
		}
	
		//
		// Create a localizable masked input display, containing a representation of 'nDisplaySizeInCharsCount' *'s.
		//
		final JButton		btnVKBDLauncherFinal 					= btnVKBDLauncher == null ? new JButton() : btnVKBDLauncher;
		final JLabel		lblMaskedOutputDisplayFinal 			= lblMaskedOutputDisplay == null ? new JLabel() : lblMaskedOutputDisplay;
		// The label is sized to fit nDisplaySizeInCharsCount mask chars plus 10 px. Minimum,
		// preferred and maximum are all set to the same value so layouts cannot resize it.
		final String 		strLblMaxDisplayChars 					= StringUtils.padLeft("", CHAR_MASK, nDisplaySizeInCharsCount);

		//
		// Calculate the necessary size for
		// the masked output display general area
		// using the provided font and 'strLblMaxDisplayChars' *'s,
		// which represent the maximum amount
		// of data types inside the actual input area which will be
		// taken care of by the VKeyBoard
		//
		FontMetrics fm = lblMaskedOutputDisplayFinal.getFontMetrics(lblMaskedOutputDisplayFinal.getFont());
		Rectangle2D clsRect2d = fm.getStringBounds(strLblMaxDisplayChars, lblMaskedOutputDisplayFinal.getGraphics());
		Dimension dimLblSize = new Dimension((clsRect2d.getBounds().width + 10), clsRect2d.getBounds().height);
		lblMaskedOutputDisplayFinal.setMinimumSize(dimLblSize);
		lblMaskedOutputDisplayFinal.setPreferredSize(dimLblSize);
		lblMaskedOutputDisplayFinal.setMaximumSize(dimLblSize);

		//
		// Optional contrast icon for the display area
		//
		final ImageIcon clsImageIconContrast = clsBrandingMgr == null ? null : new ImageIcon(clsBrandingMgr.loadImage("resources/contrast.png"));

		//
		// Bring up the keyboard on top of the parent window in a modal popup dialog
		//
		btnVKBDLauncherFinal.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				//
				// Bring up the keyboard on top of the parent window in a modal popup dialog
				//
				new VirtualKBD(strVKBDLayout, winToModal, strVKBDPopupTitle, nDisplaySizeInCharsCount, VKBDObserver, clsImageIconContrast, clsPrefMgr, clsBrandingMgr, sbInOutput);
			
				//
				// Once dialog closes, reflect the entered data securely
				//
				lblMaskedOutputDisplayFinal.setText("<html><b>" + StringUtils.padLeft("", CHAR_MASK, sbInOutput.length()) + "</b></html>");
			}
		});

		//
		// Create a panel to encapsulate the vkbd launcher button and output display
		//
		int nPnlHorizontalGap = 10;
		JPanel pnlVKBDSet = new JPanel(new BorderLayout(nPnlHorizontalGap, 0));
		pnlVKBDSet.add(btnVKBDLauncherFinal, BorderLayout.WEST);
		pnlVKBDSet.add(lblMaskedOutputDisplayFinal, BorderLayout.CENTER);
		pnlVKBDSet.setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		Insets clsInsets = pnlVKBDSet.getInsets();
		clsInsets.top = 0;
		clsInsets.right = 0;
		clsInsets.bottom = 0;
		clsInsets.left = 0;
		// The preferred size is the button, the gap and the label side by side, and as tall as the
		// taller of the two.
		int nPnlWidth = (btnVKBDLauncherFinal.getPreferredSize().width + nPnlHorizontalGap + lblMaskedOutputDisplayFinal.getPreferredSize().width);
		int nPnlHeight = Math.max(btnVKBDLauncherFinal.getPreferredSize().height, lblMaskedOutputDisplayFinal.getPreferredSize().height);
		pnlVKBDSet.setPreferredSize(new Dimension(nPnlWidth, nPnlHeight));
		
		//
		// Return panel with launcher button and masked output display
		//
		return pnlVKBDSet;
	}

	private VirtualKBD() { 
		_nVKBDLayout = -1;
	}

	public VirtualKBD(	String 						strVKBDLayout, 
						final Window				winToModal, 
						String 						strDlgTitle, 
						final int 					nDisplaySizeInCharsCount,
						final VirtualKBDObserver 	vkbdObserver,
						final ImageIcon				clsImageIconContrast,
						final PreferencesManager	clsPrefMgr,
						final BrandingManager		clsBrandingMgr,
						StringBuffer 				sbUserInOutput) {


		//
		// Save user input in a separate, transactionable, local buffer
		//
		_sbUserInputLocal = new StringBuffer(sbUserInOutput.toString());
		
		//
		// Save reference to external input output
		//
		_sbUserInOutput = sbUserInOutput;

		//
		// Save reference to observer
		//
		_VKBDObserver = vkbdObserver;

		//
		// Store a reference to the branding manager and preferences manager, as well as the contrast icon
		//
		DisplayAreaContrastMgr._PrefMgr = clsPrefMgr == null ? DisplayAreaContrastMgr._PrefMgr : clsPrefMgr;
		DisplayAreaContrastMgr._BrandingMgr = clsBrandingMgr == null ? DisplayAreaContrastMgr._BrandingMgr : clsBrandingMgr;
		DisplayAreaContrastMgr._clsImageIconContrast = clsImageIconContrast == null ? DisplayAreaContrastMgr._clsImageIconContrast : clsImageIconContrast;

		//
		// Clear modifiers states
		//
		_bModifierShiftIsSet = false;
		_bModifierCapslockIsSet = false;
	
		//
		// Validate vkbd unmasking delay in milliseconds
		//
		VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG = (VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG < 0 ? VirtualKBD.UNMASK_DELAY_NEWINPUT_DEF : VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG);
	
		//
		// Decide layout type
		//
		if (strVKBDLayout != null && strVKBDLayout.equalsIgnoreCase("Numeric")) {
			_nVKBDLayout = VKBD_LAYOUT_NUMERIC;
		} else {
			_nVKBDLayout = VKBD_LAYOUT_ALPHANUM_ENGLISH;
		}

		//
		// Prepare the actual vkbd by the chosen layout
		//
		Dimension dimDlgSizeToUse = null;
		switch(_nVKBDLayout) {
			case VKBD_LAYOUT_NUMERIC:
				//
				// Check for last-used dlg size
				//
				dimDlgSizeToUse = DIM_LAST_DLG_SIZE_NUMERIC;

				//
				// Compose the virtual keyboard out of a standard layout definition
				//
				layoutVKBD(VKBD_LAYOUT_NUMERIC_DEF, dimDlgSizeToUse);
				break;
			case VKBD_LAYOUT_ALPHANUM_ENGLISH:
			default:
				//
				// Check for last-used dlg size
				//
				dimDlgSizeToUse = DIM_LAST_DLG_SIZE_ALPHANUM_ENG;
		
				//
				// Compose the virtual keyboard out of a standard layout definition
				//
				layoutVKBD(VKBD_LAYOUT_ALPHANUM_ENGLISH_DEF, dimDlgSizeToUse);
				break;
		}

		//
		// Validate if observer were specified, and if so - add a message board
		//
		if (_VKBDObserver != null) {
			//
			// Create the observer's message board
			//
			_tpObserverMsgBoard = createObserverMsgBoard();
		}

		//
		// Create display area
		//
		_tfDisplay = createDisplayArea(nDisplaySizeInCharsCount);
		
		//
		// Set panel's parameters
		//
		setBorder(BorderFactory.createEmptyBorder(0,0,0,0));
		setBackground(Color.black);

		//
		// Register self as keyevents dispatcher to suppress
		// free keyboard access
		//
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);

		//
		// So far, we assume observer had not attended a dismiss event
		//
		_nDismissCode = DISMISS_CODE_ABORT;

		//
		// Bring up a modal JDialog
		//
		if (winToModal instanceof JFrame) {
			_jDlg = new JDialog((JFrame)winToModal, strDlgTitle);
		} else if (winToModal instanceof JDialog) {
			_jDlg = new JDialog((JDialog)winToModal, strDlgTitle);
		} else {
			//
			// In case of an unexpected arguments, it is safer to cause an error to happen
			//
			KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);
			throw new IllegalArgumentException("Unrecognized parent container: " + winToModal.getClass().getName());
		}

		//
		// Set look and feel
		//
		_jDlg.setModal(true);
		_jDlg.getContentPane().setBackground(Color.black);

		//
		// Clean up and notify a possibly attached observer once the dialog is closed
		//
		_jDlg.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				dismissSelf();
			}
		});
		_jDlg.getContentPane().setLayout(new BoxLayout(_jDlg.getContentPane(), BoxLayout.Y_AXIS));

		// It should be made clear to the end user that his/her input must go through the
		// virtual keyboard
		// To do so we drop a centered, informative label at the top of the dialog's content pane 
		JLabel infoLabel = new JLabel("<html><center>Please use your mouse or touchpad with this virtual keyboard to enter text. Your<br />physical keyboard is intentionally disabled for this part of the process.</center></html>");
		infoLabel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		infoLabel.setHorizontalAlignment(SwingConstants.CENTER);
        infoLabel.setAlignmentX(Component.CENTER_ALIGNMENT);
        infoLabel.setForeground(Color.lightGray);
		_jDlg.getContentPane().add(infoLabel);
		
		//
		// Add components
		//
		_jDlg.getContentPane().add(_tfDisplay);
		if (_tpObserverMsgBoard != null) {
			_jDlg.getContentPane().add(_tpObserverMsgBoard);
			_jDlg.add(Box.createRigidArea(new Dimension(0, NUM_SPACER_HEIGHT)));
		}
		_jDlg.getContentPane().add(this);

		//
		// Set everything in place and pack
		//
		_jDlg.pack();

		//
		// Set size
		//
		// After packing, the calculated size is replaced with the
		// last used dialog size for the current layout
		//
		_jDlg.setSize(dimDlgSizeToUse);

		//
		// Set look and feel
		//
		_jDlg.setResizable(true);

		//
		// Set control on close
		//
		_jDlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		//
		// Center on parent window
		//
		_jDlg.setLocationRelativeTo(winToModal);

		//
		// Randomize the current location of the dialog on precalculated
		// specifications, to avoid multiple instances being shown stuck one
		// on top of the other
		//
		_jDlg.setLocation(randomizeLocation(_jDlg.getLocation()));
		
		//
		// Display
		//
		_jDlg.setVisible(true);
	}

	private JTextField createDisplayArea(int nDisplaySizeInCharsCount) {
	
		JTextField clsJTxtField = new JTextField() {
			private Dimension calcSelfSize(int nWidth) {
				//
				// Get parent's size
				//
				Dimension dimDlgSize = getTopLevelAncestor() != null ? getTopLevelAncestor().getSize() : (_nVKBDLayout == VKBD_LAYOUT_NUMERIC ? DIM_LAST_DLG_SIZE_NUMERIC : DIM_LAST_DLG_SIZE_ALPHANUM_ENG);
				//
				// Display area occupies 3.5 tenths of the dialog's height, excluding the message board
				//
				int nStaticHeight = _tpObserverMsgBoard != null ? (_tpObserverMsgBoard.getPreferredSize().height + NUM_SPACER_HEIGHT) : 0;
				int nDynHeight = (dimDlgSize.height - nStaticHeight);
				// The height is integer-divided into tenths before scaling. For example, a 400 px
				// dialog without a message board gives 400 / 10 * 3.5 = 140 px.
				return new Dimension(nWidth, (int)(((nDynHeight / 10) * 3.5)));
			}
		
			@Override
			public Dimension getMaximumSize() {
				return calcSelfSize(super.getMaximumSize().width);
			}

			@Override
			public Dimension getPreferredSize() {
				return calcSelfSize(super.getPreferredSize().width);
			}

			@Override
			public Dimension getMinimumSize() {
				return calcSelfSize(super.getMinimumSize().width);
			}
		};

		//
		// Set vkbd display properties
		//
		clsJTxtField.setFont(clsJTxtField.getFont().deriveFont(Font.BOLD));
		clsJTxtField.setEditable(false);
		// The text colour follows the shared contrast level. read() loads it from preferences the
		// first time it is needed.
		clsJTxtField.setForeground(ColorUtils.brighter(Color.black, DisplayAreaContrastMgr.read(), DisplayAreaContrastMgr.SCALE_FACTOR));
		clsJTxtField.setBackground(Color.black);
		clsJTxtField.setBorder(BorderFactory.createEmptyBorder());
		// The display starts with one mask char per char of the existing input.
		clsJTxtField.setText(StringUtils.padLeft("", CHAR_MASK, _sbUserInputLocal.length()));

		//
		// Observe the display area component
		//
		new ComponentObserver(clsJTxtField, nDisplaySizeInCharsCount, VKBD_LAYOUT_NUMERIC == _nVKBDLayout);
	
		return clsJTxtField;
	}

	private JTextPane createObserverMsgBoard() {
		//
		// Determine messages board visible rows number
		//
		int nNumRows = 2;

		//
		// Create a styled and non editable text pane
		//
		JTextPane clsJTextPane = new JTextPane() {
			private Dimension calcSelfSize(int nWidth) {
				//
				// Determine the height of a single row
				//
				int nRowHeight = getFontMetrics(getFont()).getHeight();
				// The height is two text rows plus 5 px above and below. For example, a 16 px font
				// height gives 42 px.
				return new Dimension(nWidth, (nRowHeight * nNumRows + 2 * 5));
			}

			@Override
			public Dimension getMaximumSize() {
				return calcSelfSize(super.getMaximumSize().width);
			}

			@Override
			public Dimension getPreferredSize() {
				return calcSelfSize(super.getPreferredSize().width);
			}

			@Override
			public Dimension getMinimumSize() {
				return calcSelfSize(super.getMinimumSize().width);
			}
		};
		clsJTextPane.setEditable(false);
		clsJTextPane.setOpaque(false);
		clsJTextPane.setBorder(BorderFactory.createEmptyBorder());

		//
		// Create a mutual attribute set
		//
		StyledDocument clsStyledDoc = clsJTextPane.getStyledDocument();
		MutableAttributeSet clsMutableAttributeSet = new SimpleAttributeSet();
		StyleConstants.setAlignment(clsMutableAttributeSet, StyleConstants.ALIGN_CENTER);
		StyleConstants.setForeground(clsMutableAttributeSet, Color.red);
		StyleConstants.setBackground(clsMutableAttributeSet, Color.black);
		clsStyledDoc.setParagraphAttributes(0, 0, clsMutableAttributeSet, true);

		return clsJTextPane;
	}

	private Point randomizeLocation(Point pointAnchorlocation) {
	// Before we start processing, validate whether its the first time
	// we're run. In case of it being, we prepopulate the randomizer seed 
	// with the initial given location
	//
	if (NUM_RANDOM_LAST_USED_LOCATION_X == -1 && NUM_RANDOM_LAST_USED_LOCATION_Y == -1) {
		NUM_RANDOM_LAST_USED_LOCATION_X = pointAnchorlocation.x;
		NUM_RANDOM_LAST_USED_LOCATION_Y = pointAnchorlocation.y;
	}

	//
	// Randomize pointAnchorlocation based on NUM_RANDOM_LIMIT_X and NUM_RANDOM_LIMIT_Y,
	// and make sure each new coordinate differs from
	// NUM_RANDOM_LAST_USED_LOCATION_X and NUM_RANDOM_LAST_USED_LOCATION_Y, which hold
	// the result of the last randomization
	// 
	int nNewX = NUM_RANDOM_LAST_USED_LOCATION_X;
	int nNewY = NUM_RANDOM_LAST_USED_LOCATION_Y;
	// Each coordinate is drawn from anchor - 100 to anchor + 99, and redrawn until it differs from
	// the previous result. For example, an anchor x of 500 gives 400..599.
	for (;nNewX == NUM_RANDOM_LAST_USED_LOCATION_X;nNewX = (randomGen.nextInt((NUM_RANDOM_LIMIT_X * 2)) - NUM_RANDOM_LIMIT_X + pointAnchorlocation.x));
	for (;nNewY == NUM_RANDOM_LAST_USED_LOCATION_Y;nNewY = (randomGen.nextInt((NUM_RANDOM_LIMIT_Y * 2)) - NUM_RANDOM_LIMIT_Y + pointAnchorlocation.y));

	//
	// Store randomization results for the next randomization session (should it be required)
	//
	NUM_RANDOM_LAST_USED_LOCATION_X = nNewX;
	NUM_RANDOM_LAST_USED_LOCATION_Y = nNewY;
		
	//
	// Return new pointAnchorlocation
	//
		return new Point(nNewX, nNewY);
	}

	private void layoutVKBD(String[][] arrstrKeys, Dimension dimDlgSize) {


		//
		// Use grid bag-ish method for layout 
		//
		setLayout(new GridBagLayout());

		//
		// Calculate standard key size
		// We assume most used keys in the def are the stads keys.
		// Dynamically, non stadard keys (like: unmask, shift, capslock, 
		// space bar, enter or backspace) would occupy more space on the grid.
		// They might 'span' over (the UI version of) multiple square rects.
		// 
		// For this reason we must consider the regular 'default' size of a
		// standard key to be a square.
		// By dividing the dialog's width by the number of columns of the first row
		// we calculate dimPrefSizeVKey (The most preferrable size for one of the ordinary keys).
		//
		//
		Dimension dimPrefSizeVKey = new Dimension(0, 0);
		Dimension dimBiggestMinSizeVKey = new Dimension(0, 0);
		// The standard key is a square, the dialog width divided by the first row's columns. For
		// example, 450 / 4 = 112 px for the numeric layout.
		dimPrefSizeVKey.width = dimDlgSize.width / arrstrKeys[0].length;
		dimPrefSizeVKey.height = dimPrefSizeVKey.width;

		//
		// Set size for this panel accordingly
		// (helps dialog's pack to work better ...)
		// using the number of columns of the first row and the number of rows
		//
		Dimension dimPrefSizeThis = new Dimension((dimPrefSizeVKey.width * arrstrKeys[0].length), (dimPrefSizeVKey.height * arrstrKeys.length));
		setPreferredSize(dimPrefSizeThis);

		//
		// Store all grid-bagged so far UI components,
		// for setting their minimal size upon completion of vkbd creation
		//
		JComponent[][] arrComponents = new JComponent[arrstrKeys.length][arrstrKeys[0].length];

		//
		// Create the vkbd using the keys def table
		//
		for (int nIndexRow = 0; nIndexRow < arrstrKeys.length; nIndexRow++) {
		//
		// Process row (left to right)
		//
			if (arrstrKeys[nIndexRow] != null) {
				//
				// Populate row with keys
				//
				int nNumCols = arrstrKeys[nIndexRow].length;
				for (int nIndexCol = 0; nIndexCol < nNumCols; nIndexCol++) {
					//
					// VirtualKeys definition must be coherent with the grid layout below,
					// Cells following a key and marked with null are occupied by that key
					// 
					String strCurActionCmd = arrstrKeys[nIndexRow][nIndexCol];
					if (strCurActionCmd != null) {
						//
						// Setup the actual vkbd key
						//
						VirtualKey clsVKey = new VirtualKey(strCurActionCmd, this);
						
						//
						// Setup grid bag constraints
						//
						GridBagConstraints clsGridBagConstraints = new GridBagConstraints();
						clsGridBagConstraints.gridx = nIndexCol;
						clsGridBagConstraints.gridy = nIndexRow;
						clsGridBagConstraints.fill = GridBagConstraints.BOTH;
						// This leaves a 1 px gap between neighbouring keys but none on the outer
						// edges of the grid.
						clsGridBagConstraints.insets = new Insets(	(nIndexRow == 0 ? 0 : 1),
																	(nIndexCol == 0 ? 0 : 1),
																	((nIndexRow + 1) >= arrstrKeys.length ? 0 : 1),
																	((nIndexCol + 1) >= arrstrKeys[nIndexRow].length ? 0 : 1)
						 										);

						//
						// Calculate vkey size via key definition pattern (and not string length defined)
						//
						int nNumOfCellsOnAxisX = calcNumOfCellsToOccupyByVKey(arrstrKeys, nIndexRow, nIndexCol, true);
						int nNumOfCellsOnAxisY = calcNumOfCellsToOccupyByVKey(arrstrKeys, nIndexRow, nIndexCol, false);
						
						//
						// Set horizontal and vertical weights as well as grid size
						// (based on definition pattern)
						//	
						clsGridBagConstraints.gridwidth = nNumOfCellsOnAxisX;
						clsGridBagConstraints.gridheight = nNumOfCellsOnAxisY;
						// The weight is 0.1 per cell, capped at 10 cells. A single cell gets 0.1
						// and the 11-cell space bar gets 1.0.
						clsGridBagConstraints.weightx = 0.1d * (nNumOfCellsOnAxisX > 10 ? 10 : nNumOfCellsOnAxisX);
						clsGridBagConstraints.weighty = 0.1d * (nNumOfCellsOnAxisY > 10 ? 10 : nNumOfCellsOnAxisY);

						//
						// Set preferred size for this UI component
						// (based on definition pattern)
						//
						clsVKey.setPreferredSize(new Dimension((dimPrefSizeVKey.width * nNumOfCellsOnAxisX), (dimPrefSizeVKey.height * nNumOfCellsOnAxisY)));
						
						//
						// register the new vkey in a high level, auxiliary 2d store of all 
						// current grid-bagged components for setting their minimal size upon completion of vkbd creation
						//
						arrComponents[nIndexRow][nIndexCol] = clsVKey;

						//
						// Stadard keys might be used to determine items minimum size
						//
						if(VirtualKey.isStdKey(strCurActionCmd)) {
							//
							// Inspect and if necessary update items universal minimum size
							//
							dimBiggestMinSizeVKey.width = (clsVKey.getMinimumSize().width <= dimBiggestMinSizeVKey.width ? dimBiggestMinSizeVKey.width : clsVKey.getMinimumSize().width);
							dimBiggestMinSizeVKey.height = (clsVKey.getMinimumSize().height <= dimBiggestMinSizeVKey.height ? dimBiggestMinSizeVKey.height : clsVKey.getMinimumSize().height);
						}

						//
						// Add the component according to the gridbags specs set above
						//
						if (strCurActionCmd.equals("Contrast")) {
							// The Contrast cell shows the contrast panel instead of the key. The
							// key is created only to lend its border and its minimum size.
							JPanel pnlContrast = DisplayAreaContrastMgr.createDisplayAreaContrastMgr(this, clsVKey.getBorder());
							pnlContrast.setPreferredSize(pnlContrast.getMinimumSize());
							// The panel replaces the key in the store, so adjustComponentsMinSize
							// sizes the panel that was actually added.
							arrComponents[nIndexRow][nIndexCol] = pnlContrast;
							add(pnlContrast, clsGridBagConstraints);
							clsVKey.removeActionListener(this);
						} else {
							add(clsVKey, clsGridBagConstraints);
						}
					}
				}
			}
		}

		//
		// Adjust the minimum size per each item
		//
		adjustComponentsMinSize(arrComponents, arrstrKeys, dimBiggestMinSizeVKey);
		
		//
		// Set overall border
		//
		setBorder(BORDER_COMPOUND);
	}

	private void adjustComponentsMinSize(JComponent[][] arrComponents, String[][] arrstrKeys, Dimension dimBiggestMinSizeVKey) {
	//
	// Walk over components, set minimum width and height of all standard keys to be 
	// of demensions 'dimBiggestMinSizeVKey', and set any other optional component
	// to occupy its minimum size according to how many consequent cells it occupies
	//
	int nNumCellsOccupiedH = 0,
		nNumCellsOccupiedV = 0;
	JComponent jcompCur = null;

	for (int nIndexRow = 0; nIndexRow < arrComponents.length; nIndexRow++) {
		for (int nIndexCol = 0; nIndexCol < arrComponents[nIndexRow].length; nIndexCol++) {
			jcompCur = arrComponents[nIndexRow][nIndexCol];
			if (jcompCur != null) {
			//
			// A component was set in the cell, adjust its size
			//
				//
				// Number of cells occupied horizontally
				//
				nNumCellsOccupiedH = VirtualKey.isStdKey(arrstrKeys[nIndexRow][nIndexCol]) ? 1 : calcNumOfCellsToOccupyByVKey(arrstrKeys, nIndexRow, nIndexCol, true);

				//
				// Number of cells occupied vertically
				//
				nNumCellsOccupiedV = VirtualKey.isStdKey(arrstrKeys[nIndexRow][nIndexCol]) ? 1: calcNumOfCellsToOccupyByVKey(arrstrKeys, nIndexRow, nIndexCol, false);

				//
				// Set the overall key size according to how many cells it occupies
				//
				jcompCur.setMinimumSize(new Dimension((dimBiggestMinSizeVKey.width * nNumCellsOccupiedH), (dimBiggestMinSizeVKey.height * nNumCellsOccupiedV)));
			}
		}
	}
	}

	private int calcNumOfCellsToOccupyByVKey(String[][] arrstr, int nVKeyBeginIndexY, int nVKeyBeginIndexX, boolean bHorizontalMode) {
	//
	// Validate arguments
	//
	if (arrstr != null && arrstr.length > nVKeyBeginIndexY && arrstr[nVKeyBeginIndexY] != null) {
		//
		// Standard keys and the contrast control occupy a single cell
		//
		if (VirtualKey.isStdKey(arrstr[nVKeyBeginIndexY][nVKeyBeginIndexX]) || arrstr[nVKeyBeginIndexY][nVKeyBeginIndexX].equals("Contrast")) {
			return 1;
		}

		//
		// Determine how many cells must be occupied by current key
		//
		int nNumAvailableCellsToUse = 1;
		if (bHorizontalMode) {
			//
			// Move right from the initiator cell
			//
			for (int i = (nVKeyBeginIndexX + 1); i < arrstr[nVKeyBeginIndexY].length && arrstr[nVKeyBeginIndexY][i] == null; i++, nNumAvailableCellsToUse++);
			return nNumAvailableCellsToUse;
		} else {
			//
			// Move down from the initiator cell
			//
			int nIndexY = nVKeyBeginIndexY + 1;
			boolean bKeepRunning = true;
			// A key spans down while the cell below it is null. A null there is counted only if
			// the nearest key to its left in that row is a standard key or Contrast, meaning the
			// row is not a continuation of a wider key. In the numeric table, "Enter" at row 2
			// column 3 has a null below with "Contrast" to its left, so it spans 2 rows.
			for (;bKeepRunning && arrstr.length > nIndexY && arrstr[nIndexY].length > nVKeyBeginIndexX && arrstr[nIndexY][nVKeyBeginIndexX] == null;) {
				//
				// Look to the left side of the initiator cell's column,
				// for the nearest cell that contains a key
				//
				for (int i = nVKeyBeginIndexX - 1; i >= 0; i--) {
					String strCurCellContent = arrstr[nIndexY][i];
					if (strCurCellContent != null) {
						//
						// validate that current cell's content is a common key
						//
						bKeepRunning = VirtualKey.isStdKey(strCurCellContent) || strCurCellContent.equals("Contrast") ? true : false; 
						break;
					}
				}

				if (bKeepRunning) {
					//
					// Move on to next row
					//
					nIndexY++;
					nNumAvailableCellsToUse++;
				}
			}

			return nNumAvailableCellsToUse;
		}
	}
	// An invalid row index or a null row yields a span of 0.
	return 0;
	}

	private void dismissSelf() {
	//
	// Self clean up once the dialog is closed
	//
		//
		// Stop receiving keyboard events, the physical keyboard
		// is no longer suppressed
		//
		KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);

		//
		// Save display area contrast settings, should any were changed
		//
		DisplayAreaContrastMgr.write();
	
		//
		// Remember the dialog size per layout type
		//
		switch(_nVKBDLayout) {
			case VKBD_LAYOUT_NUMERIC:
				//
				// Save last used dlg size
				//
				DIM_LAST_DLG_SIZE_NUMERIC = _jDlg.getSize();
				break;
			case VKBD_LAYOUT_ALPHANUM_ENGLISH:
			default:
				//
				// Save last used dlg size
				//
				DIM_LAST_DLG_SIZE_ALPHANUM_ENG = _jDlg.getSize();
				break;
		}
	
		//
		// Do all other stuff in a dedicated thread,
		// other than the caller's and the observer's
		//
		final VirtualKBD THIS = this;
		// The observer's onClose and hookOnClose run on this daemon thread, not on the event
		// dispatch thread. They may still be running after the constructor has returned to the
		// caller.
		Thread thread = new Thread(VirtualKBD.this.getClass().getName() + ".dismissSelf") {
			public void run() {
				//
				// Notify vkbd attached observer
				//
				if (_VKBDObserver != null) {
					_VKBDObserver.onClose(THIS);
				}
			
				//
				// Apply onClose hook, usually to be overriden by sub classes
				//
				hookOnClose();
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public int getDismissCode() {
		return _nDismissCode;
	}

	public void actionPerformed(ActionEvent clsActionEvent) {
	//
	// Event dispatcher
	//
		//
		// Based on the specified action command, process the user's input
		//
		String strActionCmd = clsActionEvent.getActionCommand();
		
		if (strActionCmd.equals("Enter")) {
		//
		// User hit enter
		//
			//
			// Update the external output buffer assigned against this vkeyboard
			// and reuse any existing old buffer
			//
			_sbUserInOutput.setLength(0);
			_sbUserInOutput.append(_sbUserInputLocal);

			//
			// Mark the input as submitted
			//
			_nDismissCode = DISMISS_CODE_SUBMIT;

			//
			// Dismiss dialog
			//
			_jDlg.setVisible(false);
			_jDlg.dispose();

			// The dispose fires windowClosed, which runs dismissSelf.
			return;
		} else if (strActionCmd.equals("Shift") || strActionCmd.equals("C/Lock")) {
		//
		// Got a modifier
		//
			//
			// Toggle modifiers and shifts
			//
			VirtualKey clsVKey  = (VirtualKey)clsActionEvent.getSource();
			if (strActionCmd.equals("Shift")) {
				_bModifierShiftIsSet = !_bModifierShiftIsSet;
				clsVKey.updateModifierLaF(_bModifierShiftIsSet);
			} else {
				_bModifierCapslockIsSet = !_bModifierCapslockIsSet;
				clsVKey.updateModifierLaF(_bModifierCapslockIsSet);
			}
					
			//
			// Select only VirtualKeys
			//
			int len = getComponentCount();
			for (int i = 0; i < len; i++) {
				if (getComponent(i) instanceof VirtualKey) {
					VirtualKey clsVKeyCur = (VirtualKey)getComponent(i);
					clsVKeyCur.modifierChanged(_bModifierShiftIsSet, _bModifierCapslockIsSet);
				}
			}
			return;
		}

		//
		// Store user input only if it is not 'Unmask' action command, and if all other requirements 
		// are met (as validated in the next if statement)
		//
		boolean bNotifyVKBDObserver = _VKBDObserver != null;
		// Unmask changes no input. The refresh then finds the length unchanged and reveals all
		// input.
		if (strActionCmd.equals("Unmask")) {
			//
			// skip observer as Unmask is not counted as legal input
			//
			bNotifyVKBDObserver = false;
		} else if (strActionCmd.equals("Space Bar")) {
			//
			// Add a space
			//
			_sbUserInputLocal.append(' ');
		} else if (strActionCmd.equals("<HTML>Back<BR>space</HTML>")) {
			//
			// Delete a char
			//
			if (_sbUserInputLocal.length() > 0) {
				_sbUserInputLocal.deleteCharAt(_sbUserInputLocal.length() - 1);
			}
		} else {
			//
			// Append text
			//
			_sbUserInputLocal.append(strActionCmd);
		}

		//
		// Deactivate shift (if it was active) automatically right after
		// one time use of it
		//
		if (_bModifierShiftIsSet && clsActionEvent.getSource() instanceof VirtualKey) {
			//
			// Check if current selection is actually a VirtualKey,
			// Standard keys should be also verified.
			//
			if (VirtualKey.isStdKey(strActionCmd)) {
				//
				// Release 'shift' by clicking it
				//

				//
				// Select only VirtualKeys
				//
				int len = getComponentCount();
				for (int i = 0; i < len; i++) {
					// Clicking the Shift key re-enters actionPerformed with "Shift". That toggles
					// the flag off and refreshes every key, so Shift acts for exactly one standard
					// key.
					if (getComponent(i) instanceof VirtualKey) {
						VirtualKey clsVKeyCur = (VirtualKey)getComponent(i);
						if (clsVKeyCur.getActionCommand().equals("Shift")) {
							//
							// Modifier changed state and must notify itself and its siblings accordingly
							//
							clsVKeyCur.doClick();
							break;
						}
					}
				}
			}
		}
	
		//
		// Propagate change
		//
		if (bNotifyVKBDObserver) {
			_VKBDObserver.observe(this);
		}

		//
		// Repaint masked display area
		//
		SwingUtilities.invokeLater(this);
	}

	public void run() {
	//
	// Refresh the masked display area according to the current user input
	//	
		//
		// Stop a timer, if one is already running
		//
		if (_clsTimer != null) {
			//
			// Stop current timer (which takes
			// care of unmasking the user input
			//
			_clsTimer.cancel();
			_clsTimer.purge();
		}

		//
		// Validate parameters
		//
		if (_tfDisplay == null) {
			return;
		}

		//
		// When input was added, only the last entered char is shown
		// unmasked for a while; when the input length is unchanged,
		// all input is shown unmasked for a while
		// 
		// Read current masked data length in the display
		//
		int nCurDisplayedMaskedTextLen = _tfDisplay.getText() != null ? _tfDisplay.getText().length() : 0;
		// Every text written to the display (masked or revealed) has exactly as many chars as the
		// input had when it was written. The display length therefore acts as the previous input
		// length. A longer display means a char was deleted, so the shorter mask is shown at once
		// with no reveal.
		if (nCurDisplayedMaskedTextLen > _sbUserInputLocal.length()) {
			//
			// Handle masked display area size reduction
			//
			_tfDisplay.setText(StringUtils.padLeft("", CHAR_MASK, _sbUserInputLocal.length()));
			return;
		}
	
		//
		// Create a masked text, based on user's input
		//
		final String strMasked = StringUtils.padLeft("", CHAR_MASK, _sbUserInputLocal.length());

		//
		// Generate an unmasked string
		//
		String strUNMasked = null;
		// When the length is unchanged (for example after Unmask), the whole input is revealed.
		// Empty input has nothing to reveal.
		if (nCurDisplayedMaskedTextLen == _sbUserInputLocal.length()) {
			//
			// Input length unchanged, show all input
			//
			if (nCurDisplayedMaskedTextLen == 0) {
				return;
			} else {
				strUNMasked = _sbUserInputLocal.toString();
			}
		} else {

			//
			// Replace single char, user is inputing data
			//
			strUNMasked = StringUtils.padLeft("", CHAR_MASK, _sbUserInputLocal.length() - 1) + _sbUserInputLocal.substring(_sbUserInputLocal.length() - 1);
		}
		final String strUNMaskedAsFinalVar = strUNMasked;
		// Only the new-input delay is configurable. A full reveal always lasts
		// UNMASK_DELAY_ALLINPUT_DEF (1000 ms).
		int nUnmaskDelayMillisec = nCurDisplayedMaskedTextLen == _sbUserInputLocal.length() ?  VirtualKBD.UNMASK_DELAY_ALLINPUT_DEF : VirtualKBD.UNMASK_DELAY_NEWINPUT_CFG;

		//
		// Find out if we should actually perform some timed actions at all
		//
		if (nUnmaskDelayMillisec == 0) {
			//
			// Apply masked only
			//
			_tfDisplay.setText(strMasked);
		} else {
			//
			// Setup a timer task to unmask the data
			//
			TimerTask clsTimerTaskUnmask = new TimerTask() {
				public void run() {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							_tfDisplay.setText(strUNMaskedAsFinalVar);
						}
					});
				}
			};

			//
			// Setup a timer task to mask the data again
			//
			TimerTask clsTimerTaskMask = new TimerTask() {
				public void run() {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							_tfDisplay.setText(strMasked);
						}
					});
				}
			};

			//
			// Unmask immediately and mask again after nUnmaskDelayMillisec milliseconds
			//
			_clsTimer = new Timer("Unmasking and displaying user's input", true);
			// The mask is scheduled first but runs last. The reveal runs at once and the mask
			// follows nUnmaskDelayMillisec later, e.g. 1000 ms.
			_clsTimer.schedule(clsTimerTaskMask, nUnmaskDelayMillisec);
			_clsTimer.schedule(clsTimerTaskUnmask, 0);
		}
	}

	/**
	 * This returns the uncommitted input, so an observer can validate text while it is being
	 * typed, before Enter copies it out.
	 */
	public String getCurrentUserInput() {
	//
	// Do not use _sbUserInOutput at this stage,
	// as this may be called from outside to validate
	// some _vKBDs' input as it is being inputed
	//
		return _sbUserInputLocal.toString();
	}

	/**
	 * This is a reference comparison: only the very buffer passed to the constructor matches, not
	 * one with equal content.
	 */
	public boolean isOriginalInOutput(StringBuffer sbInQuestion) {
	//
	// Checks whether the given buffer is the very output buffer
	// used by this instance
	//
		return _sbUserInOutput == sbInQuestion;
	}

	/**
	 * This is called on the background thread started by dismissSelf, after the observer's
	 * onClose.
	 */
	public void hookOnClose() {	
	//
	// Should be implemented by using classes for adding their onclose
	// operations for the vkbd instance
	//
		
	}

	public boolean dispatchKeyEvent(KeyEvent e) {
	//
	// Consumes all physical keyboard events
	//
		if (e.getKeyCode() == KeyEvent.VK_ESCAPE) {
		//
		// We received an esc key, dismiss the dialog, leaving the
		// aborted dismiss code
		//		
			//
			// Dismiss dialog
			//
			_jDlg.setVisible(false);
			_jDlg.dispose();
		}

		return true;
	}

	/**
	 * This may be called from any thread. Text pane updates are made on the event dispatch thread,
	 * directly or through invokeLater.
	 */
	public void postOnMsgBoard(String strMsg, Color colorFG) {
		//
		// Operations done on the text pane may only
		// occur on the awt thread
		//
		if (_tpObserverMsgBoard == null) {
			return;
		}

		//
		// Create style
		//
		final MutableAttributeSet clsMutableAttributeSet = new SimpleAttributeSet();
		StyleConstants.setForeground(clsMutableAttributeSet, colorFG);

		//
		// Post message
		//
		if (SwingUtilities.isEventDispatchThread()) {
			// Passing false merges the new colour into the existing paragraph attributes, so the
			// centre alignment set at creation is kept.
			_tpObserverMsgBoard.getStyledDocument().setParagraphAttributes(0, 0, clsMutableAttributeSet, false);
			_tpObserverMsgBoard.setText(strMsg);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					_tpObserverMsgBoard.getStyledDocument().setParagraphAttributes(0, 0, clsMutableAttributeSet, false);
					_tpObserverMsgBoard.setText(strMsg);
				}
			});
		}
	}

	@Override
	protected void paintComponent(Graphics clsGraphics) {
	//
	// Paint this panel with a gradient color bg
	//
		GradientUtils.paintComponentBGVerticaly(clsGraphics, this, Color.black, VirtualKey.COLOR_STD_BG_WHEN_MODIFIER_INACTIVE_TO);
	}

	public static void main(String[] argv) {
		StringBuffer sb = new StringBuffer(100);


		JFrame jframe = new JFrame("TEST 2 ...");
		jframe.getContentPane().setLayout(new BoxLayout(jframe.getContentPane(), BoxLayout.Y_AXIS));
		jframe.getContentPane().add(new JLabel("A label ..."));
		final JTextField clsJTextField = new JTextField(10);
		jframe.getContentPane().add(clsJTextField);

		final VirtualKBDObserver vkbdo = new VirtualKBDObserver() {
			static final String strA = "|-----------------------------------------------------------------------------|";
			static final String strB = "strB";
			boolean b = false;
			public void observe(VirtualKBD vkbd) {
				vkbd.postOnMsgBoard((b ? strA: strB), b ? Color.red : Color.green);
				b = !b;
			}
			public void onClose(VirtualKBD vkbd) {
			}
		};

		DisplayAreaContrastMgr._clsImageIconContrast = new ImageIcon("/home/jdoe/tmp/contrast.png");

		//
		// Test the vkeyboard layouts, with and without an observer
		//
		JButton clsBtn = new JButton("VKBD launcher");
		clsBtn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Each constructor blocks until its dialog is closed, so these four keyboards open
				// one after another. They all share sb, so a later dialog starts from what an
				// earlier one submitted.
				new VirtualKBD("AlphaNumericEnglish", jframe, "VKBD tests launcher - WITH observer", 12, vkbdo, null, null, null, sb);
				new VirtualKBD("Numeric", jframe, "VKBD tests launcher - WITH observer", 12, vkbdo, null, null, null, sb);
				new VirtualKBD("AlphaNumericEnglish", jframe, "VKBD tests launcher - withOUT observer", 12, null, null, null, null, sb);
				new VirtualKBD("Numeric", jframe, "VKBD tests launcher - withOUT observer", 12, null, null, null, null, sb);
				clsJTextField.setText(sb.toString());
			}
		});
		jframe.getContentPane().add(clsBtn);
	
		jframe.pack();
		jframe.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		Dimension dimScreenSize = Toolkit.getDefaultToolkit().getScreenSize();
		int x = (dimScreenSize.width / 2) - (jframe.getPreferredSize().width / 2);
		int y = (dimScreenSize.height / 2) - (jframe.getPreferredSize().height / 2);
		jframe.setLocation(x,y);
		jframe.setVisible(true);
	}

	@SuppressWarnings("serial")
	private class VirtualKBDKeysFocusObserver implements MouseListener {

		VirtualKBDKeysFocusObserver() {
		//
		// Register a mouse listener to perform painting on member virtual keys
		// whenever user hovers (or focuses on...) keys with shift or capslock as their
		// action commands 
		//
			//
			// Listen only to modifiers
			// Select only VirtualKeys
			//
			int len = getComponentCount();
			for (int i = 0; i < len; i++) {
				if (getComponent(i) instanceof VirtualKey) {
					VirtualKey clsVKey = (VirtualKey)getComponent(i);
					if (clsVKey.getActionCommand().equals("Shift") || clsVKey.getActionCommand().equals("C/Lock")) {
						//
						// Register self
						//
						clsVKey.addMouseListener(this);
					}	
				}
			}
		}

		private void processFocusEvent(String strModifierActionCmd, final boolean bFocusStatus) {
		//
		// Processing focus (or hover ...) upon modifiers
		//

		// Determine modifiers
		final boolean bModifierShiftIsSet = strModifierActionCmd.equals("Shift") ? 
		(bFocusStatus ? !_bModifierShiftIsSet : _bModifierShiftIsSet) : 
		_bModifierShiftIsSet;

		final boolean bModifierCapslockIsSet = strModifierActionCmd.equals("C/Lock") ? 
		(bFocusStatus ? !_bModifierCapslockIsSet : _bModifierCapslockIsSet) : 
		_bModifierCapslockIsSet;

			Runnable clsRunnableForThread = new Runnable() {
				public void run() {
					//
					// Let the implied modifier manage the virtual adjustment of the keyboard to it
					//
						
					//
					// Select only VirtualKeys
					//
					int len = getComponentCount();
					for (int i = 0; i < len; i++) {
						if (getComponent(i) instanceof VirtualKey) {
							VirtualKey clsVKeyCur = (VirtualKey)getComponent(i);
							clsVKeyCur.modifierChanged(bModifierShiftIsSet, bModifierCapslockIsSet);
						}
					}
				}
		};

		Thread clsThread = new Thread(clsRunnableForThread, "Hover thread");
		clsThread.setDaemon(true);
		clsThread.start();
		}

		public void mouseEntered(MouseEvent e) {
			if (e.getSource() instanceof VirtualKey) {
				processFocusEvent(((VirtualKey)e.getSource()).getActionCommand(), true);
			}
		}

		public void mouseExited(MouseEvent e) {
			if (e.getSource() instanceof VirtualKey) {
				processFocusEvent(((VirtualKey)e.getSource()).getActionCommand(), false);
			}
		}

		public void mouseClicked(MouseEvent e) {}
		public void mousePressed(MouseEvent e) {}
		public void mouseReleased(MouseEvent e) {}
	}

	/**
	 * Contrast state is held statically, so every keyboard instance shares one level. -1 means not
	 * yet loaded.
	 */
	@SuppressWarnings("serial")
	private static class DisplayAreaContrastMgr {
	//
	// Responsible for the visual contrast adjustment of the
	// vkbd display area and for tracking this data and its resource persistency
	//
		//
		// Contrast scale factor
		//
		public final static double SCALE_FACTOR = 0.7f;

		//
		// Important resources
		//
		private static PreferencesManager _PrefMgr;
		private static BrandingManager _BrandingMgr;

		//
		// Contrast settings
		//
		private final static int CONTRAST_LEVEL_BOUNDARY_MIN = 0;
		private final static int CONTRAST_LEVEL_BOUNDARY_MAX = 20;
		private final static int CONTRAST_LEVEL_DEFAULT = 10;
		private static int _nCurContrastLevel;
		
		//
		// Static contrast image
		//
		private static ImageIcon _clsImageIconContrast;

		static {
			_nCurContrastLevel = -1;
		}

		private static int read() {
		//
		// Read persisted contrast level data
		// Handle contrast persistency out of the global preferences file,
		// using the preloaded preferences resource in DisplayAreaContrastMgr._PrefMgr
		//
			//
			// Validate contrast is within the hard limit, if to be used in the current session! 
			//
			_nCurContrastLevel = (_nCurContrastLevel >= CONTRAST_LEVEL_BOUNDARY_MIN && _nCurContrastLevel <= CONTRAST_LEVEL_BOUNDARY_MAX ? _nCurContrastLevel : -1);

			//
			// Check if current contraast is set fo this session
			//
			if (_nCurContrastLevel != -1) {
				return _nCurContrastLevel;
			}

			//
			// Prevalidate data structures to be used
			//
			if (_PrefMgr == null) {
				// With no preferences manager, the default is used for the session and nothing is
				// persisted.
				_nCurContrastLevel = CONTRAST_LEVEL_DEFAULT;
				return _nCurContrastLevel;
			}

			//
			// Read persisted per-user preferences resourcefile, if possible to find previously
			// persisted contrast data
			//
			Integer integerDisplayAreaContrastLevel = (Integer)_PrefMgr.getPreferences().getProperty("vkbd_display_area_contrast_level");
			if (integerDisplayAreaContrastLevel == null) {
				//
				// Setup default value and persist immediately
				//
				_nCurContrastLevel = CONTRAST_LEVEL_DEFAULT;
				write();
				return _nCurContrastLevel;
			} else {
				_nCurContrastLevel = integerDisplayAreaContrastLevel.intValue();
				return _nCurContrastLevel;
			}
		}

		private static boolean write() {
		// Write persisted contrast level data

		//
		// Prevalidate data structures to be used
		//
		if (_PrefMgr == null) {
			return false;
		}

		//
		// Check if branding manager is set in limited write mode,
		// if so do not continue ...
		//
		boolean limitedSaveMode = _BrandingMgr != null ? Boolean.valueOf(_BrandingMgr.getProperty("LimitedWriteMode", "false")).booleanValue() : false;

		//
		// Write now
		//
		try {
			if (!limitedSaveMode) {
				//
				// Set preferences in memory image
				//
				Preferences preferences = _PrefMgr.getPreferences();
				preferences.setProperty("vkbd_display_area_contrast_level", _nCurContrastLevel);
				//
				// Persit preferences to disk
				//
				_PrefMgr.save();
			}
			return true;
		} catch (Throwable clsThrowable) {
		}


		return false;
		}

		private static JPanel createDisplayAreaContrastMgr(final VirtualKBD clsVKBD, Border clsBorder) {
			//
			// Define tooltip
			//
			String strTooltip = "Adjust Keyboard Contrast";

			//
			// Create a spinner and set its apearence
			//
			SpinnerNumberModel clsSpinnerNumberModel = new SpinnerNumberModel(read(), CONTRAST_LEVEL_BOUNDARY_MIN, CONTRAST_LEVEL_BOUNDARY_MAX, 1);
			JSpinner clsJSpinner = new JSpinner(clsSpinnerNumberModel);
			clsJSpinner.setEditor(new JLabel());
			clsJSpinner.setOpaque(false);
			clsJSpinner.setBorder(BorderFactory.createEmptyBorder());
			clsJSpinner.setToolTipText(strTooltip);

			//
			// Create a text field showing the spinner's value
			//
			clsJSpinner.getEditor().setOpaque(false);
			final JTextField clsJTxtFldAsJSpinnerEditor = new JTextField(2);
			clsJTxtFldAsJSpinnerEditor.setOpaque(false);
			clsJTxtFldAsJSpinnerEditor.setFont(VirtualKey.FONT_FOR_STD_KEYS);
			clsJTxtFldAsJSpinnerEditor.setPreferredSize(clsJTxtFldAsJSpinnerEditor.getMinimumSize());
			clsJTxtFldAsJSpinnerEditor.setText(Integer.toString(read()));
			clsJTxtFldAsJSpinnerEditor.setEditable(false);
			clsJTxtFldAsJSpinnerEditor.setForeground(Color.white);
			clsJTxtFldAsJSpinnerEditor.setBorder(BorderFactory.createEmptyBorder());
			clsJTxtFldAsJSpinnerEditor.setToolTipText(strTooltip);

			//
			// Create panel to contain BorderLayout in order to pad the spinner with some left alignment
			//
			JPanel clsJPnlInner = new JPanel(new BorderLayout());
			clsJPnlInner.setOpaque(false);
			clsJPnlInner.add(new JLabel(" "), BorderLayout.WEST);
			clsJPnlInner.add(clsJTxtFldAsJSpinnerEditor, BorderLayout.CENTER);
			clsJPnlInner.add(clsJSpinner, BorderLayout.EAST);

			//
			// Setup labels and assign the contrast icon image
			//
			JLabel clsJLbl = _clsImageIconContrast != null ? new JLabel(_clsImageIconContrast, JLabel.RIGHT) : new JLabel("Contrast", JLabel.RIGHT);
			clsJLbl.setOpaque(false);
			clsJLbl.setForeground(Color.white);
			clsJLbl.setToolTipText(strTooltip);

			//
			// Create panel to populate the spinner and a label with, in order to show the spinner
			// as if it.. well .. 'floats' on the right edge of the panel _ BorderLayout again
			//
			final JPanel clsJPnlOuter = new JPanel(new BorderLayout()) {
				@Override
				protected void paintComponent(Graphics clsGraphics) {
					//
					// paint inner bg with gradient color
					//
					GradientUtils.paintComponentBGVerticaly(clsGraphics, this, VirtualKey.COLOR_UNMASK_BG_FROM, VirtualKey.COLOR_UNMASK_BG_TO);
				}
			};
			clsJPnlOuter.setBorder(clsBorder);
			clsJPnlOuter.add(clsJLbl, BorderLayout.CENTER);
			clsJPnlOuter.add(clsJPnlInner, BorderLayout.EAST);

			//
			// Register change listener on the spinner
			//
			final Runnable clsRunnableApplyContrast = new Runnable() {
				public void run() {
					// The foreground is black brightened by level times SCALE_FACTOR. The same
					// formula is used when the display is created.
					clsVKBD._tfDisplay.setForeground(ColorUtils.brighter(Color.black, _nCurContrastLevel, SCALE_FACTOR));
					clsJTxtFldAsJSpinnerEditor.setText(Integer.toString(read()));
				}
			};
			ChangeListener clsChangeListener = new ChangeListener() {
				public void stateChanged(ChangeEvent e) {
					//
					// Set spinner immediate value as the new active contrast level
					//
					DisplayAreaContrastMgr._nCurContrastLevel = (Integer)((JSpinner)e.getSource()).getValue();
					
					//
					// Repaint display area component with the new adjusted fg color
					//
					SwingUtilities.invokeLater(clsRunnableApplyContrast);
				}
			};
			clsJSpinner.addChangeListener(clsChangeListener);

			return clsJPnlOuter;
		}
	}
}
