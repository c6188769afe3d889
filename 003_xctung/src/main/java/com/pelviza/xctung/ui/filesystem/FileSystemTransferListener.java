/*
 * Turns file system transfer progress into Eclipse IProgressMonitor work units. Percentages are
 * scaled to a fixed total and reported as increments. Cancellation is read from the monitor,
 * sub-task names are passed to it, and the start, finish, failure, state and format callbacks do
 * nothing.
 */
package com.pelviza.xctung.ui.filesystem;

import com.pelviza.xctung.xbee.listeners.IFileSystemListener;

import jermit.protocol.SerialFileTransferSession;

import org.eclipse.core.runtime.IProgressMonitor;

public class FileSystemTransferListener implements IFileSystemListener {
	
	// Variables.
	private IProgressMonitor progressMonitor;
	/**
	 * The number of work units that 100 percent maps to.
	 */
	private long totalWork;
	/**
	 * Units already reported, starting at 0, so each update sends only the difference.
	 */
	private long workDone = 0;
	
	/**
	 * Class constructor.
	 * 
	 * @param progressMonitor The progress monitor.
	 * @param totalWork The total amount of work units for the transfer.
	 */
	public FileSystemTransferListener(IProgressMonitor progressMonitor, long totalWork) {
		this.progressMonitor = progressMonitor;
		this.totalWork = totalWork;
	}

	@Override
	public void transferStarted(boolean isUpload) { }

	@Override
	public void updateProgress(int progress) {
		// With totalWork 500 and progress 40 this gives 200; the product is computed as a long
		// before the division.
		long worked = totalWork * progress / 100;
		// IProgressMonitor.worked adds to its running total, so only the delta is passed: if
		// workDone was 150, worked(50) is sent.
		progressMonitor.worked((int)(worked - workDone));
		workDone = worked;
	}

	@Override
	public void transferFinished() { }
	
	@Override
	public void stateChanged(SerialFileTransferSession.State state) { }

	@Override
	public void transferFailed(String reason) { }
	
	@Override
	public boolean isCanceled() {
		return progressMonitor.isCanceled();
	}

	@Override
	public void subTask(String subtask) {
		progressMonitor.subTask(subtask);
	}
	
	@Override
	public void formatStarted() { }

	@Override
	public void formatFinished() { }
	
	@Override
	public void formatFailed(String message) { }
	
	/**
	 * Format progress never reaches the monitor, so a format shows no advance.
	 */
	@Override
	public void updateFormatProgress(int progress) { }
}
