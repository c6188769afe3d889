package com.pelviza.xctung.xbee.listeners;

import jermit.protocol.SerialFileTransferSession;

/**
 * This interface provides notification methods related with file system transfer progress.
 */
public interface IFileSystemListener {

	// Transfer
	public void transferStarted(boolean upload);
	/**
	 * percent is expected in the range 0 to 100.
	 */
	public void updateProgress(int percent);
	public void transferFinished();
	/**
	 * Receives the state reported by the jermit serial file transfer session.
	 */
	public void stateChanged(SerialFileTransferSession.State state);
	public void transferFailed(String title);
	public boolean isCanceled();
	public void subTask(String text);

	// Format
	public void formatStarted();
	public void formatFinished();
	public void formatFailed (String title);
	public void updateFormatProgress(int percent);
}
