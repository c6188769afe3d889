package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.FileSystemException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.filesystem.FileSystemManager;
import com.pelviza.xbee.filesystem.models.IFileTransferListener;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IFileSystemListener;

import java.io.File;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Class to transfer a file system through an API XBee device to a remote
 * Digi device with FS capabilities.
 */
public class FileSystemTransferAPI extends AbstractFileSystemTransfer implements IFileTransferListener {

	// Constants.
	private static final String PROCESS_FORMAT_FILE_SYSTEM = "Formatting file system of {0}";
	/**
	 * The same bound text is used to connect and to disconnect, so the connection is released
	 * under the name it was opened with.
	 */
	private static final String PROCESS_UPDATE_FILE_SYSTEM = "Updating file system of {0}";

	// Variables.
	private FileSystemManager fileSystemManager;

	/**
	 * Class constructor.
	 *
	 * @param device The XBee node where to transfer the file system.
	 * @param fileSystemPath The path of the file system in the PC.
	 *
	 * @see XBeeDevice
	 */
	public FileSystemTransferAPI(XBeeDevice device, String fileSystemPath) {
		this(device, fileSystemPath, null);
	}

	/**
	 * Class constructor.
	 *
	 * @param device The XBee node where to transfer the file system.
	 * @param fileSystemPath The path of the file system in the PC.
	 * @param secureFiles A {@code List} containing the paths relative to the
	 *                    file system path of the files that has to be secured.
	 *
	 * @see XBeeDevice
	 * @see AbstractFileSystemTransfer#AbstractFileSystemTransfer(XBeeDevice, String, List)
	 */
	public FileSystemTransferAPI(XBeeDevice device, String fileSystemPath, List<String> secureFiles) {
		super(device, fileSystemPath, secureFiles);

		fileSystemManager = new FileSystemManager(device);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemTransfer#transferFileSystem()
	 */
	@Override
	public boolean transferFileSystem() {
		resetVariables();

		File fsDir = new File(fileSystemPath);
		if (!fsDir.exists() || !fsDir.isDirectory()) {
			errorMessage = String.format("The file system path '%s' does not exist or is not a valid folder.", fileSystemPath);
			return false;
		}

		// Calculate the total length of the file system.
		calculateTotalLength(FileUtils.listFiles(fsDir, null));

		// The device is connected only if it is not connected yet, but the finally block always
		// disconnects, even on failure, cancel or early return.
		try {
			// Notify listeners the transfer has started.
			for (IFileSystemListener listener : fsActionListeners)
				listener.transferStarted(true);

			// Open the port.
			if (!xbeeDevice.isConnected())
				XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, NLS.bind(PROCESS_UPDATE_FILE_SYSTEM, xbeeDevice.getAddressString()));

			// Only top-level entries are walked here; transferFile recurses into subdirectories.
			for (File file : fsDir.listFiles()) {
				if (canceled)
					break;
				if (!transferFile(file)) {
					// When the failure came from a cancel, listeners get a null message, which
					// tells it apart from a real error.
					if (canceled)
						errorMessage = null;
					// Notify listeners the transfer failed.
					for (IFileSystemListener listener : fsActionListeners)
						listener.transferFailed(errorMessage);
					return false;
				}
			}

			// Notify listeners the transfer finished.
			for (IFileSystemListener listener : fsActionListeners)
				listener.transferFinished();
		} catch (XBeeException e) {
			// A connection error returns without a transferFailed notice to listeners.
			errorMessage = e.getMessage();
			return false;
		} finally {
			// Close the port.
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, NLS.bind(PROCESS_UPDATE_FILE_SYSTEM, xbeeDevice.getAddressString()), false);
		}

