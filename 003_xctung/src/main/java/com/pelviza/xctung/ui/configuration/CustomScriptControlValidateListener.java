package com.pelviza.xctung.ui.configuration;

/**
 * One implementation can serve both a pre-script and a post-script control and tell them apart by
 * the postScript argument.
 */
public interface CustomScriptControlValidateListener {

	/**
	 * Callback invoked when this control data is validated.
	 * 
	 * @param errorMessage Error message or null if data is correct.
	 * @param postScript True indicates the script is a post-processing one, 
	 *        false indicates a pre-processing script.
	 */
	public void customScriptControlValidated(String errorMessage, boolean postScript);
}
