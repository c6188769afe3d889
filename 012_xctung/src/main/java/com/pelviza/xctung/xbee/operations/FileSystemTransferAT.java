package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;
import com.pelviza.xctung.xbee.models.FileSystemFunctionEnum;

import java.io.File;
import java.util.List;

import jermit.protocol.SerialFileTransferSession;

/**
 * Class to transfer a file system through the serial interface of a local
 * AT or AT over API XBee device with FS capabilities.
 */
public class FileSystemTransferAT extends AbstractFileSystemTransfer implements IFileSystemListener {

	// Constants.
	private static final String ERROR_FS_REMOTE = "File system feature is not supported in remote devices.";
	private static final String ERROR_INVALID_INTERFACE = "XBee device does not have a serial interface to communicate with.";
	private static final String ERROR_FORMAT_FS = "The file system could not be formatted: %s";
	private static final String ERROR_SUPPORT_FS = "Could not determine if this module supports having a file system: ";

	/**
	 * This stays null when the device interface is not a serial port, and every public operation
	 * then fails with ERROR_INVALID_INTERFACE.
	 */
	private FileSystemManagerAT fileSystemManager;

	// Variables.
	private boolean formatStarted = false;
	/**
	 * This gates transferFinished, so listeners get one finish event for the whole run instead of
	 * one per file.
	 */
	private boolean isLastFile = false;
	/**
	 * This lets transferStarted reach listeners only once per run.
	 */
	private boolean transferStarted = false;

	/**
	 * Class constructor.
	 *
	 * @param device The XBee device where to transfer the file system.
	 * @param fileSystemPath The path of the file system in the PC.
	 *
	 * @see XBeeDevice
	 */
	public FileSystemTransferAT(XBeeDevice device, String fileSystemPath) {
		this(device, fileSystemPath, null);
	}

