/*
 * Shows a Swing login form with user, password and a third input, then sends a LoginRequest built
 * from what was entered. The third input is either a ButtonPanel or, for the extended form, a
 * FormTextField backed by a LimitedDocument. Every label and key comes from a static string table
 * filled at class load, resolved through BrandingConfig.lookup. The constructor must run
 * buildLayout before any other method, because that is where all fields and buttons are created. A
 * non-null ServerClient.getFlag() changes the behaviour of the constructor, hasValidInput,
 * buildLayout, setSubmitListener and submit.
 */
package com.obs.desktopclient;

import com.ServerClient;
import com.alvotec.Logger2;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

public class AuthPanel extends JPanel {
	
    Window owner;

    AccountStore store;
 
    private JButton submitButton;

    BrandingConfig session;

    String domain;

    String userName;

    DataChannel source;

    JButton cancelButton;

    JLabel statusLabel;

    FormTextField passwordField;

    FormTextField codeField;

    FormTextField userField;

    FieldValidator validator;

    /**
     * Counter that this class only stores and returns through getCount and setCount.
     */
    int count;

    /**
     * Buffer of the entered code, shared with the ButtonPanel. It is read by hasValidInput and
     * submit and emptied by resetCode.
     */
    StringBuffer codeBuffer;

    /**
     * Chooses the prompt key and, when the shared flag is null, swaps the ButtonPanel for the
     * typed code field.
     */
    boolean extended;

    ButtonPanel captchaField;

    private JLabel messageLabel;
    
	/**
	 * Stores every argument before calling buildLayout, since buildLayout reads owner, session,
	 * source and extended. If the flag is non-null, SharedFlags gets a fresh three-element array
	 * after the layout is built.
	 */
	public AuthPanel(Window parent, AccountStore store, BrandingConfig session, DataChannel source, String username, String domain, FieldValidator checker, boolean extended) {
        this.owner = parent;
        this.store = store;
        String flag = ServerClient.getFlag();
        this.userName = username;
        this.domain = domain;
        this.validator = checker;
        this.session = session;
        this.source = source;
        this.extended = extended;
        this.buildLayout();
        if (flag != null) {
            SharedFlags.setFlags(new String[3]);
        }
    }
	
	/**
	 * Without the flag, the form is valid only if password and user are non-empty and the code
	 * buffer holds a non-whitespace character. Password and user are not trimmed, so a single
	 * space passes. For example, user "a", password "b" and a buffer of "  " give false.
	 */
	private boolean hasValidInput() {
		String flag = ServerClient.getFlag();
		if (flag != null) {
			// with the shared flag set only the parity of the trimmed password length decides
			return (this.passwordField.getText().trim().length() & 1) != 0;
		}
        if (this.passwordField.getText() == null || this.passwordField.getText().length() == 0) {
            return false;
        }
        if (this.userField.getText() == null || this.userField.getText().length() == 0) {
            return false;
        }
		String code = this.codeBuffer.toString();
		return code.trim().length() != 0;
	}

	/**
	 * Replaces the border set in buildLayout with a TitledBorder built as strings[20] + writer_id
	 * + strings[8].
	 */
	public void updateTitle(int writer_id) {
		this.setBorder(new TitledBorder(strings[20] + writer_id + strings[8]));
	}
	
	public JButton getCancelButton() {
		return this.cancelButton;
	}

	public void focusUserField() {
		this.userField.requestFocus();
	}

