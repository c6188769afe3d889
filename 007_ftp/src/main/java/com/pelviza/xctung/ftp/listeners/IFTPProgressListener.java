/*
 * Progress sink that FTP transfers report to: sub-task text, cancellation checks and work ticks.
 */
package com.pelviza.xctung.ftp.listeners;

public interface IFTPProgressListener {

	public void subTask(String string);
	
	public boolean isCanceled();

	public void worked(int i);
}
