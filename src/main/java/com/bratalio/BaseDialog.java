/*
 * Base Swing dialog that builds a BorderLayout content pane holding an optional message panel, an
 * optional body component and a button panel, with buttons placed through a LayoutHelper. Every
 * constructor calls initialize, which creates the layout helper and the button panel, so any add
 * or button method depends on it having run. A static boolean flag, set to true when the class
 * loads, steers several branches: how a missing title falls back, how borders combine, and how
 * labeled components are built. addStyledMessage can flip that flag. The constraint strings for
 * content-pane placement come from a static table that the static initializer fills.
 */
package com.bratalio;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.border.Border;

public class BaseDialog extends JDialog implements ActionListener {
	
	/**
	 * Shared by every instance. The static initializer sets it to true and addStyledMessage may
	 * invert it, so a change alters the branches taken by all later calls on any dialog.
	 */
	private static boolean headless;

	private MessagePanel messagePanel;
	private JPanel buttonPanel;
	private LayoutHelper layoutHelper;
	/**
	 * Kept so removeBodyComponent can take out the component that setBodyComponent added.
	 */
	private Component bodyComponent = null;
	/**
	 * Resource source handed to each MessagePanel that addStyledMessage creates.
	 */
	private ResourceSource prefs;

	/**
	 * Filled once by the static initializer. Entries 0, 1, 2 and 4 are the content-pane
	 * constraints for the body, the button panel, the message panel and added content panels, and
	 * entry 3 is passed to each MessagePanel.
	 */
	private static final String[] strings;

	public void actionPerformed(ActionEvent event) {
		// Empty; subclasses may override
	}
    
    /**
     * The empty panel reserves space through its preferred size, so createSpacer(10, 0) gives a
     * 10-pixel-wide gap in layouts that honour preferred sizes.
     */
    protected JPanel createSpacer(int pixelWidth, int pixelHeight) {
        JPanel d = new JPanel();
        d.setPreferredSize(new Dimension(pixelWidth,pixelHeight));
        return d;
    }
    
    /**
     * The three helpers all route into addStyledMessage, which shows only its first argument. In
     * addMessageWithHeader the header is therefore what appears, and the detail text in
     * addMessageWithDetail is passed on but not read.
     */
    protected void addMessage(String message) {
        addStyledMessage(message, null, null);
    }
    
    protected void addMessageWithDetail(String message, String detailText) {
        addStyledMessage(message, null, detailText);
    }
    
    protected void addMessageWithHeader(String header, String message) {
        addStyledMessage(header, message, null);
    }
    
    /**
     * Each call creates a fresh panel fixed at 300 by 48 pixels, shows the message and places the
     * panel under the message constraint. It also replaces the messagePanel field, so setMessage
     * then targets the newest panel; icon and detail are not read.
     */
    protected void addStyledMessage(String message, String icon, String detail) {
        messagePanel = new MessagePanel(prefs, null, strings[3]);
        messagePanel.setMinimumSize(new Dimension(300, 48));
        // Captured before the panel is added, so any toggle below is based on the flag's value at
        // entry.
        boolean headlessFlag = isHeadless();
        messagePanel.setPreferredSize(new Dimension(300, 48));
        messagePanel.showMessage(message);
        getContentPane().add(messagePanel, strings[2]);
        // When SharedState holds no values the flag stays as it was. Otherwise it is inverted, so
        // a flag that was true at entry is false on return.
        if (SharedState.getValues() == null) {
            return;
        }
        setHeadless(!headlessFlag);
    }
    
    protected void addLabel(String title) {
        addLabeledComponent(title, null);
    }
    
    protected void addComponent(JComponent panel) {
        addLabeledComponent(null, panel);
    }
    
