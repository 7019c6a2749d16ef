package com.obs.desktopclient.core.wizard;

import java.util.Map;

/**
 * Manages a wizard.<br>
 * <br>
 * TIP: It is recommended to keep your business logic separate from your wizard 
 * interface and then create a WizardManager that uses your business objects.<br>
 * <br>
 */
public interface WizardManager {
	
	/**
	 * The wizard manager acts as a bridge between the different panels of
	 * the wizard. It provides a place for the panels to 
	 * store properties associated with the wizard.
	 * 
	 *  @return a class that allows panels to get and put various properties
	 */
	Map getWizardProperties();
}