		// When the loop stopped on a cancel, transferFinished has already been sent, yet the
		// result is false.
		return !canceled;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemTransfer#formatFileSystem()
	 */
	@Override
	public boolean formatFileSystem() {
		// After a cancel, the format is skipped and the device is not touched.
		if (canceled)
			return false;

		resetVariables();

		try {
			if (!xbeeDevice.isConnected())
				XBeeAddon.getXBeeConnectionsManager().connectDevice(xbeeDevice, NLS.bind(PROCESS_FORMAT_FILE_SYSTEM, xbeeDevice.getAddressString()));

			// Notify listeners the format has started.
			for (IFileSystemListener listener : fsActionListeners)
				listener.formatStarted();

			try {
				// This formats the whole "/flash" volume.
				fileSystemManager.format("/flash");
			} catch (FileSystemException e) {
				// Notify listeners the format failed.
				for (IFileSystemListener listener : fsActionListeners)
					listener.formatFailed(e.getMessage());
				errorMessage = e.getMessage();
				return false;
			}

			// Notify listeners the format finished.
			for (IFileSystemListener listener : fsActionListeners)
				listener.formatFinished();
		} catch (XBeeException e) {
			errorMessage = e.getMessage();
			return false;
		} finally {
			// Close the port.
			XBeeAddon.getXBeeConnectionsManager().disconnectDevice(xbeeDevice, NLS.bind(PROCESS_FORMAT_FILE_SYSTEM, xbeeDevice.getAddressString()), false);
		}

		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xctung.xbee.operations.AbstractFileSystemTransfer#supportsFileSystem()
	 */
	@Override
	public boolean supportsFileSystem() {
		// After a cancel, this returns false without asking the device.
		if (canceled)
			return false;

		return FileSystemManager.supportsFS(xbeeDevice, true);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbee.filesystem.models.IFileTransferListener#updateProgress(float, java.lang.String, java.lang.String)
	 */
	@Override
	public void updateProgress(float absoluteProgress, String filePath, String fileName) {
		// The absolute progress is cut to an int and turned into a percentage of the whole run.
		// Listeners hear only when that percentage changes, so repeated values are dropped.
		int percentage = getTotalPercentage((int) absoluteProgress);
		if (percentage != prevTotalPercentage) {
			for (IFileSystemListener listener : fsActionListeners)
				listener.updateProgress(percentage);
			prevTotalPercentage = percentage;
		}
	}

	/**
	 * Transfers the given file of the file system to the remote XBee device.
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
		// The local root is removed, separators are made "/", leading slashes are dropped and
		// "/flash/" is added. So root "C:\fs" and file "C:\fs\lib\a.py" give "/flash/lib/a.py".
		String remotePath = file.getPath();
		if (remotePath.startsWith(fileSystemPath))
			remotePath = remotePath.substring(fileSystemPath.length());
		remotePath = remotePath.replace("\\", "/");
		while (remotePath.startsWith("/"))
			remotePath = remotePath.substring(1);
		remotePath = "/flash/" + remotePath;

		if (file.isDirectory()) {
			try {
				// Each directory is created on the device before its children are sent.
				fileSystemManager.createDirectory(remotePath, true);
			} catch (FileSystemException e) {
				errorMessage = e.getMessage();
				return false;
			}

			// The walk is depth-first, and the first child that fails stops the rest.
			for (File child : file.listFiles()) {
				if (canceled) return false;
				if (!transferFile(child))
					return false;
			}
			return true;
		}

		// This is set before putFile, which reports progress for this file through updateProgress.
		currentFileLength = file.length();

		// secureFiles holds paths relative to the local root, so "/flash/" is removed before the
		// lookup: "/flash/lib/a.py" is looked up as "lib/a.py". A null list secures no file.
		final boolean secureTransfer = secureFiles == null ? false : secureFiles.contains(
				remotePath.substring("/flash/".length()));

		try {
			for (IFileSystemListener listener : fsActionListeners)
				listener.subTask(String.format("Transferring file '%s'", remotePath));
			fileSystemManager.putFile(localPath, remotePath, secureTransfer, true, true, this);

			// The counters move only after putFile returns without an exception.
			transferredLength += file.length();
			transferredFiles++;
		} catch (FileSystemException e) {
			errorMessage = e.getMessage();
			return false;
		}

		return true;
	}

}
