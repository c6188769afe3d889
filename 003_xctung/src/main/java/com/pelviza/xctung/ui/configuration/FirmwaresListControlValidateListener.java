package com.pelviza.xctung.ui.configuration;

/**
 * The listener interface for receiving firmwares list validation events.
 * When the firmwares list is validated, the listener's
 * firmwaresListControlValidated method is called.
 * 
 */
public interface FirmwaresListControlValidateListener {

	/**
	 * Receives the new value of the firmwares list once it has been validated.
	 */
	void firmwaresListControlValidated(String newValue);
}
