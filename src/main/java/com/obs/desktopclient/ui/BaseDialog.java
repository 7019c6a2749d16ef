/*
 * Base for dialogs whose content pane is a BorderLayout. An optional header goes in NORTH, an
 * optional footer in SOUTH, and CENTER holds a GridBag main panel filled by `GridBagHelper`, which
 * `setComponent` can cover with another component. Closing the window, pressing Escape or calling
 * `processReqEsc` only hides the dialog. A component listener then turns that hide into
 * `disposeOnHide`, which disposes the dialog unless a subclass overrides it.
 */
package com.obs.desktopclient.ui;

import com.obs.desktopclient.core.branding.BrandingManager;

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
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.WindowConstants;
import javax.swing.border.Border;

public class BaseDialog extends JDialog implements ActionListener
{

	private HeaderPanel _headerPanel;

	private JPanel _mainPanel;

	private GridBagHelper _gridBagHelper;

	private Component _component = null;

	private BrandingManager _branding;

	public BaseDialog(final Frame owner, final String title,
			BrandingManager branding, final boolean modal)
			throws HeadlessException
	{
		super(owner, modal);
		_branding = branding;
		// When `title` is null the owner's title is used, so `owner` must be non-null in that
		// case.
		init(title != null ? title : owner.getTitle());
	}

	public BaseDialog(final Dialog owner, final String title,
			BrandingManager branding, final boolean modal)
			throws HeadlessException
	{
		super(owner, modal);
		_branding = branding;
		init(title != null ? title : owner.getTitle());
	}

	public BaseDialog(final Window owner, final String title,
			BrandingManager branding, final boolean modal)
			throws HeadlessException
	{
		// Maps the boolean flag to Swing's default modality type or to modeless.
		super(owner, modal ? DEFAULT_MODALITY_TYPE
				: Dialog.ModalityType.MODELESS);
		_branding = branding;
		init(title != null ? title
				: owner instanceof Dialog ? ((Dialog) owner).getTitle()
						: owner instanceof Frame ? ((Frame) owner).getTitle()
								: "");
	}

	/**
	 * Does nothing here; subclasses that register themselves as a listener override it.
	 */
	public void actionPerformed(final ActionEvent e)
	{
	}

	protected JPanel makeSpacer(final int width, final int height)
	{
		final JPanel spacer = new JPanel();
		spacer.setPreferredSize(new Dimension(width, height));
		return spacer;
	}

	protected void addHeader(final String name)
	{
		this.addHeaderWithCaption(name, null, null);
	}

	protected void addHeader(final String name, final String icon)
	{
		this.addHeaderWithCaption(name, null, icon);
	}

	protected void addHeaderWithCaption(final String name, final String caption)
	{
		this.addHeaderWithCaption(name, caption, null);
	}

	protected void addHeaderWithCaption(final String name,
			final String caption, final String icon)
	{
		// The caption and icon arguments are not read; only the heading text is set, on a fixed
		// 300 by 48 header.
		_headerPanel = new HeaderPanel(_branding, null, "Dialog");
		_headerPanel.setMinimumSize(new Dimension(300, 48));
		_headerPanel.setPreferredSize(new Dimension(300, 48));
		_headerPanel.setHeading(name);
		getContentPane().add(_headerPanel, BorderLayout.NORTH);
	}

	protected void addGroup(final String name)
	{
		this.addGroup(name, null);
	}

	protected void addGroup(final JComponent component)
	{
		this.addGroup(null, component);
	}

	/**
	 * Builds a group title row: the component and/or bold label on the left spanning three rows,
	 * with glue, a separator and glue stacked on the right. Because the glue rows have weight 1
	 * and the separator 0, the line sits vertically centred beside the title. The whole row is
	 * then merged across the main panel's grid.
	 */
	protected void addGroup(final String name, final JComponent component)
	{
		final JPanel groupPanel = new JPanel();
		groupPanel.setLayout(new FlowLayout());
		groupPanel.setAlignmentY(0.5f);
		groupPanel.setAlignmentX(0.5f);
		if (component != null)
		{
			component.setFont(component.getFont().deriveFont(Font.BOLD));
			groupPanel.add(component);
		}
		if (name != null)
		{
			final JLabel label = new JLabel(name);
			label.setFont(label.getFont().deriveFont(Font.BOLD));
			groupPanel.add(label);
		}

		final JPanel panel = new JPanel();
		panel.setLayout(new GridBagLayout());

		final GridBagConstraints gbc = new GridBagConstraints();
		gbc.weightx = 0.0;
		gbc.weighty = 1.0;
		gbc.anchor = GridBagConstraints.SOUTHWEST;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		gbc.gridheight = 3;
		panel.add(groupPanel, gbc);

		gbc.weightx = 1.0;
		gbc.weighty = 1.0;
		gbc.gridwidth = GridBagConstraints.REMAINDER;
		gbc.gridheight = 1;
		final JSeparator separator = new JSeparator();
		panel.add(Box.createGlue(), gbc);
		gbc.weighty = 0.0;
		panel.add(separator, gbc);
		gbc.weighty = 1.0;
		panel.add(Box.createGlue(), gbc);

		addCellMerged(panel);
	}

