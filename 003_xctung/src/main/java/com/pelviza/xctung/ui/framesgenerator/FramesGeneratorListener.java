package com.pelviza.xctung.ui.framesgenerator;

/**
 * Class that represents a listener for all frames generator control fields.
 *
 */
public interface FramesGeneratorListener {
	
	/**
	 * Notifies a new validation status.
	 * 
	 * @param fieldsOk <code>true</code> if all field values in the frames generator view are valid, <code>false</code> otherwise.
	 */
	public void fieldsValidated(boolean fieldsOk);

}
