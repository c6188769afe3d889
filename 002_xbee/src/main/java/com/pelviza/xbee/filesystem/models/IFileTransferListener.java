package com.pelviza.xbee.filesystem.models;

/**
 * Listener of the progress of a file transfer.
 */
@FunctionalInterface
public interface IFileTransferListener {

	/**
	 * Called when the transfer progresses.
	 *
	 * @param percent Transferred percentage.
	 * @param source Source path.
	 * @param destination Destination path.
	 */
	void updateProgress(float percent, String source, String destination);
}
