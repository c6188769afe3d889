/*
 * Copies a local folder tree over the serial port to the file system of a local XBee device
 * through a FileSystemManager. It can also format that file system or ask whether the module
 * supports one. Each public operation clears the shared counters and flags, checks that the device
 * is local and has a manager, opens the port if needed and closes it in a finally block. During a
 * transfer the manager gets this object as its listener. The callbacks turn per-file progress into
 * whole-tree progress from byte totals measured beforehand and forward events to the registered
 * listeners.
 */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import jermit.protocol.SerialFileTransferSession.State;

public class FileSystemTransfer implements IFileSystemListener {
	
	private XBeeDevice device;
	
	/**
	 * Null when the device interface is not an AbstractXBeeSerialPort; each public operation then
	 * stops with an error message instead of touching the port.
	 */
	private FileSystemManager manager;
	
	private String rootPath;
	
	private String errorMessage;
	
	private List<IFileSystemListener> listeners;
	
	/**
	 * Last whole-tree percentage sent to listeners, kept so repeated values are not forwarded
	 * again.
	 */
	private int progress;
	private int formatProgress;
	
	private int totalFiles;
	private int filesTransferred;
	private long bytesTransferred;
	private long currentFileSize;
	private long totalBytes;
	
	private boolean transferStarted;
	/**
	 * Set when the file about to be sent is the last counted one; only then does transferFinished
	 * reach the listeners, so they see one finish for the whole tree rather than one per file.
	 */
	private boolean lastFileStarted;
	private boolean canceled;
	private boolean formatStarted;

	public FileSystemTransfer(XBeeDevice device, String rootPath) {
		this.listeners = new ArrayList<IFileSystemListener>();
		this.progress = 0;
		this.formatProgress = 0;
		this.totalFiles = 0;
		this.filesTransferred = 0;
		this.bytesTransferred = 0;
		this.currentFileSize = 0;
		this.totalBytes = 0;
		this.transferStarted = false;
		this.lastFileStarted = false;
		this.canceled = false;
		this.formatStarted = false;
		
		this.device = device;
		this.rootPath = rootPath;
		
		if (device.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			AbstractXBeeSerialPort abstractPort = (AbstractXBeeSerialPort)device.getXBeeInterface();
			String portName = abstractPort.getPort();
			this.manager = new FileSystemManager(portName, abstractPort.getPortParameters());
		}
	}
	
	public boolean transferFileSystem() {
		// Resetting first also clears any earlier cancel, so cancelTransfer only has effect once
		// this call is under way.
		reset();
		
		if (device.isRemote()) {
			errorMessage = "File system feature is not supported in remote devices.";
			return false;
		} else if (manager == null) {
			errorMessage = "XBee device does not have a serial interface to communicate with.";
			return false;
		}
		
		File rootDir = new File(rootPath);
		if (!rootDir.exists() || !rootDir.isDirectory()) {
			errorMessage = String.format("The file system path '%s' does not exist or is not a valid folder.", rootPath);
			return false;
		}

		// Counts and sizes are gathered before anything is sent so updateProgress can compute an
		// overall percentage.
		measureFiles(FileUtils.listFiles(rootDir, null));
		
		try {
			if (!manager.isPortOpen())
				manager.open();
			
			boolean success = true;
			
			// The first failure stops the walk; the manager's message is kept only when the stop
			// did not come from a cancel.
			for (File file : rootDir.listFiles()) {
				if (canceled)
					break;
				if (!transferFile(file)) {
					if (!canceled)
						errorMessage = manager.getErrorMessage();
					success = false;
					break;
				}
				
			}
			
			// A cancel makes the result false even when every file sent before it succeeded.
			if (canceled)
				return false;
			
			return success;
		} finally {
			// The port is closed on every path, exceptions included, so each operation opens it
			// afresh.
			manager.close();
		}
	}
	
	private boolean transferFile(File file) {
		if (canceled)
			return false;
		
		String fileName = file.getPath();
		// Example: root "/data/fs" and file "/data/fs/sub/a.txt" give "/sub/a.txt", then
		// "sub/a.txt" once leading slashes are stripped below.
		String remotePath = file.getPath();
		if (remotePath.startsWith(rootPath))
			remotePath = remotePath.substring(rootPath.length());
		remotePath = remotePath.replace("\\", "/");
		
		while (remotePath.startsWith("/"))
			remotePath = remotePath.substring(1);
		
		// Directories are created on the device before their contents, then walked depth-first;
		// any child failure ends the whole walk.
		if (file.isDirectory()) {
			manager.makeDirectory(remotePath);
			for (File innerFile : file.listFiles()) {
				if (canceled)
					return false;
				boolean result = transferFile(innerFile);
				if (!result)
					return false;
			}
			return true;
		}
		
		currentFileSize = file.length();
		// Example: with totalFiles 3 and 2 already sent, the third file sets the flag.
		if (totalFiles - 1 == filesTransferred)
			lastFileStarted = true;
		
		// Passing this as the listener routes the manager's start, progress and finish events
		// through the callbacks below.
		boolean result = manager.putFile(fileName, remotePath, this);
		if (result) {
			// Counters move only on success; they feed updateProgress and the last-file test
			// above.
			bytesTransferred += file.length();
			filesTransferred++;
		}
		
		return result;
	}
	
