package com.pelviza.xctung.ui.consoles.models;

/**
 * Listener used to analyze when a port configuration is finished and when it is modified.
 *
 */
public interface PortConfigurationListener {

	/**
	 * This method is used in order to analyze if the text introduced in the text field 
	 * for editing a port configuration property is valid or not. 
	 * 
	 * <p>If the text is incorrect we will disable the 'OK' button of the 
	 * dialog so the user cannot set an incorrect property.</p>
	 */
	public void configurationModified(String value);
	
	/**
	 * This method is used in order to analyze when the user has finished the port configuration.
	 */
	public void configurationFinished();
}
