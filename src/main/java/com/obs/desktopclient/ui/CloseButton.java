/*
 * Borderless, transparent button showing only the branded close image, with its UI fixed to Metal.
 */
package com.obs.desktopclient.ui;

import com.obs.desktopclient.core.branding.BrandingManager;

import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.metal.MetalButtonUI;

public class CloseButton extends JButton
{
	public CloseButton(BrandingManager branding)
	{
		super();
		setIcon(new ImageIcon(branding.loadImage("resources/close.gif")));
		setFocusPainted(false);
		setForeground(Color.black);
		setOpaque(false);
		setVerticalAlignment(SwingConstants.CENTER);
		setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
	}

	@Override
	public void updateUI()
	{
		// Always installs the Metal button UI, even when the look and feel changes, so this
		// button's look does not follow the system look and feel.
		setUI(new MetalButtonUI());
	}
}
