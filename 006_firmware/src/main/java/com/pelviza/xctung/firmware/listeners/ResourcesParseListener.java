package com.pelviza.xctung.firmware.listeners;

/**
 * Interface used to report the progress of the firmware and profile generation process. 
 * Implementation of this interface should react in the event of progress being made.
 * 
 *
 */
public interface ResourcesParseListener {

	/**
	 * This method should be called by the process to notify the listener that the process has started.
	 * It does not indicate initialization of the process.
	 */
	public void processStarted();
	
	/**
	 * Called to show a process error without using exceptions (which would stop the whole process).
	 * 
	 * @param error The error to display.
	 */
	public void showError(String error);
	
	/**
	 * Sets the actual progress of the process and notifies the listener.
	 * Implementation must make sure there is an UI running during this call.
	 * 
	 * @param progress The progress of the process in percentage.
	 */
	public void updateProgress(int progress);
	
	/**
	 * Returns the amount of work to be made.
	 * 
	 * @return The amount of work to be made.
	 */
	public int getTotalWork();
	
	/**
	 * Sets the amount of work to be made.
	 * 
	 * @param total The amount of work.
	 */
	public void setTotalWork(int total);
	
	/**
	 * Returns the current progress of the process.
	 * 
	 * @return The current progress of the process.
	 */
	public int getCurrentProgress();
	
	/**
	 * Sets the current progress of the process.
	 * 
	 * @param progress The current progress of the process.
	 */
	public void setCurrentProgress(int progress);
	
	/**
	 * This method notifies the listener that new task has started so it can update the UI.
	 * 
	 * @param task The task that just started.
	 */
	public void taskStarted(String task);
	
	/**
	 * This method should be called by the process to notify the process has finished.
	 * It is an indication to the listener so it can update the UI.
	 */
	public void processFinished();	
}