	protected void addFooter(final JPanel panel, final Object constraint)
	{
		final JPanel footerPanel = new JPanel();
		footerPanel.setOpaque(false);
		footerPanel.setLayout(new BorderLayout());
		footerPanel.add(panel, constraint);
		// Adds a 4-pixel empty border around the caller's panel inside a transparent wrapper
		// docked SOUTH.
		panel.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		this.getContentPane().add(footerPanel, BorderLayout.SOUTH);
	}

	protected void setHeaderTitle(String title)
	{
		if (_headerPanel != null)
		{
			_headerPanel.setHeading(title);
		}
	}

	protected void addComponent(final Component c)
	{
		addCellMerged(c);
	}

	protected void setComponent(final JComponent c)
	{
		_component = c;

		// The 12/6/6/6 padding goes outside any existing border, so a component's own border is
		// kept inside it.
		Border b = BorderFactory.createEmptyBorder(12, 6, 6, 6);
		if (c.getBorder() == null)
		{
			c.setBorder(b);
		}
		else
		{
			c.setBorder(BorderFactory.createCompoundBorder(b, c.getBorder()));
		}

		this.getContentPane().add(c, java.awt.BorderLayout.CENTER);
	}

	protected void removeComponent()
	{
		if (_component != null)
		{
			// Removes only the component from the last `setComponent` call, and the field keeps
			// its reference afterwards.
			this.getContentPane().remove(_component);
		}
	}

	protected void addLeft(final Component toAdd)
	{
		// These helpers need `init` to have run, because `_gridBagHelper` and `_mainPanel` are
		// created there.
		_gridBagHelper.addLeft(toAdd, _mainPanel);
	}

	protected void addRight(final Component toAdd)
	{
		_gridBagHelper.addRight(toAdd, _mainPanel);
	}

	protected void addCellMerged(final Component toAdd)
	{
		_gridBagHelper.addCellMerged(toAdd, _mainPanel);
	}

	protected void addCellMerged(final Component toAdd, final int gridBagFill)
	{
		_gridBagHelper.addCellMerged(toAdd, _mainPanel, gridBagFill);
	}

	@Override
	protected JRootPane createRootPane()
	{
		// Escape works anywhere in the focused dialog because the key is bound on the root pane,
		// which Swing creates through this override.
		final KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		final JRootPane rootPane = new JRootPane();
		final ActionListener actionListener = new ActionListener()
		{
			public void actionPerformed(final ActionEvent actionEvent)
			{
				processReqEsc();
			}
		};
		rootPane.registerKeyboardAction(actionListener, stroke,
				JComponent.WHEN_IN_FOCUSED_WINDOW);
		return rootPane;
	}

	/**
	 * Hiding triggers the `componentHidden` listener, so by default Escape also disposes the
	 * dialog.
	 */
	protected void processReqEsc()
	{
		this.setVisible(false);
	}

	public GridBagHelper getGridBagHelper()
	{
		return _gridBagHelper;
	}

	/**
	 * Runs each time the dialog is hidden; subclasses override it to keep a hidden dialog alive
	 * for reuse.
	 */
	protected void disposeOnHide()
	{
		this.dispose();
	}

	private void init(final String title)
	{
		this.setTitle(title);

		final JPanel root = new JPanel();
		root.setLayout(new BorderLayout());
		root.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
		this.setContentPane(root);

		_gridBagHelper = new GridBagHelper();
		_mainPanel = new JPanel();
		_mainPanel.setLayout(_gridBagHelper.getGridBagLayout());
		_mainPanel.setBorder(BorderFactory.createEmptyBorder(12, 0, 6, 6));
		root.add(_mainPanel, BorderLayout.CENTER);

		this.setResizable(true);
		// The default close action is turned off so that the close box goes through
		// `setVisible(false)` and the same hide-then-dispose path as Escape.
		this.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		this.addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(final WindowEvent we)
			{
				if (BaseDialog.this.isVisible())
				{
					BaseDialog.this.setVisible(false);
				}
			}
		});

		this.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentHidden(final ComponentEvent e)
			{
				disposeOnHide();
			}
		});
	}
}
