package com.pelviza.xctung.ui.consoles;

/**
 * Notified after each edit of the frame text, once parsing has succeeded or failed.
 */
public interface WriteAPIFrameListener {

	/**
	 * This callback indicates that checked&entered text
	 * has been correct or not. 
	 *
	 * @param isCorrect {@code true} if the entered text is correct. {@code false} otherwise.
	 * */
	public void packetWritten(boolean isCorrect);
	
}
