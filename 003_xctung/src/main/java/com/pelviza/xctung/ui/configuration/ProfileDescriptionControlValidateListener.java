package com.pelviza.xctung.ui.configuration;

/**
 * ProfileDescriptionControl calls this on every option change and after each description
 * validation.
 */
public interface ProfileDescriptionControlValidateListener {
	/**
	 * Called when the profile description is changed.
	 */
	public void descriptionControlChanged();

	/**
	 * Called when the profile description has been validated.
	 * 
	 * @param error <code>null</code> if validation is correct, validation error otherwise.
	 */
	public void descriptionControlValidated(String error);
}
