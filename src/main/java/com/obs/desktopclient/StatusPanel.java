/*
 * Swing panel that shows a titled status area: a message, a credentials panel, a hidden
 * confirmation panel, a hidden red warning area and a row of two buttons. Every visible text is
 * made by BrandingConfig.format from keys in a decoded string table, filled with the title, the
 * subtitle and, for progress updates, the progress value. The formatted result becomes the titled
 * border. Data, status, summary, path and hint are plain fields that callers set and read. Several
 * branches depend on FlagStore, and showing the panel starts the credentials panel's worker.
 */
package com.obs.desktopclient;

import com.alvotec.AppLog;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class StatusPanel extends JPanel {
	byte[] data;
	String status;
	String title;
	String summary;
	int progress;
	Window owner;
	private ProxySettings callback;
	String path;
    JPanel detailPanel;
	ImageIcon icon;
	CredentialsPanel expandPanel;
    ConfirmationPanel errorPanel;

	private String actionLabel;

	AccountStore store;

	/**
	 * Uses the fixed template key strings[6]; updateProgress shows how the border text is built
	 * from it.
	 */
	public void setProgress(int progress) {
		String action = strings[6];
		updateProgress(progress, action);
	}

	ConfigModel model;
	String hint;
    JButton primaryButton;
    JButton secondaryButton;
    LicenseStore selectionHandler;
    String subtitle;
    BrandingConfig bundle;
    DataChannel settings;
    final private int mode;
    static AppLog logger;
    private static final String[] strings;
    
    // Decode the string table.
    static {
        // Sixteen slots are filled across two decoding blocks. Both blocks append through the same
        // counter i, so the second block's entries follow the first block's.
        String[] ss = new String[16];
        int i = 0;
        // The registry is created during class initialisation, so getRegistry returns a four-slot
        // array, initially all null, before any instance exists.
        setRegistry(new MessageCodeException[4]);
        
        String s = "";
        int l = s.length();
        char c = 9;
        int i2 = -1;
        // The first chunk's length is preset in c, and each later chunk's length is the character
        // just before it. Each character is XORed with a mask chosen by index modulo 7, combined
        // with this block's key.
        for (;;) {
            int i3 = ++i2;
            char[] chars = s.substring(i3, i3 + c).toCharArray();
            char[] chars2 = chars;
            int i4 = chars.length;
            int i5 = 0;
            int i1 = 115;
            while (i4 > i5) {
                char[] chars1 = chars2;
                int i6 = i5;
                char c1 = chars1[i6];
                int i7 = i1;
                int i8 = i5;
                int i9 = (i8 % 7);
                int mask;
                switch (i9) {
                case 0:
                    mask = '!';
                    break;
                case 1:
                    mask = ':';
                    break;
                case 2:
                    mask = 'B';
                    break;
                case 3:
                    mask = 'w';
                    break;
                case 4:
                    mask = '|';
                    break;
                case 5:
                    mask = 'N';
                    break;
                default:
                    mask = 'i';
                }
                int i10 = (mask ^ i7);
                chars1[i6] = (char) (c1 ^ i10);
                i5 = (i5 + 1);
                i1 = i7;
            }
            ss[i++] = new String(chars2).intern();
            i2 = i3 + c;
            if (i2 >= l) {
                break;
            }
            c = s.charAt(i2);
        }
        
        s = "";
        l = s.length();
        c = 24;
        i2 = -1;
        // Same masks as the first block but with a different key; results keep being appended at
        // index i.
        for (;;) {
            int i3 = ++i2;
            char[] chars = s.substring(i3, i3 + c).toCharArray();
            char[] chars2 = chars;
            int i4 = chars.length;
            int i5 = 0;
            int i1 = 100;
            while (i4 > i5) {
                char[] chars1 = chars2;
                int i6 = i5;
                char c1 = chars1[i6];
                int i7 = i1;
                int i8 = i5;
                int i9 = (i8 % 7);
                int mask;
                switch (i9) {
                case 0:
                    mask = '!';
                    break;
                case 1:
                    mask = ':';
                    break;
                case 2:
                    mask = 'B';
                    break;
                case 3:
                    mask = 'w';
                    break;
                case 4:
                    mask = '|';
                    break;
                case 5:
                    mask = 'N';
                    break;
                default:
                    mask = 'i';
                }
                int i10 = (mask ^ i7);
                chars1[i6] = (char) (c1 ^ i10);
                i5 = (i5 + 1);
                i1 = i7;
            }
            ss[i++] = new String(chars2).intern();
            i2 = i3 + c;
            if (i2 >= l) {
                break;
            }
            c = s.charAt(i2);
        }
        
        strings = ss;
        // The logger is created after the string table so that both exist before any instance is
        // built.
        logger = new AppLog(StatusPanel.class.getName());
    }
    
    private static MessageCodeException[] registry;
    
	/**
	 * Builds the whole component tree once. bundle must be non-null because it supplies the icon
	 * resource and every formatted text.
	 */
	public StatusPanel(Window owner, ConfigModel model,
			LicenseStore selectionHandler, AccountStore store,  BrandingConfig bundle, String title,
			String subtitle, DataChannel settings, int mode) {
		super(new BorderLayout());
		
		actionLabel = strings[1];
		this.owner = owner;
		this.mode = mode;
		
		// The flag is read once at the start; at the end of the constructor it decides whether the
		// MessageCodeException codes are replaced.
		boolean flag = FlagStore.isEnabled();
		this.model = model;
		this.selectionHandler = selectionHandler;
		this.subtitle = subtitle;
		this.title = title;
		this.bundle = bundle;
		this.settings = settings;
		this.store = store;

		this.icon = new ImageIcon(this.bundle.getResource(strings[14]));

		// Raw map from decoded placeholder names to values; the third name is mapped to an empty
		// string.
		Map params = new HashMap();
		
		params.put(strings[0], title);
		params.put(strings[4], this.subtitle);
		params.put(strings[8], "");
		
		// The initial border title is formatted from the same parameters as the message below.
		setBorder(BorderFactory.createTitledBorder(this.bundle.format(strings[10], params)));
		FormPanel formPanel = new FormPanel();
		
		formPanel.setHorizontalGap(8);
		formPanel.setVerticalGap(8);
		
		TextLabel textLabel = new TextLabel();
		String messageKey = strings[7];
		String message = this.bundle.format(messageKey, params);
		
		textLabel.setText(message);
		formPanel.addFullWidthComponent(textLabel);
		// Both sub-panels receive this panel so they can reach its state and buttons. The
		// confirmation panel starts hidden.
		this.expandPanel = new CredentialsPanel(this);
		formPanel.addFullWidthComponent(this.expandPanel);
		this.errorPanel = new ConfirmationPanel(this);
		this.errorPanel.setVisible(false);
		formPanel.addFullWidthComponent(this.errorPanel);
        // Padded container for the red warning text; it stays hidden until something else makes it
        // visible.
        this.detailPanel = new JPanel(new BorderLayout());
        this.detailPanel.setBorder(BorderFactory.createEmptyBorder(8, 24, 24, 24));
		JPanel messagePanel = this.detailPanel;
		
		messagePanel.setVisible(false);

		JTextArea textarea = new JTextArea();

		textarea.setWrapStyleWord(true);
		textarea.setLineWrap(true);
		textarea.setEditable(false);
		textarea.setFont(new JLabel().getFont());
		textarea.setOpaque(false);
		String warningKey = strings[5];
		// Formatted with a null map, so this template receives no substitutions.
		String warning = this.bundle.format(warningKey, (Map) null);
		
		textarea.setText(warning);
		textarea.setForeground(Color.red);
        
		messagePanel.add(textarea);
		
		formPanel.addFullWidthComponent(messagePanel);
		String formPosition = strings[13];
		
		// The layout position is a BorderLayout constraint taken from the string table; the button
		// row uses another one below.
		add(formPanel, formPosition);
		JPanel jpanel;
		
		jpanel = new JPanel();
		
		String buttonsPosition = strings[2];
		
		add(jpanel, buttonsPosition);
		this.primaryButton = new JButton(strings[11]);
		// This initial listener is replaced by whatever setPrimaryAction installs later.
		PrimaryActionListener primaryListener = new PrimaryActionListener(this);
		this.primaryButton.addActionListener(primaryListener);
		jpanel.add(this.primaryButton);
		JPanel spacer = new JPanel();
        spacer.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 80));
		jpanel.add(spacer);
		this.secondaryButton = new JButton(strings[9]);
		// The secondary button starts disabled; its text can later be changed through
		// setActionLabel.
		this.secondaryButton.setEnabled(false);
		SecondaryActionListener secondaryListener = new SecondaryActionListener(this);
		this.secondaryButton.addActionListener(secondaryListener);
		jpanel.add(this.secondaryButton);
		
        // When the flag read at the start was off, the shared codes are replaced with a fresh
        // two-slot array. setPrimaryAction later checks that these codes are non-null.
        if (!flag)
            MessageCodeException.setCodes(new String[2]);
	}

	/**
	 * When FlagStore.isSet is true, the Swing visibility is left unchanged but the credentials
	 * worker is still started. Otherwise the visibility is applied, and the worker starts only
	 * when showing. For example, setVisible(false) without the flag hides the panel and starts
	 * nothing.
	 */
	@Override
	public void setVisible(boolean visible) {
	    boolean flag = FlagStore.isSet();
	    if (!flag)
	        super.setVisible(visible);
	    if (flag || visible)
		    this.expandPanel.startWorker();
	}
	
	/**
	 * The button shows getActionLabel rather than the raw argument, so the stored label can be
	 * overridden while the credentials panel is visible.
	 */
	public void setActionLabel(String actionLabel) {
		this.actionLabel = actionLabel;
		this.secondaryButton.setText(getActionLabel());
	}
	
	public byte[] getData() {
		return this.data;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * Without the FlagStore flag, a visible credentials panel makes this return strings[9], the
	 * secondary button's construction text. Otherwise it returns the stored label, initially
	 * strings[1].
	 */
	final String getActionLabel() {
		if (!FlagStore.isSet()) {
		    if (this.expandPanel.isVisible())
		        return strings[9];
		}
		return this.actionLabel;
	}

	public void setPrimaryText(String text1) {
		this.primaryButton.setText(text1);
	}

	/**
	 * With the flag on, every listener currently on the primary button is removed and then the
	 * given one is added, so the button carries exactly that action.
	 */
	public void setPrimaryAction(ActionListener action) {
		ActionListener[] actions = this.primaryButton.getActionListeners();
		boolean flag = FlagStore.isEnabled();
		int i = 0;
		while (true) {
			if (i < actions.length) {
				this.primaryButton.removeActionListener(actions[i]);
				i++;
				// Without the flag only the first listener is removed and none is added.
				if (!flag)
					break;
				continue;
			}
			this.primaryButton.addActionListener(action);
			break;
		}
        // When codes are present, the stored flag is set to the inverse of the value read at the
        // start of this call.
        if (MessageCodeException.getCodes() != null)
		    FlagStore.set(!flag);
	}
	
	public String getStatus() {
		return this.status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public ProxySettings getCallback() {
		return this.callback;
	}

	public void setCallback(ProxySettings callback) {
		this.callback = callback;
	}

	public String getSummary() {
		return this.summary;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getHint() {
		return this.hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	/**
	 * Queues a PackRunnable for this panel onto the Swing event dispatch thread instead of running
	 * it on the caller's thread.
	 */
	final void refreshLater() {
		PackRunnable runnable = new PackRunnable(this);
		
		SwingUtilities.invokeLater(runnable);
	}

	/**
	 * Stores the progress and formats the given template with the title, subtitle and progress as
	 * a decimal string; for example, 42 becomes "42". Each call installs a new titled border with
	 * the result.
	 */
	final void updateProgress(int progress, String action) {
		this.progress = progress;
		Map params = new HashMap();
		
		params.put(strings[12], this.title);
		params.put(strings[15], this.subtitle);
		params.put(strings[3], String.valueOf(progress));
		
		String result = this.bundle.format(action, params);
		
		setBorder(BorderFactory.createTitledBorder(result));
	}

    /**
     * Static, so one array is shared by all instances; the static initialiser installs a four-slot
     * array.
     */
    public static void setRegistry(MessageCodeException[] registry) {
        StatusPanel.registry = registry;
    }

    public static MessageCodeException[] getRegistry() {
        return registry;
    }

}