	public boolean formatFileSystem() {
		// A cancel set before this call returns false before reset clears the flag;
		// supportsFileSystem does the same.
		if (canceled)
			return false;
		
		reset();
		
		boolean success = true;
		
		if (device.isRemote()) {
			errorMessage = "File system feature is not supported in remote devices.";
			return false;
		} else if (manager == null) {
			errorMessage = "XBee device does not have a serial interface to communicate with.";
			return false;
		}
		
		try {
			if (!manager.isPortOpen())
				manager.open();
			
			success = manager.formatFS(this);
		} finally {
			manager.close();
		}

		// The message is built after the port is closed, from the manager's last error.
		if (!success)
			errorMessage = String.format("The file system could not be formatted: %s", manager.getErrorMessage());
		
		return success;
	}
	
	public boolean supportsFileSystem() {
		if (canceled)
			return false;
		
		reset();
		
		boolean success = false;
		if (device.isRemote()) {
			errorMessage = "File system feature is not supported in remote devices.";
			return false;
		} else if (manager == null) {
			errorMessage = "XBee device does not have a serial interface to communicate with.";
			return false;
		}
		
		try {
			if (!manager.isPortOpen())
				manager.open();
			
			success = manager.supportsFS();
		} finally {
			manager.close();
		}

		if (!success)
			errorMessage = String.format("Could not determine if this module supports having a file system: %s", manager.getErrorMessage());
		
		return success;
	}
	
	public void addFileSystemListener(IFileSystemListener listener) {
		// Adding the same listener twice leaves a single entry, so it is notified once per event.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}
	
	public void removeFileSystemListener(IFileSystemListener listener) {
		if (listeners.contains(listener))
			listeners.remove(listener);
	}
	
	public void cancelTransfer() {
		// Only read between files and at the start of each operation; isCanceled below does not
		// pass it on to the manager.
		canceled = true;
	}
	
	public String getErrorMessage() {
		return errorMessage;
	}
	
	/**
	 * Resets the internal state of this object. 
	 */
	private void reset() {
		errorMessage = null;
		progress = 0;
		formatProgress = 0;
		totalFiles = 0;
		filesTransferred = 0;
		bytesTransferred = 0;
		currentFileSize = 0;
		totalBytes = 0;
		transferStarted = false;
		lastFileStarted = false;
		canceled = false;
		formatStarted = false;
	}
	
	private void measureFiles(List<File> files) {
		totalBytes = 0;
		totalFiles = files.size();
		for (File file : files) {
			totalBytes += file.length();
		}
	}

	@Override
	public void transferStarted(boolean init) {
		// Only the first start of a run reaches the listeners; reset clears the flag for the next
		// run.
		if (transferStarted)
			return;
		transferStarted = true;
		
		for (IFileSystemListener listener : listeners)
			listener.transferStarted(init);
	}

	@Override
	public void updateProgress(int progress) {
		// Example: totalBytes 1000, 400 already sent, current file 200 at 50% gives (400 + 100) /
		// 1000 * 100 = 50. With totalBytes 0 the double division yields NaN or Infinity, which the
		// cast turns into 0 or Integer.MAX_VALUE.
		int newProgress = (int) (((bytesTransferred + currentFileSize * progress / 100.0) / totalBytes * 100.0));
		if (newProgress != this.progress) {
			for (IFileSystemListener listener : listeners)
				listener.updateProgress(newProgress);
			this.progress = newProgress;
		}
	}

	@Override
	public boolean isCanceled() {
		// Never reports cancellation to the manager.
		return false;
	}

	@Override
	public void subTask(String taskName) {
		// do nothing, we're not interested in the sub task names
	}

	@Override
	public void transferFinished() {
		// Earlier files also end with this callback, but their finish is swallowed until the last
		// file has started.
		if (!lastFileStarted)
			return;
		
		for (IFileSystemListener listener : listeners)
			listener.transferFinished();
	}

	@Override
	public void transferFailed(String errorMessage) {
		for (IFileSystemListener listener : listeners)
			listener.transferFailed(errorMessage);
	}

	@Override
	public void stateChanged(State state) {
		// do nothing
	}
	
	@Override
	public void formatStarted() {
		// Forwarded once per run, like transferStarted.
		if (formatStarted)
			return;
		formatStarted = true;
		
		for (IFileSystemListener listener : listeners)
			listener.formatStarted();
	}
	
	@Override
	public void formatFinished() {
		for (IFileSystemListener listener : listeners)
			listener.formatFinished();
	}
	
	@Override
	public void formatFailed(String errorMessage) {
		for (IFileSystemListener listener : listeners)
			listener.formatFailed(errorMessage);
	}
	
	@Override
	public void updateFormatProgress(int progress) {
		// Only changed percentages are forwarded; reset puts the stored value back to 0.
		if (progress != this.formatProgress) {
			for (IFileSystemListener listener : listeners)
				listener.updateFormatProgress(progress);
			this.formatProgress = progress;
		}
	}

}