	/**
	 * Class constructor.
	 *
	 * @param device The XBee device where to transfer the file system.
	 * @param fileSystemPath The path of the file system in the PC.
	 * @param secureFiles A {@code List} containing the paths relative to the
	 *                    file system path of the files that has to be secured.
	 *
	 * @see XBeeDevice
	 * @see AbstractFileSystemTransfer#AbstractFileSystemTransfer(XBeeDevice, String, List)
	 */
	public FileSystemTransferAT(XBeeDevice device, String fileSystemPath, List<String> secureFiles) {
		super(device, fileSystemPath, secureFiles);

		// The file system manager is only available through a serial interface.
		if ((Object) device.getXBeeInterface() instanceof AbstractXBeeSerialPort) {
			final AbstractXBeeSerialPort serialInterface = (AbstractXBeeSerialPort) (Object) device.getXBeeInterface();

			fileSystemManager = new FileSystemManagerAT(serialInterface.getPort(), serialInterface.getPortParameters());
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemTransfer#transferFileSystem()
	 */
	@Override
	public boolean transferFileSystem() {
		// The reset clears the once-only flags, so a new run can send start and finish events
		// again.
		resetVariables();

		// Check if the XBee device is remote.
		if (xbeeDevice.isRemote()) {
			errorMessage = ERROR_FS_REMOTE;
			return false;
		}

		// Check if the interface is a serial interface.
		if (fileSystemManager == null) {
			errorMessage = ERROR_INVALID_INTERFACE;
			return false;
		}

		File fsDir = new File(fileSystemPath);
		if (!fsDir.exists() || !fsDir.isDirectory()) {
			errorMessage = String.format("The file system path '%s' does not exist or is not a valid folder.", fileSystemPath);
			return false;
		}

		// Calculate the total length of the file system.
		calculateTotalLength(FileUtils.listFiles(fsDir, null));

		// The port is opened only if it is closed, but the finally block always closes it, even
		// after a cancel or a failure.
		try {
			// Open the port.
			if (!fileSystemManager.isOpen())
				fileSystemManager.open();

			for (File file : fsDir.listFiles()) {
				if (canceled)
					break;
				if (!transferFile(file)) {
					// The cause comes from the AT manager; nothing is set here.
					errorMessage = fileSystemManager.getErrorMessage();
					return false;
				}
			}
		} finally {
			// Close the port.
			fileSystemManager.close();
		}

		return !canceled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemTransfer#formatFileSystem()
	 */
	@Override
	public boolean formatFileSystem() {
		if (canceled)
			return false;

		resetVariables();

		// Check if the XBee device is remote.
		if (xbeeDevice.isRemote()) {
			errorMessage = ERROR_FS_REMOTE;
			return false;
		}

		// Check if the interface is a serial interface.
		if (fileSystemManager == null) {
			errorMessage = ERROR_INVALID_INTERFACE;
			return false;
		}

		boolean result = false;

		try {
			// Open the port.
			if (!fileSystemManager.isOpen())
				fileSystemManager.open();

			// Passing this object relays format events through it, and repeated formatStarted
			// calls are dropped.
			result = fileSystemManager.formatFS(this);
		} finally {
			// Close the port.
			fileSystemManager.close();
		}

		if (!result)
			errorMessage = String.format(ERROR_FORMAT_FS, fileSystemManager.getErrorMessage());

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemTransfer#supportsFileSystem()
	 */
	@Override
	public boolean supportsFileSystem() {
		if (canceled)
			return false;

		resetVariables();

		// Check if the XBee device is remote.
		if (xbeeDevice.isRemote()) {
			errorMessage = ERROR_FS_REMOTE;
			return false;
		}

		// Check if the interface is a serial interface.
		if (fileSystemManager == null) {
			errorMessage = ERROR_INVALID_INTERFACE;
			return false;
		}

		boolean result = false;

		try {
			// Open the port.
			if (!fileSystemManager.isOpen())
				fileSystemManager.open();

			result = fileSystemManager.supportsFS();
		} finally {
			// Close the port.
			fileSystemManager.close();
		}

		if (!result)
			errorMessage = ERROR_SUPPORT_FS
					+ fileSystemManager.getErrorMessage();

		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferStarted(boolean)
	 */
	@Override
	public void transferStarted(boolean hasSubtasks) {
		if (!transferStarted) {
			transferStarted = true;
			// Notify listeners the transfer has started.
			for (IFileSystemListener listener : fsActionListeners)
				listener.transferStarted(hasSubtasks);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#updateProgress(int)
	 */
	@Override
	public void updateProgress(int progress) {
		// Progress for one file is turned into a percentage of the whole run, and only changes are
		// forwarded.
		int percentage = getTotalPercentage(progress);
		if (percentage != prevTotalPercentage) {
			for (IFileSystemListener listener : fsActionListeners)
				listener.updateProgress(percentage);
			prevTotalPercentage = percentage;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferFinished()
	 */
	@Override
	public void transferFinished() {
		// Per-file finish events are dropped except the one for the last file.
		if (isLastFile) {
			// Notify listeners the transfer finished.
			for (IFileSystemListener listener : fsActionListeners)
				listener.transferFinished();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#stateChanged(jermit.protocol.SerialFileTransferSession.State)
	 */
	@Override
	public void stateChanged(SerialFileTransferSession.State state) { /* Not used. */	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#transferFailed(java.lang.String)
	 */
	@Override
	public void transferFailed(String error) {
		// Notify listeners the transfer failed.
		for (IFileSystemListener listener : fsActionListeners)
			listener.transferFailed(error);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#isCanceled()
	 */
	@Override
	public boolean isCanceled() {
		// This is always false, so the AT manager sees no cancel through this listener. Cancel is
		// checked only between files.
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#subTask(java.lang.String)
	 */
	@Override
	public void subTask(String subTask) {
		// Notify listeners the transfer has a subtask.
		for (IFileSystemListener listener : fsActionListeners)
			listener.subTask(subTask);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatStarted()
	 */
	@Override
	public void formatStarted() {
		// Only the first formatStarted of a run is forwarded.
		if (!formatStarted) {
			formatStarted = true;
			for (IFileSystemListener listener : fsActionListeners)
				listener.formatStarted();
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatFinished()
	 */
	@Override
	public void formatFinished() {
		for (IFileSystemListener listener : fsActionListeners)
			listener.formatFinished();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#formatFailed(java.lang.String)
	 */
	@Override
	public void formatFailed(String error) {
		for (IFileSystemListener listener : fsActionListeners)
			listener.formatFailed(error);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.listeners.IFileSystemListener#updateFormatProgress(int)
	 */
	@Override
	public void updateFormatProgress(int totalFormatPercentage) {
		// A format progress value equal to the last one is dropped.
		if (totalFormatPercentage != prevTotalFormatPercentage) {
			for (IFileSystemListener listener : fsActionListeners)
				listener.updateFormatProgress(totalFormatPercentage);
			prevTotalFormatPercentage = totalFormatPercentage;
		}
	}

	/**
	 * Resets the variables to the default state.
	 */
	@Override
	protected void resetVariables() {
		// The base counters are reset first, then this class's once-only flags.
		super.resetVariables();

		formatStarted = false;
		isLastFile = false;
		transferStarted = false;
	}

	/**
	 * Transfers the given file of the file system to the XBee device.
	 *
	 * @param file The file to transfer.
	 *
	 * @return {@code true} if the file was transferred successfully, {@code false}
	 *         otherwise.
	 *
	 * @see File
	 */
	private boolean transferFile(File file) {
		if (canceled) return false;

		String localPath = file.getPath();
		// No "/flash/" prefix is added here, so root "C:\fs" and file "C:\fs\lib\a.py" give
		// "lib/a.py".
		String remotePath = file.getPath();
		if (remotePath.startsWith(fileSystemPath))
			remotePath = remotePath.substring(fileSystemPath.length());
		remotePath = remotePath.replace("\\", "/");
		while (remotePath.startsWith("/"))
			remotePath = remotePath.substring(1);

		if (file.isDirectory()) {
			fileSystemManager.makeDirectory(remotePath);

			for (File child : file.listFiles()) {
				if (canceled) return false;
				if (!transferFile(child))
					return false;
			}
			return true;
		}

		currentFileLength = file.length();

		boolean result;

		// With 3 files in total, this turns true when transferredFiles is 2, before the third file
		// is sent, so that file's transferFinished is forwarded.
		if (totalFiles - 1 == transferredFiles)
			isLastFile = true;

		// A file is sent securely only if it is listed and the device supports XPUT; otherwise it
		// goes as a plain put and does not fail.
		final boolean secureTransfer = secureFiles == null ? false : secureFiles.contains(
				remotePath) && fileSystemManager.isFunctionSupported(FileSystemFunctionEnum.XPUT);

		subTask(String.format("Transferring file '%s'", remotePath));
		result = fileSystemManager.putFile(localPath, remotePath, secureTransfer, this);

		// The counters move only on success, which keeps the last-file check above in step.
		if (result) {
			transferredLength += file.length();
			transferredFiles++;
		}

		return result;
	}

}
