/*
 * Formats an XBee module's file system and then transfers the file named at construction to it,
 * through a FileSystemTransfer. A listener is registered before either step and draws progress
 * bars of '#' marks through the headless logger, which prints them only in verbose mode. A failed
 * format or support check is only logged. Only a failed transfer ends the call with a
 * HeadlessProcessException.
 */
package com.pelviza.xctung.application.headless;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.XctungPlugin;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.operations.FileSystemTransfer;

import jermit.protocol.SerialFileTransferSession.State;

public class FlashFileSystemProcess {

	// Variables.
	private XBeeDevice device;
	private String fileName;
	
	HeadlessLogger logger = XctungPlugin.getHeadlessLogger();
	
	public FlashFileSystemProcess(XBeeDevice device, String fileName) {
		this.device = device;
		this.fileName = fileName;
	}
	
	/**
	 * Formats the file system of the module and flashes the given file system to it.
	 *	 
	 * @throws HeadlessProcessException if the file system transfer fails.
	 */
	public void flashFileSystem() throws HeadlessProcessException {
		FileSystemTransfer fs;
		
		fs = new FileSystemTransfer(device, fileName);
		fs.addFileSystemListener(new IFileSystemListener() {
			
			// Percent already drawn as marks. It stays even, so each mark stands for two percent.
			private int transferProgress = 0;
			private int formatProgress = 0;
			
			@Override
			public void updateProgress(int lastTransfer) {
				transferProgress = advanceProgress(transferProgress, lastTransfer);
			}
			
			@Override
			public void transferStarted(boolean resumeTransfer) {
				logger.logText("- Transferring file system...");
				// The ruler is 50 characters wide, so 50 marks of two percent each span 0 to 100
				// percent.
				logger.logLine("\n0%                     50%" +
						"                     100%" +
						"\n|-----------------------|" +
						"------------------------|");
			}
			
			@Override
			public void transferFinished() {
				// Draws whatever marks are still missing up to 100 percent.
				advanceProgress(transferProgress, 100);
				logger.logText(" ");
			}
			
			@Override
			public void transferFailed(String error) {
			}
			
			@Override
			public void stateChanged(State state) {
			}
			
			@Override
			public boolean isCanceled() {
				return false;
			}
			
			@Override
			public void subTask(String name) {
			}
			
			@Override
			public void formatStarted() {
				logger.logText("- Formatting file system...");
				logger.logLine("\n0%                     50%" +
										"                     100%" +
										"\n|-----------------------|" +
										"------------------------|");
			}

			@Override
			public void formatFinished() {
				advanceProgress(formatProgress, 100);
				logger.logText("\n");
			}

			@Override
			public void formatFailed(String error) {
			}

			@Override
			public void updateFormatProgress(int progress) {
				formatProgress = advanceProgress(formatProgress, progress);
			}
			
			// Prints one '#' for every two percent advanced and returns the new printed position.
			private int advanceProgress(int lastIndex, int currentProgress) {
				// Example: lastIndex 10 and currentProgress 15 give diff 5, so two marks are
				// printed and 14 is returned. The leftover odd percent carries over to the next
				// update.
				int diff = currentProgress - lastIndex;
				// A step under two percent, or progress that goes backwards, prints nothing and
				// keeps the old position.
				if (diff < 2) {
					return lastIndex;
				}
				int x = diff / 2;
				for (int i=0; i<x; ++i) {
					logger.logText("#");
				}
				return lastIndex + (x << 1);
			}
		});
		// Formatting runs first, and a failure here is only logged; the steps after it still run.
		if (!fs.formatFileSystem()) {
			logger.logText(ErrorCode.FORMAT_FILE_SYSTEM_ERROR + ": " + fs.getErrorMessage());
		}
		if (!fs.supportsFileSystem()) {
			logger.logText(ErrorCode.FLASH_FILE_SYSTEM_ERROR + ": " + fs.getErrorMessage());
		}
		if (!fs.transferFileSystem()) {
			throw new HeadlessProcessException(ErrorCode.FLASH_FILE_SYSTEM_ERROR, fs.getErrorMessage());
		}
	}
	

}
