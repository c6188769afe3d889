package com.pelviza.xctung.ui.consoles;

/**
 * Interface to listen for the currently open console is attached or not.
 * 
 *
 */
public interface ConsoleAttachedListener {

	/**
	 * Reports that the console connection status has changed.
	 * 
	 * @param connected {@code true} to mark this console as connected.
	 *                  {@code false} to mark this console disconnected.
	 */
	public void consoleAttached(boolean connected);
	
}
