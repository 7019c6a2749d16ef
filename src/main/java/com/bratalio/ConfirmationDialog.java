package com.bratalio;

import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class ConfirmationDialog extends BaseDialog
{
	boolean confirmed;
	ProxySettingsPanel content;
	private DataModel dataModel;

	public ConfirmationDialog(Frame owner, ResourceSource resourceSource, DataModel dataModel, ProxySettings psettings)

	{
		super(owner, null, resourceSource, true);
		this.dataModel = dataModel;
		buildUi(psettings);
	}

	public ConfirmationDialog(JDialog owner, ResourceSource resourceSource, DataModel dataModel, ProxySettings psettings)
	{
		super(owner, null, resourceSource, true);
		this.dataModel = dataModel;
		buildUi(psettings);
	}

	public boolean isConfirmed()
	{
		return confirmed;
	}

	public ProxySettings getResult()
	{
		return content.getProxySettings();
	}

	private void buildUi(ProxySettings psettings)
	{
		addMessage(strings[0]);

		content=new ProxySettingsPanel(psettings,dataModel);
		this.getContentPane().add(content);

		JPanel buttonPanel = new JPanel(new FlowLayout());

		JButton makeActionButton = new JButton(strings[3]);
		makeActionButton.addActionListener(new ConfirmAction(this));
		buttonPanel.add(makeActionButton);

		JButton makeCancelButton = new JButton(strings[2]);
		makeCancelButton.addActionListener(new CancelAction(this));
		buttonPanel.add(makeCancelButton);

		this.addPanelToContent(buttonPanel, strings[1]);

		pack();
		this.setResizable(false);
	}

	private static final String[] strings;

	// Builds the string table from packed, XOR-scrambled chunks.
	static
	{
		String[] table = new String[4];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\u0013';
		int pos = -1;
		while(true)
		{
			pos++;
			table[count++] = decode(packed.substring(pos, pos + chunkLength), 112);
			if((pos += chunkLength) >= packedLength)
			{
				break;
			}
			chunkLength = packed.charAt(pos);
		}

		packed = "";
		packedLength = "".length();
		chunkLength = '\u0005';
		pos = -1;
		while(true)
		{
			pos++;
			table[count++] = decode(packed.substring(pos, pos + chunkLength), 91);
			if((pos += chunkLength) >= packedLength)
			{
				break;
			}
			chunkLength = packed.charAt(pos);
		}

		strings = table;
	}

	private static String decode(String chunk, int seed)
	{
		char[] chars = chunk.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int key;
			switch(i % 7)
			{
			case 0:
				key=74;
				break;
			case 1:
				key=102;
				break;
			case 2:
				key=104;
				break;
			case 3:
				key=80;
				break;
			case 4:
				key=14;
				break;
			case 5:
				key=113;
				break;
			default:
				key=6;
				break;
			}

			chars[i] = (char) (chars[i] ^ (seed ^ key));
		}
		return new String(chars).intern();
	}

}