    /**
     * Builds a centred FlowLayout title bar and puts it in a GridBagLayout wrapper beside a
     * horizontal separator. The wrapper goes to the button panel as a trailing entry, not to the
     * content pane.
     */
    protected void addLabeledComponent(String title, JComponent panel) {
        JPanel titleBar = new JPanel();
        titleBar.setLayout(new FlowLayout());
        boolean notHeadless = isNotHeadless();
        titleBar.setAlignmentY(0.5f);
        titleBar.setAlignmentX(0.5f);
    
        // The component is added only while the static flag is set; with the flag clear only the
        // title label appears. Its font is switched to bold first, so the component needs a font
        // at this point.
        if (! notHeadless) {
        if (panel != null) {
        	panel.setFont(panel.getFont().deriveFont(Font.BOLD));
            titleBar.add(panel);
        }
        }

        if (title != null) {
        	JLabel titleLabel = new JLabel(title);
        	titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
        	titleBar.add(titleLabel);
        }
        
        // The title bar sits in the first column, spanning three rows with no horizontal weight,
        // so it keeps its own width while the separator column takes the extra space.
        JPanel wrapper = new JPanel();
        GridBagLayout margin = new GridBagLayout();
        wrapper.setLayout(margin);
        
        GridBagConstraints marginConstraints = new GridBagConstraints();
        marginConstraints.weightx = .0;
        marginConstraints.weighty = 1;
        marginConstraints.anchor = GridBagConstraints.SOUTHWEST;
        marginConstraints.fill = GridBagConstraints.BOTH;
        marginConstraints.gridwidth = 1;
        marginConstraints.gridheight = 3;

        wrapper.add(titleBar, marginConstraints);
        

        // The three remaining cells each end their row. With glue above and below at weight 1 and
        // the separator at weight 0, the separator sits vertically centred beside the title.
        marginConstraints.weightx = 1;
        marginConstraints.weighty = 1;
        marginConstraints.gridwidth = GridBagConstraints.REMAINDER;
        marginConstraints.gridheight = 1;

    	JSeparator separator = new JSeparator();
    	
        // glue above and below the separator
		wrapper.add(Box.createGlue(), marginConstraints);

        marginConstraints.weighty=0;
        
        wrapper.add(separator, marginConstraints);
        marginConstraints.weighty = 1;

		wrapper.add(Box.createGlue(), marginConstraints);

        addButtonTrailingInPanel(wrapper);
        
        // With the flag clear, a new three-element array is installed in SharedState.
        if (notHeadless) {
            SharedState.setValues(new String[3]);
        }
    }
    
    /**
     * Adds the given panel to the content pane of this dialog.
     * <p>
     * The panel gets an empty border and is wrapped into a non-opaque container,
     * using the given constraints to position it there.
     * 
     * @param panel the panel to add
     * @param constraints optional constraints lifted onto the added panel
     */
    protected void addPanelToContent(JPanel panel, Object constraints) {
        // The non-opaque wrapper lets the content pane's background show around the panel. The
        // panel gets a 4-pixel empty border on every side, which replaces any border it had.
        JPanel containerPanel = new JPanel();
        containerPanel.setOpaque(false);
        containerPanel.setLayout(new BorderLayout());
        containerPanel.add(panel, constraints);
        panel.setBorder(BorderFactory.createEmptyBorder(4,4,4,4));
        getContentPane().add(containerPanel, strings[4]);
    }
    
    /**
     * The null check applies only while the static flag is set. With the flag clear the message
     * goes straight to messagePanel, so addStyledMessage must have run first.
     */
    protected void setMessage(String message) {
    	if (isHeadless()) {
        //
        // If there is no message panel, do nothing
        //
        if (messagePanel == null) {
            return;
        }
    	}
        messagePanel.showMessage(message);
    }
    
    protected void addButtonTrailing(Component button) {
        addButtonTrailingInPanel(button);
    }
    
    /**
     * The body goes under content-pane constraint 0. A second call overwrites the field, so
     * removeBodyComponent then removes only the latest body.
     */
    protected void setBodyComponent(JComponent bodyComponent) {
        this.bodyComponent = bodyComponent;

        boolean notHeadless = isNotHeadless();
        //
        // Set empty border, combined with any existing one
        //
    	Border bodyBorder = BorderFactory.createEmptyBorder(12, 6, 6, 6);
        // The 12-pixel top and 6-pixel side and bottom insets sit outside any existing border.
        // With the flag clear the compound form is used even when no border exists, and
        // CompoundBorder accepts a null inner border.
        if (notHeadless || bodyComponent.getBorder() != null) {
            bodyComponent.setBorder(BorderFactory.createCompoundBorder(
                    bodyBorder, bodyComponent.getBorder()));
        } else {
            bodyComponent.setBorder(bodyBorder);
        }
        //
        // Add to the content pane of this dialog
        //
        getContentPane().add(bodyComponent, strings[0]);
    }
    