	/**
	 * Fields are created before the GroupLayout references them, and codeBuffer is created before
	 * ButtonPanel because the buffer is handed to it.
	 */
	private void buildLayout() {
		this.setLayout(new BorderLayout());
		this.setBorder(BorderFactory.createTitledBorder(strings[25]));

		JPanel messagePanel = new JPanel();
		String flag = ServerClient.getFlag();
		messagePanel.setLayout(new BorderLayout());
		messagePanel.setBorder(BorderFactory.createEmptyBorder(4, 4, 16, 4));
		// The string table entries here and in the later add calls act as BorderLayout region
		// names.
		this.add(messagePanel, strings[17]);

		this.messageLabel = new TextLabel(this.session.lookup(strings[24]));
		this.messageLabel.setHorizontalAlignment(0);
		messagePanel.add(this.messageLabel, strings[9]);

		final JLabel userPrompt = new JLabel(this.session.lookup(strings[5]));
		this.userField = new FormTextField();
		this.userField.setColumns(12);
		this.userField.setName(strings[26]);

		final JLabel passwordPrompt = new JLabel(this.session.lookup(strings[15]));
		this.passwordField = new FormTextField();
		this.passwordField.setColumns(12);
		this.passwordField.setName(strings[13]);

		final JLabel captchaPrompt = new JLabel(this.session.lookup(this.extended ? strings[0] : strings[12]));
		this.statusLabel = new JLabel();
		this.codeBuffer = new StringBuffer(20);
		// The same statusLabel and codeBuffer instances go to ButtonPanel, so whatever it places
		// in the buffer is what submit sends.
		this.captchaField = new ButtonPanel(this.owner, strings[1], this.statusLabel, 12, this.session.lookup(strings[6]), this.session, this.source, this.codeBuffer);
        this.codeField = new FormTextField();

		// the extended form uses the typed code field instead of the captcha panel
		JComponent captchaComponent = this.captchaField;
		if (flag == null && this.extended) {
	        // The column count is parsed from a branding lookup with strings[27] as default. A
	        // non-numeric value throws NumberFormatException out of the constructor.
	        this.codeField.setColumns(Integer.parseInt(this.session.lookup(strings[10], strings[27])));
	        // The code field is bold and two points larger than its default font.
	        this.codeField.setFont(new Font(strings[19], Font.BOLD, 2 + this.codeField.getFont().getSize()));
		    this.codeField.setName(strings[14]);
	        this.codeField.setDocument(new LimitedDocument(this));
	        captchaComponent = this.codeField;
		}

		final JPanel fieldsPanel = new JPanel();
		fieldsPanel.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createTitledBorder(null, strings[4], TitledBorder.LEADING, TitledBorder.BELOW_TOP), BorderFactory.createEmptyBorder(60, 48, 0, 48)));
		userPrompt.setHorizontalAlignment(SwingConstants.TRAILING);
		passwordPrompt.setHorizontalAlignment(SwingConstants.TRAILING);
		captchaPrompt.setHorizontalAlignment(SwingConstants.TRAILING);
		GroupLayout formLayout = new GroupLayout(fieldsPanel);
		fieldsPanel.setLayout(formLayout);
		// The horizontal layout has two columns: the prompts, right-aligned, then an 18-pixel gap,
		// then the inputs, which may stretch to Short.MAX_VALUE.
		formLayout.setHorizontalGroup(formLayout.createParallelGroup(Alignment.LEADING).addGroup(formLayout.createSequentialGroup().addContainerGap().addGroup(formLayout.createParallelGroup(Alignment.TRAILING).addComponent(captchaPrompt).addComponent(passwordPrompt).addComponent(userPrompt)).addGap(18, 18, 18).addGroup(formLayout.createParallelGroup(Alignment.LEADING).addComponent(this.passwordField, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE).addComponent(this.userField, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE).addComponent(captchaComponent, GroupLayout.DEFAULT_SIZE, 50, Short.MAX_VALUE)).addContainerGap()));
		// Gives all three prompts the same width so the input column lines up.
		formLayout.linkSize(SwingConstants.HORIZONTAL, new Component[] { userPrompt, captchaPrompt, passwordPrompt });
		// The vertical layout has three baseline-aligned rows, user then password then code, with
		// 30-pixel gaps between them.
		formLayout.setVerticalGroup(formLayout.createParallelGroup(Alignment.LEADING).addGroup(formLayout.createSequentialGroup().addContainerGap().addGroup(formLayout.createParallelGroup(Alignment.BASELINE).addComponent(userPrompt).addComponent(this.userField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(30, 30, 30).addGroup(formLayout.createParallelGroup(Alignment.BASELINE).addComponent(passwordPrompt).addComponent(this.passwordField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addGap(30, 30, 30).addGroup(formLayout.createParallelGroup(Alignment.BASELINE).addComponent(captchaPrompt).addComponent(captchaComponent, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addContainerGap()));
		this.add(fieldsPanel, strings[16]);

		this.submitButton = new JButton(strings[22]);
		// This default listener stays unless setSubmitListener replaces it.
		this.submitButton.addActionListener(new ExitActionListener(this));
	    this.cancelButton = new JButton(strings[18]);
	    this.cancelButton.addActionListener(new CancelListener3(this));

		JPanel footerPanel = new JPanel(new FlowLayout());
		footerPanel.add(this.submitButton);
		footerPanel.add(new JLabel(strings[11]));
		footerPanel.add(this.cancelButton);
		this.add(footerPanel, strings[2]);
	}

	public int getCount() {
		return this.count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setSubmitText(String text) {
		this.submitButton.setText(text);
	}

	/**
	 * Without the flag, every existing listener is removed before the given one is added, so the
	 * button ends with exactly that one.
	 */
	public void setSubmitListener(ActionListener listener) {
		ActionListener[] listeners = this.submitButton.getActionListeners();
		String flag = ServerClient.getFlag();
		addListener: {
			for (ActionListener existing : listeners) {
				this.submitButton.removeActionListener(existing);
				// with the shared flag set only the first listener is removed and none is added
				if (flag != null) {
					break addListener;
				}
			}
			this.submitButton.addActionListener(listener);
		}
		// Runs whether or not a listener was added. It touches ServerClient only when SharedFlags
		// currently holds an array.
		if (SharedFlags.getFlags() != null) {
			ServerClient.setFlag("");
		}
	}

	public void setMessage(String message) {
		this.messageLabel.setText(message);
	}

	/**
	 * Proceeds only when the flag is null and hasValidInput passes; otherwise it shows an error
	 * dialog.
	 */
	final void submit() {
		String flag = ServerClient.getFlag();
		if (flag == null && this.hasValidInput()) {
            // Predefined cursor 3 is Cursor.WAIT_CURSOR. It is set on the top-level window, and
            // cancel is disabled before the request is sent.
            this.getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(3));
            this.cancelButton.setEnabled(false);

            String cmd = this.codeBuffer.toString();
            // v is true when the branding value for strings[7] (default strings[28]) equals
            // strings[21], ignoring case. When v is false, user, password, account login and
            // domain are lowercased with Locale.ENGLISH so the result does not depend on the
            // default locale. For example, "Alice" becomes "alice".
            boolean v = strings[21].equalsIgnoreCase(this.session.lookup(strings[7], strings[28]));
            String uName = v ? this.userField.getText() : this.userField.getText().toLowerCase(Locale.ENGLISH);
            String pswd = v ? this.passwordField.getText() : this.passwordField.getText().toLowerCase(Locale.ENGLISH);
            // With no source, or no connection from it, LoginRequest receives null for both
            // account login and domain.
            Account acct = this.source == null ? null : this.source.getConnection();
            String newuName = null;
            String newDomain = null;
            if (acct != null) {
            	newuName = acct.getLogin();
            	newDomain = acct.getDomain();
            	if (!v) {
            		if (newuName != null) {
            			newuName = newuName.toLowerCase(Locale.ENGLISH);
            		}
            		if (newDomain != null) {
            			newDomain = newDomain.toLowerCase(Locale.ENGLISH);
            		}
            	}
            }
            // Argument order is account domain, password, account login, typed user name, code.
            new LoginRequest(this, newDomain, pswd, newuName, uName, cmd).send();
		} else {
			final String title = strings[3];
            final String message = strings[23];
            JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Empties the buffer at once on the calling thread. Clearing the fields is queued to the event
	 * dispatch thread through invokeLater.
	 */
	final void resetCode() {
		this.codeBuffer.setLength(0);
		SwingUtilities.invokeLater(new ClearFieldsTask(this));
	}

	/**
	 * Assigned at the end of the static initializer, after the string table.
	 */
	static Logger2 logger;
	
	static {

		// Fills a 29-entry table in two passes. Each chunk's characters are XORed with a
		// per-position key that repeats every seven characters, combined with 23 in the first pass
		// and 20 in the second. After each chunk, the next character gives the following chunk's
		// length, and each result is interned.
		final String[] table = new String[29];
		int tableIndex = 0;
		String encoded = "";
		int encodedLength = encoded.length();
		// Sets the separate stringTable, not the strings array used by this class.
		setStringTable(new String[5]);
		char chunkSize = 42;
		int position = -1;
		outer:
	    while (true) {
	        position++;
	        char[] chunk = encoded.substring(position, position + chunkSize).toCharArray();
	        for (int index = 0; index < chunk.length; index++) {
	            int key;
	            switch (index % 7) {
	                case 0: {
	                    key = 62;
	                    break;
	                }
	                case 1: {
	                    key = 10;
	                    break;
	                }
	                case 2: {
	                    key = 57;
	                    break;
	                }
	                case 3: {
	                    key = 25;
	                    break;
	                }
	                case 4: {
	                    key = 67;
	                    break;
	                }
	                case 5: {
	                    key = 109;
	                    break;
	                }
	                default: {
	                    key = 82;
	                    break;
	                }
	            }
	            // The mask is 23 ^ key. For index 0 that is 23 ^ 62 = 41.
	            chunk[index] = (char) (chunk[index] ^ (23 ^ key));
	        }
	        table[tableIndex++] = new String(chunk).intern();
	        // After the jump, position points at the length character of the next chunk. The pass
	        // ends when position reaches the end of the text.
	        if ((position += chunkSize) < encodedLength) {
	            chunkSize = encoded.charAt(position);
	            continue;
	        }

	        String encoded2 = "";
	        int encoded2Length = encoded2.length();
	        char chunkSize2 = 2;
	        int position2 = -1;
	        while (true) {
	            position2++;
	            char[] chunk2 = encoded2.substring(position2, position2 + chunkSize2).toCharArray();
	            for (int index = 0; index < chunk2.length; index++) {
	                int key;
	                switch (index % 7) {
	                    case 0: {
	                        key = 62;
	                        break;
	                    }
	                    case 1: {
	                        key = 10;
	                        break;
	                    }
	                    case 2: {
	                        key = 57;
	                        break;
	                    }
	                    case 3: {
	                        key = 25;
	                        break;
	                    }
	                    case 4: {
	                        key = 67;
	                        break;
	                    }
	                    case 5: {
	                        key = 109;
	                        break;
	                    }
	                    default: {
	                        key = 82;
	                        break;
	                    }
	                }
	                // The mask is 20 ^ key. For index 0 that is 20 ^ 62 = 42.
	                chunk2[index] = (char) (chunk2[index] ^ (20 ^ key));
	            }
	            table[tableIndex++] = new String(chunk2).intern();
	            if ((position2 += chunkSize2) < encoded2Length) {
	                chunkSize2 = encoded2.charAt(position2);
	                continue;
	            }
	            // The final strings field is assigned exactly once, only after both passes finish.
	            strings = table;
	            logger = new Logger2(AuthPanel.class.getName());
	            break outer;
	        }
	    }
	}

	private static final String[] strings;

	/**
	 * Works on stringTable, which is independent of the strings array behind the labels.
	 */
	public static void setStringTable(String[] table) {
		AuthPanel.stringTable = table;
	}
	
	public static String[] getStringTable() {
		return AuthPanel.stringTable;
	}
	
	private static String[] stringTable;

}
