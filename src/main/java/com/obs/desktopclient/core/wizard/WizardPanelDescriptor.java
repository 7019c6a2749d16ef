package com.obs.desktopclient.core.wizard;

import javax.swing.JPanel;

/**
 * Describes a single panel of a wizard.<br>
 */
public interface WizardPanelDescriptor {
	/**
	 * Interface fields are implicitly public, static and final, so every implementing descriptor
	 * sees this same fixed string.
	 */
	public static final String COMPLETE = "COMPLETE";
	
	/**
	 * The wizard manager acts as a bridge between the different panels of
	 * the wizard. It provides a place for the panels to 
	 * store properties associated with the wizard.
	 * 
	 *  @param clsWizManager a wizard manager which "glues" the different panels together. 
	 */
	void setWizardManager(WizardManager clsWizManager);
	
	/**
	 * Return the JPanel to show
	 * @return the panel to show
	 */
	JPanel getPanelComponent();
	
	/**
	 * Called before the panel appears in the wizard.<br>
	 *
	 */
	void beforePanelLoad();
	
	/**
	 * Called before transitioning to next panel and when "finish" is called.
	 *
	 */
	void beforePanelChange();
	
	/**
	 * Returns the next panel to go to.
	 *
	 * @return The identifier of the next wizard panel to go to
	 */
	String getNextWizardPanelId();

	/**
	 * Returns the previously shown wizard panel
	 *
	 * @return The identifier of the previous wizard panel
	 */	
	String getPreviousWizardPanelId();
}