    protected void removeBodyComponent() {
    	// Both branches remove from the content pane, because JDialog.remove forwards any
    	// component other than the root pane there. The null guard exists only in the flag-set
    	// branch.
    	if (isHeadless()) {
        if (bodyComponent == null) {
            return;
        }
        getContentPane().remove(bodyComponent);
    	} else {
        remove(bodyComponent);
    	}
    }
    
    /**
     * These four methods need initialize to have created layoutHelper and buttonPanel. The
     * placement rules for leading, trailing and indexed buttons live in LayoutHelper.
     */
    protected void addButton(Component b) {
        layoutHelper.addButton(b, buttonPanel);
    }
    
    protected void addButtonLeading(Component button) {
        layoutHelper.addLeadingButton(button, buttonPanel);
        
    }
    
    protected void addButtonTrailingInPanel(Component button) {
        layoutHelper.addTrailingButton(button, buttonPanel);
    }
    
    protected void addButtonAt(Component button, int pos) {
        layoutHelper.insertButton(button, buttonPanel, pos);
    }
    
    /**
     * Closes the dialog when Escape is pressed.
     */
    @Override
    protected JRootPane createRootPane() {
        // JDialog's constructor calls this during super(...), before this class's fields are
        // assigned, so it must not touch prefs or the panels. WHEN_IN_FOCUSED_WINDOW makes Escape
        // work wherever focus lies inside the dialog.
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
     
        JRootPane rp = new JRootPane();
        rp.registerKeyboardAction(new CloseAction(this), stroke,
        JComponent.WHEN_IN_FOCUSED_WINDOW
                );
        return rp;
    }

    /**
     * Hiding keeps the dialog's native resources so it can be shown again; closeDialog disposes of
     * them instead.
     */
    protected void hideDialog() {
        setVisible(false);
    }
    
    public LayoutHelper getLayoutHelper() {
		return layoutHelper;
    }
    
    protected void closeDialog() {
        dispose();
    }
    
