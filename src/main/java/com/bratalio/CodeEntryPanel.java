package com.bratalio;

import com.belriza.LogWrapper;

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

public class CodeEntryPanel extends SectionPanel
{
	private StatusChecker inputRow;

	
	private StringBuffer inputBuffer;
	private JLabel resultLabel;
	private LicenseManager validator;
	JLabel codeLabel;
	private JPanel innerPanel;
	private CountdownLabel hintLabel;
	CodeListener listener;
	private static LogWrapper log;
	private String url;
	
    private static final String[] strings;

    // decode the packed string table
    static
    {
        String[] r = new String[16];
        int j = 0;
        String s = "";
        int n = "".length();
        int partLength = '\t';
        int i = -1;
        while (true)
        {
            i++;
            char[] chars = s.substring(i, i + partLength).toCharArray();
            for (int i2 = 0; i2 < chars.length; i2++)
            {
                int mask;
                switch (i2 % 7)
                {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 46;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 124;
                        break;
                    case 5:
                        mask = 90;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[i2] = (char) (chars[i2] ^ (55 ^ mask));
            }
            r[j++] = new String(chars).intern();
            if ((i += partLength) >= n)
            {
                break;
            }
            partLength = s.charAt(i);
        }
        s = "";
        n = "".length();
        partLength = '\u0003';
        i = -1;
        while (true)
        {
            i++;
            char[] chars = s.substring(i, i + partLength).toCharArray();
            for (int i2 = 0; i2 < chars.length; i2++)
            {
                int mask;
                switch (i2 % 7)
                {
                    case 0:
                        mask = 77;
                        break;
                    case 1:
                        mask = 12;
                        break;
                    case 2:
                        mask = 46;
                        break;
                    case 3:
                        mask = 80;
                        break;
                    case 4:
                        mask = 124;
                        break;
                    case 5:
                        mask = 90;
                        break;
                    default:
                        mask = 83;
                        break;
                }
                chars[i2] = (char) (chars[i2] ^ (47 ^ mask));
            }
            r[j++] = new String(chars).intern();
            if ((i += partLength) >= n)
            {
                break;
            }
            partLength = s.charAt(i);
        }
        strings = r;
        log = new LogWrapper(CodeEntryPanel.class.getName());
    }

	public CodeEntryPanel(Window owner, Translator resourceBundle, LicenseManager vali, ConfigSource configSource, String urlToContact)
	{
		super();
		
		validator = vali;
		url = urlToContact;
		
		setGap(4);
		setTopMargin(3);
		setBottomMargin(3);
		
		JPanel pnl = new JPanel(new FlowLayout(FlowLayout.CENTER, 8,8));
		addSection(pnl);
		JLabel label = new JLabel(strings[4]);
		label.setHorizontalAlignment(JLabel.CENTER);
		label.setVerticalAlignment(JLabel.CENTER);
		pnl.add(label);
		resultLabel = new JLabel();
		inputBuffer = new StringBuffer();

		
		JButton btn = new JButton(resourceBundle.format(strings[3], (Map) null), new ImageIcon(resourceBundle.getResource(strings[10])));
		String promptText = resourceBundle.getString(strings[2]);

		inputRow = new StatusChecker(owner, promptText, btn, resultLabel, 12, strings[0], resourceBundle, configSource, inputBuffer);
		inputRow.setSubmitHandler(
			new CodeSubmitHandler(this)
		);
		JButton clearBtn = new JButton(strings[5]);
		inputRow.addButton(clearBtn);
		pnl.add(inputRow);
		
		JPanel codePanel = new JPanel(new BorderLayout());
		
		codePanel.setBorder(
				BorderFactory.createCompoundBorder(
						BorderFactory.createTitledBorder(strings[8]), 
						BorderFactory.createEmptyBorder(2, 8, 8, 8)));
		addSection(codePanel);
		
		innerPanel = new JPanel(new BorderLayout());
		innerPanel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		innerPanel.setBackground(Color.black);
		codePanel.add(innerPanel, strings[1]);
		codeLabel = new JLabel(" ", JLabel.CENTER);
		codeLabel.setFont(codeLabel.getFont().deriveFont(Font.BOLD));
		codeLabel.setFont(codeLabel.getFont().deriveFont(36.0F));
		codeLabel.setForeground(Color.black);
		
		innerPanel.add(codeLabel, strings[15]);
		hintLabel = new CountdownLabel(strings[11], JLabel.CENTER);
		hintLabel.setFont(codeLabel.getFont().deriveFont(Font.BOLD));
		hintLabel.setFont(codeLabel.getFont().deriveFont(12.0F));
		hintLabel.setForeground(Color.yellow);
		innerPanel.add(hintLabel, strings[9]);
		
	}
	
	final void submit()
	{
		try
		{
			getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
			String input = inputBuffer.toString();
			inputBuffer.setLength(0);
			resultLabel.setText(""); // blank it out; 
			inputRow.clearText();
			hintLabel.reset();
			codeLabel.setText(" "); // blank it out
			String enc = validator.encrypt(input);
			if (enc == null)
			{
			    enc = strings[6];
			}
			codeLabel.setText(enc);
			codeLabel.setForeground(Color.yellow);
			if (enc.matches(strings[14]))
			{
			    if (listener != null)
			    {
			        listener.codeGenerated(enc);			    
			    }			
			    int delaySeconds = validator.getMinLength();		
			    hintLabel.startCountdown(delaySeconds, new CountdownHandler(this));
			    log.debug(strings[7] + url);
			    if (validator.isEnabled())
			    {
				UrlOpener.open(new URL(url));			    	
			    }				
			}
		}
		catch (Exception ce)
		{
			log.error2(strings[13] + ce.getMessage(), ce);
			codeLabel.setText(strings[12]);
			codeLabel.setForeground(Color.RED);
		}
		finally
		{
			getTopLevelAncestor().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}

	}
	
	/**
	 * 
	 * @return Encrypted code
	 */
	public String getCode()
	{
		return codeLabel.getText();
	}
	
	public JButton getButton()
	{
		return inputRow.getActiveButton();
	}
	
	public void clearInput()
	{
		inputRow.clickDefault();
	}
	public CodeListener getListener()
	{
		return listener;
	}
	public void setListener(CodeListener l)
	{
		listener = l;
		String code = codeLabel.getText();
		if (listener != null && code != null && code.trim().length() > 0)
		{
			listener.codeGenerated(code);
		}
	}
	@Override
	public void setVisible(boolean aFlag)
	{
		super.setVisible(aFlag);
		if (!aFlag)
		{
			listener = null;
			inputRow.clearText();
			inputBuffer.setLength(0);
			resultLabel.setText("");
			codeLabel.setText("");
			hintLabel.setText("");
		}
	}
}
