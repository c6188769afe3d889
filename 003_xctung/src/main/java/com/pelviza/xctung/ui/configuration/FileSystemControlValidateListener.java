package com.pelviza.xctung.ui.configuration;

/**
 * This receives the result of getValidationError. Only a Browse selection triggers it.
 */
public interface FileSystemControlValidateListener {

	/**
	 * Callback invoked when this control data is validated.
	 * 
	 * @param errorMessage Error message or null if data is correct.
	 */
	public void fileSystemControlValidated(String errorMessage);
}