    private void initialize(String windowTitle) {
        setTitle(windowTitle);
        
        // All later additions go into this BorderLayout pane, keyed by entries of the constraint
        // table.
        JPanel contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
        setContentPane(contentPanel);
        
        // Created before the button panel, because that panel's layout manager comes from it.
        layoutHelper = new LayoutHelper();
        
        //
        // Create the button panel
        //
        buttonPanel = new JPanel();
        buttonPanel.setLayout(layoutHelper.createLayout());
        // Gives 12 pixels above, 6 below, 6 on the right and none on the left.
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 6, 6));
        contentPanel.add(buttonPanel, strings[1]);

        //
        // Configure dialog's default behavior
        //
        setResizable(true);
        
        // The window's close button does nothing by itself, which leaves closing to
        // WindowCloseListener; ResizeListener receives size changes.
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowCloseListener(this));
        addComponentListener(new ResizeListener(this));
    }
    
    public BaseDialog(Window window,
            final String windowTitle,
            final ResourceSource resourceSource,
            final boolean modal) throws HeadlessException {
        // A modal value of true maps to the default modality type and false to modeless.
        super(window, modal ? Dialog.DEFAULT_MODALITY_TYPE : Dialog.ModalityType.MODELESS);
        boolean notHeadless = isNotHeadless();
        prefs = resourceSource;
        // When the flag is set and no title is given, the owner's title is reused if the owner is
        // a Dialog or Frame, and the title is empty otherwise. For example, a null title under a
        // Frame titled "Editor" gives "Editor".
        if (notHeadless || windowTitle != null) {
            initialize(windowTitle);
        } else {
            initialize(window instanceof Dialog ? ((Dialog) window).getTitle()
                                        : window instanceof Frame ? ((Frame) window).getTitle() : ""
                );
        }
    }

    public BaseDialog(
            final Dialog dialog,
            final String windowTitle,
            final ResourceSource resourceSource,
            final boolean modal)
            throws HeadlessException {
        super(dialog, modal);
        boolean notHeadless = isNotHeadless();
        prefs = resourceSource;
        // Follows the same rule as the Window constructor: a null title while the flag is set
        // falls back to the owner dialog's title.
        initialize(notHeadless || windowTitle != null ? windowTitle : dialog.getTitle());
    }
    
    public BaseDialog(
            final Frame frame,
            final String windowTitle,
            final ResourceSource resourceSource,
            final boolean modal)
            throws HeadlessException {
        super(frame, modal);
        boolean headlessFlag = isHeadless();
        prefs = resourceSource;
        // Follows the same fallback, using the owner frame's title.
        initialize(!headlessFlag || windowTitle != null ? windowTitle : frame.getTitle());
    }

	/**
	 * Static, so setting it changes later behaviour of every dialog, not only the caller's.
	 */
	public static void setHeadless(boolean headless) {
		BaseDialog.headless = headless;
	}

	public static boolean isHeadless() {
		return headless;
	}

	/**
	 * Returns its argument unchanged, so isNotHeadless rethrows the very exception it caught.
	 */
	private static HeadlessException passThrough(
			HeadlessException headlessException) {
		return headlessException;
	}

	public static boolean isNotHeadless() {
		try {
			return !isHeadless();
		} catch (HeadlessException e) {
			throw passThrough(e);
		}
	}

    // Decodes the XOR-encoded string table; each chunk length after the first
    // is stored in the character preceding the chunk.
    static {
        // Five slots, filled in order by the two loops below, with the first loop's chunks taking
        // the lower indexes.
        String[] sa = new String[5];
        int si=0;
        // Sets the flag before any dialog can be constructed, so new dialogs start in the flag-set
        // branches.
        setHeadless(true);

        String code = "";
        int sl=code.length();
        // The first chunk is 6 characters long. ss starts at -1 so the increment at the top lands
        // on index 0 for the first chunk and skips the length character for later ones.
        int mc=6;
        int ss=-1;

        while (true) {
            ss++;
            char[] ca = code.substring(ss, ss + mc).toCharArray();
            for (int m=0;m<ca.length;m++) {
                int mask;
                // The mask cycles through seven values by position within the chunk and is
                // combined with 52 before the XOR, so equal characters at different positions map
                // differently.
                switch (m % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 2;
                        break;
                }
                ca[m] = (char) (ca[m] ^ (52 ^ mask));
            }
            sa[si++] = new String(ca).intern();

            // Moves past the chunk. If text remains, the character there gives the next chunk's
            // length; otherwise the loop ends.
            if ((ss += mc) < sl) {
                mc = code.charAt(ss);
            } else {
                break;
            }
        }

        // A second pass with the same layout, continuing at the next free slot in sa.
        String code2 = "";
        int sl2=code2.length();
        int mc2=6;
        int ss2=-1;

        while (true) {
            ss2++;
            char[] ca2 = code2.substring(ss2, ss2 + mc2).toCharArray();
            for (int m2=0;m2<ca2.length;m2++) {
                int mask;
                switch (m2 % 7) {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 82;
                        break;
                    case 2:
                        mask = 40;
                        break;
                    case 3:
                        mask = 122;
                        break;
                    case 4:
                        mask = 102;
                        break;
                    case 5:
                        mask = 27;
                        break;
                    default:
                        mask = 2;
                        break;
                }
                // Uses the same mask cycle, here combined with 81.
                ca2[m2] = (char) (ca2[m2] ^ (81 ^ mask));
            }
            sa[si++] = new String(ca2).intern();

            if ((ss2 += mc2) < sl2) {
                mc2 = code2.charAt(ss2);
            } else {
                break;
            }
        }

        // The table is published only after both passes have filled it.
        strings=sa;
	}
}
