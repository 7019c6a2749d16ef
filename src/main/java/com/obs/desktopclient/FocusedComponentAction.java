/*
 * TextAction whose action itself does nothing. It serves getTargetComponent, which returns the
 * text component that TextAction resolves as focused.
 */
package com.obs.desktopclient;

import java.awt.event.ActionEvent;

import javax.swing.text.JTextComponent;
import javax.swing.text.TextAction;

class FocusedComponentAction extends TextAction {

	final EditorHost owner;

	private static final String actionName = "".intern();

	public FocusedComponentAction(final EditorHost owner) {
		super(actionName);
		this.owner = owner;
	}

	public void actionPerformed(ActionEvent e) {

	}

	public JTextComponent getTargetComponent() {
		return getFocusedComponent();
	}
}
