package com.obs.desktopclient;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * 
 * <p><code>ArrowButton</code> is an application button with an arrow</p>
 * 
 */
public class ArrowButton extends BaseButton {

    int direction;
    
    BasicArrowButton arrow = new BasicArrowButton(SwingConstants.SOUTH);
    
	/**
     * Constructs <code>ArrowButton</code>
     * 
     * @param direction the direction of the arrow
     */
	public ArrowButton(final int direction) {
		super();
		init(direction);
	}

	/**
     * Constructs <code>ArrowButton</code>
     * 
     * @param direction the direction of the arrow
     * @param text the button text
     */
	public ArrowButton(final int direction, final String text) {
		super(text);
		init(direction);
	}

	/**
     * Constructs <code>ArrowButton</code>
     * 
     * @param direction the direction of the arrow
     * @param action the button's action
     */
	public ArrowButton(final int direction, final Action action) {
		super(action);
		init(direction);
	}

	/**
     * Constructs <code>ArrowButton</code>
     * 
     * @param direction the direction of the arrow
     * @param icon the icon on this button
     */
	public ArrowButton(final int direction, final Icon icon) {
		super(icon);
		init(direction);
	}

	/**
     * Constructs <code>ArrowButton</code>
     * 
     * @param direction the direction of the arrow
     * @param text the button text from this button
     * @param icon the icon on this button
     */
	public ArrowButton(final int direction, final String text, final Icon icon) {
		super(text, icon);
		init(direction);
	}

	@Override
	public void updateUI() {
		setUI(new CustomButtonUI(this));
	}

	private void init(final int direction) {
		this.direction = direction;
		setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 16));
		setOpaque(true);
	}

}
